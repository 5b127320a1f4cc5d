/*
 * Keeps entity-type metadata in the system schema in step with the physical tables in workspace
 * schemas. It covers adding, renaming, moving and deleting fields and types, and resets field
 * formats whose lookup target is an inactive entity type. Most operations read metadata through
 * QueryUtils or the CacheManager and throw on conflicts before changing anything. They then
 * collect SQL strings in a list and pass them to DDLEngine in a single call.
 * moveEntityTypeToWorkspace and deleteEntityField drop the entity's view before touching tables
 * and recreate it at the end. The generate* methods execute nothing; they return ordered command
 * lists that the caller must run in the given order.
 */
package ru.ip.server.support;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

import ru.ip.server.Constants;
import ru.ip.server.EntityNameConstants;
import ru.ip.server.FieldNameConstants;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.cache.CacheUpdater;
import ru.ip.server.common.SystemDataType;
import ru.ip.server.database.DatabaseInfo;
import ru.ip.server.database.DatabaseUtils;
import ru.ip.server.database.HibernateUtil;
import ru.ip.server.database.ddl.DDLGenerator;
import ru.ip.server.database.sql.DDLEngine;
import ru.ip.server.database.sql.SQLUtils;
import ru.ip.server.database.table.ConstraintType;
import ru.ip.server.database.table.single.EntityField;
import ru.ip.server.database.table.single.Workspace;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.localization.LocalizationUtils;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.fieldformat.FieldFormat;
import ru.ip.server.logic.forms.FormType;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.EntityConstraintUtils;
import ru.ip.server.utils.EntityTypeUtils;
import ru.ip.server.utils.QueryUtils;

/**
 * Holds no state besides the logger; every public method is static and works directly on metadata
 * tables and workspace tables.
 */
public class TableUtils {

    /**
     * Records skipped fields, counts of moved records and the command lists that are assembled.
     */
    private static final Log log = Log.getLogger(TableUtils.class.getName());

    /**
     * Private so the class cannot be instantiated.
     */
    private TableUtils() {
    }

    /**
     * Adds a shortName field to an existing entity type by copying the shortName field of the
     * system "data" type, fills it for existing rows, then puts a unique constraint on it. A type
     * that already has the field is rejected before any DDL runs.
     */
    public static void createShortNameFieldInEntityType(Object idOrTableName) {
        EntityDescription entityDescription = CacheManager.getInstance().getEntityDescriptionByIdOrName(idOrTableName);
        if (entityDescription.hasField(FieldNameConstants.SHORT_NAME)) {
            throw new ValidationException(String.format("Нельзя создать новое поле shortName в таблице '%s' так как оно уже существует.", entityDescription.getTableName()));
        }
        // The pattern comes from the entity type named "data" in the system workspace; its
        // definition (column name, field type and other attributes) becomes the template for the
        // new field.
        Integer dataId = CacheManager.getInstance().getEntityTypeId(Constants.SYSTEM_WORKSPACE_ID, "data");
        // The database evaluates lower('shortName'), so this matches only a field whose name is
        // stored as lower-case shortname.
        EntityDTO shortNamePattern = QueryUtils.getRecord("ENTITYFIELD", "entityTypeId = " + dataId + " and fieldName = lower('shortName')");
        // Both table names are taken for batch 0, so the column is added to the main table of the
        // target type.
        createEntityFieldByPatternField(shortNamePattern, entityDescription.getEntityTypeId(), entityDescription.getSqlFullTableName(0), entityDescription.getSqlTableName(0));
        // The metadata row is read back to confirm the insert; an empty result ends the operation
        // with a ValidationException before the cache or any data is touched.
        EntityDTO newField = QueryUtils.getRecord("ENTITYFIELD", "entityTypeId = " + entityDescription.getEntityTypeId() + " and fieldName = lower('shortName')");
        if (CommonUtils.isEmpty(newField)) {
            throw new ValidationException(String.format("Поле shortName в таблице '%s' не было создано", entityDescription.getTableName()));
        }
        // When the cache reports an update, the description is fetched again so the following
        // steps see the new field; otherwise the earlier object is kept.
        if (CacheUpdater.updateCache(newField)) {
            entityDescription = CacheManager.getInstance().getEntityDescriptionByIdOrName(idOrTableName);
        }
        // Existing rows receive a UUID built from an md5 of random() and clock_timestamp(), both
        // evaluated per row, before the unique constraint is created; an empty table skips the
        // update.
        if (QueryUtils.getCount(entityDescription.getTableName(), "1 = 1") > 0) {
            DDLEngine.executeCommand(entityDescription.getWorkspaceId(), "update " +
                    entityDescription.getSqlFullTableName(0) + " set short_name = md5(random()::text || clock_timestamp()::text)::uuid");
        }
        // The constraint is created last, so it applies to values that have already been filled.
        EntityConstraintUtils.createEntityConstraint(entityDescription.getEntityTypeId(), ConstraintType.UNIQUE, FieldNameConstants.SHORT_NAME, false);
    }

    /**
     * Adds one column to fullSqlTableName and registers it in metadata as a copy of patternField.
     * The column keeps the pattern's sqlFieldName, and its SQL type comes from the pattern's
     * fieldType through DDLGenerator. IF NOT EXISTS lets the DDL pass when the column is already
     * there, but the metadata insert still runs.
     */
    public static void createEntityFieldByPatternField(EntityDTO patternField, Integer entityTypeId, String fullSqlTableName, String simpleSqlTableName) {
        String sqlCommand = String.format("ALTER TABLE %s ADD COLUMN IF NOT EXISTS %s %s", fullSqlTableName,
                patternField.getAsString("sqlFieldName"),
                DDLGenerator.getSqlDataTypeFromSystemDataType(SystemDataType.fromString(patternField.getAsString("fieldType"))));
        DDLEngine.executeCommand(Constants.SYSTEM_WORKSPACE_ID, sqlCommand);
        // The clone, not patternField, receives the new workspace, shortName, owning type and
        // table name; every other attribute is what the clone carries over from the pattern.
        EntityDTO newField = patternField.clone();
        EntityDTO targetType = QueryUtils.getRecordById(EntityNameConstants.ENTITYTYPE, entityTypeId);
        // The workspace is taken from the target entity type, not from the pattern, which belongs
        // to the system "data" type.
        Integer targetWorkspaceId = targetType.getAsInteger(FieldNameConstants.WORKSPACE_ID);
        newField.set(FieldNameConstants.WORKSPACE_ID, targetWorkspaceId);
        // The short name is composed from the target workspace, the target type's tableName and
        // the pattern's fieldName.
        newField.set(FieldNameConstants.SHORT_NAME, EntityTypeUtils.makeEntityFieldShortName(targetWorkspaceId,
                targetType.getAsString("tableName"), patternField.getAsString("fieldName")));
        newField.set("entityTypeId", entityTypeId);
        newField.set("sqlTableName", simpleSqlTableName);
        DatabaseUtils.directInsert(newField);
    }

