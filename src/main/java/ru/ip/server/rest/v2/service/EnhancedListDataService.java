/*
 * Serves list data for a display whose rows are grouped, where some or all groups may be
 * collapsed; when every group is expanded it hands off to the parent listing. getData enriches the
 * request, builds the base query, narrows it with a WHERE clause built from the requested groups
 * (or, in COLLAPSED_ALL, wraps it into a one-row-per-group query), and then adds placeholder rows,
 * collapsed-group summary rows, totals and custom group orders to the response. Group conditions
 * are assembled as QueryWherePart fragments whose binding names carry a per-group index and field
 * name so they cannot clash. Several helpers change the request's PagingGroup objects, and later
 * steps read those changes, so the call order in getData matters.
 */
package ru.ip.server.rest.v2.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.collections4.MapUtils;

import ru.ip.server.cache.CacheManager;
import ru.ip.server.common.SystemDataType;
import ru.ip.server.database.sql.OrderStatementFactory;
import ru.ip.server.database.sql.QueryBuilderHelper;
import ru.ip.server.database.sql.QueryType;
import ru.ip.server.database.sql.QueryWherePart;
import ru.ip.server.database.sql.SimpleQuery;
import ru.ip.server.database.table.single.EntityField;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.presentation.DisplayDescription;
import ru.ip.server.presentation.DisplayFieldAggregation;
import ru.ip.server.rest.v2.Server2ClientConverter;
import ru.ip.server.rest.v2.request.DisplayDataRequest;
import ru.ip.server.rest.v2.request.GroupState;
import ru.ip.server.rest.v2.request.Paging;
import ru.ip.server.rest.v2.request.PagingGroup;
import ru.ip.server.rest.v2.request.PagingGroups;
import ru.ip.server.rest.v2.request.PagingOrder;
import ru.ip.server.rest.v2.response.ApiV2Response;
import ru.ip.server.rest.v2.response.ApiV2ResponseFactory;
import ru.ip.server.rest.v2.response.GroupsCustomOrder;
import ru.ip.server.rest.v2.response.ListRecordResponse;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.EnrichmentUtils;
import ru.ip.server.utils.QueryUtils;

/**
 * Reuses the parent's base query, paging parameters and filter metadata, and adds handling for
 * grouped and collapsed paging on top of them.
 */
public class EnhancedListDataService extends PlainListDataService {

    /**
     * A missing grouping counts as EXPANDED_ALL, which goes to the plain listing. COLLAPSED_ALL,
     * COLLAPSED and EXPANDED each fill totals differently further down.
     */
    @Override
    public ApiV2Response getData(DisplayDescription displayDescription,
            DisplayDataRequest request) {
        // Must run before the group state is read, because enrichment may install default paging
        // groups (COLLAPSED_ALL for default-collapsed displays) where the request had none.
        enrichDisplayDataRequest(request, displayDescription);
        GroupState groupState = Optional.ofNullable(request.getPaging().getGrouping()).map(PagingGroups::getState)
                .orElse(GroupState.EXPANDED_ALL);
        if (GroupState.EXPANDED_ALL.equals(groupState)) {
            return super.getData(displayDescription, request);
        }
        EntityDescription entityDescription = CacheManager.getInstance()
                .getEntityDescription(displayDescription.getEntityTypeId());

        SimpleQuery query = prepareBaseQuery(displayDescription, entityDescription, request);
        setListPagingParameters(query, request.getPaging());
        // Adds the ordering and partition settings and then the group filter. In COLLAPSED_ALL it
        // replaces the query's SQL, so the records read below are group rows rather than entity
        // rows.
        setPagingGroupDataQuery(query, entityDescription, request.getPaging());

        ListRecordResponse listResponse = ApiV2ResponseFactory.createCommonBasedResponse(
                ListRecordResponse.class, displayDescription, request);

        List<EntityDTO> recordList = query.getRecordList(QueryType.DEFAULT_DISPLAY);
        // Rows in the collapsed-all state stand for groups, so they are marked as placeholders.
        // Only real entity rows get the complex-field format metadata.
        if (isCollapsedAllState(request.getPaging())) {
            EnrichmentUtils.addGroupPlaceholder(recordList);
        } else {
            EnrichmentUtils.addComplexFieldFormatMetadataV2(entityDescription, recordList);
        }
        // The show-count recalculation must come before the summary rows are fetched, because
        // getCollapsedGroupCount skips every group whose showCount is still false. The summary
        // rows are appended after the page rows.
        if (GroupState.COLLAPSED.equals(groupState)) {
            if (CommonUtils.size(recordList) > 0) {
                recalculatePagingGroupShowCount(request.getPaging(), recordList.get(0));
            }
            recordList.addAll(getCollapsedGroupsCount(displayDescription, entityDescription, request));
        }
        listResponse.setContents(Server2ClientConverter.toClientDTO(recordList, entityDescription));

        // A fresh base query without the group filter, so the total covers every matching record
        // whatever is collapsed.
        SimpleQuery countQuery = prepareBaseQuery(displayDescription, entityDescription, request);
        listResponse.setTotal(CastUtils.getLongValue(countQuery.getCount()));

        // COLLAPSED_ALL reports the number of first-level groups and no expanded rows. EXPANDED
        // reports the group count, the custom group order and the rows inside the listed groups.
        // COLLAPSED reports the rows outside the collapsed groups and a group count of zero.
        if (GroupState.COLLAPSED_ALL.equals(groupState)) {
            listResponse.setTotalGroups(getGroupsCount(displayDescription, entityDescription, request));
            listResponse.setTotalExpanded(0L);
        } else if (GroupState.EXPANDED.equals(groupState)) {
            listResponse.setGroupCustomOrders(
                    getCustomOrderSettings(displayDescription, entityDescription, request, recordList));
            listResponse.setTotalGroups(getGroupsCount(displayDescription, entityDescription, request));
            // query still carries the group filter from setPagingGroupDataQuery, so this counts
            // only the rows that match the expanded groups.
            listResponse.setTotalExpanded(CastUtils.getLongValue(query.getCount()));
        } else {
            listResponse.setGroupCustomOrders(
                    getCustomOrderSettings(displayDescription, entityDescription, request, recordList));
            listResponse.setTotalExpanded(CastUtils.getLongValue(query.getCount()));
            listResponse.setTotalGroups(0L);
        }
        listResponse.setFilters(buildListFilterMetadata(displayDescription, entityDescription, request));
        return listResponse;
    }

