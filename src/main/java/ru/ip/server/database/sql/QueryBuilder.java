package ru.ip.server.database.sql;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

import ru.ip.server.SQLConstants;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.common.SystemDataType;
import ru.ip.server.common.TypedObject;
import ru.ip.server.common.TypedValue;
import ru.ip.server.database.sql.model.CaseWhenOrder;
import ru.ip.server.database.sql.model.OrderStatement;
import ru.ip.server.database.sql.model.SimpleOrder;
import ru.ip.server.database.table.single.EntityField;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.datasource.SourceType;
import ru.ip.server.exception.ServerException;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.localization.LocalizationService;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.fieldformat.FieldFormat;
import ru.ip.server.logic.fieldformat.WidgetType;
import ru.ip.server.logic.message.MessageType;
import ru.ip.server.presentation.DisplayDescription;
import ru.ip.server.presentation.DisplayFieldAggregation;
import ru.ip.server.presentation.DisplaySearchFields;
import ru.ip.server.rest.filters.QueryFilter;
import ru.ip.server.search.text.TextIndexSearcher;
import ru.ip.server.search.text.TextIndexSearcherFactory;
import ru.ip.server.search.text.TextSearchEngine;
import ru.ip.server.search.text.TextSearchQuery;
import ru.ip.server.security.SessionContextHolder;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.EntityConstraintUtils;
import ru.ip.server.utils.ExceptionUtils;
import ru.ip.server.utils.TextUtils;
import ru.ip.server.utils.TokenUtils;

/**
 * Configuration setters and build methods share these fields, and the build methods also write
 * into them (sqlSelectFields, joinDefinitionMap, orderStatements, sqlWhereQueryPart); no access is
 * synchronized, so an instance is configured and built as one sequence.
 */
public class QueryBuilder {

    private static final Log log = Log.getLogger(QueryBuilder.class.getName());

    /**
     * Localization key passed to LocalizationService when an arrow field definition leads to no
     * field in the joined table; the field alias and the definition are its two arguments.
     */
    private static final String ARROW_FIELD_DEFINITION_DOES_NOT_RETURN_FIELD = "QueryBuilder.skipNotExitedArrowField";
    /**
     * Message for the IllegalArgumentException thrown by the query getters when no entity
     * description has been set and no native SQL was given.
     */
    private static final String ENTITY_DESCRIPTION_NOT_FOUND = "Невозможно построить запрос: Описание таблицы не задано. Нужно задать имя таблицы или использовать метод selectSql(String sql) для выполнения уже сформированного sql-запроса";
    /**
     * Format taking the field name and the table name, logged when a requested select field is not
     * an entity field and is dropped from the select list.
     */
    private static final String SKIP_NOT_FOUND_FIELD = "Поле %s исключено из полей запроса, т.к. не было найдено в списке активный полей для таблицы: %s";
    /**
     * Same arguments as the previous template, logged when a requested field is virtual and so has
     * no column to select.
     */
    private static final String SKIP_VIRTUAL_FIELD = "Поле %s исключено из полей запроса, т.к. является виртуальным: %s";
    /**
     * Takes the field format id, the entity field id and the exception; logged when building a
     * formatted select expression fails and the plain column is selected instead.
     */
    private static final String FAILED_PROCESS_FF_OF_ENTITY_FIELD = "Unable to process FF %s for eField=%s. E: %s\nUsing native field";
    /**
     * Set from display data; when non-null, getSelectFields and
     * setDefaultSettingsByDisplayDescription read the display description from CacheManager to
     * supply fields, ordering, grouping and aggregations the caller left unset.
     */
    private Integer displayId;
    /**
     * Search values of the display; they supply binding parameter values in
     * setDisplayBindingParameters and @ parameter values in resolveQueryParameters.
     */
    private DisplaySearchFields displaySearchFields;
    private EntityDescription eDescription;
    /**
     * Group-by text written in entity field names; it is normalized into SQL on each build and the
     * result is kept in sqlGroupByQueryPart, not here.
     */
    private String groupByQuery;
    /**
     * Set by getSqlFieldName when a token names an array field; nothing in this class clears it,
     * so after the first array field every later normalizeQueryFieldNames call on this builder
     * also runs normalizeArrayFields.
     */
    private boolean hasArrayFieldCondition = false;
    /**
     * When true, getQuery neither adds a default order nor emits the caller's ORDER BY; distinct
     * fields still force their own ORDER BY.
     */
    private boolean ignoreOrderBy = false;
    /**
     * Set by checkDoubleCombobox when a selected lookup list has DOUBLE values; callers read it
     * through containsComboboxDouble.
     */
    private boolean containsComboboxDouble = false;
    /**
     * Order expressions, in field-name form until a build converts them; setOrderByQuery,
     * setOrderStatements and partition handling replace the list, while setOrderByFields and
     * addOrderStatement append to it.
     */
    private List<OrderStatement> orderStatements = new ArrayList<>();

    /**
     * Field name to physical field, used by getSqlFieldName to decide whether a token is a field;
     * it is filled only by setContents, so normalization needs an entity description set first.
     */
    private Map<String, EntityField> physicalFieldMap;

    /**
     * Chooses which prepare method builds the select list; COUNT makes getQuery return the count
     * query for table sources.
     */
    private QueryType queryType = QueryType.DEFAULT;
    /**
     * Requested plain field names; getSelectFields may add display, order and complex-format
     * fields to it and removes case duplicates.
     */
    private List<String> selectFields = new ArrayList<>();
    /**
     * When non-empty the select becomes DISTINCT ON these fields and they replace every other
     * ORDER BY; the linked set keeps first-insertion order and ignores repeats.
     */
    private final Set<String> distinctFields = new LinkedHashSet<>();
    /**
     * True after initSelectFieldsByEntityDescription filled the select list from the whole entity;
     * isReadOnlyQuery needs it to report a writable query.
     */
    private Boolean isAllFieldsQuery = false;
    /**
     * Join key to join definition. Insertion order is the order of the LEFT JOIN clauses, and size
     * plus one gives each new join its table number, so joins are numbered from 1 and 0 stays the
     * main table.
     */
    private LinkedHashMap<String, JoinDefinition> joinDefinitionMap = new LinkedHashMap<>();
    /**
     * Alias to arrow definition (for example a->b) for fields read through joins; the prepare
     * methods turn each entry into a select column.
     */
    private Map<String, String> joinedFieldList = new LinkedHashMap<>();
    /**
     * Alias to calculation expression for calculated fields; the expression is normalized when the
     * select list is built.
     */
    private Map<String, String> calculatedFieldList = new LinkedHashMap<>();

    /**
     * Native statement returned verbatim by every query getter once setSqlQuery has turned on
     * useNativeQuery.
     */
    private String sqlQuery;
    /**
     * Full-text criteria collected by the setTextQuery methods and turned into a key-id condition
     * by preProcessTextQuery.
     */
    private TextSearchQuery textSearchQuery = new TextSearchQuery();
    private boolean useNativeQuery = false;
    /**
     * Null until the first andWhere; a linked set, so an identical condition string is kept once
     * and the parts are ANDed in the order first added.
     */
    private Set<String> whereQueryParts;

    /**
     * Select list under construction: key to SQL expression. The key is a field name or alias, so
     * a second expression under the same key replaces the first but keeps its position; values are
     * joined with commas in the statement.
     */
    private Map<String, String> sqlSelectFields;
    /**
     * Condition used when there are no where parts; a build overwrites it with the normalized
     * parts, and nothing resets it afterwards.
     */
    private String sqlWhereQueryPart = "1=1";
    /**
     * Set by getQuery and getQuerySql; null or empty means no ORDER BY from the caller's ordering.
     */
    private String sqlOrderByQueryPart = null;
    private String sqlGroupByQueryPart = null;
    /**
     * Null means not set, which lets setDefaultSettingsByDisplayDescription take the display's
     * grouping; setPartitionByFields always stores a list, even an empty one.
     */
    private List<EntityField> partitionByFields = null;
    /**
     * Window aggregations; null means not set, exactly as for partitionByFields.
     */
    private List<DisplayFieldAggregation> partitionByAggregates = null;
    /**
     * Named parameter values for the built SQL; andWhere with a QueryWherePart refuses conflicting
     * values, while addBinding overwrites them.
     */
    private Map<String, Object> bindingMap = new HashMap<>();

    /**
     * When true, the prepare methods leave array fields out and register no join for them.
     */
    private boolean skipArrayFields = false;
    /**
     * When true, the main-table prepare methods return before adding calculated fields.
     */
    private boolean skipCalculatedFields = false;
    /**
     * When true, the main-table prepare methods skip fields read through arrow chains.
     */
    private boolean skipLinkedFields = false;
    /**
     * When true, no window-function partition columns are added to the select list.
     */
    private boolean skipPartitionFields = false;
    /**
     * When true, lookup fields resolved through a join also get a column with the stored value
     * under the helper's stored-value alias.
     */
    private boolean addStoredValues = false;
    /**
     * When true, lookup fields also get a separate column holding only the display value under the
     * helper's display-value alias.
     */
    private boolean addDisplayValues = false;
    /**
     * Joined partition field names to tags registered by
     * QueryBuilderHelper.registerPartitionAlias; the tags suffix the aliases of partition columns,
     * and the map can be read or replaced through its getter and setter.
     */
    private Map<String, String> partitionAliasMap = new HashMap<>();

    public QueryBuilder() {
    }

    /**
     * Sets the entity and computes an initial select list through setContents; the description
     * must be non-null.
     */
    public QueryBuilder(EntityDescription eDescription) {
        setContents(eDescription);
    }

    /**
     * Looks the entity description up by table name in CacheManager and applies it like the other
     * constructor.
     */
    public QueryBuilder(String tableName) {
        setContents(CacheManager.getInstance().getEntityDescription(tableName));
    }

    /**
     * Returns the live map, so bindings added by later builds, such as display binding parameters,
     * appear in it too.
     */
    public Map<String, Object> getBindingMap() {
        return bindingMap;
    }

    /**
     * Conditions that are always true add nothing to an AND chain, so null, empty, "1=1" and
     * "true" in any letter case are dropped; the text stays in field-name form until a build
     * normalizes it.
     */
    public void andWhere(String appendQuery) {
        if (appendQuery == null || appendQuery.isEmpty() || (appendQuery.equals("1=1") || "true".equalsIgnoreCase(appendQuery))) return;
        if (whereQueryParts == null) {
            whereQueryParts = new LinkedHashSet<>();
        }
        whereQueryParts.add(appendQuery);
    }

    /**
     * Uses the filter's rendered condition text; a null filter is ignored.
     */
    public void andWhere(QueryFilter queryFilter) {
        if (queryFilter != null) {
            andWhere(queryFilter.toWherePart());
        }
    }

    /**
     * Adds the condition and merges its bindings together; an empty part adds neither.
     */
    public void andWhere(QueryWherePart queryWherePart) {
        if (queryWherePart != null && !queryWherePart.isEmpty()) {
            andWhere(queryWherePart.getWhereQuery());
            addBindings(queryWherePart.getBindings());
        }
    }

    public void setSkipCalculatedFields(boolean calculatedFields) {
        skipCalculatedFields = calculatedFields;
    }

    public void setSkipLinkedFields(boolean linkedFields) {
        skipLinkedFields = linkedFields;
    }

    public void setSkipPartitionFields(boolean skipPartitionFields) {
        this.skipPartitionFields = skipPartitionFields;
    }

    public boolean isAddStoredValues() {
        return addStoredValues;
    }

    public void setAddStoredValues(boolean addStoredValues) {
        this.addStoredValues = addStoredValues;
    }

    public void setAddDisplayValues(boolean addDisplayValues) {
        this.addDisplayValues = addDisplayValues;
    }

    /**
     * Merges bindings by name: a new name is added, the same name with an equal value (by
     * CommonUtils.isSame) is left alone, and a different value throws. Example: with id=5 present,
     * adding id=5 passes and id=6 throws ServerException.
     */
    private void addBindings(Map<String, Object> addlBindings) {
        if (CommonUtils.isEmpty(addlBindings)) return;

        for (Map.Entry<String, Object> bindingElement : addlBindings.entrySet()) {
            if (bindingMap.containsKey(bindingElement.getKey())) {
                Object v1 = bindingMap.get(bindingElement.getKey());
                Object v2 = bindingElement.getValue();
                if (!CommonUtils.isSame(v1, v2)) {
                    throw new ServerException("Ambiguous binding values v1='" + v1 + "', v2='" + v2 + "' for name " + bindingElement.getKey());
                }
            } else {
                bindingMap.put(bindingElement.getKey(), bindingElement.getValue());
            }
        }
    }

    /**
     * FROM clause body: a TABLE source starts with the main table from QueryBuilderHelper, a QUERY
     * source wraps the entity's own SQL as a subquery aliased like table 0, and any other source
     * type gets only the joins. Callers render it after normalizing the where, group and order
     * texts so the joins those steps register are present.
     */
    private String buildTablesJoinQuery() {
        StringBuilder sqlJoinTables = new StringBuilder();
        if (eDescription.getSourceType() == SourceType.TABLE) {
            sqlJoinTables.append(QueryBuilderHelper.createLeftJoinQuery(eDescription, 0));
        } else if (eDescription.getSourceType() == SourceType.QUERY) {
            sqlJoinTables.append(" (").append(eDescription.getSqlQuery()).append(") as ")
                    .append(eDescription.getTableAlias(0, 0));
        }
        sqlJoinTables.append(getJoinPart());
        return sqlJoinTables.toString();
    }

    /**
     * Renders every registered join as LEFT JOIN in registration order. Native definitions carry
     * prebuilt text with their own ON clause; the others join the lookup table under its join
     * number on base field = lookup field, both sides passed through the same case converter.
     */
    public String getJoinPart() {
        StringBuilder sqlJoinTables = new StringBuilder();
        for (JoinDefinition jd : joinDefinitionMap.values()) {
            if (jd.isNativeSql()) {
                sqlJoinTables.append("\n LEFT JOIN ").append(jd.getSqlJoinPart());
            } else {
                EntityField baseEntityField = jd.getBaseEntityField();
                EntityField joinEntityField = jd.getJoinLookupEntityField();
                sqlJoinTables.append("\n LEFT JOIN ")
                        .append(QueryBuilderHelper.createLeftJoinQuery(jd.getJoinedEntityDescription(), jd.getJoinTableNumber()))
                        .append(" ON ");
                // The two key fields must share a system data type; otherwise the join cannot be
                // written and a ValidationException names both fields and their entity types.
                if (baseEntityField.getSystemDataType() == joinEntityField.getSystemDataType()) {
                    SystemDataType fieldType = baseEntityField.getSystemDataType();
                    sqlJoinTables.append(QueryBuilderHelper.appendCaseConvertor(QueryBuilderHelper.getSqlFieldNameWithTableAlias(baseEntityField, jd.getBaseTableNumber()), fieldType))
                            .append("=")
                            .append(QueryBuilderHelper.appendCaseConvertor(QueryBuilderHelper.getSqlFieldNameWithTableAlias(joinEntityField, jd.getJoinTableNumber()), fieldType));
                } else {
                    throw new ValidationException("Невозможно выполнить соединение таблиц: Тип данных "
                            + baseEntityField.getSystemDataType() + " поля " + baseEntityField.getFieldName() + " таблицы " + baseEntityField.getEntityTypeId()
                            + " не совпадает с типом данных "
                            + joinEntityField.getSystemDataType() + " поля " + joinEntityField.getFieldName() + " таблицы " + joinEntityField.getEntityTypeId());
                }
            }
        }
        return sqlJoinTables.toString();
    }

