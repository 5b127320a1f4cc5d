/*
 * Checks long-running work on one server started for the class: progress rows read through the
 * progress endpoints, an external model application that is run, listed and killed, and Java execs
 * run on the server. Setup copies the built external applications into a folder of this test's own
 * and writes the server's settings next to the model. All this work runs asynchronously, so the
 * helpers poll progress or the running lists with short sleeps and a bounded number of tries; a
 * timeout shows up as the final assertion failing, not as a hang.
 */
package ru.ip.server.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.jboss.resteasy.mock.MockHttpResponse;
import org.junit.BeforeClass;
import org.junit.Test;

import ru.ip.server.security.TestServer;

/**
 * Long-running processes: the progress rows, the model stand-in run as an external application (run, listed,
 * stopped), and the Java execs.
 */
public class LongRunningProcessesTest {

    @BeforeClass
    public static void startServer() throws Exception {
        // The external applications as the build lays them out (target/extapps), in a folder of this test's own.
        Path applications = Paths.get("target/test-extapps-processes").toAbsolutePath();
        // Deleting first clears any copy left by an earlier test run, so the folder matches
        // target/extapps exactly.
        FileUtils.deleteDirectory(applications.toFile());
        FileUtils.copyDirectory(new File("target/extapps"), applications.toFile());
        // The server reads external applications from this folder; the returned Properties are its
        // settings and are reused below.
        Properties settings = TestServer.start("ipserver_processes",
                Collections.singletonMap("externalAppsLocation", applications + "/"));
        // The model's database settings, as the installation of a model holds them next to it.
        try (Writer writer = Files.newBufferedWriter(applications.resolve("slatinggraph/config_model.properties"),
                StandardCharsets.UTF_8)) {
            // Properties.store writes the settings as key=value lines, and the null comment leaves
            // only the timestamp header.
            settings.store(writer, null);
        }
    }

    static MockHttpResponse java(String code) throws Exception {
        return TestServer.request("POST", "/json/cluster/exec/java", null,
                TestServer.JSON.writeValueAsString(Collections.singletonMap("code", code)));
    }

    /**
     * Reads one record's progress; contents holds entitytype, entityid, status and progress.
     */
    static Map<?, ?> progress(String tableName, int id) throws Exception {
        MockHttpResponse response = TestServer.get("/json/v2/progress/get/" + tableName + "/" + id);
        assertEquals(response.getContentAsString(), 200, response.getStatus());
        return (Map<?, ?>) TestServer.object(response).get("contents");
    }

    /**
     * Polls up to 100 times, 100 ms apart (about 10 s), then returns the latest progress whatever
     * its status, so callers must assert on the result.
     */
    static Map<?, ?> progressOnceStatusIs(String tableName, int id, String status) throws Exception {
        for (int i = 0; i < 100 && !status.equals(progress(tableName, id).get("status")); i++) {
            Thread.sleep(100);
        }
        return progress(tableName, id);
    }

    static List<?> running(String path) throws Exception {
        // The GET carries no token and no body; the answer is a JSON list of running names or ids.
        return (List<?>) TestServer.json(TestServer.request("GET", path, null, null));
    }

    @Test
    public void progressRowsAreRead() throws Exception {
        // A record that was never started still answers, as NOT_STARTED at 0.
        assertEquals(Map.of("entitytype", "request", "entityid", 1, "status", "NOT_STARTED", "progress", 0),
                progress("request", 1));

        // start followed by setProgress gives INPROGRESS at 40.
        assertEquals(200, java("WorkScheduleStatusUtils.start(\"request\", 2);"
                + " WorkScheduleStatusUtils.setProgress(\"request\", 2, 40);").getStatus());
        assertEquals(Map.of("entitytype", "request", "entityid", 2, "status", "INPROGRESS", "progress", 40),
                progress("request", 2));
        // Stop is not carried out: the answer is the progress as it is.
        assertEquals(40, ((Map<?, ?>) TestServer.object(TestServer.get("/json/v2/progress/stop/request/2"))
                .get("contents")).get("progress"));
    }