    /**
     * ANDs one condition per path entry, in the map's iteration order. For example, path {region:
     * "N", city: null} with prefix p gives "region=:p_region and city is null" with one binding. A
     * path key that is not an entity field throws.
     */
    private QueryWherePart getPagingGroupPathQuery(EntityDescription entityDescription,
            Map<String, Object> groupPath, String bindingPrefix) {
        List<String> queryParts = new ArrayList<>();
        Map<String, Object> bindings = new HashMap<>();
        groupPath.forEach((f, v) -> {
            EntityField pathEntityField = entityDescription.getEntityFieldOrThrowException(f);
            QueryWherePart queryWherePart = getPagingGroupPathEntryQuery(pathEntityField, v, bindingPrefix);
            queryParts.add(queryWherePart.getWhereQuery());
            bindings.putAll(queryWherePart.getBindings());
        });
        return new QueryWherePart(CommonUtils.join(queryParts, " and "), bindings);
    }

    /**
     * The binding name is the prefix plus "_" plus the field name, so entries of one path never
     * share a parameter. A value that CommonUtils.isEmpty rejects becomes an "is null" test with
     * no binding. Any other value is bound after conversion to the field's system data type.
     */
    private QueryWherePart getPagingGroupPathEntryQuery(EntityField pathEntityField, Object pathValue,
            String bindingPrefix) {
        String pathBindingName = bindingPrefix + "_" + pathEntityField.getFieldName();
        Map<String, Object> bindings = new HashMap<>();
        String whereQuery;
        if (!CommonUtils.isEmpty(pathValue)) {
            whereQuery = pathEntityField.getFieldName() + "=:" + pathBindingName;
            bindings.put(pathBindingName, CastUtils.toTypedBindingValue(pathValue, pathEntityField.getSystemDataType
                    ()));
        } else {
            whereQuery = pathEntityField.getFieldName() + " is null";
        }
        return new QueryWherePart(whereQuery, bindings);
    }

    /**
     * Example: values ["A", null] give "(f is NULL or f in (:p))" bound to [A], and ["A","B"] give
     * "f in (:p) and f is not NULL". The extra "is not NULL" matters under the COLLAPSED negation:
     * for a NULL f the inner AND is false, so "not (...)" keeps NULL rows instead of dropping them
     * as unknown.
     */
    private QueryWherePart getPagingGroupValuesQuery(EntityField entityField, List<Object> values,
            String bindingPrefix) {
        List<String> queryParts = new ArrayList<>();
        Map<String, Object> bindings = new HashMap<>();
        // An empty list, or a list holding null or "", selects the NULL bucket. Empty values are dropped
        // before binding, so "" never reaches the IN list as a typed value.
        if (CommonUtils.isEmpty(values) || values.contains(null) || values.contains("")) {
            List<Object> filteredValues = values.stream().filter(val -> !CommonUtils.isEmpty(val))
                    .collect(Collectors.toList());
            if (CommonUtils.isEmpty(filteredValues)) {
                queryParts.add(entityField.getFieldName() + " is NULL");
            } else {
                queryParts.add("(" + entityField.getFieldName() + " is NULL or " + entityField.getFieldName() + " in " +
                        "(:" + bindingPrefix + "))");
                bindings.put(bindingPrefix,
                        CastUtils.toTypedBingingArray(filteredValues, entityField.getSystemDataType()));
            }
        } else {
            queryParts.add(entityField.getFieldName() + " in (:" + bindingPrefix + ") and "
                    + entityField.getFieldName() + " is not NULL");
            bindings.put(bindingPrefix, CastUtils.toTypedBingingArray(values, entityField.getSystemDataType()));
        }
        return new QueryWherePart(CommonUtils.join(queryParts, " and "), bindings);
    }

