/*
 * Copies a template workspace's configuration into a target workspace, then makes the copy usable
 * there. deployModule picks the template from WorkspaceUtils.TEMPLATE_WS_MAP and clones entity
 * types, displays, workflows, dashboards, class libraries, mappings and field formats. It then
 * activates the cloned entity types, rebuilds caches and views, compiles class libraries and
 * copies demo data. Later steps find clone ids through CopyLogUtils, so entity types must be
 * cloned before their links are remapped. The environment flags, system context and the target's
 * session-factory reconfiguration switch are changed as the steps run, and the finally block
 * resets the flags and reconfiguration.
 */
package ru.ip.server.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.ip.server.Constants;
import ru.ip.server.EntityNameConstants;
import ru.ip.server.FieldNameConstants;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.cache.CacheUpdater;
import ru.ip.server.classlibrary.ClassLibraryUtils;
import ru.ip.server.database.DatabaseUtils;
import ru.ip.server.database.HibernateUtil;
import ru.ip.server.database.sql.DDLEngine;
import ru.ip.server.database.table.single.Workspace;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.datasource.SourceType;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;
import ru.ip.server.logging.ExecutionTimer;
import ru.ip.server.logging.Log;
import ru.ip.server.security.SessionContextHolder;
import ru.ip.server.workspace.WorkspaceCopyUtils;
import ru.ip.server.workspace.WorkspaceUtils;

/**
 * Static-only holder for module deployment; the private constructor blocks instances.
 */
public class ModuleUtils {
    private static final Log log = Log.getLogger(ModuleUtils.class.getName());
    /**
     * Pattern for the timestamp that starts each deploymentLog entry.
     */
    private static final String TRACE_DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private ModuleUtils() {
    }

