/*
 * Polls the job table for one daemon record and processes due jobs as that daemon's user, sleeping
 * a fixed interval between passes. Each pass queries the jobs assigned to the record's short name
 * in its workspace, runs them one by one, then stamps the record UP with the current time. Any
 * exception that escapes a pass marks the record DOWN, notifies administrators and ends the
 * thread. Static helpers map between short names and thread names, and update the status or send
 * an error for any record id.
 */
package ru.ip.server.deamon;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.FieldNameConstants;
import ru.ip.server.ServerContext;
import ru.ip.server.database.DatabaseUtils;
import ru.ip.server.database.sql.SQLUtils;
import ru.ip.server.deamon.job.DaemonJob;
import ru.ip.server.deamon.job.JobStatus;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.logging.Log;
import ru.ip.server.security.SessionContextHolder;
import ru.ip.server.security.User;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ExceptionUtils;
import ru.ip.server.utils.QueryUtils;

public class DaemonThread extends Thread {

    private static final Log log = Log.getLogger(DaemonThread.class.getName());
    /**
     * The thread name is this prefix followed by the daemon's short name.
     */
    public static final String THREAD_PREFIX = "_sys_daemon_";

    /**
     * The poll skips jobs in these states: failed, already running or disabled.
     */
    public static final List<String> IGNORED_STATUS_LIST = Collections.unmodifiableList(Arrays.asList(
            JobStatus.FAILED.getName(), JobStatus.PROCESSING.getName(), JobStatus.INACTIVE.getName()));

    /**
     * Due jobs: assigned to this short name in this workspace, not in an ignored state, with an
     * expiration time already in the past.
     */
    private static final String JOB_QUERY = "deamonName=:_d_short_name"
            + " and workspaceId=:_ws_id"
            + " and not " + SQLUtils.in("jobStatus", DaemonThread.IGNORED_STATUS_LIST, String.class)
            + " and jobExpiration<LOCALTIMESTAMP";

    private final Integer daemonId;
    private final String shortName;
    private final Integer workspaceId;
    private final Integer wakeupInterval;
    private final String daemonName;
    private final User daemonUser;

    public DaemonThread(EntityDTO daemonInfo) {
        daemonId = daemonInfo.getId();
        shortName = daemonInfo.getShortName();
        workspaceId = daemonInfo.getAsInteger(FieldNameConstants.WORKSPACE_ID);
        daemonName = daemonInfo.getAsString("deamonName");
        daemonUser = User.getDaemonUser(shortName);
        // Stored in milliseconds for sleep(); a record with interval 30 sleeps 30000 ms between
        // passes.
        wakeupInterval = daemonInfo.getAsInteger("wakeupInterval") * 1000;
        setName(getThreadName(shortName));
        // Marked as a daemon thread so it does not keep the JVM alive.
        setDaemon(true);
    }

    /**
     * The constructor passes the short name, so "abc" becomes "_sys_daemon_abc".
     */
    public static String getThreadName(String daemonName) {
        return THREAD_PREFIX + daemonName;
    }

    /**
     * Reverses getThreadName by removing every occurrence of the prefix, so "_sys_daemon_abc"
     * gives "abc"; null or empty input gives null.
     */
    public static String getDaemonNameByThreadName(String threadName) {
        if (threadName == null || threadName.isEmpty()) {
            return null;
        }
        return threadName.replace(THREAD_PREFIX, "");
    }

    public static Boolean isDaemonThreadName(String threadName) {
        if (threadName == null || threadName.isEmpty()) {
            return false;
        }
        return threadName.startsWith(THREAD_PREFIX);
    }

    @Override
    public void run() {
        log.info("Running daemon thread: '" + daemonName + "', wakeupInterval: " + wakeupInterval + ", thread: " + Thread.currentThread().getId());
        while (!isInterrupted()) {
            try {
                // While the database layer is down, the pass skips querying but still records UP
                // and sleeps, so the thread survives outages.
                if (ServerContext.getInstance().isHibernateUp()) {
                    List<EntityDTO> jobList = QueryUtils.select().from(EntityNameConstants.DEAMONJOB)
                            .where(JOB_QUERY)
                            .bind("_d_short_name", shortName)
                            .bind("_ws_id", workspaceId)
                            .getRecordList();
                    for (EntityDTO job : jobList) {
                        processJob(job);
                    }
                } else {
                    log.warn("HibernateUtil is DOWN. Try next time...");
                }
                // Refreshes lastActivityDate on every pass; the watch thread reports this date
                // next to overdue jobs.
                updateStatus(daemonId, DaemonInfoStatus.UP);
                sleep(wakeupInterval);
            } catch (Exception e) {
                // Also reached when the sleep is interrupted, so stopping the thread marks the
                // record DOWN and sends an error notification.
                log.error("DaemonThread " + getThreadSignature() + " has been interrupted", e);
                updateStatus(daemonId, DaemonInfoStatus.DOWN);
                sendError(daemonId, e);
                interrupt();
                break;
            }
        }
    }

    /**
     * Each job runs with the daemon user's session bound to this thread. A job's errors are logged
     * and swallowed, so one failing job does not end the pass.
     */
    private void processJob(EntityDTO jobDTO) {
        try {
            SessionContextHolder.setDaemonContext(daemonUser, workspaceId);
            DaemonJob daemonJob = new DaemonJob(jobDTO);
            daemonJob.process();
        } catch (Exception e) {
            log.error("Failed process daemonJob #" + jobDTO.getId() + ": " + ExceptionUtils.getCauseMessage(e));
        } finally {
            // Clears the session so it does not carry over to the next job or to the status
            // update.
            SessionContextHolder.cleanup();
        }
    }

    public String getThreadSignature() {
        return "threadId=" + this.getId() + ", threadName" + this.getName() + ", daemonId=" + this.daemonId + ", shortName=" + this.shortName
                + ", daemonName=" + this.daemonName + "";
    }

    /**
     * Static, so DaemonList's failure path can use it without a thread instance. A missing record
     * is only warned about, and any error is logged, never thrown.
     */
    public static void updateStatus(Integer daemonId, DaemonInfoStatus status) {
        try {
            EntityDTO daemonInfoDTO = QueryUtils.getRecordById("deamonInfo", daemonId);
            if (CommonUtils.isEmpty(daemonInfoDTO)) {
                log.warn("DaemonInfo with id=" + daemonId + " not found");
                return;
            }
            daemonInfoDTO.set("status", status);
            daemonInfoDTO.set("lastActivityDate", new DateTime());
            DatabaseUtils.directUpdate(daemonInfoDTO);
        } catch (Exception e) {
            log.error(String.format("Failed update daemonInfoId=%s status=%s", daemonId, status), e);
        }
    }

    /**
     * Builds a template entity holding the daemon name and the exception message and sends the
     * thread-error notification; failures here are only logged.
     */
    public static void sendError(Integer daemonInfoId, Exception exception) {
        try {
            EntityDTO daemonInfo = QueryUtils.getRecordById("deamonInfo", daemonInfoId);
            EntityDTO notificationTemplateEntity = new EntityDTO();
            notificationTemplateEntity.set("DAEMONNAME", daemonInfo.getAsString("deamonName"));
            notificationTemplateEntity.set("ERRORMESSAGE", exception.getMessage());
            DaemonNotifications.sendToAdministrators(DaemonNotifications.DAEMON_THREAD_ERROR, notificationTemplateEntity);
        } catch (Exception e) {
            log.error("Failed send error notification", e);
        }
    }
}
