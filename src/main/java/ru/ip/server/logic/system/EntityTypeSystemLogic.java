/*
 * Runs the insert and update hooks for records of the ENTITYTYPE system table: checking them,
 * filling defaults and derived names, and applying the resulting changes to the database, views,
 * text indexes and caches. beforeInsert validates and completes the record before it is stored.
 * afterInsert, which has the stored id, adds the primary key field, copies the base type's fields
 * and activates the type when it is marked active. beforeUpdate guards renames and runs
 * validations that throw to reject the change, while afterUpdate compares the old and new records
 * and reacts to each setting that changed. validateEntityName is shared by the insert and update
 * paths and is public for outside callers.
 */
package ru.ip.server.logic.system;

import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import ru.ip.server.Constants;
import ru.ip.server.EntityNameConstants;
import ru.ip.server.FieldNameConstants;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.cache.EntityDescriptionCache;
import ru.ip.server.database.DatabaseUtils;
import ru.ip.server.database.HibernateUtil;
import ru.ip.server.database.sql.DDLEngine;
import ru.ip.server.database.sql.QueryWherePart;
import ru.ip.server.database.table.single.Workspace;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.datasource.SourceType;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.javainterpreter.JavaCodeValidator;
import ru.ip.server.logic.audit.HistoryUtils;
import ru.ip.server.logic.message.MessageType;
import ru.ip.server.logic.system.entitytype.EntityTypeValidator;
import ru.ip.server.logic.system.entitytype.EntityTypeValidatorFactory;
import ru.ip.server.logic.workflow.WorkflowCalculationType;
import ru.ip.server.search.text.TextIndexUpdater;
import ru.ip.server.search.text.TextIndexUpdaterFactory;
import ru.ip.server.security.SessionContextHolder;
import ru.ip.server.support.ExceptionalTableUtils;
import ru.ip.server.support.TableUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.DisplayUtils;
import ru.ip.server.utils.EntityTypeUtils;
import ru.ip.server.utils.QueryUtils;
import ru.ip.server.utils.ValidationUtils;

/**
 * The annotation binds these hooks to ENTITYTYPE; each hook receives the incoming record as an
 * EntityDTO and, on update, the stored old record as well.
 */
@SystemTableName(name = "ENTITYTYPE")
public class EntityTypeSystemLogic implements SystemLogicInterface {
    /**
     * Keys used to read and write fields of an entity type record through EntityDTO getters and
     * setters.
     */
    public static final String ENTITY_TYPE_ID_FIELD = "entityTypeId";
    public static final String DATA_SOURCE_TYPE_FIELD = "dsType";
    public static final String TABLE_NAME_FIELD = "tableName";
    public static final String SQL_TABLE_MAIN_FIELD = "sqlTableMain";
    public static final String SQL_TABLE_ATTR_FIELD = "sqlTableAttr";
    public static final String PK_FIELD_NAME_FIELD = "pkFieldName";
    public static final String BASE_ENTITY_TYPE_ID_FIELD = "baseEntityTypeId";
    public static final String IS_WORKFLOW_ON_FIELD = "isWorkflowOn";
    public static final String IS_INDIVIDUAL_HISTORY_FIELD = "isIndividualHistory";
    public static final String IS_ABSTRACT_FIELD = "isAbstract";
    public static final String IS_AUDIT_ON_FIELD = "isAuditOn";
    public static final String SQL_QUERY = "sqlQuery";
    public static final String DELETE_STRATEGY = "delete_strategy";

