/*
 * Builds PostgreSQL-flavoured SQL text as plain strings for an entity query layer: column
 * references qualified by generated table aliases, FROM/JOIN fragments for an entity's batch
 * tables, per-entity aggregation subqueries for array fields, value/display pairs and CASE
 * mappings for lookup fields, and paging group aliases. Column references go through
 * getSqlFieldNameWithTableAlias, which hands calculated and linked fields to QueryBuilder for
 * normalization and builds the alias for the rest. Join chains are field names joined by "->",
 * split and rebuilt by the getJoin* and makeJoinChain helpers. Order statements are rewritten so
 * lookup fields sort by their displayed text, and binding values are case-normalized through
 * CommonUtils.toSystemCase. The class keeps no state; every member is static and the private
 * constructor blocks instances.
 */
package ru.ip.server.database.sql;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

import ru.ip.server.FieldNameConstants;
import ru.ip.server.SQLConstants;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.common.SystemDataType;
import ru.ip.server.database.sql.model.CaseWhenOrder;
import ru.ip.server.database.sql.model.OrderStatement;
import ru.ip.server.database.sql.model.SimpleOrder;
import ru.ip.server.database.table.single.EntityField;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;
import ru.ip.server.logic.fieldformat.FieldFormat;
import ru.ip.server.presentation.DisplayDescription;
import ru.ip.server.presentation.DisplayFieldAggregation;
import ru.ip.server.presentation.DisplayListGrouping;
import ru.ip.server.presentation.SearchField;
import ru.ip.server.rest.v2.request.PagingOrder;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ExceptionUtils;

public class QueryBuilderHelper {

    /**
     * A String.format template whose %1$s is a field name: it matches that name at the very start
     * of a query, or after one character that is neither a word character nor a dot. The (?<!->)
     * lookbehind rejects the match when that character and the one before it are "->", so names
     * reached through a join chain are skipped.
     */
    public final static String LOOKUP_ARROW_NORMALIZE_REGEX = "^%1$s\\W?|^%1$s$|[^\\w.](?<!->)%1$s\\W|[^\\w.](?<!->)%1$s$";

    private QueryBuilderHelper() {
    }

    /**
     * Runs a QueryBuilder in DEFAULT mode for the entity and returns its generated query; the flag
     * is passed through to ignoreArrayFields.
     */
    public static String getDefaultBaseQuery(EntityDescription eDescription, Boolean ignoreArrayFields) {
        QueryBuilder qb = new QueryBuilder(eDescription);
        qb.setQueryType(QueryType.DEFAULT);
        qb.ignoreArrayFields(ignoreArrayFields);
        return qb.getQuery();
    }

    /**
     * Uses a fresh QueryBuilder for the entity to rewrite field names in a definition, with
     * internalCounter choosing which repeated join's aliases the names resolve to; both boolean
     * options are passed as false.
     */
    public static String normalizeQueryFieldNames(EntityDescription entityDescription, String query, int internalCounter) {
        QueryBuilder qb = new QueryBuilder(entityDescription);
        return qb.normalizeQueryFieldNames(query, false, false, internalCounter);
    }

    /**
     * Wraps baseQuery as the derived table __base_qry and counts rows per group; baseQuery must
     * expose a _$_group_row column. For fields [a, b] and alias cnt it yields "select
     * __base_qry.a, __base_qry.b, min(_$_group_row) min_group_row, count(*) cnt ... group by
     * __base_qry.a, __base_qry.b order by min_group_row", so groups come back in the order of
     * their first row.
     */
    public static String generateGroupCountQuery(List<String> groupByFields, String countAlias, String baseQuery) {
        String minGroupRowField = "min_group_row";
        String selectFields = groupByFields.stream()
                .map(fieldName -> "__base_qry" + "." + fieldName)
                .collect(Collectors.joining(", "));
        return "select " + selectFields +
                ", min(" + "_$_group_row" + ") " + minGroupRowField +
                ", count(*) " + countAlias +
                "\n from (\n" + baseQuery + "\n) " + "__base_qry" +
                "\n group by " + selectFields +
                " order by " + minGroupRowField;
    }

    /**
     * Alias for a group-size column: partition field names joined with "$" after a fixed prefix,
     * e.g. [a, b] gives "_$_group_size$$a$b".
     */
    public static String getPagingGroupSizeAliasName(List<String> partitionBy) {
        return "_$_group_size$$" + CommonUtils.join(partitionBy, "$");
    }

    /**
     * Names shorter than 20 characters are used unchanged; longer ones become "_s_a_" + a positive
     * hash + "_e_a_", so the alias length stays bounded. Two long names with the same hash map to
     * the same alias.
     */
    public static String getPartitionAliasName(String partitionJoinedFieldNames) {
        if (partitionJoinedFieldNames.length() < 20) {
            return partitionJoinedFieldNames;
        }
        return "_s_a_" + CommonUtils.getPositiveHash(partitionJoinedFieldNames) + "_e_a_";
    }

    /**
     * Stores alias -> original joined names so the caller can turn the short alias back into field
     * names; registering the same alias again overwrites the earlier entry.
     */
    public static String registerPartitionAlias(Map<String, String> partitionAliasMap, String partitionJoinedFieldNames) {
        String partitionAlias = getPartitionAliasName(partitionJoinedFieldNames);
        partitionAliasMap.put(partitionAlias, partitionJoinedFieldNames);
        return partitionAlias;
    }

