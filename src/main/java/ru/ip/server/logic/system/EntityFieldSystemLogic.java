/*
 * Runs the insert, update and delete hooks for ENTITYFIELD records, the ones that describe fields
 * of entity types. Before a record is saved, the hooks rewrite the EntityDTO in place. They derive
 * the field type from its field format, then pick where the value lives: a pooled column in the
 * main or attribute table, an array table, a query column, or nowhere for calculated, linked and
 * virtual fields. They then validate the defaults, the formats and the uniqueness of the SQL name,
 * and throw to reject the change. The after-hooks use the derived values to reload the Hibernate
 * session factory, recreate views, and refresh search fields, display settings and forms. On
 * delete they clear or drop the stored data. The class holds no mutable state of its own, so
 * everything passes through the DTOs.
 */
package ru.ip.server.logic.system;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;

import ru.ip.server.Constants;
import ru.ip.server.EntityNameConstants;
import ru.ip.server.FieldNameConstants;
import ru.ip.server.SQLConstants;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.common.SystemDataType;
import ru.ip.server.database.DatabaseInfo;
import ru.ip.server.database.HibernateUtil;
import ru.ip.server.database.sql.DDLEngine;
import ru.ip.server.database.table.single.Workspace;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.datasource.SourceType;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.LocalizedValidationException;
import ru.ip.server.exception.ServerException;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.localization.LocalizationUtils;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.audit.HistoryUtils;
import ru.ip.server.logic.fieldformat.FieldFormat;
import ru.ip.server.logic.fieldformat.FieldStyle;
import ru.ip.server.logic.message.MessageType;
import ru.ip.server.logic.rule.Rule;
import ru.ip.server.logic.rule.RuleType;
import ru.ip.server.logic.rule.mandatory_fields.MandatoryFieldsRule;
import ru.ip.server.logic.workflow.Workflow;
import ru.ip.server.support.ExceptionalTableUtils;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.DisplayUtils;
import ru.ip.server.utils.EntityTypeUtils;
import ru.ip.server.utils.FieldFormatUtils;
import ru.ip.server.utils.FormUtils;
import ru.ip.server.utils.FormUtils2;
import ru.ip.server.utils.QueryUtils;
import ru.ip.server.utils.SearchFieldUtils;
import ru.ip.server.utils.ValidationUtils;

@SystemTableName(name = "ENTITYFIELD")
public class EntityFieldSystemLogic implements SystemLogicInterface {
    /**
     * Attribute names of ENTITYFIELD records, used as keys for every EntityDTO get and set in this
     * class and public for other code to use.
     */
    public static final String ENTITY_FIELD_ID_FIELD = "entityFieldId";
    public static final String ENTITY_TYPE_ID_FIELD = "entityTypeId";
    public static final String FIELD_NAME_FIELD = "fieldName";
    public static final String SQL_BATCH_FIELD = "sqlBatch";
    public static final String SQL_TABLE_NAME_FIELD = "sqlTableName";
    public static final String SQL_FIELD_NAME_FIELD = "sqlFieldName";
    public static final String FIELD_FORMAT_ID_FIELD = "fieldFormatId";
    public static final String SEARCH_FIELD_FORMAT_ID_FIELD = "searchFieldFormatId";
    public static final String FIELD_TYPE_FIELD = "fieldType";
    public static final String IS_VISIBLE_FIELD = "isVisible";
    public static final String IS_VIRTUAL_FIELD = "isVirtual";
    public static final String IS_ARRAY_FIELD = "isArray";
    public static final String IS_INDEXED_FIELD = "isIndexed";
    public static final String IS_READ_ONLY_FIELD = "isReadOnly";
    public static final String IS_AUDIT_ON_FIELD = "isAuditOn";
    public static final String IS_SEARCHABLE = "isSearchable";
    public static final String IS_REQUIRED = "isRequired";
    public static final String IS_IN_LIST = "isInList";
    public static final String DEFAULT_VALUE_FIELD = "defaultValue";
    public static final String CALCULATION_DEFINITION_FIELD = "calculationDefinition";
    public static final String LINK_DEFINITION_FIELD = "linkDefinition";
    public static final String DEFAULT_GROUP_FIELD = "defaultGroup";

    /**
     * beforeUpdate copies these five attributes back from the old record, so an update cannot move
     * a field to another table, column or batch, or switch it between array and virtual storage.
     */
    public static final List<String> IMMUTABLE_FIELDS = Collections.unmodifiableList(
            Arrays.asList(SQL_BATCH_FIELD, SQL_TABLE_NAME_FIELD, SQL_FIELD_NAME_FIELD,
                    IS_ARRAY_FIELD, IS_VIRTUAL_FIELD));

    private static final Log log = Log.getLogger(EntityFieldSystemLogic.class.getName());

    /**
     * Format arguments in order: the display name, the numeric record id, the internal field name,
     * and the comma-joined ids of the blocking rules.
     */
    private static final String MANDATORY_FIELDS_RULES_VALIDATION_MESSAGE = "Поле '%s' с id '%d' и внутренним именем '%s', " +
            "используется в правилах типа 'Задать обязательность полей', Правила: [%s]. " +
            "Сначала уберите поле из правил в которых оно используется.";

    /**
     * Format arguments: the numeric key of the search field format, then its display name.
     */
    private static final String SEARCH_FF_CONTAINS_RECORD = "Нельзя использовать формат поля как формат поля поиска поиска, " +
            "если он использует переменную 'record' в поле 'Запрос'. " +
            "Поменяйте формат поля поиска на другой, или измените запрос в формате поля " +
            "[%d->%s]";