    /**
     * Adds a column of type sqlFieldType to sqlTableName and registers a matching field record
     * with fixed flags: read-only, searchable, indexed, active, not required, not virtual, batch
     * 0, in the details overview section. fieldFormatId serves as both the display and the search
     * format.
     */
    public static void createEntityField(Integer entityTypeId, String sqlTableName, String displayName, String fieldName, String sqlFieldName, Integer fieldFormatId, String sqlFieldType) {
        // Read before the DDL runs; its getFieldType value fills FIELDTYPE below.
        FieldFormat fFormat = CacheManager.getInstance().getFieldFormat(fieldFormatId);
        // Plain ADD COLUMN, executed in the system workspace context before the metadata row is
        // built.
        DDLEngine.executeCommand(Constants.SYSTEM_WORKSPACE_ID, "ALTER TABLE "
                + sqlTableName + " ADD COLUMN " + sqlFieldName + " " + sqlFieldType);
        EntityDTO eField = new EntityDTO(EntityNameConstants.ENTITYFIELD);
        eField.set("entityTypeId", entityTypeId);
        eField.set("fieldName", fieldName);
        eField.set("sqlTableName", sqlTableName);
        eField.set("sqlFieldName", sqlFieldName);
        eField.set("fieldFormatId", fieldFormatId);
        eField.set("searchFieldFormatId", fieldFormatId);
        // Batch 0 marks the field as living in the main table, matching how batch 0 is treated by
        // the move methods further down.
        eField.set("sqlBatch", 0);
        eField.set("FIELDTYPE", fFormat.getFieldType());
        eField.set("DISPLAYNAME", displayName);
        eField.set("ISREADONLY", true);
        eField.set("ISSEARCHABLE", true);
        eField.set("ISREQUIRED", false);
        eField.set("ISACTIVE", true);
        eField.set("ISINDEXED", true);
        eField.set("ISVIRTUAL", false);
        eField.set("DEFAULTGROUP", LocalizationUtils.getDetailsOverviewSectionName());
        DatabaseUtils.directInsert(eField);
    }

    /**
     * Renumbers an entity type by rewriting its id in the type table, the string and integer array
     * tables, history, its details/list/search/create forms, and every data column that stores
     * entity type ids through a lookup format. All updates are gathered first and run together
     * only after both checks pass.
     */
    public static void changeEntityTypeId(Integer oldEntityTypeId, Integer newEntityTypeId) {
        // The target id must be free and the source type must exist; either failure throws before
        // any command is built.
        if (QueryUtils.isExist(EntityNameConstants.ENTITYTYPE, "entityTypeId=" + newEntityTypeId)) {
            throw new IllegalArgumentException("New EntityTypeId is in use.");
        }
        EntityDTO entityType = QueryUtils.getRecordById(EntityNameConstants.ENTITYTYPE, oldEntityTypeId);
        if (CommonUtils.isEmpty(entityType)) {
            throw new IllegalArgumentException("EntityType with ID=" + oldEntityTypeId + " not found.");
        }
        // Field formats that look up entitytype by entitytypeid mark columns holding entity type
        // ids; every entity field using one of these formats is a column whose values must follow
        // the new id.
        List<Integer> ffIds = QueryUtils.select("fieldFormatId").from(EntityNameConstants.FIELDFORMAT).where("lookupEntity='entitytype' and LOOKUPFIELD='entitytypeid'").getIntegerList();
        List<EntityDTO> entityFields = QueryUtils.select().from(EntityNameConstants.ENTITYFIELD).where(SQLUtils.in("fieldFormatId", ffIds, Integer.class)).getRecordList();
        List<String> renameCommandList = new ArrayList<>();

        // The type row's own key changes together with the system tables that reference it by
        // entitytype_id.
        renameCommandList.add("update system.ipentitytype set entitytype_id=" + newEntityTypeId + " where entitytype_id=" + oldEntityTypeId);
        renameCommandList.add("update system.ipstringarray set entitytype_id=" + newEntityTypeId + " where entitytype_id=" + oldEntityTypeId);
        renameCommandList.add("update system.ipintegerarray set entitytype_id=" + newEntityTypeId + " where entitytype_id=" + oldEntityTypeId);
        renameCommandList.add("update system.history set entitytype_id=" + newEntityTypeId + " where entitytype_id=" + oldEntityTypeId);
        // Only forms of these four types are re-pointed; forms of any other type keep their
        // entity_id.
        renameCommandList.add("update system.ipform set entity_id=" + newEntityTypeId + " where entity_id=" + oldEntityTypeId + " and " +
                SQLUtils.in("form_type", Arrays.asList(
                        FormType.DETAILS.getName(),
                        FormType.LIST.getName(),
                        FormType.SEARCH.getName(),
                        FormType.CREATE.getName()
                ), String.class));

        // The workspace short name serves as the schema. For example, a field in workspace sales
        // with table orders_b0 and column type_id yields "update sales.orders_b0 set type_id=NEW
        // where type_id=OLD".
        for (EntityDTO ef : entityFields) {
            Workspace ws = CacheManager.getInstance().getWorkspace(ef.getAsInteger(FieldNameConstants.WORKSPACE_ID));
            String sqlTableName = ef.getAsString("sqlTableName");
            String sqlFieldName = ef.getAsString("sqlFieldName");
            // Fields without a table or column name, or whose table does not exist in the
            // workspace schema, are logged and skipped instead of failing the whole renumbering.
            if (CommonUtils.isEmpty(sqlTableName) || CommonUtils.isEmpty(sqlFieldName) || !DatabaseInfo.checkTableExists(ws.getShortName(), sqlTableName)) {
                log.info("changeEntityTypeId ignore field: " + ef);
                continue;
            }
            renameCommandList.add("update " + ws.getShortName() + "." + sqlTableName + " set " +
                    sqlFieldName + "=" + newEntityTypeId + " where " + sqlFieldName + " = " + oldEntityTypeId);
        }
        // One call carries the whole list: system table updates first, data columns last.
        DDLEngine.executeCommand(Constants.SYSTEM_WORKSPACE_ID, renameCommandList);
    }