    /**
     * Selects the first entry of getSelectFields verbatim as the aggregate expression, so at least
     * one select field must exist after getSelectFields has filled the list. Joins come only from
     * registered definitions, and no GROUP BY or ORDER BY is added; QUERY-sourced entities get the
     * plain count query instead.
     */
    public String getAggregateFunctionQuery() {
        if (useNativeQuery) return sqlQuery;
        if (eDescription == null) throw new IllegalArgumentException(ENTITY_DESCRIPTION_NOT_FOUND);

        if (eDescription.isQuerySourceType()) {
            return getQueryCountSql();
        } else {
            String aggregateFunction = getSelectFields().get(0);
            // Normalized without the where flag, so calculated fields inside the condition keep
            // case sensitivity, unlike in getCountQuery.
            String aggregateWherePart = CommonUtils.isEmpty(whereQueryParts) ? null
                    : normalizeQueryFieldNames(SQLUtils.joinQueryPartsByAnd(whereQueryParts));
            StringBuilder sb = new StringBuilder("SELECT ").append(aggregateFunction)
                    .append("\n FROM ").append(QueryBuilderHelper.createLeftJoinQuery(eDescription, 0)).append(getJoinPart());
            if (aggregateWherePart != null) {
                sb.append("\n WHERE ").append(aggregateWherePart);
            }
            return resolveQueryParameters(sb.toString());
        }
    }

    /**
     * Counts matching rows of the main table with its joins, and also stores the normalized where
     * and group-by texts in sqlWhereQueryPart and sqlGroupByQueryPart. With a group-by the
     * statement returns one count per group rather than one total; with no where parts the stored
     * condition keeps its earlier value, "1=1" unless a build changed it.
     */
    public String getCountQuery() {
        if (useNativeQuery) return sqlQuery;
        if (eDescription == null) throw new IllegalArgumentException(ENTITY_DESCRIPTION_NOT_FOUND);
        if (eDescription.isQuerySourceType()) {
            return getQueryCountSql();
        }
        if (!CommonUtils.isEmpty(whereQueryParts)) {
            // With the where flag set, calculated fields met in the condition are expanded with
            // useCaseSensitive false, so their plain columns are wrapped by the case converter
            // too.
            sqlWhereQueryPart = normalizeQueryFieldNames(SQLUtils.joinQueryPartsByAnd(whereQueryParts), false, true, 0);
        }

        if (groupByQuery != null && !groupByQuery.isEmpty()) {
            sqlGroupByQueryPart = normalizeQueryFieldNames(groupByQuery);
        }

        StringBuilder sb = new StringBuilder("SELECT ").append("COUNT(1)")
                .append("\n FROM ").append(buildTablesJoinQuery());
        if (!CommonUtils.isEmpty(sqlWhereQueryPart)) {
            sb.append("\n WHERE ").append(sqlWhereQueryPart);
        }

        if (!CommonUtils.isEmpty(sqlGroupByQueryPart)) {
            sb.append("\n GROUP BY ").append(sqlGroupByQueryPart);
        }
        return resolveQueryParameters(sb.toString());
    }

    public Integer getDisplayId() {
        return displayId;
    }

    public boolean isIgnoreOrderBy() {
        return ignoreOrderBy;
    }

    public void setIgnoreOrderBy(boolean ignoreOrderBy) {
        this.ignoreOrderBy = ignoreOrderBy;
    }

    public EntityDescription getEntityDescription() {
        return eDescription;
    }

    /**
     * Falls back to the workspace of the current context when no entity is set.
     */
    public Integer getWorkspaceId() {
        return Optional.ofNullable(eDescription).map(EntityDescription::getWorkspaceId).orElse(ContextUtils.getWorkspaceId());
    }

    public String getGroupByQuery() {
        return groupByQuery;
    }

    public Map<String, String> getPartitionAliasMap() {
        return partitionAliasMap;
    }

    public void setPartitionAliasMap(Map<String, String> partitionAliasMap) {
        this.partitionAliasMap = partitionAliasMap;
    }

    public JoinDefinition getJoinDefinition(String joinKey) {
        return joinDefinitionMap.get(joinKey);
    }

    public Map<String, String> getJoinedFields() {
        return joinedFieldList;
    }

    /**
     * Aliases without any double quotes they carry.
     */
    public List<String> getJoinedFieldKeys() {
        return joinedFieldList.keySet().stream().map(fieldName -> fieldName.replace("\"", ""))
                .collect(Collectors.toList());
    }

    public Map<String, String> getCalculatedFields() {
        return calculatedFieldList;
    }

    /**
     * Table number of a registered join; an unknown key is an error, not a fallback to the main
     * table.
     */
    public Integer getJoinTableNumber(String joinKey) {
        JoinDefinition jd = getJoinDefinition(joinKey);
        if (jd != null) {
            return jd.getJoinTableNumber();
        } else {
            throw new IllegalArgumentException("JoinDefinition no found for field: " + joinKey);
        }
    }

    /**
     * Joins the current order statements as they are; no field-name normalization happens here.
     */
    public String getOrderByQuery() {
        return OrderStatementFactory.joinOrderStatements(orderStatements);
    }

    /**
     * Main entry. The steps run in a fixed order: select list, display defaults, partition
     * columns, where and group normalization, ordering, validation, then assembly, and FROM is
     * rendered during assembly after every step that may register joins.
     */
    public String getQuery() {
        if (useNativeQuery) return sqlQuery;

        if (eDescription == null) {
            throw new IllegalArgumentException(ENTITY_DESCRIPTION_NOT_FOUND);
        }

        // Cleared first because getQuerySql writes into it without clearing it itself.
        sqlSelectFields = new LinkedHashMap<>();

        // Entities backed by their own SQL use getQuerySql; COUNT returns the count query without
        // building a select list.
        if (eDescription.isQuerySourceType()) {
            return getQuerySql();
        } else if (queryType == QueryType.COUNT) {
            return getCountQuery();
        }

        if (queryType == QueryType.DEFAULT) {
            prepareDefaultQuery();
        } else if (queryType == QueryType.DISPLAY) {
            prepareDisplayQuery();
        } else if (queryType == QueryType.DEFAULT_DISPLAY) {
            prepareDefaultDisplayQuery();
        } else if (queryType == QueryType.EXPORT) {
            prepareExportQuery();
        }

        // Display settings are applied after the select list is built, and they only fill
        // ordering, grouping and aggregations the caller left unset.
        if (displayId != null) {
            setDefaultSettingsByDisplayDescription();
        }

        // Partition columns join the select list only when not skipped and when at least one
        // partition field or aggregation exists.
        if (!skipPartitionFields && (!CommonUtils.isEmpty(partitionByFields) || !CommonUtils.isEmpty(partitionByAggregates))) {
            addPartitionQueryFields();
        }

        // Turned off below when the default order is already SQL, so it is not normalized a second
        // time.
        boolean doNormalizeOrderByQuery = true;

        // Where and group texts are normalized before FROM is built, so joins needed by arrow
        // fields in them are registered in time.
        if (!CommonUtils.isEmpty(whereQueryParts)) {
            sqlWhereQueryPart = normalizeQueryFieldNames(SQLUtils.joinQueryPartsByAnd(whereQueryParts), false, true, 0);
        }

        if (!CommonUtils.isEmpty(groupByQuery)) {
            sqlGroupByQueryPart = normalizeQueryFieldNames(groupByQuery);
        }

        if (!ignoreOrderBy) {
            // Ordering by the main key gives a stable row order when the caller set none.
            if (CommonUtils.isEmpty(orderStatements)) {
                // default ordering by the key field, already in SQL form
                orderStatements.add(new SimpleOrder(QueryBuilderHelper.getSqlFieldNameWithTableAlias(getEntityDescription().getKeyEntityField(), 0)));
                doNormalizeOrderByQuery = false;
            }
            // Display queries sort lookup fields by their shown value instead of the stored key;
            // the helper rewrites the statements.
            if (doReplaceOrderByFieldsToLookupDisplayFields()) {
                orderStatements = QueryBuilderHelper.convertToDisplayValueOrderStatements(getDisplayId(), getEntityDescription(), orderStatements);
            }

            sqlOrderByQueryPart = getOrderByQuery();
            if (doNormalizeOrderByQuery) {
                sqlOrderByQueryPart = normalizeQueryFieldNames(sqlOrderByQueryPart);
            }

            // Normalization marks array fields, and ordering by them is not supported, so the
            // whole ORDER BY is dropped and the user is warned through the context messages.
            if (sqlOrderByQueryPart.contains(SQLConstants.ARRAY_FIELD_MARKER)) {
                String warnMessageText = "Сортировка по полям типа массив не поддерживается. Выражение сортировки '" + sqlOrderByQueryPart + "' исключено из запроса.";
                log.warn(warnMessageText);
                ContextUtils.addMessage(warnMessageText, MessageType.WARNING);
                sqlOrderByQueryPart = null;
            } else if (CommonUtils.toUpperCase(sqlWhereQueryPart).contains("\n ORDER BY ")) {
                log.warn("Выражение сортировки '" + sqlOrderByQueryPart + "' исключено из запроса, т.к. предложение order by уже содержится в предложении where.");
                sqlOrderByQueryPart = null;
            }
        }

        // Fails when no select expression survived, for example when every requested field was
        // unknown or virtual.
        validateSqlQueryParts();

        // The DISTINCT ON part goes right after SELECT and before the select list.
        StringBuilder sb = new StringBuilder()
                .append("SELECT ").append(buildDistinctPart())
                .append(StringUtils.join(sqlSelectFields.values(), ", "))
                .append("\n FROM ").append(buildTablesJoinQuery());
        if (!CommonUtils.isEmpty(sqlWhereQueryPart)) {
            sb.append("\n WHERE ").append(sqlWhereQueryPart);
        }
        if (!CommonUtils.isEmpty(sqlGroupByQueryPart)) {
            sb.append("\n GROUP BY ").append(sqlGroupByQueryPart);
        }
        // DISTINCT ON needs its expressions to lead the ORDER BY, so distinct fields replace any
        // other ordering, even when ignoreOrderBy is set.
        if (!distinctFields.isEmpty()) {
            sb.append("\n ORDER BY ").append(normalizeQueryFieldNames(OrderStatementFactory.joinOrderStatements(distinctFields.stream().map(SimpleOrder::new).collect(Collectors.toList()))));
        } else if (!ignoreOrderBy && !CommonUtils.isEmpty(sqlOrderByQueryPart)) {
            sb.append("\n ORDER BY ").append(sqlOrderByQueryPart);
        }
        // Every built statement passes through parameter resolution, which also adds the display
        // binding values.
        return resolveQueryParameters(sb.toString());
    }

    /**
     * Writable only for a builder-made DEFAULT query over a writable entity whose select list came
     * from the whole entity description; native SQL, a missing entity, any other query type or a
     * chosen field list make it read-only.
     */
    public Boolean isReadOnlyQuery() {
        return useNativeQuery
                || getEntityDescription() == null
                || getEntityDescription().isReadOnly()
                || queryType != QueryType.DEFAULT
                || !isAllFieldsQuery;
    }

    /**
     * Stops a statement with an empty select list; the message lists the requested names and the
     * table.
     */
    private void validateSqlQueryParts() {
        if (MapUtils.isEmpty(sqlSelectFields)) {
            throw new ValidationException("select sqlFields are empty."
                    + " Check passed fieldNames=" + selectFields + " and tableName='" + eDescription.getTableName() + "' in QueryUtils API.");
        }
    }