    /**
     * Order matters here: the source type must be present before it is parsed, and the table name
     * must be normalised before it is validated and used to derive the SQL names, the key name and
     * the short name.
     */
    @Override
    public void beforeInsert(EntityDTO entityTypeDTO) {
        // Checked first so that SourceType.fromString below is never handed an empty value.
        if(entityTypeDTO.isFieldEmpty(DATA_SOURCE_TYPE_FIELD)) {
            throw new ValidationException("Укажите тип источника данных");
        }

        SourceType dsType = SourceType.fromString(entityTypeDTO.getAsString(DATA_SOURCE_TYPE_FIELD));
        Integer baseEntityTypeId = entityTypeDTO.getAsInteger(BASE_ENTITY_TYPE_ID_FIELD);

        // A TABLE type must inherit from a base type; a QUERY type may have a null base id, which
        // later steps allow for.
        if(dsType == SourceType.TABLE && baseEntityTypeId == null) {
            throw new ValidationException("Укажите базовую таблицу (reference, data, и т.д.)");
        }

        // A new type is stored inactive and without individual history, whatever the caller sent;
        // the remaining flags are only defaulted when left empty.
        entityTypeDTO.set(FieldNameConstants.IS_ACTIVE, false);
        entityTypeDTO.set(IS_INDIVIDUAL_HISTORY_FIELD, false);
        entityTypeDTO.setIfEmpty(FieldNameConstants.WORKSPACE_ID, ContextUtils.getWorkspaceId());
        entityTypeDTO.setIfEmpty(IS_ABSTRACT_FIELD, false);
        entityTypeDTO.setIfEmpty(IS_AUDIT_ON_FIELD, false);

        // The normalised name is what gets validated and stored, so the uniqueness check compares
        // names in the same case form as existing rows.
        String tableName = CommonUtils.toSystemCase(entityTypeDTO.getAsString(TABLE_NAME_FIELD));
        validateEntityName(tableName, entityTypeDTO.getAsInteger(FieldNameConstants.WORKSPACE_ID));

        entityTypeDTO.set(TABLE_NAME_FIELD, tableName);
        entityTypeDTO.setIfEmpty(FieldNameConstants.DISPLAY_NAME, tableName);
        // The next id is requested with a flag that says whether the base type is a system type;
        // the base id may be null for query types.
        entityTypeDTO.set(ENTITY_TYPE_ID_FIELD, EntityTypeUtils.getNextEntityTypeId(EntityTypeUtils.isSystemEntityType(baseEntityTypeId)));

        if(baseEntityTypeId != null) {
            // A base id that matches no ENTITYTYPE row rejects the insert rather than leaving the
            // copied settings empty.
            EntityDTO bastEntityType = QueryUtils.getRecordById(EntityNameConstants.ENTITYTYPE, baseEntityTypeId);
            if(CommonUtils.isEmpty(bastEntityType)) {
                throw new ValidationException("Base EntityType with id=" + baseEntityTypeId + " not found");
            }

            entityTypeDTO.setIfEmpty(DATA_SOURCE_TYPE_FIELD, bastEntityType.getAsString(DATA_SOURCE_TYPE_FIELD));
            // Each count field is inherited from the base type only where the new record left it
            // empty, so values from the caller win.
            for(String fieldName : EntityTypeUtils.COUNT_FIELD_NAMES) {
                entityTypeDTO.setIfEmpty(fieldName, bastEntityType.get(fieldName));
            }
        }

        // Only TABLE types get physical table names; the workspace is looked up to supply the
        // short-name prefix.
        if(dsType == SourceType.TABLE) {
            Workspace workspace = CacheManager.getInstance().getWorkspace(entityTypeDTO.getAsInteger(FieldNameConstants.WORKSPACE_ID));

            // When no key field name was given, it is generated from the normalised table name.
            entityTypeDTO.setIfEmpty(PK_FIELD_NAME_FIELD, EntityTypeUtils.genKeyFieldName(tableName));

            // A history table maps onto a single SQL table named exactly like the entity and has
            // no attribute table.
            if (HistoryUtils.isHistoryTableName(tableName)) {
                entityTypeDTO.set(SQL_TABLE_MAIN_FIELD, tableName);
                entityTypeDTO.set(SQL_TABLE_ATTR_FIELD, null);

            } else {
                // Other tables get two generated names from the workspace short name and the table
                // name, batch 0 for the main table and batch 1 for the attribute table.
                entityTypeDTO.set(SQL_TABLE_MAIN_FIELD, EntityTypeUtils.genSqlTableName(workspace.getShortName(), tableName, 0));
                entityTypeDTO.set(SQL_TABLE_ATTR_FIELD, EntityTypeUtils.genSqlTableName(workspace.getShortName(), tableName, 1));
            }

        } else if(dsType == SourceType.QUERY) {
            // A query type is backed by a view, so both SQL table names are cleared; other source
            // types keep whatever was sent.
            entityTypeDTO.set(SQL_TABLE_MAIN_FIELD, null);
            entityTypeDTO.set(SQL_TABLE_ATTR_FIELD, null);
        }

        // The short name combines the workspace id with the stored, already normalised table name.
        entityTypeDTO.set(FieldNameConstants.SHORT_NAME,
                EntityTypeUtils.makeEntityTypeShortName(entityTypeDTO.getAsInteger(FieldNameConstants.WORKSPACE_ID),
                        entityTypeDTO.getAsString(TABLE_NAME_FIELD)));
    }


