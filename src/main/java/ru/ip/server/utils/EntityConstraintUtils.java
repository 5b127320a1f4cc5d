/*
 * Static helpers for entity constraints, each stored as one ENTITYCONSTRAINT header record plus
 * ENTITYCONSTRAINTENTRY rows that hold its fields in sortOrder. createEntityConstraint checks the
 * input, rejects duplicates through checkExists, inserts the header as inactive, writes the
 * entries and then activates the header only if the owning entity type is active. Duplicate-value
 * detection is built from one SQL text, getNonUniqueValuesQuery, which the listing, EXISTS and
 * throwing variants all reuse. Reads of constraint and entity metadata go through the CacheManager
 * descriptions, while writes and ad hoc lookups go through QueryUtils and EntityDTO.
 */
package ru.ip.server.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.FieldNameConstants;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.common.SystemDataType;
import ru.ip.server.database.sql.QueryBuilderHelper;
import ru.ip.server.database.sql.SQLUtils;
import ru.ip.server.database.table.ConstraintType;
import ru.ip.server.database.table.EntityConstraint;
import ru.ip.server.database.table.EntityConstraintDescription;
import ru.ip.server.database.table.single.EntityField;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.LocalizedValidationException;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.message.MessageType;

public class EntityConstraintUtils {

    private static final Log log = Log.getLogger(EntityConstraintUtils.class.getName());

    /**
     * Private constructor, so the class is used only through its static members.
     */
    private EntityConstraintUtils() {
    }

    /**
     * Returns null both for a null id and for an id whose record is empty or absent, so callers
     * cannot tell those two cases apart.
     */
    public static EntityConstraint getConstraintIfExists(Integer id) {
        if (id != null) {
            EntityDTO constraintDTO = QueryUtils.getRecordById(EntityNameConstants.ENTITYCONSTRAINT, id);
            if (!CommonUtils.isEmpty(constraintDTO)) {
                return new EntityConstraint(constraintDTO);
            }
        }
        return null;
    }

    /**
     * Walks the cached unique constraints of the entity's type in list order, builds a lookup on
     * that constraint's fields from the entity's own values, and returns the first constraint for
     * which a matching record already exists. Any exception is only logged and null is returned,
     * so null means either no conflict or a failed check.
     */
    public static EntityConstraint checkConstraintViolation(EntityDTO entity) {
        try {
            EntityConstraintDescription ecd
                    = CacheManager.getInstance().getEntityConstraintDescription(entity.getEntityTypeId());
            EntityConstraint ece;
            String query;
            for (Iterator<EntityConstraint> iterator = ecd.getUniqueConstraintList().iterator(); iterator.hasNext(); ) {
                ece = iterator.next();
                query = QueryBuilderHelper.getQuery(entity, ece.getFieldNames());
                if (QueryUtils.isExist(entity.getEntityTypeId(), query)) {
                    return ece;
                }
            }
        } catch (Exception e) {
            log.error("Unable to checkConstraintViolation for " + entity);
        }
        return null;
    }

    /**
     * Compares field lists as one comma-joined string in system case, so order matters: [code,
     * region] does not match a constraint on [region, code]. A null constraintType leaves the type
     * filter off, so a constraint of any type can match.
     */
    public static Boolean checkExists(Integer entityTypeId, ConstraintType constraintType, List<String> fieldNames) {
        StringBuilder sb = new StringBuilder();
        sb.append("entityTypeId=").append(entityTypeId);
        if (constraintType != null) {
            sb.append(" AND constraintType='").append(constraintType.getName()).append("'");
        }

        List<EntityDTO> entityConstraintList
                = QueryUtils.select()
                .from(EntityNameConstants.ENTITYCONSTRAINT)
                .where(sb.toString())
                .getRecordList();
        // Joined once outside the loop so that each stored constraint only needs its own join and
        // one string equality test.
        String fieldsToCompare = CommonUtils.toSystemCase(StringUtils.join(fieldNames, ","));
        for (EntityDTO entityConstraintDTO : entityConstraintList) {
            EntityConstraint ec = new EntityConstraint(entityConstraintDTO);
            String constraintFields = CommonUtils.toSystemCase(StringUtils.join(ec.getFieldNames(), ","));
            if (fieldsToCompare.equals(constraintFields)) {
                return true;
            }
        }
        return false;
    }