    /**
     * Builds window-function select fields (group size, row number and aggregations)
     * for every prefix of the partition fields, including the empty one.
     */
    private Map<String, String> getPartitionQueryFields() {
        final String SIZE_ALIAS = "_$_group_size";
        final String ROW_ALIAS = "_$_group_row";

        // Keys are select-list keys; the tag suffix added at the end of each round keeps the
        // columns of each prefix apart.
        Map<String, String> queryFields = new LinkedHashMap<>();
        List<EntityField> partByEntityFields = CommonUtils.emptySub(partitionByFields, new ArrayList<>());
        List<DisplayFieldAggregation> partByAggregates = partitionByAggregates != null
                ? partitionByAggregates : Collections.emptyList();
        // For n partition fields there are n+1 rounds; round fPos partitions by the first fPos
        // fields and orders by the rest. Example with fields a and b: round 0 has no partition and
        // orders by a, b; round 1 partitions by a and orders by b; round 2 partitions by a, b with
        // no field order.
        for (int fPos = 0; fPos < partByEntityFields.size() + 1; fPos++) {
            List<String> partByFieldsSql = new ArrayList<>();
            List<String> partByFieldsNms = new ArrayList<>();
            List<OrderStatement> partitionOrderStatements = new ArrayList<>();
            // The first fPos fields are the partition keys: linked fields through their joins,
            // calculated fields by their definition, plain fields as main-table columns.
            for (int i = 0; i < fPos; i++) {
                EntityField eField = partByEntityFields.get(i);
                partByFieldsNms.add(eField.getFieldName());
                if (eField.isLinkedField()) {
                    partByFieldsSql.add(normalizeJoinQueryFields(eField.getLinkDefinition()));
                } else if (eField.isCalculatedField()) {
                    partByFieldsSql.add(normalizeQueryFieldNames(eField.getCalculationDefinition(), true));
                } else {
                    partByFieldsSql.add(QueryBuilderHelper.getSqlFieldNameWithTableAlias(eField, 0));
                }
            }

            // The remaining fields order rows inside the partition, using the direction of the
            // caller's ordering on that field, or asc when there is none.
            for (int i = fPos; i < partByEntityFields.size(); i++) {
                EntityField eField = partByEntityFields.get(i);
                SimpleOrder fieldOrder = getRegularOrderStatement(eField.getFieldName());
                String fieldOrderDirection = Optional.ofNullable(fieldOrder).map(SimpleOrder::getDirection)
                        .orElse("asc");
                partitionOrderStatements.add(new SimpleOrder(eField.getFieldName(), fieldOrderDirection));
            }
            QueryBuilderHelper.addOrderStatements(partitionOrderStatements, orderStatements);

            // Null in round 0, which keeps that round's aliases unsuffixed.
            String partFieldsTag = registerPartitionAlias(partByFieldsNms);
            String partFieldsSql = CommonUtils.join(partByFieldsSql, ", ");
            String orderBySql = "";

            if (!CommonUtils.isEmpty(partFieldsSql)) {
                partFieldsSql = "partition by " + partFieldsSql;
            }

            // Display queries order lookup fields by their display values here too, as in the main
            // ORDER BY.
            if (doReplaceOrderByFieldsToLookupDisplayFields()) {
                partitionOrderStatements = QueryBuilderHelper.convertToDisplayValueOrderStatements(getDisplayId(), getEntityDescription(), partitionOrderStatements);
            }
            // The key field is added last as a tie-breaker so row numbers among equal values
            // follow a fixed order.
            if (!CommonUtils.isEmpty(partitionOrderStatements)) {
                if (getEntityDescription().getKeyFieldName() != null) {
                    partitionOrderStatements.add(new SimpleOrder(getEntityDescription().getKeyFieldName()));
                }

                List<OrderStatement> normalizedOrderStatements = getOrderStatementsWithNormalizedSqlFields(partitionOrderStatements);

                orderBySql = " order by " + OrderStatementFactory.joinOrderStatements(normalizedOrderStatements);
            }

            // Group size is the row count of the partition; the row number counts rows inside it
            // in the order built above.
            StringBuilder countSb = new StringBuilder("count(1) over(").append(partFieldsSql)
                    .append(") as ").append(SIZE_ALIAS);
            StringBuilder rowNmSb = new StringBuilder("row_number() over(").append(partFieldsSql).append(orderBySql).append(")")
                    .append(" as ").append(ROW_ALIAS);

            Map<String, StringBuilder> sbList = new LinkedHashMap<>();
            sbList.put(SIZE_ALIAS, countSb);
            sbList.put(ROW_ALIAS, rowNmSb);

            // Each aggregation becomes a window function over the same partition, without an
            // order.
            for (DisplayFieldAggregation saf : partByAggregates) {
                String sqlFieldName;
                EntityField aggEntityField = eDescription.getEntityField(saf.getFieldName());
                // Missing or inactive aggregation fields are logged and skipped rather than
                // failing the build.
                if (aggEntityField == null || !aggEntityField.isActive()) {
                    log.warn(String.format("Aggregation Field '%s' disabled or not found for entity %s", saf.getFieldName(), eDescription.getEntityTypeId()));
                } else {
                    if (aggEntityField.isLinkedField())
                        sqlFieldName = normalizeJoinQueryFields(aggEntityField.getLinkDefinition(), false);
                    else if (aggEntityField.isCalculatedField())
                        sqlFieldName = normalizeQueryFieldNames(aggEntityField.getCalculationDefinition());
                    else
                        sqlFieldName = QueryBuilderHelper.getSqlFieldNameWithTableAlias(eDescription.getEntityField(saf.getFieldName()), 0);
                    // AVG ignores NULLs, and replacing them by 0 makes them count. Example: values
                    // 4 and NULL average to 4 without coalesce and to 2 with it.
                    if (AggregateSqlFunction.AVG.getSqlFunction().equalsIgnoreCase(saf.getFunction())) {
                        sqlFieldName = "coalesce(" + sqlFieldName + ", 0)";
                    }
                    String alias = QueryBuilderHelper.getPagingGroupAggregationAliasName(saf);
                    StringBuilder sb = new StringBuilder(saf.getFunction())
                            .append("(").append(sqlFieldName).append(") over(")
                            .append(partFieldsSql)
                            .append(") as ").append(alias);
                    sbList.put(alias, sb);
                }
            }

            // A non-empty tag is appended both to the SQL alias and to the map key, so each
            // round's columns look like _$_group_size$$tag; round 0 keeps the plain names.
            sbList.forEach((k, v) -> {
                if (!CommonUtils.isEmpty(partFieldsTag)) {
                    v.append("$$").append(partFieldsTag);
                    queryFields.put(k + "$$" + partFieldsTag, v.toString());
                } else {
                    queryFields.put(k, v.toString());
                }
            });
        }
        return queryFields;
    }

    /**
     * Turns partition order statements into SQL: arrow names go through full normalization kept
     * case-sensitive, other simple orders and CASE WHEN orders through field lookup, and any other
     * statement kind is kept as given.
     */
    private List<OrderStatement> getOrderStatementsWithNormalizedSqlFields(List<OrderStatement> inpOrderStatements) {
        List<OrderStatement> orderStatementList = new ArrayList<>();
        for (OrderStatement inpOrderStatement : inpOrderStatements) {
            if (inpOrderStatement instanceof SimpleOrder) {
                SimpleOrder simpleOrder = (SimpleOrder) inpOrderStatement;
                String orderFieldName = simpleOrder.getFieldName();
                if (orderFieldName.contains("->")) {
                    orderStatementList.add(new SimpleOrder(normalizeQueryFieldNames(orderFieldName, true, false, 0), simpleOrder.getDirection()));
                } else {
                    orderStatementList.add(new SimpleOrder(getPartitionSqlFieldNameWithTableAlias(simpleOrder.getFieldName(), 0, true), simpleOrder.getDirection()));
                }
            } else if (inpOrderStatement instanceof CaseWhenOrder) {
                CaseWhenOrder caseWhenOrder = (CaseWhenOrder) inpOrderStatement;
                orderStatementList.add(new CaseWhenOrder(getPartitionSqlFieldNameWithTableAlias(caseWhenOrder.getFieldName(), 0, true), caseWhenOrder.getValues(), caseWhenOrder.getDataType(), caseWhenOrder.isNullsFirst()));
            } else {
                orderStatementList.add(inpOrderStatement);
            }
        }
        return orderStatementList;
    }

    /**
     * Resolves an order or partition name: an entity field by its kind, an arrow chain through
     * joins, anything else through the general normalizer.
     */
    private String getPartitionSqlFieldNameWithTableAlias(String fieldDefinition, int internalCounter, boolean useCaseSensitive) {
        EntityField entityField = getEntityDescription().getEntityField(fieldDefinition);
        if (entityField != null) {
            return getPartitionSqlFieldNameWithTableAlias(entityField, internalCounter, useCaseSensitive);
        } else if (fieldDefinition.contains("->")) {
            return normalizeJoinQueryFields(fieldDefinition);
        } else {
            return normalizeQueryFieldNames(fieldDefinition, true, false, internalCounter);
        }
    }

    /**
     * Linked fields read the joined column, calculated fields expand their definition, and plain
     * fields become columns of the given table number.
     */
    private String getPartitionSqlFieldNameWithTableAlias(EntityField entityField, int internalCounter, boolean useCaseSensitive) {
        if (entityField.isLinkedField()) {
            return normalizeJoinQueryFields(entityField.getLinkDefinition());
        } else if (entityField.isCalculatedField()) {
            return normalizeQueryFieldNames(entityField.getCalculationDefinition(), useCaseSensitive);
        } else {
            return QueryBuilderHelper.getSqlFieldNameWithTableAlias(entityField, internalCounter);
        }
    }

    /**
     * Joins the names with "$" (a and b give "a$b") and lets the helper register the tag for that
     * combination; no names means no tag.
     */
    private String registerPartitionAlias(List<String> fieldNames) {
        if (CommonUtils.isEmpty(fieldNames)) return null;
        return QueryBuilderHelper.registerPartitionAlias(partitionAliasMap, CommonUtils.join(fieldNames, "$"));
    }

    /**
     * Replaces simple order field names by SQL: linked fields through joins, calculated fields in
     * parentheses and case-sensitive, plain fields as main-table columns. Names that are not
     * entity fields, and non-simple statements, are kept unchanged.
     */
    private List<OrderStatement> setOrderByStatementsSqlFields(List<OrderStatement> inpOrderStatements) {
        List<OrderStatement> newOrderStatements = new ArrayList<>();
        for (OrderStatement orderStatement : inpOrderStatements) {
            if (orderStatement instanceof SimpleOrder) {
                SimpleOrder simpleOrder = (SimpleOrder) orderStatement;
                EntityField entityField = getEntityDescription().getEntityField(simpleOrder.getFieldName());
                if (entityField != null) {
                    if (entityField.isLinkedField()) {
                        newOrderStatements.add(new SimpleOrder(normalizeJoinQueryFields(entityField.getLinkDefinition()), simpleOrder.getDirection()));
                    } else if (entityField.isCalculatedField()) {
                        newOrderStatements.add(new SimpleOrder(normalizeQueryFieldNames("(" + entityField.getCalculationDefinition() + ")", true), simpleOrder.getDirection()));
                    } else {
                        newOrderStatements.add(new SimpleOrder(QueryBuilderHelper.getSqlFieldNameWithTableAlias(entityField, 0), simpleOrder.getDirection()));
                    }
                } else {
                    newOrderStatements.add(orderStatement);
                }
            } else {
                newOrderStatements.add(orderStatement);
            }
        }
        return newOrderStatements;
    }

    /**
     * Repeats the skip and emptiness checks because getQuerySql calls this without testing
     * skipPartitionFields.
     */
    private void addPartitionQueryFields() {
        if (skipPartitionFields || (CommonUtils.isEmpty(partitionByFields) && CommonUtils.isEmpty(partitionByAggregates))) {
            return;
        }

        Map<String, String> partitionSqlFields = getPartitionQueryFields();

        if (!CommonUtils.isEmpty(partitionSqlFields)) {
            sqlSelectFields.putAll(partitionSqlFields);
            // Round 0 always produces the unsuffixed row-number alias whenever any column is
            // produced, so the final ordering becomes that window's ordering.
            if (partitionSqlFields.containsKey("_$_group_row")) {
                orderStatements = Collections.singletonList(new SimpleOrder("_$_group_row"));
            }
        }
        // Afterwards the order statements are rebuilt from the partition fields.
        updateOrderByQuery();
    }

    /**
     * Builds ordering from the partition fields the caller also ordered by, in partition order and
     * with the default direction, hands it to the helper with the current statements, converts
     * lookup fields to display values for display queries and finally converts names to SQL.
     * Without partition fields the ordering is left as it is.
     */
    private void updateOrderByQuery() {
        if (CommonUtils.isEmpty(partitionByFields)) return;

        List<OrderStatement> newOrderStatements = new ArrayList<>();
        for (EntityField partField : partitionByFields) {
            SimpleOrder simpleOrder = getRegularOrderStatement(partField.getFieldName());
            if (simpleOrder != null) {
                newOrderStatements.add(new SimpleOrder(partField.getFieldName()));
            }
        }

        QueryBuilderHelper.addOrderStatements(newOrderStatements, orderStatements);

        boolean replaceOrderByFields = doReplaceOrderByFieldsToLookupDisplayFields();
        orderStatements = replaceOrderByFields ? QueryBuilderHelper.convertToDisplayValueOrderStatements(getDisplayId(), getEntityDescription(), newOrderStatements) : newOrderStatements;
        orderStatements = setOrderByStatementsSqlFields(orderStatements);
    }

    /**
     * First simple order naming the field, ignoring case; CASE WHEN orders are not considered, and
     * no match gives null.
     */
    private SimpleOrder getRegularOrderStatement(String fieldName) {
        for (OrderStatement orderStatement : orderStatements) {
            if (orderStatement instanceof SimpleOrder) {
                SimpleOrder simpleOrder = (SimpleOrder) orderStatement;
                if (fieldName.equalsIgnoreCase(simpleOrder.getFieldName())) {
                    return simpleOrder;
                }
            }
        }
        return null;
    }

    /**
     * Count for entities backed by their own SQL: the statement is wrapped as a subquery under
     * table alias 0 and filtered and grouped with normalized texts; no joins are appended here.
     */
    public String getQueryCountSql() {
        if (useNativeQuery) return sqlQuery;

        if (eDescription == null) {
            throw new IllegalArgumentException(ENTITY_DESCRIPTION_NOT_FOUND);
        }

        StringBuilder sb = new StringBuilder("SELECT ").append("COUNT(1)").append("\n FROM ")
                .append("(").append(eDescription.getSqlQuery()).append(") as ")
                .append(QueryBuilderHelper.getTableAlias(eDescription.getEntityTypeId(), 0, 0));

        if (!CommonUtils.isEmpty(whereQueryParts)) {
            sb.append("\n WHERE ").append(normalizeQueryFieldNames(SQLUtils.joinQueryPartsByAnd(whereQueryParts)));
        }
        if (groupByQuery != null && !groupByQuery.isEmpty()) {
            sb.append("\n GROUP BY ").append(normalizeQueryFieldNames(groupByQuery));
        }
        return resolveQueryParameters(sb.toString());
    }