    /**
     * Runs after the record has been stored and has an id.
     */
    @Override
    public void afterInsert(EntityDTO entityTypeDTO) {
        Integer entityTypeId = entityTypeDTO.getId();

        // The primary key field is created before the base fields are copied, so the new type
        // always starts with its own key field.
        EntityTypeUtils.addPrimaryKeyField(entityTypeDTO);

        Integer baseEntityTypeId = entityTypeDTO.getAsInteger(BASE_ENTITY_TYPE_ID_FIELD);

        if(baseEntityTypeId != null) {
            EntityTypeUtils.copyFieldList(baseEntityTypeId, entityTypeId);
        }

        // Activation happens only if the stored record is marked active.
        if (entityTypeDTO.isActive()) {
            EntityTypeUtils.activateEntityType(entityTypeDTO);
        }
    }

    @Override
    public void beforeUpdate(EntityDTO entityTypeDTO, EntityDTO oldRecord) {
        /* нельзя поменять имя таблицы системных таблиц */
        SourceType dsType = SourceType.fromString(entityTypeDTO.getAsString(DATA_SOURCE_TYPE_FIELD));
        // For a TABLE type, a changed table name is refused in the system workspace or while the
        // type is active; an inactive type has its old name put back with a warning instead.
        if (dsType.equals(SourceType.TABLE) &&
                !CommonUtils.isSame(entityTypeDTO.getAsString(TABLE_NAME_FIELD), oldRecord.getAsString(TABLE_NAME_FIELD))) {
            if (entityTypeDTO.getWorkspaceId().equals(Constants.SYSTEM_WORKSPACE_ID)) {
                throw new ServerException("Нельзя переименовать системную таблицу.");
            }
            if (entityTypeDTO.isActive()) {
                throw new ServerException("Нельзя переименовать активную таблицу.");
            }

            // At this point the type is inactive, since an active one threw above, so the old name
            // is restored and the later name check sees no change for TABLE types.
            if (!entityTypeDTO.isActive()) {
                entityTypeDTO.set(TABLE_NAME_FIELD, oldRecord.getAsString(TABLE_NAME_FIELD));
                ContextUtils.addMessage("Воспользуйтесь кнопкой 'Переименовать таблицу', для смены системного имени таблицы.", MessageType.WARNING);
            }
        }

        entityTypeDTO.setIfEmpty(FieldNameConstants.WORKSPACE_ID, ContextUtils.getWorkspaceId());

        // The name is validated only when it actually changed, which after the revert above means
        // only non-TABLE types.
        if (!CommonUtils.isSame(entityTypeDTO.getAsString(TABLE_NAME_FIELD), oldRecord.getAsString(TABLE_NAME_FIELD))) {
            validateEntityName(entityTypeDTO.getAsString(TABLE_NAME_FIELD),
                    entityTypeDTO.getAsInteger(FieldNameConstants.WORKSPACE_ID));
        }

        // The checks that can reject the update run first; checkForIndividualHistoryTable runs
        // last because it may create a history table.
        validationsOfQueryEntityType(entityTypeDTO, oldRecord);

        validateJavaCodeFields(entityTypeDTO);

        checkForIndividualHistoryTable(entityTypeDTO, oldRecord);
    }

    /**
     * Compares the old and new records and applies the side effects of each change.
     */
    @Override
    public void afterUpdate(EntityDTO entityTypeDTO, EntityDTO oldRecord) {

        // Если таблица была деактивирована, и активируется сейчас
        if (!oldRecord.isActive() && entityTypeDTO.isActive()) {
            // On a switch from inactive to active the type is activated first, then its database
            // view is created or replaced.
            EntityTypeUtils.activateEntityType(entityTypeDTO);

            // Если представление не существует в БД, создаем его
            DDLEngine.createOrReplaceView(entityTypeDTO.getKeyValue());
        }

        // May rebuild the view a second time when activation and a query change arrive in the same
        // update.
        updateViewIfQueryHasBeenChanged(entityTypeDTO, oldRecord);

        /* изменение индекса полнотекстового поиска */
        Boolean isOldTextSearchActive = oldRecord.getAsBooleanNullSub("isTextSearchOn", false);
        Boolean isNewTextSearchActive = entityTypeDTO.getAsBooleanNullSub("isTextSearchOn", false);

        // Only a change does anything: switching off drops the index, switching on creates it and
        // indexes every record through the always-true condition "1=1"; on both before and after
        // does nothing.
        if (isOldTextSearchActive || isNewTextSearchActive) {
            EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(entityTypeDTO.getId());
            TextIndexUpdater indexUpdater = TextIndexUpdaterFactory.getIndexUpdater();

            if (!isNewTextSearchActive) {
                indexUpdater.dropIndex(entityDescription);
            } else if (!isOldTextSearchActive) {
                indexUpdater.createIndex(entityDescription);
                indexUpdater.indexRecordsByQuery(entityDescription, new QueryWherePart("1=1", new HashMap<>()));
            }
        }

        // The remaining steps run on every update, regardless of which fields changed.
        workflowRequiredFieldsLogic(entityTypeDTO, oldRecord);

        DisplayUtils.createDefaultDisplaySettings(entityTypeDTO);

        // Validated after display settings are created, against the cached entity description.
        validateFieldSystemAndSqlTypes(entityTypeDTO);

    }

