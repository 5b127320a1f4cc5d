/*
 * Integration test of logic export and import through git. start() makes a bare repository and a
 * clone of it under target, commits a git-push.sh into the clone, starts a test server whose
 * versionControlSystemRoot is that clone, and seeds a workspace with two classes. One test exports
 * the workspace, checks the pushed files and the commit subject, then brings back a changed class
 * through an objects import and a deleted one through an all import. The other test checks that a
 * failing export ends as FAILED. The helpers read the static workspaceId, so they need start() to
 * have run.
 */
package ru.ip.server.integration.vcs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static ru.ip.server.security.TestServer.inWorkspace;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.BeforeClass;
import org.junit.Test;

import ru.ip.server.entity.EntityDTO;
import ru.ip.server.security.SessionContextHolder;
import ru.ip.server.security.TestServer;
import ru.ip.server.utils.QueryUtils;
import ru.ip.server.utils.SVNUtils;

/**
 * A workspace's logic exported by an EXPORTTOREPOSITORY record into the git working copy under
 * versionControlSystemRoot, committed and pushed (git-push.sh) to a bare repository made here, then imported back by
 * IMPORTFROMREPOSITORY records: all of it, and chosen objects.
 */
public class LogicToGitTest {

    /**
     * Absolute, so the same paths work for git commands run from different folders, such as ROOT
     * or COPY.
     */
    private static final File ROOT = new File("target/test-logic-git").getAbsoluteFile();
    private static final File REMOTE = new File(ROOT, "remote.git");
    private static final File COPY = new File(ROOT, "copy");

    private static Integer workspaceId;

    @BeforeClass
    public static void start() throws Exception {
        // Clears a previous run; git clone refuses to clone into a folder that already exists and
        // isn't empty.
        FileUtils.deleteDirectory(ROOT);
        // Fixes the branch name as master, which the push script, ls-tree and log all name.
        run(ROOT, "git", "init", "-q", "--bare", "-b", "master", REMOTE.getPath());
        run(ROOT, "git", "clone", "-q", REMOTE.getPath(), COPY.getPath());
        // The script pushes the clone's master to the bare repository. Committing and pushing it
        // here gives the remote a master branch before any export.
        FileUtils.writeStringToFile(new File(COPY, "git-push.sh"), "git push -q origin master\n", StandardCharsets.UTF_8);
        run(COPY, "git", "add", "git-push.sh");
        // The identity given with -c counts for this commit only. The next two config calls store
        // it in the clone, so later commits there also have an author.
        run(COPY, "git", "-c", "user.email=logic@example.com", "-c", "user.name=Logic", "commit", "-q", "-m", "init");
        run(COPY, "git", "push", "-q", "origin", "master");
        run(COPY, "git", "config", "user.email", "logic@example.com");
        run(COPY, "git", "config", "user.name", "Logic");

        Map<String, String> settings = new HashMap<>();
        settings.put("versionControlSystemRoot", COPY.getPath());
        TestServer.start("ipserver_logicgit", settings);
        // A class of the system workspace, part of every workspace's library, which a workspace's first class is
        // checked against.
        TestServer.insert("classlibrary", "displayName", "Shared", "definition", "public static int one() { return 1; }");
        workspaceId = TestServer.workspace("logicws");
        // Inserted inside the workspace, so both rows carry its workspaceId, which classLibrary()
        // filters on.
        inWorkspace(workspaceId, () -> {
            save("Tariffs", "public static int base() { return 100; }");
            save("Calendar", "public static int days() { return 7; }");
        });
    }

    private static void save(String name, String definition) {
        EntityDTO classLibrary = new EntityDTO("classlibrary");
        classLibrary.set("displayName", name);
        classLibrary.set("definition", definition);
        classLibrary.doInsert();
    }

    /**
     * Runs the command in the folder and merges stderr into stdout. It reads all output before
     * waitFor, asserts exit code 0 with the command and output as the message, and returns the
     * trimmed output. mkdirs lets the first git init run in a ROOT that was just deleted.
     */
    private static String run(File folder, String... command) throws Exception {
        folder.mkdirs();
        Process process = new ProcessBuilder(command).directory(folder).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        assertEquals(Arrays.toString(command) + ": " + output, 0, process.waitFor());
        return output;
    }

    private static EntityDTO classLibrary(String name) {
        // workspaceId is put into the text and the name is bound. The test relies on getRecord
        // giving null when no row matches.
        return QueryUtils.select().from("classlibrary").where("workspaceId=" + workspaceId + " and displayName=:n")
                .bind("n", name).getRecord();
    }