    public static Boolean checkExists(Integer entityTypeId, ConstraintType constraintType, String fieldName) {
        return checkExists(entityTypeId, constraintType, Collections.singletonList(fieldName));
    }

    /**
     * Single-field check with no type filter, so an INDEX or a UNIQUE constraint on the field both
     * count.
     */
    public static Boolean checkExists(Integer entityTypeId, String fieldName) {
        return checkExists(entityTypeId, null, fieldName);
    }

    /**
     * Setting the skipEntityValidation context variable to true turns the check off completely.
     * Otherwise the duplicate value combinations are read from the table, and the exception
     * carries the table name, the count, an optional value list and the SQL, so the duplicates can
     * be looked up by hand.
     */
    public static void checkUniqueOrThrowException(EntityDescription eDescription, List<String> fieldNames) {
        if (ContextUtils.getBooleanEnvVar("skipEntityValidation", false)) {
            return;
        }
        String checkDuplicatesQuery = getNonUniqueValuesQuery(eDescription, fieldNames);
        List<String> duplicateValues = getNonUniqueValues(eDescription, fieldNames);
        if (CommonUtils.isEmpty(duplicateValues)) {
            return;
        }
        // The values are listed one per line in quotes only when there are fewer than 20 of them.
        // With 20 or more, the description is empty and only the count is reported.
        String duplicateValuesDescription =
            duplicateValues.size() < 20 ? ":\n'" + StringUtils.join(duplicateValues, "'\n'") + "'" : "";
        throw new LocalizedValidationException("EntityConstraintUtils.fieldWithNonUniqueValues",
            eDescription.getSqlTableMain(), duplicateValues.size(), duplicateValuesDescription,
            checkDuplicatesQuery);
    }

    /**
     * Each logical field name is resolved through the description, which throws for an unknown
     * field, and mapped to its SQL column. For columns CODE and REGION the result is "select
     * concat(CODE, '-', REGION) FROM <table> GROUP BY CODE, REGION HAVING COUNT(1)>1". Each row is
     * one repeated value combination joined with '-'.
     */
    public static String getNonUniqueValuesQuery(EntityDescription entityDescription, List<String> fieldNames) {
        List<String> sqlFieldNames =
            fieldNames
                .stream()
                .map(entityDescription::getEntityFieldOrThrowException)
                .map(EntityField::getSqlFieldName)
                .collect(Collectors.toList());
        return "select concat(" + StringUtils.join(sqlFieldNames, ", '-', ") + ") FROM "
            + entityDescription.getSqlFullTableName(0) + " GROUP BY " + StringUtils.join(sqlFieldNames, ", ")
            + " HAVING COUNT(1)>1";
    }

    /**
     * Wraps the duplicate query in EXISTS, so the database returns one boolean instead of every
     * duplicate row.
     */
    public static String getNonUniqueValuesExistsQuery(EntityDescription entityDescription, List<String> fieldNames) {
        return "SELECT EXISTS (" + getNonUniqueValuesQuery(entityDescription, fieldNames) + ")";
    }

    public static List<String> getNonUniqueValues(EntityDescription entityDescription, List<String> fieldNames) {
        return QueryUtils.selectSql(getNonUniqueValuesQuery(entityDescription, fieldNames)).getStringList();
    }

    /**
     * The single EXISTS value is converted with CastUtils.getBooleanValue, so true means at least
     * one duplicated combination exists.
     */
    public static boolean checkNonUniqueValues(EntityDescription entityDescription, List<String> fieldNames) {
        return CastUtils.getBooleanValue(QueryUtils
            .selectSql(getNonUniqueValuesExistsQuery(entityDescription, fieldNames))
            .getSingleObject());
    }

