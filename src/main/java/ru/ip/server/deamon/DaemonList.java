/*
 * Starts the server's background threads and the per-workspace daemon threads described by daemon
 * records, and offers helpers to create and start those records. start() launches the fixed
 * threads first. In daemon mode it then makes sure each active workspace has the default daemons.
 * Next it picks the records this node should run, rewrites their pending jobs to point at each
 * daemon's short name, and starts one thread per record. Daemon threads find their jobs by that
 * short name, so the rewrite must finish before any of them polls. In replication mode nothing is
 * started.
 */
package ru.ip.server.deamon;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.ip.server.Constants;
import ru.ip.server.EntityNameConstants;
import ru.ip.server.FieldNameConstants;
import ru.ip.server.SystemProperties;
import ru.ip.server.cluster.service.ClusterService;
import ru.ip.server.cluster.service.NodeDaemonService;
import ru.ip.server.common.SystemDataType;
import ru.ip.server.database.DatabaseUtils;
import ru.ip.server.database.sql.DDLEngine;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.integration.email.IMAPEmailReceiverThread;
import ru.ip.server.integration.email.SendEmailThread;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.system.WorkspaceIntegrationSystemLogic;
import ru.ip.server.search.text.TextIndexThread;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.QueryUtils;
import ru.ip.server.utils.UserUtils;

public class DaemonList {

    /**
     * Records any daemon-mode node picks up: active and not reserved for particular nodes, meaning
     * the flag is null or 0.
     */
    public static final String DEFAULT_DAEMONS_QUERY = "isActive=1 and (isParticularAppRun is null or isParticularAppRun = 0)";
    /**
     * Records reserved for particular nodes: picked only when their daemon name is in the node's
     * configured list, which is bound to _d_names.
     */
    public static final String NAMED_DAEMONS_QUERY = "isActive=1 and isParticularAppRun = 1 and deamonName in (:_d_names)";

    private static final Log log = Log.getLogger(DaemonList.class.getName());

    /**
     * Throws, so this static-only class cannot be instantiated, even through reflection.
     */
    private DaemonList() {
        throw new IllegalStateException("DaemonList");
    }

    public static void start() {
        if (!SystemProperties.getInstance().getReplicationMode()) {
            startSystemThread();
            startEmailSendingThead();
            startEmailReceivingThread();
            // Daemon mode gates the maintenance, text-index and watch threads and the creation of
            // default records; the system and e-mail threads above start in either mode.
            if (SystemProperties.isDaemonModeOn()) {
                log.INFO("RUNNING SYSTEM DAEMON PROCESSES");
                startMaintenanceThread();
                starTextIndexThead();
                startDaemonsWatchThread();
                // Runs before the short-name query below, so records just created for new
                // workspaces are started in this same boot.
                createDefaultDaemonsForAllWorkspacesIfNotExists();
            }
            List<String> daemonShortNames = getStartUpDaemonShortNames();
            if (!CommonUtils.isEmpty(daemonShortNames)) {
                // Jobs are moved from daemon name to short name before any thread starts, because
                // DaemonThread selects only jobs whose deamonName equals its short name.
                reassignDaemonJobsToDaemonShortNames();
                List<EntityDTO> daemonsToStart = QueryUtils.select().from(EntityNameConstants.DEAMONINFO)
                        .whereShortNames(daemonShortNames).getRecordList();
                daemonsToStart.forEach(DaemonList::startDaemonThread);
            }
        } else {
            log.INFO("DAEMON PROCESSES ARE DISABLED - REPLICATION MODE");
        }
    }

    /**
     * ORs together the filters that apply to this node. Example: with daemon mode on and node
     * daemons configured, the query is "DEFAULT or NAMED", with the names bound as a string array;
     * SQL AND binds tighter than OR, so each filter keeps its own isActive check. With neither
     * set, it returns an empty list without querying.
     */
    public static List<String> getStartUpDaemonShortNames() {
        List<String> queryParts = new ArrayList<>();
        Map<String, Object> bindingMap = new HashMap<>();
        if (SystemProperties.isDaemonModeOn()) {
            queryParts.add(DEFAULT_DAEMONS_QUERY);
        }

        if (!CommonUtils.isEmpty(SystemProperties.getNodeDaemons())) {
            queryParts.add(NAMED_DAEMONS_QUERY);
            bindingMap.put("_d_names", CastUtils.toTypedBingingArray(SystemProperties.getNodeDaemons(), SystemDataType.STRING));
        }
        if (queryParts.isEmpty()) {
            return new ArrayList<>();
        }
        return QueryUtils.select()
                .from(EntityNameConstants.DEAMONINFO)
                .where(CommonUtils.join(queryParts, " or "))
                .bind(bindingMap)
                .getStringList(FieldNameConstants.SHORT_NAME);
    }

