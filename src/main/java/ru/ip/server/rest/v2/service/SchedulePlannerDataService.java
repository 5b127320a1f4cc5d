/*
 * Returns schedule planner items that fall inside a time frame, together with one placeholder row
 * for each series group. The frame comes from TimeFrameUtils and is added to the base query as a
 * condition on the display's start and end date fields. The data rows are enriched for the planner
 * before the group rows are appended, and getGroupNames runs its own base query without the
 * time-frame condition. The total is read from the _$_total_count column of the first row, and a
 * separate count query is used when that value is null.
 */
package ru.ip.server.rest.v2.service;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.tuple.Pair;
import org.joda.time.DateTime;

import ru.ip.server.cache.CacheManager;
import ru.ip.server.calendar.CalendarFrame;
import ru.ip.server.database.sql.QueryType;
import ru.ip.server.database.sql.SimpleQuery;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.logging.Log;
import ru.ip.server.presentation.DisplayDescription;
import ru.ip.server.rest.v2.request.DisplayDataRequest;
import ru.ip.server.rest.v2.response.ApiV2Response;
import ru.ip.server.rest.v2.response.ListRecordResponse;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.EnrichmentUtils;

public class SchedulePlannerDataService implements ViewDataService {
    private static final Log log = Log.getLogger(SchedulePlannerDataService.class);


    public SchedulePlannerDataService() { }


    @Override
    public ApiV2Response getData(DisplayDescription displayDescription, DisplayDataRequest request) {

        // The left value of the pair is the frame start and the right value is the frame end. Both
        // are bound as timestamps below.
        Pair<DateTime, DateTime> timeFrame = TimeFrameUtils.getTimeFrame(displayDescription, request);
        DateTime fromDateTime = timeFrame.getLeft();
        DateTime toDateTime = timeFrame.getRight();

        // The placeholder names here must match the names bound on the query below, which are
        // given without the colon.
        String timeFrameQuery = CalendarFrame.getTimeFrameQuery(
                displayDescription.getStartDateField(), displayDescription.getEndDateField(), ":_f_start", ":_f_end");

        EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(displayDescription.getEntityTypeId());

        SimpleQuery query = prepareBaseQuery(displayDescription, entityDescription, request)
                .andWhere(timeFrameQuery)
                .bind("_f_start", CastUtils.getTimestampValue(fromDateTime))
                .bind("_f_end", CastUtils.getTimestampValue(toDateTime));
        // A fixed set of planner columns, followed by the display's system group-by fields.
        List<String> selectFields = Stream
                .of(
                        displayDescription.getKeyField(),
                        displayDescription.getDetailsDisplayIdField(),
                        displayDescription.getTitleField(),
                        displayDescription.getStartDateField(),
                        displayDescription.getEndDateField(),
                        displayDescription.getSeriesField(),
                        displayDescription.getSeriesColorField(),
                        displayDescription.getDayTypeField(),
                        displayDescription.getCanEditDatesField(),
                        displayDescription.getDescriptionField(),
                        displayDescription.getCanEditItemField()
                )
                .collect(Collectors.toList());
        selectFields.addAll(displayDescription.getSystemGroupByFields());
        query.select(selectFields);
        List<EntityDTO> recordList = query.getRecordList(QueryType.DEFAULT_DISPLAY);
        // Enrichment runs before the group rows are appended, so the group placeholder rows are
        // not enriched.
        EnrichmentUtils.enrichSchedulePlannerData(recordList, displayDescription);
        // Each group row follows the data rows, so the contents mix data rows with group rows that
        // only set the series field.
        recordList.addAll(generateGroupEntityList(displayDescription, getGroupNames(displayDescription, entityDescription, request)));
        ListRecordResponse listRecordResponse = new ListRecordResponse(displayDescription);
        listRecordResponse.setRecordList(recordList, entityDescription);
        // Only the first row is read for the total. If no data row fell inside the frame but
        // groups exist, the first row is a group row, which sets no _$_total_count field.
        if (!CommonUtils.isEmpty(recordList)) {
            listRecordResponse.setTotal(recordList.get(0).getAsLong("_$_total_count"));
        }

        // The fallback runs a separate count over the time-filtered query and logs a performance
        // warning.
        if (listRecordResponse.getTotal() == null) {
            log.warn("PERFORMANCE: Total Count Field _$_total_count is null or doesn't included in to sql query. ");
            listRecordResponse.setTotal(CastUtils.getLongValue(query.getCount()));
        }
        return listRecordResponse;

    }

    /**
     * Selects only the series field from the base query, grouped by its first column, so each
     * distinct series value is returned once. The time-frame condition is not applied here, so
     * series with no items inside the frame still produce a group.
     */
    private List<String> getGroupNames(DisplayDescription displayDescription, EntityDescription entityDescription, DisplayDataRequest request) {
        SimpleQuery query = prepareBaseQuery(displayDescription, entityDescription, request)
                .select(displayDescription.getSeriesField())
                .groupBy("1");

        // Ordering is switched off, and the query type is set to DEFAULT instead of
        // DEFAULT_DISPLAY, which is the type the data query uses.
        query.getQueryBuilder().setIgnoreOrderBy(true);
        query.getQueryBuilder().setQueryType(QueryType.DEFAULT);
        return query.getStringList();
    }


    /**
     * Turns each name into an EntityDTO that holds only the series field. A null or empty list of
     * names gives an empty list.
     */
    private List<EntityDTO> generateGroupEntityList(DisplayDescription displayDescription, List<String> groupNames) {
        List<EntityDTO> groups = new ArrayList<>();
        if (CommonUtils.isEmpty(groupNames)) {
            return groups;
        }
        for (String groupName : groupNames) {
            EntityDTO group = new EntityDTO();
            group.set(displayDescription.getSeriesField(), groupName);
            groups.add(group);
        }
        return groups;
    }
}