    /**
     * Развёртывание шаблонного ws в целевом ws
     *
     * @param moduleName     переменная используется для выборки шаблонного ws по мнемонике,
     *                       заданной в TEMPLATE_WS_MAP
     * @param dstWorkspaceId id целевого ws
     */
    public static void deployModule(String moduleName, Integer dstWorkspaceId) {
        // Target ids below 3 return at once: no flags are set, nothing is logged and the finally
        // block is never reached.
        if (dstWorkspaceId < 3) {
            return;
        }

        // Both flags are set before the try, and the finally block sets them back to false, not to
        // whatever they held before the call.
        ContextUtils.setEnvironmentVar("__skipClassLibraryCompilation", true);
        ContextUtils.setEnvironmentVar("skipEntityValidation", true);

        log.INFO("deployModule moduleId=" + moduleName + " to dstWorkspaceId=" + dstWorkspaceId);
        // Stopped only on the success path, so a failed deployment records no timing.
        ExecutionTimer et = new ExecutionTimer(WorkspaceUtils.class, "deployModule");
        // Timestamped stage markers, written to the log in one message only when every step
        // succeeds.
        List<String> deploymentLog = new ArrayList<>();

        try {
            //шаблонный ws
            Workspace srcWorkspace = CacheManager.getInstance().getWorkspace(WorkspaceUtils.TEMPLATE_WS_MAP.get(moduleName));
            // Throws if the module name has no entry in TEMPLATE_WS_MAP or the workspace is not
            // cached. That happens inside the try, so the finally block still runs.
            Integer srcWorkspaceId = srcWorkspace.getWorkspaceId();

            // The cloning phase runs under the template workspace's system context; the context
            // switches to the target only after field formats are relinked.
            SessionContextHolder.setSystemContext(srcWorkspaceId);
            deploymentLog.add(CommonUtils.getCurrentTimestampAsString(TRACE_DATE_TIME_FORMAT) + ": Start deployment");
            // Reconfiguration of the target's session factory stays off during cloning; the
            // finally block turns it back on even if a step throws.
            HibernateUtil.getWorkspaceSessionFactory(dstWorkspaceId).disableReconfiguration();

            //целевой ws
            Workspace dstWorkspace = CacheManager.getInstance().getWorkspace(dstWorkspaceId);

            deploymentLog.add(CommonUtils.getCurrentTimestampAsString(TRACE_DATE_TIME_FORMAT) + ": Start copying entityTypes");

            //выборка id активных неабстрактных типов сущностей исходного ws
            List<Integer> entityTypeIds = QueryUtils.select().from(EntityNameConstants.ENTITYTYPE)
                    .where("workspaceId=:_ws_id and isActive=1 and isAbstract=0").bind("_ws_id", srcWorkspaceId).getIds();
            // Only active, non-abstract types of the template are cloned; abstract or inactive
            // ones are not copied by this loop.
            log.info("cloneEntityTypes: " + entityTypeIds);
            //дублирование всех сущностей из ws в ws
            for (Integer entityTypeId : entityTypeIds) {
                // Each clone records its source-to-destination id pair, which
                // updateBaseEntityTypeIds and the workflow remapping below read through
                // CopyLogUtils.
                CopyUtils.cloneEntityType(entityTypeId, dstWorkspaceId);
            }

            // Update base types
            updateBaseEntityTypeIds(dstWorkspaceId);


            deploymentLog.add(CommonUtils.getCurrentTimestampAsString(TRACE_DATE_TIME_FORMAT) + ": Start copying Displays");
            // Displays with a null detailsDisplayId are cloned first; for example, with rows whose
            // detailsDisplayId is 7, null, 3, the null row is cloned before the other two.
            List<Integer> displayIds = QueryUtils.select().from("Display").where("workspaceId=:_ws_id").bind("_ws_id", srcWorkspaceId)
                    .orderBy("detailsDisplayId nulls first").getIds();
            log.info("cloneDisplays: " + displayIds);
            //Дублирование в dst_ws представлений из ws
            for (Integer displayId : displayIds) {
                CopyUtils.cloneDisplay(displayId, dstWorkspaceId);
            }

            deploymentLog.add(CommonUtils.getCurrentTimestampAsString(TRACE_DATE_TIME_FORMAT) + ": Start copying Workflows");
            List<EntityDTO> srcWorkflows = QueryUtils.select().from(EntityNameConstants.WORKFLOW).where("workspaceId=:_ws_id")
                    .bind("_ws_id", srcWorkspaceId).getRecordList();

            // Клонируем все существующие процессы
            Map<String, String> wfNameMapping = new HashMap<>();
            // wfNameMapping maps each template workflow's short name to its clone's short name, so
            // entity types can be repointed by name.
            for (EntityDTO srcWorkflow : srcWorkflows) {
                EntityDTO dstWorkflow = CopyUtils.cloneWorkflow(srcWorkflow, dstWorkspaceId);
                wfNameMapping.put(srcWorkflow.getShortName(), dstWorkflow.getShortName());
            }

            // Маппим воркфлоу для типов сущностей с включённым воркфлоу
            List<Integer> dstEntityTypeIds = CopyLogUtils.getDestinationEntityIds(EntityNameConstants.ENTITYTYPE, entityTypeIds, dstWorkspaceId);
            // Only cloned entity types with isWorkflowOn=1 get their defaultWorkflow rewritten.
            List<EntityDTO> entityTypes = QueryUtils.select().from(EntityNameConstants.ENTITYTYPE).whereIds(dstEntityTypeIds)
                    .andWhere("isWorkflowOn=1").getRecordList();
            for (EntityDTO entityTypeDTO : entityTypes) {
                // A name missing from wfNameMapping yields null, so a type whose defaultWorkflow
                // names no cloned workflow ends up with defaultWorkflow set to null.
                entityTypeDTO.set("defaultWorkflow", wfNameMapping.get(entityTypeDTO.getAsString("defaultWorkflow")));
                // The rewritten entity type is saved with DatabaseUtils.directUpdate, one call per
                // type.
                DatabaseUtils.directUpdate(entityTypeDTO);
            }

            deploymentLog.add(CommonUtils.getCurrentTimestampAsString(TRACE_DATE_TIME_FORMAT) + ": Start copying DashboardTypes");
            List<Integer> dashboardIds = QueryUtils.select().from("DashboardType").where("workspaceId=:_ws_id").bind("_ws_id", srcWorkspaceId).getIds();
            log.info("cloneDashboardTypes: " + dashboardIds);
            for (Integer dashboardId : dashboardIds) {
                CopyUtils.cloneDashboardType(dashboardId, dstWorkspaceId);
            }

            deploymentLog.add(CommonUtils.getCurrentTimestampAsString(TRACE_DATE_TIME_FORMAT) + ": Start copying ClassLibraries");
            List<Integer> classLibraryIds = QueryUtils.select().from("classlibrary").where("workspaceId=:_ws_id").bind("_ws_id", srcWorkspaceId)
                    .getIds();
            log.info("classLibraryIds: " + classLibraryIds);
            for (Integer classLibraryId : classLibraryIds) {
                CopyUtils.cloneClassLibrary(classLibraryId, dstWorkspaceId);
            }

            deploymentLog.add(CommonUtils.getCurrentTimestampAsString(TRACE_DATE_TIME_FORMAT) + ": Start copyEntityFieldMapping");
            CopyUtils.copyEntityFieldMapping(srcWorkspaceId, dstWorkspaceId);

            deploymentLog.add(CommonUtils.getCurrentTimestampAsString(TRACE_DATE_TIME_FORMAT) + ": Start copyFieldAccessMaps");
            CopyUtils.copyFieldAccessMaps(srcWorkspaceId, dstWorkspaceId);

            deploymentLog.add(CommonUtils.getCurrentTimestampAsString(TRACE_DATE_TIME_FORMAT) + ": Start copyDisplayRelations");
            CopyUtils.copyDisplayRelations(srcWorkspaceId, dstWorkspaceId);

            deploymentLog.add(CommonUtils.getCurrentTimestampAsString(TRACE_DATE_TIME_FORMAT) + ": Start cloneFieldFormatAndUpdateEntityFields");
            List<Integer> fieldFormatIdsToCopy = new ArrayList<>();
            // Formats used by attributes of external types in the target are gathered first, then
            // the template's additional formats, into one list to clone.
            fieldFormatIdsToCopy.addAll(CopyUtils.getExternalFieldFormatIds(dstWorkspaceId)); // Форматы на атрибуты внешних типов
            fieldFormatIdsToCopy.addAll(CopyUtils.getAdditionalFieldFormatIds(srcWorkspaceId)); // Дополнительные форматы исходного ws
            // The result maps each source field format id to its clone's id, and
            // updateEntityFieldFormatLinks uses it to repoint the target's entity fields.
            Map<Integer, Integer> fieldFormatIdMap = CopyUtils.cloneFieldFormats(dstWorkspace, fieldFormatIdsToCopy);
            CopyUtils.updateEntityFieldFormatLinks(dstWorkspaceId, fieldFormatIdMap);

            //переключить системный контекст на целевой ws
            SessionContextHolder.setSystemContext(dstWorkspaceId);

            // Validation stays skipped under the target context until both activation passes
            // finish, and is turned off again afterwards.
            ContextUtils.setEnvironmentVar("skipEntityValidation", true);

            deploymentLog.add(CommonUtils.getCurrentTimestampAsString(TRACE_DATE_TIME_FORMAT) + ": Start activateEntityTypesByQuery for TABLE type");

            // TABLE-sourced types are activated and the session factory reloaded before
            // QUERY-sourced types are activated; each pass runs with reconfiguration off and turns
            // it back on before the reload.
            HibernateUtil.getWorkspaceSessionFactory(dstWorkspaceId).disableReconfiguration();
            // The filter is built by joining the numeric target id with the source type's name
            // from the SourceType enum.
            EntityTypeUtils.activateEntityTypesByQuery("workspaceId=" + dstWorkspaceId + " and dsType='" + SourceType.TABLE.getName() + "'", true);
            HibernateUtil.getWorkspaceSessionFactory(dstWorkspaceId).enableReconfiguration();

            HibernateUtil.reloadSessionFactory(dstWorkspaceId);

            deploymentLog.add(CommonUtils.getCurrentTimestampAsString(TRACE_DATE_TIME_FORMAT) + ": Start activateEntityTypesByQuery for QUERY type");

            HibernateUtil.getWorkspaceSessionFactory(dstWorkspaceId).disableReconfiguration();
            EntityTypeUtils.activateEntityTypesByQuery("workspaceId=" + dstWorkspaceId + " and dsType='" + SourceType.QUERY.getName() + "'", true);
            HibernateUtil.getWorkspaceSessionFactory(dstWorkspaceId).enableReconfiguration();

            HibernateUtil.reloadSessionFactory(dstWorkspaceId);

            // Validation is turned on again before the news feed, cache, views and demo data
            // steps.
            ContextUtils.setEnvironmentVar("skipEntityValidation", false);

            deploymentLog.add(CommonUtils.getCurrentTimestampAsString(TRACE_DATE_TIME_FORMAT) + ": Start activateNewsFeedSettings");
            NewsFeedUtils.activateNewsFeedSettings(dstWorkspace.getNewsFeedId());

            deploymentLog.add(CommonUtils.getCurrentTimestampAsString(TRACE_DATE_TIME_FORMAT) + ": Start updateWorkspaceCache");
            WorkspaceUtils.updateWorkspaceCache(dstWorkspaceId);

            // The owner's workspace user is created only after the target's cache has been
            // refreshed.
            WorkspaceUtils.createWorkspaceUserForOwner(dstWorkspaceId);

            deploymentLog.add(CommonUtils.getCurrentTimestampAsString(TRACE_DATE_TIME_FORMAT) + ": Start copyIntegrationScriptMapping");
            CopyUtils.copyIntegrationScriptMapping(srcWorkspaceId, dstWorkspaceId);

            deploymentLog.add(CommonUtils.getCurrentTimestampAsString(TRACE_DATE_TIME_FORMAT) + ": Start enableEntityConstraints");
            WorkspaceUtils.enableEntityConstraints(dstWorkspaceId);

            deploymentLog.add(CommonUtils.getCurrentTimestampAsString(TRACE_DATE_TIME_FORMAT) + ": Start createEntityViews");
            WorkspaceUtils.createEntityViews(dstWorkspaceId);

            deploymentLog.add(CommonUtils.getCurrentTimestampAsString(TRACE_DATE_TIME_FORMAT) + ": Start copyCustomViews");
            WorkspaceUtils.copyCustomViews(srcWorkspaceId, dstWorkspaceId);

            deploymentLog.add(CommonUtils.getCurrentTimestampAsString(TRACE_DATE_TIME_FORMAT) + ": Start copyMatViews");
            WorkspaceUtils.copyMatViews(srcWorkspaceId, dstWorkspaceId);

            deploymentLog.add(CommonUtils.getCurrentTimestampAsString(TRACE_DATE_TIME_FORMAT) + ": Start compileClassLibrary");
            //компиляция библиотек классов в целевом ws
            ClassLibraryUtils.compileClassLibrary(dstWorkspaceId);

            deploymentLog.add(CommonUtils.getCurrentTimestampAsString(TRACE_DATE_TIME_FORMAT) + ": Start copyDaemonInfo");
            CopyUtils.copyDaemonInfo(srcWorkspaceId, dstWorkspaceId);

            deploymentLog.add(CommonUtils.getCurrentTimestampAsString(TRACE_DATE_TIME_FORMAT) + ": Start createDemoData");
            //Копирование из исходного шаблонного ws в целевой
            createDemoData(srcWorkspaceId, dstWorkspaceId);

            // All caches are invalidated once demo data is in place, after every copy step.
            CacheUpdater.invalidateAllCaches();

            deploymentLog.add(CommonUtils.getCurrentTimestampAsString(TRACE_DATE_TIME_FORMAT) + ": DONE");

            et.stop();
            // Prints the finish banner followed by every collected stage marker, one per line.
            log.info("------------------------- FINISH  deployModule: " + moduleName + "---------------------------\n" +
                    "Timings:\n" + CommonUtils.join(deploymentLog, "\n"));

        } catch (Exception e) {
            // Failures are logged and rethrown, so the caller does not go on with a partly deployed
            // target workspace.
            log.error("Failed to deploy module=" + moduleName + " in to workspace=" + dstWorkspaceId + ": " + ExceptionUtils.getCauseMessage(e), e);
            // The logged message carries the cause text; the thrown ServerException wraps the
            // original exception.
            throw new ServerException("Failed to deploy module=" + moduleName + " in to workspace=" + dstWorkspaceId, e);
        } finally {
            ContextUtils.setEnvironmentVar("__skipClassLibraryCompilation", false);
            ContextUtils.setEnvironmentVar("skipEntityValidation", false);

            // Runs on success and failure alike, so the target's session factory is never left
            // with reconfiguration off.
            HibernateUtil.getWorkspaceSessionFactory(dstWorkspaceId).enableReconfiguration();
        }
    }