    /**
     * The daemon user is created first because the DaemonThread constructor looks that user up by
     * short name.
     */
    public static void startDaemonThread(EntityDTO daemonInfoDTO) {
        if (CommonUtils.isEmpty(daemonInfoDTO)) {
            return;
        }
        String daemonShortName = daemonInfoDTO.getShortName();
        String daemonName = daemonInfoDTO.getAsString("deamonName");
        try {
            UserUtils.createDaemonUser(daemonShortName, daemonInfoDTO.getAsInteger(FieldNameConstants.WORKSPACE_ID));
            NodeDaemonService nodeDaemonService = new NodeDaemonService();
            // Only the local node is checked, so a second call for a daemon that is already
            // running here just logs a warning.
            if (!nodeDaemonService.hasLocalRunningDaemon(daemonShortName)) {
                // Workspace-integration daemon names get their own daemon class; every other name
                // gets the generic job-polling DaemonThread.
                if (WorkspaceIntegrationSystemLogic.isWorkspaceIntegrationDaemonName(daemonName)) {
                    WorkspaceIntegrationDaemon workspaceIntegrationDaemon = new WorkspaceIntegrationDaemon(daemonInfoDTO);
                    workspaceIntegrationDaemon.start();
                } else {
                    DaemonThread newProcess = new DaemonThread(daemonInfoDTO);
                    newProcess.start();
                }
            } else {
                log.warn("Skip start command for daemon user=" + daemonShortName + ": thread has already started");
            }
        } catch (Exception e) {
            // Any failure, including user creation, marks the record DOWN and notifies
            // administrators instead of propagating to the caller.
            log.error("Failed start daemonThread for " + daemonShortName, e);
            DaemonThread.updateStatus(daemonInfoDTO.getId(), DaemonInfoStatus.DOWN);
            DaemonThread.sendError(daemonInfoDTO.getId(), e);
        }
    }

    /**
     * Each thread-starting helper here logs and swallows its own failure, so one thread failing to
     * start does not stop start() from launching the rest.
     */
    public static void startEmailSendingThead() {
        try {
            SendEmailThread sendEmailThread = new SendEmailThread();
            sendEmailThread.start();
        } catch (Exception e) {
            log.error("FAILED to Start SendEmailThread: " + e.getMessage(), e);
        }
    }

    public static void startEmailReceivingThread() {
        try {
            IMAPEmailReceiverThread emailReceiverThread = new IMAPEmailReceiverThread();
            emailReceiverThread.start();
        } catch (Exception e) {
            log.error("FAILED to Start IMAPEmailReceiverThread: " + e.getMessage(), e);
        }
    }

    public static void starTextIndexThead() {
        try {
            TextIndexThread textIndexThread = new TextIndexThread();
            textIndexThread.start();
        } catch (Exception e) {
            log.error("FAILED to Start TextIndexThread: " + e.getMessage(), e);
        }
    }

    public static void startSystemThread() {
        try {
            SystemThread systemThread = new SystemThread();
            systemThread.start();
        } catch (Exception e) {
            log.error("FAILED to Start SystemThread: " + e.getMessage(), e);
        }
    }

    public static void startMaintenanceThread() {
        try {
            MaintenanceThread maintenanceThread = new MaintenanceThread();
            maintenanceThread.start();
        } catch (Exception e) {
            log.error("FAILED to Start MaintenanceThread: " + e.getMessage(), e);
        }
    }

    public static void startDaemonsWatchThread() {
        try {
            DaemonsWatchThread daemonsWatchThread = new DaemonsWatchThread();
            daemonsWatchThread.start();
        } catch (Exception e) {
            log.error("FAILED to Start DaemonsWatchThread: " + e.getMessage(), e);
        }
    }

    /**
     * Emits one UPDATE per daemon record, active or not, changing deamon_name from the daemon's
     * name to its short name within that record's workspace. Example: a record with deamonName
     * "alert", shortName "abc" and workspaceId 7 yields "update ... set deamon_name='abc' where
     * deamon_name='alert' and workspace_id=7". All updates run as one batch in the system
     * workspace. Jobs rewritten earlier no longer match the old name and are left alone.
     */
    private static void reassignDaemonJobsToDaemonShortNames() {
        String updateTemplate = "update system.ipdeamonjob set deamon_name='%s' where deamon_name='%s' and workspace_id=%s";
        List<String> updateCommands = new ArrayList<>();
        List<EntityDTO> daemonInfoList = QueryUtils.getRecordList("deamonInfo", "1=1");
        for (EntityDTO entityDTO : daemonInfoList) {
            updateCommands.add(String.format(updateTemplate, escapeSqlLiteral(entityDTO.getShortName()),
                    escapeSqlLiteral(entityDTO.getAsString("deamonName")),
                    entityDTO.getAsString(FieldNameConstants.WORKSPACE_ID)));
        }
        log.info("reassignDaemonJobsToDaemonShortNames, updateCommands=\n" + CommonUtils.join(updateCommands, "\n"));
        DDLEngine.executeCommand(Constants.SYSTEM_WORKSPACE_ID, updateCommands);
    }

