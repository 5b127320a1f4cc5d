/*
 * Exposes JAX-RS endpoints under /cluster/local that report on or act on the current node. Most
 * handlers delegate to one of the Node*Service objects held in fields and wrap the result in a 200
 * response, gzip-encoded on all but the daemon endpoints. Others call static helpers directly:
 * cluster command execution, cache invalidation, Hibernate reconfiguration, class library
 * compilation and liveness and readiness checks. Only execCommand catches exceptions; any other
 * handler lets them reach the framework.
 */
package ru.ip.server.rest.cluster;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.jboss.resteasy.annotations.GZIP;

import ru.ip.server.cache.CacheUpdater;
import ru.ip.server.classlibrary.ClassLibraryUtils;
import ru.ip.server.cluster.ActuatorHealthService;
import ru.ip.server.cluster.ClusterCommand;
import ru.ip.server.cluster.service.NodeConfigService;
import ru.ip.server.cluster.service.NodeDaemonService;
import ru.ip.server.cluster.service.NodeLogsService;
import ru.ip.server.cluster.service.NodeMonitoringService;
import ru.ip.server.cluster.service.NodeStatusService;
import ru.ip.server.cluster.service.NodeStorageService;
import ru.ip.server.cluster.service.NodeTelemetryService;
import ru.ip.server.database.HibernateUtil;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.ExceptionUtils;

@Path("/cluster/local")
public class ClusterLocalRestService {

    private static final Log log = Log.getLogger(ClusterLocalRestService.class.getName());

    public static final String STATUS_URI = "/status";

    public static final String COMMAND_URI = "/command";

    public static final String CACHE_RESET_URI = "/cache/reset";

    public static final String LOG_URI = "/log";

    public static final String CONFIG_URI = "/config";

    public static final String RESTART_HIBERNATE = "/hb/restart";

    public static final String CLASS_LIBRARY_COMPILE = "/classlibrary/compile";

    public static final String TELEMETRY = "/telemetry";

    public static final String STORAGE_TEST = "/storage/test";

    public static final String MONITORING = "/monitoring";

    public static final String ACTUATOR_HEALTH = "/actuator/health";

    public static final String ACTUATOR_HEALTH_LIVENESS = "/actuator/health/liveness";

    public static final String ACTUATOR_HEALTH_READINESS = "/actuator/health/readiness";

    /**
     * DAEMONS_STATUS, DAEMONS_STOP and DAEMONS_START take the daemon name as an extra segment,
     * e.g. /cluster/local/daemons/stop/{name}.
     */
    public static final String DAEMONS_CONFIGURED = "/daemons/config";

    public static final String DAEMONS_GET = "/daemons/running";

    public static final String DAEMONS_STATUS = "/daemons/status";

    public static final String DAEMONS_STOP = "/daemons/stop";

    public static final String DAEMONS_START = "/daemons/start";

    /**
     * JAX-RS creates a resource instance per request unless it is registered as a singleton, so
     * these service objects may be built anew on every call.
     */
    private final NodeTelemetryService nodeTelemetryService = new NodeTelemetryService();

    private final NodeStatusService nodeStatusService = new NodeStatusService();

    private final NodeLogsService nodeLogsService = new NodeLogsService();

    private final NodeConfigService nodeConfigService = new NodeConfigService();

    private final NodeStorageService nodeStorageService = new NodeStorageService();

    private final NodeMonitoringService nodeMonitoringService = new NodeMonitoringService();

    private final NodeDaemonService nodeDaemonService = new NodeDaemonService();

    //============================= Общее состояние ноды ===============================
    @GET
    @GZIP
    @Path(STATUS_URI)
    @Produces({MediaType.APPLICATION_JSON})
    public Response getStatus() {
        return Response.ok().entity(nodeStatusService.getLocalNodeStatus()).build();
    }

