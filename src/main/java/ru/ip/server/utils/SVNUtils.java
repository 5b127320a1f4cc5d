/*
 * Exports configuration objects to a Git repository and imports them back, each run driven by a
 * settings record. The export record is EXPORTTOREPOSITORY and the import record is
 * IMPORTFROMREPOSITORY. Both methods set STATUS to IN_PROGRESS and save the record before any
 * repository work. Afterwards they write STATUS, EXPORTLOG built from the GITEngine messages and
 * EXPORTDATE, and save again whether the work succeeded or failed. Export turns the record's
 * export type into one where-condition for each of eight object kinds, exports each kind and
 * commits once. Import first updates the working copy, then loads everything, a period's changes
 * or the files of chosen objects.
 */
package ru.ip.server.utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.database.sql.SQLUtils;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;
import ru.ip.server.integration.vcs.GITEngine;
import ru.ip.server.integration.vcs.LogicExchangeEngine;
import ru.ip.server.integration.vcs.VCSEngineStatus;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.message.MessageType;
import ru.ip.server.presentation.DataFormatUtils;

public class SVNUtils {

    private static final Log log = Log.getLogger(SVNUtils.class);

    private SVNUtils() {
    }

    /**
     * Выгрузить в репозиторий
     *
     * @param exportRepId - Сущность 'Выгрузка логики. Настройки'
     */
    public static void exportLogic(Integer exportRepId) {
        // A missing settings record only logs a warning and returns. No status is written and no
        // exception is thrown.
        EntityDTO record = QueryUtils.getRecordById("EXPORTTOREPOSITORY", exportRepId);
        if (CommonUtils.isEmpty(record)) {
            log.warn("EXPORTTOREPOSITORY with id " + exportRepId + " not found.");
            return;
        }

        // The status is saved at once, so the record reads IN_PROGRESS while the slower export
        // runs.
        record.set("STATUS", VCSEngineStatus.IN_PROGRESS);
        record.doUpdate();

        String exportType = record.getAsString("EXPORTTYPE");
        // Each supported branch below assigns these conditions, one for each kind passed to
        // vcsEngine.exportLogic later. The module branch assigns three of them.
        String etQuery = null, dtQuery = null, rtQuery = null, clQuery = null, wfQuery = null, mQuery = null, rQuery = null, dsQuery = null;

        // Each list of chosen ids on the record becomes an IN condition over that kind's id field.
        // Display settings are read from the "displayIds" field.
        if ("objects".equalsIgnoreCase(exportType)) {
            etQuery = SQLUtils.in("entityTypeId", record.getIntegerArray("ENTITYTYPES"), Integer.class);
            dtQuery = SQLUtils.in("dashboardTypeId", record.getIntegerArray("DASHBOARDTYPES"), Integer.class);
            rtQuery = SQLUtils.in("reportTypeId", record.getIntegerArray("REPORTS"), Integer.class);
            clQuery = SQLUtils.in("classLibraryId", record.getIntegerArray("CLASSLIBRARIES"), Integer.class);
            wfQuery = SQLUtils.in("workflowId", record.getIntegerArray("WORKFLOWS"), Integer.class);
            mQuery = SQLUtils.in("menuId", record.getIntegerArray("MENUS"), Integer.class);
            rQuery = SQLUtils.in("roleId", record.getIntegerArray("ROLES"), Integer.class);
            dsQuery = SQLUtils.in("displaySettingsId", record.getIntegerArray("displayIds"), Integer.class);
        } else if ("module".equalsIgnoreCase(exportType)) {
            // A module export covers only its entity types, dashboards and reports. The other five
            // conditions stay null when they are passed on.
            Integer moduleId = record.getAsInteger("MODULE");
            if (moduleId == null) {
                // This and the other throws before the try block leave the record saved as
                // IN_PROGRESS, with no EXPORTLOG or EXPORTDATE written.
                throw new ServerException("moduleId is NULL");
            }
            EntityDTO module = QueryUtils.getRecordById(EntityNameConstants.MODULE, moduleId);
            if (CommonUtils.isEmpty(module)) {
                throw new ServerException("Module " + moduleId + " not found");
            }
            etQuery = SQLUtils.in("entityTypeId", module.getIntegerArray("ENTITYTYPES"), Integer.class);
            dtQuery = SQLUtils.in("dashboardTypeId", module.getIntegerArray("dashboardtypes"), Integer.class);
            rtQuery = SQLUtils.in("reportTypeId", module.getIntegerArray("REPORTS"), Integer.class);
        } else if ("workspace".equalsIgnoreCase(exportType)) {
            Integer workspaceId = record.getAsInteger("WORKSPACE");
            if (workspaceId == null) {
                throw new ServerException("workspaceId is NULL");
            }
            // The integer workspace id is placed in the condition directly, and the same filter
            // applies to all eight kinds.
            etQuery = "workspaceId=" + workspaceId;
            dtQuery = "workspaceId=" + workspaceId;
            rtQuery = "workspaceId=" + workspaceId;
            clQuery = "workspaceId=" + workspaceId;
            wfQuery = "workspaceId=" + workspaceId;
            mQuery = "workspaceId=" + workspaceId;
            rQuery = "workspaceId=" + workspaceId;
            dsQuery = "workspaceId=" + workspaceId;
        } else if ("all".equalsIgnoreCase(exportType)) {
            // "1=1" is always true, so every record of each kind is exported.
            etQuery = "1=1";
            dtQuery = "1=1";
            rtQuery = "1=1";
            clQuery = "1=1";
            wfQuery = "1=1";
            mQuery = "1=1";
            rQuery = "1=1";
            dsQuery = "1=1";
        } else if ("periodupdate".equalsIgnoreCase(exportType)) {
            // The period start is formatted to millisecond precision and placed in the condition
            // as a quoted literal.
            String stDtStr = DataFormatUtils.formatDateTime(record.getDateTime("PERIOD_START"), "yyyy-MM-dd HH:mm:ss.SSS");
            String baseQuery = "createdTime>'" + stDtStr + "' and " +
                    "updatedTime is null or updatedTime>'" + stDtStr + "'";
            etQuery = baseQuery;
            dtQuery = baseQuery;
            rtQuery = baseQuery;
            clQuery = baseQuery;
            wfQuery = baseQuery;
            mQuery = baseQuery;
            rQuery = baseQuery;
            dsQuery = baseQuery;
        } else {
            // An unknown export type fails before the engine is created, so the repository is
            // never touched.
            throw new ServerException("Unsupported exportType: '" + exportType + "'");
        }


        GITEngine vcsEngine = new GITEngine();

        try {
            // Each kind is exported in the order shown, and a single commit covers all of them.
            // The commit message names this settings record and the current user's login.
            vcsEngine.exportLogic(EntityNameConstants.ENTITYTYPE, etQuery);
            vcsEngine.exportLogic(EntityNameConstants.DASHBOARDTYPE, dtQuery);
            vcsEngine.exportLogic(EntityNameConstants.REPORTTYPE, rtQuery);
            vcsEngine.exportLogic(EntityNameConstants.CLASSLIBRARY, clQuery);
            vcsEngine.exportLogic(EntityNameConstants.WORKFLOW, wfQuery);
            vcsEngine.exportLogic(EntityNameConstants.MENU, mQuery);
            vcsEngine.exportLogic(EntityNameConstants.ROLE, rQuery);
            vcsEngine.exportLogic("Display", dsQuery);

            vcsEngine.commit("Commit data using Export To Repository Record # " + exportRepId + " (by user " + ContextUtils.getCurrentUserLogin() + ")");
            // STATUS comes from the engine, not from a fixed success value.
            record.set("EXPORTLOG", vcsEngine.getMessagesAsString());
            record.set("STATUS", vcsEngine.getStatus());
        } catch (Exception e) {
            log.error("Field to export", e);
            // On failure, the log keeps the engine messages gathered up to the failure, followed
            // by the exception's cause message.
            record.set("EXPORTLOG", vcsEngine.getMessagesAsString() + "\n" + ExceptionUtils.getCauseMessage(e));
            record.set("STATUS", VCSEngineStatus.FAILED);
        } finally {
            // The finally block always stamps the date and saves the record, whether the export
            // and commit succeeded or failed.
            record.set("EXPORTDATE", CommonUtils.getCurrentTimestamp());
            record.doUpdate();
        }

        log.info("----------------------- EXPORT SVN DEBUG INFO -------------------------");
        log.info("Status: " + record.getAsString("status"));
    }

