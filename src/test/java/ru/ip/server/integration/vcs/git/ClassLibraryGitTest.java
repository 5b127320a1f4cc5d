/*
 * Sets up a bare git remote with one seeded commit and three clones of it (seed, source, fresh),
 * then starts the test server with the source clone and the remote as its git settings. It fills a
 * source workspace with two library classes and a code rule bound to an entity type. The first
 * test pushes through GitEngine2 and checks the remote tree and the sync log. It then zips the
 * same code, pulls it into the fresh workspace and runs a pulled class, and finally moves the
 * remote ahead through the seed clone so that the next push is refused. The second test imports a
 * folder of hand-written rule files and checks which script ends up saved. Static ids carry state
 * from setup into both tests, and the steps of the first test depend on running in their written
 * order.
 */
package ru.ip.server.integration.vcs.git;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static ru.ip.server.security.TestServer.inWorkspace;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;
import org.junit.BeforeClass;
import org.junit.Test;

import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.integration.ide.ClassLibraryExportService;
import ru.ip.server.integration.ide.EntityTypeRuleExportService;
import ru.ip.server.integration.ide.RuleExportService;
import ru.ip.server.integration.ide.RuleImportService;
import ru.ip.server.javainterpreter.JavaInterpreter;
import ru.ip.server.logic.EventType;
import ru.ip.server.security.TestServer;
import ru.ip.server.utils.QueryUtils;
import ru.ip.server.workspace.TestWorkspace;

/**
 * The class library of a workspace, and the code rules of its entity types, pushed to a bare git repository made here,
 * and pulled from it into a fresh workspace; every run logged in vcsSyncLog.
 */
public class ClassLibraryGitTest {

    /**
     * Absolute, so that git commands run from different working folders all resolve the same
     * remote path; the whole tree is rebuilt on each run.
     */
    private static final File ROOT = new File("target/test-classlibrary-git").getAbsoluteFile();
    /**
     * Used three ways: as the clone URL, as the server's gitRepoUrl setting, and with --git-dir to
     * inspect the remote directly.
     */
    private static final String REMOTE = new File(ROOT, "remote.git").getPath();

    /**
     * The rule's script. Its quotes are escaped when it goes into the JSON request, and the pull
     * test expects exactly this text back in the database.
     */
    private static final String STAMP = "record.set(\"displayname\", \"stamped\");";

    /**
     * Workspace and rule ids filled in by start() and read by the tests.
     */
    private static Integer source;
    private static Integer fresh;
    private static Integer ruleId;

