/*
 * Repeatedly loads the active integration records of one workspace and one integration type, and
 * drives each through login, process and logout. The type is derived from the daemon name at
 * construction. The daemon user and workspace are set as session context before each query.
 * Through DaemonThread the status is reported UP on each healthy cycle, and DOWN with an error
 * report when a cycle throws, which also ends the thread. Failures inside one integration are only
 * logged and do not stop the loop.
 */
package ru.ip.server.deamon;

import java.util.List;

import ru.ip.server.FieldNameConstants;
import ru.ip.server.ServerContext;
import ru.ip.server.common.SystemDataType;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.integration.workspace.WorkspaceIntegrationService;
import ru.ip.server.integration.workspace.WorkspaceIntegrationServiceFactory;
import ru.ip.server.integration.workspace.WorkspaceIntegrationType;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.system.WorkspaceIntegrationSystemLogic;
import ru.ip.server.security.SessionContextHolder;
import ru.ip.server.security.User;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.QueryUtils;

public class WorkspaceIntegrationDaemon extends Thread {
    private static final Log log = Log.getLogger(WorkspaceIntegrationDaemon.class.getName());
    public static final String WORKSPACE_INTEGRATION_EMAIL_OUT = "workspace_sending_emails";
    public static final String WORKSPACE_INTEGRATION_EMAIL_IN = "workspace_receiving_emails";
    public static final String WORKSPACE_INTEGRATION_TELEGRAM = "workspace_telegram_bot";

    private final Integer daemonId;
    private final Integer workspaceId;
    private final String daemonName;
    private final String daemonShortName;
    private final Integer wakeupInterval;
    private final WorkspaceIntegrationType integrationType;
    private final User daemonUser;


    /**
     * Reads wakeupInterval in seconds and converts it to milliseconds for sleep, e.g. 30 becomes
     * 30000. If the field is missing, unboxing it throws a NullPointerException.
     */
    public WorkspaceIntegrationDaemon(EntityDTO entityDTO) {
        this(entityDTO.getId(), entityDTO.getAsInteger(FieldNameConstants.WORKSPACE_ID), entityDTO.getAsString("deamonName"),
                entityDTO.getShortName(), entityDTO.getAsInteger("wakeupInterval") * 1000);
    }

    public WorkspaceIntegrationDaemon(Integer daemonId, Integer workspaceId, String daemonName, String daemonShortName, Integer wakeupInterval) {
        this.daemonId = daemonId;
        this.workspaceId = workspaceId;
        this.daemonName = daemonName;
        this.daemonShortName = daemonShortName;
        this.wakeupInterval = wakeupInterval;
        this.integrationType = WorkspaceIntegrationSystemLogic.getWorkspaceIntegrationTypeByDaemonName(daemonName);
        this.daemonUser = User.getDaemonUser(daemonShortName);
        setName(DaemonThread.getThreadName(this.daemonShortName));
        // setDaemon(true) lets the JVM exit without waiting for this thread; it only takes effect
        // if called before start.
        setDaemon(true);
    }

    @Override
    public void run() {
        log.info("Running daemon thread: '" + this.daemonName + "', wakeupInterval: " + this.wakeupInterval + ", thread: " + Thread.currentThread().getId());
        while (!isInterrupted()) {
            try {
                // When the database layer is down, the cycle only logs a warning, then still
                // sleeps before checking again.
                if (ServerContext.getInstance().isHibernateUp()) {
                    DaemonThread.updateStatus(this.daemonId, DaemonInfoStatus.UP);
                    SessionContextHolder.setDaemonContext(this.daemonUser, this.workspaceId);
                    // Only rows of this workspace that are active and whose integrationType equals
                    // this daemon's type name are processed.
                    List<EntityDTO> workspaceIntegrations = QueryUtils.select().from("sys_workspace_integration")
                            .where("workspaceId=:_ws_id and isActive=1 and integrationType = :_i_type")
                            .bind("_ws_id", this.workspaceId).bind("_i_type", CastUtils.toTypedBindingValue(this.integrationType.name(), SystemDataType.STRING))
                            .getRecordList();
                    for (EntityDTO workspaceIntegration : workspaceIntegrations) {
                        processIntegration(workspaceIntegration);
                    }
                } else {
                    log.warn("HibernateUtil is DOWN. Try next time...");
                }
                sleep(this.wakeupInterval);
            } catch (Exception e) {
                log.error("WorkspaceIntegrationDaemon " + this.daemonName + " (" + this.daemonShortName + ") has been interrupted", e);
                DaemonThread.updateStatus(this.daemonId, DaemonInfoStatus.DOWN);
                DaemonThread.sendError(this.daemonId, e);
                interrupt();
                break;
            }
        }
    }

    private void processIntegration(EntityDTO workspaceIntegrationDTO) {
        WorkspaceIntegrationService integrationService = WorkspaceIntegrationServiceFactory.getIntegrationService(workspaceIntegrationDTO);
        // A record with no matching service is skipped without logging.
        if (integrationService == null) {
            return;
        }
        try {
            integrationService.login();
            integrationService.process();
            // logout runs only when login and process both succeed.
            integrationService.logout();
        } catch (Exception e) {
            log.error("Failed process workspaceIntegration: " + workspaceIntegrationDTO, e);
        }
    }
}