    /**
     * Загрузить из репозитория
     *
     * @param importRepId Сущность 'Загрузка логики. Настройки'
     */
    public static void importLogic(Integer importRepId) {
        // Same guard as in export: a missing record is logged and left alone.
        EntityDTO record = QueryUtils.getRecordById("IMPORTFROMREPOSITORY", importRepId);
        if (CommonUtils.isEmpty(record)) {
            log.warn("IMPORTFROMREPOSITORY with id " + importRepId + " not found.");
            return;
        }

        record.set("STATUS", VCSEngineStatus.IN_PROGRESS);
        record.doUpdate();

        // Unlike export, the engine is created and the import type is read inside the try. An
        // update failure or an unsupported type is therefore saved as FAILED instead of escaping.
        GITEngine vcsEngine = new GITEngine();
        try {
            // The working copy is updated from the repository before any import.
            vcsEngine.update();

            String importType = record.getAsString("IMPORTTYPE");
            if ("periodupdate".equalsIgnoreCase(importType)) {
                // The period import passes the start time. The "all" and "workspace" types both
                // call importLogic with two nulls, so this method adds no workspace filter.
                vcsEngine.importLogic(null, record.getDateTime("PERIOD_START"));
            } else if ("all".equalsIgnoreCase(importType) || "workspace".equalsIgnoreCase(importType)) {
                vcsEngine.importLogic(null, null);
            } else if ("objects".equalsIgnoreCase(importType)) {
                // The "objects" type turns the ids chosen on the record into repository file
                // paths, one per object.
                List<String> fileNames = new ArrayList<>();

                // The descriptions supply each kind's key field, so the IN conditions need no
                // hard-coded column names.
                EntityDescription etDesc = CacheManager.getInstance().getEntityDescription(EntityNameConstants.ENTITYTYPE);
                EntityDescription rtDesc = CacheManager.getInstance().getEntityDescription(EntityNameConstants.REPORTTYPE);
                EntityDescription dtDesc = CacheManager.getInstance().getEntityDescription(EntityNameConstants.DASHBOARDTYPE);
                EntityDescription clDesc = CacheManager.getInstance().getEntityDescription(EntityNameConstants.CLASSLIBRARY);
                EntityDescription mnDesc = CacheManager.getInstance().getEntityDescription(EntityNameConstants.MENU);
                EntityDescription rlDesc = CacheManager.getInstance().getEntityDescription(EntityNameConstants.ROLE);
                EntityDescription wfDesc = CacheManager.getInstance().getEntityDescription(EntityNameConstants.WORKFLOW);
                EntityDescription dsDesc = CacheManager.getInstance().getEntityDescription("Display");

                List<EntityDTO> etList = QueryUtils.select().
                        from(etDesc).
                        where(SQLUtils.in(etDesc.getKeyEntityField(), record.getIntegerArray("ENTITYTYPES"))).
                        getRecordList();
                List<EntityDTO> rtList = QueryUtils.select().
                        from(rtDesc).
                        where(SQLUtils.in(rtDesc.getKeyEntityField(), record.getIntegerArray("REPORTS"))).
                        getRecordList();
                List<EntityDTO> dtList = QueryUtils.select().
                        from(dtDesc).
                        where(SQLUtils.in(dtDesc.getKeyEntityField(), record.getIntegerArray("DASHBOARDTYPES"))).
                        getRecordList();
                List<EntityDTO> clList = QueryUtils.select().
                        from(clDesc).
                        where(SQLUtils.in(clDesc.getKeyEntityField(), record.getIntegerArray("CLASSLIBRARIES"))).
                        getRecordList();
                List<EntityDTO> mnList = QueryUtils.select().
                        from(mnDesc).
                        where(SQLUtils.in(mnDesc.getKeyEntityField(), record.getIntegerArray("MENUS"))).
                        getRecordList();
                List<EntityDTO> rlList = QueryUtils.select().
                        from(rlDesc).
                        where(SQLUtils.in(rlDesc.getKeyEntityField(), record.getIntegerArray("ROLES"))).
                        getRecordList();
                List<EntityDTO> wfList = QueryUtils.select().
                        from(wfDesc).
                        where(SQLUtils.in(wfDesc.getKeyEntityField(), record.getIntegerArray("WORKFLOWS"))).
                        getRecordList();
                List<EntityDTO> dsList = QueryUtils.select().
                        from(dsDesc).
                        where(SQLUtils.in(dsDesc.getKeyEntityField(), record.getIntegerArray("displayIds"))).
                        getRecordList();

                // The lists are merged in this order: entity types, reports, dashboards, class
                // libraries, menus, roles, workflows and display settings.
                List<EntityDTO> allList = new ArrayList<>();
                allList.addAll(etList);
                allList.addAll(rtList);
                allList.addAll(dtList);
                allList.addAll(clList);
                allList.addAll(mnList);
                allList.addAll(rlList);
                allList.addAll(wfList);
                allList.addAll(dsList);

                for (EntityDTO entity : allList) {
                    // Empty records are skipped. An object outside the current workspace is left
                    // out, and the user gets a warning message instead of a file path.
                    if (!CommonUtils.isEmpty(entity)) {
                        if (CommonUtils.isSame(ContextUtils.getWorkspaceId(), entity.getWorkspaceId())) {
                            // The path is the table name joined to the engine's file name for the
                            // record. For table T and file F it gives T/F, using the platform's
                            // separator.
                            fileNames.add(FilenameUtils.concat(entity.getTableName(), LogicExchangeEngine.getFileName(entity)));
                        } else {
                            ContextUtils.addMessage("Объект " + entity.getTableName() + " с кодом " + entity.getKeyValue() +
                                    " исключен из загрузки, т.к. не относится к текущему рабочему пространству.", MessageType.WARNING);
                        }
                    }
                }

                // Only the listed files are imported. An empty list is still passed to the engine.
                vcsEngine.importLogic(fileNames);
            } else {
                // This throw happens inside the try, so it ends up in the record as FAILED with
                // this message in the log.
                throw new ServerException("Тип загрузки '" + importType + "' не поддерживается.");
            }

            record.set("STATUS", vcsEngine.getStatus());
            record.set("EXPORTLOG", vcsEngine.getMessagesAsString());

        } catch (Exception e) {
            log.error("Field to importLogic", e);
            record.set("STATUS", VCSEngineStatus.FAILED);
            record.set("EXPORTLOG", vcsEngine.getMessagesAsString() + "\n" + ExceptionUtils.getCauseMessage(e));
        } finally {
            // The import record also uses the EXPORTDATE and EXPORTLOG fields. It is stamped and
            // saved in both outcomes.
            record.set("EXPORTDATE", CommonUtils.getCurrentTimestamp());
            record.doUpdate();
        }

        log.info("----------------------- EXPORT SVN DEBUG INFO -------------------------");
        log.info("Status: " + record.getAsString("status"));
        log.info("LOG:\n" + record.getAsString("exportLog"));
    }

}