    @Test
    public void modelRunByAnotherNodeReportsItsProgress() throws Exception {
        // remoteAddress names another node as the one asking; the exec log records it as
        // source_node, which the next query filters on.
        MockHttpResponse run = TestServer.post("/json/model/run", "{\"tableName\": \"request\", \"recordId\": 5,"
                + " \"modelName\": \"slatinggraph\", \"modelArgs\": \" -request=5\", \"remoteAddress\": \"127.0.0.1:8117\"}");
        assertEquals(200, run.getStatus());
        // The exec log already says SUCCESS while the model is still listed as running just below,
        // so this status records the launch, not the end of the run.
        assertEquals("SUCCESS", TestServer.value("select status from system.ipexternalapplicationexeclog"
                + " where source_node = '127.0.0.1:8117'"));
        // Running processes are named anylogicmodel_<table>_<id>; the local list holds those on
        // this node.
        assertTrue(running("/json/cluster/externalapps/local/running").contains("anylogicmodel_request_5"));

        // The model reports its own progress until SUCCESS at 100.
        assertEquals(Map.of("entitytype", "request", "entityid", 5, "status", "SUCCESS", "progress", 100),
                progressOnceStatusIs("request", 5, "SUCCESS"));
        // The cluster-wide list can still hold the process for a short while after success is
        // reported, so it is polled for up to 5 s.
        for (int i = 0; i < 50 && running("/json/cluster/externalapps/running").contains("anylogicmodel_request_5"); i++) {
            Thread.sleep(100);
        }
        assertFalse(running("/json/cluster/externalapps/running").contains("anylogicmodel_request_5"));
        // Once the run is finished, the record's work_schedule_status thread_status is STOPPED.
        assertEquals("STOPPED", TestServer.value("select thread_status from system.work_schedule_status"
                + " where entity_type = 'request' and entity_id = 5"));
    }

    @Test
    public void modelListedAndKilled() throws Exception {
        // runModel called from a script starts the same application with no remote node involved.
        assertEquals(200, java("AnyLogicUtils.runModel(\"request\", 6, \"slatinggraph\", \" -request=6\");").getStatus());
        // Waiting for INPROGRESS makes sure the process is up before it is listed and killed.
        progressOnceStatusIs("request", 6, "INPROGRESS");
        assertTrue(running("/json/cluster/externalapps/running").contains("anylogicmodel_request_6"));

        MockHttpResponse killed = TestServer.get("/json/v2/progress/kill/request/6");
        assertEquals(killed.getContentAsString(), 200, killed.getStatus());
        // Kill answers with the record's progress marked ERROR, and the process is already gone
        // from the running list.
        assertEquals("ERROR", ((Map<?, ?>) TestServer.object(killed).get("contents")).get("status"));
        assertFalse(running("/json/cluster/externalapps/running").contains("anylogicmodel_request_6"));
        // The model saw its stop flag or was ended: it never finishes.
        Thread.sleep(3500);
        // After 3.5 s the status is still ERROR, so no later result overwrote it.
        assertEquals("ERROR", progress("request", 6).get("status"));
    }

    @Test
    public void javaExecRunsListedAndStopped() throws Exception {
        // The exec's code uses the progress and log objects it is given; runJavaExec returns
        // before the code ends, hence the polling that follows.
        assertEquals(200, java("EntityDTO exec = new EntityDTO(\"javaexec\"); exec.set(\"javaCode\","
                + " \"progress.set(50); log.info(\\\"half way\\\");\"); exec.doInsert();"
                + " ru.ip.server.support.javaexec.JavaExecUtils.runJavaExec(exec);").getStatus());
        // The table has a single row at this point, so no filter is needed; the status is polled
        // for up to 5 s.
        for (int i = 0; i < 50 && !"SUCCESS".equals(TestServer.value("select status from system.ipjavaexec")); i++) {
            Thread.sleep(100);
        }
        assertEquals("SUCCESS", TestServer.value("select status from system.ipjavaexec"));
        // Each log.info line of the exec is stored in ipjavaexeclog.
        assertEquals("half way", TestServer.value("select log_line from system.ipjavaexeclog where log_line = 'half way'"));
        // The finished exec reports progress 100 even though its code set only 50.
        assertEquals(Map.of("entitytype", "javaexec", "entityid", 1, "status", "SUCCESS", "progress", 100),
                progress("javaexec", 1));

        // The endless loop keeps the second exec, id 2, running, so it is still listed when the
        // test checks.
        assertEquals(200, java("EntityDTO exec = new EntityDTO(\"javaexec\"); exec.set(\"javaCode\","
                + " \"while (true) { Thread.sleep(100); }\"); exec.doInsert();"
                + " ru.ip.server.support.javaexec.JavaExecUtils.runJavaExec(exec);").getStatus());
        // The local list holds exec ids as numbers; only id 2 is there, since exec 1 has finished.
        assertEquals(List.of(2), running("/json/cluster/javaexec/local/running"));
        assertEquals(200, TestServer.request("GET", "/json/cluster/javaexec/local/stop/2", null, null).getStatus());
        // Stopping removes the exec from the list at once, while its status turns FAILED only
        // later, which is why the test polls.
        assertEquals(List.of(), running("/json/cluster/javaexec/local/running"));
        for (int i = 0; i < 50 && !"FAILED".equals(TestServer.value("select status from system.ipjavaexec where javaexec_id = 2")); i++) {
            Thread.sleep(100);
        }
        assertEquals("FAILED", TestServer.value("select status from system.ipjavaexec where javaexec_id = 2"));
    }
}