    @BeforeClass
    public static void start() throws Exception {
        // A clone into an existing non-empty folder fails, and git() turns any non-zero exit into
        // a failed assertion, so leftovers from an earlier run must go first.
        FileUtils.deleteDirectory(ROOT);
        // Run in the parent folder because ROOT was just deleted. "-b master" fixes the branch
        // name that the later push, ls-tree and rev-parse calls rely on.
        git(ROOT.getParentFile(), "init", "-q", "--bare", "-b", "master", REMOTE);
        git(ROOT, "clone", "-q", REMOTE, "seed");
        FileUtils.writeStringToFile(new File(ROOT, "seed/README"), "class library\n", StandardCharsets.UTF_8);
        git(new File(ROOT, "seed"), "add", "README");
        // The committer identity is passed with -c so the commit does not depend on the machine's
        // git configuration.
        git(new File(ROOT, "seed"), "-c", "user.email=seed@example.com", "-c", "user.name=Seed", "commit", "-q", "-m", "init");
        // The remote gets a master branch holding README before source and fresh are cloned, so
        // both clones start on that branch; README shows up in the expected pushed tree.
        git(new File(ROOT, "seed"), "push", "-q", "origin", "master");
        // This clone is the server's own gitDirectory; the fresh clone is handed to GitEngine2
        // explicitly in the pull.
        git(ROOT, "clone", "-q", REMOTE, "source");
        git(ROOT, "clone", "-q", REMOTE, "fresh");
        // The source's working copy and repository are the server's settings; the fresh one's are given.
        Map<String, String> settings = new HashMap<>();
        settings.put("gitRepoUrl", REMOTE);
        settings.put("gitDirectory", new File(ROOT, "source").getPath());
        TestServer.start("ipserver_classlibrarygit", settings);

        // A class of the system workspace is part of every workspace's library (and of its export).
        TestServer.insert("classlibrary", "displayName", "Shared", "definition", "public static int one() { return 1; }");
        // The source workspace: two classes, and an entity type with a code rule run before a record is created.
        TestWorkspace sourceWorkspace = TestWorkspace.create("gitsource");
        source = sourceWorkspace.id;
        // The type's id is needed to bind the rule; the pushed tree later holds ET/Shipment.java
        // for it.
        int shipment = sourceWorkspace.type("shipment", 27);
        // The script's double quotes become \" so the JSON string stays valid, and the new rule's
        // key is read as "ruleid" from the answer.
        ruleId = (Integer) sourceWorkspace.record("rule", "{\"displayName\":\"Stamp\",\"shortName\":\"stamp_shipment\","
                + "\"ruleType\":\"code\",\"isUi\":0,\"ifCondition\":\"true\",\"script\":\"" + STAMP.replace("\"", "\\\"") + "\"}")
                .get("ruleid");
        // The rule is bound to the shipment type on BEFORE_CREATE; the pushed tree then holds
        // EntityTypeRule/shipment_Rules.java.
        sourceWorkspace.record("entitytyperule", "{\"entityTypeId\":" + shipment + ",\"ruleId\":" + ruleId
                + ",\"eventId\":" + EventType.BEFORE_CREATE + ",\"sortOrder\":1}");
        // A workspace with no classes of its own, which the pull fills.
        fresh = TestServer.workspace("gitfresh");
        // The classes are inserted in the source workspace's context, which decides the workspace
        // they belong to.
        inWorkspace(source, () -> {
            save("Greeting", "public static String hello(String name) { return \"Hello, \" + name; }");
            save("Counter", "public static int twice(int value) { return value * 2; }");
        });
    }

    /**
     * Inserts through EntityDTO in whatever workspace context is current, so callers wrap it in
     * inWorkspace.
     */
    private static void save(String name, String definition) {
        EntityDTO classLibrary = new EntityDTO("classlibrary");
        classLibrary.set("displayName", name);
        classLibrary.set("definition", definition);
        classLibrary.doInsert();
    }

    private static String git(File folder, String... arguments) throws Exception {
        return git(null, folder, arguments);
    }

    /** Runs the git binary in the folder; a commit is dated committerDate when it is given. */
    private static String git(String committerDate, File folder, String... arguments) throws Exception {
        // The command list doubles as the failure message if git exits non-zero.
        List<String> command = new ArrayList<>(Arrays.asList("git"));
        command.addAll(Arrays.asList(arguments));
        // ProcessBuilder.directory needs an existing folder, so it is created first.
        folder.mkdirs();
        // stderr is merged into stdout so a single read collects all the output, and the failure
        // message shows git's errors.
        ProcessBuilder builder = new ProcessBuilder(command).directory(folder).redirectErrorStream(true);
        if (committerDate != null) {
            // Only the committer date is set; the author date stays git's default.
            builder.environment().put("GIT_COMMITTER_DATE", committerDate);
        }
        Process process = builder.start();
        // The output is read to its end before waitFor, so git cannot block on a full pipe; it is
        // then trimmed, so rev-parse gives a bare hash.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        assertEquals(command + ": " + output, 0, process.waitFor());
        return output;
    }