    /**
     * Alias built from the aggregate function and field name, e.g. function sum on field price
     * gives "_$_group_sum$$price".
     */
    public static String getPagingGroupAggregationAliasName(DisplayFieldAggregation fieldAggregation) {
        return "_$_group_" + fieldAggregation.getFunction() + "$$" + fieldAggregation.getFieldName();
    }

    /**
     * Returns one row per ENTITY_ID with all of that entity's values for the array field joined by
     * the separator "@#@" into FIELDVALUE. The array table is chosen by data type from
     * SQLConstants.ARRAY_TABLE_MAP; a type with no table fails fast with ServerException rather
     * than producing SQL with a null table name.
     */
    public static String getGroupConcatSubQueryDefault(Integer entityTypeId, String fieldName, SystemDataType sdp) {
        StringBuilder sb = new StringBuilder();
        String arraySqlTableName = SQLConstants.ARRAY_TABLE_MAP.get(sdp);
        if (arraySqlTableName == null)
            throw new ServerException("can't find sqlTableName for array entity field " + fieldName + " (entityTypeId=" + entityTypeId + ") with dataType " + sdp);
        sb.append("SELECT ").append("string_agg(CONCAT(atbl.FIELD_VALUE), '").append("@#@").append("') as FIELDVALUE, atbl.ENTITY_ID as ENTITY_ID");
        sb.append("\n FROM ").append(arraySqlTableName).append(" atbl");
        sb.append("\n WHERE ").append("atbl.ENTITYTYPE_ID=").append(entityTypeId).append(" AND atbl.FIELD_NAME='").append(fieldName).append("'");
        sb.append("\n GROUP BY ").append("atbl.ENTITY_ID");
        return sb.toString();
    }

    /**
     * Same row shape as the default subquery, but each aggregated element is a value/display pair
     * from appendDisplayValue. Any exception while resolving lookup metadata is printed and the
     * plain default subquery is returned, so callers always get some SQL unless the default itself
     * throws.
     */
    public static String getGroupConcatSubQueryLookupDefaultDisplay(Integer entityTypeId, String fieldName, FieldFormat fFormat) {
        SystemDataType sdp = fFormat.getSystemDataType();
        try {
            // Lookup-entity fields: the lookup entity is joined at internal counter 0 on its
            // lookup field only when the display field differs and the lookup field is unique in
            // that entity; otherwise the stored value serves as both halves of the pair.
            if (fFormat.isLookupEntityPattern()) {
                EntityDescription lookupEntityDescription = CacheManager.getInstance().getEntityDescription(fFormat.getLookupEntity());
                EntityField lookupEField = lookupEntityDescription.getEntityField(fFormat.getLookupField());
                EntityField lookupEFieldDisplay = lookupEntityDescription.getEntityField(fFormat.getLookupFieldDisplay());
                StringBuilder sb = new StringBuilder();
                if (fFormat.isLookupEntityWithDifferentFields() && lookupEntityDescription.isUniqueField(lookupEField.getFieldName())) {
                    sb.append("SELECT ").append("string_agg(CONCAT(").append(appendDisplayValue("arrtbl.FIELD_VALUE", getSqlFieldNameWithTableAlias(lookupEFieldDisplay, 0), sdp, null)).append("), '").append("@#@").append("') as FIELDVALUE, arrtbl.ENTITY_ID as ENTITY_ID");
                    sb.append("\n FROM ").append(SQLConstants.ARRAY_TABLE_MAP.get(sdp)).append(" arrtbl");
                    sb.append("\n LEFT JOIN ").append(createLeftJoinQuery(lookupEntityDescription, 0)).append(" ON ").append(getSqlFieldNameWithTableAlias(lookupEField, 0)).append("=").append("arrtbl.FIELD_VALUE");
                } else { //no different unique field for display value, the stored value is displayed
                    sb.append("SELECT ").append("string_agg(CONCAT(").append(appendDisplayValue("arrtbl.FIELD_VALUE", "arrtbl.FIELD_VALUE", sdp, null)).append("), '").append("@#@").append("') as FIELDVALUE, arrtbl.ENTITY_ID as ENTITY_ID");
                    sb.append("\n FROM ").append(SQLConstants.ARRAY_TABLE_MAP.get(sdp)).append(" arrtbl");
                }
                sb.append("\n WHERE ").append("arrtbl.ENTITYTYPE_ID=").append(entityTypeId).append(" AND arrtbl.FIELD_NAME='").append(fieldName).append("'");
                sb.append("\n GROUP BY ").append("arrtbl.ENTITY_ID");
                return sb.toString();
            } else if (fFormat.isLookupList() && (sdp == SystemDataType.STRING || sdp == SystemDataType.INTEGER)) {
                StringBuilder sb = new StringBuilder();
                sb.append("SELECT ").append("string_agg(CONCAT(").append(appendDisplayValue("arrtbl.FIELD_VALUE", createSqlLookupListReplace("arrtbl.FIELD_VALUE", sdp, fFormat.getLocalizedLookupMap()), sdp, null)).append("), '").append("@#@").append("') as FIELDVALUE, arrtbl.ENTITY_ID as ENTITY_ID");
                sb.append("\n FROM ").append(SQLConstants.ARRAY_TABLE_MAP.get(sdp)).append(" arrtbl");
                sb.append("\n WHERE ").append("arrtbl.ENTITYTYPE_ID=").append(entityTypeId).append(" AND arrtbl.FIELD_NAME='").append(fieldName).append("'");
                sb.append("\n GROUP BY ").append("arrtbl.ENTITY_ID");
                return sb.toString();
            } else {
                return getGroupConcatSubQueryDefault(entityTypeId, fieldName, sdp);
            }
        } catch (Exception e) {
            ExceptionUtils.printStackTrace(e);
            return getGroupConcatSubQueryDefault(entityTypeId, fieldName, sdp);
        }
    }