    /**
     * Select list for QUERY-sourced entities in DEFAULT_DISPLAY mode, with field formats read from
     * CacheManager by id. A lookup into another entity with a different key field joins that
     * entity, and when the lookup field is unique and the icon not dynamic the value is shown with
     * its display field and optional icon. Lookup lists show their localized labels; any other
     * field, including a non-unique lookup, falls back to the plain column.
     */
    public void prepareQueryDefaultDisplaySql() {
        for (String fieldName : getSelectFields()) {
            EntityField eField = eDescription.getEntityField(fieldName);
            if (eField == null) {
                log.warn(String.format(SKIP_NOT_FOUND_FIELD, fieldName, eDescription.getTableName()));
                continue;
            }
            if (eField.isVirtual()) {
                log.warn(String.format(SKIP_VIRTUAL_FIELD, fieldName, eDescription.getTableName()));
                continue;
            }

            boolean isRegistered = false;
            Integer fieldFormatId = eField.getFieldFormatId();
            if (fieldFormatId != null) {
                FieldFormat fFormat = CacheManager.getInstance().getFieldFormat(fieldFormatId);
                if (fFormat.isLookupEntityWithDifferentFields()) {
                    EntityDescription lookupEntityDescription = CacheManager.getInstance().getEntityDescription(fFormat.getLookupEntity());
                    String joinKey = QueryBuilderHelper.getJoinKey(eField);
                    registerJoin(joinKey, eField, lookupEntityDescription.getEntityField(fFormat.getLookupField()));
                    // Read back by key: registerJoin ignores an existing key, so an earlier join
                    // for the same field keeps its number.
                    Integer joinNumber = getJoinTableNumber(QueryBuilderHelper.getJoinKey(eField));

                    // Display values are taken only when the lookup field is unique, so each row
                    // joins at most one lookup row.
                    if (lookupEntityDescription.isUniqueField(fFormat.getLookupField()) && !fFormat.isDynamicIcon()) {
                        EntityField lookupEFieldDisplay = lookupEntityDescription.getEntityField(fFormat.getLookupFieldDisplay());
                        // SQL of the optional icon field in the joined table, or an empty string
                        // when the format has none.
                        String lookupEFieldIcon = fFormat.getLookupFieldIcon()
                                .map(lookupEntityDescription::getEntityField)
                                .map(field -> QueryBuilderHelper.getSqlFieldNameWithTableAlias(field, joinNumber))
                                .orElse("");

                        // A calculated or linked display field is rewritten so its field
                        // references go through this join, then normalized case-sensitively.
                        if (lookupEFieldDisplay.isCalculatedField() || lookupEFieldDisplay.isLinkedField()) {
                            String arrowFieldDefinition = normalizeArrowTypeFieldDefinition(
                                    joinKey, lookupEFieldDisplay, lookupEntityDescription);
                            sqlSelectFields.put(eField.getSqlAlias(), QueryBuilderHelper.appendDisplayValue(eField,
                                    normalizeQueryFieldNames(arrowFieldDefinition, true),
                                    lookupEFieldIcon, lookupEFieldDisplay.getSystemDataType(), eField.getSqlAlias()));

                        } else {
                            // A plain display field also yields the optional stored-value and
                            // display-value columns.
                            addStoredValueSelectField(eField, 0);
                            addDisplayValueSelectField(eField, lookupEFieldDisplay, joinNumber);
                            sqlSelectFields.put(eField.getFieldName(),
                                    QueryBuilderHelper.appendDisplayValue(eField, lookupEFieldDisplay, lookupEFieldIcon, joinNumber, eField.getFieldName()));
                        }
                        isRegistered = true;
                    }
                } else if (fFormat.isLookupList() || fFormat.isLookupListWithIcon()) {
                    // Shows the lookup list label for the stored value through a CASE built from
                    // the localized map.
                    sqlSelectFields.put(eField.getSqlAlias(),
                            QueryBuilderHelper.appendDisplayValue(QueryBuilderHelper.getSqlFieldNameWithTableAlias(eField, 0),
                                    QueryBuilderHelper.createSqlLookupListReplace(
                                            QueryBuilderHelper.getSqlFieldNameWithTableAlias(eField, 0),
                                            eField.getSystemDataType(), fFormat.getLocalizedLookupMap()), eField.getSystemDataType(), eField.getSqlAlias()));
                    checkDoubleCombobox(fFormat);
                    isRegistered = true;
                }
            }
            // Fallback: the plain column under the field name.
            if (!isRegistered) {
                sqlSelectFields.put(eField.getFieldName(), QueryBuilderHelper.getSqlFieldNameWithFieldAlias(eField, 0, eField.getFieldName()));
            }
        }
    }

    /**
     * Select list for QUERY-sourced entities in DISPLAY mode: like the default-display variant but
     * selecting only the shown value, with no stored-value or icon columns, and dynamic-icon
     * lookups are excluded up front.
     */
    public void prepareQueryDisplaySql() {
        for (String fieldName : getSelectFields()) {
            EntityField eField = eDescription.getEntityField(fieldName);
            if (eField == null) {
                log.warn(String.format(SKIP_NOT_FOUND_FIELD, fieldName, eDescription.getTableName()));
                continue;
            }
            if (eField.isVirtual()) {
                log.warn(String.format(SKIP_VIRTUAL_FIELD, fieldName, eDescription.getTableName()));
                continue;
            }
            boolean isRegistered = false;
            Integer fieldFormatId = eField.getFieldFormatId();
            if (fieldFormatId != null) {
                FieldFormat fFormat = CacheManager.getInstance().getFieldFormat(fieldFormatId);

                if (fFormat.isLookupEntityWithDifferentFields() && !fFormat.isDynamicIcon()) {
                    EntityDescription lookupEntityDescription = CacheManager.getInstance().getEntityDescription(fFormat.getLookupEntity());
                    String joinKey = QueryBuilderHelper.getJoinKey(eField);
                    registerJoin(joinKey, eField, lookupEntityDescription.getEntityField(fFormat.getLookupField()));
                    Integer joinNumber = getJoinTableNumber(QueryBuilderHelper.getJoinKey(eField));

                    if (lookupEntityDescription.isUniqueField(fFormat.getLookupField())) {
                        EntityField lookupEFieldDisplay = lookupEntityDescription.getEntityField(fFormat.getLookupFieldDisplay());
                        if (lookupEFieldDisplay.isCalculatedField() || lookupEFieldDisplay.isLinkedField()) {
                            String arrowFieldDefinition = normalizeArrowTypeFieldDefinition(joinKey, lookupEFieldDisplay, lookupEntityDescription);
                            sqlSelectFields.put(eField.getSqlAlias(),
                                    QueryBuilderHelper.getArrowTypeFieldDisplayValue(eField, normalizeQueryFieldNames(arrowFieldDefinition, true), eField.getSqlAlias()));

                        } else {
                            sqlSelectFields.put(eField.getSqlAlias(),
                                    QueryBuilderHelper.getSqlFieldNameWithFieldAlias(lookupEFieldDisplay, joinNumber, eField.getSqlAlias()));
                        }
                        isRegistered = true;
                    }
                } else if (fFormat.isLookupList()) {
                    sqlSelectFields.put(eField.getSqlAlias(),
                            QueryBuilderHelper.createSqlLookupListReplace(eField, 0, fFormat.getLocalizedLookupMap(), eField.getSqlAlias()));
                    isRegistered = true;
                }
            }
            if (!isRegistered) {
                sqlSelectFields.put(eField.getFieldName(), QueryBuilderHelper.getSqlFieldNameWithFieldAlias(eField, 0, eField.getFieldName()));
            }
        }
    }

    /**
     * Select list for QUERY-sourced entities in DEFAULT mode; with nothing requested, every
     * physical field is selected. Entity fields become main-table columns, other names are taken
     * as raw SQL with an alias derived from the text, and names starting with "$" are dropped.
     */
    public void prepareQueryDefaultSql() {
        if (CommonUtils.isEmpty(selectFields)) {
            selectFields = new ArrayList<>(eDescription.getPhysicalFieldList().keySet());
        }
        for (String fieldName : selectFields) {
            EntityField eField = eDescription.getEntityField(fieldName);
            if (eField != null) {
                sqlSelectFields.put(eField.getSqlAlias(), QueryBuilderHelper.getSqlFieldNameWithTableAlias(eField, 0));
            } else if (!fieldName.startsWith("$")) {
                sqlSelectFields.put(SQLUtils.getFieldAliasFromSqlDefinition(fieldName), fieldName);
            }
        }
    }

    /**
     * Full select for entities backed by their own SQL. It mirrors getQuery, but ordering is
     * always normalized from field names, the key field name is the default order when the entity
     * has one, and ignoreOrderBy is checked only during assembly; query types other than the three
     * below build no select list here.
     */
    public String getQuerySql() {
        if (queryType == QueryType.DEFAULT_DISPLAY) {
            prepareQueryDefaultDisplaySql();
        } else if (queryType == QueryType.DEFAULT) {
            prepareQueryDefaultSql();
        } else if (queryType == QueryType.DISPLAY) {
            prepareQueryDisplaySql();
        }

        if (displayId != null) {
            setDefaultSettingsByDisplayDescription();
        }

        if (!CommonUtils.isEmpty(partitionByFields) || !CommonUtils.isEmpty(partitionByAggregates)) {
            addPartitionQueryFields();
        }

        String textQuery = null;
        if (!CommonUtils.isEmpty(whereQueryParts) || !CommonUtils.isEmpty(textQuery)) {
            sqlWhereQueryPart = SQLUtils.appendQuery(normalizeQueryFieldNames(SQLUtils.joinQueryPartsByAnd(whereQueryParts)),
                    textQuery);
        }

        if (!CommonUtils.isEmpty(groupByQuery)) {
            sqlGroupByQueryPart = normalizeQueryFieldNames(groupByQuery);
        }

        if (CommonUtils.isEmpty(orderStatements) && eDescription.getKeyFieldName() != null)
            orderStatements.add(new SimpleOrder(eDescription.getKeyFieldName()));
        if (doReplaceOrderByFieldsToLookupDisplayFields()) {
            orderStatements = QueryBuilderHelper.convertToDisplayValueOrderStatements(getDisplayId(), getEntityDescription(), orderStatements);
        }

        // The default key name added above is still in field-name form, so the joined ordering is
        // normalized as a whole.
        sqlOrderByQueryPart = normalizeQueryFieldNames(OrderStatementFactory.joinOrderStatements(orderStatements));

        // Same array-field rule as in getQuery: the whole ordering is dropped and the user warned.
        if (sqlOrderByQueryPart != null && sqlOrderByQueryPart.contains(SQLConstants.ARRAY_FIELD_MARKER)) {
            String warnMessageText = "Сортировка по полям типа массив не поддерживается. Выражение сортировки '" + sqlOrderByQueryPart + "' исключено из запроса.";
            log.warn(warnMessageText);
            ContextUtils.addMessage(warnMessageText, MessageType.WARNING);
            sqlOrderByQueryPart = null;
        }

        validateSqlQueryParts();

        StringBuilder sb = new StringBuilder()
                .append("SELECT ").append(buildDistinctPart())
                .append(StringUtils.join(sqlSelectFields.values(), ", "))
                .append("\n FROM ").append(buildTablesJoinQuery());
        if (!CommonUtils.isEmpty(sqlWhereQueryPart)) {
            sb.append("\n WHERE ").append(sqlWhereQueryPart);
        }

        if (!CommonUtils.isEmpty(sqlGroupByQueryPart)) {
            sb.append("\n GROUP BY ").append(sqlGroupByQueryPart);
        }
        if (!distinctFields.isEmpty()) {
            sb.append("\n ORDER BY ").append(normalizeQueryFieldNames(OrderStatementFactory.joinOrderStatements(distinctFields.stream().map(SimpleOrder::new).collect(Collectors.toList()))));
        } else if (!ignoreOrderBy && !CommonUtils.isEmpty(sqlOrderByQueryPart)) {
            sb.append("\n ORDER BY ").append(sqlOrderByQueryPart);
        }
        return resolveQueryParameters(sb.toString());
    }

    public QueryType getQueryType() {
        return queryType;
    }

    public boolean isSelectFieldsEmpty() {
        return CommonUtils.isEmpty(selectFields);
    }

    public boolean isJoinedFieldsEmpty() {
        return MapUtils.isEmpty(joinedFieldList);
    }

    /**
     * Resolves and stores the effective select list, in this order: the display's user fields when
     * nothing is selected, the display's default fields for non-DEFAULT types, all non-virtual
     * entity fields when still empty, the fields named in order statements, and companion names of
     * complex-format fields. Each call mutates selectFields, joinedFieldList and
     * calculatedFieldList, and the prepare methods call it.
     */
    public List<String> getSelectFields() {
        if (displayId != null) {
            DisplayDescription dDescription = CacheManager.getInstance().getDisplayDescription(displayId);
            if (CommonUtils.isEmpty(selectFields) && MapUtils.isEmpty(joinedFieldList)) {
                this.setSelectFields(dDescription.getUserSettingsDisplayFields());
            }
            if (queryType != QueryType.DEFAULT) {
                this.addSelectFields(dDescription.getDefaultDisplayFields());
            }
        }
        if (CommonUtils.isEmpty(selectFields) && MapUtils.isEmpty(joinedFieldList) && eDescription != null) {
            this.initSelectFieldsByEntityDescription(eDescription);
        }
        // Ordered fields are selected too; arrow names among them become linked fields through
        // addSelectFields.
        if (!CommonUtils.isEmpty(orderStatements)) {
            addSelectFields(orderStatements.stream().map(OrderStatement::getFieldName).collect(Collectors.toList()));
        }
        List<String> complexFields = Optional.ofNullable(eDescription)
                .map(EntityDescription::getComplexFormatFields).orElse(new ArrayList<>());
        // For selected fields with a complex format, the companion name from
        // EntityDescription.getComplexFieldName is also selected.
        if (queryType != QueryType.DEFAULT && !CommonUtils.isEmpty(complexFields)) {
            List<String> complexFormatFieldNames = complexFields
                    .stream()
                    .filter(fieldName -> selectFields.contains(fieldName))
                    .map(EntityDescription::getComplexFieldName)
                    .collect(Collectors.toList());
            addSelectFields(complexFormatFieldNames);
        }
        // Names equal after toSystemCase collapse into their first occurrence.
        selectFields = selectFields.stream().map(CommonUtils::toSystemCase).distinct().collect(Collectors.toList());
        return selectFields;
    }

    /**
     * Keys of the last built select list, including partition and stored or display value columns.
     */
    public List<String> getAllSelectedFields() {
        return new ArrayList<>(sqlSelectFields.keySet());
    }

    /**
     * Splits all non-virtual fields into linked, calculated and plain lists, sorts the plain names
     * and marks the query as covering all fields; a null description is rejected.
     */
    private void initSelectFieldsByEntityDescription(EntityDescription entityDescription) {
        if (entityDescription == null) {
            throw new IllegalArgumentException("entityDescription is null");
        }
        entityDescription.getFieldList().values().stream().filter(entityField -> !entityField.isVirtual())
                .forEach(entityField -> {
                    if (entityField.isLinkedField()) {
                        addLinkedField(entityField.getFieldName(), entityField.getLinkDefinition());
                    } else if (entityField.isCalculatedField()) {
                        addCalculatedField(entityField.getFieldName(), entityField.getCalculationDefinition());
                    } else {
                        addSelectField(entityField.getFieldName());
                    }
                });
        Collections.sort(selectFields);
        isAllFieldsQuery = true;
    }

    /**
     * Skips null, empty and "$"-prefixed names; duplicates are allowed here and removed by
     * getSelectFields.
     */
    private void addSelectField(String fieldName) {
        if (fieldName == null || fieldName.isEmpty() || fieldName.startsWith("$")) return;
        selectFields.add(fieldName);
    }

    /**
     * A linked field needs both values and an arrow chain in its definition.
     */
    private void addLinkedField(String fieldAlias, String fieldDefinition) {
        if (fieldAlias != null && fieldDefinition != null) {
            if (!fieldDefinition.contains("->")) {
                throw new IllegalArgumentException("can't register linked linkDefinition=" + fieldDefinition + " is not a linked field");
            }
            joinedFieldList.put(fieldAlias, fieldDefinition);
        } else {
            throw new IllegalArgumentException("can't register linked field with alias=" + fieldAlias + " and linkDefinition=" + fieldDefinition);
        }
    }

    /**
     * Both alias and definition are required; a repeated alias replaces the definition.
     */
    private void addCalculatedField(String fieldAlias, String fieldDefinition) {
        if (fieldAlias == null || fieldDefinition == null) {
            throw new IllegalArgumentException("can't register calculated field with alias=" + fieldAlias + " and fieldDefinition=" + fieldDefinition);
        }
        calculatedFieldList.put(fieldAlias, fieldDefinition);
    }