    /**
     * Names come back in the order they are stored in the archive, and the test compares them with
     * sorted lists.
     */
    private static List<String> zipEntries(byte[] zip) throws Exception {
        List<String> names = new ArrayList<>();
        try (ZipInputStream entries = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry entry = entries.getNextEntry(); entry != null; entry = entries.getNextEntry()) {
                names.add(entry.getName());
            }
        }
        return names;
    }

    /** A file of rules as the rule export writes it, holding the one rule, dated as given. */
    private static void ruleFile(File file, String shortName, String script, long lastModified) throws Exception {
        // Builds the same markers that RuleExportService writes: the short name between
        // SHORTNAME_START and SHORTNAME_END, the condition between two CONDITION_COMMENT markers,
        // and the script between BODY_START and BODY_END.
        FileUtils.writeStringToFile(file, "package EntityTypeRule;\n\t\t//rule " + RuleExportService.SHORTNAME_START + shortName
                + RuleExportService.SHORTNAME_END + "\n\t\tif (" + RuleExportService.CONDITION_COMMENT + "true"
                + RuleExportService.CONDITION_COMMENT + ") {\n\t\t\t" + RuleExportService.BODY_START + "\n\t\t\t" + script
                + "\n\t\t\t" + RuleExportService.BODY_END + "\n\t\t}\n", StandardCharsets.UTF_8);
        // setLastModified reports failure with false, and the import test relies on these times to
        // order the two files.
        assertTrue(file.setLastModified(lastModified));
    }

    /**
     * Returns the newest vcsSyncLog row, taken by the highest id and read in the system context;
     * the callers use lower-case field keys.
     */
    private static Map<String, Object> lastLog() {
        return TestServer.inSystemContext(() -> QueryUtils.select().from("vcsSyncLog").orderBy("vcsSyncLogId desc")
                .getRecord().getFieldList());
    }

    @Test
    public void pushedClassesArePulledIntoAFreshWorkspace() throws Exception {
        // The first push, with no synchronisation logged yet.
        inWorkspace(source, () -> new GitEngine2().pushClassLibraryToGit());
        // The remote's master hash after the push, which the push log and the pull log must both
        // record.
        String head = git(ROOT, "--git-dir=" + REMOTE, "rev-parse", "master");
        // ls-tree -r lists paths in sorted order: the type, the rules file, the three Lib classes
        // including the system workspace's Shared, and the seed commit's README.
        assertEquals(Arrays.asList("ET/Shipment.java", "EntityTypeRule/shipment_Rules.java", "Lib/Counter.java",
                "Lib/Greeting.java", "Lib/Shared.java", "README"),
                Arrays.asList(git(ROOT, "--git-dir=" + REMOTE, "ls-tree", "-r", "--name-only", "master").split("\n")));
        Map<String, Object> pushed = lastLog();
        assertEquals("push ClassLibrary", pushed.get("eventtype"));
        assertEquals("SUCCESS", pushed.get("status"));
        assertEquals(head, pushed.get("synchronizedversion"));

        // The same code as files zipped, for a download.
        inWorkspace(source, () -> {
            // The class zip holds flat file names with no Lib/ prefix, and it includes the system
            // class.
            assertEquals(Arrays.asList("Counter.java", "Greeting.java", "Shared.java"),
                    zipEntries(new ClassLibraryExportService().exportCodeToZipByteArray()));
            assertEquals(Arrays.asList("shipment_Rules.java"), zipEntries(new EntityTypeRuleExportService().exportCodeToZipByteArray()));
        });

        // The pull saves the classes, and the rules' code as the repository has it.
        TestServer.value("UPDATE system.iprule SET script = 'changed' WHERE rule_id = ? RETURNING rule_id", ruleId);
        // Engine built on the fresh clone and the same remote, in the fresh workspace's context.
        inWorkspace(fresh, () -> new GitEngine2(new File(ROOT, "fresh").getPath(), REMOTE).pullClassLibraryFromGit());
        assertEquals(STAMP, TestServer.value("SELECT script FROM system.iprule WHERE rule_id = ?", ruleId));
        Map<String, Object> pulled = lastLog();
        assertEquals("pull ClassLibrary", pulled.get("eventtype"));
        assertEquals("SUCCESS", pulled.get("status"));
        assertEquals(head, pulled.get("synchronizedversion"));
        // Only Greeting and Counter count as created; Shared stays with the system workspace.
        assertTrue(String.valueOf(pulled.get("logmessages")), String.valueOf(pulled.get("logmessages")).contains("Created classes: 2"));
        // The system workspace's class stays where it is; the two classes of the source are now the fresh one's.
        assertEquals(Arrays.asList("Counter", "Greeting"), TestServer.inSystemContext(() -> QueryUtils.select()
                .from("classlibrary").where("workspaceId=" + fresh).orderBy("displayName").getStringList("displayName")));
        // The pulled class is callable from interpreted code as Lib.Greeting, so hello("git")
        // gives "Hello, git".
        inWorkspace(fresh, () -> assertEquals("Hello, git", JavaInterpreter.evalBase(
                "String greeting = Lib.Greeting.hello(\"git\")", (Map<String, Object>) null, "greeting")));

        // A commit the server has not synchronised makes a push behind the repository: refused, and logged.
        File seed = new File(ROOT, "seed");
        // The seed clone first catches up with the pushed head, so its new commit fast-forwards
        // the remote; otherwise its push would be rejected and git() would fail the test.
        git(seed, "pull", "-q", "origin", "master");
        FileUtils.writeStringToFile(new File(seed, "README"), "changed elsewhere\n", StandardCharsets.UTF_8);
        // The commit is given a fixed committer date through the environment, through the overload
        // that takes one.
        git("2099-01-01T00:00:00Z", seed, "-c", "user.email=seed@example.com", "-c", "user.name=Seed", "commit", "-q",
                "-a", "-m", "elsewhere");
        // The remote master now points past the version that the server logged as synchronised.
        git(seed, "push", "-q", "origin", "master");
        inWorkspace(source, () -> {
            try {
                // Reaching fail() means the engine pushed despite the remote being ahead.
                new GitEngine2().pushClassLibraryToGit();
                fail("pushed behind the repository");
            } catch (ValidationException e) {
                assertTrue(e.getMessage(), e.getMessage().startsWith("Локальная версия кода отстает от репозитория."));
            }
        });
        // A refused push is still logged, with the status FAILED and the same message.
        Map<String, Object> refused = lastLog();
        assertEquals("FAILED", refused.get("status"));
        assertTrue(String.valueOf(refused.get("logmessages")).contains("Локальная версия кода отстает от репозитория."));
    }

    @Test
    public void theNewestFileOfARuleWinsWhenItHoldsTheSavedCode() throws Exception {
        String saved = "record.set(\"displayname\", \"newest\");";
        // A one-element array holds the new key, because the lambda cannot assign a local
        // variable.
        Integer[] rule = new Integer[1];
        // The rule is created in the fresh workspace and not bound to any type.
        inWorkspace(fresh, () -> {
            EntityDTO record = new EntityDTO("rule");
            record.set("displayName", "Note");
            record.set("shortName", "note_shipment");
            record.set("ruleType", "code");
            record.set("isUi", 0);
            record.set("ifCondition", "true");
            record.set("script", saved);
            record.doInsert();
            rule[0] = record.getKeyValue();
        });
        // The newest file holds the rule as it is saved; an older file holds other code of the same rule.
        File rules = new File(ROOT, "rules");
        // The older file carries different code for the same short name and an earlier time:
        // 1_600_000_000_000 ms is less than 1_700_000_000_000 ms.
        ruleFile(new File(rules, "older_Rules.java"), "note_shipment", "record.set(\"displayname\", \"older\");", 1_600_000_000_000L);
        ruleFile(new File(rules, "newest_Rules.java"), "note_shipment", saved, 1_700_000_000_000L);

        // Imports every rules file in the folder, in the fresh workspace's context.
        inWorkspace(fresh, () -> new RuleImportService().importRules(rules.getPath()));
        // The stored script equals the newest file's code, not the older file's.
        assertEquals(saved, TestServer.value("SELECT script FROM system.iprule WHERE rule_id = ?", rule[0]));
    }
}