    /**
     * Only a QUERY type whose SQL text differs from the stored one gets its view replaced.
     */
    private void updateViewIfQueryHasBeenChanged(EntityDTO entityTypeDTO, EntityDTO oldRecord) {

        if (SourceType.QUERY.equals(SourceType.fromString(entityTypeDTO.getAsString(EntityTypeSystemLogic.DATA_SOURCE_TYPE_FIELD)))) {
            if (!CommonUtils.isSame(entityTypeDTO.getAsString(SQL_QUERY), oldRecord.getAsString(SQL_QUERY))) {
                // обновить представление в БД
                DDLEngine.createOrReplaceView(entityTypeDTO.getKeyValue());
            }
        }
    }

    /**
     * Individual history cannot be switched off: a true-to-false change is quietly set back to
     * true.
     */
    private void checkForIndividualHistoryTable(EntityDTO entityTypeDTO, EntityDTO oldRecord) {
        // проверка на недоступность удаления или отключения 'Индивидуальная история'
        if (oldRecord.getAsBooleanNullSub(IS_INDIVIDUAL_HISTORY_FIELD, false) &&
                !entityTypeDTO.getAsBooleanNullSub(IS_INDIVIDUAL_HISTORY_FIELD, false)) {
            entityTypeDTO.set(IS_INDIVIDUAL_HISTORY_FIELD, true);
        }

        // A history table is created only for an active type on which the flag has just been
        // switched on.
        if (entityTypeDTO.isActive() && entityTypeDTO.getAsBooleanNullSub(IS_INDIVIDUAL_HISTORY_FIELD, false) &&
                !oldRecord.getAsBooleanNullSub(IS_INDIVIDUAL_HISTORY_FIELD, false)) {

            // The type must belong to the workspace of the current session.
            if(!entityTypeDTO.getWorkspaceId().equals(SessionContextHolder.getWorkspaceId())) {
                throw new ServerException("Вы не можете создать индивидуальную историю для таблицы не из своего пространства");
            }

            // The history table's name is the table name plus the history suffix; an existing
            // ENTITYTYPE row with that name rejects the update.
            EntityDTO historyTable = QueryUtils.getRecord("ENTITYTYPE",
                    "table_name = '" +
                            entityTypeDTO.getAsString(EntityTypeSystemLogic.TABLE_NAME_FIELD) +
                            HistoryUtils.HISTORY_SUFFIX + "'");

            if (!CommonUtils.isEmpty(historyTable)) {
                throw new ServerException("Имя таблицы для индивидуальной истории занято: " +
                        entityTypeDTO.getAsString(EntityTypeSystemLogic.TABLE_NAME_FIELD));
            }

            HistoryUtils.createIndividualHistoryTable(entityTypeDTO);
        }
    }

    /**
     * Skipped when the skipEntityValidation variable is set; TABLE types need no checks here, so
     * only other types have their key field change and key uniqueness checked.
     */
    private void validationsOfQueryEntityType(EntityDTO newEntityType, EntityDTO oldEntityType) {
        if(ContextUtils.getBooleanEnvVar("skipEntityValidation", false)) {
            return;
        }
        SourceType dsType = SourceType.fromString(newEntityType.getAsString(DATA_SOURCE_TYPE_FIELD));
        if (dsType.equals(SourceType.TABLE)) {
            return;
        }

        EntityTypeUtils.checkQueryEntityTypePKFieldHasChanged(newEntityType, oldEntityType);
        EntityTypeUtils.checkQueryEntityTypePrimaryKeyUnique(newEntityType);
    }