    /**
     * Order matters here. The link definition may replace the format id. The format then fixes the
     * field type. Defaults come next, then a single storage branch, then the normalized name,
     * short name and workspace are written. Validation runs last because it reads the derived SQL
     * location and formats.
     */
    @Override
    public void beforeInsert(EntityDTO fieldDTO) {
        // Loads the owning entity type once. Its data source type picks the storage branch and its
        // workspace and table name feed the short name.
        EntityDTO entityType = QueryUtils.getRecordById(EntityNameConstants.ENTITYTYPE,
                fieldDTO.getAsInteger(ENTITY_TYPE_ID_FIELD));
        SourceType dsType = SourceType.fromString(entityType.getAsString(
                "dsType"));

        String linkDefinition = fieldDTO.getAsString(LINK_DEFINITION_FIELD);
        String calculationDefinition = fieldDTO.getAsString(CALCULATION_DEFINITION_FIELD);

        // Runs before the format id is read below, because setLinkedFieldProperties overwrites
        // fieldFormatId with the linked field's format.
        if (!CommonUtils.isEmpty(linkDefinition)) {
            setLinkedFieldProperties(fieldDTO);
        }

        // Throws when the format id is null or unknown. Otherwise it writes fieldType from the
        // format, so the type read next always comes from the format, not from the caller.
        setDataTypeByFieldFormat(fieldDTO, fieldDTO.getAsInteger(FIELD_FORMAT_ID_FIELD));

        SystemDataType systemDataType = SystemDataType.fromString(fieldDTO.getAsString(FIELD_TYPE_FIELD));

        // Normalization can strip every character. The emptiness test uses the normalized value,
        // while the 'id' test below compares the raw input without regard to case.
        String fieldName = EntityTypeUtils.normalizeFieldName(fieldDTO.getAsString(EntityFieldSystemLogic.FIELD_NAME_FIELD));

        if (fieldName == null || fieldName.isEmpty()) {
            throw new IllegalArgumentException("Внутреннее имя поля не может быть пустым " +
                    "(допускаются только латинские буквы, цифры и знак подчеркивания).");
        } else if ("id".equalsIgnoreCase(fieldDTO.getAsString(EntityFieldSystemLogic.FIELD_NAME_FIELD))) {
            throw new ValidationException("Внутренне имя поля не может быть равно 'id' для полей типа " + systemDataType +
                    " или таблиц c типом источника данных отличных от " + SourceType.TABLE);
        }

        fieldDTO.setIfEmpty(FieldNameConstants.DISPLAY_NAME, CommonUtils.camelCaseToCaption(fieldDTO.getAsString(FIELD_NAME_FIELD)));
        fieldDTO.setIfEmpty(FieldNameConstants.IS_ACTIVE, true);
        fieldDTO.setIfEmpty(IS_VISIBLE_FIELD, true);
        fieldDTO.setIfEmpty(IS_VIRTUAL_FIELD, false);
        fieldDTO.setIfEmpty(IS_READ_ONLY_FIELD, false);
        fieldDTO.setIfEmpty(IS_SEARCHABLE, false);
        fieldDTO.setIfEmpty(IS_REQUIRED, false);
        fieldDTO.setIfEmpty(IS_AUDIT_ON_FIELD, false);
        fieldDTO.setIfEmpty(IS_INDEXED_FIELD, false);
        fieldDTO.setIfEmpty(IS_ARRAY_FIELD, false);
        fieldDTO.setIfEmpty(IS_IN_LIST, true);
        // The default group comes from localization, so new fields land in the details overview
        // section unless the caller chose one.
        fieldDTO.setIfEmpty(DEFAULT_GROUP_FIELD, LocalizationUtils.getDetailsOverviewSectionName());
        // setDataTypeByFieldFormat has already rejected a null format id. So defaulting the search
        // format to the main format gives validateSearchFieldFormat and validateEntityField a
        // value to check when none was given.
        fieldDTO.setIfEmpty(SEARCH_FIELD_FORMAT_ID_FIELD, fieldDTO.getAsInteger(FIELD_FORMAT_ID_FIELD));

        // Only one branch applies, in this precedence: array, then linked or calculated, then
        // VIRTUAL type, then real storage. For example, an array field that also has a calculation
        // definition gets array storage, and the calculation setter is not called.
        if (fieldDTO.getAsBooleanNullSub(IS_ARRAY_FIELD, false)) {
            setArrayFieldProperties(fieldDTO, systemDataType, dsType);
        } else if (!CommonUtils.isEmpty(linkDefinition) || !CommonUtils.isEmpty(calculationDefinition)) {
            setCalculatedFieldProperties(fieldDTO);
        } else if (systemDataType == SystemDataType.VIRTUAL) {
            setVirtualFieldProperties(fieldDTO);
        } else {
            // Storage-backed fields are marked non-virtual explicitly, so a caller-supplied
            // virtual flag cannot survive on a field that gets a column.
            fieldDTO.set(EntityFieldSystemLogic.IS_VIRTUAL_FIELD, false);

            // TABLE sources get an allocated column and a main or attribute table. QUERY sources
            // map straight to a result column of the same name. Any other source type leaves the
            // SQL attributes as supplied.
            if ((dsType == SourceType.TABLE)) {
                setPhysicalTableFieldProperties(fieldDTO, entityType);
            } else if (dsType == SourceType.QUERY) {
                setQueryTableFieldProperties(fieldDTO);
            }
        }


        // The stored name is the normalized one in system case. The short name is built from the
        // same normalized value, so the two stay consistent.
        fieldDTO.set(EntityFieldSystemLogic.FIELD_NAME_FIELD, CommonUtils.toSystemCase(fieldName));
        fieldDTO.set(FieldNameConstants.SHORT_NAME, EntityTypeUtils.makeEntityFieldShortName(entityType.getAsInteger(FieldNameConstants.WORKSPACE_ID),
                entityType.getAsString("tableName"), fieldName));
        fieldDTO.set(FieldNameConstants.WORKSPACE_ID, entityType.getAsInteger(FieldNameConstants.WORKSPACE_ID));

        // The validations run only after all derivation, since validateEntityField checks the
        // final sqlBatch and sqlFieldName pair, and validateSearchFieldFormat may still swap the
        // search format id.
        validateDefaultValue(fieldDTO);
        validateSearchFieldFormat(fieldDTO);
        validateEntityField(fieldDTO);

        EntityTypeUtils.alterSystemTableAddField(fieldDTO, null, null);
    }

    @Override
    public void afterInsert(EntityDTO fieldDTO) {
        EntityDTO entityType = QueryUtils.getRecordById(EntityNameConstants.ENTITYTYPE,
                fieldDTO.getAsInteger(EntityFieldSystemLogic.ENTITY_TYPE_ID_FIELD));

        if (fieldDTO.isActive() && entityType.isActive()) {
            if (fieldDTO.getAsBooleanNullSub(EntityFieldSystemLogic.IS_SEARCHABLE, false)) {
                SearchFieldUtils.createSearchFieldByEntityField(fieldDTO);
            }

            Workspace workspace = CacheManager.getInstance().getWorkspace(entityType.getAsInteger(FieldNameConstants.WORKSPACE_ID));
            SourceType dsType = SourceType.fromString(
                    entityType.getAsString("dsType"));

            // Passing null as the old record makes reloadDataBaseState treat the field as new. For
            // a non-virtual field on an existing TABLE source, that triggers both a session
            // factory reload and a view rebuild.
            reloadDataBaseState(fieldDTO, null, workspace, entityType, dsType);

            FormUtils.updateDefaultDisplayForms(entityType.getKeyValue());
        }
    }