    // Doubles single quotes so the value stays inside a quoted SQL literal
    private static String escapeSqlLiteral(String value) {
        // Example: o'k becomes o''k; null passes through unchanged.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * For each default daemon name, collects the workspaces that already hold such a record,
     * active or not. It then creates one with a 30-second wakeup for each active workspace that
     * lacks it. Example: with active workspaces 1 and 2 and "alert" present only in 1, only alert
     * for workspace 2 is created.
     */
    public static void createDefaultDaemonsForAllWorkspacesIfNotExists() {
        List<String> defaultDaemonNames = Arrays.asList("default", "alert");
        Map<String, List<Integer>> createdWorkspaceIds = new HashMap<>();
        for (String defaultDaemonName : defaultDaemonNames) {
            List<Integer> wsIds = QueryUtils.select()
                    .from(EntityNameConstants.DEAMONINFO)
                    .where("deamonName=:_d_name")
                    .bind("_d_name", defaultDaemonName)
                    .getIntegerList("workspaceId");
            createdWorkspaceIds.put(defaultDaemonName, wsIds);
        }
        List<Integer> workspaceIds = QueryUtils.select().from("Workspace").where("isActive=1").getIds();
        createdWorkspaceIds.forEach((daemonName, existingWsIds) -> {
            for (Integer workspaceId : workspaceIds) {
                // An empty list means no workspace has this daemon yet, so every active workspace
                // gets one.
                if (CommonUtils.isEmpty(existingWsIds) || !existingWsIds.contains(workspaceId)) {
                    log.info("Create " + daemonName + " for wsId=" + workspaceId);
                    createDaemonInfoIfNotExists(workspaceId, daemonName, 30);
                }
            }
        });
    }

    /**
     * Looks the record up by workspace and daemon name. An existing record is reactivated if
     * inactive and is never duplicated; otherwise a new active record is inserted.
     */
    public static void createDaemonInfoIfNotExists(Integer workspaceId, String daemonName, Integer wakeupInterval) {
        EntityDTO daemonInfo = QueryUtils.select().from(EntityNameConstants.DEAMONINFO)
                .where("workspaceId=:_ws_id and deamonName=:_d_name")
                .bind("_ws_id", workspaceId)
                .bind("_d_name", CastUtils.toTypedBindingValue(daemonName, SystemDataType.STRING))
                .getRecord();
        if (!CommonUtils.isEmpty(daemonInfo)) {
            log.warn(String.format("Daemon with name %s already registered for workspaceId %s", daemonName, workspaceId));
            if (!daemonInfo.isActive()) {
                daemonInfo.set(FieldNameConstants.IS_ACTIVE, true);
                DatabaseUtils.directUpdate(daemonInfo);
            }
            return;
        }
        daemonInfo = new EntityDTO(EntityNameConstants.DEAMONINFO);
        daemonInfo.set(FieldNameConstants.IS_ACTIVE, 1);
        daemonInfo.set(FieldNameConstants.IS_BASE_LOGIC, 1);
        daemonInfo.set(FieldNameConstants.WORKSPACE_ID, workspaceId);
        daemonInfo.set("deamonName", daemonName);
        daemonInfo.set("wakeupInterval", wakeupInterval);
        // Zero, so the new record matches DEFAULT_DAEMONS_QUERY and starts on any daemon-mode
        // node.
        daemonInfo.set("isParticularAppRun", 0);
        // The random UUID becomes the short name that the daemon user, the thread name and the job
        // rows are keyed on.
        daemonInfo.set(FieldNameConstants.SHORT_NAME, CommonUtils.getRandomUUIDAsString());
        DatabaseUtils.directInsert(daemonInfo);
    }

    /**
     * Starts every active record of the workspace through the cluster service, with one call per
     * short name.
     */
    public static void startWorkspaceDaemons(Integer workspaceId) {
        List<String> shortNames = QueryUtils.select().from("deamonInfo").
                where("isActive=1 and workspaceId=:_ws_id").bind("_ws_id", workspaceId).getShortNames();
        ClusterService clusterService = new ClusterService();
        for (String shortName : shortNames) {
            clusterService.startClusterDaemon(shortName);
        }
    }
}
