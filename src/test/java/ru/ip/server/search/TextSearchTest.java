/*
 * Checks full-text search end to end against one started test server. The class setup creates a
 * workspace, a manager with a session, a note type with text search on, two notes and four
 * knowledge-base articles. It then waits until the text index queue table is empty, so both tests
 * start from a built index. The tests read that shared state through static fields: one covers the
 * global search and a single type's reindex, the other covers the knowledge-base search, switching
 * a type's text search, and the full reindex. All calls go through TestServer, with the manager's
 * token where a user's view matters.
 */
package ru.ip.server.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static ru.ip.server.security.TestServer.created;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.jboss.resteasy.mock.MockHttpResponse;
import org.junit.BeforeClass;
import org.junit.Test;

import ru.ip.server.security.TestServer;

/**
 * Full-text search on the embedded Lucene index: records of entity types with text search on are queued when saved,
 * indexed by the text index thread under ipDataPath, and found by the global search (a workspace's type "note") and
 * by the knowledge-base search (the system type km_article, its tree and tags).
 */
public class TextSearchTest {

    /**
     * Shared state written once by saveRecords and only read by the tests, which rely on every
     * record having left the index queue first.
     */
    private static int noteTypeId;
    private static String manager;
    private static int projectorNote;
    private static int plotterNote;
    private static int network;
    private static int vpn;
    private static int printing;
    private static int toner;

    /**
     * Runs once before both tests and builds every record they search; the tests assume nothing
     * else has been indexed.
     */
    @BeforeClass
    public static void saveRecords() throws Exception {
        // The argument names this suite's server, keeping its data apart from other suites.
        TestServer.start("ipserver_textsearch");
        int workspaceId = id(created(TestServer.post("/json/v2/xapi/entity/workspace/create",
                "{\"shortName\":\"desk\",\"displayName\":\"Desk\",\"isActive\":1,\"deploymentStatus\":\"AVAILABLE\"}")), "workspaceid");
        int managerId = id(created(TestServer.post("/json/v2/xapi/entity/user/create", "{\"loginName\":\"manager\","
                + "\"fullName\":\"Manager\",\"roleId\":1,\"status\":\"REGISTERED\",\"workspaceId\":" + workspaceId + "}")), "userid");
        created(TestServer.post("/json/v2/xapi/entity/accessgroupuser/create", "{\"accessGroupId\":2,\"userId\":" + managerId + "}"));
        // The token for the manager, who is the workspace's member and access-group user; search
        // and post send it with each request.
        manager = TestServer.grantedSession(managerId);
        // Nothing indexed yet (no index of the system workspace, where articles are searched): nothing found.
        assertEquals(List.of(), ids(search("vpn")));

        // The manager's type, its text search switched on with its activation.
        noteTypeId = id(created(post(manager, "/json/v2/xapi/entity/entitytype/create",
                "{\"tableName\":\"note\",\"displayName\":\"Note\",\"dsType\":\"table\",\"baseEntityTypeId\":26}")), "entitytypeid");
        // Field format 6 is used as it stands; the body text set later must be searchable, as the
        // "third floor" assertion shows.
        created(post(manager, "/json/v2/xapi/entity/entityfield/create", "{\"entityTypeId\":" + noteTypeId
                + ",\"fieldName\":\"body\",\"fieldFormatId\":6}"));
        assertEquals(200, post(manager, "/json/v2/xapi/entity/entitytype/" + noteTypeId + "/update",
                "{\"isActive\":1,\"isTextSearchOn\":1}").getStatus());
        // The title and body both become searchable: "projector" matches the title and "third
        // floor" matches the body.
        projectorNote = id(created(post(manager, "/json/v2/xapi/entity/note/create",
                "{\"displayName\":\"Projector jammed\",\"body\":\"Paper stuck on the third floor\"}")), "noteid");
        plotterNote = id(created(post(manager, "/json/v2/xapi/entity/note/create",
                "{\"displayName\":\"Scanner offline\",\"body\":\"Since Monday\"}")), "noteid");
        // Changed before the index thread has run, so only "Plotter" should be searchable and
        // "Scanner" should not.
        assertEquals(200, post(manager, "/json/v2/xapi/entity/note/" + plotterNote + "/update",
                "{\"displayName\":\"Plotter offline\"}").getStatus());

        // The knowledge base: two trees of two levels, tags on the leaves.
        network = article("Network", null, "Wired and wireless", "");
        // The extra JSON is appended raw after the description, so it must begin with a comma;
        // only the two leaves get tags.
        vpn = article("VPN access", network, "How to connect the vpn client from home", ",\"tags\":[\"vpn\",\"remote\"]");
        printing = article("Printing", null, "Printers of the office", "");
        toner = article("Toner", printing, "Replacing a cartridge", ",\"tags\":[\"printer\"]");

        // Polls the queue every half second for up to a minute; count(*) is read as a Long, and
        // the loop ends only when the queue is empty.
        long end = System.currentTimeMillis() + 60_000;
        while ((Long) TestServer.value("SELECT count(*) FROM system.iptextindexqueue") > 0) {
            assertTrue("the text index thread left the queue in a minute", System.currentTimeMillis() < end);
            Thread.sleep(500);
        }
    }