    /**
     * Renames an entity type to newTableName. It drops the view under the old name, updates
     * table_name and renames the main (b0) and attribute (b1) tables where they exist. It then
     * re-points field, field format and form metadata to the new names.
     */
    public static void changeEntityTypeName(Integer entityTypeId, String newTableName) {
        EntityDTO entityType = QueryUtils.getRecordById(EntityNameConstants.ENTITYTYPE, entityTypeId);
        if (CommonUtils.isEmpty(entityType)) {
            throw new IllegalArgumentException("EntityType with ID=" + entityTypeId + " not found.");
        }
        Integer workspaceId = entityType.getAsInteger(FieldNameConstants.WORKSPACE_ID);
        // The new name must be unused both in the type's own workspace and in the system
        // workspace; it is passed through escapeLiteral for these checks.
        if (QueryUtils.isExist(EntityNameConstants.ENTITYTYPE, "workspaceId=" + workspaceId + " and tableName='" + escapeLiteral(newTableName) + "'")) {
            throw new IllegalArgumentException("TableName '" + newTableName + "' already used in workspace with ID=" + workspaceId);
        }
        if (QueryUtils.isExist(EntityNameConstants.ENTITYTYPE, "workspaceId=" + Constants.SYSTEM_WORKSPACE_ID + " and tableName='" + escapeLiteral(newTableName) + "'")) {
            throw new IllegalArgumentException("TableName '" + newTableName + "' already used in SYSTEM workspace");
        }

        Workspace workspace = CacheManager.getInstance().getWorkspace(workspaceId);
        String schemaName = workspace.getShortName();
        String oldTableName = entityType.getAsString("tableName");
        String oldSqlTableNameB0 = entityType.getAsString("sqlTableMain");
        String oldSqlTableNameB1 = entityType.getAsString("sqlTableAttr");
        // New physical names for batch 0 and batch 1 are generated from the workspace short name
        // and the new table name.
        String newSqlTableNameB0 = EntityTypeUtils.genSqlTableName(workspace.getShortName(), newTableName, 0);
        String newSqlTableNameB1 = EntityTypeUtils.genSqlTableName(workspace.getShortName(), newTableName, 1);

        List<String> renameCommandList = new ArrayList<>();
        // The view named from oldTableName is dropped before anything is renamed; this list does
        // not recreate it.
        renameCommandList.add(DDLEngine.getDropViewCommand(schemaName + "." + EntityDescription.getViewName(oldTableName), false));
        renameCommandList.add("update system.ipentitytype set table_name='" + escapeLiteral(newTableName) + "' where entitytype_id=" + entityTypeId);
        // When sqlTableMain or sqlTableAttr is null, that table's rename and its metadata updates
        // are skipped.
        if (oldSqlTableNameB0 != null) {
            renameCommandList.add(DDLEngine.generateRenameTableNameCommand(schemaName, oldSqlTableNameB0, newSqlTableNameB0));
            renameCommandList.add("update system.ipentitytype set sql_table_main='" + escapeLiteral(newSqlTableNameB0) + "' where entitytype_id=" + entityTypeId);
            // Only fields of this type that point at the old main table are switched, so fields in
            // the attribute table are handled by the next block.
            renameCommandList.add("update system.ipentityfield set sql_table_name='" + escapeLiteral(newSqlTableNameB0) + "' where entitytype_id=" + entityTypeId + " and sql_table_name='" + escapeLiteral(oldSqlTableNameB0) + "'");
        }
        if (oldSqlTableNameB1 != null) {
            renameCommandList.add(DDLEngine.generateRenameTableNameCommand(schemaName, oldSqlTableNameB1, newSqlTableNameB1));
            renameCommandList.add("update system.ipentitytype set sql_table_attr='" + escapeLiteral(newSqlTableNameB1) + "' where entitytype_id=" + entityTypeId);
            renameCommandList.add("update system.ipentityfield set sql_table_name='" + escapeLiteral(newSqlTableNameB1) + "' where entitytype_id=" + entityTypeId + " and sql_table_name='" + escapeLiteral(oldSqlTableNameB1) + "'");
        }

        // Lookup formats are re-pointed only within the type's workspace; formats in other
        // workspaces that name the old table keep that name.
        renameCommandList.add("update system.ipfieldformat set lookup_entity='" + escapeLiteral(newTableName) + "' where lookup_entity='" + escapeLiteral(oldTableName) + "' and workspace_id=" + workspaceId);

        // todo ниже классическая ошибка , надо по ссылке параметров делать
        renameCommandList.add("update system.ipform set entity_name='" + escapeLiteral(newTableName) + "' where entity_id=" + entityTypeId + " and entity_name='" + escapeLiteral(oldTableName) + "'");

        // The whole list runs as one batch in the system workspace context.
        DDLEngine.executeCommand(Constants.SYSTEM_WORKSPACE_ID, renameCommandList);
    }

