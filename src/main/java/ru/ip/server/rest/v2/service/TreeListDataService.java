/*
 * Serves tree-view data for a display that names a hierarchy field of the same data type as its
 * key. After validation it takes one of two paths. Without a filter, or with a parent value given,
 * it loads one level with request paging: root records where the hierarchy field is null, or the
 * children of that value. With a filter and no parent value, it finds matching keys, expands them
 * through a tree id query and pages that id list in memory. Both paths enrich the records with
 * hierarchy data and convert them for the client.
 */
package ru.ip.server.rest.v2.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.collections4.MapUtils;

import ru.ip.server.Constants;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.common.SystemDataType;
import ru.ip.server.database.sql.QueryType;
import ru.ip.server.database.sql.SimpleQuery;
import ru.ip.server.database.sql.TreeQueryBuilder;
import ru.ip.server.database.table.single.EntityField;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.logic.message.MessageType;
import ru.ip.server.presentation.DisplayDescription;
import ru.ip.server.presentation.ViewType;
import ru.ip.server.rest.filters.FilterFactory;
import ru.ip.server.rest.filters.SimpleOperator;
import ru.ip.server.rest.v2.Server2ClientConverter;
import ru.ip.server.rest.v2.request.DisplayDataRequest;
import ru.ip.server.rest.v2.response.ApiV2Response;
import ru.ip.server.rest.v2.response.ListRecordResponse;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.EnrichmentUtils;
import ru.ip.server.utils.QueryUtils;

public class TreeListDataService extends PlainListDataService {