    /**
     * Like the display-pair variant, but aggregates only the lookup entity's display field,
     * without the stored value. Formats whose display field is not distinct, and any failure, fall
     * back to the raw-value default subquery.
     */
    public static String getGroupConcatSubQueryLookupDisplay(Integer entityTypeId, String fieldName, FieldFormat fFormat) {
        SystemDataType sdp = fFormat.getSystemDataType();
        try {
            if (!fFormat.isLookupEntityWithDifferentFields()) {
                return getGroupConcatSubQueryDefault(entityTypeId, fieldName, sdp);
            }

            EntityDescription lookupEntityDescription = CacheManager.getInstance().getEntityDescription(fFormat.getLookupEntity());
            EntityField lookupEField = lookupEntityDescription.getEntityFieldOrThrowException(fFormat.getLookupField());
            EntityField lookupEFieldDisplay = lookupEntityDescription.getEntityFieldOrThrowException(fFormat.getLookupFieldDisplay());

            StringBuilder sb = new StringBuilder();

            sb.append("SELECT ").append("string_agg(CONCAT(").append(getSqlFieldNameWithTableAlias(lookupEFieldDisplay, 0)).append("), '").append("@#@").append("') as FIELDVALUE, arrtbl.ENTITY_ID as ENTITY_ID");
            sb.append("\n FROM ").append(SQLConstants.ARRAY_TABLE_MAP.get(sdp)).append(" arrtbl");
            sb.append("\n LEFT JOIN ").append(createLeftJoinQuery(lookupEntityDescription, 0)).append(" ON ").append(getSqlFieldNameWithTableAlias(lookupEField, 0)).append("=").append("arrtbl.FIELD_VALUE");
            sb.append("\n WHERE ").append("arrtbl.ENTITYTYPE_ID=").append(entityTypeId).append(" AND arrtbl.FIELD_NAME='").append(fieldName).append("'");
            sb.append("\n GROUP BY ").append("arrtbl.ENTITY_ID");

            return sb.toString();
        } catch (Exception e) {
            ExceptionUtils.printStackTrace(e);
            return getGroupConcatSubQueryDefault(entityTypeId, fieldName, sdp);
        }
    }

    /**
     * Return sql for lookup field to get name. Use by export
     */
    public static String getGroupConcatSubQueryLookupExport(Integer entityTypeId, String fieldName, FieldFormat fFormat) {
        // Differs from getGroupConcatSubQueryLookupDisplay only in the joined column: the lookup
        // entity's SHORT_NAME field replaces the format's configured display field.
        SystemDataType sdp = fFormat.getSystemDataType();

        try {
            if (!fFormat.isLookupEntityWithDifferentFields()) {
                return getGroupConcatSubQueryDefault(entityTypeId, fieldName, sdp);
            }

            EntityDescription lookupEntityDescription = CacheManager.getInstance().getEntityDescription(fFormat.getLookupEntity());
            EntityField lookupEField = lookupEntityDescription.getEntityFieldOrThrowException(fFormat.getLookupField());
            // getEntityFieldOrThrowException makes a lookup entity without SHORT_NAME land in the
            // catch block and fall back to raw values.
            EntityField lookupEFieldDisplay = lookupEntityDescription.getEntityFieldOrThrowException(FieldNameConstants.SHORT_NAME);

            StringBuilder sb = new StringBuilder();

            sb.append("SELECT ").append("string_agg(CONCAT(").append(getSqlFieldNameWithTableAlias(lookupEFieldDisplay, 0)).append("), '").append("@#@").append("') as FIELDVALUE, arrtbl.ENTITY_ID as ENTITY_ID");
            sb.append("\n FROM ").append(SQLConstants.ARRAY_TABLE_MAP.get(sdp)).append(" arrtbl");
            sb.append("\n LEFT JOIN ").append(createLeftJoinQuery(lookupEntityDescription, 0)).append(" ON ").append(getSqlFieldNameWithTableAlias(lookupEField, 0)).append("=").append("arrtbl.FIELD_VALUE");
            sb.append("\n WHERE ").append("arrtbl.ENTITYTYPE_ID=").append(entityTypeId).append(" AND arrtbl.FIELD_NAME='").append(fieldName).append("'");
            sb.append("\n GROUP BY ").append("arrtbl.ENTITY_ID");

            return sb.toString();
        } catch (Exception e) {
            ExceptionUtils.printStackTrace(e);
            return getGroupConcatSubQueryDefault(entityTypeId, fieldName, sdp);
        }
    }

    /**
     * A null alias appends nothing, so callers can pass an optional alias without checking it.
     */
    public static void appendSqlAlias(StringBuilder sqlFieldSb, String fieldAlias) {
        if (fieldAlias != null) {
            sqlFieldSb.append(" AS ").append(fieldAlias);
        }
    }

