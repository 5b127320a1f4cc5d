/*
 * Imports a JSON unload into the current workspace, inserting or updating records and re-running
 * schema side effects for metadata tables. The data is parsed into an UnloadDTO by a constructor.
 * importData then checks the source workspace and runs the pre-SQL. It passes each table in the
 * file's order to importTableData, which runs the table's delete queries and then upserts every
 * row through rowToEntityDTO and a reconciliation lookup. Inserts and updates of entity types,
 * fields and constraints are tracked in sets and handled by the postProcess methods after all
 * tables are done. Counters, the tracking sets and the message log are never reset, so one
 * instance serves one import.
 */
package ru.ip.server.support.transport;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.io.FileUtils;

import ru.ip.server.Constants;
import ru.ip.server.EntityNameConstants;
import ru.ip.server.FieldNameConstants;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.cluster.ClusterCommandService;
import ru.ip.server.common.SystemDataType;
import ru.ip.server.database.DatabaseUtils;
import ru.ip.server.database.HibernateUtil;
import ru.ip.server.database.WorkspaceSessionFactory;
import ru.ip.server.database.sql.DDLEngine;
import ru.ip.server.database.sql.QueryWherePart;
import ru.ip.server.database.table.single.EntityField;
import ru.ip.server.database.table.single.Workspace;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.LocalizedServerException;
import ru.ip.server.exception.ServerException;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.export.ImportLog;
import ru.ip.server.integration.reconciliation.MergeEngine;
import ru.ip.server.integration.reconciliation.MergeType;
import ru.ip.server.integration.reconciliation.ReconciliationQueryService;
import ru.ip.server.localization.LocalizationService;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.fieldformat.FieldFormat;
import ru.ip.server.logic.message.MessageList;
import ru.ip.server.logic.message.MessageType;
import ru.ip.server.logic.system.SystemLogicInterface;
import ru.ip.server.logic.system.SystemLogicMapping;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.EntityConstraintUtils;
import ru.ip.server.utils.EntityTypeUtils;
import ru.ip.server.utils.ExceptionUtils;
import ru.ip.server.utils.QueryUtils;

public class UnloadImportEngine {
    private static final Log log = Log.getLogger(UnloadImportEngine.class);
    /**
     * Tables whose inserts go through system beforeInsert logic. Names are normalized with
     * toSystemCase, and processBeforeInsertSystemLogic checks entity table names against this list
     * with a case-sensitive contains.
     */
    private static final List<String> SYSTEM_TABLE_NAMES = Stream.of("ENTITYTYPE", "ENTITYFIELD").map(CommonUtils::toSystemCase).collect(Collectors.toList());
    /**
     * Audit fields (created/updated by and time) are never copied from the file. isIgnoredField
     * normalizes the incoming name the same way before checking.
     */
    private static final List<String> IGNORE_FIELD_NAMES = Stream.of(FieldNameConstants.CREATED_BY_ID, FieldNameConstants.UPDATED_BY_ID, FieldNameConstants.CREATED_TIME, FieldNameConstants.UPDATED_TIME).map(CommonUtils::toSystemCase).collect(Collectors.toList());

    private final String unloadFileName;
    private final UnloadDTO unloadDTO;
    /**
     * Receives every addToLog message; getImportLog and getMessageList expose it to callers.
     */
    private final MessageList importLog = new MessageList();
    /**
     * Taken from the context when the engine is built. It is used for lookup cache keys, SQL
     * execution and the session factory reload.
     */
    private final Integer workspaceId;
    /**
     * Totals across all tables. importTableData adds its per-table counts at the end of each
     * table, and getSavedEntityCheckShortNameForExclusionTableRecords also bumps totalDeletedCnt
     * directly.
     */
    private int totalCreatedCnt = 0;
    private int totalUpdatedCnt = 0;
    private int totalDeletedCnt = 0;
    private int totalIgnoredCnt = 0;

    /**
     * Ids of ENTITYTYPE rows inserted as active. The LinkedHashSet keeps insertion order and drops
     * duplicates.
     */
    private final Set<Integer> createdEntityTypeIds = new LinkedHashSet<>();
    private final Set<Integer> updatedEntityTypeIds = new LinkedHashSet<>();
    /**
     * Filled from inserted ENTITYCONSTRAINT ids and from the entityConstraintId of updated
     * ENTITYCONSTRAINT or ENTITYCONSTRAINTENTRY rows. Each constraint is rebuilt once at the end.
     */
    private final Set<Integer> affectedEntityConstraintIds = new LinkedHashSet<>();
    /**
     * Maps an entity type id to the ids of ENTITYFIELD rows inserted for it, in insertion order.
     */
    private final Map<Integer, List<Integer>> createdEntityFieldsById = new HashMap<>();
    private boolean ignoreBrokenLinks = false; // флаг пропуска разыменовывания битых ссылок
    private boolean hasErrors = false; // флаг наличия ошибок импорта
    private boolean restartSessionFactory = false; // флаг для перезапуска соединения по целевой пользовательской схемой
    private LocalizationService localizationService = LocalizationService.getInstance();