    /**
     * Turns one token into SQL after putting it in system case; "true" and "false" become 1 and 0.
     * A physical array field yields the marker plus its name and sets the array flag, a linked
     * field its joined column, a calculated field its normalized definition in parentheses
     * (case-sensitive except in where texts), and a plain field its alias-qualified column,
     * wrapped by the case converter unless case-sensitive. Any other token, such as a keyword or a
     * :name parameter, is returned in system case.
     */
    private String getSqlFieldName(String potentialFieldName, boolean useCaseSensitive, boolean isWherePart, int internalCounter) {
        if (potentialFieldName == null || "".equals(potentialFieldName)) return "";

        potentialFieldName = CommonUtils.toSystemCase(potentialFieldName);
        if ("true".equals(potentialFieldName)) return "1";
        else if ("false".equals(potentialFieldName)) return "0";

        if (physicalFieldMap.containsKey(potentialFieldName)) {
            EntityField eField = physicalFieldMap.get(potentialFieldName);
            if (eField.isArray()) {
                // array fields are marked here and rewritten into subqueries by normalizeArrayFields
                hasArrayFieldCondition = true;
                return SQLConstants.ARRAY_FIELD_MARKER + potentialFieldName;
            }
            if (eField.isLinkedField()) {
                return normalizeJoinQueryFields(eField.getLinkDefinition());
            } else if (eField.isCalculatedField()) {
                return "(" + normalizeQueryFieldNames(eField.getCalculationDefinition(), !isWherePart) + ")";
            } else if (useCaseSensitive) {
                return QueryBuilderHelper.getSqlFieldNameWithTableAlias(eField, internalCounter);
            } else {
                return QueryBuilderHelper.appendCaseConvertor(QueryBuilderHelper.getSqlFieldNameWithTableAlias(eField, internalCounter), eField.getSystemDataType());
            }
        }
        return potentialFieldName;
    }

    public String getTableName() {
        return eDescription.getTableName();
    }

    /**
     * Raw where parts joined with AND in field-name form, or "1=1" when there are none.
     */
    public String getWhereQuery() {
        if (!CommonUtils.isEmpty(whereQueryParts)) return SQLUtils.joinQueryPartsByAnd(whereQueryParts);
        return "1=1";
    }

    public boolean ignoreArrayFields() {
        return skipArrayFields;
    }

    /**
     * This boolean overload sets the flag that the no-argument overload returns.
     */
    public void ignoreArrayFields(boolean isArrayFieldsIgnored) {
        this.skipArrayFields = isArrayFieldsIgnored;
    }

    /**
     * Rewrites conditions on array fields, whose values live in a separate array table chosen by
     * data type, into key IN subquery form. A match is the marker and field name, an operator (!=,
     * =, <>, LIKE or IN, optionally with NOT) and a value that is a number, a quoted word or a
     * :name parameter; conditions in any other shape keep the marker. Example: marker plus tags=:t
     * becomes the main key IN a select of ENTITY_ID rows with FIELD_NAME='tags' AND
     * FIELD_VALUE=:t.
     */
    private String normalizeArrayFields(String sqlQuery) {
        Pattern afPattern = Pattern.compile(CommonUtils.toSystemCase("(" + SQLConstants.ARRAY_FIELD_MARKER + "([A-Z0-9_]+)(\\s)*)(!=|=|<>|[NOT ]*(LIKE|IN))(\\s)*([\\d\\.]+|('[\\w\\d]+')|(:[_\\w\\d]+))"));
        Matcher afMatcher = afPattern.matcher(sqlQuery);
        while (afMatcher.find()) {
            String queryCondition = afMatcher.group(0);
            // The field name ends at the first operator character or space; everything from there
            // on is copied after sysarrtbl.FIELD_VALUE.
            int idx = StringUtils.indexOfAny(queryCondition, "!=<> ".toCharArray());

            if (idx > 0) {
                String fieldName = queryCondition.substring(0, idx).replace(" ", "").replace(SQLConstants.ARRAY_FIELD_MARKER, "");
                String fieldCondition = queryCondition.substring(idx, queryCondition.length());
                EntityField eField = eDescription.getEntityField(fieldName);

                String subQuerySb = QueryBuilderHelper.getSqlFieldNameWithTableAlias(eDescription.getKeyEntityField(), 0) +
                        " IN (SELECT sysarrtbl.ENTITY_ID" +
                        " FROM " + SQLConstants.ARRAY_TABLE_MAP.get(eField.getSystemDataType()) + " sysarrtbl" +
                        " WHERE sysarrtbl.ENTITYTYPE_ID=" + eDescription.getEntityTypeId() +
                        " AND sysarrtbl.FIELD_NAME='" + fieldName + "'" +
                        " AND sysarrtbl.FIELD_VALUE" + fieldCondition + ")";

                // String.replace changes every identical occurrence at once, so repeated identical
                // conditions are all rewritten.
                sqlQuery = sqlQuery.replace(queryCondition, subQuerySb);
            }
        }
        return sqlQuery;
    }

    private String normalizeJoinQueryFields(String inputQuery) {
        return normalizeJoinQueryFields(inputQuery, false);
    }

    /**
     * Replaces every arrow chain in the text by the column it reaches. Each chain first has its
     * joins registered, then is replaced by its last field qualified with the table number of the
     * chain's join, wrapped by the case converter unless isCalculated is true. Example:
     * client->city->name registers joins for client and client->city and becomes the name column
     * of the client->city join.
     */
    private String normalizeJoinQueryFields(String inputQuery, boolean isCalculated) {
        // Text without arrows is returned unchanged, and null stays null.
        if (inputQuery == null) {
            return inputQuery;
        }
        if (!inputQuery.contains("->")) {
            return inputQuery;
        }
        Pattern jfPattern = Pattern.compile("([A-Za-z0-9_]+)(->[A-Za-z0-9_]+)+");
        Matcher jfMatcher = jfPattern.matcher(inputQuery);
        while (jfMatcher.find()) {
            String joinChainString = jfMatcher.group(0);
            registerJoinChain(joinChainString);
            Pair<String, String> splitJChain = QueryBuilderHelper.getJoinKeyFieldPairByLast(joinChainString);
            JoinDefinition jd = getJoinDefinition(splitJChain.getKey());
            EntityField joinEntityField = jd.getJoinEntityField(splitJChain.getValue());
            String sqlJoinFieldName = isCalculated
                    ? QueryBuilderHelper.getSqlFieldNameWithTableAlias(joinEntityField, jd.getJoinTableNumber())
                    : QueryBuilderHelper.appendCaseConvertor(QueryBuilderHelper.getSqlFieldNameWithTableAlias(joinEntityField, jd.getJoinTableNumber()), joinEntityField.getSystemDataType());
            inputQuery = inputQuery.replace(joinChainString, sqlJoinFieldName);
        }
        return inputQuery;
    }

    public String normalizeQueryFieldNames(String query) {
        return normalizeQueryFieldNames(query, false, false, 0);
    }

    public String normalizeQueryFieldNames(String query, boolean useCaseSensitive) {
        return normalizeQueryFieldNames(query, useCaseSensitive, false, 0);
    }

    /**
     * General normalizer. Unless case-sensitive, the whole text, quoted literals included, is put
     * in system case first, and literal true and false conditions map to 1=1 and 0=1. Arrow chains
     * are resolved before the token scan, and once any array field has been met the result also
     * gets the array rewrite.
     */
    public String normalizeQueryFieldNames(String query, boolean useCaseSensitive, boolean isWherePart, int internalCounter) {
        if (query == null) return null;
        query = useCaseSensitive ? query : CommonUtils.toSystemCase(query);
        if ("true".equalsIgnoreCase(query) || "1=1".equals(query))
            return "1=1";
        else if ("false".equalsIgnoreCase(query) || "0=1".equals(query))
            return "0=1";

        if (query.contains("->"))
            query = normalizeJoinQueryFields(query, useCaseSensitive);

        // splits the query into tokens and replaces field names with SQL names; text inside quotes is kept as is
        boolean isPotentialField = true;
        StringBuilder newQuery = new StringBuilder();
        StringBuilder potentialField = new StringBuilder();
        for (char ch : query.toCharArray()) {
            // A token starts with a character outside ()!=>< ,. digits and quote, and continues
            // with anything but ()!=>< , and quote, so digits and dots may occur inside a name
            // while a literal such as 3.5 never starts one. Example: name = 'Bob' and age>3 yields
            // the tokens name, and, age, while 'Bob' and 3 are copied.
            if ("()!=>< ,.1234567890'".indexOf(ch) < 0 && isPotentialField && potentialField.length() == 0) {
                potentialField.append(ch);
            } else if ("()!=>< ,'".indexOf(ch) < 0 && isPotentialField && potentialField.length() > 0) {
                potentialField.append(ch);
            } else {
                if (isPotentialField && potentialField.length() > 0) {
                    newQuery.append(getSqlFieldName(potentialField.toString(), useCaseSensitive, isWherePart, internalCounter));
                    potentialField = new StringBuilder();
                }
                // A quote toggles literal mode; inside it characters are copied and no tokens are
                // collected.
                if (ch == '\'') isPotentialField = !isPotentialField;
                newQuery.append(ch);
            }
        }
        // Flushes the last token unless the text ends inside an open quote.
        if (isPotentialField)
            newQuery.append(getSqlFieldName(potentialField.toString(), useCaseSensitive, isWherePart, internalCounter));

        if (hasArrayFieldCondition)
            return normalizeArrayFields(newQuery.toString());
        else
            return newQuery.toString();
    }

    /**
     * Builds the select list for DEFAULT_DISPLAY queries on the main table. Array fields select
     * from a joined group-concat subquery of display values matched on ENTITY_ID, lookup lists
     * show localized labels, masked fields show their normalized pattern, unique lookups into
     * another entity join it and show its display field and optional icon, and other formats use
     * the helper's display form; joined and calculated fields follow.
     */
    public void prepareDefaultDisplayQuery() {
        // Starts from an empty select list and no joins, so only joins registered by this build
        // and by later normalization are rendered.
        resetSqlParameters();

        String mainKeyFieldNameWithTableAlias = QueryBuilderHelper.getSqlFieldNameWithTableAlias(eDescription.getKeyEntityField(), 0);

        for (String fieldName : getSelectFields()) {
            EntityField eField = eDescription.getEntityField(fieldName);
            if (eField == null) {
                log.warn(String.format(SKIP_NOT_FOUND_FIELD, fieldName, eDescription.getTableName()));
                continue;
            }
            if (eField.isVirtual()) {
                log.warn(String.format(SKIP_VIRTUAL_FIELD, fieldName, eDescription.getTableName()));
                continue;
            }

            FieldFormat fFormat = eField.getFieldFormat();
            if (eField.isArray()) {
                if (!ignoreArrayFields()) {
                    String arrayTableAlias = QueryBuilderHelper.getArrayFieldTableAlias(eField.getEntityTypeId(), eField.getFieldName());
                    sqlSelectFields.put(eField.getFieldName(), QueryBuilderHelper.getArrayFieldNameWithFieldAlias(eField));

                    String arrayJoinQuery = "(" + QueryBuilderHelper.getGroupConcatSubQueryLookupDefaultDisplay(eField.getEntityTypeId(), eField.getFieldName(), fFormat) + ") "
                            + arrayTableAlias + " ON " + mainKeyFieldNameWithTableAlias + "=" + arrayTableAlias + ".ENTITY_ID";

                    registerJoin(eField, arrayJoinQuery);
                }
            } else if (!eField.isVirtual()) {
                // A failure for one field is logged and that field falls back to its plain column,
                // so one broken format does not fail the whole query.
                try {
                    if (!fFormat.isLookupEntityPattern()) {
                        if (fFormat.isLookupList() || fFormat.isLookupListWithIcon()) {
                            sqlSelectFields.put(eField.getSqlAlias(),
                                    QueryBuilderHelper.appendDisplayValue(QueryBuilderHelper.getSqlFieldNameWithTableAlias(eField, 0),
                                            QueryBuilderHelper.createSqlLookupListReplace(
                                                    QueryBuilderHelper.getSqlFieldNameWithTableAlias(eField, 0),
                                                    eField.getSystemDataType(),
                                                    fFormat.getLocalizedLookupMap()),
                                            eField.getSystemDataType(), eField.getSqlAlias()));
                            addDisplayValueSelectField(eField, fFormat.getLocalizedLookupMap(), 0);
                            checkDoubleCombobox(fFormat);

                        } else if (fFormat.getWidgetType().equals(WidgetType.MASK)) {
                            sqlSelectFields.put(eField.getSqlAlias(),
                                    QueryBuilderHelper.appendDisplayValue(eField, normalizeQueryFieldNames(eField.getFieldFormat().getPattern(), true),
                                            "", eField.getSystemDataType(), eField.getSqlAlias()));
                        } else {
                            sqlSelectFields.put(eField.getSqlAlias(), QueryBuilderHelper.getSqlFieldNameWithFieldAlias(eField, 0, eField.getSqlAlias()));
                        }

                    } else if (fFormat.isLookupEntityWithDifferentFields() && fFormat.isUniqueLookupField() && !fFormat.isDynamicIcon()) {
                        // Joined only when the lookup field is unique and the icon is not dynamic;
                        // other lookup-entity formats use the helper's generic display form in the
                        // last branch.
                        EntityDescription lookupEntityDescription = fFormat.getLookupEntityDescription();
                        String joinKey = QueryBuilderHelper.getJoinKey(eField);
                        registerJoin(joinKey, eField, lookupEntityDescription.getEntityField(fFormat.getLookupField()));

                        Integer joinNumber = getJoinTableNumber(QueryBuilderHelper.getJoinKey(eField));
                        EntityField lookupEFieldDisplay = lookupEntityDescription.getEntityFieldOrThrowException(fFormat.getLookupFieldDisplay());
                        String lookupEFieldIcon = fFormat.getLookupFieldIcon()
                                .map(lookupEntityDescription::getEntityField)
                                .map(field -> QueryBuilderHelper.getSqlFieldNameWithTableAlias(field, joinNumber))
                                .orElse("");
                        if (lookupEFieldDisplay.isCalculatedField() || lookupEFieldDisplay.isLinkedField()) {
                            String arrowFieldDefinition = normalizeArrowTypeFieldDefinition(
                                    joinKey, lookupEFieldDisplay, lookupEntityDescription);
                            sqlSelectFields.put(eField.getSqlAlias(),
                                    QueryBuilderHelper.appendDisplayValue(eField, normalizeQueryFieldNames(arrowFieldDefinition, true),
                                            lookupEFieldIcon, lookupEFieldDisplay.getSystemDataType(), eField.getSqlAlias()));
                        } else {
                            sqlSelectFields.put(eField.getFieldName(),
                                    QueryBuilderHelper.appendDisplayValue(eField, lookupEFieldDisplay, lookupEFieldIcon, joinNumber, eField.getFieldName()));

                            addStoredValueSelectField(eField, 0);
                            addDisplayValueSelectField(eField, lookupEFieldDisplay, joinNumber);
                        }
                    } else {
                        sqlSelectFields.put(eField.getSqlAlias(), QueryBuilderHelper.appendDisplayValue(eField));
                    }
                } catch (Exception e) {
                    log.error(String.format(FAILED_PROCESS_FF_OF_ENTITY_FIELD, eField.getFieldFormatId(), eField.getEntityFieldId(), e));
                    sqlSelectFields.put(eField.getSqlAlias(), QueryBuilderHelper.getSqlFieldNameWithFieldAlias(eField, 0, eField.getSqlAlias()));
                    ExceptionUtils.printStackTrace(e);
                }
            }
        }

        // Linked fields: the chain's joins are registered and the final field is read from the
        // last joined table. If that field is itself a unique lookup into another entity, one more
        // join is registered under the chain prefix plus the field's join key, and its display
        // value is shown.
        if (!skipLinkedFields) {
            getJoinedFields().forEach((jsFieldAlias, jFieldName) -> {
                registerJoinChain(jFieldName);
                Pair<String, String> joinPair = QueryBuilderHelper.getJoinKeyFieldPairByLast(jFieldName);
                JoinDefinition jd = getJoinDefinition(joinPair.getKey());
                EntityField eField1 = jd.getJoinEntityField(joinPair.getValue());
                // A chain ending in no field is logged and that alias is left out of the select
                // list.
                if (Objects.isNull(eField1)) {
                    log.warn(LocalizationService.getInstance().getLocalizedSystemMessage(ARROW_FIELD_DEFINITION_DOES_NOT_RETURN_FIELD, jsFieldAlias, jFieldName));
                    return;
                }
                FieldFormat fFormat1 = eField1.getFieldFormat();
                if (fFormat1.isLookupEntityPattern()) {
                    if (fFormat1.isLookupEntityWithDifferentFields() && fFormat1.isUniqueLookupField()) {
                        String joinKey = joinPair.getKey() + "->" + QueryBuilderHelper.getJoinKey(eField1);
                        EntityDescription lookupEntityDescription = fFormat1.getLookupEntityDescription();
                        // isLinkedField makes registerJoin base this join on the table of the
                        // chain prefix instead of the main table.
                        registerJoin(joinKey, eField1, lookupEntityDescription.getEntityField(fFormat1.getLookupField()), true);
                        EntityField lookupEFieldDisplay = lookupEntityDescription.getEntityField(fFormat1.getLookupFieldDisplay());
                        JoinDefinition nextJoinDefinition = getJoinDefinition(joinKey);
                        sqlSelectFields.put(jsFieldAlias,
                                appendDisplayValue(nextJoinDefinition, lookupEFieldDisplay, fFormat1, lookupEntityDescription, jsFieldAlias));
                        addDisplayValueSelectField(eField1, lookupEFieldDisplay, nextJoinDefinition.getJoinTableNumber());
                    } else {
                        sqlSelectFields.put(jsFieldAlias, QueryBuilderHelper.getSqlFieldNameWithFieldAlias(eField1, jd.getJoinTableNumber(), jsFieldAlias));
                    }
                } else {
                    if (fFormat1.isLookupList() || fFormat1.isLookupListWithIcon()) {
                        String sqlFieldName = QueryBuilderHelper.getSqlFieldNameWithTableAlias(eField1, jd.getJoinTableNumber());
                        sqlSelectFields.put(jsFieldAlias, QueryBuilderHelper.appendDisplayValue(sqlFieldName,
                                QueryBuilderHelper.createSqlLookupListReplace(sqlFieldName, eField1.getSystemDataType(),
                                        fFormat1.getLocalizedLookupMap()),
                                eField1.getSystemDataType(), jsFieldAlias));
                    } else {
                        sqlSelectFields.put(jsFieldAlias, QueryBuilderHelper.getSqlFieldNameWithFieldAlias(eField1, jd.getJoinTableNumber(), jsFieldAlias));
                    }
                }
            });
        }
        // Calculated fields come last; skipping them simply returns early.
        if (skipCalculatedFields) return;

        // Definitions are normalized case-sensitively and lookup-list formats show their labels;
        // the alias must name a field of the main entity, whose format is read.
        getCalculatedFields().forEach((fieldAlias, fieldDefinition) -> {
            EntityField eField1 = eDescription.getFieldList().get(fieldAlias);
            FieldFormat fFormat1 = eField1.getFieldFormat();
            String value = normalizeQueryFieldNames(fieldDefinition, true);
            if (fFormat1.isLookupList() || fFormat1.isLookupListWithIcon()) {
                sqlSelectFields.put(fieldAlias,
                        QueryBuilderHelper.appendDisplayValue(value,
                                QueryBuilderHelper.createSqlLookupListReplace(value, eField1.getSystemDataType(),
                                        fFormat1.getLocalizedLookupMap()),
                                eField1.getSystemDataType(), fieldAlias));
            } else {
                sqlSelectFields.put(fieldAlias, QueryBuilderHelper.appendSqlAlias(value, fieldAlias));
            }
        });
    }