    /**
     * Returns null for EXPANDED_ALL. For every other state it builds one condition per group: the
     * path part when a path is given, and the values part only in COLLAPSED or EXPANDED. Unknown
     * fields and invalid collapse fields throw before any SQL is produced.
     */
    private QueryWherePart generatePagingGroupWherePart(EntityDescription entityDescription,
            PagingGroups pagingGroups) {
        GroupState groupState = pagingGroups.getState();
        if (GroupState.EXPANDED_ALL.equals(groupState)) {
            return null;
        }
        Map<String, Object> bindings = new HashMap<>();
        List<String> allParts = new ArrayList<>();
        int groupNumber = 0;
        for (PagingGroup pagingGroup : pagingGroups.getGroups()) {
            List<String> queryParts = new ArrayList<>();
            EntityField entityField = entityDescription.getEntityFieldOrThrowException(pagingGroup.getFieldName());
            validateCollapsedEntityField(entityField);

            // The group index keeps the bindings of two groups on the same field apart, for
            // example _page_group_0_city and _page_group_1_city.
            String bindingName = "_page_group_" + groupNumber + "_" + entityField.getFieldName();
            if (pagingGroup.getPath() != null) {
                QueryWherePart pathQueryPart = getPagingGroupPathQuery(entityDescription, pagingGroup.getPath(),
                        bindingName);
                queryParts.add(pathQueryPart.getWhereQuery());
                bindings.putAll(pathQueryPart.getBindings());
            }
            // In COLLAPSED_ALL only the path restricts rows; every value of the group field stays
            // in, so that each one can become a group row.
            if (Arrays.asList(GroupState.COLLAPSED, GroupState.EXPANDED).contains(groupState)) {
                QueryWherePart valuesQueryPart = getPagingGroupValuesQuery(entityField, pagingGroup.getValues(),
                        bindingName);
                queryParts.add(valuesQueryPart.getWhereQuery());
                bindings.putAll(valuesQueryPart.getBindings());
            }
            if (!CommonUtils.isEmpty(queryParts)) {
                String groupQuery = CommonUtils.join(queryParts, " and ");
                // Each collapsed group is negated, so its own rows are removed while the rows of
                // the other groups stay.
                if (GroupState.COLLAPSED.equals(groupState)) {
                    groupQuery = "not (" + groupQuery + ")";
                }
                allParts.add(groupQuery);
            }
            groupNumber++;
        }
        // COLLAPSED ANDs the negated groups (rows outside every collapsed group), COLLAPSED_ALL
        // ANDs the path restrictions, and EXPANDED ORs the groups (rows inside any listed group).
        String allPartsJoiner = Arrays.asList(GroupState.COLLAPSED, GroupState.COLLAPSED_ALL).contains(groupState) ?
                " and " : " or ";
        return new QueryWherePart(CommonUtils.join(allParts, allPartsJoiner), bindings);
    }