    /**
     * Requires a workspace id in the context and throws IllegalArgumentException without one. The
     * whole file is read as UTF-8 and parsed with Jackson; IO and parse errors propagate to the
     * caller.
     */
    public UnloadImportEngine(File file) throws IOException {
        this.workspaceId = ContextUtils.getWorkspaceId();
        if (workspaceId == null) {
            throw new IllegalArgumentException("Unknown destination workspaceId");
        }
        this.unloadFileName = file.getName();
        String jsonString = FileUtils.readFileToString(file, StandardCharsets.UTF_8);
        ObjectMapper objectMapper = new ObjectMapper();
        this.unloadDTO = objectMapper.readValue(jsonString, UnloadDTO.class);
    }

    /**
     * Uses an already parsed DTO. Unlike the file constructor, it does not check that the context
     * workspace id is set.
     */
    public UnloadImportEngine(String unloadFileName, UnloadDTO unloadDTO) {
        this.workspaceId = ContextUtils.getWorkspaceId();
        this.unloadFileName = unloadFileName;
        this.unloadDTO = unloadDTO;
    }

    /**
     * The bytes are decoded as UTF-8. displayName is used only as the file name in log messages.
     */
    public UnloadImportEngine(String displayName, byte[] data) throws IOException {
        this.workspaceId = ContextUtils.getWorkspaceId();
        this.unloadFileName = displayName;
        String jsonString = new String(data, StandardCharsets.UTF_8);
        ObjectMapper objectMapper = new ObjectMapper();
        this.unloadDTO = objectMapper.readValue(jsonString, UnloadDTO.class);
    }

    public UnloadImportEngine(String importFilePath) throws IOException {
        this(new File(importFilePath));
    }

    public boolean isIgnoreBrokenLinks() {
        return ignoreBrokenLinks;
    }

    public void setIgnoreBrokenLinks(boolean ignoreBrokenLinks) {
        this.ignoreBrokenLinks = ignoreBrokenLinks;
    }

    public Integer getTotalCreatedCnt() {
        return totalCreatedCnt;
    }

    public Integer getTotalUpdatedCnt() {
        return totalUpdatedCnt;
    }

    public Integer getTotalDeletedCnt() {
        return totalDeletedCnt;
    }

    public Integer getTotalIgnoredCnt() {
        return totalIgnoredCnt;
    }

    /**
     * Set by failed SQL batches, failed delete queries, skipped rows and tables without
     * reconciliation fields. Failures in the post-processing steps do not set it.
     */
    public boolean isHasErrors() {
        return hasErrors;
    }

    private void addToLog(String logMessage) {
        log.info(logMessage);
        importLog.addMessage(logMessage, MessageType.INFO);
    }

    /**
     * The server log always gets info level whatever messageType is; the type is kept only in the
     * message list.
     */
    private void addToLog(String logMessage, MessageType messageType) {
        log.info(logMessage);
        importLog.addMessage(logMessage, messageType);
    }

    /**
     * Resolves a reconciliation tag to one record of tableName. It returns the record if one is
     * found, returns null when broken links are ignored, and otherwise throws with the table, the
     * query and the tag.
     */
    private EntityDTO getEntityByUniqueKeyTag(String tableName, String tag) {
        QueryWherePart ukQuery = getQueryByUniqueConstraint(tableName, tag);
        EntityDTO entity = QueryUtils
                .select()
                .from(tableName)
                .where(ukQuery)
                .getRecord();

        if (!CommonUtils.isEmpty(entity)) {
            return entity;
        }

        if (ignoreBrokenLinks) { // пропускаем битый линк
            return null;
        }

        throw new LocalizedServerException("UnloadImportEngine.recordNoFoundByReconciliationQuery", tableName, ukQuery, tag);
    }

    public String getImportLog() {
        return importLog.getMessagesAsString();
    }

    /**
     * Only fields whose format is a lookup entity with a unique lookup field are resolved; any
     * other raw value is returned unchanged. The shared cache is checked first, then the target
     * table. The lookup field of the found record is cached, so later rows with the same tag in
     * the same table skip the query. A cached empty value is not treated as a hit and is queried
     * again.
     */
    private Object getLookupValue(FieldFormat ff, String rawValue) {
        if (ff.isLookupEntity() && ff.isUniqueLookupField()) {
            Object cachedValue = getCachedLookupValue(ff.getLookupEntity(), rawValue);

            if (!CommonUtils.isEmpty(cachedValue)) {
                return cachedValue;
            }

            EntityDTO entity = getEntityByUniqueKeyTag(ff.getLookupEntity(), rawValue);
            if (!CommonUtils.isEmpty(entity)) {
                Object lookupValue = entity.get(ff.getLookupField());
                cacheLookupValue(ff.getLookupEntity(), rawValue, lookupValue);
                return lookupValue;
            }

            if (ignoreBrokenLinks) { // пропускаем битый линк
                return null;
            }

            throw new LocalizedServerException("UnloadImportEngine.recordNoFoundByReconciliationKey", ff.getLookupEntity(), rawValue);
        }

        return rawValue;
    }

