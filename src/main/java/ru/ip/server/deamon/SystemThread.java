/*
 * Polls three system jobs every 2 ms under the system session context. It uses the same cycle as
 * MaintenanceThread: check whether each job is due, move its next wakeup, run it, then sleep. An
 * exception from any job, or an interrupt, ends the loop.
 */
package ru.ip.server.deamon;

import java.util.ArrayList;
import java.util.List;

import ru.ip.server.Constants;
import ru.ip.server.deamon.system.InvalidateExpiredSessionsJob;
import ru.ip.server.deamon.system.StopIdleSchemaConnectionsJob;
import ru.ip.server.deamon.system.SyncSessionCacheJob;
import ru.ip.server.deamon.system.SystemJob;
import ru.ip.server.logging.Log;
import ru.ip.server.security.SessionContextHolder;

/**
 * Периодически запускает процедуры системного обслуживания
 */
public class SystemThread extends Thread {
    private static final Log log = Log.getLogger(SystemThread.class.getName());
    private static final Long WAKEUP_INTERVAL = 2L; // wake up period in ms

    private final List<SystemJob> jobList = new ArrayList<>();


    public SystemThread() {
        // Each number here is that job's own period; its unit is fixed by the job class.
        this.jobList.add(new SyncSessionCacheJob(50L));
        this.jobList.add(new InvalidateExpiredSessionsJob(60L));
        this.jobList.add(new StopIdleSchemaConnectionsJob(60L));
    }

    @Override
    public void run() {
        try {
            log.info("Running daemon thread: '" + SystemThread.class.getSimpleName() + "', wakeupInterval: " + WAKEUP_INTERVAL + ", thread: " + Thread.currentThread().getId());
            SessionContextHolder.setSystemContext(Constants.SYSTEM_WORKSPACE_ID);
            while (!isInterrupted()) {
                for (SystemJob job : this.jobList) {
                    if (job.isExpired()) {
                        job.setNextWakeup();
                        job.processJob();
                    }
                }
                // sleep takes milliseconds, so a due job waits at most about 2 ms plus the time
                // the other jobs take on the same pass.
                sleep(WAKEUP_INTERVAL);
            }
        } catch (Exception e) {
            // The interrupt flag is not restored here. run simply returns and the thread ends,
            // including when the interrupt arrives during sleep.
            log.error("FAILED to process systemJob", e);
        }
    }
}
