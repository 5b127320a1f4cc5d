/*
 * Starts, stops and lists Java executions across the cluster. A start first asks every node
 * whether the id is already running, then runs the code on a new one-thread pool here and
 * registers that pool in JavaExecCache. Stop and list requests fan out to each cluster node: the
 * node matching the local address is served from the cache directly, any other through an HTTP GET
 * to JavaExecRestController's endpoints. A node that fails with an IO or URI error is printed and
 * skipped, so its ids are missing from the result.
 */
package ru.ip.server.support.javaexec;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;

import ru.ip.server.ServerContext;
import ru.ip.server.SystemProperties;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.logging.Log;
import ru.ip.server.threadpool.RunnableJavaExec;
import ru.ip.server.threadpool.ThreadPoolUtils;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.JSONUtils;
import ru.ip.server.utils.http.HttpGetRequest;

public class JavaExecUtils {
    private final static Log log = Log.getLogger(JavaExecUtils.class);

    private final static String JAVA_EXEC_PATH = "/json/cluster/javaexec";

    private JavaExecUtils() {}

    public static void runJavaExec(EntityDTO javaExecDTO) {
        // This check queries every cluster node, one HTTP request per remote node.
        if (isRunning(javaExecDTO.getId())) {
            throw new ValidationException("JavaExec with id=" + javaExecDTO.getId() + " has already running");
        }
        log.info("RUNNING javaExec with id=" + javaExecDTO.getId());
        RunnableJavaExec task = new RunnableJavaExec(
                javaExecDTO.getId(), javaExecDTO.getAsString("javaCode")
        );
        ThreadPoolExecutor executor = ThreadPoolUtils.createThreadPool(1);
        executor.execute(task);
        // The pool terminates once the submitted task is done
        executor.shutdown();
        // The pool stays registered after its task ends until JavaExecCache prunes terminated
        // pools, which it does whenever running ids are read.
        JavaExecCache.getInstance().put(javaExecDTO.getId(), executor);
    }

    public static void stopJavaExec(Integer javaExecId) {
        ServerContext.getInstance().getClusterNodes().forEach(node -> {
            try {
                stopJavaExec(node.getEndpointAddress(), javaExecId);
            } catch (IOException | URISyntaxException e) {
                e.printStackTrace();
            }
        });
    }

    public static void stopLocalJavaExec(Integer javaExecId) {
        log.info("STOPPING javaExec with id=" + javaExecId);
        ThreadPoolExecutor executor = JavaExecCache.getInstance().get(javaExecId);
        if (executor != null) {
            // shutdownNow interrupts the task thread; the task ends early only if its code reacts
            // to the interrupt.
            executor.shutdownNow();
        }
        // The cache entry is removed even when no executor was found.
        JavaExecCache.getInstance().remove(javaExecId);
    }

    public static boolean isRunning(Integer javaExecId) {
        return getRunningIds().contains(javaExecId);
    }

    public static Collection<Integer> getRunningIds() {
        // A set merges ids reported by several nodes into one entry each.
        Set<Integer> runningIds = new HashSet<>();
        ServerContext.getInstance().getClusterNodes().forEach(node -> {
            try {
                runningIds.addAll(getRunningIds(node.getEndpointAddress()));
            } catch (IOException | URISyntaxException e) {
                e.printStackTrace();
            }
        });

        return runningIds;
    }

    public static Collection<Integer> getRunningIds(String hostName) throws IOException, URISyntaxException {
        // The local node is matched ignoring case and served from the cache without an HTTP call
        // to itself.
        if (SystemProperties.getInstance().getClusterNodeLocalAddress().equalsIgnoreCase(hostName)) {
            return JavaExecCache.getInstance().getRunningIds();
        }
        HttpGetRequest httpGetRequest = new HttpGetRequest(
                "http://" + hostName + JAVA_EXEC_PATH + JavaExecRestController.LOCAL_RUNNING_PATH
        );
        String resultJson = httpGetRequest.execute();
        // The body is the JSON array of ids produced by getLocalRunningIds on the remote node.
        return CastUtils.getIntegerArray(JSONUtils.json2List(resultJson));
    }

    public static void stopJavaExec(String hostName, Integer javaExecId) throws IOException, URISyntaxException {
        if (SystemProperties.getInstance().getClusterNodeLocalAddress().equalsIgnoreCase(hostName)) {
            stopLocalJavaExec(javaExecId);
            return;
        }
        log.info("Sending stop request javaExec#" + javaExecId + " to " + hostName);
        HttpGetRequest httpGetRequest = new HttpGetRequest(
                "http://" + hostName + JAVA_EXEC_PATH + JavaExecRestController.LOCAL_STOP_PATH + javaExecId
        );
        httpGetRequest.execute();
    }

}