    private Object getCachedLookupValue(String lookupTable, String rawValue) {
        return LookupValuesCache.getInstance().get(getCacheKey(lookupTable, rawValue));
    }

    private void cacheLookupValue(String lookupTable, String rawValue, Object value) {
        LookupValuesCache.getInstance().put(getCacheKey(lookupTable, rawValue), value);
    }

    /**
     * Example: table Employee, workspace 5 and tag abc give toSystemCase("Employee;5;abc").
     * Because the whole key is case-normalized, tags that differ only in case share one cache
     * entry.
     */
    private String getCacheKey(String lookupTable, String rawValue) {
        return CommonUtils.toSystemCase(lookupTable + ";" + workspaceId + ";" + rawValue);
    }

    /**
     * Returns the live message list that the engine keeps writing to.
     */
    public MessageList getMessageList() {
        return this.importLog;
    }

    /**
     * Uses the target table's own reconciliation fields from its cached description, not fields
     * listed in the file. The tag is cut with String.split, so DISPLAY_SPLIT_CHAR is read as a
     * regular expression, and the parts are passed in order to build the where part. An empty tag
     * or a table without reconciliation fields throws ServerException.
     */
    private QueryWherePart getQueryByUniqueConstraint(String tableName, String tag) {
        if (CommonUtils.isEmpty(tag)) {
            throw new ServerException("Ключ реконсиляции для поиска связанной записи в таблице '" + tableName + "' пуст.");
        }

        EntityDescription ffeDescription = CacheManager.getInstance().getEntityDescription(tableName);
        ReconciliationQueryService reconciliationService = new ReconciliationQueryService(ffeDescription);

        if (CommonUtils.isEmpty(reconciliationService.getReconciliationFields())) {
            throw new ServerException("Не удалось вычислить запрос реконсиляции для таблицы " + tableName);
        }

        return reconciliationService.getReconciliationQueryPart(Arrays.asList(tag.split(Constants.DISPLAY_SPLIT_CHAR)));
    }

    public void importData() {
        // The schema names are compared ignoring case. A mismatch throws before the cache, the log
        // or the database are touched.
        if (!ContextUtils.getWorkspaceSchemaName().equalsIgnoreCase(unloadDTO.getSourceWorkspace())) {
            throw new ValidationException("Рабочее пространство " + unloadDTO.getSourceWorkspace()
                    + " (указанное в импортируемом файле) не совпадает с текущим рабочим пространством " + ContextUtils.getWorkspaceSchemaName());
        }

        // The lookup cache is cleared here and again at the end, so lookups from earlier imports
        // are never reused.
        LookupValuesCache.getInstance().invalidateAll();
        addToLog("-------------------------------------------------------");
        addToLog(localizationService.getLocalizedSystemMessage("UnloadImportEngine.importStarted", unloadFileName, CommonUtils.getCurrentTimestampAsString("yyyy-MM-dd HH:mm:ss.SSS")));

        if (ignoreBrokenLinks) {
            addToLog("WARN: Включен режим пропуска битых ссылок.");
        }

        // Read before any table is imported; it is used only for the grant commands if the session
        // factory restarts.
        Workspace workspace = CacheManager.getInstance().getWorkspace(workspaceId);
        // Pre-SQL runs before the environment flags are set. A failure is logged and flags errors
        // but does not stop the import.
        execSqlCommands(unloadDTO.getPreSqlCommands());
        // These flags stay set through all table imports and post-processing and are switched back
        // only after the post-processing steps.
        ContextUtils.addEnvironmentVar("__isUnloadImporting", true);
        ContextUtils.addEnvironmentVar("__skipClusterCacheSync", true); // выключим синхронизацию между нодами
        addToLog(localizationService.getLocalizedSystemMessage("UnloadImportEngine.clusterCacheSyncDisabled"));
        ContextUtils.addEnvironmentVar("__skipSchemaGrantPrivileges", true); // выключим вычисление привилегий при добавлении таблиц

        // Only tables named in tablesOrder are imported, in that order. Content for a table
        // missing from the order is never read.
        unloadDTO.getTablesOrder().forEach(this::importTableData);
        // Only the entity-type post-processing steps below can set this back to true.
        restartSessionFactory = false;

        // New entity types are activated first. Field post-processing then skips types created in
        // this import, and constraints are rebuilt last, once tables and fields exist.
        postProcessCreatedEntityTypeIds();
        postProcessCreatedEntityFieldIds();
        postProcessUpdatedEntityTypeIds();
        postProcessAffectedEntityConstraintIds();

        ContextUtils.addEnvironmentVar("__skipSchemaGrantPrivileges", false);
        ContextUtils.addEnvironmentVar("__skipClusterCacheSync", false);
        addToLog(localizationService.getLocalizedSystemMessage("UnloadImportEngine.clusterCacheSyncEnabled"));
        ContextUtils.addEnvironmentVar("__isUnloadImporting", false);

        // After schema changes the workspace grants are reapplied, the cluster cache is reset and
        // the session factory of this workspace is reloaded.
        if (restartSessionFactory) {
            updateWorkspaceSqlAccess(workspace);
            ClusterCommandService.resetCache();
            HibernateUtil.reloadSessionFactory(workspaceId);
            addToLog("Перезапущено соединение со схемой workspaceId=" + workspaceId + " на уровне кластера");
        }

        // Post-SQL runs after any session factory reload. Its failure is logged like the pre-SQL.
        execSqlCommands(unloadDTO.getPostSqlCommands());

        addToLog(localizationService.getLocalizedSystemMessage("UnloadImportEngine.importFinished", unloadFileName, CommonUtils.getCurrentTimestampAsString("yyyy-MM-dd HH:mm:ss.SSS")));
        // The summary is a warning when any row, delete query or table was ignored, and info
        // otherwise.
        addToLog(localizationService.getLocalizedSystemMessage("UnloadImportEngine.OVERALL_IMPORT_RESULTS", totalCreatedCnt, totalUpdatedCnt, totalDeletedCnt, totalIgnoredCnt), totalIgnoredCnt > 0 ? MessageType.WARNING : MessageType.INFO);

        LookupValuesCache.getInstance().invalidateAll();
        ClusterCommandService.resetCache();
    }