    /**
     * Ordering and partition settings are applied even when there is no grouping, so the plain
     * paging path still gets them. The method then returns early for no groups or EXPANDED_ALL,
     * wraps the query in COLLAPSED_ALL, and otherwise only adds the group filter.
     */
    void setPagingGroupDataQuery(SimpleQuery query, EntityDescription entityDescription, Paging paging) {
        List<DisplayFieldAggregation> displayFieldAggregations = Optional.ofNullable(paging.getPartitionByAggregates())
                .orElse(new ArrayList<>());
        query.orderByFields(QueryBuilderHelper.getOrderByMap(paging.getOrderBy()));
        query.partitionBy(paging.getPartitionBy());
        query.partitionByAggregate(displayFieldAggregations);
        if (!hasPagingGroups(paging)) {
            return;
        }
        PagingGroups pagingGroups = paging.getGrouping();
        if (GroupState.EXPANDED_ALL.equals(pagingGroups.getState())) {
            return;
        }
        if (GroupState.COLLAPSED_ALL.equals(pagingGroups.getState())) {
            // Wrap the base query into a group count query: one row per group with its size and aggregates
            List<String> listSelectFields = new ArrayList<>();
            // Only the first PagingGroup drives the grouped query. Its path fields are taken in
            // partition order so that the alias names match those built for the partitions.
            PagingGroup pagingGroup = pagingGroups.getGroups().get(0);
            List<String> orderedPathFields = getOrderedPagingGroupPathFields(pagingGroup, paging.getPartitionBy());
            EntityField groupEntityField = entityDescription.getEntityFieldOrThrowException(pagingGroup.getFieldName
                    ());
            boolean isLookupFieldWithDiffDisplayValue = QueryBuilderHelper.
                    isLookupEntityFieldWithDifferentDisplayValue(groupEntityField);
            // For a lookup whose display value differs from its stored value, both are selected in
            // the inner query, and the display-value alias is also carried into the outer select
            // list.
            if (isLookupFieldWithDiffDisplayValue) {
                query.getQueryBuilder().setAddStoredValues(true);
                query.getQueryBuilder().setAddDisplayValues(true);
                String orderByFieldAlias = QueryBuilderHelper.getDisplayValueFieldAlias(groupEntityField);
                listSelectFields.add(orderByFieldAlias);
            }
            query.select(Collections.singletonList(groupEntityField.getFieldName()));
            query.andWhere(generatePagingGroupWherePart(entityDescription, pagingGroups));
            // The inner SQL is rendered now, so the binding map and partition aliases it produced
            // can be captured before the query is replaced by the wrapper.
            String sqlQuery = query.getQuery(QueryType.DEFAULT_DISPLAY);
            Map<String, String> partitionAliasMap = query.getQueryBuilder().getPartitionAliasMap();
            Map<String, Object> bindingMap = query.getQueryBuilder().getBindingMap();

            listSelectFields.add(groupEntityField.getFieldName());
            List<String> subsFields = new ArrayList<>(orderedPathFields);
            subsFields.add(pagingGroup.getFieldName());
            // Example: path fields [region] and group field city give "region$city". Each
            // partition alias equal to it, ignoring case, gets one extra alias per aggregation,
            // named aggregation prefix + "$$" + alias key.
            String targetPartitionAlias = CommonUtils.join(subsFields, "$");
            Map<String, String> addlPartitionAliasMap = new HashMap<>();
            displayFieldAggregations.stream()
                    .map(QueryBuilderHelper::getPagingGroupAggregationAliasName).collect(Collectors.toList())
                    .forEach(aliasPrefix -> {
                        partitionAliasMap.forEach((aliasSuffix, partitionedAlias) -> {
                            if (partitionedAlias.equalsIgnoreCase(targetPartitionAlias)) {
                                String partitionJoinedFieldName = aliasPrefix + "$$" + aliasSuffix;
                                QueryBuilderHelper.registerPartitionAlias(addlPartitionAliasMap,
                                        partitionJoinedFieldName);
                            }
                        });
                        // Without a path the aggregation's own alias prefix is also selected in
                        // the outer query.
                        if (CommonUtils.isEmpty(orderedPathFields)) {
                            listSelectFields.add(aliasPrefix);
                        }
                    });
            // The new aliases are registered in the shared alias map and added to the outer select
            // list, so the wrapper exposes them.
            partitionAliasMap.putAll(addlPartitionAliasMap);
            listSelectFields.addAll(addlPartitionAliasMap.values());

            // The group-size column gets its alias from the ordered path fields plus the group
            // field, by the same ordering rule as generatePagingGroupSizeAliasName.
            String groupSizeAlias = QueryBuilderHelper.registerPartitionAlias(partitionAliasMap,
                    generatePagingGroupSizeAliasName(pagingGroup, paging.getPartitionBy()));
            // The outer SQL takes the place of the query text, so the inner query's bindings are
            // bound again for its named parameters to resolve.
            query.selectSql(QueryBuilderHelper.generateGroupCountQuery(listSelectFields, groupSizeAlias, sqlQuery))
                    .bind(bindingMap);
            // Stores the extended alias map back on the builder so it holds the aliases added for
            // the wrapper.
            query.getQueryBuilder().setPartitionAliasMap(partitionAliasMap);
            return;
        }
        query.andWhere(generatePagingGroupWherePart(entityDescription, pagingGroups));
    }

