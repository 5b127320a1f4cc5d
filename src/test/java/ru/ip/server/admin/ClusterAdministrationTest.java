package ru.ip.server.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jboss.resteasy.mock.MockHttpResponse;
import org.junit.BeforeClass;
import org.junit.Test;

import ru.ip.server.cluster.ClusterCommand;
import ru.ip.server.security.TestServer;

/**
 * Health, monitoring, logs and settings of the nodes, and the cluster and daemon control, on a cluster of two nodes
 * whose commands are encrypted with a cluster key: this server at one address and, at a second one, the same server
 * reached over HTTP as another node reaches it.
 */
public class ClusterAdministrationTest {

    private static String node;

    private static String secondNode;

    private static Path logFolder;

    @BeforeClass
    public static void startCluster() throws Exception {
        // Both addresses reach this one server, each on a port of its own. The second one is asked
        // over HTTP, as a remote node would be.
        node = "127.0.0.1:" + TestServer.serve();
        secondNode = "127.0.0.1:" + TestServer.serve();
        Map<String, String> settings = new HashMap<>();
        settings.put("clusterNodeLocalAddress", node);
        settings.put("clusterNodes", node + "," + secondNode);
        // With a key set, commands between nodes travel encrypted, and plain ones are refused.
        settings.put("clusterKey", "test cluster key");
        // The host's server log (jboss.server.log.dir/server.log), with lines of this test's own.
        logFolder = Files.createDirectories(Paths.get("target/test-log-cluster"));
        // Four lines in a known order. The n, search and b checks below depend on this order.
        Files.write(logFolder.resolve("server.log"), Arrays.asList("INFO: first line", "ERROR: failed job 7",
                "INFO: middle line", "INFO: last line"), StandardCharsets.UTF_8);
        // This is set before the server starts, so the log endpoints read the file written above.
        System.setProperty("jboss.server.log.dir", logFolder.toAbsolutePath().toString());
        TestServer.start("ipserver_cluster", settings);
        // The second node answered "not started" while this one started; its status is asked again once that
        // answer has expired.
        for (int i = 0; i < 30 && !"ONLINE".equals(((Map<?, ?>) ((Map<?, ?>) json("/json/cluster/health"))
                .get(secondNode)).get("serverStatus")); i++) {
            // The wait is up to 30 × 500 ms = 15 s. If the node is still not ONLINE, the loop ends
            // quietly and the health test's assertion fails.
            Thread.sleep(500);
        }
    }

    /** A GET over HTTP to this node, as a browser or another node sends it. */
    static HttpResponse<String> get(String path) throws Exception {
        // A new client per call sends a real HTTP request to the served port, not to the
        // in-process mock dispatcher.
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://" + node + path)).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    static Object json(String path) throws Exception {
        HttpResponse<String> response = get(path);
        // On a status other than 200, the path and body go into the failure message.
        assertEquals(path + ": " + response.body(), 200, response.statusCode());
        return TestServer.JSON.readValue(response.body(), Object.class);
    }

    @Test
    public void healthMonitoringLogsAndSettingsOfEveryNode() throws Exception {
        Map<?, ?> health = (Map<?, ?>) json("/json/cluster/health");
        // The health map has one entry per node, keyed by address.
        assertEquals(2, health.size());
        assertEquals("ONLINE", ((Map<?, ?>) health.get(secondNode)).get("serverStatus"));
        assertEquals("connected", ((Map<?, ?>) health.get(node)).get("dbConnectionStatus"));
        String healthHtml = get("/json/cluster/health/html").body();
        // The HTML cells run address first, then status with a colour class.
        assertTrue(healthHtml.contains("<td>" + secondNode + "</td><td class=\"green\">ONLINE</td>"));
        String monitoringHtml = get("/json/cluster/monitoring/html").body();
        assertTrue(monitoringHtml.contains("<td>" + secondNode + "</td><td class=\"green\">ONLINE</td>"));

        assertEquals(true, ((Map<?, ?>) ((Map<?, ?>) json("/json/cluster/configs")).get(secondNode)).get("isDaemonModeOn"));
        assertEquals("ONLINE", ((Map<?, ?>) ((Map<?, ?>) json("/json/cluster/telemetry")).get(secondNode)).get("nodeStatus"));
        assertEquals("ONLINE", ((Map<?, ?>) json("/json/cluster/local/status")).get("serverStatus"));
        assertEquals("ONLINE", ((Map<?, ?>) json("/json/cluster/local/telemetry")).get("nodeStatus"));
        assertEquals(false, ((Map<?, ?>) json("/json/cluster/local/config")).get("enableSendingEmails"));
        Map<?, ?> monitoring = (Map<?, ?>) json("/json/cluster/local/monitoring");
        assertEquals(node, monitoring.get("nodeAddress"));
        // The storage test file holds what this node wrote into the attachment storage at its start.
        assertEquals(monitoring.get("storageTestFileContents"), get("/json/cluster/local/storage/test").body());
        // The contents start with the node's address followed by "_".
        assertTrue(monitoring.get("storageTestFileContents").toString().startsWith(node + "_"));
        assertEquals("UP", ((Map<?, ?>) json("/json/cluster/local/actuator/health")).get("status"));
        assertEquals("UP", ((Map<?, ?>) json("/json/cluster/local/actuator/health/liveness")).get("status"));
        assertEquals("UP", ((Map<?, ?>) json("/json/cluster/local/actuator/health/readiness")).get("status"));

        // The log: its last lines, the lines holding a text, and a match with the lines around it.
        assertEquals(Arrays.asList("INFO: middle line", "INFO: last line"), json("/json/cluster/local/log?n=2"));
        // The search matches "failed" only on the error line.
        assertEquals(Collections.singletonList("ERROR: failed job 7"), json("/json/cluster/local/log?search=failed"));
        // The search ignores case. With b=1, the match comes with the one line after it, not the
        // line before.
        assertEquals(Arrays.asList("ERROR: failed job 7", "INFO: middle line"),
                json("/json/cluster/local/log?search=FAILED&b=1"));
        // The logs page holds a section per node. With n=1, each shows its last line.
        String logsHtml = get("/json/cluster/logs?n=1").body();
        assertTrue(logsHtml, logsHtml.contains("<h1>" + secondNode + ":</h1>"));
        assertTrue(logsHtml, logsHtml.contains("INFO: last line"));
    }

