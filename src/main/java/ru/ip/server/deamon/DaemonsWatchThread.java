/*
 * Runs an hourly health check over daemon records and their jobs, using the system workspace's
 * system session for the whole life of the thread. Each pass examines every active record marked
 * UP and alerts administrators if it has waiting jobs that expired more than one wakeup interval
 * ago. It then e-mails a table of jobs stuck in processing beyond the hang timeout. A failure
 * while checking one daemon is logged and the pass continues; any other exception, including an
 * interrupted sleep, ends the thread.
 */
package ru.ip.server.deamon;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.joda.time.DateTime;

import ru.ip.server.Constants;
import ru.ip.server.FieldNameConstants;
import ru.ip.server.access.AccessGroup;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.deamon.job.JobStatus;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.logging.Log;
import ru.ip.server.security.SessionContextHolder;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ExceptionUtils;
import ru.ip.server.utils.NotificationUtils;
import ru.ip.server.utils.QueryUtils;

public class DaemonsWatchThread extends Thread {

    private static final Log log = Log.getLogger(DaemonsWatchThread.class.getName());
    private static final long WAKEUP_INTERVAL_SECONDS = 3600L;
    /**
     * 3600 s × 1000 = 3,600,000 ms between passes.
     */
    private static final Long WAKEUP_INTERVAL_MILLS = WAKEUP_INTERVAL_SECONDS * 1000;
    /**
     * Jobs still PROCESSING whose expiration is older than this count as hung.
     */
    private static final Integer HANG_JOB_TIMEOUT = 6; // hours

    @Override
    public void run() {
        try {
            log.info("Running daemon thread: 'DaemonsWatchThread', wakeupInterval: " + WAKEUP_INTERVAL_SECONDS + " seconds, thread: " + Thread.currentThread().getId());
            SessionContextHolder.setSystemContext(Constants.SYSTEM_WORKSPACE_ID);
            while (!isInterrupted()) {
                // Only records marked UP are examined; records marked DOWN are skipped.
                String whereQuery = "isActive = 1" + " and " + "status = '" + DaemonInfoStatus.UP + "'";
                List<EntityDTO> daemons = QueryUtils.getRecordList("deamonInfo", whereQuery);
                daemons.forEach(daemonInfo -> {
                    try {
                        checkDaemonThread(daemonInfo);
                    } catch (Exception e) {
                        log.error("FAILED to check daemon " + daemonInfo.getId(), e);
                    }
                });
                checkHungTasks();
                sleep(WAKEUP_INTERVAL_MILLS);
            }
        } catch (Exception e) {
            log.error("FAILED to process systemJob ", e);
            Thread.currentThread().interrupt();
        }
    }

    private static void checkDaemonThread(EntityDTO daemonInfo) {
        // Upper-cased so the comparison with upper(job_status) ignores case.
        List<String> activeStates = Stream.of(JobStatus.NEW, JobStatus.REPEAT, JobStatus.RETRYING)
                .map(jobStatus -> CommonUtils.toUpperCase(jobStatus.getName()))
                .collect(Collectors.toList());
        // Matches jobs either by daemon name plus workspace or by short name, so jobs not yet
        // rewritten are covered too. A job counts once its expiration is more than an hour past.
        // Example: checked at 11:30, a NEW job due at 10:00 is reported, while one due at 10:45 is
        // not. min() yields the oldest expiration, or null when no job qualifies.
        String checkQuery = "select min(job_expiration) from system.ipdeamonjob where " +
                "(lower(deamon_name) = lower(:_d_name) and workspace_id = :_ws_id or lower(deamon_name) = lower(:_d_short_name)) " +
                "and upper(job_status) in (:_active_states) " +
                "and job_expiration < (LOCALTIMESTAMP - interval '" + WAKEUP_INTERVAL_SECONDS + " second')";
        Object minExpiration = QueryUtils.selectSql(checkQuery)
                .bind("_d_name", daemonInfo.getAsString("deamonName"))
                .bind("_ws_id", daemonInfo.getAsInteger(FieldNameConstants.WORKSPACE_ID))
                .bind("_d_short_name", daemonInfo.getShortName())
                .bind("_active_states", activeStates)
                .getSingleObject();
        if (minExpiration != null) {
            sendError(daemonInfo, CastUtils.getDateTime(minExpiration));
        }
    }

    /**
     * The workspace id is appended to DAEMONNAME so administrators can tell same-named daemons in
     * different workspaces apart.
     */
    private static void sendError(EntityDTO daemonInfo, DateTime minJobsExpiration) {
        EntityDTO notificationData = new EntityDTO();
        notificationData.set("DAEMONNAME", daemonInfo.getAsString("deamonName") + " (workspaceId=" + daemonInfo.getAsInteger(FieldNameConstants.WORKSPACE_ID) + ")");
        notificationData.set("LASTACTIVITYDATE", daemonInfo.getDateTime("lastActivityDate"));
        notificationData.set("MINJOBSEXPIRATION", minJobsExpiration);
        DaemonNotifications.sendToAdministrators(DaemonNotifications.DAEMON_THREAD_HEALTH, notificationData);
    }

    public static void checkHungTasks() {
        try {
            EntityDescription jobDescription = CacheManager.getInstance().getEntityDescription("deamonjob");
            List<String> activeStates = Collections.singletonList(CommonUtils.toSystemCase(JobStatus.PROCESSING.getName()));
            // Example: checked at 08:30, a job still PROCESSING with expiration 02:00 is listed,
            // because it is more than six hours old.
            List<EntityDTO> hungJobs = QueryUtils.select().from(jobDescription)
                    .where("jobStatus" + " in (:_active_states)"
                            + " and " + "jobExpiration" + " < (current_timestamp - interval '" + HANG_JOB_TIMEOUT + " hours')")
                    .bind("_active_states", activeStates)
                    .getRecordList();

            // Nothing is sent when no job is hung.
            if (CommonUtils.isEmpty(hungJobs)) {
                return;
            }

            StringBuilder stringBuilder = new StringBuilder("Please check daemon jobs below:<br/><br/><table>" +
                    "<tr>" +
                    "<th>ID</th>" +
                    "<th>Name</th>" +
                    "<th>Last Activity</th>" +
                    "</tr>");
            // One row per job: its id, its name, and its expiration time under the "Last Activity"
            // header.
            hungJobs.forEach(job -> stringBuilder.append("<tr>")
                    .append("<td>").append(job.getId()).append("</td>")
                    .append("<td>").append(job.getAsString("jobName")).append("</td>")
                    .append("<td>").append(job.getAsString("jobExpiration")).append("</td>")
                    .append("</tr>"));
            stringBuilder.append("</table>");
            AccessGroup accessGroup = CacheManager.getInstance().getAccessGroup(AccessGroup.ADMINISTRATORS_GROUP_ID);
            NotificationUtils.sendEmail(accessGroup.getUserIds(), new ArrayList<>(), "Hung Daemon Jobs", stringBuilder.toString(), null);
        } catch (Exception e) {
            // Only logged, so a failure here does not end the watch loop.
            log.error("Failed check checkHungTasks " + ExceptionUtils.getCauseMessage(e), e);
        }
    }
}