    /**
     * Returns the partition fields that are keys of the group path, in partition order. Example:
     * partitionBy [country, region, city] and path {city, country} give [country, city]. If either
     * side is empty, the result is an empty list.
     */
    private List<String> getOrderedPagingGroupPathFields(PagingGroup pagingGroup,
            List<String> partitionByFields) {
        List<String> orderedFields = new ArrayList<>();
        if (!CommonUtils.isEmpty(partitionByFields) && !MapUtils.isEmpty(pagingGroup.getPath())) {
            return partitionByFields.stream().filter(fieldName ->
                    pagingGroup.getPath().containsKey(fieldName)).collect(Collectors.toList());
        }
        return orderedFields;
    }

    /**
     * Counts the distinct values of the first partition field over the base query, with ordering
     * and partition fields switched off. All NULL values fall into a single GROUP BY bucket and
     * count as one group. partitionBy must hold at least one field.
     */
    private Long getGroupsCount(DisplayDescription displayDescription, EntityDescription entityDescription,
            DisplayDataRequest request) {
        EntityField groupFirstField = entityDescription
                .getEntityField(request.getPaging().getPartitionBy().get(0));
        SimpleQuery countQuery = prepareBaseQuery(displayDescription, entityDescription, request);
        countQuery.select(Collections.singletonList(groupFirstField.getFieldName()));
        countQuery.setIgnoreOrderBy(true);
        countQuery.getQueryBuilder().setSkipPartitionFields(true);
        String plainQuery = countQuery.getQuery();
        String countSqlQuery =
                "select count(*) from (\n" +
                        "select " + groupFirstField.getFieldName() + " from (\n" +
                        plainQuery + "\n" +
                        ") pg group by pg." + groupFirstField.getFieldName() + "\n" +
                        ") gcnt";

        return CastUtils.getLongValue(QueryUtils.selectSql(countSqlQuery)
                .bind(countQuery.getQueryBuilder().getBindingMap())
                .getSingleObject());
    }

    /**
     * Builds the group-size alias from the path fields in fieldsOrder order, then the group field.
     * fieldsOrder is iterated only when the path is non-empty, and it must then be non-null.
     */
    private String generatePagingGroupSizeAliasName(PagingGroup pagingGroup, List<String> fieldsOrder) {
        List<String> groupFields = new ArrayList<>();
        Map<String, Object> path = pagingGroup.getPath();
        if (MapUtils.isNotEmpty(path)) {
            fieldsOrder.forEach(f -> {
                if (path.containsKey(f)) {
                    groupFields.add(f);
                }
            });
        }
        groupFields.add(pagingGroup.getFieldName());
        return QueryBuilderHelper.getPagingGroupSizeAliasName(groupFields);
    }

    /**
     * A field used for collapsing must exist and must not be an array, virtual or of TEXT type.
     * Each case throws a ValidationException.
     */
    private void validateCollapsedEntityField(EntityField entityField) {
        if (entityField == null) {
            throw new ValidationException("Collapsing field can't be null");
        }
        if (entityField.isArray()) {
            throw new ValidationException("Collapsing field can't be an array");
        }
        if (entityField.isVirtual()) {
            throw new ValidationException("Collapsing field can't be virtual");
        }
        if (SystemDataType.TEXT.equals(entityField.getSystemDataType())) {
            throw new ValidationException("Collapsing field can't be a text");
        }
    }

    /**
     * Applies only on a later page (startRow > 0) in COLLAPSED state. When the page's first row
     * lies inside a group's path, that group gets showCount on and its placeholder hidden. These
     * flags are changed on the request objects that getCollapsedGroupCount reads afterwards.
     */
    private void recalculatePagingGroupShowCount(Paging paging, EntityDTO firstRow) {
        if (CommonUtils.isEmpty(firstRow)) {
            return;
        }
        Integer startRow = Optional.ofNullable(paging.getStartRow()).orElse(0);
        GroupState groupState = Optional.ofNullable(paging.getGrouping()).map(PagingGroups::getState)
                .orElse(GroupState.EXPANDED_ALL);

        if (startRow > 0 && GroupState.COLLAPSED.equals(groupState)) {
            for (PagingGroup pagingGroup : paging.getGrouping().getGroups()) {
                if (pagingGroup.isShowCount() == false
                        && checkGroupPathContainsEntity(pagingGroup.getPath(), firstRow)) {
                    pagingGroup.setShowCount(true);
                    pagingGroup.setShowPlaceholder(false);
                }
            }
        }
    }

    /**
     * Every path entry must match. Both sides are lower-cased strings, and the row value must
     * start with the path value, so path {region: "nor"} matches a row whose region is "North". An
     * empty path never matches.
     */
    private Boolean checkGroupPathContainsEntity(Map<String, Object> groupPath, EntityDTO entityDTO) {
        if (MapUtils.isEmpty(groupPath)) {
            return false;
        }
        for (Map.Entry<String, Object> pathEntry : groupPath.entrySet()) {
            String pathValue = CommonUtils.toLowerCase(CastUtils.getStringValue(pathEntry.getValue()));
            String fieldValue = CommonUtils.toLowerCase(entityDTO.getAsString(pathEntry.getKey()));
            boolean matches = fieldValue.startsWith(pathValue)
                    || (CommonUtils.isEmpty(pathValue) && CommonUtils.isEmpty(fieldValue));
            if (!matches) {
                return false;
            }
        }
        return true;
    }