    /**
     * The whole list goes to DDLEngine in one call. On any exception the full batch is logged with
     * its cause and hasErrors is set, and nothing is rethrown.
     */
    private void execSqlCommands(List<String> sqlCommands) {
        if (CommonUtils.isEmpty(sqlCommands)) {
            return;
        }

        try {
            DDLEngine.executeCommand(workspaceId, sqlCommands);
            addToLog(localizationService.getLocalizedSystemMessage("UnloadImportEngine.successSqlExec", CommonUtils.join(sqlCommands, "\n")), MessageType.INFO);
        } catch (Exception e) {
            addToLog(localizationService.getLocalizedSystemMessage("UnloadImportEngine.failedSqlExec", CommonUtils.join(sqlCommands, "\n"), ExceptionUtils.getCauseMessage(e)), MessageType.ERROR);
            hasErrors = true;
        }
    }

    private void importTableData(String tableName) {
        // Anything thrown here is not caught in this method and leaves importData.
        ExportImportUtils.checkUnsupportedTableName(tableName);
        TableData tableData = unloadDTO.getContents().get(tableName);
        // Tables that are missing or empty are skipped without any log line or count.
        if (tableData == null || tableData.isEmpty()) {
            return;
        }

        Integer rowsSize = CommonUtils.size(tableData.getRows());
        EntityDescription eDescription = CacheManager.getInstance().getEntityDescription(tableName);
        // Workspace rows are never imported. They get a warning but are not added to the ignored
        // count.
        if ("Workspace".equalsIgnoreCase(eDescription.getTableName())) {
            addToLog(localizationService.getLocalizedSystemMessage("UnloadImportEngine.UNSUPPORTED_TABLE", tableName), MessageType.WARNING);
            return;
        }

        // Reconciliation fields given in the file take precedence over the ones defined by the
        // type's constraints.
        List<String> reconciliationFields = tableData.getReconciliationFields();
        if (CommonUtils.isEmpty(reconciliationFields)) {
            reconciliationFields = EntityConstraintUtils.getReconciliationFields(eDescription.getEntityTypeId());
        }
        // With no reconciliation fields every row is counted as ignored and the delete queries are
        // not run. Example: 12 rows log 0, 0, 0, 12 and 12, and add 12 to totalIgnoredCnt.
        if (CommonUtils.isEmpty(reconciliationFields)) {
            addToLog(localizationService.getLocalizedSystemMessage("UnloadImportEngine.EMPTY_RECONCILIATION_FIELDS", tableName), MessageType.ERROR);
            addToLog(localizationService.getLocalizedSystemMessage("UnloadImportEngine.TABLE_IMPORT_RESULTS", tableName, 0, 0, 0, rowsSize, rowsSize), MessageType.WARNING);
            totalIgnoredCnt += rowsSize;
            hasErrors = true;
            return;
        }

        ReconciliationQueryService reconciliationQueryService = new ReconciliationQueryService(eDescription, reconciliationFields);

        int createdCnt = 0;
        int updatedCnt = 0;
        int deletedCnt = 0;
        int ignoredCnt = 0;

        // удаляем записи
        if (!CommonUtils.isEmpty(tableData.getDeleted())) {
            // Each entry is a where clause run against the table, and every matching record is
            // deleted one by one. Deletes run before the upserts for this table.
            for (String deleteQuery : tableData.getDeleted()) {
                try {
                    List<EntityDTO> toDeleteRecords = QueryUtils.select()
                            .from(tableName)
                            .where(deleteQuery)
                            .getRecordList();

                    // The count is added only after all records of the query are deleted. A
                    // failure partway adds none of them to deletedCnt and counts the query as one
                    // ignored item.
                    int toDeleteCnt = toDeleteRecords.size();
                    toDeleteRecords.forEach(EntityDTO::doDelete);
                    deletedCnt += toDeleteCnt;
                    addToLog(toDeleteCnt + " записей удалено по запросу " + deleteQuery);
                } catch (Exception e) {
                    ExceptionUtils.printStackTrace(e);
                    addToLog("Удаление записей по запросу "
                            + deleteQuery + " пропущено. Причина: " + ExceptionUtils.getCauseMessage(e), MessageType.ERROR);
                    ignoredCnt++;
                    hasErrors = true;
                }
            }
        }

        // Each row is handled on its own. Any exception skips the row, logs it with its cause and
        // counts it as ignored.
        for (Map<String, Object> row : tableData.getRows()) {
            try {
                EntityDTO entity = rowToEntityDTO(eDescription, row);
                // Null means the row map was empty; such rows are not counted at all.
                if (entity == null) {
                    continue;
                }

                QueryWherePart rqQuery = getReconciliationQuery(reconciliationQueryService, entity);
                // For ENTITYFIELD and ENTITYCONSTRAINTENTRY this may delete the matched record and
                // return null, so the row is inserted fresh.
                EntityDTO savedEntity = getSavedEntityCheckShortNameForExclusionTableRecords(eDescription, entity, rqQuery);

                if (!CommonUtils.isEmpty(savedEntity)) {
                    // запись найдена, обновляем
                    EntityDTO entityToUpdate = MergeEngine.mergeEntity(savedEntity, entity, MergeType.OVERWRITE);
                    entityToUpdate.set(FieldNameConstants.UPDATED_TIME, null);
                    DatabaseUtils.directUpdate(entityToUpdate);
                    updatedCnt++;
                    // Updated metadata rows are queued for system field creation and constraint
                    // rebuild.
                    trackUpdatedEntityTypeIds(entityToUpdate);
                    trackUpdatedEntityConstraintIds(entityToUpdate);
                } else {
                    // запись не найдена, создаем новую
                    entity.set(eDescription.getKeyFieldName(), null);
                    // Read from the file's value before system logic runs. Records inserted as
                    // inactive are created but not queued for any post-processing.
                    Boolean wasActive = entity.isActive();
                    processBeforeInsertSystemLogic(entity);
                    DatabaseUtils.directInsert(entity);

                    if (wasActive) {
                        trackCreatedEntityTypeIds(entity);
                        trackCreatedEntityConstraintIds(entity);
                        trackCreatedEntityFieldIds(entity);
                    }
                    createdCnt++;
                }

            } catch (Exception e) {
                addToLog("Строка " + row + " пропущена.\nПричина: " + ExceptionUtils.getCauseMessage(e), MessageType.ERROR);
                ignoredCnt++;
                hasErrors = true;
            }
        }

        // The last number is the total processed: created, updated, deleted and ignored added
        // together.
        addToLog(localizationService.getLocalizedSystemMessage("UnloadImportEngine.TABLE_IMPORT_RESULTS", tableName, createdCnt, updatedCnt, deletedCnt, ignoredCnt, createdCnt + updatedCnt + deletedCnt + ignoredCnt), ignoredCnt > 0 ? MessageType.WARNING : MessageType.INFO);
        totalCreatedCnt += createdCnt;
        totalUpdatedCnt += updatedCnt;
        totalDeletedCnt += deletedCnt;
        totalIgnoredCnt += ignoredCnt;
    }

