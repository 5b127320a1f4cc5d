/*
 * Exposes cluster administration over HTTP under /cluster: telemetry, configs, health and
 * monitoring reports, node logs, cache reset, class library compilation, daemon status, full-text
 * reindexing, and endpoints that run a read-only SQL query or a Java snippet. Each handler hands
 * the work to a node service, a cluster service or a static helper and wraps what comes back in a
 * JAX-RS Response. Several handlers turn exceptions into an error status with the cause message as
 * the body, while others let exceptions reach the container. The health endpoints refresh the
 * ClusterStatusCache singleton before reading it.
 */
package ru.ip.server.rest.cluster;

import java.util.ArrayList;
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

import org.apache.commons.collections4.MapUtils;
import org.jboss.resteasy.annotations.GZIP;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.ServerDTO;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.cluster.ClusterCommandService;
import ru.ip.server.cluster.ClusterStatusCache;
import ru.ip.server.cluster.ReportHtmlUtils;
import ru.ip.server.cluster.model.NodeState;
import ru.ip.server.cluster.service.ClusterService;
import ru.ip.server.cluster.service.NodeConfigService;
import ru.ip.server.cluster.service.NodeLogsService;
import ru.ip.server.cluster.service.NodeMonitoringService;
import ru.ip.server.cluster.service.NodeTelemetryService;
import ru.ip.server.database.DBFactory;
import ru.ip.server.database.DatabaseQueryDefinition;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.javainterpreter.JavaInterpreter;
import ru.ip.server.logging.Log;
import ru.ip.server.rest.console.ConsoleSqlResponse;
import ru.ip.server.search.text.TextIndexUpdater;
import ru.ip.server.search.text.TextIndexUpdaterFactory;
import ru.ip.server.support.diagnostics.DiagnosticsUtils;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.ExceptionUtils;
import ru.ip.server.utils.QueryUtils;

/**
 * Every method path below is relative to this root, so LOGS_URI is served at /cluster/logs.
 */
@Path("/cluster")
public class ClusterRestService {

    private static final Log log = Log.getLogger(ClusterRestService.class.getName());

    public static final String CACHE_RESET_URI = "/cache/reset";
    public static final String LOGS_URI = "/logs";
    public static final String EXEC_SQL = "/exec/sql";
    public static final String EXEC_JAVA = "/exec/java";
    public static final String CONFIG_URI = "/configs";
    public static final String TELEMETRY_URI = "/telemetry";
    public static final String MONITORING_HTML = "/monitoring/html";
    public static final String CLASS_LIBRARY_COMPILE = "/classlibrary/compile";
    public static final String DAEMONS_GET = "/daemons/running";
    public static final String DAEMONS_STATUS = "/daemons/status";

    /**
     * Each resource instance builds its own service objects directly rather than receiving them
     * from a container.
     */
    private final NodeTelemetryService nodeTelemetryService = new NodeTelemetryService();
    private final NodeLogsService nodeLogsService = new NodeLogsService();
    private final NodeConfigService nodeConfigService = new NodeConfigService();
    private final NodeMonitoringService nodeMonitoringService = new NodeMonitoringService();
    private final ClusterService clusterService = new ClusterService();

    @GET
    @GZIP
    @Path(TELEMETRY_URI)
    @Produces(MediaType.APPLICATION_JSON)
    public Response getClusterTelemetry() {
        log.info("getClusterTelemetry");
        try {
            return Response.ok().entity(nodeTelemetryService.getClusterTelemetry()).build();
        } catch (Exception e) {
            // On failure the body is the cause message as a plain string rather than a JSON
            // object, with status 500.
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(ExceptionUtils.getCauseMessage(e)).build();
        }
    }

    @GET
    @GZIP
    @Path(CONFIG_URI)
    @Produces(MediaType.APPLICATION_JSON)
    public Response getConfigs() {
        try {
            return Response.ok().entity(nodeConfigService.getClusterConfig()).build();
        } catch (Exception e) {
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(ExceptionUtils.getCauseMessage(e)).build();
        }
    }