    /**
     * Renames a field's logical name and, when the type's base entity type passes
     * isSystemEntityType, its SQL column. It then adjusts the type's key field name, lookup fields
     * in field formats and key_field in display_b0. Both names go through CommonUtils.toSystemCase
     * before any check, and the assembled command list is written to the log.
     */
    public static void changeEntityFieldName(Integer entityFieldId, String newFieldName, String newSqlFieldName) {
        EntityDTO eField = QueryUtils.getRecordById(EntityNameConstants.ENTITYFIELD, entityFieldId);
        if (CommonUtils.isEmpty(eField)) {
            throw new IllegalArgumentException("EntityField with entityFieldId=" + entityFieldId + " not found");
        }
        newFieldName = CommonUtils.toSystemCase(newFieldName);
        newSqlFieldName = CommonUtils.toSystemCase(newSqlFieldName);
        Integer entityTypeId = eField.getAsInteger("entityTypeId");
        String oldFieldName = eField.getAsString("fieldName");
        EntityDescription eDescription = CacheManager.getInstance().getEntityDescription(entityTypeId);
        String tableName = eDescription.getTableName();
        Workspace ws = CacheManager.getInstance().getWorkspace(eDescription.getWorkspaceId());
        // The new logical name must be unused within the same entity type.
        if (QueryUtils.isExist(EntityNameConstants.ENTITYFIELD, "entityTypeId=" + entityTypeId
                + " and fieldName='" + escapeLiteral(newFieldName) + "'")) {
            throw new IllegalArgumentException("EntityField with fieldName='" + newFieldName + "' already exists");
        }
        // A null newSqlFieldName skips this check; otherwise the column name must be unused among
        // fields of the same sqlBatch as the renamed field.
        if (newSqlFieldName != null && QueryUtils.isExist(EntityNameConstants.ENTITYFIELD, "entityTypeId=" + entityTypeId + " and "
                + "sqlBatch=" + eField.getAsInteger("sqlBatch")
                + " and sql_field_name='" + escapeLiteral(newSqlFieldName) + "'")) {
            throw new IllegalArgumentException("EntityField with sqlFieldName='" + newSqlFieldName
                    + "' already exists in batch=" + eField.getAsInteger("sqlBatch"));
        }

        List<String> renameCommandList = new ArrayList<>();
        renameCommandList.add("update system.ipentityfield set field_name='" + escapeLiteral(newFieldName) + "' where entityfield_id=" + entityFieldId);
        // The column is renamed only when a non-empty new SQL name is given and the base type
        // check passes; otherwise only the logical name changes.
        if (!CommonUtils.isEmpty(newSqlFieldName) && EntityTypeUtils.isSystemEntityType(eDescription.getBaseEntityTypeId())) {
            renameCommandList.add(DDLEngine.generateRenameColumnNameCommand(ws.getShortName(), eField.getAsString("sqlTableName"),
                    eField.getAsString("sqlFieldName"), newSqlFieldName));
            renameCommandList.add("update system.ipentityfield set sql_field_name='" + escapeLiteral(newSqlFieldName) + "' where entityfield_id=" + entityFieldId);
        }

        // If the renamed field is the type's key field, pk_field_name follows the new name.
        if (CommonUtils.isSame(eDescription.getKeyFieldName(), oldFieldName)) {
            renameCommandList.add("update system.ipentitytype set pk_field_name='" + escapeLiteral(newFieldName) + "' where entitytype_id=" + entityTypeId);
        }
        // Matching is case-insensitive on both names. For example, lookup_field 'Code' with
        // lookup_entity 'Orders' matches oldFieldName 'code' in table 'orders'.
        renameCommandList.add("update system.ipfieldformat set lookup_field='" + escapeLiteral(newFieldName)
                + "' where lower(lookup_field)=lower('" + escapeLiteral(oldFieldName) + "') and lower(lookup_entity)=lower('" + escapeLiteral(tableName) + "')");

        renameCommandList.add("update system.display_b0 set key_field='" + escapeLiteral(newFieldName)
                + "' where lower(key_field)=lower('" + escapeLiteral(oldFieldName) + "') and entitytype_id=" + entityTypeId);

        // All commands go into one log entry, separated by newlines.
        log.info("renameCommandList:\n" + StringUtils.join(renameCommandList, "\n"));
    }