    /**
     * Skipped by either environment variable, and only an active type has its Java code fields
     * compiled and checked.
     */
    private void validateJavaCodeFields(EntityDTO entityTypeDTO){
        if(ContextUtils.getBooleanEnvVar("skipEntityValidation", false) ||
                ContextUtils.getBooleanEnvVar("__skipClassLibraryCompilation", false)) {
            return;
        }

        if (entityTypeDTO.getAsBooleanNullSub(FieldNameConstants.IS_ACTIVE, false)) {
            JavaCodeValidator.validateCondition(entityTypeDTO.getTableName(), entityTypeDTO.getId(),
                    entityTypeDTO.getAsString("activeCondition"), "EntityDTO record");

            JavaCodeValidator.validateViewNameCalculation(entityTypeDTO.getId(),
                    entityTypeDTO.getAsString("detailsDisplayCalculation"), "EntityDTO record");

            JavaCodeValidator.validateViewNameCalculation(entityTypeDTO.getId(),
                    entityTypeDTO.getAsString("listDisplayCalculation"), "");

            // The workflow script is checked only when workflow is on and the calculation type is
            // CALCULATION; an empty or unknown type falls back to CONSTANT and is not compiled.
            if (entityTypeDTO.getAsBooleanNullSub(IS_WORKFLOW_ON_FIELD, false)) {
                WorkflowCalculationType workflowCalculationType = WorkflowCalculationType
                        .fromString(entityTypeDTO.getAsString("workflowCalculationType"))
                        .orElse(WorkflowCalculationType.CONSTANT);
                if(workflowCalculationType.equals(WorkflowCalculationType.CALCULATION)){
                    JavaCodeValidator.builtClassAndValidateScript(entityTypeDTO, "workflowCalculation",
                            Object.class.getSimpleName(), "workflowIdOrName", "EntityDTO record");
                }
            }
        }
    }

    /**
     * Acts only when the workflow flag changed between the old and new record.
     */
    private void workflowRequiredFieldsLogic(EntityDTO entityTypeDTO, EntityDTO oldRecord) {
        Boolean before = oldRecord.getAsBooleanNullSub(EntityTypeSystemLogic.IS_WORKFLOW_ON_FIELD, false);
        Boolean after = entityTypeDTO.getAsBooleanNullSub(EntityTypeSystemLogic.IS_WORKFLOW_ON_FIELD, false);

        if (!CommonUtils.isSame(before, after)) {
            // Cluster cache sync is suppressed while the fields are created or toggled, then
            // switched back on before the session factory is reloaded and the description cache
            // refreshed.
            ContextUtils.addEnvironmentVar("__skipClusterCacheSync", true);

            if (!before && after) {
                EntityDescription entityDescription = new EntityDescription(entityTypeDTO.getKeyValue(), true);

                // Required names are lower-cased before the lookup, so a required field counts as
                // present whatever its case in the name list.
                List<String> missedWorkflowFieldNames = WorkflowSystemLogic.IS_WORKFLOW_ON_REQUIRED_FIELDS.stream()
                        .filter(fieldName -> !entityDescription.getPhysicalFieldList().containsKey(fieldName.toLowerCase()))
                        .collect(Collectors.toList());

                if (!missedWorkflowFieldNames.isEmpty()) {
                    // Pattern fields come from the system workspace's "data" type; for missing
                    // fields a and b and type id N this gives "entityTypeId = N and fieldName in
                    // ('a','b')".
                    String wherePart = String.format("entityTypeId = %d and fieldName in (%s)",
                            CacheManager.getInstance().getEntityTypeId(Constants.SYSTEM_WORKSPACE_ID, "data"),
                            missedWorkflowFieldNames.stream().map(name -> "'" + name + "'").collect(Collectors.joining(",")));

                    // Each pattern field is recreated on this type in the SQL table that matches
                    // its sqlBatch.
                    QueryUtils.getRecordList("ENTITYFIELD", wherePart)
                            .forEach(field -> TableUtils.createEntityFieldByPatternField(field, entityTypeDTO.getKeyValue(),
                                    entityDescription.getSqlFullTableName(field.getAsInteger("sqlBatch")),
                                    entityDescription.getSqlTableName(field.getAsInteger("sqlBatch"))));

                    ContextUtils.addMessage(String.format("Созданы обязательные поля для, таблиц использующих Жизненный цикл: [%s]", String.join(", ", missedWorkflowFieldNames)));
                }
                // Runs whether or not fields were just created, so the required fields are always
                // active after workflow is switched on.
                changeActivateFlagForWorkflowFields(entityTypeDTO, true);
            } else if (before && !after) {
                changeActivateFlagForWorkflowFields(entityTypeDTO, false);
            }

            ContextUtils.addEnvironmentVar("__skipClusterCacheSync", false);

            HibernateUtil.reloadSessionFactory(ContextUtils.getWorkspaceId());
            EntityDescriptionCache.getInstance().refreshByEntity(entityTypeDTO);
        }
    }

