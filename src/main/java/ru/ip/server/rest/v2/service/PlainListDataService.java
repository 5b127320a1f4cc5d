/*
 * Serves a paged, optionally grouped list of entity records for a display. getData first fills
 * missing paging on the request from the display's user settings, then builds the base query,
 * applies limit, offset, ordering and partitioning from that paging, and runs it. The rows are
 * enriched either with group placeholders, when all groups are collapsed, or with complex field
 * format metadata. The response also carries the total from a count query and filter metadata with
 * display values. getDataSelectFields assembles the columns the query needs from the request, the
 * user settings and the entity's keys, system fields, order, group and required fields.
 */
package ru.ip.server.rest.v2.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import ru.ip.server.Constants;
import ru.ip.server.FieldNameConstants;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.database.sql.QueryBuilderHelper;
import ru.ip.server.database.sql.QueryType;
import ru.ip.server.database.sql.SimpleQuery;
import ru.ip.server.database.table.single.EntityField;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.presentation.DisplayDescription;
import ru.ip.server.rest.data.PresentationUtils;
import ru.ip.server.rest.v2.Server2ClientConverter;
import ru.ip.server.rest.v2.meta.ListFilterMetadata;
import ru.ip.server.rest.v2.request.DisplayDataRequest;
import ru.ip.server.rest.v2.request.GroupState;
import ru.ip.server.rest.v2.request.Paging;
import ru.ip.server.rest.v2.request.PagingGroups;
import ru.ip.server.rest.v2.request.PagingOrder;
import ru.ip.server.rest.v2.response.ApiV2Response;
import ru.ip.server.rest.v2.response.ApiV2ResponseFactory;
import ru.ip.server.rest.v2.response.ListRecordResponse;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.EnrichmentUtils;

public class PlainListDataService implements ViewDataService {
    /**
     * System columns that are added to every non-empty select list, but only where the entity
     * actually defines them.
     */
    private static final List<String> DEFAULT_SYSTEM_FIELDS = Stream.of(
            FieldNameConstants.SHORT_NAME,
            FieldNameConstants.IS_ACTIVE
    ).collect(Collectors.toList());

    @Override
    public ApiV2Response getData(DisplayDescription displayDescription, DisplayDataRequest request) {
        // This mutates the request itself: paging is set when missing, and its partition defaults
        // are filled, so later reads of request.getPaging() see the enriched object.
        enrichDisplayDataRequest(request, displayDescription);
        EntityDescription entityDescription = CacheManager.getInstance()
                .getEntityDescription(displayDescription.getEntityTypeId());
        SimpleQuery query = prepareBaseQuery(displayDescription, entityDescription, request);
        Paging paging = Optional.ofNullable(request.getPaging())
                .orElse(getDefaultPagingByDisplayDescription(displayDescription));
        // Must run before getRecordList, because the limit, order and partition settings are
        // applied to the query object itself.
        setListPagingParameters(query, paging);
        List<EntityDTO> recordList = query.getRecordList(QueryType.DEFAULT_DISPLAY);

        final ListRecordResponse listResponse = ApiV2ResponseFactory.createCommonBasedResponse(ListRecordResponse.class, displayDescription, request);
        // The two enrichments are exclusive. With the COLLAPSED_ALL group state, rows only get
        // group placeholders and skip the format metadata.
        if (isCollapsedAllState(request.getPaging())) {
            EnrichmentUtils.addGroupPlaceholder(recordList);
        } else {
            EnrichmentUtils.addComplexFieldFormatMetadataV2(entityDescription, recordList);
        }
        listResponse.setContents(Server2ClientConverter.toClientDTO(recordList, entityDescription));
        // getCount is a separate count of the whole filtered set, not the page size. For example,
        // 250 matching rows with a page of 50 give contents of 50 and a total of 250.
        listResponse.setTotal(CastUtils.getLongValue(query.getCount()));
        // totalExpanded mirrors total, and totalGroups is fixed at 0 because no group counting is
        // done here.
        listResponse.setTotalExpanded(listResponse.getTotal());
        listResponse.setTotalGroups(0L);
        listResponse.setFilters(buildListFilterMetadata(displayDescription, entityDescription, request));
        return listResponse;
    }


    @Override
    public List<String> getDataSelectFields(DisplayDataRequest request, DisplayDescription displayDescription, EntityDescription entityDescription) {
        List<String> selectFields;
        if (!CommonUtils.isEmpty(request.getSelectFields())) {
            selectFields = new ArrayList<>(request.getSelectFields());
        } else {
            selectFields = new ArrayList<>(displayDescription.getUserSettingsDisplayFields());
        }
        // An empty base list is returned at once, without keys, system, order, group or required
        // fields.
        if (CommonUtils.isEmpty(selectFields)) return selectFields;
        selectFields.add(entityDescription.getKeyFieldName());
        selectFields.add(displayDescription.getKeyField());

        List<String> defaultSystemFields = DEFAULT_SYSTEM_FIELDS.stream().filter(entityDescription::hasField).collect(Collectors.toList());
        if (!CommonUtils.isEmpty(defaultSystemFields)) {
            selectFields.addAll(defaultSystemFields);
        }
        // A missing paging or order list yields no extra fields, so the sort columns are always
        // present in the result when ordering is requested.
        List<String> orderByFields = Optional.ofNullable(request.getPaging())
                .map(Paging::getOrderBy)
                .orElse(new ArrayList<>())
                .stream()
                .map(PagingOrder::getFieldName)
                .collect(Collectors.toList());
        if (!CommonUtils.isEmpty(orderByFields)) {
            selectFields.addAll(orderByFields);
        }
        // The request's partitionBy wins. When it is null or empty, the user setting group fields
        // are used instead, so grouping columns are selected either way.
        List<String> groupByFields = Optional.ofNullable(request.getPaging())
                .map(Paging::getPartitionBy)
                .orElse(new ArrayList<>());
        if (CommonUtils.isEmpty(groupByFields)) {
            groupByFields = displayDescription.getUserSettingsGroupByFields();
        }
        if (!CommonUtils.isEmpty(groupByFields)) {
            selectFields.addAll(groupByFields);
        }
        // Editable displays also select every required entity field, so a record returned for
        // editing carries all mandatory values.
        if (displayDescription.getCanUpdate()) {
            // For updates, we must have all mandatory fields from entity
            List<String> mandatoryFields = entityDescription
                    .getFieldList()
                    .values()
                    .stream()
                    .filter(EntityField::isRequired)
                    .map(EntityField::getFieldName)
                    .collect(Collectors.toList());
            if (!CommonUtils.isEmpty(mandatoryFields)) {
                selectFields.addAll(mandatoryFields);
            }
        }
        return selectFields;
    }

