/*
 * Runs a fixed set of three maintenance jobs on one thread, polling them every 20 ms under the
 * system session context. Each pass asks every job whether it is due, moves its next wakeup
 * forward, runs it, and then sleeps. The loop ends when the thread is interrupted or when any job
 * throws. The catch sits outside the loop, so one exception stops every job.
 */
package ru.ip.server.deamon;

import java.util.ArrayList;
import java.util.List;

import ru.ip.server.Constants;
import ru.ip.server.deamon.maintanance.CleanEmailOutJob;
import ru.ip.server.deamon.maintanance.CleanFailedDaemonJobs;
import ru.ip.server.deamon.maintanance.CleanTextIndexQueueJob;
import ru.ip.server.deamon.system.SystemJob;
import ru.ip.server.logging.Log;
import ru.ip.server.security.SessionContextHolder;

/**
 * Периодически запускает процедуры обслуживания
 */
public class MaintenanceThread extends Thread {
    private static final Log log = Log.getLogger(MaintenanceThread.class.getName());
    /**
     * 24 * 60 * 60 = 86400, handed to each job constructor as its period.
     */
    public static final long SECONDS_IN_DAY = 24 * 60 * 60;

    /**
     * Passed to sleep, which takes milliseconds, so while jobs finish quickly they are checked
     * about 50 times a second.
     */
    private static final Long WAKEUP_INTERVAL = 20L; // wake up period in ms
    private final List<SystemJob> jobList = new ArrayList<>();

    public MaintenanceThread() {
        this.jobList.add(new CleanEmailOutJob(SECONDS_IN_DAY));
        this.jobList.add(new CleanFailedDaemonJobs(SECONDS_IN_DAY, true));
        this.jobList.add(new CleanTextIndexQueueJob(SECONDS_IN_DAY, true));
    }

    @Override
    public void run() {
        try {
            log.info("Running daemon thread: '" + MaintenanceThread.class.getSimpleName() + "', wakeupInterval: " + WAKEUP_INTERVAL + ", thread: " + Thread.currentThread().getId());
            SessionContextHolder.setSystemContext(Constants.SYSTEM_WORKSPACE_ID);
            while (!isInterrupted()) {
                for (SystemJob job : this.jobList) {
                    if (job.isExpired()) {
                        // The next wakeup is moved before processJob runs, so it is already
                        // updated even if the job throws.
                        job.setNextWakeup();
                        job.processJob();
                    }
                }
                sleep(WAKEUP_INTERVAL);
            }
        } catch (Exception e) {
            log.error("FAILED to process systemJob ", e);
            // Restores the interrupt flag after logging. run then returns, so no job runs again on
            // this thread.
            Thread.currentThread().interrupt();
        }
    }
}