    /**
     * Matches physical fields to the required names ignoring case, then sets isActive on each
     * cached field and writes it with a direct update.
     */
    private void changeActivateFlagForWorkflowFields(EntityDTO entityTypeDTO, boolean activateFlag) {
        new EntityDescription(entityTypeDTO.getKeyValue(), true).getPhysicalFieldList().entrySet().stream()
                .filter(entry -> WorkflowSystemLogic.IS_WORKFLOW_ON_REQUIRED_FIELDS.stream().anyMatch(
                        name -> entry.getKey().equalsIgnoreCase(name)))
                .map(entry -> CacheManager.getInstance().getEntityField(entry.getValue().getEntityFieldId()))
                .forEach(field -> {
                    field.set(FieldNameConstants.IS_ACTIVE, activateFlag);
                    DatabaseUtils.directUpdate(field);
                });

        // The message lists every required name, not only the fields that were found and changed.
        ContextUtils.addMessage(String.format("%s обязательные поля для дла работы с Жизненными циклами: [%s]", activateFlag ? "Активированы" : "Деактивированы",
                String.join(", ", WorkflowSystemLogic.IS_WORKFLOW_ON_REQUIRED_FIELDS)));

    }

    /**
     * Skipped by the environment variable, for inactive types and for abstract types; the
     * validator is chosen by the source type in the cached description.
     */
    private void validateFieldSystemAndSqlTypes(EntityDTO entityTypeDTO) {
        if(ContextUtils.getBooleanEnvVar("skipEntityValidation", false)) {
            return;
        }
        if (!entityTypeDTO.isActive() || entityTypeDTO.getAsBooleanNullSub(IS_ABSTRACT_FIELD, false)) {
            return;
        }
        EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(entityTypeDTO.getId());
        EntityTypeValidator validator = EntityTypeValidatorFactory.getValidator(entityDescription.getSourceType());
        validator.validateFieldSystemAndSqlTypes(entityDescription);
    }

    /**
     * Throws IllegalArgumentException when the name is taken; it first checks the name's form and
     * its workspace prefix.
     */
    public static void validateEntityName(String tableName, Integer workspaceId) {
        ValidationUtils.validateSystemName(tableName);
        ValidationUtils.validateWorkspacePrefix(tableName, workspaceId);

        List<Integer> workspaceIds = Stream.of(workspaceId).collect(Collectors.toList());

        // Unless the name is a system exceptional table name, a match in the system or template
        // workspace also blocks it.
        if (!ExceptionalTableUtils.isSystemExceptionalTableName(tableName)) {
            workspaceIds.add(Constants.SYSTEM_WORKSPACE_ID);
            workspaceIds.add(Constants.TEMPLATE_WORKSPACE_ID);
        }

        EntityDTO eType = QueryUtils.select()
                .from(EntityNameConstants.ENTITYTYPE)
                .where("tableName=:_tbl_name and workspaceId in (:_ws_ids)")
                .bind("_tbl_name", tableName)
                .bind("_ws_ids", workspaceIds)
                .getRecord();

        // A match in the same workspace reports a duplicate; a match only in the system or
        // template workspace reports the name as reserved.
        if (!CommonUtils.isEmpty(eType)) {
            Integer etWsId = eType.getAsInteger(FieldNameConstants.WORKSPACE_ID);
            if (CommonUtils.isSame(etWsId, workspaceId)) {
                throw new IllegalArgumentException("Таблица с именем '" + tableName + "' уже существует в рабочем пространстве " + workspaceId);
            } else {
                throw new IllegalArgumentException("Имя таблицы '" + tableName + "' зарезервировано системой. Пожалуйста, укажите другое имя.");
            }
        }
    }

}