    /**
     * Moves an entity type, its metadata and its physical tables into another workspace schema. A
     * missing workspace, a missing type, or a type already in the target workspace ends the call
     * with a warning and no changes. The order is: drop view, update type row, move dependent
     * metadata, move tables with SET SCHEMA, recreate view.
     */
    public static void moveEntityTypeToWorkspace(Integer entityTypeId, Integer newWorkspaceId) {
        EntityDTO newWorkspace = QueryUtils.getRecordById("Workspace", newWorkspaceId);
        if (CommonUtils.isEmpty(newWorkspace)) {
            log.warn("Workspace with id " + newWorkspaceId + " not found!");
            return;
        }
        EntityDTO entityType = QueryUtils.getRecordById(EntityNameConstants.ENTITYTYPE, entityTypeId);
        if (CommonUtils.isEmpty(entityType)) {
            log.warn("EntityType with id " + entityTypeId + " not found!");
            return;
        }
        if (CommonUtils.isSame(entityType.getAsInteger(FieldNameConstants.WORKSPACE_ID), newWorkspaceId)) {
            log.warn("EntityType with id " + entityTypeId + " has already attachet to Wrokspace " + newWorkspaceId);
            return;
        }
        DDLEngine.dropView(entityTypeId);

        // The old workspace id is read before the type row is changed, because after the set below
        // the DTO holds the new id.
        Integer oldWorkspaceId = entityType.getAsInteger(FieldNameConstants.WORKSPACE_ID);
        EntityDTO oldWorkspace = QueryUtils.getRecordById("Workspace", oldWorkspaceId);

        entityType.set(FieldNameConstants.WORKSPACE_ID, newWorkspaceId);
        // The type row is saved before its dependent records.
        entityType.doUpdate();

        // Nine kinds of dependent metadata records bound to this type receive the new workspace
        // id, one record at a time.
        moveToWorkspaceByQuery(EntityNameConstants.ENTITYFIELD, "entityTypeId=" + entityTypeId, newWorkspaceId);
        moveToWorkspaceByQuery(EntityNameConstants.ENTITYRULE, "entityTypeId=" + entityTypeId, newWorkspaceId);
        moveToWorkspaceByQuery(EntityNameConstants.ENTITYBUTTON, "entityTypeId=" + entityTypeId, newWorkspaceId);
        moveToWorkspaceByQuery(EntityNameConstants.ENTITYACCESSMAP, "entityTypeId=" + entityTypeId, newWorkspaceId);
        moveToWorkspaceByQuery(EntityNameConstants.ENTITYNOTIFICATION, "entityTypeId=" + entityTypeId, newWorkspaceId);
        moveToWorkspaceByQuery(EntityNameConstants.ALERT, "entityTypeId=" + entityTypeId, newWorkspaceId);
        moveToWorkspaceByQuery(EntityNameConstants.CALENDAREVENTMAPPING, "entityTypeId=" + entityTypeId, newWorkspaceId);
        moveToWorkspaceByQuery(EntityNameConstants.ENTITYCONSTRAINT, "entityTypeId=" + entityTypeId, newWorkspaceId);
        moveToWorkspaceByQuery(EntityNameConstants.ENTITYCONSTRAINTENTRY, "entityTypeId=" + entityTypeId, newWorkspaceId);

        List<String> sqlCommands = new ArrayList<>();
        // SET SCHEMA keeps the table name and moves it from the old workspace schema to the new
        // one; the main table is always moved, the attribute table only when sqlTableAttr is
        // non-empty.
        sqlCommands.add("ALTER TABLE " + oldWorkspace.getAsString("shortName") + "."
                + entityType.getAsString("sqlTableMain") + " SET SCHEMA " + newWorkspace.getAsString("shortName"));
        if (!CommonUtils.isEmpty(entityType.getAsString("sqlTableAttr"))) {
            sqlCommands.add("ALTER TABLE " + oldWorkspace.getAsString("shortName") + "."
                    + entityType.getAsString("sqlTableAttr") + " SET SCHEMA " + newWorkspace.getAsString("shortName"));
        }

        // Runs through the system Hibernate session; the view is recreated only after both tables
        // are in the new schema.
        DDLEngine.executeCommand(HibernateUtil.getSystemSession(), sqlCommands.toArray(new String[sqlCommands.size()]));
        DDLEngine.createOrReplaceView(entityTypeId);
    }

    /**
     * Loads every record of the entity type identified by entityTypeId that matches whereQuery and
     * saves each with the new workspace id; when nothing matches, only the count is logged.
     */
    private static void moveToWorkspaceByQuery(Integer entityTypeId, String whereQuery, Integer dstWorkspaceId) {
        List<EntityDTO> entityList = QueryUtils.select().from(entityTypeId).where(whereQuery).getRecordList();
        log.info("moveToWorkspaceByQuery: for EntityTypeId " + entityTypeId + " " + CommonUtils.size(entityList) + " records to move");
        for (EntityDTO entity : entityList) {
            entity.set(FieldNameConstants.WORKSPACE_ID, dstWorkspaceId);
            entity.doUpdate();
        }
    }

    /**
     * Looks up the field record by id and delegates to the DTO overload, which throws if the
     * lookup yields null.
     */
    public static void deleteEntityField(Integer entityFieldId) {
        deleteEntityField(QueryUtils.getRecordById(EntityNameConstants.ENTITYFIELD, entityFieldId));
    }

    /**
     * Finds the field by type id and escaped name, then delegates; a null result is rejected by
     * the DTO overload.
     */
    public static void deleteEntityField(Integer entityTypeId, String fieldName) {
        EntityDTO eField = QueryUtils.select().from(EntityNameConstants.ENTITYFIELD).where("entityTypeId=" + entityTypeId
                + " and fieldName='" + escapeLiteral(fieldName) + "'").getRecord();
        deleteEntityField(eField);
    }

    /**
     * Deletes a field: marks it inactive, drops the type's view, then in one batch deletes the
     * metadata row and, unless the field is virtual or an array, drops its column; the view is
     * recreated at the end.
     */
    public static void deleteEntityField(EntityDTO eField) { // todo check all EntityField links in metadata tables
        if (eField == null) {
            throw new IllegalArgumentException("EntityField is NULL");
        }
        // The DTO's table name is compared case-insensitively, so a record of any other entity is
        // refused before anything changes.
        if (!"ENTITYFIELD".equalsIgnoreCase(eField.getTableName())) {
            throw new IllegalArgumentException("passed EntityDTO is not a EntityField");
        }
        Integer entityTypeId = eField.getAsInteger("entityTypeId");
        Integer workspaceId = eField.getAsInteger(FieldNameConstants.WORKSPACE_ID);
        // Missing isVirtual or isArray flags count as false, which means such a field's column is
        // dropped.
        Boolean isVirtual = eField.getAsBooleanNullSub("isVirtual", false);
        Boolean isArray = eField.getAsBooleanNullSub("isArray", false);
        Workspace ws = CacheManager.getInstance().getWorkspace(workspaceId);
        // The deactivation is saved on its own before the delete commands run.
        eField.set("isActive", false);
        eField.doUpdate();
        DDLEngine.dropView(entityTypeId);
        List<String> commandList = new ArrayList<>();
        commandList.add("delete from system.ipentityfield where entityfield_id=" + eField.getKeyValue());
        // Virtual and array fields get only the metadata delete; no column is dropped for them.
        if (!isVirtual && !isArray) {
            commandList.add(DDLEngine.generateDeleteColumnCommand(
                    ws.getShortName(), eField.getAsString("sqlTableName"), eField.getAsString("sqlFieldName")));
        }
        log.info("commandList:\n" + CommonUtils.join(commandList, "\n"));
        // Runs in the field's workspace context, after which the view is rebuilt.
        DDLEngine.executeCommand(workspaceId, commandList);
        DDLEngine.createOrReplaceView(entityTypeId);
    }