    /**
     * Runs only in COLLAPSED state. It counts groups in request order so that each one gets its
     * own binding index, and it drops null entries from the combined result.
     */
    private List<EntityDTO> getCollapsedGroupsCount(DisplayDescription displayDescription,
            EntityDescription entityDescription, DisplayDataRequest request) {
        List<EntityDTO> groupEntityList = new ArrayList<>();
        PagingGroups pagingGroups = Optional.ofNullable(request.getPaging())
                .map(Paging::getGrouping).orElse(null);
        if (pagingGroups != null && GroupState.COLLAPSED.equals(pagingGroups.getState())) {
            Integer groupNumber = 0;
            for (PagingGroup group : pagingGroups.getGroups()) {
                groupEntityList.addAll(getCollapsedGroupCount(displayDescription, entityDescription, request, group,
                        groupNumber));
                groupNumber++;
            }
        }
        return CommonUtils.removeNulls(groupEntityList);
    }

    /**
     * Returns no rows for a group whose showCount is false. Otherwise it collects the system
     * columns for each path level and one summary row for each collapsed value, and tags every row
     * as a group placeholder.
     */
    private List<EntityDTO> getCollapsedGroupCount(DisplayDescription displayDescription,
            EntityDescription entityDescription, DisplayDataRequest request, PagingGroup pagingGroup,
            Integer groupNumber) {
        List<EntityDTO> groupEntityList = new ArrayList<>();
        List<String> selectFields = new ArrayList<>();
        if (pagingGroup.isShowCount() == false) {
            return groupEntityList;
        }
        EntityField entityField = entityDescription.getEntityFieldOrThrowException(pagingGroup.getFieldName());
        String bindingName = "_page_group_" + groupNumber + "_" + entityField.getFieldName();

        QueryWherePart pagingWherePart = null;
        List<QueryWherePart> pathParts = new ArrayList<>();
        List<EntityDTO> pathEntityList = new ArrayList<>();
        List<String> orderedByPartitionPathFields = new ArrayList<>();
        // The path levels are walked in partition order with a growing prefix. For partitionBy
        // [country, region] and path {country: X, region: Y}, the first query filters on country=X
        // and partitions by [country]. The second adds region=Y and partitions by [country,
        // region].
        if (MapUtils.isNotEmpty(pagingGroup.getPath())) {
            for (String partitionField : request.getPaging().getPartitionBy()) {
                if (pagingGroup.getPath().containsKey(partitionField)) {
                    orderedByPartitionPathFields.add(partitionField);
                    selectFields.add(partitionField);
                    EntityField pathEntityField = entityDescription.getEntityFieldOrThrowException(partitionField);
                    QueryWherePart pathPart = getPagingGroupPathEntryQuery(pathEntityField,
                            pagingGroup.getPath().get(partitionField), bindingName);
                    pathParts.add(pathPart);

                    // selectFields, the partition list and pathParts are shared and keep growing,
                    // so each query is built after the current level has been appended.
                    SimpleQuery simpleQuery = prepareBaseQuery(displayDescription, entityDescription, request);
                    simpleQuery.select(selectFields);
                    simpleQuery.partitionBy(orderedByPartitionPathFields);
                    simpleQuery.partitionByAggregate(request.getPaging().getPartitionByAggregates());
                    pathParts.forEach(simpleQuery::where);
                    pathEntityList.add(simpleQuery.getRecord(QueryType.DEFAULT_DISPLAY));
                }
            }
            // The full path filter is built once and then reused by every value query below.
            pagingWherePart = getPagingGroupPathQuery(entityDescription, pagingGroup.getPath(), bindingName);
            selectFields.addAll(pagingGroup.getPath().keySet());
        } else {
            // Without a path, a single query over the base rows supplies the top-level system
            // columns. The select and partition lists are still empty at this point.
            SimpleQuery simpleQuery = prepareBaseQuery(displayDescription, entityDescription, request);
            simpleQuery.select(selectFields);
            simpleQuery.partitionBy(orderedByPartitionPathFields);
            simpleQuery.partitionByAggregate(request.getPaging().getPartitionByAggregates());
            pathParts.forEach(simpleQuery::where);
            pathEntityList.add(simpleQuery.getRecord(QueryType.DEFAULT_DISPLAY));
        }

        EntityDTO joinedPathDTO = getPathJoinedDTO(pathEntityList);
        selectFields.add(entityField.getFieldName());

        // Values that are missing, or that hold null or "", add one row for the NULL bucket. The
        // non-empty values are de-duplicated, so ["A", "", "A"] gives one NULL-bucket query and
        // one query for A.
        List<Object> values = pagingGroup.getValues();
        if (CommonUtils.isEmpty(values) || values.contains(null) || values.contains("")) {
            groupEntityList.addAll(getCollapsedGroupCountEntity(displayDescription, entityDescription,
                    request, selectFields, pagingWherePart, entityField, bindingName, null));
        }
        if (!CommonUtils.isEmpty(values)) {
            values = values.stream().filter(v -> !CommonUtils.isEmpty(v)).distinct().collect(Collectors.toList());
            for (Object value : values) {
                groupEntityList.addAll(getCollapsedGroupCountEntity(displayDescription, entityDescription,
                        request, selectFields, pagingWherePart, entityField, bindingName, value));
            }
        }
        List<String> enrichPathFields = new ArrayList<>(orderedByPartitionPathFields);
        enrichPathFields.add(pagingGroup.getFieldName());
        // The joined path columns are copied first, so the placeholder markers set afterwards
        // overwrite any columns of the same name coming from the path records.
        groupEntityList.forEach(entityDTO -> {
            entityDTO.setAll(joinedPathDTO.getFieldList());
            entityDTO.set("_$_is_group_placeholder", true);
            entityDTO.set("_$_is_group_placeholder_path", enrichPathFields);
            entityDTO.set("_$_is_group_placeholder_is_visible", pagingGroup.isShowPlaceholder());
        });
        return groupEntityList;
    }