    /**
     * Only for ENTITYTYPE and ENTITYFIELD rows. A non-empty shortName from the file is put back
     * after beforeInsert, so the system logic cannot replace a code given in the file.
     */
    private void processBeforeInsertSystemLogic(EntityDTO entity) {
        String tableName = entity.getTableName();
        if (!SYSTEM_TABLE_NAMES.contains(tableName)) {
            return;
        }

        String shortName = entity.getShortName();
        SystemLogicInterface etSystemLogic = SystemLogicMapping.getInstance().getSystemLogicClass(tableName);
        etSystemLogic.beforeInsert(entity);
        if (!CommonUtils.isEmpty(shortName)) {
            entity.set(FieldNameConstants.SHORT_NAME, shortName);
        }
    }

    private void trackCreatedEntityTypeIds(EntityDTO entity) {
        if ("ENTITYTYPE".equalsIgnoreCase(entity.getTableName())) {
            createdEntityTypeIds.add(entity.getId());
        }
    }

    private void trackCreatedEntityConstraintIds(EntityDTO entityDTO) {
        if ("ENTITYCONSTRAINT".equalsIgnoreCase(entityDTO.getTableName())) {
            affectedEntityConstraintIds.add(entityDTO.getId());
        }
    }

    /**
     * Both table kinds take the id from the row's entityConstraintId field.
     */
    private void trackUpdatedEntityConstraintIds(EntityDTO entityToUpdate) {
        String tableName = entityToUpdate.getTableName();
        if ("ENTITYCONSTRAINT".equalsIgnoreCase(tableName) || "ENTITYCONSTRAINTENTRY".equalsIgnoreCase(tableName)) {
            affectedEntityConstraintIds.add(entityToUpdate.getAsInteger("entityConstraintId"));
        }

    }

