/*
 * Creates thread-pool executors and shuts one down while logging progress.
 * awaitTerminationAfterShutdown blocks in fixed intervals and logs completed against total tasks,
 * the average speed and the estimated time left. Once the wait exceeds the limit it forces
 * shutdown, and it converts an interrupt into a ServerException.
 */
package ru.ip.server.threadpool;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.math3.util.Precision;

import ru.ip.server.exception.ServerException;
import ru.ip.server.logging.Log;

public class ThreadPoolUtils {
    private static final Log log = Log.getLogger(ThreadPoolUtils.class.getName());

    private ThreadPoolUtils() {
    }

    public static ThreadPoolExecutor createSingleThreadPool() {
        return (ThreadPoolExecutor)Executors.newSingleThreadExecutor();
    }

    public static ThreadPoolExecutor createThreadPool(int nThreads) {
        return (ThreadPoolExecutor)Executors.newFixedThreadPool(nThreads);
    }

    public static void awaitTerminationAfterShutdown(
            ThreadPoolExecutor executorService,
            long refreshIntervalSeconds,
            String serviceInformationName,
            long maxWaitTimeSeconds
    ) {
        if (!executorService.isShutdown()) {
            executorService.shutdown();
        }

        long totalWaitTime = 0;
        try {
            // Read once after shutdown, when no new tasks can be accepted, so the total stays
            // fixed for the estimate.
            long totalTasks = executorService.getTaskCount();
            while (!executorService.awaitTermination(refreshIntervalSeconds, TimeUnit.SECONDS)) {
                totalWaitTime += refreshIntervalSeconds;
                long completedTasks = executorService.getCompletedTaskCount();
                // Example: with an interval of 10, the first timeout gives a total wait of 10.
                // With 50 of 200 tasks done, speed is 5 tasks/sec and the estimate is 150/5 = 30
                // sec. With 0 done, speed is 0, and the division gives Infinity, which casts to
                // Long.MAX_VALUE.
                double avgSpeed = 1. * completedTasks / totalWaitTime;

                long estimatedTimeToCompletion = (long)((totalTasks - completedTasks) / avgSpeed);
                log.info(serviceInformationName + ": " +
                        completedTasks + "/" + totalTasks +
                        " tasks processed, currentTime " +
                        totalWaitTime + " sec, avgSpeed=" +
                        Precision.round(avgSpeed, 2) +
                        " tasks/sec, estimatedTimeToCompletion=" +
                        estimatedTimeToCompletion + " sec.");
                // The check is strictly greater than the limit: with a limit of 60 and an interval
                // of 10, shutdownNow first fires at 70. The loop keeps waiting afterwards and
                // calls shutdownNow again on each round until the tasks stop.
                if (totalWaitTime > maxWaitTimeSeconds) {
                    executorService.shutdownNow();
                }
            }
        } catch (InterruptedException e) {
            executorService.shutdownNow();
            Thread.currentThread().interrupt();
            throw new ServerException(e);
        }
    }

}
