/*
 * Loads Gantt chart rows. The display's base query is built and, when the request lists affected
 * records, narrowed to those records. The query is then run, the rows are enriched for Gantt use,
 * and they are returned with a total. The total is read from a _$_total_count column on the first
 * row when the query supplies one. Otherwise a separate count query runs and a performance warning
 * is logged. How affected records are matched depends on whether the entity is backed by a table
 * or by a SELECT query.
 */
package ru.ip.server.rest.v2.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import ru.ip.server.cache.CacheManager;
import ru.ip.server.common.SystemDataType;
import ru.ip.server.database.sql.QueryType;
import ru.ip.server.database.sql.SQLUtils;
import ru.ip.server.database.sql.SimpleQuery;
import ru.ip.server.database.table.single.EntityField;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.logging.Log;
import ru.ip.server.presentation.DisplayDescription;
import ru.ip.server.rest.v2.request.DisplayDataRequest;
import ru.ip.server.rest.v2.response.ApiV2Response;
import ru.ip.server.rest.v2.response.ListRecordResponse;
import ru.ip.server.security.AffectedRecord;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.EnrichmentUtils;
import ru.ip.server.utils.QueryUtils;

public class GanttDataService implements ViewDataService {

    private static final Log log = Log.getLogger(GanttDataService.class);

    @Override
    public ApiV2Response getData(DisplayDescription displayDescription, DisplayDataRequest request) {
        EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(displayDescription.getEntityTypeId());

        SimpleQuery query = prepareBaseQuery(displayDescription, entityDescription, request);
        // Without affected records, the full filtered set is returned.
        if (!CommonUtils.isEmpty(request.getAffectedRecords())) {
            appendGanttAffectedRecordsQuery(query, displayDescription, entityDescription, request.getAffectedRecords());
        }

        List<EntityDTO> recordList = query.getRecordList(QueryType.DEFAULT_DISPLAY);
        // Enrichment runs before the rows are placed in the response, so the client receives the
        // enriched rows.
        EnrichmentUtils.enrichGanttDataSetV2(recordList, displayDescription);


        ListRecordResponse listRecordResponse = new ListRecordResponse(displayDescription);
        listRecordResponse.setRecordList(recordList, entityDescription);
        if (!CommonUtils.isEmpty(recordList)) {
            // Only the first row is read for the total. An empty list leaves the total null, which
            // sends control into the fallback below.
            listRecordResponse.setTotal(recordList.get(0).getAsLong("_$_total_count"));
        }

        // резервный ход
        if (listRecordResponse.getTotal() == null) {
            log.warn("PERFORMANCE: Total Count Field _$_total_count is null or doesn't included in to sql query. ");
            listRecordResponse.setTotal(CastUtils.getLongValue(query.getCount()));
        }

        return listRecordResponse;
    }

    /**
     * Если запрос был выполнен на таблице, то измененные записи - это записи по полю keyEntityField.
     * Если запрос был выполнен на запросе SELECT, то измененные записи - это записи, на которые указывает
     * поле с настройками отображения (detailsDisplayIdField) вместе с ключевым полем.
     */
    private void appendGanttAffectedRecordsQuery(SimpleQuery query, DisplayDescription ganttDisplayDescription, EntityDescription entityDescription, List<AffectedRecord> affectedRecords) {
        // With nothing to match, no condition is added and the query is left unchanged.
        if (CommonUtils.isEmpty(affectedRecords)) {
            return;
        }
        // Affected ids are grouped by entity type: records (5,10), (5,11) and (7,3) give {5=[10,
        // 11], 7=[3]}.
        Map<Integer, List<Integer>> idsByEntityType = affectedRecords.stream().collect(Collectors.groupingBy(AffectedRecord::getEntityTypeId, Collectors.mapping(AffectedRecord::getEntityId, Collectors.toList())));

        List<String> queryParts = new ArrayList<>();
        // For a table source, only ids whose entity type equals this entity's type are kept. They
        // become a single IN condition on the key entity field.
        if (entityDescription.isTableSourceType()) {
            List<Integer> entityIds = idsByEntityType.entrySet().stream()
                    .filter(e -> CommonUtils.isSame(e.getKey(), entityDescription.getEntityTypeId()))
                    .flatMap(e -> e.getValue().stream()).collect(Collectors.toList());
            queryParts.add(SQLUtils.in(entityDescription.getKeyEntityField(), entityIds));
        } else if (entityDescription.isQuerySourceType()) {
            // For a query source, the details display field must be configured; otherwise this
            // throws with the view name in the message.
            String detailsDisplayFieldName = CommonUtils.getOrThrowException(ganttDisplayDescription.getDetailsDisplayIdField(), "Для настроек отображения " + ganttDisplayDescription.getViewName() + " не задано поле с настройками отображения");
            EntityField detailsDisplayField = entityDescription.getEntityFieldOrThrowException(detailsDisplayFieldName);
            String entityIdField = ganttDisplayDescription.getKeyField();

            for (Map.Entry<Integer, List<Integer>> idsByEntityTypeEntry : idsByEntityType.entrySet()) {
                // For each affected entity type, the Display rows of that type are looked up. For
                // a STRING details field their viewName values are used, for an INTEGER field
                // their ids are used, and for any other type the ids loaded first are kept.
                SimpleQuery baseQuery = QueryUtils.select().from("Display").where("entityTypeId=:_e_type_id").bind("_e_type_id", idsByEntityTypeEntry.getKey());
                List<? extends Object> displayIds = baseQuery.getIds();
                if (detailsDisplayField.getSystemDataType() == SystemDataType.STRING) {
                    displayIds = baseQuery.getStringList("viewName");
                } else if (detailsDisplayField.getSystemDataType() == SystemDataType.INTEGER) {
                    displayIds = baseQuery.getIds();
                }

                // Each entity type contributes "detailsField IN (display values) AND keyField IN
                // (record ids)", with the record ids bound as integers.
                queryParts.add(
                        SQLUtils.in(detailsDisplayFieldName, detailsDisplayField.getSystemDataType(), displayIds)
                                + " AND " + SQLUtils.in(entityIdField, SystemDataType.INTEGER, idsByEntityTypeEntry.getValue())
                );
            }
        }

        // The per-type parts are joined with OR and added through andWhere as one extra condition.
        // Two affected types therefore yield "partA OR partB" appended to the base filter.
        query.andWhere(CommonUtils.join(queryParts, " OR "));
    }

}