    /**
     * Unlike the other trackers, this one compares the table name case-sensitively.
     */
    private void trackCreatedEntityFieldIds(EntityDTO entity) {
        if ("ENTITYFIELD".equals(entity.getTableName())) {
            Integer entityTypeId = entity.getAsInteger("entityTypeId");
            Integer entityFieldId = entity.getId();

            // Fields are grouped under their entity type id, with a new list started for the first
            // field of each type.
            if (createdEntityFieldsById.containsKey(entityTypeId)) {
                createdEntityFieldsById.get(entityTypeId).add(entityFieldId);
            } else {
                List<Integer> entityFieldIds = new ArrayList<>();
                entityFieldIds.add(entityFieldId);
                createdEntityFieldsById.put(entityTypeId, entityFieldIds);
            }
        }
    }

    /**
     * An updated ENTITYTYPE or ENTITYFIELD row adds the value of its entityTypeId field.
     */
    private void trackUpdatedEntityTypeIds(EntityDTO entityToUpdate) {
        String tableName = entityToUpdate.getTableName();
        if ("ENTITYTYPE".equalsIgnoreCase(tableName) || "ENTITYFIELD".equalsIgnoreCase(tableName)) {
            updatedEntityTypeIds.add(entityToUpdate.getAsInteger("entityTypeId"));
        }

    }

    /**
     * Runs at the end of rowToEntityDTO, before reconciliation. Because of this, the ENTITYFIELD
     * lookup by fieldName and the stored table and key names use system case.
     */
    private void processExceptionLogic(EntityDTO entity) {
        String tableName = entity.getTableName();

        if ("ENTITYTYPE".equalsIgnoreCase(tableName)) {
            entity.set("tableName", CommonUtils.toSystemCase(entity.getAsString("tableName")));
            entity.set("pkFieldName", CommonUtils.toSystemCase(entity.getAsString("pkFieldName")));
        } else if ("ENTITYFIELD".equalsIgnoreCase(tableName)) {
            entity.set("fieldName", CommonUtils.toSystemCase(entity.getAsString("fieldName")));
        }
    }

    /**
     * Builds a new entity from a file row. A field that is not known to the table gets a null
     * EntityField, and setEntityFieldValue ignores it. Empty values and audit fields are not set
     * at all.
     */
    private EntityDTO rowToEntityDTO(EntityDescription eDescription, Map<String, Object> rowData) {
        if (CommonUtils.isEmpty(rowData)) {
            return null;
        }

        EntityDTO entity = new EntityDTO(eDescription, Collections.emptyMap(), false);
        rowData.forEach((fieldName, fieldValue) -> {
            EntityField eField = eDescription.getEntityField(fieldName);
            // This exact marker value in the file is read as null, so the field stays unset and a
            // workspaceId with this value is not remapped.
            if ("$>$>$".equals(fieldValue)) {
                fieldValue = null;
            }

            if (!CommonUtils.isEmpty(fieldValue) && !isIgnoredField(fieldName)) {
                setEntityFieldValue(entity, eField, fieldValue);
            }

            // непустое рабочее пространство из файла: SYSTEM -> системное, иначе текущее
            if (FieldNameConstants.WORKSPACE_ID.equalsIgnoreCase(fieldName) && fieldValue != null) {
                if ("SYSTEM".equalsIgnoreCase(fieldValue.toString())) {
                    entity.set(FieldNameConstants.WORKSPACE_ID, Constants.SYSTEM_WORKSPACE_ID);
                } else {
                    entity.set(FieldNameConstants.WORKSPACE_ID, ContextUtils.getWorkspaceId());
                }
            }
        });

        // Rows without a workspace value default to the current workspace, but only if the table
        // has that field.
        if (eDescription.hasField(FieldNameConstants.WORKSPACE_ID)) { // для записей без поля workspaceId не заполняем
            entity.setIfEmpty(FieldNameConstants.WORKSPACE_ID, ContextUtils.getWorkspaceId());
        }

        // ImportLog can map a source shortName to a different one for this entity type and
        // workspace. The new name is applied only when it is non-empty and differs from the source
        // name.
        String srcShortName = entity.getAsString(FieldNameConstants.SHORT_NAME);
        if (!CommonUtils.isEmpty(srcShortName)) {
            String newShortName = ImportLog.getDestShortName(eDescription.getEntityTypeId(), srcShortName, entity.getAsInteger(FieldNameConstants.WORKSPACE_ID));
            if (!CommonUtils.isEmpty(newShortName) && !CommonUtils.isSame(srcShortName, newShortName)) {
                log.info("Entity: " + entity.getTag() + ": change shortName '" + srcShortName + "' -> '" + newShortName + "'");
                entity.set(FieldNameConstants.SHORT_NAME, newShortName);
            }
        }

        processExceptionLogic(entity);
        return entity;
    }