    @Override
    public void beforeUpdate(EntityDTO fieldDTO, EntityDTO oldRecord) {
        // Runs first so that the checks below see the stored location. The calculated-field and
        // query-source steps later in this method can still overwrite sqlBatch, sqlTableName and
        // sqlFieldName.
        IMMUTABLE_FIELDS.forEach(fieldName -> fieldDTO.set(fieldName, oldRecord.get(fieldName)));

        ValidationUtils.validateNotEmpty(fieldDTO.getAsString(FIELD_NAME_FIELD),
                "Системное имя поля не задано.");

        EntityDTO entityType = QueryUtils.getRecordById(EntityNameConstants.ENTITYTYPE,
                fieldDTO.getAsInteger(ENTITY_TYPE_ID_FIELD));

        if (CommonUtils.isEmpty(entityType)) {
            throw new IllegalArgumentException("EntityType with id: " + fieldDTO.getAsInteger(ENTITY_TYPE_ID_FIELD) + " not found!");
        }

        SourceType sourceType = SourceType.fromString(entityType.getAsString("dsType"));

        // The key-field test uses the old name. For example, if pkFieldName is "orderId" and the
        // stored name is "ORDERID", the field counts as the key even when the update tries to
        // rename it.
        boolean isKeyField = oldRecord.getAsString(EntityFieldSystemLogic.FIELD_NAME_FIELD)
                .equalsIgnoreCase(entityType.getAsString("pkFieldName"));

        if (isKeyField) {
            // Only the active-to-inactive transition is refused, so a key field that is already
            // inactive can be saved inactive again.
            if (!fieldDTO.isActive() && oldRecord.isActive()) {
                throw new ValidationException("Деактивация ключевого поля запрещена");
            }

            // The comparison ignores case, so changing only the letter case of a key field's name
            // is allowed.
            if (!fieldDTO.getAsString(FIELD_NAME_FIELD).equalsIgnoreCase(oldRecord.getAsString(FIELD_NAME_FIELD))) {
                throw new ValidationException("Переименование ключевого поля запрещено");
            }
        }

        fieldDTO.set(FieldNameConstants.WORKSPACE_ID, entityType.getAsInteger(FieldNameConstants.WORKSPACE_ID));

        if (!fieldDTO.isFieldEmpty(LINK_DEFINITION_FIELD) || !fieldDTO.isFieldEmpty(CALCULATION_DEFINITION_FIELD)) {
            setCalculatedFieldProperties(fieldDTO);
        }

        // VIRTUAL fields are forced out of list views on every update, even if the caller set
        // isInList.
        if (SystemDataType.fromString(fieldDTO.getAsString(FIELD_TYPE_FIELD)).equals(SystemDataType.VIRTUAL)) {
            fieldDTO.set(EntityFieldSystemLogic.IS_IN_LIST, false);
        }

        // For query sources the SQL column always follows the current field name, so a rename also
        // renames the column the query is read from.
        if (SourceType.QUERY == sourceType) {
            setQueryTableFieldProperties(fieldDTO);
        }

        validateEntityField(fieldDTO);

        validateDefaultValue(fieldDTO);
        validateSearchFieldFormat(fieldDTO);

        // The update path passes false, so rule usage is checked only when this update deactivates
        // or renames the field.
        checkMandatoryFieldsRuleUsages(fieldDTO, oldRecord, false);

        EntityTypeUtils.alterSystemTableAddField(fieldDTO, null, null);
    }

    @Override
    public void afterUpdate(EntityDTO fieldDTO, EntityDTO oldRecord) {
        EntityDTO entityType = QueryUtils.select()
                .from(EntityNameConstants.ENTITYTYPE)
                .whereId(fieldDTO.getAsInteger(ENTITY_TYPE_ID_FIELD))
                .getRecord();

        if (CommonUtils.isEmpty(entityType)) {
            throw new IllegalArgumentException("EntityType with id: " + fieldDTO.getAsInteger(ENTITY_TYPE_ID_FIELD) + " not found!");
        }

        Workspace workspace = CacheManager.getInstance().getWorkspace(entityType.getAsInteger(FieldNameConstants.WORKSPACE_ID));


        if (entityType.isActive()) {
            SourceType dsType = SourceType.fromString(
                    entityType.getAsString("dsType"));

            // A failure while refreshing the default forms is logged and swallowed, so the schema
            // reload and the search field creation below still run.
            try {
                FormUtils.updateDefaultDisplayForms(entityType.getAsInteger(ENTITY_TYPE_ID_FIELD));
            } catch (Exception e) {
                log.error("Failed to updateDefaultDisplayForms", e);
            }

            // With a real old record, the session factory is reloaded on a rename or an activity
            // change, and the view is rebuilt only on an activity change.
            reloadDataBaseState(fieldDTO, oldRecord, workspace, entityType, dsType);

            if (fieldDTO.getAsBooleanNullSub(EntityFieldSystemLogic.IS_SEARCHABLE, false)) {
                SearchFieldUtils.createSearchFieldByEntityField(fieldDTO);
            }
        }
        checkForDisplaySettings(fieldDTO, oldRecord, entityType.getKeyValue());


        FormUtils2.updateForms(entityType.getKeyValue());
    }

    /**
     * The && binds tighter than ||, so this fires when the field went from active to inactive, or
     * when its name changed. The entry is removed under the old name, since that is what the
     * display settings still hold.
     */
    private void checkForDisplaySettings(EntityDTO fieldDTO, EntityDTO oldRecord, Integer entityTypeId) {
        if (!fieldDTO.isActive() && oldRecord.isActive() ||
                !CommonUtils.isSame(fieldDTO.getAsString(EntityFieldSystemLogic.FIELD_NAME_FIELD),
                        oldRecord.getAsString(EntityFieldSystemLogic.FIELD_NAME_FIELD))) {
            DisplayUtils.removeFieldFromDisplaySettingsByEntityTypeId(entityTypeId,
                    oldRecord.getAsString(EntityFieldSystemLogic.FIELD_NAME_FIELD));
        }
    }

    @Override
    public void beforeDelete(EntityDTO fieldDTO) {
        if (fieldDTO.isActive()) {
            throw new ValidationException("Перед удалением поля необходимо его деактивировать.");
        }

        checkFieldLinks(fieldDTO);

        // The same record is passed as both new and old, so the activity and rename tests are
        // false and only the toDelete flag triggers the rule lookup.
        checkMandatoryFieldsRuleUsages(fieldDTO, fieldDTO, true);
    }