    /**
     * Adds the raw column under the stored-value alias when addStoredValues is on.
     */
    private void addStoredValueSelectField(EntityField entityField, int internalCounter) {
        if (addStoredValues) {
            String storedAlias = QueryBuilderHelper.getStoredValueFieldAlias(entityField);
            sqlSelectFields.put(storedAlias, QueryBuilderHelper.getSqlFieldNameWithFieldAlias(entityField, internalCounter, storedAlias));
        }
    }

    /**
     * Adds the display field of the joined table under the display-value alias when
     * addDisplayValues is on.
     */
    private void addDisplayValueSelectField(EntityField entityField, EntityField displayEField, Integer joinCounter) {
        if (addDisplayValues) {
            String displayAlias = QueryBuilderHelper.getDisplayValueFieldAlias(entityField);
            String displaySelectField = QueryBuilderHelper.getSqlFieldNameWithTableAlias(displayEField, joinCounter);
            sqlSelectFields.put(displayAlias, QueryBuilderHelper.appendSqlAlias(displaySelectField, displayAlias));
        }
    }

    /**
     * Same alias, but the display value is the lookup-list CASE over the field's own column.
     */
    private void addDisplayValueSelectField(EntityField entityField, Map<String, String> lookupMap, Integer joinCounter) {
        if (addDisplayValues) {
            String displayAlias = QueryBuilderHelper.getDisplayValueFieldAlias(entityField);
            String caseStatement = QueryBuilderHelper.createSqlLookupListReplace(
                    QueryBuilderHelper.getSqlFieldNameWithTableAlias(entityField, joinCounter), entityField.getSystemDataType(), lookupMap);
            sqlSelectFields.put(displayAlias, QueryBuilderHelper.appendSqlAlias(caseStatement, displayAlias));
        }
    }

    /**
     * Builds the select list of stored values for DEFAULT queries: plain columns, array fields
     * from a joined group-concat subquery, linked fields as raw columns of their last join, and
     * calculated fields as normalized expressions. Virtual fields are logged and left out.
     */
    public void prepareDefaultQuery() {
        resetSqlParameters();

        String mainKeyFieldNameWithTableAlias = QueryBuilderHelper.getSqlFieldNameWithTableAlias(eDescription.getKeyEntityField(), 0);

        for (String fieldName : getSelectFields()) {
            EntityField eField = eDescription.getEntityField(fieldName);
            if (eField == null) {
                log.warn(String.format(SKIP_NOT_FOUND_FIELD, fieldName, eDescription.getTableName()));
                continue;
            }

            if (eField.isVirtual()) {
                log.warn(String.format(SKIP_VIRTUAL_FIELD, fieldName, eDescription.getTableName()));
            } else if (eField.isArray()) {
                if (!ignoreArrayFields()) {
                    String arrayTableAlias = QueryBuilderHelper.getArrayFieldTableAlias(eField.getEntityTypeId(), eField.getFieldName());
                    sqlSelectFields.put(eField.getFieldName(), QueryBuilderHelper.getArrayFieldNameWithFieldAlias(eField));

                    registerJoin(eField, "(" + QueryBuilderHelper.getGroupConcatSubQueryDefault(eField.getEntityTypeId(), eField.getFieldName(), eField.getSystemDataType()) + ") "
                            + arrayTableAlias + " ON " + mainKeyFieldNameWithTableAlias + "=" + arrayTableAlias + ".ENTITY_ID");
                }
            } else {
                sqlSelectFields.put(eField.getSqlAlias(), QueryBuilderHelper.getSqlFieldNameWithFieldAlias(eField, 0, eField.getSqlAlias()));
            }
        }
        if (!skipLinkedFields) {
            getJoinedFields().forEach((jFieldAlias, jFieldName) -> {
                registerJoinChain(jFieldName);
                Pair<String, String> joinPair = QueryBuilderHelper.getJoinKeyFieldPairByLast(jFieldName);
                JoinDefinition jd = getJoinDefinition(joinPair.getKey());
                EntityField joinEntityField = jd.getJoinEntityField(joinPair.getValue());
                if (Objects.isNull(joinEntityField)) {
                    log.warn(LocalizationService.getInstance().getLocalizedSystemMessage(ARROW_FIELD_DEFINITION_DOES_NOT_RETURN_FIELD, jFieldAlias, jFieldName));
                    return;
                }
                sqlSelectFields.put(jFieldAlias, QueryBuilderHelper.getSqlFieldNameWithFieldAlias(joinEntityField, jd.getJoinTableNumber(), jFieldAlias));
            });
        }
        if (skipCalculatedFields) return;

        getCalculatedFields().forEach((fieldAlias, fieldDefinition) -> {
            sqlSelectFields.put(fieldAlias, QueryBuilderHelper.appendSqlAlias(normalizeQueryFieldNames(fieldDefinition, true), fieldAlias));
        });
    }

    /**
     * Builds the select list of shown values for DISPLAY queries: unique lookups show the joined
     * display field, lookup lists their labels, other fields the plain column. Unlike
     * DEFAULT_DISPLAY it adds no stored-value, display-value or icon columns.
     */
    public void prepareDisplayQuery() {
        resetSqlParameters();
        String mainKeyFieldNameWithTableAlias = QueryBuilderHelper.getSqlFieldNameWithTableAlias(eDescription.getKeyEntityField(), 0);

        for (String fieldName : getSelectFields()) {
            EntityField eField = eDescription.getEntityField(fieldName);
            if (eField == null) {
                log.warn(String.format(SKIP_NOT_FOUND_FIELD, fieldName, eDescription.getTableName()));
                continue;
            }
            if (eField.isVirtual()) {
                log.warn(String.format(SKIP_VIRTUAL_FIELD, fieldName, eDescription.getTableName()));
                continue;
            }
            FieldFormat fFormat = eField.getFieldFormat();
            if (eField.isArray()) {
                if (!ignoreArrayFields()) {
                    String arrayTableAlias = QueryBuilderHelper.getArrayFieldTableAlias(eField.getEntityTypeId(), eField.getFieldName());
                    sqlSelectFields.put(eField.getFieldName(), QueryBuilderHelper.getArrayFieldNameWithFieldAlias(eField));

                    String arrayJoinQuery = "(" + QueryBuilderHelper.getGroupConcatSubQueryLookupDisplay(eField.getEntityTypeId(), eField.getFieldName(), fFormat) + ") "
                            + arrayTableAlias + " ON " + mainKeyFieldNameWithTableAlias + "=" + arrayTableAlias + ".ENTITY_ID";

                    registerJoin(eField, arrayJoinQuery);
                }
            } else if (!eField.isVirtual()) {
                try {
                    if (fFormat.isLookupEntityWithDifferentFields() && fFormat.isUniqueLookupField() && !fFormat.isDynamicIcon()) {
                        EntityDescription lookupEntityDescription = fFormat.getLookupEntityDescription();

                        String joinKey = QueryBuilderHelper.getJoinKey(eField);
                        registerJoin(joinKey, eField, lookupEntityDescription.getEntityField(fFormat.getLookupField()));

                        Integer joinNumber = getJoinTableNumber(QueryBuilderHelper.getJoinKey(eField));
                        EntityField lookupEFieldDisplay = lookupEntityDescription.getEntityField(fFormat.getLookupFieldDisplay());
                        if (lookupEFieldDisplay.isCalculatedField() || lookupEFieldDisplay.isLinkedField()) {
                            String arrowFieldDefinition = normalizeArrowTypeFieldDefinition(
                                    joinKey, lookupEFieldDisplay, lookupEntityDescription);
                            sqlSelectFields.put(eField.getFieldName(),
                                    QueryBuilderHelper.getArrowTypeFieldDisplayValue(eField, normalizeQueryFieldNames(arrowFieldDefinition, true), eField.getFieldName()));
                        } else {
                            sqlSelectFields.put(eField.getSqlAlias(), QueryBuilderHelper.getSqlFieldNameWithFieldAlias(lookupEFieldDisplay, joinNumber, eField.getSqlAlias()));
                        }
                    } else if (fFormat.isLookupList()) {
                        sqlSelectFields.put(eField.getSqlAlias(), QueryBuilderHelper.createSqlLookupListReplace(eField, 0, fFormat.getLocalizedLookupMap(),
                                eField.getSqlAlias()));
                    } else {
                        sqlSelectFields.put(eField.getSqlAlias(), QueryBuilderHelper.getSqlFieldNameWithFieldAlias(eField, 0, eField.getSqlAlias()));
                    }
                } catch (Exception e) {
                    log.error(String.format(FAILED_PROCESS_FF_OF_ENTITY_FIELD, eField.getFieldFormatId(), eField.getEntityFieldId(), e));
                    sqlSelectFields.put(eField.getSqlAlias(), QueryBuilderHelper.getSqlFieldNameWithFieldAlias(eField, 0, eField.getSqlAlias()));
                    ExceptionUtils.printStackTrace(e);
                }
            }
        }

        if (!skipLinkedFields) {
            getJoinedFields().forEach((jFieldAlias, jFieldName) -> {
                registerJoinChain(jFieldName);
                Pair<String, String> joinPair = QueryBuilderHelper.getJoinKeyFieldPairByLast(jFieldName);
                JoinDefinition jd = getJoinDefinition(joinPair.getKey());
                EntityField eField1 = jd.getJoinEntityField(joinPair.getValue());
                if (Objects.isNull(eField1)) {
                    log.warn(LocalizationService.getInstance().getLocalizedSystemMessage(ARROW_FIELD_DEFINITION_DOES_NOT_RETURN_FIELD, jFieldAlias, jFieldName));
                    return;
                }
                FieldFormat fFormat1 = eField1.getFieldFormat();
                // A linked field that is a unique lookup shows its display field through one more
                // join based on the chain's table.
                if (fFormat1.isLookupEntityPattern()) {
                    if (fFormat1.isLookupEntityWithDifferentFields() && fFormat1.isUniqueLookupField()) {
                        String joinKey = joinPair.getKey() + "->" + QueryBuilderHelper.getJoinKey(eField1);
                        EntityDescription lookupEntityDescription = fFormat1.getLookupEntityDescription();
                        registerJoin(joinKey, eField1, lookupEntityDescription.getEntityField(fFormat1.getLookupField()), true);
                        EntityField lookupEFieldDisplay = lookupEntityDescription.getEntityField(fFormat1.getLookupFieldDisplay());
                        // The display column is read from the join just registered for this chain.
                        String sqlDisplayField = QueryBuilderHelper.getSqlFieldNameWithTableAlias(lookupEFieldDisplay,
                                getJoinDefinition(joinKey).getJoinTableNumber());
                        // escapes double quotes in the display value
                        StringBuilder fieldSqlBuilder = new StringBuilder("REPLACE(").append(sqlDisplayField).append(", '\\\"', '\\\\\\\"')");
                        QueryBuilderHelper.appendSqlAlias(fieldSqlBuilder, jFieldAlias);
                        sqlSelectFields.put(jFieldAlias, fieldSqlBuilder.toString());
                    } else {
                        sqlSelectFields.put(jFieldAlias, QueryBuilderHelper.getSqlFieldNameWithFieldAlias(eField1, jd.getJoinTableNumber(), jFieldAlias));
                    }
                } else if (fFormat1.isLookupList()) {
                    String sqlFieldName = QueryBuilderHelper.getSqlFieldNameWithTableAlias(eField1, jd.getJoinTableNumber());
                    sqlSelectFields.put(jFieldAlias, QueryBuilderHelper.appendDisplayValue(sqlFieldName,
                            QueryBuilderHelper.createSqlLookupListReplace(sqlFieldName, eField1.getSystemDataType(), fFormat1.getLocalizedLookupMap()),
                            eField1.getSystemDataType(),
                            jFieldAlias));
                } else {
                    sqlSelectFields.put(jFieldAlias, QueryBuilderHelper.getSqlFieldNameWithFieldAlias(eField1, jd.getJoinTableNumber(), jFieldAlias));
                }
            });
        }

        if (skipCalculatedFields) return;

        getCalculatedFields().forEach((fieldAlias, fieldDefinition) -> {
            EntityField eField1 = eDescription.getFieldList().get(fieldAlias);
            FieldFormat fFormat1 = eField1.getFieldFormat();
            String value = normalizeQueryFieldNames(fieldDefinition, true);
            if (fFormat1.isLookupList()) {
                sqlSelectFields.put(fieldAlias, QueryBuilderHelper.appendSqlAlias(QueryBuilderHelper.createSqlLookupListReplace(
                        value, eField1.getSystemDataType(), fFormat1.getLocalizedLookupMap()), fieldAlias));
            } else {
                sqlSelectFields.put(fieldAlias, QueryBuilderHelper.appendSqlAlias(value, fieldAlias));
            }
        });
    }