    /**
     * Same as the two-argument check, but it passes the timeout to the query so a scan over a
     * large table can be cut off.
     */
    public static boolean checkNonUniqueValues(EntityDescription entityDescription,
                                               List<String> fieldNames,
                                               int queryTimeoutSeconds) {
        return CastUtils.getBooleanValue(QueryUtils
            .selectSql(getNonUniqueValuesExistsQuery(entityDescription, fieldNames))
            .timeout(queryTimeoutSeconds)
            .getSingleObject());
    }

    /**
     * Creates a constraint and returns the new header id, or null when checkExists already finds
     * one with the same type and field list in the same order. An empty or null field list is
     * rejected before any query runs.
     */
    public static Integer createEntityConstraint(Integer entityTypeId,
                                                 ConstraintType constraintType,
                                                 List<String> fieldNames,
                                                 Boolean isReconsiliationConstraint) {
        if (fieldNames == null || fieldNames.isEmpty()) {
            throw new IllegalArgumentException("Constraint fields is null");
        }
        if (checkExists(entityTypeId, constraintType, fieldNames)) {
            log.info(constraintType.name() + " constraint for " + entityTypeId + " with fields " + fieldNames
                    + " already exists!");
            return null;
        }

        // check logical fields
        String illegalFieldsQuery
            = "entityTypeId=:_et_id and fieldName in (:_field_names)"
                + " and (isArray=1 or sqlFieldName is null or fieldType in (:_f_types))";
        int illegalFieldsCnt = QueryUtils.select().from(EntityNameConstants.ENTITYFIELD)
                .where(illegalFieldsQuery)
                .bind("_et_id", entityTypeId)
                .bind("_field_names", fieldNames)
                .bind("_f_types", UNSUPPORTED_DATA_TYPES.stream()
                        .map(t -> CommonUtils.toSystemCase(t.getDataType())).collect(Collectors.toList()))
                .getCount();
        if (illegalFieldsCnt > 0) {
            throw new IllegalArgumentException("Все индексируемые поля должны быть физическими. "
                    + "Одно из переданных в индекс полей является вычисляемым или массивом");
        }

        // The reconciliation flag is kept only for UNIQUE constraints, and null is treated as
        // false, so an INDEX can never be marked as the reconciliation key.
        if (isReconsiliationConstraint == null || constraintType != ConstraintType.UNIQUE) {
            isReconsiliationConstraint = false;
        }

        EntityDTO eType = QueryUtils.getRecordById(EntityNameConstants.ENTITYTYPE, entityTypeId);
        Integer workspaceId = eType.getAsInteger(FieldNameConstants.WORKSPACE_ID);
        String constraintName = getConstraintShortName(eType.getAsString(FieldNameConstants.SHORT_NAME), constraintType, fieldNames);
        // The header is written inactive and switched on only after every entry row is inserted,
        // so the code here never activates a constraint that still lacks its fields.
        EntityDTO entityConstraint = new EntityDTO(EntityNameConstants.ENTITYCONSTRAINT);
        entityConstraint.set(FieldNameConstants.IS_ACTIVE, false);
        entityConstraint.set("entityTypeId", entityTypeId);
        entityConstraint.set("constraintType", constraintType.name());
        entityConstraint.set(FieldNameConstants.DISPLAY_NAME, constraintName);
        entityConstraint.set(FieldNameConstants.SHORT_NAME, constraintName);
        entityConstraint.set("ISBASELOGIC", true);
        entityConstraint.set("ISRECONSILIATIONUNIQUECONSTRAINT", isReconsiliationConstraint);
        entityConstraint.set(FieldNameConstants.WORKSPACE_ID, workspaceId);
        entityConstraint.doInsert();

        // The key is read after doInsert, which is where the record receives it, and it links each
        // entry row to this header.
        Integer entityConstraintId = entityConstraint.getKeyValue();

        // sortOrder is 1-based and follows the caller's list order: the field at index 0 gets
        // sortOrder 1. getFields later returns the fields in this order.
        for (int pos = 0; pos < fieldNames.size(); pos++) {
            String fieldName = CommonUtils.toSystemCase(fieldNames.get(pos));
            createEntityConstraintEntry(entityConstraintId, entityTypeId, fieldName, pos + 1, workspaceId);
        }
        // A constraint on an inactive entity type stays inactive;
        // activateEntityConstraintByEntityTypeId can switch it on later.
        if (eType.isActive()) {
            entityConstraint.set(FieldNameConstants.IS_ACTIVE, true);
            entityConstraint.doUpdate();
        }
        return entityConstraintId;
    }