    /**
     * Registers a field record only, through doInsert: no column is created, and no SQL field name
     * or batch is set here. A name already present in the type and an unknown type id both throw.
     */
    public static void addSystemEntityField(Integer entityTypeId, String fieldName, Integer fieldFormatId, String sectionName, String displayName) {
        if (QueryUtils.isExist(EntityNameConstants.ENTITYFIELD, "entitytypeId=" + entityTypeId + " and fieldName='" + escapeLiteral(fieldName) + "'")) {
            throw new IllegalArgumentException("Поле " + fieldName + " уже зарегистрировано в таблице " + entityTypeId);
        }
        EntityDTO eType = QueryUtils.getRecordById(EntityNameConstants.ENTITYTYPE, entityTypeId);
        if (CommonUtils.isEmpty(eType)) {
            throw new IllegalArgumentException("Описание таблицы с номером " + entityTypeId + " не найдено.");
        }
        Integer workspaceId = eType.getAsInteger(FieldNameConstants.WORKSPACE_ID);
        EntityDTO eField = new EntityDTO(EntityNameConstants.ENTITYFIELD);
        eField.set("entityTypeId", entityTypeId);
        eField.set("fieldName", fieldName);
        eField.set("defaultgroup", sectionName);
        eField.set("displayName", displayName);
        eField.set("fieldFormatId", fieldFormatId);
        eField.set(FieldNameConstants.WORKSPACE_ID, workspaceId);
        // The short name is composed as in createEntityFieldByPatternField, from the workspace,
        // the type's tableName and fieldName.
        eField.set(FieldNameConstants.SHORT_NAME, EntityTypeUtils.makeEntityFieldShortName(workspaceId, eType.getAsString("tableName"), fieldName));
        eField.doInsert();
    }

    /**
     * Генерация команд обновления для перемещения поля из таблицы атрибутов(b1) в основную таблицу(b0).
     *
     * @param entityTypeId         ID таблицы
     * @param fieldName            Имя поля для перемещения
     * @param mainTableSqlFieldName Новое имя поля в таблице b0
     * @return Список из трех команд для обновления команды и таблицы метаданных
     */
    @SuppressWarnings("SpellCheckingInspection")
    public static List<String> generateMoveFieldToMainBatch0SqlCommands(Integer entityTypeId, String fieldName, String mainTableSqlFieldName) {
        // The field comes from the cached description; an unknown name throws inside
        // getEntityFieldOrThrowException.
        EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(entityTypeId);
        EntityField entityField = entityDescription.getEntityFieldOrThrowException(fieldName);
        if (entityField.isVirtual() || entityField.isLinkedField() || entityField.isCalculatedField()) {
            throw new ValidationException("Операция не может быть применена к виртуальному или вычисляемому полю");
        }
        // Batch 0 is the main table. Any batch of 1 or higher passes, so fields from extra
        // attribute batches also move straight to the main table.
        if (entityField.getSqlBatch() == 0) {
            throw new ValidationException("Поле " + fieldName + " уже находится в основной таблице");
        }
        // The target column name must not be held by another batch 0 field of the type.
        if (QueryUtils.isExist(EntityNameConstants.ENTITYFIELD, "entityTypeId=" + entityTypeId +
                        " and sqlBatch=0" + " and sqlFieldName='" + escapeLiteral(mainTableSqlFieldName) + "'")) {
            throw new ValidationException("SQL имя поля " + mainTableSqlFieldName +
                    " уже зарезервировано за другим полем таблицы " + entityDescription.getSqlTableMain());
        }
        Workspace workspace = CacheManager.getInstance().getWorkspace(entityDescription.getWorkspaceId());
        String keyFieldSqlName = entityDescription.getKeySqlFieldName();
        // Correlated update over every main-table row: each b0 row takes the value from the
        // attribute row with the same key and the field's batch, and rows without such a row get
        // null. For example, key id, source col_a in batch 1 and target col_x give "update ws.main
        // b0 set col_x = (select b1.col_a from ws.attr b1 where b1.id=b0.id and b1.batch=1)".
        String moveDataCommand = "update " +
                workspace.getShortName() + "." + entityDescription.getSqlTableMain() +
                " b0 set " +
                mainTableSqlFieldName +
                " = (select b1." +
                entityField.getSqlFieldName() +
                " from " +
                workspace.getShortName() + "." + entityField.getSqlTableName() +
                " b1 where b1." +
                keyFieldSqlName +
                "=b0." +
                keyFieldSqlName +
                " and b1.batch=" +
                entityField.getSqlBatch() +
                ")";
        // The metadata row is found by lower-cased attribute table name and field name, then
        // switched to batch 0, the main table and the new column name.
        String updateMetadataCommand = "update system.ipentityfield set sql_batch=0, sql_table_name='" +
                escapeLiteral(entityDescription.getSqlTableMain()) +
                "', sql_field_name='" +
                escapeLiteral(mainTableSqlFieldName) +
                "' where lower(sql_table_name)='" +
                escapeLiteral(entityDescription.getSqlTableAttr().toLowerCase()) +
                "' and lower(field_name)='" +
                escapeLiteral(fieldName.toLowerCase()) +
                "'";
        // Old values are nulled only in rows of the field's batch, leaving other batches in the
        // attribute table untouched. The three commands must run in list order; running the
        // cleanup before the copy would lose the data.
        String cleanupAttrColumnData = "update " +
                workspace.getShortName() + "." + entityField.getSqlTableName() +
                " set " +
                entityField.getSqlFieldName() +
                " = null where batch=" +
                entityField.getSqlBatch();
        return Arrays.asList(moveDataCommand, updateMetadataCommand, cleanupAttrColumnData);
    }