    @GET
    @GZIP
    @Path("/health")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getHealth() {
        // The refresh must come before getAsMap, otherwise the response would show whatever the
        // cache last held; nothing here catches exceptions, so a failed refresh reaches the
        // container.
        ClusterStatusCache.getInstance().updateStatus();
        return Response.ok().entity(ClusterStatusCache.getInstance().getAsMap()).build();
    }

    @GET
    @GZIP
    @Path("/health/html")
    @Produces(MediaType.TEXT_HTML)
    public Response getHealthHtml() {
        ClusterStatusCache.getInstance().updateStatus();
        return Response.ok().entity(getHealthHtmlTable()).build();
    }

    private String getHealthHtmlTable() {
        // Refreshes the status itself before rendering, so the table is current whichever handler
        // calls it.
        ClusterStatusCache.getInstance().updateStatus();
        return ReportHtmlUtils.getHealthHtml(ClusterStatusCache.getInstance().getAsMap());
    }

    @GET
    @GZIP
    @Path(CACHE_RESET_URI)
    @Produces(MediaType.APPLICATION_JSON)
    public Response resetClusterCache() {
        // No try/catch here, so the body is exactly what ClusterCommandService.resetCache returns.
        log.info("call " + CACHE_RESET_URI + " for whole cluster");
        return Response.ok().entity(ClusterCommandService.resetCache()).build();
    }

    @GET
    @GZIP
    @Path(LOGS_URI)
    @Produces(MediaType.TEXT_HTML)
    public Response getLogs(@QueryParam("n") Integer n, @QueryParam("node") String nodeAddress,
                            @QueryParam("search") String text, @QueryParam("a") Integer a, @QueryParam("b") Integer b) {
        // A missing or empty node parameter falls back to "all", which is matched
        // case-insensitively below.
        nodeAddress = CommonUtils.emptySub(nodeAddress, "all");
        log.info("getLogs from " + nodeAddress + " cluster n=" + n);
        try {
            // For "all" the map is replaced by the service's per-node map; otherwise it holds a
            // single entry keyed by the requested address. The n, search, a and b values are
            // passed through unchanged.
            Map<String, List<String>> nodeLogs = new HashMap<>();
            if ("all".equalsIgnoreCase(nodeAddress)) {
                nodeLogs = nodeLogsService.getClusterLogs(n, text, a, b);
            } else {
                nodeLogs.put(nodeAddress, nodeLogsService.getRemoteLog(nodeAddress, n, text, a, b));
            }
            // A placeholder entry keeps the rendered page from being blank when no node returned
            // anything.
            if (MapUtils.isEmpty(nodeLogs)) {
                nodeLogs.put("No Data", Collections.singletonList("There are no information about logic pods in ServiceRegistry. Please try again later."));
            }

            return Response.ok().entity(ReportHtmlUtils.getClusterLogsHtml(nodeLogs)).build();
        } catch (Exception e) {
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(ExceptionUtils.getCauseMessage(e)).build();
        }
    }