    /**
     * Builds the select list for EXPORT queries with stored values, except that integer lookups
     * into an entity with reconciliation fields export those fields of the referenced row joined
     * by the separator '$>$>$'; for example fields code and region give CONCAT of the code column,
     * the separator and the region column. Linked and calculated fields gathered by
     * getSelectFields are not added by this method.
     */
    public void prepareExportQuery() {
        resetSqlParameters();
        String mainKeyFieldNameWithTableAlias = QueryBuilderHelper.getSqlFieldNameWithTableAlias(eDescription.getKeyEntityField(), 0);

        for (String fieldName : getSelectFields()) {
            EntityField eField = eDescription.getEntityField(fieldName);
            if (eField == null) {
                log.warn(String.format(SKIP_NOT_FOUND_FIELD, fieldName, eDescription.getTableName()));
                continue;
            }
            if (eField.isVirtual()) {
                log.warn(String.format(SKIP_VIRTUAL_FIELD, fieldName, eDescription.getTableName()));
                continue;
            }

            FieldFormat fFormat = eField.getFieldFormat();
            // Export tools cannot unload attachment names, so such fields are skipped with an info
            // log.
            if ("attachment".equalsIgnoreCase(fFormat.getLookupEntity())) {
                log.info("Unload attachment shortNames not supported by export tools.");
                continue;
            }
            if (eField.isArray()) {
                if (!ignoreArrayFields()) {
                    String arrayTableAlias = QueryBuilderHelper.getArrayFieldTableAlias(eField.getEntityTypeId(), eField.getFieldName());
                    sqlSelectFields.put(eField.getFieldName(), QueryBuilderHelper.getArrayFieldNameWithFieldAlias(eField));

                    String arrayJoinQuery = "(" + QueryBuilderHelper.getGroupConcatSubQueryLookupExport(eField.getEntityTypeId(), eField.getFieldName(), fFormat) + ") "
                            + arrayTableAlias + " ON " + mainKeyFieldNameWithTableAlias + "=" + arrayTableAlias + ".ENTITY_ID";

                    registerJoin(eField, arrayJoinQuery);
                }
            } else {
                try {
                    if (fFormat.getSystemDataType() == SystemDataType.INTEGER && fFormat.isLookupEntityWithDifferentFields()) {
                        EntityDescription lookupEntityDescription = fFormat.getLookupEntityDescription();
                        List<String> uniqueFields = EntityConstraintUtils.getReconciliationFields(lookupEntityDescription.getEntityTypeId());
                        if (!CommonUtils.isEmpty(uniqueFields)) {
                            registerJoin(QueryBuilderHelper.getJoinKey(eField), eField, lookupEntityDescription.getEntityField(fFormat.getLookupField()));
                            Integer joinNumber = getJoinTableNumber(QueryBuilderHelper.getJoinKey(eField));
                            List<String> uniqueSqlFields = new ArrayList<>();

                            for (String uField : uniqueFields) {
                                uniqueSqlFields.add(QueryBuilderHelper.getSqlFieldNameWithTableAlias(lookupEntityDescription.getEntityField(uField), joinNumber));
                            }
                            String sqlConcat = "CONCAT(" + StringUtils.join(uniqueSqlFields, ", '$>$>$' , ") + ")";
                            // The alias is written as a double-quoted identifier after the CONCAT
                            // expression.
                            sqlSelectFields.put(eField.getSqlAlias(), sqlConcat + " \"" + eField.getSqlAlias() + "\"");
                        } else {
                            sqlSelectFields.put(eField.getSqlAlias(), QueryBuilderHelper.getSqlFieldNameWithFieldAlias(eField, 0, eField.getSqlAlias()));
                        }
                    } else {
                        sqlSelectFields.put(eField.getSqlAlias(), QueryBuilderHelper.getSqlFieldNameWithFieldAlias(eField, 0, eField.getSqlAlias()));
                    }
                } catch (Exception e) {
                    log.error(String.format(FAILED_PROCESS_FF_OF_ENTITY_FIELD, eField.getFieldFormatId(), eField.getEntityFieldId(), e.toString()));
                    sqlSelectFields.put(eField.getSqlAlias(), QueryBuilderHelper.getSqlFieldNameWithFieldAlias(eField, 0, eField.getSqlAlias()));
                    ExceptionUtils.printStackTrace(e);
                }
            }
        }
    }

    private void registerJoin(String joinKey, EntityField eField, EntityField jField) {
        registerJoin(joinKey, eField, jField, false);
    }

    /**
     * Registers a lookup join once per key in system case; a repeated key is ignored, so the first
     * definition and its number win. The base table is 0 for fields of the main entity, and for
     * fields of other entities or linked joins it is the join registered for the key's prefix as
     * returned by getJoinKeyFieldPairByLast; new joins get numbers 1, 2, 3 in registration order.
     */
    private void registerJoin(String joinKey, EntityField eField, EntityField jField, boolean isLinkedField) {
        joinKey = CommonUtils.toSystemCase(joinKey);
        if (joinDefinitionMap.containsKey(joinKey)) return;

        Integer baseTableNumber = 0;
        if (!CommonUtils.isSame(eField.getEntityTypeId(), eDescription.getEntityTypeId()) || isLinkedField) {
            Pair<String, String> jp = QueryBuilderHelper.getJoinKeyFieldPairByLast(joinKey);
            baseTableNumber = getJoinTableNumber(jp.getKey());
        }

        Integer jNumber = joinDefinitionMap.size() + 1;

        JoinDefinition jd = new JoinDefinition(eField, baseTableNumber, jField, jNumber);
        joinDefinitionMap.put(joinKey, jd);
    }

    /**
     * Registers one lookup join per link of an arrow chain, walking from the main entity: each
     * step joins the current field's lookup entity on its lookup field under the key of the names
     * so far, then moves to the next named field of that entity. Any failure, such as an unknown
     * first field, is rethrown as ServerException naming the chain and table.
     */
    private void registerJoinChain(String joinChainString) {

        joinChainString = CommonUtils.toSystemCase(joinChainString);
        try {
            List<String> joinChain = QueryBuilderHelper.getJoinChain(joinChainString);
            List<String> joinKeys = new ArrayList<>();

            String currentJoinKey = null;
            int joinChainLng = CommonUtils.size(joinChain);

            EntityField currentEntityField = eDescription.getEntityFieldOrThrowException(joinChain.get(0));
            for (int j = 1; j < joinChainLng; j++) {
                joinKeys.add(currentEntityField.getFieldName());
                String jjFieldName = joinChain.get(j);

                FieldFormat fFormat = currentEntityField.getFieldFormat();
                EntityDescription joinEntityDescription = fFormat.getLookupEntityDescription();

                currentJoinKey = CommonUtils.join(joinKeys, "->");

                registerJoin(currentJoinKey, currentEntityField, joinEntityDescription.getEntityField(fFormat.getLookupField()));
                currentEntityField = joinEntityDescription.getEntityField(jjFieldName);
            }
        } catch (Exception e) {
            throw new ServerException("Failed to process joinChain " + joinChainString + " while building select from " + eDescription.getTableName() + ": "
                    + ExceptionUtils.getCauseMessage(e));
        }

    }

    /**
     * Registers a native join with prebuilt SQL, keyed by the field name as given rather than in
     * system case; a repeated field is ignored.
     */
    private void registerJoin(EntityField eField, String sqlJoinPart) {
        String joinKey = eField.getFieldName();

        if (joinDefinitionMap.containsKey(joinKey)) return;

        Integer jNumber = joinDefinitionMap.size() + 1;
        JoinDefinition jd = new JoinDefinition(eField, jNumber, sqlJoinPart);
        joinDefinitionMap.put(joinKey, jd);
    }

    /**
     * Clears the select list and joins before a prepare method builds them again; where parts,
     * bindings and ordering are kept.
     */
    private void resetSqlParameters() {
        sqlSelectFields = new LinkedHashMap<>();
        joinDefinitionMap = new LinkedHashMap<>();
    }

    /**
     * Binds the display filter's and the entity query's binding names to the current search
     * values; nothing happens without display search fields.
     */
    private void setDisplayBindingParameters() {
        if (displaySearchFields == null) return;
        if (displayId != null) {
            DisplayDescription displayDescription = CacheManager.getInstance().getDisplayDescription(displayId);
            resolveBindingParameters(displayDescription.getFilterQueryBindingParameters(), displaySearchFields);
        }
        resolveBindingParameters(eDescription.getQueryBindingParameters(), displaySearchFields);
    }

    /**
     * Names missing from the search values are bound to an empty TypedValue, so each declared name
     * has a binding; addBinding overwrites earlier values under the same name.
     */
    private void resolveBindingParameters(Set<String> bindingNames, DisplaySearchFields displaySearchFields) {
        if (CommonUtils.isEmpty(bindingNames)) return;
        bindingNames.forEach(bindingName -> {
            TypedObject bindingValue = Optional.ofNullable(displaySearchFields.getTypedFieldValues())
                    .map(valueMap -> valueMap.get(bindingName))
                    .orElse(new TypedValue(null, null));
            addBinding(bindingName, bindingValue);
        });

    }

    private String resolveQueryParameters(String query) {
        setDisplayBindingParameters();

        if (query.contains("[") && query.contains("]")) {
            List<String> calculationTokens = TokenUtils.getCalculationTokens(query);
            for (String calculationToken : calculationTokens) {
                String tokenValue = TokenUtils.getCalculatedTokenValue(calculationToken, null, null);
                query = StringUtils.replace(query, TokenUtils.makeToken(calculationToken), tokenValue);
            }
        }
        if (query.contains("@")) {
            if (displaySearchFields != null) {
                query = SQLUtils.resolveQueryParameters(query, displaySearchFields.getSearchFieldValues());
            } else if (Objects.nonNull(SessionContextHolder.getContext())) {
                Map<String, Object> environmentVars = SessionContextHolder.getContext().getMap();
                String finalQuery = query;
                if (environmentVars.keySet().stream().anyMatch(k -> StringUtils.containsIgnoreCase(finalQuery, "@" + k))) {
                    query = SQLUtils.resolveQueryParameters(query, environmentVars);
                }
            }
        }

        return query;
    }

    /**
     * The description must be non-null. Setting it computes the select list right away, which
     * fills it with all entity fields when nothing was chosen yet, and resets the select map and
     * joins.
     */
    private void setContents(EntityDescription eDescription) {
        this.eDescription = eDescription;
        physicalFieldMap = this.eDescription.getPhysicalFieldList();
        selectFields = getSelectFields();
        resetSqlParameters();
    }

    /**
     * The display id comes from the search fields' description and is null when there is none.
     */
    public void setDisplayData(DisplaySearchFields displaySearchFields) {
        this.displayId = Optional.ofNullable(displaySearchFields.getDisplayDescription())
                .map(DisplayDescription::getDisplayId)
                .orElse(null);
        this.displaySearchFields = displaySearchFields;
    }

    /**
     * Older form taking a display id and raw values; it builds DisplaySearchFields with or without
     * the id.
     */
    @Deprecated
    public void setDisplayData(Integer displayId, Map<String, Object> displayQueryFieldValueMap) {
        this.displayId = displayId;
        this.displaySearchFields = displayId != null ?
                new DisplaySearchFields(displayId, displayQueryFieldValueMap) :
                new DisplaySearchFields(displayQueryFieldValueMap);
    }

    public void setEntityDescription(EntityDescription eDescription) {
        setContents(eDescription);
    }

    public void setGroupByQuery(String groupByQuery) {
        this.groupByQuery = groupByQuery;
    }

    /**
     * Replaces the whole ordering with statements parsed from the text.
     */
    public void setOrderByQuery(String orderByQuery) {
        orderStatements = OrderStatementFactory.parseOrderByToOrderStatements(orderByQuery);
    }

    /**
     * Appends parsed field and direction pairs to the current ordering; an empty list is ignored.
     */
    public void setOrderByFields(List<String> orderByFields) {
        if (CommonUtils.isEmpty(orderByFields)) return;
        setOrderByFields(QueryBuilderHelper.parseOrderQueryToLinkedHashMap(orderByFields));
    }