    public static String appendSqlAlias(String sqlField, String fieldAlias) {
        StringBuilder sqlFieldSb = new StringBuilder(sqlField);
        appendSqlAlias(sqlFieldSb, fieldAlias);
        return sqlFieldSb.toString();
    }


    /**
     * Uses the field's own column as both value and display text, at internal counter 0, aliased
     * with the field's sqlAlias.
     */
    public static String appendDisplayValue(EntityField eField) {
        String fullSqlFieldName = getSqlFieldNameWithTableAlias(eField, 0);
        return appendDisplayValue(fullSqlFieldName, fullSqlFieldName, eField.getSystemDataType(), eField.getSqlAlias());
    }

    /**
     * The base field is always taken at counter 0, while the display field uses joinCounter so it
     * resolves to the matching joined copy of the lookup entity.
     */
    public static String appendDisplayValue(EntityField baseEField, EntityField displayEField, String iconSqlField, Integer joinCounter, String fieldAlias) {
        return appendDisplayValue(getSqlFieldNameWithTableAlias(baseEField, 0), getSqlFieldNameWithTableAlias(displayEField, joinCounter), iconSqlField, displayEField.getSystemDataType(), fieldAlias);
    }

    public static String appendDisplayValue(EntityField baseEField, String calculatedDefinitionWithAlias, String iconSqlField, SystemDataType systemDataType, String fieldAlias) {
        return appendDisplayValue(getSqlFieldNameWithTableAlias(baseEField, 0), calculatedDefinitionWithAlias, iconSqlField, systemDataType, fieldAlias);
    }

    /**
     * Passes an empty icon column, which makes the five-argument form skip the icon segment.
     */
    public static String appendDisplayValue(String valueSqlField, String displaySqlField, SystemDataType systemDataType, String fieldAlias) {
        return appendDisplayValue(valueSqlField, displaySqlField, "", systemDataType, fieldAlias);
    }

    /**
     * Packs value and display into one string separated by "$>$>$"; a NULL value yields just the
     * separator. Example: value 5 with display 'Five' gives '5$>$>$Five', and with an icon column
     * the icon follows a second separator.
     */
    public static String appendDisplayValue(String valueSqlField, String displaySqlField, String iconSqlField, SystemDataType systemDataType, String fieldAlias) {
        StringBuilder sb = new StringBuilder();
        sb.append("(CASE ").append("WHEN ").append(valueSqlField).append(" IS NULL THEN ").append("'").append("$>$>$").append("' ELSE ");
        sb.append("CONCAT(");
        // DATE and DATETIME values are emitted as epoch milliseconds (extract(epoch ...) * 1000)
        // instead of the database's text form.
        if (Arrays.asList(SystemDataType.DATETIME, SystemDataType.DATE).contains(systemDataType)) {
            sb.append("extract(epoch from ").append(valueSqlField).append(") * 1000");
        } else {
            sb.append(valueSqlField);
        }
        sb.append(", '").append("$>$>$").append("', ");
        // Only STRING display text goes through REPLACE, which rewrites backslash-quote sequences
        // before the text is concatenated.
        if (systemDataType == SystemDataType.STRING) {
            sb.append("REPLACE(").append(displaySqlField).append(", '\\\"', '\\\\\\\"')");
        } else {
            sb.append(displaySqlField);
        }
        if (!CommonUtils.isEmpty(iconSqlField)) //add field to connect with icon on client side
        {
            sb.append(", '").append("$>$>$").append("', ").append(iconSqlField);
        }
        sb.append(") END)");
        appendSqlAlias(sb, fieldAlias);
        return sb.toString();
    }

    /**
     * Wraps the CASE mapping of the field's column at the given internal counter and appends the
     * optional alias.
     */
    public static String createSqlLookupListReplace(EntityField eField, Integer internalCounter, Map<String, String> valueMap, String fieldAlias) {
        StringBuilder sb = new StringBuilder();
        sb.append(createSqlLookupListReplace(getSqlFieldNameWithTableAlias(eField, internalCounter), eField.getSystemDataType(), valueMap));
        appendSqlAlias(sb, fieldAlias);
        return sb.toString();
    }

    /**
     * Builds the FROM/JOIN fragment for an entity at a given internal counter: a parameterised
     * query becomes an aliased subquery, a query source becomes workspace.view, a table source
     * uses its own table alias.
     */
    public static String createLeftJoinQuery(EntityDescription eDescription, Integer internalCounter) {
        StringBuilder joinTables = new StringBuilder();

        if (eDescription.isQuerySourceTypeWithParameters()) {
            joinTables.append("(").append(eDescription.getSqlQuery()).append(") ").append(eDescription.getTableAlias(0, internalCounter));
        } else if (eDescription.isQuerySourceType()) {
            joinTables.append(eDescription.getWorkspaceName()).append(".").append(eDescription.getViewName()).append(" ").append(eDescription.getTableAlias(0, internalCounter));
        } else if (eDescription.isTableSourceType()) {
            joinTables.append(eDescription.getSqlTableWithAlias(0, internalCounter));
        }

        String mainTableAlias = eDescription.getTableAlias(0, internalCounter);
        String pkSqlFieldName = eDescription.getKeySqlFieldName();

        // Batch 0 is the main source; each further batch up to getBatchCount()-1 is left-joined on
        // the key column and on its batch column equal to the batch number. With a batch count of
        // 3, batches 1 and 2 are joined.
        for (Integer batch = 1; batch < eDescription.getBatchCount(); batch++) {
            String attrTableAlias = eDescription.getTableAlias(batch, internalCounter);
            joinTables.append("\n LEFT JOIN ").append(eDescription.getSqlTableWithAlias(batch, internalCounter)).append(" ON ").append(mainTableAlias)
                    .append(".").append(pkSqlFieldName).append("=").append(attrTableAlias).append(".").append(pkSqlFieldName)
                    .append(" AND ").append(attrTableAlias).append(".").append("batch").append("=").append(batch);
        }

        return joinTables.toString();
    }

