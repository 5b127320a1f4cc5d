/*
 * Creates an empty svn repository and a checkout of it under target, then starts a server whose
 * versionControlSystemRoot is that checkout. It also creates a workspace holding one class
 * library. The test exports that class through SVNEngine and commits it, then uses the svn command
 * line to check that the file and the log message reached the repository. Next it overwrites the
 * stored definition directly in the database and checks that an update followed by an import
 * brings back the committed text. The svn and svnadmin commands must be on the path.
 */
package ru.ip.server.integration.vcs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static ru.ip.server.security.TestServer.inWorkspace;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.BeforeClass;
import org.junit.Test;

import ru.ip.server.entity.EntityDTO;
import ru.ip.server.security.TestServer;
import ru.ip.server.utils.QueryUtils;

/**
 * A workspace's logic exported by SVNEngine into the svn working copy under versionControlSystemRoot and committed
 * to a file:// repository made here with svnadmin, then updated from it and imported back.
 */
public class LogicToSvnTest {

    private static final File ROOT = new File("target/test-logic-svn").getAbsoluteFile();
    private static final File COPY = new File(ROOT, "copy");
    private static final String REPOSITORY = "file://" + new File(ROOT, "repository").getPath();

    private static Integer workspaceId;

    @BeforeClass
    public static void start() throws Exception {
        // Every run starts without a repository or a working copy left over from an earlier run.
        FileUtils.deleteDirectory(ROOT);
        run(ROOT, "svnadmin", "create", new File(ROOT, "repository").getPath());
        run(ROOT, "svn", "checkout", "-q", REPOSITORY, COPY.getPath());

        Map<String, String> settings = new HashMap<>();
        settings.put("versionControlSystemRoot", COPY.getPath());
        TestServer.start("ipserver_logicsvn", settings);
        // A class of the system workspace, part of every workspace's library, which a workspace's first class is
        // checked against.
        TestServer.insert("classlibrary", "displayName", "Shared", "definition", "public static int one() { return 1; }");
        workspaceId = TestServer.workspace("logicsvn");
        inWorkspace(workspaceId, () -> {
            EntityDTO classLibrary = new EntityDTO("classlibrary");
            classLibrary.set("displayName", "Shifts");
            classLibrary.set("definition", "public static int hours() { return 8; }");
            classLibrary.doInsert();
        });
    }

    private static String run(File folder, String... command) throws Exception {
        folder.mkdirs();
        // stderr is merged into stdout so a failing command's message shows up in the assertion.
        // The output is read to the end before waitFor so the process cannot stall on a full pipe.
        Process process = new ProcessBuilder(command).directory(folder).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        assertEquals(Arrays.toString(command) + ": " + output, 0, process.waitFor());
        return output;
    }

    /**
     * Runs a query, so it must be called inside inWorkspace or inSystemContext.
     */
    private static EntityDTO shifts() {
        return QueryUtils.select().from("classlibrary").where("workspaceId=" + workspaceId + " and displayName='Shifts'")
                .getRecord();
    }

    @Test
    public void logicIsCommittedToSvnAndUpdatedBack() throws Exception {
        // A one-element array lets the lambda hand the file path out to the code after it.
        String[] file = new String[1];
        inWorkspace(workspaceId, () -> {
            SVNEngine engine = new SVNEngine();
            engine.exportLogic("classlibrary", "displayName='Shifts'");
            engine.commit("Export of the shifts");
            assertEquals(VCSEngineStatus.SUCCESS, engine.getStatus());
            // The path inside the repository is the workspace name, then the entity name, then the
            // exported file name.
            file[0] = "logicsvn/classlibrary/" + LogicExchangeEngine.getFileName(shifts());
        });
        assertTrue(run(ROOT, "svn", "list", "-R", REPOSITORY).contains(file[0]));
        // The commit message is expected in the log with underscores in place of its spaces.
        assertTrue(run(ROOT, "svn", "log", "-l", "1", REPOSITORY).contains("Export_of_the_shifts"));

        // RETURNING gives value a row to read. The key is looked up in system context because this
        // code runs outside the workspace.
        TestServer.value("UPDATE system.ipclasslibrary SET definition = 'changed' WHERE classlibrary_id = ? "
                + "RETURNING classlibrary_id", TestServer.inSystemContext(() -> shifts()).getKeyValue());
        inWorkspace(workspaceId, () -> {
            SVNEngine engine = new SVNEngine();
            engine.update();
            // Null filters import every exported entity of the working copy.
            engine.importLogic(null, null);
            // The definition is back to the committed text, not the 'changed' value written just
            // before.
            assertEquals("public static int hours() { return 8; }", shifts().getAsString("definition"));
        });
    }
}