    /**
     * Linked and calculated fields are never filled. For arrays, each item is cast to a string and
     * resolved through getLookupValue; items of non-lookup formats stay strings. Integer lookup
     * scalars are converted to a string and then resolved. Any other value is stored as given. Any
     * failure is logged and rethrown as ServerException naming the field, the table and the raw
     * value, which makes importTableData skip the row.
     */
    public void setEntityFieldValue(EntityDTO entityDTO, EntityField eField, Object rawValue) {
        if (eField == null) {
            return;
        }

        if (eField.isLinkedField() || eField.isCalculatedField()) { // связанные и вычисляемые поля не заполняем
            return;
        }

        try {
            FieldFormat ff = CacheManager.getInstance().getFieldFormat(eField.getFieldFormatId());

            if (eField.isArray()) {
                List<String> rawItems = CastUtils.getStringArray(rawValue);
                List valueList = new ArrayList<>();
                for (String rawItem : rawItems) {
                    valueList.add(getLookupValue(ff, rawItem));
                }
                entityDTO.set(eField, valueList);

            } else if (ff.getSystemDataType() == SystemDataType.INTEGER && ff.isLookupEntity()) {
                entityDTO.set(eField, getLookupValue(ff, CastUtils.getStringValue(rawValue)));

            } else {
                entityDTO.set(eField, rawValue);
            }
        } catch (Exception e) {
            String eMsg = "Ошибка при вычислении хранимого значения поля '" + eField.getFieldName()
                    + "' таблицы '" + entityDTO.getTableName()
                    + "' (значение в файле '" + rawValue + "'): " + ExceptionUtils.getCauseMessage(e);
            log.error(eMsg);
            throw new ServerException(eMsg);
        }
    }

    /**
     * Types created in this import are skipped here. For every other type that got new fields, the
     * ENTITYFIELD afterInsert runs once, on the first new field only. Example: type 7 with new
     * fields 101, 102 and 103 runs afterInsert for 101. importData ignores the return value.
     */
    private boolean postProcessCreatedEntityFieldIds() {
        if (MapUtils.isEmpty(createdEntityFieldsById)) {
            return false;
        }

        SystemLogicInterface entityFieldSystemLogic = SystemLogicMapping.getInstance().getSystemLogicClass("ENTITYFIELD");
        createdEntityFieldsById.forEach((entityTypeId, entityFieldIds) -> {
            if (!createdEntityTypeIds.contains(entityTypeId) && !CommonUtils.isEmpty(entityFieldIds)) {
                EntityDTO entityFieldDTO = QueryUtils.getRecordById(EntityNameConstants.ENTITYFIELD, entityFieldIds.get(0));
                entityFieldSystemLogic.afterInsert(entityFieldDTO);
            }
        });

        return true;
    }

    /**
     * The restart flag is set even if every activation fails. The workspace id is recorded before
     * the update, so a type that fails to activate still has its workspace reconfigured.
     */
    private void postProcessCreatedEntityTypeIds() {
        if (CommonUtils.isEmpty(createdEntityTypeIds)) {
            return;
        }

        log.warn("postProcessCreatedEntityTypeIds for " + createdEntityTypeIds);
        restartSessionFactory = true;
        List<EntityDTO> newEntityTypes = QueryUtils
                .select()
                .from(EntityNameConstants.ENTITYTYPE)
                .whereIds(createdEntityTypeIds)
                .getRecordList();

        Set<Integer> workspaceIds = new HashSet<>();
        newEntityTypes.forEach(newEntityType -> {
            try {
                workspaceIds.add(newEntityType.getWorkspaceId());
                // Reconfiguration is turned off during the updates, and each workspace's session
                // factory is configured once at the end, after all its types are active.
                HibernateUtil.getWorkspaceSessionFactory(newEntityType.getWorkspaceId()).disableReconfiguration();
                newEntityType.set("isActive", true);
                newEntityType.doUpdate();
                addToLog("Таблица " + newEntityType.getAsString("tableName") + " активирована");
            } catch (Exception e) {
                log.error("Failed to activate entityTypeId=" + newEntityType, e);
                addToLog("Таблица " + newEntityType.getAsString("tableName") + " НЕ активирована: " + ExceptionUtils.getCauseMessage(e), MessageType.ERROR);
            }
        });

        workspaceIds.forEach(wsId -> {
            WorkspaceSessionFactory wsSessionFactory = HibernateUtil.getWorkspaceSessionFactory(wsId);
            wsSessionFactory.enableReconfiguration();
            wsSessionFactory.configureSessionFactory();
        });
    }