    /** Waits on the field formats and entity constraints of the data model (FIELDFORMAT, ENTITYCONSTRAINT). */
    @Test
    public void workspaceReportAsHtml() throws Exception {
        HttpResponse<String> report = get("/json/cluster/health/workspace/1");
        assertEquals(report.body(), 200, report.statusCode());
        String html = report.body();
        assertTrue(html, html.contains("<caption>Schema Tables Report</caption>"));
        assertTrue(html, html.contains("<caption>Broken FieldFormat Report</caption>"));
        assertTrue(html, html.contains("<caption>Unique EntityConstraint Report</caption>"));
    }

    @Test
    public void cacheCommandsCompileAndResetReachTheSecondNode() throws Exception {
        // A reset runs on every node and is answered per address.
        assertEquals(Map.of(node, true, secondNode, true), json("/json/cluster/cache/reset"));
        // served() lists requests as "port METHOD path status", so split(":")[1] is the second
        // node's port.
        assertTrue(TestServer.served().contains(secondNode.split(":")[1] + " GET /json/cluster/local/cache/reset 200"));

        // Workspace 1 and the bootstrap's workspaces 89 (the template) and 113 (the team's).
        Map<String, Object> compiled = Map.of("1", Collections.emptyList(), "89", Collections.emptyList(),
                "113", Collections.emptyList());
        // Every node compiles the three workspaces with no errors, each an empty list.
        assertEquals(Map.of(node, compiled, secondNode, compiled), json("/json/cluster/classlibrary/compile"));
        assertEquals(compiled, json("/json/cluster/local/classlibrary/compile"));

        // Saving a cached system record (a menu item) sends its cache command to the other node, encrypted.
        MockHttpResponse saved = TestServer.request("POST", "/json/cluster/exec/java", null, "{\"code\": \""
                + "EntityDTO menu = new EntityDTO(\\\"menu\\\"); menu.set(\\\"menuName\\\", \\\"Reports\\\");"
                + " menu.set(\\\"menuType\\\", \\\"item\\\");"
                + " menu.set(\\\"href\\\", \\\"#/entity/3\\\"); menu.doInsert();\"}");
        assertEquals(saved.getContentAsString(), 200, saved.getStatus());
        // The menu insert is seen only through the POST that reached the second node's command
        // endpoint.
        assertTrue(TestServer.served().toString(),
                TestServer.served().contains(secondNode.split(":")[1] + " POST /json/cluster/local/command 200"));

        // With the cluster key set, a node takes commands encrypted with it, and no others.
        String command = ClusterCommand.getUpdateCacheCommand(21, 1);
        // ClusterCommand builds the command encrypted with the cluster key, so it is accepted.
        assertEquals(200, TestServer.request("POST", "/json/cluster/local/command", null, command).getStatus());
        MockHttpResponse plain = TestServer.request("POST", "/json/cluster/local/command", null,
                "{\"command\": \"updateCache\", \"entityTypeId\": 21, \"entityId\": 1}");
        // The same command sent as plain JSON is refused with 500.
        assertEquals(500, plain.getStatus());

        assertEquals(200, get("/json/cluster/local/cache/reset").statusCode());
        // The body names both parts restarted.
        assertEquals("HB OK, Cache OK", get("/json/cluster/local/hb/restart").body());
    }

    @Test
    public void daemonStoppedAndStartedAgain() throws Exception {
        // The daemon's short name is read from the database rather than written into the test.
        String daemon = TestServer.value("select short_name from system.ipdeamoninfo where deamon_name = 'default'").toString();
        List<?> configured = (List<?>) json("/json/cluster/local/daemons/config");
        assertTrue(configured.contains(daemon));
        assertTrue(((List<?>) ((Map<?, ?>) json("/json/cluster/daemons/running")).get(secondNode)).contains(daemon));
        assertEquals(Map.of("result", "ACTIVE"), json("/json/cluster/daemons/status/" + daemon));

        // Stopping answers true only when the daemon was running.
        assertEquals(Map.of("result", true), json("/json/cluster/local/daemons/stop/" + daemon));
        // Stopping finishes later. The wait is up to 50 × 100 ms = 5 s.
        for (int i = 0; i < 50 && ((List<?>) json("/json/cluster/local/daemons/running")).contains(daemon); i++) {
            Thread.sleep(100);
        }
        assertEquals(Map.of("result", "INACTIVE"), json("/json/cluster/local/daemons/status/" + daemon));
        assertEquals(Map.of("result", "INACTIVE"), json("/json/cluster/daemons/status/" + daemon));
        // A second stop answers false.
        assertEquals(Map.of("result", false), json("/json/cluster/local/daemons/stop/" + daemon));

        assertEquals(Map.of("result", true), json("/json/cluster/local/daemons/start/" + daemon));
        assertEquals(Map.of("result", "ACTIVE"), json("/json/cluster/local/daemons/status/" + daemon));
        // Starting a running daemon answers false.
        assertEquals(Map.of("result", false), json("/json/cluster/local/daemons/start/" + daemon));
        // An unknown daemon name gives 500.
        assertEquals(500, get("/json/cluster/daemons/status/unknown").statusCode());
    }
}