    /**
     * Entry rows are marked isBaseLogic false, while the header written by createEntityConstraint
     * is marked ISBASELOGIC true.
     */
    private static void createEntityConstraintEntry(Integer entityConstraintId, Integer entityTypeId, String fieldName, Integer position, Integer workspaceId) {
        EntityDTO entityConstraintEntry = new EntityDTO(EntityNameConstants.ENTITYCONSTRAINTENTRY);
        entityConstraintEntry.set("entityTypeId", entityTypeId);
        entityConstraintEntry.set("entityConstraintId", entityConstraintId);
        entityConstraintEntry.set("sortOrder", position);
        entityConstraintEntry.set("fieldName", CommonUtils.toSystemCase(fieldName));
        entityConstraintEntry.set("isBaseLogic", false);
        entityConstraintEntry.set(FieldNameConstants.WORKSPACE_ID, workspaceId);
        entityConstraintEntry.doInsert();
    }

    /**
     * Accepts a comma-separated list: "code,region" becomes [code, region]. No trimming is done,
     * so "code, region" yields the name " region", which must then match a field as written.
     */
    public static Integer createEntityConstraint(Integer entityTypeId,
                                                 ConstraintType constraintType,
                                                 String fieldName,
                                                 Boolean isReconsiliationConstraint) {
        if (CommonUtils.isEmpty(fieldName)) {
            throw new IllegalArgumentException("fieldName is NULL");
        }
        return createEntityConstraint(entityTypeId, constraintType, Arrays.asList(fieldName.split(",")), isReconsiliationConstraint);
    }

    /**
     * Shorthand for a non-reconciliation INDEX constraint.
     */
    public static Integer createEntityConstraint(Integer entityTypeId, String fieldName) {
        return createEntityConstraint(entityTypeId, ConstraintType.INDEX, fieldName, false);
    }

    public static String getConstraintShortName(String entityShortName, ConstraintType constraintType, List<String> fieldNames) {
        return getConstraintShortName(entityShortName, constraintType.name(), fieldNames);
    }

    /**
     * Example: entity "client", type UNIQUE and fields [code, region] give
     * "client-UNIQUE-code-region", then converted to system case. It is used as both the display
     * name and the short name.
     */
    public static String getConstraintShortName(String entityShortName, String constraintType, List<String> fieldNames) {
        return CommonUtils.toSystemCase(entityShortName + "-" + constraintType + "-" + StringUtils.join(fieldNames, "-"));
    }

    /**
     * Only active entries are returned, sorted by sortOrder, which is the order they had at
     * creation.
     */
    public static List<String> getFields(Integer entityConstraintId) {
        return QueryUtils.select("fieldName")
                .from(EntityNameConstants.ENTITYCONSTRAINTENTRY)
                .where("isActive=1 and entityConstraintId=:ecid")
                .bind("ecid", entityConstraintId)
                .orderBy("sortOrder")
                .getStringList();
    }

    /**
     * The id is concatenated into the filter text, so a null id produces the condition
     * "entityConstraintId=null".
     */
    public static Boolean hasFields(Integer entityConstraintId) {
        return QueryUtils.isExist(EntityNameConstants.ENTITYCONSTRAINTENTRY, "isActive=1 and entityConstraintId=" + entityConstraintId);
    }