    /**
     * The raw request body is passed on as the command string; success returns an empty 200.
     */
    @POST
    @GZIP
    @Path(COMMAND_URI)
    @Produces({MediaType.APPLICATION_JSON})
    public Response execCommand(String commandString) {
        try {
            ClusterCommand.executeClusterCommand(commandString);
        } catch (Exception e) {
            // Any failure is printed as a stack trace and answered with a 500 whose body is the
            // cause message rather than the full trace.
            ExceptionUtils.printStackTrace(e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(ExceptionUtils.getCauseMessage(e)).build();
        }

        return Response.ok().build();
    }

    //============================= сброс Cache по ноде ===============================
    @GET
    @GZIP
    @Path(CACHE_RESET_URI)
    @Produces({MediaType.TEXT_HTML})
    public Response resetCache() {
        log.info("call /host/cache/reset for current host");
        // Clears every cache on this node only; other nodes are untouched and the reply is an
        // empty 200.
        CacheUpdater.invalidateAllCaches();

        return Response.ok().build();
    }

    /**
     * Omitted query parameters arrive as null and are passed unchanged to getLocalLog, which
     * decides how to treat them.
     */
    @GET
    @GZIP
    @Path(LOG_URI)
    @Produces({MediaType.APPLICATION_JSON})
    public Response getLog(@QueryParam("n") Integer n, @QueryParam("search") String text,
                           @QueryParam("a") Integer a, @QueryParam("b") Integer b) {
        return Response.ok().entity(nodeLogsService.getLocalLog(n, text, a, b)).build();
    }

    @GET
    @GZIP
    @Path(CONFIG_URI)
    @Produces({MediaType.APPLICATION_JSON})
    public Response getConfig() {
        return Response.ok().entity(nodeConfigService.getLocalConfig()).build();
    }

    //========================= рестарт Hibernate на узле ==========================
    @GET
    @GZIP
    @Path(RESTART_HIBERNATE)
    @Produces({MediaType.TEXT_HTML})
    public Response restartHibernate() {
        log.info("call " + RESTART_HIBERNATE + " for current host");
        // Reconfigures the session factory returned for argument 89, then resets caches through
        // resetCache, which writes its own log line; the reply text reports both steps.
        HibernateUtil.getWorkspaceSessionFactory(89).reConfigureSessionFactory();
        resetCache();

        return Response.ok().entity("HB OK, Cache OK").build();
    }

    @GET
    @GZIP
    @Path(CLASS_LIBRARY_COMPILE)
    @Produces({MediaType.APPLICATION_JSON})
    public Response compileClassLibrary() {
        log.info("call " + CLASS_LIBRARY_COMPILE + " for current host");
        // The compile result is returned as is; its Integer keys are serialized as JSON object
        // keys.
        Map<Integer, List<String>> result = ClassLibraryUtils.compileClassLibrary();
        return Response.ok().entity(result).build();
    }

    //============================== Состояние ноды ==============================
    @GET
    @GZIP
    @Path(TELEMETRY)
    @Produces({MediaType.APPLICATION_JSON})
    public Response getTelemetry() {
        return Response.ok().entity(nodeTelemetryService.getLocalNodeTelemetry()).build();
    }

    //============================= Тестовый файл локального хранилища ==============================
    @GET
    @GZIP
    @Path(STORAGE_TEST)
    @Produces({MediaType.APPLICATION_JSON})
    public Response getStorageTestFileContents() {
        return Response.ok().entity(nodeStorageService.getLocalTestFileContents()).build();
    }

    @GET
    @GZIP
    @Path(MONITORING)
    @Produces({MediaType.APPLICATION_JSON})
    public Response getMonitoring() {
        return Response.ok().entity(nodeMonitoringService.getLocalNodeState()).build();
    }

    @GET
    @GZIP
    @Path(ACTUATOR_HEALTH)
    @Produces({MediaType.APPLICATION_JSON})
    public Response getActuatorStatus() {
        // The combined status is UP only when both liveness and readiness equal "UP" exactly; any
        // other value, null included, gives DOWN, e.g. liveness "UP" with readiness
        // "OUT_OF_SERVICE" yields DOWN.
        String liveStatus = ActuatorHealthService.getLivenessStatus();
        String readyStatus = ActuatorHealthService.getReadinessStatus();
        String resulStatus = "DOWN";
        if ("UP".equals(liveStatus) && "UP".equals(readyStatus)) {
            resulStatus = "UP";
        }

        Map<String, Object> resultMap = new HashMap<>();
        resultMap.put("status", resulStatus);
        // groups always names both checks, whatever their individual states.
        resultMap.put("groups", Arrays.asList("liveness", "readiness"));

        return Response.ok().entity(resultMap).build();
    }

    @GET
    @GZIP
    @Path(ACTUATOR_HEALTH_LIVENESS)
    @Produces({MediaType.APPLICATION_JSON})
    public Response getActuatorLivenessStatus() {
        Map<String, String> resultMap = new HashMap<String, String>();
        // Passes the liveness value through unchanged, so a null from the service becomes a null
        // status.
        resultMap.put("status", ActuatorHealthService.getLivenessStatus());
        return Response.ok().entity(resultMap).build();
    }

    @GET
    @GZIP
    @Path(ACTUATOR_HEALTH_READINESS)
    @Produces({MediaType.APPLICATION_JSON})
    public Response getActuatorReadinessStatus() {
        Map<String, String> resultMap = new HashMap<String, String>();
        resultMap.put("status", ActuatorHealthService.getReadinessStatus());
        return Response.ok().entity(resultMap).build();
    }

    @GET
    @Path(DAEMONS_CONFIGURED)
    @Produces({MediaType.APPLICATION_JSON})
    public Response getDaemonsConfigured() {
        return Response.ok().entity(nodeDaemonService.getLocalConfigDaemonNames()).build();
    }

    @GET
    @Path(DAEMONS_GET)
    @Produces({MediaType.APPLICATION_JSON})
    public Response getDaemonsGetRunning() {
        return Response.ok().entity(nodeDaemonService.getLocalRunningDaemons()).build();
    }

    @GET
    @Path(DAEMONS_STATUS + "/{name}")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getDaemonsCheckRunning(@PathParam("name") String daemonName) {
        boolean isRunning = nodeDaemonService.hasLocalRunningDaemon(daemonName);
        // The boolean is reported as "ACTIVE" or "INACTIVE" under the key result.
        return Response.ok().entity(Collections.singletonMap("result", isRunning ? "ACTIVE" : "INACTIVE")).build();
    }

    @GET
    @Path(DAEMONS_STOP + "/{name}")
    @Produces({MediaType.APPLICATION_JSON})
    public Response stopDaemonIfPresent(@PathParam("name") String daemonName) {
        // Stopping is triggered by a GET; whatever stopLocalIfRunning returns is sent under the
        // key result.
        return Response.ok().entity(Collections.singletonMap("result", nodeDaemonService.stopLocalIfRunning(daemonName))).build();
    }

    @GET
    @Path(DAEMONS_START + "/{name}")
    @Produces({MediaType.APPLICATION_JSON})
    public Response startDaemonIfPresent(@PathParam("name") String daemonName) {
        // Starting is also a GET; whatever startLocalIfConfigured returns is sent under the key
        // result.
        return Response.ok().entity(Collections.singletonMap("result", nodeDaemonService.startLocalIfConfigured(daemonName))).build();
    }
}