    /**
     * Генерация команд обновления для перемещения поля из дополнительного пакета (batch 2 и выше) в пакет 1 таблицы атрибутов.
     *
     * @param entityTypeId         ID таблицы
     * @param fieldName            Имя поля для перемещения
     * @param batch1SqlFieldName Новое имя поля в пакете 1
     * @return Список из трех команд для обновления команды и таблицы метаданных
     */
    @SuppressWarnings("SpellCheckingInspection")
    public static List<String> generateMoveFieldToAttrBatch1SqlCommands(Integer entityTypeId, String fieldName, String batch1SqlFieldName) {
        EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(entityTypeId);
        EntityField entityField = entityDescription.getEntityFieldOrThrowException(fieldName);
        if (entityField.isVirtual() || entityField.isLinkedField() || entityField.isCalculatedField()) {
            throw new ValidationException("Операция не может быть применена к виртуальному или вычисляемому полю");
        }
        // Only fields in batch 2 or higher qualify; batches 0 and 1 are rejected.
        if (entityField.getSqlBatch() < 2) {
            throw new ValidationException("Поле " + fieldName + " уже находится в целевой таблице");
        }
        // The target name must be unused among batch 1 fields of the type.
        if (QueryUtils.isExist(EntityNameConstants.ENTITYFIELD, "entityTypeId=" + entityTypeId +
                " and sqlBatch=1" + " and sqlFieldName='" + escapeLiteral(batch1SqlFieldName) + "'")) {
            throw new ValidationException("SQL имя поля " + batch1SqlFieldName +
                    " уже зарезервировано за другим полем таблицы " + entityDescription.getSqlTableMain());
        }
        Workspace workspace = CacheManager.getInstance().getWorkspace(entityDescription.getWorkspaceId());
        String keyFieldSqlName = entityDescription.getKeySqlFieldName();
        // Unlike the batch 0 move, only attribute rows with batch=1 are updated, so a key without
        // a batch 1 row receives nothing, and a batch 1 row without a matching source row gets
        // null.
        String moveDataCommand = "update " +
                workspace.getShortName() + "." + entityDescription.getSqlTableAttr() +
                " b1 set " +
                batch1SqlFieldName +
                " = (select b2." +
                entityField.getSqlFieldName() +
                " from " +
                workspace.getShortName() + "." + entityField.getSqlTableName() +
                " b2 where b2." +
                keyFieldSqlName +
                "=b1." +
                keyFieldSqlName +
                " and b2.batch=" +
                entityField.getSqlBatch() +
                ") where b1.batch=1";
        // The field moves to batch 1 with the new column name and stays in the attribute table.
        String updateMetadataCommand = "update system.ipentityfield set sql_batch=1, sql_table_name='" +
                escapeLiteral(entityDescription.getSqlTableAttr()) +
                "', sql_field_name='" +
                escapeLiteral(batch1SqlFieldName) +
                "' where lower(sql_table_name)='" +
                escapeLiteral(entityDescription.getSqlTableAttr().toLowerCase()) +
                "' and lower(field_name)='" +
                escapeLiteral(fieldName.toLowerCase()) +
                "'";
        // Nulls the old column only in rows of the old batch; as with the batch 0 move, the
        // commands must run in list order.
        String cleanupAttrColumnData = "update " +
                workspace.getShortName() + "." + entityField.getSqlTableName() +
                " set " +
                entityField.getSqlFieldName() +
                " = null where batch=" +
                entityField.getSqlBatch();
        return Arrays.asList(moveDataCommand, updateMetadataCommand, cleanupAttrColumnData);
    }

    /**
     * Генерация команд обновления для смены типа данных поля между {@link SystemDataType#TEXT} и {@link SystemDataType#STRING}.
     *
     * @param tableName          Имя таблицы, в которой находится изменяемое поле
     * @param fieldName              Имя изменяемого поля
     * @param newFieldSystemDataType Новый тип данных
     * @return Список из трех команд для обновления команды и таблицы метаданных
     */
    public static List<String> generateChangeFieldSystemDataTypeCommandsText2String(String tableName, String fieldName, String newFieldSystemDataType) {
        // A null table name is rejected here; errors about the field itself come from
        // getEntityFieldOrThrowException.
        if (Objects.isNull(tableName)) {
            throw new ValidationException("Не передано имя таблицы.");
        }
        EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(tableName);
        EntityField entityField = entityDescription.getEntityFieldOrThrowException(fieldName);
        if (entityField.isVirtual() || entityField.isLinkedField() || entityField.isCalculatedField()) {
            throw new ValidationException("Операция не может быть применена к виртуальному или вычисляемому полю.");
        }
        // Only main-table (batch 0) fields are handled.
        if (entityField.getSqlBatch() > 0) {
            throw new ValidationException("Смена типа для таблицы атрибутов не реализован");
        }
        SystemDataType systemDataType = SystemDataType.fromString(newFieldSystemDataType);
        // Both the current and the new type must be TEXT or STRING; any other pairing reaches the
        // else branch, which throws naming both types.
        if ((entityField.getSystemDataType().equals(SystemDataType.TEXT) ||
                entityField.getSystemDataType().equals(SystemDataType.STRING)) &&
                (systemDataType.equals(SystemDataType.TEXT) ||
                systemDataType.equals(SystemDataType.STRING))) {
            // Changing to the same type is refused.
            if (entityField.getSystemDataType().equals(systemDataType)) {
                throw new ValidationException("Текущий тип поля равен изменяемому, операция нецелесообразна.");
            }
            // Picks a free main-table column for the new type; throws when the type has no slots
            // or the slot lies outside the main table.
            String newSqlFieldName = getNewSqlFieldName(entityDescription.getEntityTypeId(), systemDataType, entityField.isIndexed());
            // In this list the metadata update comes first, then the copy from the old column to
            // the new one, then clearing the old column, each over every row of the main table;
            // every command ends with a semicolon.
            String updateFieldCommand = "update system.ipentityfield set field_type = '" + systemDataType.getDataType() +
                    "' , sql_field_name = '" + newSqlFieldName +
                    "' where entityfield_id = " + entityField.getEntityFieldId() + ";";

            String moveDataCommand = "update " + entityDescription.getSqlFullTableName(0) +
                    " set " + newSqlFieldName + " = " + entityField.getSqlFieldName() + ";";
            String cleanOldFieldDataCommand = "update " + entityDescription.getSqlFullTableName(0) +
                    " set " + entityField.getSqlFieldName() + " = null;";
            return Arrays.asList(updateFieldCommand, moveDataCommand, cleanOldFieldDataCommand);
        } else {
            throw new ValidationException(String.format("Метод предусматривает только переход между полями типа TEXT и STRING. Тип поля %s, Новый тип %s",
                    entityField.getSystemDataType().getDataType(), systemDataType.getDataType()));
        }
    }