    /**
     * Relies on the index built in saveRecords and deletes the projector note's row, so it also
     * changes what later searches of that note find.
     */
    @Test
    public void globalSearchFindsIndexedRecordsAndAgainAfterReindex() throws Exception {
        Map<String, Object> found = search("projector");
        // Sorted because the order is not fixed; both indexed types are listed although
        // "projector" matches only a note.
        assertEquals(List.of("km_article$>$>$Knowledge base article", "note$>$>$Note"), ((List<?>) found.get("tableNames")).stream().sorted()
                .collect(Collectors.toList()));
        // The first hit is checked field by field: id, title, the type's display name and the
        // details view that opens it.
        Map<?, ?> hit = (Map<?, ?>) ((List<?>) found.get("contents")).get(0);
        assertEquals(projectorNote, hit.get("id"));
        assertEquals("Projector jammed", hit.get("title"));
        assertEquals("Note", hit.get("entityName"));
        assertEquals("note_details", hit.get("viewName"));
        // Saved then changed before the thread ran: one document, with the record as it is now.
        assertEquals(List.of(plotterNote), ids(search("plotter")));
        // "Scanner" was the plotter note's first title, replaced before indexing, so the old word
        // finds nothing.
        assertEquals(List.of(), ids(search("scanner")));
        assertEquals(List.of(projectorNote), ids(search("third floor")));
        // An article of the system workspace, shown in its type's details display, which opens it.
        Map<?, ?> article = (Map<?, ?>) ((List<?>) search("vpn").get("contents")).get(0);
        assertEquals(List.of(vpn, "VPN access", "Knowledge base article", "km_article_details"),
                List.of(article.get("id"), article.get("title"), article.get("entityName"), article.get("viewName")));
        // Opening the article by id in its details view must succeed; the body is passed as the
        // assertion's message so a failure shows the server's answer.
        MockHttpResponse opened = post(manager, "/json/v2/view/km_article_details/row/" + vpn, "{}");
        assertEquals(opened.getContentAsString(), 200, opened.getStatus());
        assertEquals("VPN access", ((Map<?, ?>) TestServer.object(opened).get("contents")).get("displayname"));
        // Saved through the endpoints, the display builds its form from the fields' section.
        assertEquals(200, TestServer.post("/json/v2/xapi/entity/display/" + ((Map<?, ?>) TestServer.object(opened).get("metadata"))
                .get("displayId") + "/update", "{\"displayName\":\"Article\"}").getStatus());
        // The display was saved through the update endpoint just above; its form definition must
        // still hold the fields' section by name.
        assertTrue(String.valueOf(TestServer.object(TestServer.get("/json/v2/meta/display/km_article_details")).get("baseFormDefinition"))
                .contains("\"name\":\"Общая информация\""));
        // An empty phrase finds nothing.
        MockHttpResponse empty = post(manager, "/json/v2/global_text_search/search", "{\"searchPhrase\":\"\"}");
        assertEquals(200, empty.getStatus());
        assertEquals(List.of(), TestServer.object(empty).get("contents"));

        // The rebuild reads the table as it is: a row deleted behind the queue's back leaves the index.
        String keyColumn = (String) TestServer.value("SELECT sql_field_name FROM system.ipentityfield WHERE entitytype_id = ? "
                + "AND field_name = 'noteid'", noteTypeId);
        // A DELETE with RETURNING inside a CTE turns the deletion into a query that yields a
        // count, so TestServer.value can run it; the index queue is not told.
        TestServer.value("WITH d AS (DELETE FROM desk.note_b0 WHERE " + keyColumn + " = ? RETURNING 1) SELECT count(*) FROM d", projectorNote);
        Map<String, Object> report = TestServer.object(TestServer.request("GET", "/json/cluster/text/reindex/" + noteTypeId, null, null));
        assertEquals("OK", report.get("status"));
        // After the rebuild from the table the deleted note is gone, while the untouched plotter
        // note is still found.
        assertEquals(List.of(), ids(search("projector")));
        assertEquals(List.of(plotterNote), ids(search("plotter")));
    }