    /**
     * Builds "CASE v WHEN key THEN 'label' ... ELSE ... END" from the lookup map; entries whose
     * key and label are equal are omitted, since the ELSE branch already returns the value itself.
     */
    public static String createSqlLookupListReplace(String valueSqlField, SystemDataType sdp, Map<String, String> valueMap) {
        StringBuilder sb = new StringBuilder();

        sb.append("CASE ").append(valueSqlField);

        Iterator<Map.Entry<String, String>> valueMapIterator = valueMap.entrySet().iterator();
        boolean hasWhenClause = false;
        while (valueMapIterator.hasNext()) {
            Map.Entry<String, String> valuePair = valueMapIterator.next();
            if (!CommonUtils.isSame(valuePair.getKey(), valuePair.getValue())) {
                hasWhenClause = true;
                // INTEGER keys are written unquoted; all other keys and every label are quoted
                // with embedded single quotes doubled.
                if (sdp == SystemDataType.INTEGER)
                    sb.append(" WHEN ").append(valuePair.getKey()).append(" THEN '").append(StringUtils.replace(valuePair.getValue(), "'", "''")).append("' ");
                else
                    sb.append(" WHEN '").append(StringUtils.replace(valuePair.getKey(), "'", "''")).append("' THEN '").append(StringUtils.replace(valuePair.getValue(), "'", "''")).append("' ");
            }
        }

        // If every entry maps to itself, no CASE is needed and the bare column is returned.
        if (!hasWhenClause) {
            return valueSqlField;
        } else {
            // Non-string values are wrapped in CONCAT('', v) so the ELSE branch is text like the
            // THEN labels. Example: INTEGER map {1: One, 2: 2} gives "CASE v WHEN 1 THEN 'One'
            // ELSE CONCAT('', v) END ".
            sb.append(" ELSE ");
            if (sdp == SystemDataType.STRING)
                sb.append(valueSqlField);
            else
                sb.append("CONCAT('', ").append(valueSqlField).append(")");
            sb.append(" END ");
        }

        return sb.toString();
    }

    /**
     * Alias for an array field's joined subquery, e.g. entity type 12 and field tags give
     * "a12tags".
     */
    public static String getArrayFieldTableAlias(Integer entityTypeId, String fieldName) {
        return "a" + entityTypeId + fieldName;
    }

    /**
     * References the FIELDVALUE column that the group-concat subqueries above produce, aliased
     * back to the field name, e.g. "a12tags.FIELDVALUE AS tags".
     */
    public static String getArrayFieldNameWithFieldAlias(EntityField eField) {
        StringBuilder sb = new StringBuilder();
        sb.append(getArrayFieldTableAlias(eField.getEntityTypeId(), eField.getFieldName())).append(".").append("FIELDVALUE");
        appendSqlAlias(sb, eField.getFieldName());
        return sb.toString();
    }

    /**
     * A NULL stored value shows as an empty string; otherwise the caller's display expression is
     * used unchanged.
     */
    public static String getArrowTypeFieldDisplayValue(EntityField eField, String arrowDisplayValue, String sqlAlias) {
        String valueSqlField = getSqlFieldNameWithTableAlias(eField, 0);
        StringBuilder sb = new StringBuilder();
        sb.append("(CASE ").append("WHEN ").append(valueSqlField).append(" IS NULL THEN '' ELSE ");
        sb.append(arrowDisplayValue);
        sb.append(" END)");

        appendSqlAlias(sb, sqlAlias);

        return sb.toString();
    }

    /**
     * With a null alias the plain qualified column is returned; otherwise " AS alias" is appended.
     */
    public static String getSqlFieldNameWithFieldAlias(EntityField eField, Integer internalCounter, String fieldAlias) {
        if (fieldAlias == null) {
            return getSqlFieldNameWithTableAlias(eField, internalCounter);
        } else {
            StringBuilder sb = new StringBuilder(getSqlFieldNameWithTableAlias(eField, internalCounter));
            appendSqlAlias(sb, fieldAlias);
            return sb.toString();
        }
    }