    @POST
    @Path(EXEC_SQL)
    @Produces(MediaType.APPLICATION_JSON)
    public Response execSql(Map<String, Object> sqlMap) {
        // A missing or empty body is answered with 200 and no entity rather than an error.
        if (sqlMap == null || sqlMap.isEmpty()) {
            return Response.ok().build();
        }
        String sqlQuery = CastUtils.getStringValue(sqlMap.get("query"));
        // Without paging fields the window is rows 0 to 200; with startRow 50 and no finishRow it
        // becomes 50 to 250.
        Integer startRow = CommonUtils.nullSub(CastUtils.getIntegerValue(sqlMap.get("startRow")), 0);
        Integer finishRow = CastUtils.getIntegerValue(sqlMap.get("finishRow"));
        finishRow = finishRow != null ? finishRow : startRow + 200;
        // The whole request map, query included, is written to the log.
        log.info("execSql:\n" + CommonUtils.join(sqlMap.entrySet(), "\n"));

        if (sqlQuery == null) {
            return Response.status(Response.Status.BAD_REQUEST).entity("query field can't be null").build();
        }
        // only read-only queries are accepted
        String lSqlQuery = sqlQuery.toLowerCase().trim().replaceAll(";\\s*$", "");
        // Checks run on a lowercased, trimmed copy with one trailing semicolon removed. The text
        // must start, after whitespace or parentheses, with select or with, must contain the word
        // select, must have no remaining semicolon, and must not contain update, delete, insert,
        // create, drop or alter as whole words, even inside string literals. So "select 'drop'
        // from t" is rejected, "select updated_at from t" passes because no word boundary follows
        // "update", and "select 1;;" is rejected because one semicolon survives.
        if (!lSqlQuery.matches("(?s)[\\s(]*(select|with)\\b.*") || !lSqlQuery.matches("(?s).*\\bselect\\b.*") || lSqlQuery.contains(";") ||
            lSqlQuery.matches("(?s).*\\b(update|delete|insert|create|drop|alter)\\b.*")) {
            return Response.status(Response.Status.BAD_REQUEST).entity("only select operations are allowed").build();
        }
        try {
            // The query runs in its original case, not the lowercased copy, against the current
            // context's workspace with an empty parameter map.
            DatabaseQueryDefinition queryDefinition = new DatabaseQueryDefinition(ContextUtils.getWorkspaceId(), sqlQuery, new HashMap<>());
            queryDefinition.setLimit(startRow, finishRow);
            final List<Map<String, Object>> data = DBFactory.getInstance().getCompositeTableDAO().getMapBySqlQuery(queryDefinition);
            return Response.ok().entity(new ConsoleSqlResponse(data)).build();
        } catch (Exception e) {
            // Database failures come back as 400 with the cause message, unlike the 500 used by
            // the read-only report endpoints.
            return Response.status(Response.Status.BAD_REQUEST).entity(ExceptionUtils.getCauseMessage(e)).build();
        }
    }

    @POST
    @Path(EXEC_JAVA)
    @Produces(MediaType.APPLICATION_JSON)
    public Response execJava(Map<String, Object> codeMap) {
        // As with execSql, an empty or missing body yields 200 with no entity.
        if (codeMap == null || codeMap.isEmpty()) {
            return Response.ok().build();
        }
        String javaCode = CastUtils.getStringValue(codeMap.get("code"));
        log.info("execJava:\n" + CommonUtils.join(codeMap.entrySet(), "\n"));

        if (javaCode == null) {
            return Response.status(Response.Status.BAD_REQUEST).entity("code field can't be null").build();
        }

        try {
            // Evaluation receives a fresh ServerDTO and null as the third argument; whatever it
            // returns is placed unchanged under "result".
            Object result = JavaInterpreter.evalBase(javaCode, new ServerDTO(), null);
            Map<String, Object> responseBody = new HashMap<>();
            responseBody.put("result", result);
            // Added after evaluation, so it includes whatever the context holds once the snippet
            // has run.
            responseBody.put("messages", ContextUtils.getMessages());
            return Response.ok().entity(responseBody).build();
        } catch (Exception e) {
            return Response.status(Response.Status.BAD_REQUEST).entity(ExceptionUtils.getCauseMessage(e)).build();
        }
    }

    @GET
    @GZIP
    @Path("/health/workspace/{workspaceId}")
    @Produces(MediaType.TEXT_HTML)
    public Response getSchemaHealthHtml(@PathParam("workspaceId") int workspaceId) {
        // workspaceId is bound as an int, so a non-numeric path segment is rejected by JAX-RS with
        // 404 before this method runs.
        return Response.ok().entity(DiagnosticsUtils.getWorkspaceSummaryReportHtml(workspaceId)).build();
    }