    /**
     * Fetches one row, with ordering ignored and the rows partitioned by the full partitionBy
     * list, so partition aggregates cover the whole filtered set. Window values are computed
     * before SQL's LIMIT applies.
     */
    private List<EntityDTO> getCollapsedGroupCountEntity(DisplayDescription displayDescription,
            EntityDescription entityDescription,
            DisplayDataRequest request, List<String> selectFields, QueryWherePart pagingWherePart, EntityField
            entityField,
            String bindingName, Object fieldValue) {
        SimpleQuery simpleQuery = prepareBaseQuery(displayDescription, entityDescription, request);
        QueryWherePart valuePart;
        // An empty value selects the NULL bucket with no binding. Other values are bound under the
        // group's binding name, converted to the field's type.
        if (CommonUtils.isEmpty(fieldValue)) {
            valuePart = new QueryWherePart(entityField.getFieldName() + " is null");
        } else {
            valuePart = new QueryWherePart(entityField.getFieldName() + "=:" + bindingName,
                    bindingName,
                    CastUtils.toTypedBindingValue(fieldValue, entityField.getSystemDataType()));
        }
        simpleQuery.select(selectFields);
        simpleQuery.partitionBy(request.getPaging().getPartitionBy());
        simpleQuery.partitionByAggregate(request.getPaging().getPartitionByAggregates());
        simpleQuery.andWhere(pagingWherePart).andWhere(valuePart);
        simpleQuery.limit(0, 1);
        simpleQuery.getQueryBuilder().setIgnoreOrderBy(true);
        return simpleQuery.getRecordList(QueryType.DEFAULT_DISPLAY);
    }

    // Merges the "_$_" system columns of the path records; outer path levels win over deeper ones
    private EntityDTO getPathJoinedDTO(List<EntityDTO> pathEntityList) {
        // Reverses the caller's list in place, so deeper levels are written first and the outer
        // levels written later replace them. Null records, which a path query can return, are
        // skipped.
        EntityDTO joinedPathDTO = new EntityDTO();
        Collections.reverse(pathEntityList);
        for (EntityDTO entityDTO : pathEntityList) {
            if (entityDTO != null) {
                entityDTO.getFieldList().forEach((f, v) -> {
                    if (f.startsWith("_$_")) {
                        joinedPathDTO.set(f, v);
                    }
                });
            }
        }
        return joinedPathDTO;
    }

    /**
     * Returns an empty list when the request has no grouping. Otherwise it adds one order for each
     * paging group whose field has a list grouping on the display, keeping the groups' order.
     */
    public List<GroupsCustomOrder> getCustomOrderSettings(DisplayDescription displayDescription,
            EntityDescription entityDescription,
            DisplayDataRequest request, List<EntityDTO> resultList) {
        List<GroupsCustomOrder> groupsCustomOrders = new ArrayList<>();
        Paging paging = request.getPaging();
        PagingGroups pagingGroups = Optional.ofNullable(paging).map(Paging::getGrouping).orElse(null);
        if (pagingGroups == null) {
            return groupsCustomOrders;
        }
        pagingGroups.getGroups().forEach(pagingGroup -> {
            if (displayDescription.getListGrouping(pagingGroup.getFieldName()) != null) {
                groupsCustomOrders.add(
                        getCustomOrderedGroupValues(displayDescription, entityDescription, request, resultList,
                                pagingGroup.getFieldName()));
            }
        });
        return groupsCustomOrders;
    }

