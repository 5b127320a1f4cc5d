/*
 * Tests the platform update by laying out version folders of data-load JSON files under a fresh
 * update folder, then asking the server's update endpoint over real HTTP. Each call to load writes
 * one file, and the test runs two updates in order: the first applies 3.9 and then 3.10, and the
 * second shows that recorded files are skipped and that a failing version stops the update and is
 * logged.
 */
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
import java.util.Collections;

import org.apache.commons.io.FileUtils;
import org.junit.BeforeClass;
import org.junit.Test;

import ru.ip.server.security.TestServer;

/**
 * The platform update: the data loads of the new versions laid out in the update folder applied once, in order,
 * and logged.
 */
public class PlatformUpdateTest {

    private static Path updateFolder;

    private static Path versions;

    private static int port;

    @BeforeClass
    public static void startServer() throws Exception {
        // The server is told to read updates from this folder, which is cleared before every run.
        updateFolder = Paths.get("target/test-update-platform").toAbsolutePath();
        FileUtils.deleteDirectory(updateFolder.toFile());
        // Versions sit under the layout of a new application build, in one subfolder per version
        // number.
        versions = Files.createDirectories(updateFolder.resolve("new-ip-app/WEB-INF/classes/resources/system_loads/versions"));
        // serve opens the HTTP port that update() sends its request to.
        port = TestServer.serve();
        TestServer.start("ipserver_update", Collections.singletonMap("updateFolderPath", updateFolder.toString()));
    }

    /** A data load of the system workspace that runs one SQL command. */
    static void load(String version, String fileName, String sql) throws Exception {
        Path folder = Files.createDirectories(versions.resolve(version));
        // Only sourceWorkspace and preSqlCommands are set, so the load consists of the one SQL
        // command.
        Files.write(folder.resolve(fileName), TestServer.JSON.writeValueAsBytes(
                TestServer.JSON.createObjectNode().put("sourceWorkspace", "system")
                        .set("preSqlCommands", TestServer.JSON.createArrayNode().add(sql))));
    }

    /** The update, asked over HTTP as the deployment of a new version asks it. */
    static HttpResponse<String> update() throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                URI.create("http://127.0.0.1:" + port + "/json/cluster/update")).build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    public void versionsAppliedOnceAndFailuresLogged() throws Exception {
        load("3.9", "workspace.json", "update ipworkspace set displayname = displayname || ' 3.9' where workspace_id = 1");
        // 3.10 must be applied after 3.9, which is numeric order; in text order "3.10" would sort
        // before "3.9".
        load("3.10", "workspace.json", "update ipworkspace set displayname = displayname || ' 3.10' where workspace_id = 1");
        HttpResponse<String> applied = update();
        assertEquals(applied.body(), 200, applied.statusCode());
        assertTrue(applied.body(), applied.body().contains("Импорт файла workspace.json завершён"));
        // The suffix ' 3.9 3.10' proves both loads ran, and in numeric order.
        assertEquals("System 3.9 3.10", TestServer.value("select displayname from ipworkspace where workspace_id = 1"));
        Path records = Paths.get("target/test-ipdata-ipserver_update/ws1_system/updates");
        // Each applied version gets a record file that lists the load files it applied, one per
        // line.
        assertEquals("workspace.json\n", Files.readString(records.resolve("3.10.txt")));

        // A load already recorded is not applied again; a load that fails stops the update and is logged.
        load("3.10", "menu.json", "insert into ipmenu (menu_id, menu_name) values (2, 'Reports')");
        // menu.json is added to 3.10 after 3.10 was recorded, and the 3.11 load fails on a table
        // that does not exist.
        load("3.11", "broken.json", "update no_such_table set x = 1");
        HttpResponse<String> failed = update();
        // The failed load makes the update answer 500.
        assertEquals(500, failed.statusCode());
        // The displayname is unchanged and the Reports row exists, so workspace.json was skipped
        // while menu.json ran: records are checked per file, not per version.
        assertEquals("System 3.9 3.10", TestServer.value("select displayname from ipworkspace where workspace_id = 1"));
        assertEquals("Reports", TestServer.value("select menu_name from ipmenu where menu_id = 2"));
        // 3.11 gets an empty record file because its only load failed.
        assertEquals("", Files.readString(records.resolve("3.11.txt")));
        // The failure is written to updateError.log in the update folder, naming the version.
        assertTrue(Files.readString(updateFolder.resolve("updateError.log"), StandardCharsets.UTF_8)
                .contains("Could not load update data for version '3.11'"));
    }
}