    @Test
    public void logicGoesToTheRepositoryAndComesBack() throws Exception {
        inWorkspace(workspaceId, () -> {
            EntityDTO export = new EntityDTO("exporttorepository");
            export.set("exportType", "workspace");
            export.set("workspace", workspaceId);
            export.doInsert();
            SVNUtils.exportLogic(export.getKeyValue());

            export.reload();
            // The export log is the assertion message, so a failure shows why.
            assertEquals(export.getAsString("exportlog"), "SUCCESS", export.getAsString("status"));
            assertTrue(export.getAsString("exportlog").contains("Экспорт завершен Успешно."));
        });
        // Lists the files in master of the bare repository, so it checks what was pushed, not just
        // what was written to the working copy.
        List<String> files = Arrays.asList(run(ROOT, "git", "--git-dir=" + REMOTE, "ls-tree", "-r", "--name-only", "master").split("\n"));
        // For example, a file name "X.xlsx" gives fileName "X", and the expected path is
        // logicws/classlibrary/X.xlsx.
        String tariffs = "logicws/classlibrary/" + fileName("Tariffs") + ".xlsx";
        assertTrue(files.toString(), files.contains(tariffs));
        assertTrue(files.toString(), files.contains("logicws/classlibrary/" + fileName("Calendar") + ".xlsx"));
        assertTrue(run(ROOT, "git", "--git-dir=" + REMOTE, "log", "-1", "--format=%s", "master")
                .startsWith("Commit_data_using_Export_To_Repository_Record_#"));

        // The objects chosen: a changed class gets its exported code back.
        inWorkspace(workspaceId, () -> {
            EntityDTO tariffsClass = classLibrary("Tariffs");
            // Changed by SQL right in the table, so only the import can put the exported text
            // back.
            value("UPDATE system.ipclasslibrary SET definition = 'changed' WHERE classlibrary_id = ? RETURNING classlibrary_id",
                    tariffsClass.getKeyValue());
            EntityDTO importObjects = new EntityDTO("importfromrepository");
            importObjects.set("importType", "objects");
            // Only Tariffs is chosen, so this import touches that class alone.
            importObjects.set("classLibraries", Arrays.asList(tariffsClass.getKeyValue()));
            importObjects.doInsert();
            SVNUtils.importLogic(importObjects.getKeyValue());

            importObjects.reload();
            assertEquals(importObjects.getAsString("exportlog"), "SUCCESS", importObjects.getAsString("status"));
            assertEquals("public static int base() { return 100; }", classLibrary("Tariffs").getAsString("definition"));
        });

        // All of it: a deleted class is made again from its file.
        inWorkspace(workspaceId, () -> {
            // The row is removed by SQL, so the import has to create the class again rather than
            // update it.
            value("DELETE FROM system.ipclasslibrary WHERE workspace_id = ? AND display_name = 'Calendar' RETURNING classlibrary_id",
                    workspaceId);
            assertNull(classLibrary("Calendar"));
            EntityDTO importAll = new EntityDTO("importfromrepository");
            importAll.set("importType", "all");
            importAll.doInsert();
            SVNUtils.importLogic(importAll.getKeyValue());

            importAll.reload();
            assertEquals(importAll.getAsString("exportlog"), "SUCCESS", importAll.getAsString("status"));
            assertEquals("public static int days() { return 7; }", classLibrary("Calendar").getAsString("definition"));
        });
    }

    @Test
    public void exportWhoseQueryFailsEndsFailed() throws Exception {
        inWorkspace(workspaceId, () -> {
            // A period update with no start of the period: the query of the first kind of objects fails.
            EntityDTO export = new EntityDTO("exporttorepository");
            // No workspace and no start of the period are set.
            export.set("exportType", "periodupdate");
            export.doInsert();
            SVNUtils.exportLogic(export.getKeyValue());

            export.reload();
            assertEquals(export.getAsString("exportlog"), "FAILED", export.getAsString("status"));
        });
    }

    /** The file a class of the workspace is exported to, without its extension. */
    private static String fileName(String name) {
        // fileName is also called outside inWorkspace, so it sets a system context itself. The
        // finally block clears it even when the lookup throws.
        SessionContextHolder.setSystemContext(workspaceId);
        try {
            return LogicExchangeEngine.getFileName(classLibrary(name)).replace(".xlsx", "");
        } finally {
            SessionContextHolder.cleanup();
        }
    }

    /**
     * Wraps any exception from TestServer.value in an IllegalStateException, keeping it as the
     * cause, so callers declare no checked exception.
     */
    private static void value(String sql, Object parameter) {
        try {
            TestServer.value(sql, parameter);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
