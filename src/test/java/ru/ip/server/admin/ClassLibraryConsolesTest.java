/*
 * Drives the class library and the consoles of one server started for the whole class, through
 * REST calls whose bodies are BeanShell snippets or SQL. The class-library test relies on the
 * order of its steps: a class saved first is called from a later script, then listed in the
 * library metadata, and only after that is a broken class refused and left unstored. Every test
 * here shares that server's database.
 */
package ru.ip.server.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jboss.resteasy.mock.MockHttpResponse;
import org.junit.BeforeClass;
import org.junit.Test;

import ru.ip.server.security.TestServer;

/**
 * The class library (a class saved, compiled and called from a script; one that does not compile refused), the code
 * editor's class lists, and the SQL and Java consoles.
 */
public class ClassLibraryConsolesTest {

    @BeforeClass
    public static void startServer() throws Exception {
        // All tests in the class use the one server started here, so a row saved by one test is
        // visible to the others.
        TestServer.start("ipserver_classlibrary");
    }

    /** The Java console (BeanShell, no token): runs the code; the script's messages come back. */
    static MockHttpResponse java(String code) throws Exception {
        return TestServer.request("POST", "/json/cluster/exec/java", null,
                TestServer.JSON.writeValueAsString(Collections.singletonMap("code", code)));
    }

    /**
     * Builds a BeanShell snippet that inserts a classlibrary record; name and definition are
     * pasted into double-quoted literals as they are, so neither may hold a double quote or a
     * backslash.
     */
    static String saveClass(String name, String definition) {
        return "EntityDTO library = new EntityDTO(\"classlibrary\"); library.set(\"displayName\", \"" + name + "\");"
                + " library.set(\"definition\", \"" + definition + "\"); library.doInsert();";
    }

    @Test
    public void classSavedIsCompiledAndCalledFromScripts() throws Exception {
        // Saving answers 200, and the next script can already call the class as Lib.Calc.
        assertEquals(200, java(saveClass("Calc", "public static int twice(int x) { return 2 * x; }")).getStatus());

        // twice(21) gives 42, and the concatenation with an empty string turns that int into text
        // for the message.
        Map<String, Object> call = TestServer.object(java("ContextUtils.addMessage(\"\" + Lib.Calc.twice(21));"));
        // The message comes back as the first entry of the script's messages list.
        assertEquals("42", ((Map<?, ?>) ((List<?>) call.get("messages")).get(0)).get("message"));

        MockHttpResponse lib = TestServer.get("/json/meta/classlibrary/lib");
        assertEquals(200, lib.getStatus());
        // The listing must equal this exact JSON: Calc is the only class saved by then, and each
        // method is shown as name(parameter types) with its return type.
        assertEquals("[{\"class\":\"Calc\",\"methods\":[{\"name\":\"twice(int)\",\"returnType\":\"int\"}]}]",
                lib.getContentAsString());

        // The missing semicolon after 2 * x makes the compilation fail.
        MockHttpResponse bad = java(saveClass("Broken", "public static int twice(int x) { return 2 * x }"));
        assertEquals(400, bad.getStatus());
        assertEquals("Обнаружены ошибки при компиляции", bad.getContentAsString());
        // A count of 0 shows that the refused class left no row behind.
        assertEquals(0L, TestServer.value("select count(*) from system.ipclasslibrary where display_name = 'Broken'"));

        MockHttpResponse utils = TestServer.get("/json/meta/classlibrary/utils");
        // The utils listing holds the platform's helper classes; only the start of QueryUtils'
        // entry is checked.
        assertTrue(utils.getContentAsString().contains("{\"class\":\"QueryUtils\",\"methods\":["));
    }

    @Test
    public void sqlConsoleSelectsPagesAndRefusesAnEmptyQuery() throws Exception {
        // Values come back as strings ("1"), and when one page holds every row, totalCount equals
        // the row count.
        assertEquals("{\"contents\":[{\"x\":\"1\"}],\"totalCount\":1}",
                TestServer.post("/json/sqlexec/select", "{\"query\": \"select 1 as x\"}").getContentAsString());

        // A full page: the total comes from a count of the whole query.
        assertEquals("{\"contents\":[{\"n\":\"2\"},{\"n\":\"3\"}],\"totalCount\":5}",
                TestServer.post("/json/sqlexec/select",
                        "{\"query\": \"select generate_series(1, 5) as n\", \"startRow\": 1, \"count\": 2}")
                        .getContentAsString());
        // The last page, part full: the total counts the rows skipped before it.
        assertEquals("{\"contents\":[{\"n\":\"5\"}],\"totalCount\":5}",
                TestServer.post("/json/sqlexec/select",
                        "{\"query\": \"select generate_series(1, 5) as n\", \"startRow\": 4, \"count\": 2}")
                        .getContentAsString());

        // A body that has count but no query is refused with 400 and an error field in JSON.
        MockHttpResponse empty = TestServer.post("/json/sqlexec/select", "{\"count\": 2}");
        assertEquals(400, empty.getStatus());
        assertEquals("Please provide 'query' field", TestServer.object(empty).get("error"));
    }

    /** Waits on the field formats of the data model (FIELDFORMAT, short name STRING). */
    @Test
    public void clusterSqlConsoleRunsReadOnlyQueries() throws Exception {
        // The cluster console is called with no token and returns its rows under contents.
        MockHttpResponse select = TestServer.request("POST", "/json/cluster/exec/sql", null,
                "{\"query\": \"select login_name from ipuser where user_id = 1\"}");
        // The response body is used as the assertion message, so a failure shows the server's
        // error.
        assertEquals(select.getContentAsString(), 200, select.getStatus());
        assertEquals(Collections.singletonList(Collections.singletonMap("login_name", "admin")),
                TestServer.object(select).get("contents"));

        // An update with a RETURNING clause yields rows as a select does, yet it is still refused,
        // so returning rows is not enough for a query to pass as read-only.
        MockHttpResponse update = TestServer.request("POST", "/json/cluster/exec/sql", null,
                "{\"query\": \"update ipuser set full_name = 'x' returning (select 1)\"}");
        assertEquals(400, update.getStatus());
        assertEquals("only select operations are allowed", update.getContentAsString());
    }
}