    /**
     * A null internal counter is treated as 0. Calculated fields return their normalized
     * calculation definition and linked fields their normalized link definition, in place of a
     * column; if both flags are set, the calculation wins.
     */
    public static String getSqlFieldNameWithTableAlias(EntityField eField, Integer internalCounter) {
        internalCounter = CommonUtils.nullSub(internalCounter, 0);
        if (eField.isCalculatedField() || eField.isLinkedField()) {
            EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(eField.getEntityTypeId());
            if (eField.isCalculatedField())
                return normalizeQueryFieldNames(entityDescription, eField.getCalculationDefinition(), internalCounter);
            return normalizeQueryFieldNames(entityDescription, eField.getLinkDefinition(), internalCounter); //for link return definition
        }

        // Physical fields need both a batch and a column name to build
        // "e<type>b<batch>i<counter>.<column>", e.g. type 7, batch 1, counter 0, column F3 gives
        // "e7b1i0.F3".
        if (eField.getSqlBatch() == null) {
            throw new ServerException("sqlBatch is null for field " + eField.getEntityFieldId());
        }
        if (eField.getSqlFieldName() == null) {
            throw new ServerException("sqlFieldName is null for field " + eField.getEntityFieldId());
        }

        return getTableAlias(eField.getEntityTypeId(), eField.getSqlBatch(), internalCounter) + "." + eField.getSqlFieldName();
    }

    /**
     * The internal counter separates several joined copies of the same entity and batch within one
     * query.
     */
    public static String getTableAlias(Integer entityTypeId, Integer batchNumber, Integer internalCounter) {
        return "e" + entityTypeId + "b" + batchNumber + "i" + internalCounter;
    }

    public static String getTableNameWithAlias(String sqlTableName, Integer entityTypeId, Integer batchNumber, Integer internalCounter) {
        return sqlTableName + " " + getTableAlias(entityTypeId, batchNumber, internalCounter);
    }

    /**
     * Null is never reserved; other words are looked up exactly as given in
     * SQLConstants.SQL_RESERVED_WORDS.
     */
    public static Boolean isReservedWord(String word) {
        if (word == null) {
            return false;
        }
        return SQLConstants.SQL_RESERVED_WORDS.contains(word);
    }

    /**
     * Returns " AS name", or an empty string when the name is null.
     */
    public static String makeAlias(String fieldName) {
        StringBuilder sb = new StringBuilder();
        appendSqlAlias(sb, fieldName);
        return sb.toString();
    }

    /**
     * Turns a condition on an array field into "key IN (subquery)" over the array table.
     * fieldCondition is appended right after sysarrtbl.FIELD_VALUE, so it must begin with an
     * operator, e.g. "='x'".
     */
    public static String normalizeArrayField(EntityDescription entityDescription, String fieldName, String fieldCondition) {
        EntityField eField = entityDescription.getEntityFieldOrThrowException(fieldName);
        return getSqlFieldNameWithTableAlias(entityDescription.getKeyEntityField(), 0) + " IN (" +
                "SELECT sysarrtbl.ENTITY_ID FROM " + SQLConstants.ARRAY_TABLE_MAP.get(eField.getSystemDataType()) + " sysarrtbl WHERE " +
                "sysarrtbl.ENTITYTYPE_ID=" + entityDescription.getEntityTypeId() + " AND sysarrtbl.FIELD_NAME='" + fieldName + "' AND " +
                "sysarrtbl.FIELD_VALUE" + fieldCondition +
                ")";
    }

    /**
     * Only STRING and TEXT columns are wrapped in lower(); other types are returned unchanged.
     */
    public static String appendCaseConvertor(String sqlFieldName, SystemDataType sdt) {
        if (sdt == SystemDataType.STRING || sdt == SystemDataType.TEXT) {
            return "lower(" + sqlFieldName + ")";
        }
        return sqlFieldName;
    }

    /**
     * A null entity yields "0=1", a condition that matches no rows. The description is found by
     * entity type id first, then by table name.
     */
    public static String getQuery(EntityDTO entity, Collection<String> queryFieldNames) {
        if (entity == null) {
            return "0=1";
        }

        EntityDescription eDescription = null;

        if (entity.getEntityTypeId() != null) {
            eDescription = CacheManager.getInstance().getEntityDescription(entity.getEntityTypeId());
        } else if (entity.getTableName() != null) {
            eDescription = CacheManager.getInstance().getEntityDescription(entity.getTableName());
        }

        if (eDescription == null) {
            throw new ServerException("EntityDescription could not be found for entity: " + entity);
        }

        // Field names unknown to the entity are skipped. The HashSet removes duplicate equality
        // parts, so their order in the result is unspecified; with no known fields
        // StringUtils.join returns an empty string.
        Set<String> queryParts = new HashSet<>();
        for (String queryFieldName : queryFieldNames) {
            EntityField eField = eDescription.getEntityField(queryFieldName);
            if (eField != null) {
                queryParts.add(SQLUtils.equal(eField, entity.get(queryFieldName)));
            }
        }

        return StringUtils.join(queryParts, " AND ");
    }

    /**
     * Splits "a->b->c" into [a, b, c]; null gives an empty list. The split result is a fixed-size
     * list, so callers cannot add to it.
     */
    static List<String> getJoinChain(String fieldName) {
        if (fieldName == null) {
            return new ArrayList<>();
        }
        return Arrays.asList(fieldName.split("->"));
    }

    public static String getJoinKey(EntityField eField) {
        return eField.getFieldName();
    }

    public static String getJoinKey(List<String> keyParts) {
        return CommonUtils.join(keyParts, "->");
    }

    /**
     * Splits at the last "->" after case normalization: "a->b->c" gives (a->b, c). The input must
     * contain "->"; otherwise lastIndexOf returns -1 and substring throws.
     */
    public static Pair<String, String> getJoinKeyFieldPairByLast(String joinChainString) {
        joinChainString = CommonUtils.toSystemCase(joinChainString);
        int lastMarkerIndex = joinChainString.lastIndexOf("->");
        return Pair.of(joinChainString.substring(0, lastMarkerIndex),
                joinChainString.substring(lastMarkerIndex + "->".length()));
    }