    /**
     * Uses the filter from getQueryFilter. When that filter is null, the metadata carries no
     * filter and no display values. Otherwise, each filtered field maps to a list with one string
     * per filter value, built by PresentationUtils.appendDisplayValue from the value and its
     * display text.
     */
    ListFilterMetadata buildListFilterMetadata(DisplayDescription displayDescription, EntityDescription entityDescription, DisplayDataRequest request) {
        ListFilterMetadata listFilterMetadata = new ListFilterMetadata();
        listFilterMetadata.setFilter(getQueryFilter(request, displayDescription, entityDescription));
        if (listFilterMetadata.getFilter() != null) {
            Map<String, Map<String, String>> displayValues = PresentationUtils.getFieldDisplayMap(entityDescription,
                    listFilterMetadata.getFilter().extractFieldValues());
            Map<String, List<String>> fieldDisplayValuesMap = new HashMap<>();
            displayValues.forEach((fieldName, vMap) -> {
                fieldDisplayValuesMap.put(fieldName,
                        vMap.entrySet()
                                .stream()
                                .map(e -> PresentationUtils.appendDisplayValue(e.getKey(), e.getValue()))
                                .collect(Collectors.toList()));
            });
            listFilterMetadata.setDisplayValues(fieldDisplayValuesMap);
        }
        return listFilterMetadata;
    }

    /**
     * Row window, ordering and partitioning all come from the single paging object. getOrderByMap
     * turns the PagingOrder list into the form that orderByFields takes.
     */
    void setListPagingParameters(SimpleQuery query, Paging paging) {
        query.limitWithOffset(paging.getStartRow(), paging.getCount());
        query.orderByFields(QueryBuilderHelper.getOrderByMap(paging.getOrderBy()));
        query.partitionBy(paging.getPartitionBy());
        query.partitionByAggregate(paging.getPartitionByAggregates());
    }

    /**
     * True only for a non-null paging whose grouping is not empty.
     */
    boolean hasPagingGroups(Paging paging) {
        return paging != null && !CommonUtils.isEmpty(paging.getGrouping());
    }

    /**
     * The chain yields null, and so false, when the paging, its grouping or the grouping state is
     * missing. Only COLLAPSED_ALL returns true.
     */
    boolean isCollapsedAllState(Paging paging) {
        return GroupState.COLLAPSED_ALL.equals(
                Optional.ofNullable(paging)
                        .map(Paging::getGrouping)
                        .map(PagingGroups::getState)
                        .orElse(null)
        );
    }

    void enrichDisplayDataRequest(DisplayDataRequest request, DisplayDescription displayDescription) {
        // Default paging is installed before the null check on the display, because
        // getDefaultPagingByDisplayDescription itself handles a null display.
        if (request.getPaging() == null) {
            request.setPaging(getDefaultPagingByDisplayDescription(displayDescription));
        }
        if (displayDescription == null) {
            return;
        }
        Paging paging = request.getPaging();
        // This also covers paging the client sent without partitionBy, which then gets the user's
        // default grouping.
        setDefaultPagingPartition(paging, displayDescription);
    }


    /**
     * Starts at row 0 with Constants.DEFAULT_LIST_PAGING_SIZE. When the user settings have
     * order-by fields, each is turned into a PagingOrder by PagingOrder.of, and when they are null
     * the order is left unset.
     */
    Paging getDefaultPagingByDisplayDescription(DisplayDescription displayDescription) {
        Paging paging = new Paging(0,  Constants.DEFAULT_LIST_PAGING_SIZE);
        if (displayDescription != null) {
            // user default order by
            Optional.ofNullable(displayDescription.getUserSettingsOrderByFields())
                    .ifPresent(orderFields ->
                        paging.setOrderBy(orderFields.stream().map(PagingOrder::of).collect(Collectors.toList()))
            );
            setDefaultPagingPartition(paging, displayDescription);
        }
        return paging;
    }
    private void setDefaultPagingPartition(Paging paging, DisplayDescription displayDescription) {
        if (displayDescription == null) {
            return;
        }
        // Only a null partitionBy is replaced. An empty list sent by the client counts as set, so
        // an explicit request for no grouping is kept. Group fields and their aggregations are
        // copied together.
        if (paging.getPartitionBy() == null) {
            // user default group
            paging.setPartitionBy(displayDescription.getUserSettingsGroupByFields());
            paging.setPartitionByAggregates(displayDescription.getFieldAggregations());
        }
    }
}