    /**
     * The key field comes from the display or the entity description through CommonUtils.emptySub.
     * Without a key, group values are returned in first-seen order from the result rows.
     */
    private GroupsCustomOrder getCustomOrderedGroupValues(DisplayDescription displayDescription,
            EntityDescription entityDescription,
            DisplayDataRequest request, List<EntityDTO> resultList, String groupFieldName) {
        Map<String, Integer> groupNameRecordIdMap = new LinkedHashMap<>();

        String keyFieldName = CommonUtils.emptySub(displayDescription.getKeyField(), entityDescription.getKeyFieldName
                ());
        if (CommonUtils.isEmpty(keyFieldName)) {
            List<String> names = resultList.stream()
                    .map(entityDTO -> entityDTO.getAsString(groupFieldName))
                    .distinct()
                    .collect(Collectors.toList());
            return new GroupsCustomOrder(groupFieldName, names);
        }
        EntityField keyEntityField = entityDescription.getEntityField(keyFieldName);
        Paging paging = request.getPaging();
        // LinkedHashMap with computeIfAbsent keeps the first record id seen for each group value.
        // Rows (id 5, B), (id 7, A), (id 9, B) give {B: 5, A: 7}. Key values are read as Integer.
        for (EntityDTO entityDTO : resultList) {
            String groupValue = entityDTO.getAsString(groupFieldName);
            groupNameRecordIdMap.computeIfAbsent(groupValue,
                    k -> entityDTO.getAsInteger(keyFieldName));
        }
        SimpleQuery query = prepareBaseQuery(displayDescription, entityDescription, request);
        // Only the paging orders on the group field are applied, so the returned values follow the
        // requested sort of that field.
        for (PagingOrder pagingOrder : paging.getOrderBy()) {
            if (pagingOrder.getFieldName().equals(groupFieldName)) {
                query.orderBy(OrderStatementFactory.fromPagingOrder(pagingOrder));
            }
        }
        query.select(Arrays.asList(groupFieldName));
        // Selects the group value of each representative record. The names come back in the
        // database's order rather than the page order.
        List<EntityDTO> orderedData = query
                .where(keyFieldName + " in (:_ids)")
                .bind("_ids",
                        CastUtils.toTypedBingingArray(groupNameRecordIdMap.values(),
                                keyEntityField.getSystemDataType()))
                .getRecordList(QueryType.DEFAULT_DISPLAY);

        List<String> names = orderedData.stream()
                .map(entityDTO -> entityDTO.getAsString(groupFieldName))
                .collect(Collectors.toList());
        return new GroupsCustomOrder(groupFieldName, names);
    }

    /**
     * Parent enrichment runs first, and default paging groups are set afterwards.
     */
    @Override
    void enrichDisplayDataRequest(DisplayDataRequest request, DisplayDescription displayDescription) {
        super.enrichDisplayDataRequest(request, displayDescription);
        setDefaultPagingGroups(request.getPaging(), displayDescription);
    }

    /**
     * An existing grouping is left as it is. A default-collapsed display with partition fields
     * gets one PagingGroup per partition field in COLLAPSED_ALL state. Every other case gets
     * EXPANDED_ALL with no groups set. paging must be non-null.
     */
    private void setDefaultPagingGroups(Paging paging, DisplayDescription displayDescription) {
        if (paging.getGrouping() != null) {
            return;
        }
        PagingGroups pagingGroups = new PagingGroups();
        // Despite its name, this list holds the partition fields, and each of them becomes a
        // group.
        List<String> orderByFields = paging.getPartitionBy();
        if (displayDescription.isDefaultCollapsed() && !CommonUtils.isEmpty(orderByFields)) {
            List<PagingGroup> groups = new ArrayList<>();
            orderByFields.forEach((fieldName) -> {
                PagingGroup pagingGroup = new PagingGroup();
                pagingGroup.setFieldName(fieldName);
                groups.add(pagingGroup);
            });
            pagingGroups.setState(GroupState.COLLAPSED_ALL);
            pagingGroups.setGroups(groups);
        } else {
            pagingGroups.setState(GroupState.EXPANDED_ALL);
        }
        paging.setGrouping(pagingGroups);
    }

}