    /**
     * Splits at the first "->": "a->b->c" gives (a, b->c); the same "->" precondition applies.
     */
    public static Pair<String, String> getJoinKeyFieldPairByFirst(String joinChainString) {
        joinChainString = CommonUtils.toSystemCase(joinChainString);
        int lastMarkerIndex = joinChainString.indexOf("->");
        return Pair.of(joinChainString.substring(0, lastMarkerIndex),
                joinChainString.substring(lastMarkerIndex + "->".length()));
    }

    /**
     * Double quotes keep the case-normalized name, including any "->", as one identifier.
     */
    public static String getJoinedFieldSqlAlias(String fieldName) {
        return "\"" + CommonUtils.toSystemCase(fieldName) + "\"";
    }

    /**
     * Only INTEGER and STRING fields qualify; they also need a lookup-entity format whose display
     * field differs and whose lookup field is unique.
     */
    public static boolean isLookupEntityFieldWithDifferentDisplayValue(EntityField entityField) {
        SystemDataType systemDataType = entityField.getSystemDataType();
        if (SystemDataType.INTEGER != systemDataType && SystemDataType.STRING != systemDataType) {
            return false;
        }
        FieldFormat fieldFormat = CacheManager.getInstance().getFieldFormat(entityField.getFieldFormatId());
        return fieldFormat.isLookupEntityWithDifferentFields() && fieldFormat.isUniqueLookupField();
    }

    public static String getStoredValueFieldAlias(EntityField entityField) {
        return entityField.getSqlAlias() + "__stored_value";
    }

    public static String getDisplayValueFieldAlias(EntityField entityField) {
        return entityField.getSqlAlias() + "__display_value";
    }

    public static PagingOrder parsePagingOrder(String orderQueryPart) {
        return PagingOrder.of(orderQueryPart);
    }

    /**
     * Uses LinkedHashMap to keep the order of the parts
     */
    public static Map<String, String> parseOrderQueryToLinkedHashMap(List<String> orderQueryParts) {
        // A field repeated in the parts keeps its first position but takes the direction of its
        // last occurrence, because put on an existing LinkedHashMap key keeps insertion order.
        Map<String, String> orderByMap = new LinkedHashMap<>();
        orderQueryParts.forEach(orderPart -> {
            PagingOrder pagingOrder = parsePagingOrder(orderPart);
            orderByMap.put(pagingOrder.getFieldName(), pagingOrder.getDirection());
        });
        return orderByMap;
    }

    public static Map<String, String> getOrderByMap(List<PagingOrder> orderBy) {
        // Empty input returns Collections.emptyMap(), which cannot be modified, unlike the
        // LinkedHashMap built for non-empty input.
        if (CommonUtils.isEmpty(orderBy)) {
            return Collections.emptyMap();
        }

        Map<String, String> orderMap = new LinkedHashMap<>();
        orderBy.forEach(o -> orderMap.put(o.getFieldName(), o.getDirection()));
        return orderMap;
    }

    /**
     * Rewrites one sort key so it sorts by what the user sees. A display list grouping takes
     * precedence and keeps the requested direction; unknown, array and calculated fields are
     * returned as they are.
     */
    public static OrderStatement replaceOrderFieldToLookupDisplayField(DisplayDescription displayDescription, EntityDescription entityDescription,
                                                                       OrderStatement orderStatement) {
        if (!(orderStatement instanceof SimpleOrder)) { //for CaseWhen order nothing to replace, he already replaced for display values
            return orderStatement;
        }
        SimpleOrder simpleOrder = (SimpleOrder) orderStatement;
        String fieldName = simpleOrder.getFieldName();
        DisplayListGrouping displayListGrouping = displayDescription.getListGrouping(fieldName);
        if (displayListGrouping != null) { //enums replaced by displayListGrouping orderDef for correct order
            return OrderStatementFactory.setDirection(displayListGrouping.getOrderStatement(), simpleOrder.getDirection());
        }

        EntityField entityField = entityDescription.getEntityField(fieldName);
        if (entityField == null || entityField.isArray()) { //all other non regular statement stays it works as default
            return simpleOrder;
        }
        if (!entityField.isCalculatedField()) {
            // Linked fields sort by their link definition instead of their name, so the join chain
            // starts from the real path.
            String fieldDef = entityField.isLinkedField() ? entityField.getLinkDefinition() : entityField.getFieldName();
            FieldFormat fieldFormat = entityField.getFieldFormat();
            // Lookup-entity fields become a join-chain sort "field->displayField", using the
            // display field's own link definition when it is linked.
            if (fieldFormat.isLookupEntityWithDifferentFields()) {
                String joinedField = fieldFormat.getLookupFieldDisplay();
                EntityField lookupFieldDisplay = fieldFormat.getLookupEntityFieldDisplay();
                if (lookupFieldDisplay.isLinkedField()) {
                    joinedField = lookupFieldDisplay.getLinkDefinition();
                }
                return new SimpleOrder(fieldDef + "->" + joinedField, simpleOrder.getDirection());
            } else if (fieldFormat.isLookupList() && isDifferentValuesLookupMap(fieldFormat.getLocalizedLookupMap())) {
                boolean isDescOrder = "desc".equalsIgnoreCase(simpleOrder.getDirection());
                Map<String, String> sortedByValueMap = CommonUtils.sortMapByValue(fieldFormat.getLocalizedLookupMap(), isDescOrder);
                List<String> values = new ArrayList<>(sortedByValueMap.keySet());
                return new CaseWhenOrder(fieldDef, values, entityField.getSystemDataType(), isDescOrder);
            }
        }
        return simpleOrder;
    }