    @GET
    @GZIP
    @Path(CLASS_LIBRARY_COMPILE)
    @Produces(MediaType.APPLICATION_JSON)
    public Response compileClassLibrary() {
        // Returns ClusterCommandService's result directly, without error handling.
        return Response.ok().entity(ClusterCommandService.compileClassLibrary()).build();
    }

    @GET
    @GZIP
    @Path(MONITORING_HTML)
    @Produces(MediaType.TEXT_HTML)
    public Response getMonitoringHtml() {
        // Node states keyed by node are rendered straight to HTML; failures are not caught here.
        Map<String, NodeState> clusterNodeStates = nodeMonitoringService.getClusterMonitoring();
        return Response.ok().entity(ReportHtmlUtils.getMonitoringHtml(clusterNodeStates)).build();
    }

    @GET
    @Path(DAEMONS_STATUS + "/{name}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getDaemonRunningStatus(@PathParam("name") String daemonShortName) {
        // The status string is wrapped as {"result": status}, giving a JSON object rather than a
        // bare string.
        String status = clusterService.checkClusterDaemon(daemonShortName);
        return Response.ok().entity(Collections.singletonMap("result", status)).build();
    }

    @GET
    @GZIP
    @Path(DAEMONS_GET)
    @Produces(MediaType.APPLICATION_JSON)
    public Response getRunningDaemons() {
        return Response.ok().entity(clusterService.getClusterRunningDaemons()).build();
    }

    @GET
    @GZIP
    @Path("/text/reindex/{entityTypeId}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response reindexTextByEntityTypeId(@PathParam("entityTypeId") Integer entityTypeId) {
        // If the cache has no description for the id, fullTextReindex fails while reading it,
        // before its try block, so the exception reaches the container instead of the report.
        EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(entityTypeId);
        return Response.ok().entity(fullTextReindex(entityDescription)).build();
    }

    @GET
    @GZIP
    @Path("/text/reindexall")
    @Produces(MediaType.APPLICATION_JSON)
    public Response reindexAllText() {
        // Only entity types that are active and have text search enabled are reindexed, one after
        // another in a single request.
        List<Integer> textIndexEntityTypeIds = QueryUtils.select().from(EntityNameConstants.ENTITYTYPE)
                .where("isActive=1 and istextsearchon=1").getIds();
        List<Map<String, Object>> report = new ArrayList<>();
        // fullTextReindex catches reindex errors, so one failing entity type adds an ERROR entry
        // and the loop moves on to the next.
        for (Integer textIndexEntityTypeId : textIndexEntityTypeIds) {
            EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(textIndexEntityTypeId);
            report.add(fullTextReindex(entityDescription));
        }
        return Response.ok().entity(report).build();
    }

    private Map<String, Object> fullTextReindex(EntityDescription entityDescription) {
        // The identifying fields are filled before reindexing, so an ERROR entry still shows which
        // workspace, type and table failed; "status" starts as OK and is overwritten only in the
        // catch.
        Map<String, Object> body = new HashMap<>();
        body.put("status", "OK");
        body.put("workspaceId", entityDescription.getWorkspaceId());
        body.put("entityTypeId", entityDescription.getEntityTypeId());
        body.put("tableName", entityDescription.getTableName());
        try {
            TextIndexUpdater indexUpdater = TextIndexUpdaterFactory.getIndexUpdater();
            indexUpdater.fullReindex(entityDescription);
        } catch (Exception e) {
            body.put("status", "ERROR");
            body.put("cause", ExceptionUtils.getCauseMessage(e));

            // The log names the entity by its signature and keeps the stack trace, while the
            // response body carries only the cause message.
            String errorMsg = "Failed to reindex text for entityTypeId=" + entityDescription.getSignature()
                    + ": " + ExceptionUtils.getCauseMessage(e);
            log.error(errorMsg, e);
        }
        return body;
    }
}
