/*
 * Starts external-application tasks on this node, and lists or stops them either locally or across
 * the cluster. runApp refuses to start when free memory does not exceed the requested amount, even
 * after one forced GC. Otherwise it runs the task on its own single-thread executor, stored in
 * RunningAppsCache under the task id. stopApp and the listing methods work from that same cache.
 * Cluster-wide calls loop over ServerContext's cluster nodes: the local node is handled directly,
 * and every other node gets an HTTP GET to one of ExternalAppManagerRestController's /local
 * endpoints, so a remote node answers only for itself.
 */
package ru.ip.server.external;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import ru.ip.server.ServerContext;
import ru.ip.server.SystemProperties;
import ru.ip.server.exception.MemoryLimitException;
import ru.ip.server.logging.Log;
import ru.ip.server.threadpool.RunnableTask;
import ru.ip.server.threadpool.ThreadPoolUtils;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.JSONUtils;
import ru.ip.server.utils.OSUtils;
import ru.ip.server.utils.http.HttpGetRequest;

public class ExternalAppManager {
    private static final Log log = Log.getLogger(ExternalAppManager.class);
    /**
     * Eagerly created shared singleton, returned by getInstance.
     */
    private final static ExternalAppManager instance = new ExternalAppManager();

    public static ExternalAppManager getInstance() {
        return instance;
    }

    /**
     * Uses the memory amount configured on the app type, for example 300 for LIBRE_OFFICE.
     */
    public void runApp(ExternalAppType appType, String taskId, RunnableTask runnableTask) throws InterruptedException {
        runApp(appType, taskId, runnableTask, appType.getRequestedMemoryMb());
    }

    /**
     * Throws MemoryLimitException when memory is short, before anything is started or cached.
     */
    public void runApp(ExternalAppType appType, String taskId, RunnableTask runnableTask, long requestedMemoryMb) throws InterruptedException {
        if (!checkMemoryAvailable(requestedMemoryMb)) {
            Long osFreeMemory = OSUtils.getFreeMemory();
            log.error("NOT_ENOUGH_MEMORY to run " + appType + " with taskId=" + taskId +
                    ": osFreeMemory=" + osFreeMemory + ", required appMemory=" + requestedMemoryMb);
            OSUtils.logRunningProcesses();
            throw new MemoryLimitException("ExternalApps Memory Limit exceeded. Please try again later.");
        }

        // A dedicated one-thread pool per task lets stopApp interrupt just this task through
        // shutdownNow. Calling shutdown right after execute rejects further submissions, so the
        // pool ends once the task returns.
        ThreadPoolExecutor executor = ThreadPoolUtils.createThreadPool(1);
        executor.execute(runnableTask);
        executor.shutdown();
        // Registered under taskId so stopApp, hasRunningApp and getRunningTaskIds can find it.
        RunningAppsCache.getInstance().put(taskId, executor);

        // Synchronous types such as LIBRE_OFFICE block the caller for up to 3 hours; if the task
        // is still running then, shutdownNow interrupts it. Async types return at once.
        if (!appType.getIsAsync()) {
            executor.awaitTermination(3, TimeUnit.HOURS);
            executor.shutdownNow();
        }
    }

    /**
     * Unknown ids are only logged. shutdownNow interrupts the worker thread, and an
     * ExternalProcess task reacts by destroying its OS process. The cache entry is dropped either
     * way.
     */
    public void stopApp(String taskId) {
        log.warn("STOPPING taskId " + taskId);
        ThreadPoolExecutor executor = RunningAppsCache.getInstance().get(taskId);
        if (executor == null) {
            log.warn("Task with id " + taskId + " not found in RunningAppsCache");
            return;
        }
        if (!executor.isTerminated()) {
            executor.shutdownNow();
        }
        RunningAppsCache.getInstance().remove(taskId);
    }

    public Collection<String> getRunningTaskIds() {
        return RunningAppsCache.getInstance().getRunningIds();
    }

    public Boolean hasRunningApp(String taskId) {
        return RunningAppsCache.getInstance().hasTask(taskId);
    }

    /**
     * Free memory must be strictly greater than the request. With LIBRE_OFFICE's 300, a reading of
     * exactly 300 fails the first check and triggers System.gc() and a second reading, which
     * passes only if it exceeds 300.
     */
    private Boolean checkMemoryAvailable(long requestedMemoryMb) {
        long osFreeMemory1 = OSUtils.getFreeMemory();
        if (osFreeMemory1 > requestedMemoryMb) {
            return true;
        }
        log.warn("Calling GC for increase free memory");
        System.gc();
        long osFreeMemory2 = OSUtils.getFreeMemory();
        log.warn("Calling GC changed from " + osFreeMemory1 + " to " + osFreeMemory2);
        return (osFreeMemory2 > requestedMemoryMb);
    }

    /**
     * The local node is matched by a case-insensitive comparison with the configured local
     * address. Any other host is asked over HTTP at its /local/running endpoint, and the returned
     * JSON array is converted to strings.
     */
    public Collection<String> getRunningTaskIds(String hostName) throws IOException, URISyntaxException {
        if (SystemProperties.getInstance().getClusterNodeLocalAddress().equalsIgnoreCase(hostName)) {
            return getRunningTaskIds();
        }
        HttpGetRequest httpGetRequest = new HttpGetRequest("http://" + hostName + "/json/cluster/externalapps" + ExternalAppManagerRestController.LOCAL_RUNNING_PATH);
        String resultJson = httpGetRequest.execute();
        return CastUtils.getStringArray(JSONUtils.json2List(resultJson));
    }

    /**
     * Takes the union over all cluster nodes, with duplicates collapsed by the set. A node whose
     * request fails is skipped after its stack trace is printed, so the result can be partial.
     */
    public Set<String> getClusterRunningTaskIds() {
        Set<String> runningIds = new HashSet<>();
        ServerContext.getInstance().getClusterNodes().forEach(node -> {
            try {
                runningIds.addAll(getInstance().getRunningTaskIds(node.getEndpointAddress()));
            } catch (IOException | URISyntaxException e) {
                e.printStackTrace();
            }
        });
        return runningIds;
    }

    /**
     * The remote response body is ignored; only an IOException or URISyntaxException signals
     * failure.
     */
    public void stopRunningTask(String hostName, String taskId) throws IOException, URISyntaxException {
        if (SystemProperties.getInstance().getClusterNodeLocalAddress().equalsIgnoreCase(hostName)) {
            stopApp(taskId);
            return;
        }
        log.info("Sending stop request runningApp with taskId=" + taskId + " to " + hostName);
        HttpGetRequest httpGetRequest = new HttpGetRequest("http://" + hostName + "/json/cluster/externalapps" +
                ExternalAppManagerRestController.LOCAL_STOP_PATH + taskId);
        httpGetRequest.execute();
    }

    /**
     * Sends the stop to every node, including the local one, whether or not it runs the task.
     * Per-node failures are printed and skipped.
     */
    public void stopClusterRunningTask(String taskId) {
        ServerContext.getInstance().getClusterNodes().forEach(node -> {
            try {
                stopRunningTask(node.getEndpointAddress(), taskId);
            } catch (IOException | URISyntaxException e) {
                e.printStackTrace();
            }
        });
    }
}