    /**
     * Returns true at the first entry whose key and label differ when compared as STRING; an empty
     * map gives false.
     */
    private static boolean isDifferentValuesLookupMap(Map<String, String> lookupMap) {
        for (Map.Entry<String, String> stringStringEntry : lookupMap.entrySet()) {
            if (!CommonUtils.isSame(stringStringEntry.getKey(), stringStringEntry.getValue(), SystemDataType.STRING)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The display-value sort keys come first and the original statements follow, so equal display
     * texts are ordered by their stored values. Without a display id the input list is returned as
     * it is.
     */
    public static List<OrderStatement> convertToDisplayValueOrderStatements(Integer displayId, EntityDescription entityDescription,
                                                                            List<OrderStatement> orderStatements) {
        if (displayId == null) {
            return orderStatements;
        }
        List<OrderStatement> orderStatementsByDisplayValue = replaceOrderStatementFieldToLookupDisplayField(displayId, entityDescription, orderStatements);
        orderStatementsByDisplayValue.addAll(orderStatements);
        return orderStatementsByDisplayValue;
    }

    public static List<OrderStatement> replaceOrderStatementFieldToLookupDisplayField(Integer displayId, EntityDescription entityDescription, List<OrderStatement> orderStatements) {
        if (displayId == null) {
            return orderStatements;
        }
        // The display description is read once and shared by every statement's rewrite.
        DisplayDescription displayDescription = CacheManager.getInstance().getDisplayDescription(displayId);
        return orderStatements.stream().map(orderStatement -> QueryBuilderHelper.replaceOrderFieldToLookupDisplayField(displayDescription, entityDescription, orderStatement)).collect(Collectors.toList());
    }

    /**
     * An empty target takes every statement, duplicates included. Otherwise each statement not
     * already equal to one in the target is appended; since added statements join the target,
     * later duplicates in the input are skipped too.
     */
    public static void addOrderStatements(List<OrderStatement> targetList, List<OrderStatement> addableStatements) {
        if (CommonUtils.isEmpty(targetList)) { //if target list is empty set it with addable positions
            targetList.addAll(addableStatements);
            return;
        }
        for (OrderStatement addableStatement : addableStatements) {
            if (!checkContains(targetList, addableStatement)) { //replaced ignore statement add it after natural ordering
                targetList.add(addableStatement);
            }
        }
    }

    /**
     * Membership is decided by OrderStatement.equals, so it depends on how each statement type
     * defines equality.
     */
    public static boolean checkContains(List<OrderStatement> targetList, OrderStatement statementItem) {
        if (targetList.isEmpty()) {
            return false;
        }

        for (OrderStatement orderStatement : targetList) {
            if (orderStatement.equals(statementItem)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Converts binding values to a single format
     *
     * @param values of IN condition binding list
     */
    public static List toTypedBingingArray(Collection<?> values, SystemDataType dataType) {
        // STRING values are turned into strings and case-normalized like lower()-wrapped columns;
        // other types are cast by CastUtils. Returns a raw List.
        if (SystemDataType.STRING == dataType) {
            return values.stream()
                    .map(v -> CommonUtils.toSystemCase(CastUtils.getStringValue(v)))
                    .collect(Collectors.toList());
        }
        return CastUtils.toTypedArray(values, dataType);
    }

    /**
     * For STRING the value must not be null, since toString() is called on it directly.
     */
    public static Object toTypedBindingValue(Object value, SystemDataType dataType) {
        if (SystemDataType.STRING.equals(dataType)) {
            return CommonUtils.toSystemCase(value.toString());
        }
        return CastUtils.toType(value, dataType);
    }

    /**
     * Null passes through, strings are case-normalized, and every other type is returned
     * unchanged.
     */
    public static Object normalizeBindingValue(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof String) {
            return CommonUtils.toSystemCase(value.toString());
        }
        return value;
    }

    /**
     * Every binding name gets an entry. Names with a SearchField are cast to its field type,
     * others keep their raw value, which is null when no value was supplied.
     */
    public static Map<String, Object> getSearchFieldBindingMap(Collection<String> bindingNames, Map<String, SearchField> searchFieldMap, Map<String, Object> searchFieldValues) {
        Map<String, Object> bindingMap = new HashMap<>();
        for (String bindingName : bindingNames) {
            SearchField searchField = searchFieldMap.get(bindingName);
            Object fieldValue = searchFieldValues.get(bindingName);
            if (searchField != null) {
                bindingMap.put(bindingName, CastUtils.toType(fieldValue, searchField.getFieldType()));
            } else {
                bindingMap.put(bindingName, fieldValue);
            }
        }
        return bindingMap;
    }

    /**
     * Builds "foreignKey->joined", the form split again by getJoinKeyFieldPairByLast.
     */
    public static String makeJoinChain(String foreignKeyField, String joinedField) {
        return foreignKeyField + "->" + joinedField;
    }

}