    private void postProcessUpdatedEntityTypeIds() {
        if (CommonUtils.isEmpty(updatedEntityTypeIds)) {
            return;
        }

        // Every updated entity type or field forces the session factory restart in importData.
        restartSessionFactory = true;
        log.warn("postProcessUpdatedEntityTypeIds for " + updatedEntityTypeIds);
        List<EntityDTO> updatedEntityTypes = QueryUtils
                .select()
                .from(EntityNameConstants.ENTITYTYPE)
                .whereIds(updatedEntityTypeIds)
                .getRecordList();

        for (EntityDTO entityType : updatedEntityTypes) {
            try {
                EntityTypeUtils.createSystemTableFieldsIfNotExists(entityType);
            } catch (Exception e) {
                log.error("Failed to alterUpdatedEntityType " + entityType.getId(), e);
                // Logged to the import log at info level only, and hasErrors is not set.
                addToLog("Ошибка при создании системных полей для таблицы " + entityType.getAsString("tableName") + "(" + entityType.getId() + "): " + ExceptionUtils.getCauseMessage(e));
            }
        }
    }

    /**
     * Each affected constraint is disabled and then enabled again. Failures go only to the server
     * log, not to the import log.
     */
    private void postProcessAffectedEntityConstraintIds() {
        if (CommonUtils.isEmpty(affectedEntityConstraintIds)) {
            return;
        }

        for (Integer entityConstraintId : affectedEntityConstraintIds) {
            try {
                EntityDTO entityConstraintDTO = QueryUtils.getRecordById("ENTITYCONSTRAINT", entityConstraintId);
                EntityConstraintUtils.disableEntityConstraint(entityConstraintDTO);
                EntityConstraintUtils.enableEntityConstraint(entityConstraintDTO);
            } catch (Exception e) {
                log.error("Failed to rebuild EntityConstraintIndex for " + entityConstraintId, e);
            }
        }
    }

    /**
     * ENTITYFIELD and ENTITYCONSTRAINTENTRY rows are matched by their parent id and fieldName with
     * bound parameters. Every other table is matched by the reconciliation service using all
     * fields of the entity.
     */
    public static QueryWherePart getReconciliationQuery(ReconciliationQueryService reconciliationQueryService, EntityDTO entity) {
        String tableName = entity.getTableName();

        if ("ENTITYFIELD".equalsIgnoreCase(tableName)) { // поле ищем по entityTypeId и имени поля
            Map<String, Object> bindingMap = new HashMap<>();
            bindingMap.put("_et_id", entity.getAsInteger("entityTypeId"));
            bindingMap.put("_f_name", entity.getAsString("fieldName"));
            return new QueryWherePart("entityTypeId=:_et_id and fieldName=:_f_name", bindingMap);

        } else if ("ENTITYCONSTRAINTENTRY".equalsIgnoreCase(tableName)) { // элемент ограничения ищем по entityConstraintId и имени поля
            Map<String, Object> bindingMap = new HashMap<>();
            bindingMap.put("_ec_id", entity.getAsInteger("entityConstraintId"));
            bindingMap.put("_f_name", entity.getAsString("fieldName"));
            return new QueryWherePart("entityConstraintId=:_ec_id and fieldName=:_f_name", bindingMap);
        }

        return reconciliationQueryService.getReconciliationQueryPart(entity.getFieldList());
    }

    private static Boolean isIgnoredField(String fieldName) {
        fieldName = CommonUtils.toSystemCase(fieldName);
        return IGNORE_FIELD_NAMES.contains(fieldName);
    }

    /**
     * An empty or null query means no match, so the row is inserted. Only ENTITYFIELD and
     * ENTITYCONSTRAINTENTRY tables with a shortName field are checked, and the table name is
     * compared case-sensitively.
     */
    private EntityDTO getSavedEntityCheckShortNameForExclusionTableRecords(EntityDescription eDescription, EntityDTO entity, QueryWherePart rqQuery) {
        if (rqQuery == null || rqQuery.isEmpty()) {
            return null;
        }

        List<String> exclusionTables = Arrays.asList("ENTITYFIELD", "ENTITYCONSTRAINTENTRY");
        EntityDTO savedEntity = QueryUtils
                .select()
                .from(eDescription)
                .where(rqQuery)
                .getRecord();

        if (!CommonUtils.isEmpty(savedEntity) && eDescription.hasField(FieldNameConstants.SHORT_NAME) && exclusionTables.contains(eDescription.getTableName())) {
            // при расхождении кода найденная запись удаляется, новая будет создана заново
            if (!entity.getShortName().equalsIgnoreCase(savedEntity.getShortName())) {
                DatabaseUtils.directDelete(savedEntity);
                totalDeletedCnt++;
                savedEntity = null;
            }
        }
        return savedEntity;
    }

    /**
     * Each grant command runs on its own. A failing command is logged as a warning and the rest
     * still run.
     */
    private void updateWorkspaceSqlAccess(Workspace workspace) {
        List<String> grantCommands = DDLEngine.generateGrantPrivilegesOnSchemaCommands(workspace);
        for (String grantCommand : grantCommands) {
            try {
                DDLEngine.executeCommand(workspaceId, grantCommand);
            } catch (Exception e) {
                String errorMessage = "Failed execute command: " + grantCommand + ". Cause: " + ExceptionUtils.getCauseMessage(e);
                addToLog(errorMessage, MessageType.WARNING);
                log.error(errorMessage, e);
            }
        }
    }

}