    /**
     * Enables every inactive constraint of the type one by one. A failure on one record is
     * reported by enableEntityConstraint and does not stop the loop.
     */
    public static void activateEntityConstraintByEntityTypeId(Integer entityTypeId) {
        List<EntityDTO> entityConstraintList = QueryUtils.select().from(EntityNameConstants.ENTITYCONSTRAINT)
                .where("isActive=0 and entityTypeId=:etypeid").bind("etypeid", entityTypeId).getRecordList();
        for (EntityDTO entityConstraint : entityConstraintList) {
            enableEntityConstraint(entityConstraint);
        }
    }

    /**
     * Does nothing unless the DTO is non-empty and is an ENTITYCONSTRAINT record. A failed update
     * is logged and shown to the user as an error message instead of being rethrown.
     */
    public static void disableEntityConstraint(EntityDTO entityConstraintDTO) {
        if (CommonUtils.isEmpty(entityConstraintDTO) || !CommonUtils.isSame(EntityNameConstants.ENTITYCONSTRAINT,
                entityConstraintDTO.getEntityTypeId())) {
            return;
        }
        try {
            if (entityConstraintDTO.isActive()) {
                entityConstraintDTO.set(FieldNameConstants.IS_ACTIVE, false);
                entityConstraintDTO.doUpdate();
            }
        } catch (Exception e) {
            String message = "Ошибка при деактивации индекса " + entityConstraintDTO.getAsString(FieldNameConstants.DISPLAY_NAME)
                    + ":" + ExceptionUtils.getCauseMessage(e);
            log.error(message, e);
            ContextUtils.addMessage(message, MessageType.ERROR);
        }
    }

    /**
     * Mirror of disableEntityConstraint. It writes only when the record is currently inactive, and
     * it reports errors the same way without throwing.
     */
    public static void enableEntityConstraint(EntityDTO entityConstraintDTO) {
        if (CommonUtils.isEmpty(entityConstraintDTO) || !CommonUtils.isSame(EntityNameConstants.ENTITYCONSTRAINT,
                entityConstraintDTO.getEntityTypeId())) {
            return;
        }
        try {
            if (!entityConstraintDTO.isActive()) {
                entityConstraintDTO.set(FieldNameConstants.IS_ACTIVE, true);
                entityConstraintDTO.doUpdate();
            }
        } catch (Exception e) {
            String message = "Ошибка при активации индекса " + entityConstraintDTO.getAsString(FieldNameConstants.DISPLAY_NAME)
                    + ":" + ExceptionUtils.getCauseMessage(e);
            log.error(message, e);
            ContextUtils.addMessage(message, MessageType.ERROR);
        }
    }

    /**
     * возвращает алтернативные ключи таблицы для процедуры сведений. Явное указание алтернативного ключа
     * не обязательно, если в таблице есть поле SHORTNAME
     */
    public static List<String> getReconciliationFields(Integer entityTypeId) {
        // Order of preference: the fields of an explicit reconciliation constraint, then
        // SHORT_NAME if the entity has that field, else an empty mutable list.
        EntityConstraintDescription entityConstraintDescription
                = CacheManager.getInstance().getEntityConstraintDescription(entityTypeId);
        EntityConstraint reconciliationConstraint = entityConstraintDescription.getReconciliationConstraint();
        if (reconciliationConstraint != null) {
            return reconciliationConstraint.getFieldNames();
        }
        EntityDescription eDescription = CacheManager.getInstance().getEntityDescription(entityTypeId);
        if (eDescription.hasField(FieldNameConstants.SHORT_NAME)) {
            return Collections.singletonList(FieldNameConstants.SHORT_NAME);
        }
        return new ArrayList<>();
    }

    /**
     * возвращает алтернативные ключи таблицы для процедуры сведений. Явное указание алтернативного ключа
     * не обязательно, если в таблице есть поле SHORTNAME
     *
     * @param tableName
     *            - имя таблицы
     */
    public static List<String> getReconciliationFields(String tableName) {
        // The table name is resolved to an entity type id within the current context workspace.
        return getReconciliationFields(
                CacheManager.getInstance().getEntityTypeId(ContextUtils.getWorkspaceId(), tableName));
    }