    /**
     * Runs against the articles made in saveRecords; each tree is compared as "id:level:parent"
     * strings built by tree.
     */
    @Test
    public void knowledgeBaseSearchFindsArticlesWithTheirParents() throws Exception {
        Map<String, Object> byPhrase = TestServer.object(TestServer.post("/json/v2/km/search", "{\"searchPhrase\":\"vpn\"}"));
        // The phrase matches only the vpn leaf, yet its parent comes back too as the level 1 root
        // with no parent.
        assertEquals(List.of(network + ":1:null", vpn + ":2:" + network), tree(byPhrase));
        // A user of another workspace searches the articles' index, that of their type's workspace.
        assertEquals(tree(byPhrase), tree(TestServer.object(post(manager, "/json/v2/km/search", "{\"searchPhrase\":\"vpn\"}"))));
        // The available tags are those on the articles, sorted because their order is not fixed.
        assertEquals(List.of("printer", "remote", "vpn"), ((List<?>) byPhrase.get("availableTags")).stream().sorted()
                .collect(Collectors.toList()));
        // The tag "Printer" matches the stored "printer", so tag matching ignores case; the
        // printing root comes back with its leaf.
        Map<String, Object> byTag = TestServer.object(TestServer.post("/json/v2/km/search", "{\"tags\":[\"Printer\"]}"));
        assertEquals(List.of(printing + ":1:null", toner + ":2:" + printing), tree(byTag));
        // With no phrase and no tags, all four articles come back.
        assertEquals(4, tree(TestServer.object(TestServer.post("/json/v2/km/search", "{}"))).size());

        MockHttpResponse nothing = TestServer.post("/json/v2/km/search", "{\"searchPhrase\":\"kettle\"}");
        assertEquals(List.of(), TestServer.object(nothing).get("indexTree"));
        // When nothing matches, the answer text names the phrase and shows the unset tags as null.
        assertTrue(nothing.getContentAsString().contains("Поиск в Базе Знаний по фразе 'kettle' и тегам null не дал результатов."));

        // The system type's own update finds its displays: its text search switched off and on rebuilds its index.
        assertEquals(200, TestServer.post("/json/v2/xapi/entity/entitytype/348/update", "{\"isTextSearchOn\":0}").getStatus());
        assertEquals(200, TestServer.post("/json/v2/xapi/entity/entitytype/348/update", "{\"isTextSearchOn\":1}").getStatus());
        assertEquals(List.of(printing + ":1:null", toner + ":2:" + printing), tree(TestServer.object(TestServer.post("/json/v2/km/search",
                "{\"searchPhrase\":\"cartridge\"}"))));

        // The full reindex returns one report per indexed type; sorted into "tableName status"
        // strings, both must be OK.
        List<?> report = (List<?>) TestServer.json(TestServer.request("GET", "/json/cluster/text/reindexall", null, null));
        assertEquals(List.of("km_article OK", "note OK"), report.stream().map(item -> (Map<?, ?>) item)
                .map(item -> item.get("tableName") + " " + item.get("status")).sorted().collect(Collectors.toList()));
        assertEquals(List.of(network + ":1:null", vpn + ":2:" + network), tree(TestServer.object(TestServer.post("/json/v2/km/search",
                "{\"searchPhrase\":\"vpn\"}"))));
    }

    /**
     * A null parent concatenates as the JSON literal null, which gives a root article; name and
     * description are inserted unescaped, so they must hold no quote.
     */
    private static int article(String name, Integer parent, String description, String more) throws Exception {
        return id(created(TestServer.post("/json/v2/xapi/entity/km_article/create", "{\"displayName\":\"" + name
                + "\",\"parent_article\":" + parent + ",\"description\":\"" + description + "\"" + more + "}")), "km_articleid");
    }

    /** The index tree as "id:level:parent", ordered by level and id. */
    private static List<String> tree(Map<String, Object> answer) {
        // Sorts by level and then by id within a level, assuming both are Integers, so the
        // expected lists do not depend on the server's order.
        return ((List<?>) answer.get("indexTree")).stream().map(item -> (Map<?, ?>) item)
                .sorted((a, b) -> a.get("level").equals(b.get("level")) ? ((Integer) a.get("id")).compareTo((Integer) b.get("id"))
                        : ((Integer) a.get("level")).compareTo((Integer) b.get("level")))
                .map(item -> item.get("id") + ":" + item.get("level") + ":" + item.get("parent_id")).collect(Collectors.toList());
    }

    private static Map<String, Object> search(String phrase) throws Exception {
        // The phrase is placed unescaped in the JSON body, so it must contain no quote or
        // backslash.
        MockHttpResponse answer = post(manager, "/json/v2/global_text_search/search", "{\"searchPhrase\":\"" + phrase + "\"}");
        assertEquals(answer.getContentAsString(), 200, answer.getStatus());
        return TestServer.object(answer);
    }

    private static List<Object> ids(Map<String, Object> found) {
        // The hit ids in the server's order; an answer with no hits gives an empty list.
        return ((List<?>) found.get("contents")).stream().map(hit -> ((Map<?, ?>) hit).get("id")).collect(Collectors.toList());
    }

    private static int id(MockHttpResponse response, String keyField) throws Exception {
        // The created record's key is read from the response under keyField, e.g. "noteid", and
        // cast to Integer.
        return (Integer) TestServer.object(response).get(keyField);
    }

    private static MockHttpResponse post(String token, String path, String body) throws Exception {
        return TestServer.request("POST", path, token, body);
    }
}