    @Override
    public ApiV2Response getData(DisplayDescription displayDescription, DisplayDataRequest request) {
        // Обогащаем входные параметры из входных фильтров
        enrichDisplayDataRequest(request, displayDescription);

        // Enrichment has already run, so any filter it derives is on the request before the checks
        // and queries below.
        if (displayDescription.getHierarchyField() == null) {
            throw new UnsupportedOperationException("Поле иерархии не задано для настройки отображения " + displayDescription.getViewName()
                    + ". Задайте поле иерархии или измените тип отображения на " + ViewType.LIST);
        }


        ListRecordResponse listResponse = new ListRecordResponse(displayDescription);

        EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(displayDescription.getEntityTypeId());
        // The key falls back to the entity's own key field when the display names none; only when
        // both are missing is the request rejected.
        if (displayDescription.getKeyField() == null && entityDescription.getKeyEntityField() == null) {
            throw new ValidationException("Поле ключа не задано для настройки отображения " + displayDescription.getViewName()
                    + ". Таблица " + entityDescription.getTableName() + ".");
        }
        EntityField keyField = entityDescription.getEntityFieldOrThrowException(
                CommonUtils.emptySub(displayDescription.getKeyField(), entityDescription.getKeyFieldName()));
        EntityField hEntityField = entityDescription.getEntityFieldOrThrowException(displayDescription.getHierarchyField());

        // Hierarchy values are compared against key values, both in the EQ child filter and in the
        // "in" id lists below, so the two types must match.
        if (keyField.getSystemDataType() != hEntityField.getSystemDataType()) {
            throw new ValidationException("Тип данных " + keyField.getSystemDataType()
                    + " ключевого поля " + keyField.getFieldName()
                    + " не совпадает с типом данных " + hEntityField.getSystemDataType() +
                    " поля иерархии.");
        }


        List<EntityDTO> recordList = new ArrayList<>();
        Integer total;

        boolean hasHierarchyFieldValue = request.getHierarchyFieldValue() != null;

        // An empty filter or an explicit parent value means browsing one level. Only a non-empty
        // filter without a parent value triggers the search-and-expand path.
        if (MapUtils.isEmpty(request.getFilter()) || hasHierarchyFieldValue) {
            // Built before setFilter replaces the request filter, so the total counts every record
            // passing the original filters, not only the records of this level.
            SimpleQuery countQuery = prepareBaseQuery(displayDescription, entityDescription, request, true);

            if (request.getHierarchyFieldValue() == null) {
                // Если задано поле иерархии, но не задано его значение
                // выбираем корневые записи дерева
                request.setFilter(FilterFactory.createSimpleFilter(
                        hEntityField.getFieldName(), SimpleOperator.ISNULL, null));
            } else {
                // Если задано поле иерархии и его значение,
                // выбираем дочерние элементы
                request.setFilter(FilterFactory.createSimpleFilter(
                        hEntityField.getFieldName(), SimpleOperator.EQ, request.getHierarchyFieldValue()));
            }

            SimpleQuery query = prepareBaseQuery(displayDescription, entityDescription, request, true);
            setListPagingParameters(query, request.getPaging());
            recordList = query.getRecordList(QueryType.DEFAULT_DISPLAY);
            total = countQuery.getCount();
        } else {
            // Only the key column is selected, and the display's default paging is used instead of
            // the request's. The request paging is applied later to the expanded tree id list.
            SimpleQuery query = prepareBaseQuery(displayDescription, entityDescription, request);
            query.select(keyField.getFieldName());
            setListPagingParameters(query, getDefaultPagingByDisplayDescription(displayDescription));

            List<?> matchIds;
            // The id list type follows the key type, so the values bound to :match_ids and read
            // back as "id" match the key column.
            if (keyField.getSystemDataType() == SystemDataType.INTEGER) {
                matchIds = query.getIntegerList();
            } else {
                matchIds = query.getStringList();
            }

            // Получаем общее количество записей
            total = query.getCount();

            // Hitting the limit only adds a warning message for the client; the response is still
            // built from whatever ids were returned.
            if (matchIds.size() >= Constants.SELECT_RESULT_LIST_MAX_SIZE) {
                ContextUtils.addMessage(
                        String.format("Количество записей после применения фильтров больше %d, возможно некорректное отображение дерева", Constants.SELECT_RESULT_LIST_MAX_SIZE),
                        MessageType.WARNING);
            }


            if (!CommonUtils.isEmpty(matchIds)) {
                // The key condition is passed as raw SQL using the key's SQL column name, and the
                // resulting ids are read from a column named "id".
                String idsQuery = TreeQueryBuilder.resolveTreeListIdsQuery(entityDescription, keyField, hEntityField, keyField.getSqlFieldName() + " in (:match_ids)");
                SimpleQuery treeIdsQuery = QueryUtils.selectSql(idsQuery).bind("match_ids", matchIds);
                List<?> treeIds = keyField.getSystemDataType() == SystemDataType.INTEGER
                        ? treeIdsQuery.getIntegerList("id")
                        : treeIdsQuery.getStringList("id");


                // Определяем диапазон выбираемых дочерних записей

                boolean isPagingExists = !CommonUtils.isEmpty(request.getPaging());
                // Example: a startRow of 20 and a count of 10 give lastRow 30. With no paging, the
                // range is 0 to DEFAULT_LIST_PAGING_SIZE.
                int startRow = (isPagingExists && !CommonUtils.isEmpty(request.getPaging().getStartRow()))
                        ? request.getPaging().getStartRow() : 0;
                int lastRow = startRow + ((isPagingExists && !CommonUtils.isEmpty(request.getPaging().getCount()))
                        ? request.getPaging().getCount() : Constants.DEFAULT_LIST_PAGING_SIZE);

                List<?> subList;
                // A start past the end gives an empty page, and the end is clamped to the list
                // size. Example: with 25 ids, startRow 20 and lastRow 30, subList(20, 25) returns
                // 5 ids.
                if ((startRow + 1) <= treeIds.size()) {
                    if ((lastRow + 1) <= treeIds.size()) {
                        subList = treeIds.subList(startRow, lastRow);
                    } else {
                        subList = treeIds.subList(startRow, treeIds.size());
                    }
                } else {
                    subList = Collections.emptyList();
                }

                // Получаем список записей дерева в переданном и заданном диапозоне
                recordList = subList.isEmpty()
                        ? Collections.emptyList()
                        : QueryUtils.select()
                        .from(entityDescription)
                        .setDisplayData(request.getDisplaySearchFields())
                        .where(keyField.getFieldName() + " in (:_tree_ids)")
                        .bind("_tree_ids", subList)
                        .getRecordList();
            }
        }

        // Runs on both paths, including an empty record list when nothing matched.
        EnrichmentUtils.addHierarchyFieldV2(recordList, entityDescription, keyField, hEntityField, request, displayDescription);
        listResponse.setContents(Server2ClientConverter.toClientDTO(recordList, entityDescription));
        listResponse.setTotal(CastUtils.getLongValue(total));
        return listResponse;
    }


    @Override
    public List<String> getDataSelectFields(DisplayDataRequest request, DisplayDescription displayDescription, EntityDescription entityDescription) {
        // The hierarchy field is appended only when the parent chose explicit columns. An empty
        // list is returned unchanged, so the query keeps its default column set.
        List<String> selectFields = super.getDataSelectFields(request, displayDescription, entityDescription);
        if (!CommonUtils.isEmpty(selectFields)) {
            selectFields.add(displayDescription.getHierarchyField());
        }
        return selectFields;
    }
}