    public static List<String> getSingleUniqueFields(Integer entityTypeId) {
        EntityDescription eDescription = CacheManager.getInstance().getEntityDescription(entityTypeId);
        return getSingleUniqueFields(eDescription);
    }

    public static List<String> getSingleUniqueFields(String tableName) {
        EntityDescription eDescription = CacheManager.getInstance().getEntityDescription(tableName);
        return getSingleUniqueFields(eDescription);
    }

    /**
     * The base list is mutable, and two system tables get an extra field added: tablename for
     * ENTITYTYPE and viewname for Display, matched case-insensitively.
     */
    public static List<String> getSingleUniqueFields(EntityDescription eDescription) {
        List<String> resList = getBaseSingleUniqueFields(eDescription);
        if ("ENTITYTYPE".equalsIgnoreCase(eDescription.getTableName())) {
            resList.add("tablename");
        } else if ("Display".equalsIgnoreCase(eDescription.getTableName())) {
            resList.add("viewname");
        }
        return resList;
    }

    public static List<String> getBaseSingleUniqueFields(EntityDescription eDescription) {
        // Selects the ids of active UNIQUE constraints of the type that have exactly one active
        // entry, so each one makes a single field unique by itself. The type name is compared in
        // lower case on both sides.
        String ecIdSql = "select ece.entityconstraint_id from system.ipentityconstraintentry ece "
                + "join system.ipentityconstraint ec on ec.entityconstraint_id = ece.entityconstraint_id "
                + "where lower(ec.constraint_type)=lower('" + ConstraintType.UNIQUE.getName()
                + "') and ec.entitytype_id=:entitytypeid and ec.is_active=1 and ece.is_active=1 "
                + "group by ece.entityconstraint_id having count(1)=1";
        List<Integer> ecIds = QueryUtils.selectSql(ecIdSql).bind("entitytypeid", eDescription.getEntityTypeId())
                .getIntegerList();
        List<String> resList = new ArrayList<>();
        // The key field, when there is one, comes first in the result.
        if (eDescription.getKeyFieldName() != null) {
            resList.add(CommonUtils.toSystemCase(eDescription.getKeyFieldName()));
        }
        // Loads the field names of the selected single-field constraints and converts each one to
        // system case, like the key field above.
        List<String> fList
                = QueryUtils.select("fieldName").from(EntityNameConstants.ENTITYCONSTRAINTENTRY)
                .where(SQLUtils.in("entityconstraint_id", ecIds, Integer.class)).getStringList();
        fList.forEach(fName -> resList.add(CommonUtils.toSystemCase(fName)));
        return resList;
    }

    @Deprecated
    public static String getSingleUniqueFieldsQuery(Integer entityTypeId) {
        EntityDescription eDescription = CacheManager.getInstance().getEntityDescription(entityTypeId);
        return getSingleUniqueFieldsQuery(eDescription);
    }

    public static String getSingleUniqueFieldsQuery(String tableName) {
        EntityDescription eDescription = CacheManager.getInstance().getEntityDescription(tableName);
        return getSingleUniqueFieldsQuery(eDescription);
    }

    /**
     * Builds a filter, not a full query: "entityTypeId=<id> and fieldName in (...)" over the
     * single-field unique fields, including the key field and the extra fields for system tables.
     */
    public static String getSingleUniqueFieldsQuery(EntityDescription eDescription) {
        List<String> uFields = getSingleUniqueFields(eDescription);
        return "entityTypeId=" + eDescription.getEntityTypeId() + " and "
                + SQLUtils.in("fieldName", uFields, String.class);
    }

    /**
     * Field types that createEntityConstraint refuses to index. They are converted to system case
     * before being bound into the field check.
     */
    private static final List<SystemDataType> UNSUPPORTED_DATA_TYPES
        = Stream.of(SystemDataType.VIRTUAL, SystemDataType.TEXT).collect(Collectors.toList());

}