    public void setOrderByFields(Map<String, String> orderByMap) {
        if (MapUtils.isNotEmpty(orderByMap)) {
            orderByMap.forEach((fieldName, direction) -> orderStatements.add(new SimpleOrder(fieldName, direction)));
        }
    }

    /**
     * Copies the list so later appends do not touch the caller's list.
     */
    public void setOrderStatements(List<OrderStatement> orderStatements) {
        this.orderStatements = new ArrayList<>(orderStatements);
    }

    public void addOrderStatement(OrderStatement orderStatement) {
        if (orderStatements == null) orderStatements = new ArrayList<>();
        orderStatements.add(orderStatement);
    }

    public void setQueryType(QueryType queryType) {
        this.queryType = queryType;
    }

    /**
     * Replaces the requested fields: plain names and linked fields are cleared first, while
     * calculated fields collected earlier stay.
     */
    public void setSelectFields(final Collection<String> selectFields) {
        joinedFieldList = new LinkedHashMap<>();
        this.selectFields = new ArrayList<>();
        addSelectFields(selectFields);
    }

    /**
     * The HashSet drops duplicates and the input order. Entity fields are sorted by kind, unknown
     * names with an arrow become linked fields under an alias from the helper, and other unknown
     * names stay plain names, later skipped with a log by most prepare methods or used as raw SQL
     * in QUERY-source DEFAULT mode.
     */
    private void addSelectFields(final Collection<String> selectFields) {
        Set<String> inpFieldList = new HashSet<>(selectFields);
        inpFieldList.stream().filter(inpField -> !CommonUtils.isEmpty(inpField) && !inpField.startsWith("$"))
                .forEach(inpField -> {
                    EntityField entityField;
                    if (eDescription != null && (entityField = eDescription.getEntityField(inpField)) != null) {
                        if (entityField.isLinkedField()) {
                            addLinkedField(entityField.getFieldName(), entityField.getLinkDefinition());
                        } else if (entityField.isCalculatedField()) {
                            addCalculatedField(entityField.getFieldName(), entityField.getCalculationDefinition());
                        } else {
                            addSelectField(entityField.getFieldName());
                        }
                    } else if (inpField.contains("->")) {
                        addLinkedField(QueryBuilderHelper.getJoinedFieldSqlAlias(inpField), inpField);
                    } else {
                        addSelectField(inpField);
                    }
                });
    }

    /**
     * Accepts a comma or semicolon separated list, removing spaces and repeated separators; "*"
     * and an empty string leave the current selection. Example: "a; b,,c" becomes a, b and c.
     */
    public void setSelectFields(String selectFieldsStr) {
        if (selectFieldsStr == null || selectFieldsStr.isEmpty()) return;
        selectFieldsStr = selectFieldsStr.replaceAll(" +", "").replaceAll(";+", ",").replaceAll(",+", ",");
        if (selectFieldsStr.equals("*")) return;
        setSelectFields(Arrays.asList(selectFieldsStr.split(",")));
    }

    /**
     * Switches every query getter to return this text unchanged, without parameter resolution.
     */
    public void setSqlQuery(String sqlQuery) {
        this.sqlQuery = sqlQuery;
        this.useNativeQuery = true;
    }

    public void setTableName(Integer entityTypeId) {
        setContents(CacheManager.getInstance().getEntityDescription(entityTypeId));
    }

    public void setTableName(String tableName) {
        setContents(CacheManager.getInstance().getEntityDescription(tableName));
    }

    /**
     * Adds per-field search text; each entry passes the same preparation and searchability check.
     */
    public void setTextQuery(Map<String, String> textFieldMap) {
        for (Map.Entry<String, String> textField : textFieldMap.entrySet()) {
            setTextQuery(textField.getKey(), textField.getValue());
        }
    }

    /**
     * Text that is not searchable after preparation is ignored rather than stored.
     */
    public void setTextQuery(String fieldName, String text) {
        text = TextUtils.prepareTextForSearch(text);
        if (TextSearchEngine.isSearchable(text)) {
            textSearchQuery.addFieldText(fieldName, text);
        }
    }

    public void setTextQuery(String text) {
        text = TextUtils.prepareTextForSearch(text);
        if (TextSearchEngine.isSearchable(text)) {
            textSearchQuery.setSearchPhrase(text);
        }
    }

    public void setWhereQuery(String whereQuery) {
        andWhere(whereQuery);
    }

    /**
     * Filters by the key field with the binding id; a null id or an entity without a key field is
     * rejected.
     */
    public void setWhereIdQuery(Integer id) {
        if (id == null) throw new IllegalArgumentException("setWhereIdQuery: id can't be null");
        EntityField keyField = eDescription.getKeyEntityField();
        if (keyField == null)
            throw new IllegalArgumentException("setWhereIdQuery: Key field not found for entitytype " + eDescription.getSignature());
        andWhere(keyField.getFieldName() + "=:id");
        addBinding("id", id);
    }

    /**
     * Binds the ids as _ids; an empty or null collection is rejected, since an empty IN list is
     * not valid SQL.
     */
    public void setWhereIdsQuery(Collection<Integer> ids) {
        if (CommonUtils.isEmpty(ids)) throw new IllegalArgumentException("setWhereIdsQuery: ids can't be null");
        EntityField keyField = eDescription.getKeyEntityField();
        if (keyField == null)
            throw new IllegalArgumentException("setWhereIdsQuery: Key field not found for entitytype " + eDescription.getSignature());
        andWhere(keyField.getFieldName() + " in (:_ids)");
        addBinding("_ids", ids);
    }

    /**
     * Condition on the shortName field with binding _srt_name; the field name is resolved to SQL
     * when the query is built.
     */
    public void setWhereShortNameQuery(String shortName) {
        if (shortName == null || shortName.isEmpty())
            throw new IllegalArgumentException("setWhereShortNameQuery: shortName can't be null");
        andWhere("shortName=:_srt_name");
        addBinding("_srt_name", shortName);
    }

    /**
     * Binds the names as a typed STRING array.
     */
    public void setWhereShortNamesQuery(Collection<String> shortNames) {
        if (shortNames == null || shortNames.isEmpty())
            throw new IllegalArgumentException("setWhereShortNamesQuery: shortName can't be null");
        andWhere("shortName in (:_srt_names)");
        addBinding("_srt_names", CastUtils.toTypedBingingArray(shortNames, SystemDataType.STRING));
    }

    /**
     * The binding name is an underscore, the field name in system case and _array; values are
     * converted to the field's data type, and the field must exist.
     */
    public <T> void setInQuery(String fieldName, Collection<T> values) {
        if (fieldName == null || fieldName.isEmpty())
            throw new IllegalArgumentException("setInQuery: fieldName can't be null");
        EntityField entityField = getEntityDescription().getEntityFieldOrThrowException(fieldName);
        String bindingName = "_" + CommonUtils.toSystemCase(fieldName) + "_array";
        andWhere(fieldName + " in (:" + bindingName + ")");
        addBinding(bindingName, CastUtils.toTypedBingingArray(values, entityField.getSystemDataType()));
    }

    public Boolean useNativeQuery() {
        return useNativeQuery;
    }

    /**
     * Keeps only active fields of the entity and logs the others; null input still leaves an empty
     * list, which stops display defaults from replacing it.
     */
    public void setPartitionByFields(List<String> groupByFields) {
        this.partitionByFields = new ArrayList<>();

        if (groupByFields == null) return;

        for (String fieldName : groupByFields) {
            EntityField eField = eDescription.getEntityField(fieldName);
            if (eField == null || !eField.isActive()) {
                log.warn("GroupByField with name '" + fieldName + "' not registered in EntityType " + eDescription.getSignature() +
                        ". Field has been removed from groupBy fields.");
            } else {
                partitionByFields.add(eField);
            }
        }
    }

    /**
     * Stored as given; null lets display defaults apply.
     */
    public void setPartitionByAggregates(List<DisplayFieldAggregation> aggregateFunctions) {
        this.partitionByAggregates = aggregateFunctions;
    }

    /**
     * Each call adds one distinct field in system case.
     */
    public void setDistinctField(String fieldName) {
        distinctFields.add(CommonUtils.toSystemCase(fieldName));
    }

    /**
     * Display expression for a linked lookup: the base column comes from the join's base table,
     * the display and optional icon columns from the joined table.
     */
    private String appendDisplayValue(JoinDefinition joinDefinition, EntityField displayEField, FieldFormat fFormat,
                                      EntityDescription lookupEntityDescription, String fieldAlias) {
        return QueryBuilderHelper.appendDisplayValue(
                QueryBuilderHelper.getSqlFieldNameWithTableAlias(joinDefinition.getBaseEntityField(), joinDefinition.getBaseTableNumber()),
                QueryBuilderHelper.getSqlFieldNameWithTableAlias(displayEField, joinDefinition.getJoinTableNumber()),
                fFormat.getLookupFieldIcon()
                        .map(lookupEntityDescription::getEntityField)
                        .map(field -> QueryBuilderHelper.getSqlFieldNameWithTableAlias(field, joinDefinition.getJoinTableNumber()))
                        .orElse(""),
                displayEField.getSystemDataType(), fieldAlias
        );
    }

    /**
     * Fills ordering, partition fields and aggregations from the display's user settings only
     * where the caller set none.
     */
    private void setDefaultSettingsByDisplayDescription() {
        if (displayId == null) return;

        DisplayDescription dDescription = CacheManager.getInstance().getDisplayDescription(displayId);

        if (CommonUtils.isEmpty(orderStatements)) {
            setOrderByQuery(CommonUtils.join(dDescription.getUserSettingsOrderByFields(), ", "));
        }
        if (partitionByFields == null) {
            setPartitionByFields(dDescription.getUserSettingsGroupByFields());
        }
        if (partitionByAggregates == null) {
            setPartitionByAggregates(dDescription.getFieldAggregations());
        }
    }

    /**
     * Stores the normalized value under the name, replacing any earlier value; names must be
     * non-empty and collections non-empty.
     */
    public void addBinding(String fieldName, Object value) {
        if (fieldName == null || fieldName.isEmpty())
            throw new IllegalArgumentException("binding fieldName can't be null");
        if (value instanceof Collection && ((Collection<?>) value).isEmpty())
            throw new IllegalArgumentException("binding value can't be empty collection (fieldName=" + fieldName + ")");
        bindingMap.put(fieldName, QueryBuilderHelper.normalizeBindingValue(value));
    }

    /**
     * Picks the calculation or link definition of the display field and prefixes its references
     * with the join key.
     */
    private String normalizeArrowTypeFieldDefinition(String joinKey, EntityField lookupEFieldDisplay, EntityDescription lookupEntityDescription) {

        String arrowDefinition = lookupEFieldDisplay.isCalculatedField() ?
                lookupEFieldDisplay.getCalculationDefinition() : lookupEFieldDisplay.getLinkDefinition();

        return normalizeArrowTypeFieldDefinition(joinKey, arrowDefinition, lookupEntityDescription);
    }

    /**
     * Prefixes every bare field reference of the lookup entity in the definition with the join key ("joinKey->field").
     */
    private String normalizeArrowTypeFieldDefinition(String joinKey, String arrowDefinition, EntityDescription lookupEntityDescription) {

        for (String lookingField : lookupEntityDescription.getFieldList().keySet()) {
            // Matches the field name at the start, as the whole text, or after a character that is
            // neither a word character nor a dot and does not end an arrow, followed by a non-word
            // character or the end. Example: with join key owner and lookup fields first and last,
            // first || ' ' || last becomes owner->first || ' ' || owner->last.
            Pattern pattern = Pattern.compile(String.format("^%1$s\\W?|^%1$s$|[^\\w.](?<!->)%1$s\\W|[^\\w.](?<!->)%1$s$", lookingField));
            Matcher matcher = pattern.matcher(arrowDefinition);
            int start = -1;
            int count = 0;
            for (boolean isFound = matcher.find(); isFound && (start < matcher.start()) || (isFound && count > 0 && matcher.find(matcher.end() - "->".length())); isFound = matcher.find()) {
                // A match at position 0 starts at the name; otherwise the match includes the
                // preceding delimiter, so the insert goes one character later.
                start = matcher.start() == 0 ? 0 : matcher.start() + 1;
                arrowDefinition = arrowDefinition.substring(0, start) + joinKey + "->" + arrowDefinition.substring(start);
                // The text changed, so matching restarts on the new text; more than 100 insertions
                // for one field throw ServerException.
                matcher = pattern.matcher(arrowDefinition);
                if (++count > 100)
                    throw new ServerException("regex  ^%1$s\\W?|^%1$s$|[^\\w.](?<!->)%1$s\\W|[^\\w.](?<!->)%1$s$ iterations limit 100 exceeded for arrowDefinition= "
                            + arrowDefinition + " and lookingField=" + lookingField);
            }
        }
        return arrowDefinition;
    }

    /**
     * True for the two display query types, where ordering uses display values.
     */
    private boolean doReplaceOrderByFieldsToLookupDisplayFields() {
        return QueryType.DEFAULT_DISPLAY.equals(queryType) || QueryType.DISPLAY.equals(queryType);
    }

    public boolean containsComboboxDouble() {
        return containsComboboxDouble;
    }

    /**
     * Flags lookup lists, with or without icons, whose values are DOUBLE.
     */
    public void checkDoubleCombobox(FieldFormat fieldFormat) {
        if ((fieldFormat.isLookupList() || fieldFormat.isLookupListWithIcon())
                && fieldFormat.getSystemDataType().equals(SystemDataType.DOUBLE)) {
            containsComboboxDouble = true;
        }
    }

    /**
     * PostgreSQL DISTINCT ON over the normalized distinct fields; empty when none are set.
     */
    private String buildDistinctPart() {
        if (distinctFields.isEmpty()) return "";
        if (CommonUtils.isEmpty(eDescription)) return "";

        return String.format(" distinct on (%s) ", normalizeQueryFieldNames(String.join(", ", distinctFields)));
    }

    /**
     * Runs the text search before the SQL query. Returns true when there is nothing to search;
     * false when the index finds no ids, so no row can match; otherwise it restricts the query to
     * the found ids, orders rows in the order the searcher returned them and returns true.
     */
    boolean preProcessTextQuery() {
        if (textSearchQuery == null || textSearchQuery.isEmpty()) return true;

        TextIndexSearcher textSearcher = TextIndexSearcherFactory.getIndexSearcher();
        List<Integer> ids = textSearcher.searchIds(getTableName(), textSearchQuery);
        if (CommonUtils.isEmpty(ids)) {
            return false;
        } else {
            EntityField keyField = getEntityDescription().getKeyEntityField();
            setTextQuery(new HashMap<>());
            setWhereIdsQuery(ids);
            addOrderStatement(new CaseWhenOrder(keyField.getFieldName(), ids, keyField.getSystemDataType()));
        }
        return true;
    }
}