    /**
     * Doubles single quotes so the value fits inside a '...' SQL literal, e.g. O'Neil becomes
     * O''Neil; StringUtils.replace returns null for null.
     */
    private static String escapeLiteral(String value) {
        return StringUtils.replace(value, "'", "''");
    }

    /**
     * Finds the SQL column name for a new field of systemDataType in the main table.
     */
    private static String getNewSqlFieldName(Integer entityTypeId, SystemDataType systemDataType, Boolean isIndexed) {
        EntityDTO entityType = QueryUtils.getRecordById("ENTITYTYPE", entityTypeId);
        // A count of zero makes fields of this type unavailable to the table and ends with an
        // exception.
        Integer typeCount = EntityTypeUtils.getTypeCount(entityType, systemDataType);
        if (typeCount == 0) {
            throw new IllegalArgumentException("Fields with type '" + systemDataType.getDataType() + "' are not allowed for table ");
        }
        // A non-zero left part is treated as a slot outside the main table and rejected; the right
        // part is the slot number from which genSqlFieldName builds the column name.
        Pair<Integer, Integer> sqlMapping = EntityTypeUtils.getSqlMapping(entityType.getId(), systemDataType, isIndexed, typeCount);

        if (sqlMapping.getLeft() > 0) {
            throw new ValidationException("В основной таблице нет места для нового типа поля. Переход в таблицу атрибутов не реализован.");
        }

        return EntityTypeUtils.genSqlFieldName(systemDataType, sqlMapping.getRight());
    }

    /**
     * Finds active fields whose format looks up an inactive entity type, matched by table name and
     * workspace. Each is switched to a generic format chosen by field type: INTEGER, STRING, or
     * DEFAULT_HISTORY for virtual fields. Fields of any other type are left unchanged.
     */
    public static void changeEntityFieldFormatWithInactiveEntitytype(){
        // Kept in one variable because the column is used in both the select list and the type
        // comparisons below.
        String fieldtypeFieldName = "field_type";
        // Although the joins are left joins, the condition on ffet.is_active drops rows without a
        // matching type, so only fields with a resolved inactive lookup type remain.
        String query = "select distinct\n" +
                "ef.entitytype_id, ef.entityfield_id, ef.field_format_id, ef."+fieldtypeFieldName+",\n" +
                "ff.lookup_entity, ffet.is_active, ef.workspace_id\n" +
                "from system.ipentityfield ef\n" +
                "left join system.ipfieldformat ff on ef.field_format_id = ff.field_format_id\n" +
                "left join system.ipentitytype ffet on ff.lookup_entity = ffet.table_name and ff.workspace_id = ffet.workspace_id\n" +
                "where ffet.is_active = 0 and ef.is_active = 1";
        List<EntityDTO> efList = QueryUtils.getRecordList(query);
        List<String> sqlCommands = new ArrayList<>();
        for (EntityDTO ef : efList){
            if (SystemDataType.INTEGER.getDataType().equals(ef.getAsString(fieldtypeFieldName))){
                sqlCommands.add("update system.ipentityfield set field_format_id = "+FieldFormat.INTEGER+" where entityfield_id = " + ef.getAsInteger("entityfield_id"));
            }
            else if (SystemDataType.STRING.getDataType().equals(ef.getAsString(fieldtypeFieldName))){
                sqlCommands.add("update system.ipentityfield set field_format_id = "+FieldFormat.STRING+" where entityfield_id = " + ef.getAsInteger("entityfield_id"));
            }
            else if (SystemDataType.VIRTUAL.getDataType().equals(ef.getAsString(fieldtypeFieldName))){
                sqlCommands.add("update system.ipentityfield set field_format_id = "+FieldFormat.DEFAULT_HISTORY+" where entityfield_id = " + ef.getAsInteger("entityfield_id"));
            }
        }
        // All updates go in one call through the system session.
        DDLEngine.executeCommand(HibernateUtil.getSystemSession(), sqlCommands.toArray(new String[sqlCommands.size()]));
    }

    /**
     * Sets is_active = 0 on every active field format whose lookup entity, matched by table name
     * within the format's workspace, is an inactive entity type.
     */
    public static void deactivateFieldFormatsWithInactiveEntitytype(){
        String query = "select distinct\n" +
                "ff.field_format_id,\n" +
                "ff.lookup_entity, ffet.is_active\n" +
                "from system.ipfieldformat ff\n" +
                "left join system.ipentitytype ffet on ff.lookup_entity = ffet.table_name and ff.workspace_id = ffet.workspace_id\n" +
                "where ffet.is_active = 0 and ff.is_active = 1";
        List<EntityDTO> ffList = QueryUtils.getRecordList(query);
        List<String> sqlCommands = new ArrayList<>();
        // Ids are joined with commas; for example, ids 12 and 40 give "12,40" once the trailing
        // comma is removed.
        StringBuilder sbFFIds = new StringBuilder();
        for (EntityDTO ff : ffList) {
            sbFFIds.append(ff.getAsInteger("field_format_id")).append(",");
        }
        // An empty result skips both the update and the call to DDLEngine.
        if (sbFFIds.length() > 0) {
            sbFFIds.deleteCharAt(sbFFIds.length() - 1);
            sqlCommands.add("update system.ipfieldformat set is_active = 0 where field_format_id in ( " + sbFFIds.toString() + ")");
            DDLEngine.executeCommand(HibernateUtil.getSystemSession(), sqlCommands.toArray(new String[sqlCommands.size()]));
        }
    }
}