    @Override
    public void afterDelete(EntityDTO fieldDTO) {
        EntityDTO entityType = QueryUtils.select()
                .from(EntityNameConstants.ENTITYTYPE)
                .whereId(fieldDTO.getAsInteger(ENTITY_TYPE_ID_FIELD))
                .getRecord();

        if (!CommonUtils.isEmpty(entityType)) {
            FormUtils2.updateForms(entityType.getKeyValue());
        }

        // The workspace comes from the deleted field's own workspace id, which beforeInsert and
        // beforeUpdate copy from the entity type.
        Workspace workspace = CacheManager.getInstance().getWorkspace(fieldDTO.getWorkspaceId());

        // remove the field from the display settings of its entity type
        DisplayUtils.removeFieldFromDisplaySettingsByEntityTypeId(fieldDTO.getAsInteger(EntityFieldSystemLogic.ENTITY_TYPE_ID_FIELD),
                fieldDTO.getAsString(EntityFieldSystemLogic.FIELD_NAME_FIELD));

        // Only non-array, non-virtual fields whose SQL table is the entity's own main or attribute
        // table, and whose table still exists, touch the schema. Calculated and query fields carry
        // no such table, so they are skipped.
        if (isOwnTablePhysicalField(entityType, fieldDTO) && DatabaseInfo.checkTableExists(workspace.getShortName(),
                fieldDTO.getAsString(EntityFieldSystemLogic.SQL_TABLE_NAME_FIELD))) {
            // For types based on a system entity type, the column is dropped outright. For others,
            // the column is a pooled slot and is only nulled, so it can be handed to another
            // field.
            if (EntityTypeUtils.isSystemEntityType(entityType.getAsInteger("baseEntityTypeId"))) {
                String dropFieldCommand = DDLEngine.generateDeleteColumnCommand(workspace.getShortName(),
                        fieldDTO.getAsString(EntityFieldSystemLogic.SQL_TABLE_NAME_FIELD),
                        fieldDTO.getAsString(EntityFieldSystemLogic.SQL_FIELD_NAME_FIELD));
                DDLEngine.executeCommand(workspace.getWorkspaceId(), dropFieldCommand);
            } else {
                cleanUpFieldSqlData(workspace,
                        fieldDTO.getAsString(EntityFieldSystemLogic.SQL_TABLE_NAME_FIELD),
                        fieldDTO.getAsString(EntityFieldSystemLogic.SQL_FIELD_NAME_FIELD),
                        fieldDTO.getAsInteger(EntityFieldSystemLogic.SQL_BATCH_FIELD)
                );
            }
        }

        // Array values live in per-type tables reached through the system workspace. Their rows
        // are deleted by entity type id and field name, not by column.
        if (Boolean.TRUE.equals(fieldDTO.getAsBooleanNullSub(EntityFieldSystemLogic.IS_ARRAY_FIELD, false))) {
            Workspace sysWorkspace = CacheManager.getInstance().getWorkspace(Constants.SYSTEM_WORKSPACE_ID);
            deleteArrayFieldSqlData(sysWorkspace,
                    fieldDTO.getAsInteger(EntityFieldSystemLogic.ENTITY_TYPE_ID_FIELD),
                    fieldDTO.getAsString(EntityFieldSystemLogic.SQL_TABLE_NAME_FIELD),
                    fieldDTO.getAsString(EntityFieldSystemLogic.FIELD_NAME_FIELD));
        }
    }

    /**
     * Returns true only when the field is neither virtual nor array and its sqlTableName equals,
     * ignoring case, the entity type's sqlTableMain or sqlTableAttr. A null table name yields
     * false.
     */
    private boolean isOwnTablePhysicalField(EntityDTO entityType, EntityDTO fieldDTO) {
        boolean isPhysical = !fieldDTO.getAsBooleanNullSub(EntityFieldSystemLogic.IS_VIRTUAL_FIELD, false) &&
                !fieldDTO.getAsBooleanNullSub(EntityFieldSystemLogic.IS_ARRAY_FIELD, false);
        String fieldSqlTableName = fieldDTO.getAsString(EntityFieldSystemLogic.SQL_TABLE_NAME_FIELD);
        boolean isOwnTable = fieldSqlTableName != null &&
                (fieldSqlTableName.equalsIgnoreCase(entityType.getAsString("sqlTableMain")) ||
                        fieldSqlTableName.equalsIgnoreCase(entityType.getAsString("sqlTableAttr")));

        return isOwnTable && isPhysical;
    }

    /**
     * Problems are reported as DANGER messages in the context, not as exceptions, and the callers
     * in this class discard the Boolean result. So an invalid default does not block the save
     * here.
     */
    private Boolean validateDefaultValue(EntityDTO fieldDTO) {
        String fieldName = fieldDTO.getAsString(FIELD_NAME_FIELD);
        SystemDataType fieldType = SystemDataType.fromString(fieldDTO.getAsString(FIELD_TYPE_FIELD));
        String defaultValue = fieldDTO.getAsString(DEFAULT_VALUE_FIELD);

        if (CommonUtils.isEmpty(defaultValue) || fieldType == SystemDataType.VIRTUAL) {
            return true;
        } else if (FieldNameConstants.WORKFLOW_ID.equalsIgnoreCase(fieldName)) {
            return validateDefaultWorkflowId(defaultValue);
        } else if (FieldNameConstants.WORKFLOW_STEP_ID.equalsIgnoreCase(fieldName)) {
            // Looks up the sibling workflow id field of the same entity type. The entity type id
            // is an Integer and the field name is a constant, so the concatenated condition holds
            // no user text.
            EntityDTO workflowIdField = QueryUtils.select().from(EntityNameConstants.ENTITYFIELD).
                    where(ENTITY_TYPE_ID_FIELD + "=" + fieldDTO.getAsInteger(ENTITY_TYPE_ID_FIELD) +
                            " and " + FIELD_NAME_FIELD + "='" + FieldNameConstants.WORKFLOW_ID + "'").getRecord();

            if (CommonUtils.isEmpty(workflowIdField)) {
                ContextUtils.addMessage("В описании таблицы " + fieldDTO.getAsInteger(ENTITY_TYPE_ID_FIELD) +
                        " отсутствует поле " + FieldNameConstants.WORKFLOW_ID, MessageType.DANGER);
                return false;
            }

            String wfDefaultValue = workflowIdField.getAsString(DEFAULT_VALUE_FIELD);

            if (CommonUtils.isEmpty(wfDefaultValue)) {
                ContextUtils.addMessage("Невозможно проверить корректность значения по умолчанию для поля " +
                        FieldNameConstants.WORKFLOW_STEP_ID + " т.к. значение по умолчанию для поля " +
                        FieldNameConstants.WORKFLOW_ID + " не задано.", MessageType.DANGER);
                return false;
            }

            return validateDefaultWorkflowStepId(wfDefaultValue, defaultValue);
        } else if (CastUtils.toType(defaultValue, fieldType) == null) {
            ContextUtils.addMessage("Невозможно привести значение по умолчанию '" +
                    defaultValue + "' к типу данных " + fieldType, MessageType.DANGER);
            return false;
        } else {
            return true;
        }
    }

    /**
     * A default with numeric content is matched against the workflow id column, while anything
     * else is matched by short name. For example, "42" produces a plain equality on the workflow
     * id, and no quotes are added.
     */
    private Boolean validateDefaultWorkflowId(String wfIdDefaultValue) {
        // quotes are doubled so the value stays a plain string literal
        String checkQuery = CastUtils.isNumberContent(wfIdDefaultValue) ?
                FieldNameConstants.WORKFLOW_ID + "=" + wfIdDefaultValue:
                FieldNameConstants.SHORT_NAME + "='" + wfIdDefaultValue.replace("'", "''") + "'";

        if (!QueryUtils.isExist(EntityNameConstants.WORKFLOW, checkQuery)) {
            ContextUtils.addMessage("Жизненный цикл с workflowId/shortName=" + wfIdDefaultValue +
                    " не найден (см. значение по умолчанию для поля " +
                    FieldNameConstants.WORKFLOW_ID + ")", MessageType.DANGER);
            return false;
        } else {
            return true;
        }
    }