    /**
     * Копируются демо-данные из исходного шаблонного ws в данный ws
     *
     * @param srcWorkspaceId исходный шаблонный ws
     * @param dstWorkspaceId данный ws
     */
    public static void createDemoData(Integer srcWorkspaceId, Integer dstWorkspaceId) {
        // Sets the system context to the target before copying, so the method also works when
        // called on its own outside deployModule.
        SessionContextHolder.setSystemContext(dstWorkspaceId);
        WorkspaceCopyUtils.copyDemoData(srcWorkspaceId, dstWorkspaceId);
    }

    /**
     * Проставление id базовых сущностей
     *
     * @param dstWsId данный ws
     */
    private static void updateBaseEntityTypeIds(Integer dstWsId) {
        // Maps each template entity type id to its clone's id in the target, as recorded while
        // cloning.
        Map<Integer, Integer> entityTypeIdMap = CopyLogUtils.getDestinationEntityIdMapping(EntityNameConstants.ENTITYTYPE, dstWsId);
        EntityDescription entityTypeDescription = CacheManager.getInstance().getEntityDescription(EntityNameConstants.ENTITYTYPE);

        List<String> sqlUpdateCommands = new ArrayList<>();
        String baseEntityTypeIdSqlFieldName = entityTypeDescription.getEntityField("baseEntityTypeId").getSqlFieldName();
        // One UPDATE per mapped pair; for example srcId 10 and dstId 55 give "set <base column>=55
        // where <base column>=10 and <workspace column> = dstWsId", so only rows in the target
        // workspace are repointed.
        entityTypeIdMap.forEach((srcId, dstId) ->
                sqlUpdateCommands.add("update system." + entityTypeDescription.getSqlTableMain() + " set " + baseEntityTypeIdSqlFieldName + "=" + dstId +
                        " where " + baseEntityTypeIdSqlFieldName + "=" + srcId + " and " +
                        entityTypeDescription.getEntityField(FieldNameConstants.WORKSPACE_ID).getSqlFieldName() + " = " + dstWsId));

        // All updates are sent together through DDLEngine under the system workspace id, since the
        // table lives in the system schema.
        DDLEngine.executeCommand(Constants.SYSTEM_WORKSPACE_ID, sqlUpdateCommands);
    }
}