    /**
     * The workflow is first checked against the database, which also adds the message on failure.
     * Only then is it fetched from the cache, by id when the value is numeric or by short name
     * otherwise. The step is then matched by id or by internal name in the same way.
     */
    private Boolean validateDefaultWorkflowStepId(String defaultWorkflowId, String defaultStepId) {
        if (!validateDefaultWorkflowId(defaultWorkflowId)) {
            return false;
        } else {
            Workflow workflow = CastUtils.isNumberContent(defaultWorkflowId) ?
                    CacheManager.getInstance().getWorkflow(CastUtils.getIntegerValue(defaultWorkflowId)) :
                    CacheManager.getInstance().getWorkflow(defaultWorkflowId);

            Boolean hasStep = CastUtils.isNumberContent(defaultStepId) ?
                    workflow.hasStep(CastUtils.getIntegerValue(defaultStepId)) :
                    workflow.hasStep(defaultStepId);

            if (!hasStep) {
                ContextUtils.addMessage("Шаг ЖЦ с workflowStepId/internalName=" + defaultStepId +
                        " не найден или не относится к ЖЦ " + workflow.getWorkflowId() +
                        " (см. значение по умолчанию для поля " + FieldNameConstants.WORKFLOW_STEP_ID + ")",
                        MessageType.DANGER);
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * Fires on deactivation, rename or delete. It collects the mandatory-fields rules of the
     * owning table from the cache and keeps those whose field list contains the old name exactly.
     * If any remain, it throws with all their ids.
     */
    private void checkMandatoryFieldsRuleUsages(EntityDTO fieldDTO, EntityDTO oldRecord, boolean toDelete) {
        if (!CommonUtils.isSame(fieldDTO.isActive(), oldRecord.isActive()) && !fieldDTO.isActive() ||
                !CommonUtils.isSame(fieldDTO.getAsString(FIELD_NAME_FIELD),
                        oldRecord.getAsString(FIELD_NAME_FIELD))
                || toDelete) {

            // The rule type is bound in lower case. The table name comes from the cached entity
            // description of the old record's entity type, so the lookup does not depend on the
            // new values.
            List<Rule> rules = QueryUtils.select("ruleId")
                    .from("RULE")
                    .where("ruleType = :rt")
                    .andWhere("tableName = :tn")
                    .bind("rt", RuleType.MANDATORY_FIELDS.toString().toLowerCase())
                    .bind("tn", CacheManager.getInstance().getEntityDescription
                            (oldRecord.getAsInteger(EntityFieldSystemLogic.ENTITY_TYPE_ID_FIELD))
                            .getTableName())
                    .getIntegerList()
                    .stream()
                    .map(ruleId -> CacheManager.getInstance().getRule(ruleId))
                    .map(rule -> (MandatoryFieldsRule)rule)
                    .filter(rule -> rule.getMandatoryFields().contains(oldRecord.getAsString(FIELD_NAME_FIELD)))
                    .collect(Collectors.toList());

            if (!rules.isEmpty()) {
                throw new ValidationException(String.format(MANDATORY_FIELDS_RULES_VALIDATION_MESSAGE,
                        oldRecord.getAsString(FieldNameConstants.DISPLAY_NAME),
                        oldRecord.getKeyValue(),
                        oldRecord.getAsString(FIELD_NAME_FIELD),
                        rules.stream()
                                .map(rule -> String.valueOf(rule.getRuleId()))
                                .collect(Collectors.joining(", "))));
            }
        }
    }

    /**
     * Blocks deletion while any lookup field format targets this table and field, either as its
     * lookup field or as its display field, and while at least one entity field uses that format.
     * Formats that no field uses do not block.
     */
    private void checkFieldLinks(EntityDTO entityFieldDTO) {
        log.info("entityFieldDTO:\n" + entityFieldDTO);
        EntityDescription description = CacheManager.getInstance().getEntityDescription(
                entityFieldDTO.getAsInteger(ENTITY_TYPE_ID_FIELD));

        List<Integer> fieldFormatIdList = QueryUtils
                .select(FIELD_FORMAT_ID_FIELD)
                .from("FIELDFORMAT")
                .where("patternType like 'lookup%'")
                .andWhere("lookupEntity = :_tn")
                .andWhere("lookupField = :_fn or lookupFieldDisplay = :_fn")
                .bind("_tn", description.getTableName())
                .bind("_fn", entityFieldDTO.getAsString(FIELD_NAME_FIELD))
                .getIntegerList();
        if (!fieldFormatIdList.isEmpty()) {
            // формируем строку с перечислением id
            String fieldFormatArrayString = String.format("( %s )"
                    , fieldFormatIdList.stream().map(String::valueOf).collect(Collectors.joining(" ,")));
            List<EntityDTO> fields = QueryUtils.select()
                    .from("ENTITYFIELD")
                    .where(FIELD_FORMAT_ID_FIELD + " in " + fieldFormatArrayString)
                    .getRecordList();
            if (!fields.isEmpty()) {
                // Groups the referring field ids under their format's display name. For example,
                // fields 7 and 9 using a format named "Customer" give one message line showing
                // "Customer" and the field list [7,9], in set order.
                Map<String, Set<Integer>> fieldFormatNameToEntityFieldsMap = fields.stream()
                        .collect(
                                Collectors.groupingBy(
                                        f -> CacheManager.getInstance()
                                                .getFieldFormat(
                                                        f.getAsInteger(FIELD_FORMAT_ID_FIELD)).getDisplayName(),
                                        Collectors.mapping(EntityDTO::getKeyValue, Collectors.toSet())
                                ));
                String message = "На поле: " + entityFieldDTO.getKeyValue() + "/"
                        + entityFieldDTO.getAsString(FIELD_NAME_FIELD)
                        + " ссылаются другие lookup поля, сначала разрешите конфликты в связанных полях: \n"
                        + fieldFormatNameToEntityFieldsMap.entrySet().stream()
                        .map(entry -> "Формат поля: " + entry.getKey() + " : " +
                                String.format("Поля->[%s]", String.join(",", entry.getValue()
                                        .stream().map(String::valueOf).collect(Collectors.toSet()))))
                        .collect(Collectors.joining("\n"));
                log.warn(message);
                throw new ValidationException(message);
            }
        }
    }

    /**
     * Package-private and called from beforeInsert. It rejects a missing format and a
     * checkbox-list style on a non-array field, then overwrites fieldType with the data type named
     * by the format's fieldType.
     */
    void setDataTypeByFieldFormat(EntityDTO fieldDTO, Integer fieldFormatId) {
        if (fieldFormatId == null) {
            throw new ValidationException("Формат поля не определен");
        }

        EntityDTO fFormat = QueryUtils.getRecordById(
                EntityNameConstants.FIELDFORMAT,
                fieldFormatId);

        if (CommonUtils.isEmpty(fFormat)) {
            throw new IllegalArgumentException("Формат поля с номером " + fieldFormatId + " не найден");
        }

        //check field style
        FieldStyle.fromString(fFormat.getAsString("fieldStyle")).ifPresent(fieldStyle -> {
            // Both checkbox-list styles need the array flag. This reads the flag before the insert
            // defaults are applied, so a missing flag counts as false.
            if (!fieldDTO.getAsBooleanNullSub(EntityFieldSystemLogic.IS_ARRAY_FIELD, false) &&
                    (fieldStyle.equals(FieldStyle.CHECKBOX_LIST_HORIZONTAL) ||
                            fieldStyle.equals(FieldStyle.CHECKBOX_LIST_VERTICAL))) {
                throw new IllegalArgumentException("Стиль поля " + fieldStyle +" совместим только с полями типа 'Массив'. " +
                        "Измените формат поля или установите флаг 'Массив' в свойствах поля.");
            }
        });

        // set data type by field format

        SystemDataType systemDataType = SystemDataType
                .fromString(fFormat.getAsString("fieldType"));

        fieldDTO.set(FIELD_TYPE_FIELD, systemDataType.getDataType());
    }

    /**
     * Array values go to a shared per-data-type table instead of a column of the entity table.
     * QUERY sources and data types without an entry in ARRAY_TABLE_MAP are rejected.
     */
    void setArrayFieldProperties(EntityDTO fieldDTO, SystemDataType systemDataType, SourceType dataSourceType) {
        if (!fieldDTO.getAsBooleanNullSub(EntityFieldSystemLogic.IS_ARRAY_FIELD, false)) {
            return; //nothing to do
        }

        if (dataSourceType == SourceType.QUERY) {
            throw new ValidationException("Поля типа массив не поддерживаются для источников данных типа " + SourceType.QUERY);
        }

        String arraySqlTableName = SQLConstants.ARRAY_TABLE_MAP.get(systemDataType);
        if (CommonUtils.isEmpty(arraySqlTableName)) {
            throw new ValidationException("Поля типа массив не поддерживаются дла типа данных " + systemDataType);
        }

        // Every array field uses the fixed FIELD_VALUE column and batch 0 in its type's table.
        // Individual fields are told apart by entity type id and field name, as
        // deleteArrayFieldSqlData shows.
        fieldDTO.set(EntityFieldSystemLogic.SQL_TABLE_NAME_FIELD, arraySqlTableName);
        fieldDTO.set(EntityFieldSystemLogic.SQL_FIELD_NAME_FIELD, "FIELD_VALUE");
        fieldDTO.set(EntityFieldSystemLogic.SQL_BATCH_FIELD, 0);
        fieldDTO.set(IS_VIRTUAL_FIELD, false);
    }

    /**
     * Resolve field format id from link definition.
     * <br>
     * If field is link, fieldFormatId will be set
     */
    void setLinkedFieldProperties(EntityDTO fieldDTO) {
        String linkDefinition = fieldDTO.getAsString(EntityFieldSystemLogic.LINK_DEFINITION_FIELD);

        if (CommonUtils.isEmpty(linkDefinition)) {
            return; //nothing to do
        }

        // Only the presence of the arrow separator is checked here. The whole definition goes to
        // getLinkedFieldFormatId.
        if (!linkDefinition.contains("->")) {
            throw new ServerException("Некорректное определение ссылочного поля: " +
                    "ссылка на связанное поле не задана");
        }

        Integer linkedFieldFormatId = EntityTypeUtils.getLinkedFieldFormatId(
                fieldDTO.getAsInteger(EntityFieldSystemLogic.ENTITY_TYPE_ID_FIELD),
                linkDefinition);

        fieldDTO.set(EntityFieldSystemLogic.FIELD_FORMAT_ID_FIELD, linkedFieldFormatId);
        // A linked field ends up read-only with no SQL location, the same as a calculated field.
        setCalculatedFieldProperties(fieldDTO);
    }

    /**
     * Applies when either definition is present. The field becomes read-only, non-indexed,
     * non-audited, not required and not an array, and has no SQL table, column or batch. Unlike a
     * virtual field, it stays non-virtual and keeps its list and search flags.
     */
    void setCalculatedFieldProperties(EntityDTO fieldDTO) {
        boolean isCalculated = !fieldDTO.isFieldEmpty(EntityFieldSystemLogic.CALCULATION_DEFINITION_FIELD);
        boolean isLinked = !fieldDTO.isFieldEmpty(EntityFieldSystemLogic.LINK_DEFINITION_FIELD);

        if (isCalculated || isLinked) {
            fieldDTO.set(EntityFieldSystemLogic.IS_VIRTUAL_FIELD, false);
            fieldDTO.set(EntityFieldSystemLogic.IS_INDEXED_FIELD, false);
            fieldDTO.set(EntityFieldSystemLogic.IS_AUDIT_ON_FIELD, false);
            fieldDTO.set(EntityFieldSystemLogic.IS_ARRAY_FIELD, false);
            fieldDTO.set(EntityFieldSystemLogic.IS_READ_ONLY_FIELD, true);
            fieldDTO.set(EntityFieldSystemLogic.IS_REQUIRED, false);
            fieldDTO.set(EntityFieldSystemLogic.SQL_BATCH_FIELD, null);
            fieldDTO.set(EntityFieldSystemLogic.SQL_TABLE_NAME_FIELD, null);
            fieldDTO.set(EntityFieldSystemLogic.SQL_FIELD_NAME_FIELD, null);
        }
    }

    /**
     * Applies when the type is VIRTUAL or the flag is already set. The field then has no storage
     * and is excluded from lists, search, indexing, audit and the required check, but stays
     * editable, unlike a calculated field.
     */
    void setVirtualFieldProperties(EntityDTO fieldDTO) {
        SystemDataType dataType = SystemDataType.fromString(fieldDTO.getAsString(FIELD_TYPE_FIELD));

        if (dataType == SystemDataType.VIRTUAL ||
                fieldDTO.getAsBooleanNullSub(IS_VIRTUAL_FIELD, false)) {
            fieldDTO.set(EntityFieldSystemLogic.IS_VIRTUAL_FIELD, true);
            fieldDTO.set(EntityFieldSystemLogic.IS_INDEXED_FIELD, false);
            fieldDTO.set(EntityFieldSystemLogic.IS_AUDIT_ON_FIELD, false);
            fieldDTO.set(EntityFieldSystemLogic.IS_ARRAY_FIELD, false);
            fieldDTO.set(EntityFieldSystemLogic.IS_READ_ONLY_FIELD, false);
            fieldDTO.set(EntityFieldSystemLogic.IS_REQUIRED, false);
            fieldDTO.set(EntityFieldSystemLogic.IS_SEARCHABLE, false);
            fieldDTO.set(EntityFieldSystemLogic.IS_IN_LIST, false);
            fieldDTO.set(EntityFieldSystemLogic.SQL_BATCH_FIELD, null);
            fieldDTO.set(EntityFieldSystemLogic.SQL_TABLE_NAME_FIELD, null);
            fieldDTO.set(EntityFieldSystemLogic.SQL_FIELD_NAME_FIELD, null);
        }
    }

    /**
     * Reserved, key, system, history and exceptional tables get a column named after the field.
     * Other tables get the next pooled slot for the data type. The batch then picks the table, so
     * batch 0 goes to sqlTableMain and any other batch, for example 2, goes to sqlTableAttr.
     */
    void setPhysicalTableFieldProperties(EntityDTO fieldDTO, EntityDTO entityType) {
        String tableName = entityType.getAsString("tableName");
        String fieldName = EntityTypeUtils.normalizeFieldName(fieldDTO.getAsString(EntityFieldSystemLogic.FIELD_NAME_FIELD));
        Integer baseEntityTypeId = entityType.getAsInteger("baseEntityTypeId");
        SystemDataType systemDataType = SystemDataType.fromString(fieldDTO.getAsString(FIELD_TYPE_FIELD));

        boolean isBaseField = EntityTypeUtils.isSystemReservedFieldName(fieldName);
        boolean isKeyField = fieldName.equalsIgnoreCase(
                entityType.getAsString("pkFieldName"));

        boolean isSystemEntityType = EntityTypeUtils.isSystemEntityType(baseEntityTypeId);

        boolean isHistoryEntityType = HistoryUtils.isHistoryEntityTypeId(baseEntityTypeId)
                || HistoryUtils.isHistoryTableName(tableName);
        boolean isExceptionalEntityType = ExceptionalTableUtils.isSystemExceptionalTableName(tableName);

        if (isKeyField || isSystemEntityType || isHistoryEntityType || isBaseField || isExceptionalEntityType) {
            // Turns camelCase into an underscore form and then normalizes it. Values the caller
            // already supplied are kept because setIfEmpty is used.
            String sqlFieldName = EntityTypeUtils.normalizeSqlFieldName(CommonUtils.camelCaseToUnderScore(fieldName));

            fieldDTO.setIfEmpty(EntityFieldSystemLogic.SQL_FIELD_NAME_FIELD, sqlFieldName);
            fieldDTO.setIfEmpty(EntityFieldSystemLogic.SQL_BATCH_FIELD, 0);
        } else {
            // A count of zero means the entity type allows no columns of this data type, so no
            // slot can be found.
            Integer typeCount = EntityTypeUtils.getTypeCount(entityType, systemDataType);

            if (typeCount == 0) {
                throw new IllegalArgumentException("Fields with type '" + systemDataType.getDataType() +
                        "' are not allowed for table " + entityType.getAsString("tableName"));
            }

            // The pair's left value is the batch and its right value is the slot number, which
            // genSqlFieldName combines with the data type into the column name. The indexed flag
            // is passed to the allocation.
            Pair<Integer, Integer> sqlMapping = EntityTypeUtils.getSqlMapping(entityType.getId(),
                    systemDataType,
                    fieldDTO.getAsBoolean(EntityFieldSystemLogic.IS_INDEXED_FIELD),
                    typeCount);

            fieldDTO.set(EntityFieldSystemLogic.SQL_BATCH_FIELD, sqlMapping.getLeft());
            fieldDTO.set(EntityFieldSystemLogic.SQL_FIELD_NAME_FIELD,
                    EntityTypeUtils.genSqlFieldName(systemDataType, sqlMapping.getRight()));
        }

        if (fieldDTO.getAsInteger(EntityFieldSystemLogic.SQL_BATCH_FIELD) == 0) {
            fieldDTO.set(EntityFieldSystemLogic.SQL_TABLE_NAME_FIELD,
                    entityType.getAsString("sqlTableMain"));
        } else {
            fieldDTO.set(EntityFieldSystemLogic.SQL_TABLE_NAME_FIELD,
                    entityType.getAsString("sqlTableAttr"));
        }
    }

    /**
     * Query-based fields read the result column named like the field itself, with batch 0. Since
     * the query supplies the data, there is no table.
     */
    void setQueryTableFieldProperties(EntityDTO fieldDTO) {
        fieldDTO.set(EntityFieldSystemLogic.SQL_FIELD_NAME_FIELD, fieldDTO.getAsString(EntityFieldSystemLogic.FIELD_NAME_FIELD));
        fieldDTO.set(EntityFieldSystemLogic.SQL_BATCH_FIELD, 0);
        fieldDTO.set(EntityFieldSystemLogic.SQL_TABLE_NAME_FIELD, null);
    }

    /**
     * Does nothing if any argument is null. For workspace "ws1", table "T_ATTR", column "C3" and
     * batch 2, it runs "update ws1.T_ATTR set C3 = null where batch=2". With batch 0 the whole
     * column is cleared.
     */
    private void cleanUpFieldSqlData(Workspace workspace, String sqlTableName,
                                     String sqlFieldName, Integer sqlBatch) {
        if (sqlTableName == null || sqlFieldName == null || sqlBatch == null) {
            return;
        }

        String updateDataSql = "update " + workspace.getShortName() + "."
                + sqlTableName + " set " + sqlFieldName + " = null";

        if (sqlBatch > 0) {
            updateDataSql += " where batch=" + sqlBatch;
        }

        DDLEngine.executeCommand(workspace.getWorkspaceId(), updateDataSql);
    }

    /**
     * Removes every stored array value of one field. Single quotes in the field name are doubled
     * inside the literal, and the table name is used unqualified in the given workspace.
     */
    private void deleteArrayFieldSqlData(Workspace workspace,
                                         Integer entityTypeId, String sqlTableName, String fieldName) {
        if (entityTypeId == null || sqlTableName == null || fieldName == null) {
            return;
        }

        String deleteDataSql = "DELETE FROM " + sqlTableName
                + " WHERE ENTITYTYPE_ID=" + entityTypeId
                + " and FIELD_NAME='" + fieldName.replace("'", "''") + "'";
        DDLEngine.executeCommand(workspace.getWorkspaceId(), deleteDataSql);
    }

    /**
     * Skipped when the skipEntityValidation context variable is true. A search format rejected by
     * checkForRecordInQuery is silently swapped for the simple format of INTEGER and STRING
     * fields, with a warning, and fails for every other type.
     */
    private void validateSearchFieldFormat(EntityDTO fieldDTO) {
        if (ContextUtils.getBooleanEnvVar("skipEntityValidation", false)) {
            return;
        }

        EntityDTO fieldFormat = QueryUtils.getRecordById(
                "FIELDFORMAT",
                fieldDTO.getAsInteger(SEARCH_FIELD_FORMAT_ID_FIELD));

        if (FieldFormatSystemLogic.checkForRecordInQuery(fieldFormat)) {
            String errorMessage = String.format(SEARCH_FF_CONTAINS_RECORD,
                    fieldFormat.getKeyValue(),
                    fieldFormat.getAsString(FieldNameConstants.DISPLAY_NAME));

            SystemDataType dataType = SystemDataType.fromString(fieldDTO.getAsString(EntityFieldSystemLogic.FIELD_TYPE_FIELD));

            //if field has type STRING or INTEGER - the error is replaced by a warning and a simple search field format for this data type
            if(dataType==SystemDataType.INTEGER || dataType==SystemDataType.STRING) {
                // In beforeInsert the swapped id is later type-checked by validateEntityField. In
                // beforeUpdate that validation has already run, so the swapped id is not rechecked
                // there.
                fieldDTO.set(SEARCH_FIELD_FORMAT_ID_FIELD, FieldFormatUtils.getSimpleFieldFormatIdByDataType(dataType));
                ContextUtils.addMessage(errorMessage, MessageType.WARNING);
            } else {
                throw new ValidationException(errorMessage);
            }
        }
    }

    /**
     * Acts only for TABLE sources whose main table exists, and never for virtual fields. The
     * session factory reload covers new, re-activated or deactivated, and renamed fields. The view
     * rebuild covers new fields and activity changes only.
     */
    private void reloadDataBaseState(EntityDTO fieldDTO, EntityDTO oldRecord,
                                     Workspace workspace, EntityDTO entityType, SourceType dsType) {
        if (dsType == SourceType.TABLE &&
                DatabaseInfo.checkTableExists(workspace.getShortName(),
                        entityType.getAsString("sqlTableMain"))) {
            boolean isVirtual = fieldDTO.getAsBooleanNullSub(EntityFieldSystemLogic.IS_VIRTUAL_FIELD, false);
            boolean isNewField = CommonUtils.isEmpty(oldRecord);
            boolean isNameChanged = !isNewField &&
                    !CommonUtils.isSame(fieldDTO.getAsString(EntityFieldSystemLogic.FIELD_NAME_FIELD),
                            oldRecord.getAsString(EntityFieldSystemLogic.FIELD_NAME_FIELD));
            boolean isActiveFlagChanged = !isNewField && !CommonUtils.isSame(fieldDTO.isActive(), oldRecord.isActive());

            if (!isVirtual && (isNewField || isActiveFlagChanged || isNameChanged)) {
                HibernateUtil.reloadSessionFactory(entityType.getAsInteger(FieldNameConstants.WORKSPACE_ID));
            }

            if (!isVirtual && (isNewField || isActiveFlagChanged)) {
                DDLEngine.createOrReplaceView(entityType.getAsInteger(EntityFieldSystemLogic.ENTITY_TYPE_ID_FIELD));
            }
        }
    }

    private void validateEntityFieldName(String fieldName) {
        ValidationUtils.validateSystemName(fieldName);
    }

    /**
     * Skipped when the skipEntityValidation context variable is true. Otherwise it checks the
     * field name, requires both format ids, checks that both formats' data types are compatible
     * with the field type, forbids self-referencing lookups, and reserves each pool slot for one
     * stored field.
     */
    private void validateEntityField(EntityDTO entityFieldDTO) {
        if (ContextUtils.getBooleanEnvVar("skipEntityValidation", false)) {
            log.trace(() -> "EntityField validation skipped");
            return;
        }

        String fieldName = entityFieldDTO.getAsString(EntityFieldSystemLogic.FIELD_NAME_FIELD);
        validateEntityFieldName(fieldName);

        // проверка совместимости типов данных полей и ФФ
        Integer bFieldFormatId = entityFieldDTO.getAsInteger(EntityFieldSystemLogic.FIELD_FORMAT_ID_FIELD);
        Integer sFieldFormatId = entityFieldDTO.getAsInteger(EntityFieldSystemLogic.SEARCH_FIELD_FORMAT_ID_FIELD);

        if (bFieldFormatId == null) {
            throw new LocalizedValidationException("ValidationUtils.validateEntityField.fieldFormatRequired");
        }
        if (sFieldFormatId == null) {
            throw new LocalizedValidationException("ValidationUtils.validateEntityField.searchFieldFormatRequired");
        }

        FieldFormat bFieldFormat = CacheManager.getInstance().getFieldFormat(bFieldFormatId);
        FieldFormat sFieldFormat = CacheManager.getInstance().getFieldFormat(sFieldFormatId);
        // Takes the first row without a check, so the entity type record must exist. Its tableName
        // is compared with the lookup targets below.
        String tableName = (String) QueryUtils.select("tableName").from(EntityNameConstants.ENTITYTYPE)
                .where("entityTypeId=" + entityFieldDTO.getAsInteger(EntityFieldSystemLogic.ENTITY_TYPE_ID_FIELD))
                .getStringList().get(0);

        SystemDataType eFieldDataType = SystemDataType.fromString(
                entityFieldDTO.getAsString(EntityFieldSystemLogic.FIELD_TYPE_FIELD));

        if (!ValidationUtils.isCompatibleDataTypes(eFieldDataType, bFieldFormat.getSystemDataType())) {
            throw new LocalizedValidationException("ValidationUtils.validateEntityField.fieldFormatTypeMismatch",
                    eFieldDataType.getDataType(), fieldName, tableName, bFieldFormat.getSystemDataType().getDataType(),
                    bFieldFormat.getDisplayName());
        }
        if (!ValidationUtils.isCompatibleDataTypes(eFieldDataType, sFieldFormat.getSystemDataType())) {
            throw new LocalizedValidationException("ValidationUtils.validateEntityField.searchFieldFormatTypeMismatch",
                    eFieldDataType.getDataType(), fieldName, tableName, sFieldFormat.getSystemDataType().getDataType(),
                    sFieldFormat.getDisplayName());
        }

        //  проверка отсутствия ссылок на себя
        //если ФФ ссылается на таблицу, где мы находимся сейчас и на поле, где мы находимся сейчас.
        if (bFieldFormat.isLookupEntity()) {
            if (tableName.equalsIgnoreCase(bFieldFormat.getLookupEntity()) &&
                    fieldName.equalsIgnoreCase(bFieldFormat.getLookupField())) {
                throw new LocalizedValidationException("ValidationUtils.validateEntityField.field_self_reference", fieldName, tableName);
            }
            if (tableName.equalsIgnoreCase(sFieldFormat.getLookupEntity()) &&
                    fieldName.equalsIgnoreCase(sFieldFormat.getLookupField())) {
                throw new LocalizedValidationException("ValidationUtils.validateEntityField.field_self_reference_search_ff", fieldName, tableName);
            }
        }

        // проверка уникальности sqlBatch+sqlFieldName для таблицы entityTypeId для полей, которые находятся в базе
        if (!entityFieldDTO.getAsBooleanNullSub(IS_VIRTUAL_FIELD, false) &&
                !entityFieldDTO.getAsBooleanNullSub(IS_ARRAY_FIELD, false)) {
            StringBuilder sb = new StringBuilder();
            sb.append("entityTypeId=").append(entityFieldDTO.getAsInteger(EntityFieldSystemLogic.ENTITY_TYPE_ID_FIELD))
                    .append(" and sqlBatch=").append(entityFieldDTO.getAsInteger(EntityFieldSystemLogic.SQL_BATCH_FIELD))
                    .append(" and sqlFieldName = :_sfn");
            // A new record has no key yet, so the self-exclusion is added only for existing
            // records.
            if (entityFieldDTO.getKeyValue() != null) {
                sb.append(" and entityFieldId<>").append(entityFieldDTO.getKeyValue());
            }
            boolean sqlNameReserved = !QueryUtils.select(ENTITY_FIELD_ID_FIELD)
                    .from(EntityNameConstants.ENTITYFIELD)
                    .where(sb.toString())
                    .bind("_sfn", entityFieldDTO.getAsString(EntityFieldSystemLogic.SQL_FIELD_NAME_FIELD))
                    .getIntegerList()
                    .isEmpty();
            if (sqlNameReserved) {
                throw new ValidationException("SQL имя '" + entityFieldDTO.getAsString(EntityFieldSystemLogic.SQL_FIELD_NAME_FIELD) +
                        "' в пуле полей " + entityFieldDTO.getAsInteger(EntityFieldSystemLogic.SQL_BATCH_FIELD) +
                        " для таблицы " + entityFieldDTO.getAsInteger(EntityFieldSystemLogic.ENTITY_TYPE_ID_FIELD) + " уже зарезервировано за другим полем.");
            }
        }
    }
}
