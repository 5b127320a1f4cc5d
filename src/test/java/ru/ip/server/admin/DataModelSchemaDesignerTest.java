/*
 * Exercises the data-model designer over REST on one server started for the class. Java-console
 * scripts insert entity types and schema records, and designer endpoints then read fields and
 * links, create fields and activate schemas. The single test depends on its order: sys_project and
 * its ownerid field must exist before the Projects schema links them to user, and that schema must
 * be active before its links can be read back from the model. The helpers assert 200 before
 * parsing, so a failing call reports the server's body.
 */
package ru.ip.server.admin;

import static org.junit.Assert.assertEquals;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jboss.resteasy.mock.MockHttpResponse;
import org.junit.BeforeClass;
import org.junit.Test;

import ru.ip.server.security.TestServer;

/**
 * The data-model designer: fields and links of tables, a field created with a unique key, a schema activated.
 * Waits on the data model (entity types made through the platform, FIELDFORMAT, ENTITYCONSTRAINT and its entries,
 * the access rows and displays that activation writes).
 */
public class DataModelSchemaDesignerTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start("ipserver_schemadesigner");
    }

    /**
     * Runs BeanShell through the Java console; the body is built with Jackson, so quotes inside
     * the code are escaped for JSON.
     */
    static void script(String code) throws Exception {
        MockHttpResponse response = TestServer.request("POST", "/json/cluster/exec/java", null,
                TestServer.JSON.writeValueAsString(Collections.singletonMap("code", code)));
        assertEquals(response.getContentAsString(), 200, response.getStatus());
    }

    /**
     * Every designer call that passes through here must succeed; the body is the assertion message
     * so that a failure shows the server's error.
     */
    static Object json(MockHttpResponse response) throws Exception {
        assertEquals(response.getContentAsString(), 200, response.getStatus());
        return TestServer.json(response);
    }

    @Test
    public void fieldCreatedAndSchemaActivated() throws Exception {
        // The first field of role (entity type 7) must be roleid, reported as a unique INTEGER;
        // its id is read from ipentityfield instead of being fixed in the test.
        assertEquals(Map.of("id", TestServer.value("select entityfield_id from ipentityfield where entitytype_id = 7"
                        + " and field_name = 'roleid'"), "name", "roleid", "displayName", "roleid", "type", "INTEGER",
                        "isUnique", true),
                ((List<?>) json(TestServer.get("/json/v2/datamodelschema/role/fields"))).get(0));

        // A new table, not yet active, and a schema that links it to the users.
        script("EntityDTO project = new EntityDTO(\"entitytype\"); project.set(\"tableName\", \"sys_project\");"
                + " project.set(\"dsType\", \"table\"); project.set(\"baseEntityTypeId\", 26); project.doInsert();");
        // The database assigns the new entity type's id, so the id is read back by table name.
        Object projectId = TestServer.value("select entitytype_id from ipentitytype where table_name = 'sys_project'");
        // ownerid is created with format 1; the owner link to user.userid below is accepted on
        // activation, whereas a link between fields of different types is refused further down.
        json(TestServer.post("/json/v2/datamodelschema/fields/create", "{\"fields\": {\"entityTypeId\": " + projectId
                + ", \"fieldName\": \"ownerid\", \"displayName\": \"Owner\", \"fieldFormatId\": 1}}"));
        // The definition is JSON inside a Java string inside a BeanShell string, which is why the
        // quotes are triple-escaped; it names both tables and a single link, owner, from
        // sys_project.ownerid to user.userid.
        script("EntityDTO schema = new EntityDTO(\"datamodelschema\"); schema.set(\"displayName\", \"Projects\");"
                + " schema.set(\"definition\", \"{\\\"tables\\\": [{\\\"name\\\": \\\"sys_project\\\"}, {\\\"name\\\": \\\"user\\\"}],"
                + " \\\"links\\\": [{\\\"name\\\": \\\"owner\\\", \\\"fromTable\\\": \\\"sys_project\\\", \\\"fromField\\\": \\\"ownerid\\\","
                + " \\\"toTable\\\": \\\"user\\\", \\\"toField\\\": \\\"userid\\\"}]}\"); schema.doInsert();");
        // Only one schema exists at this point, so the query needs no filter.
        Object schemaId = TestServer.value("select datamodelschema_id from ipdatamodelschema");
        assertEquals(200, TestServer.post("/json/v2/datamodelschema/activate/" + schemaId, "").getStatus());
        // Activation marks the new table active, with is_active set to 1.
        assertEquals(1, TestServer.value("select is_active from ipentitytype where table_name = 'sys_project'"));

        // The expected link has no name, since stripNames drops the name from what is read back.
        List<?> owner = Collections.singletonList(Map.of("fromTable", "sys_project", "fromField", "ownerid",
                "toTable", "user", "toField", "userid"));
        // Links can be asked for by table names, or by field names within one table, and both
        // forms must return the owner link.
        assertEquals(owner, stripNames(json(TestServer.post("/json/v2/datamodelschema/links", "[\"sys_project\"]"))));
        assertEquals(owner, stripNames(json(TestServer.post("/json/v2/datamodelschema/sys_project/links", "[\"ownerid\"]"))));

        // A field created with a unique key on the active, empty table.
        json(TestServer.post("/json/v2/datamodelschema/fields/create", "{\"fields\": {\"entityTypeId\": " + projectId
                + ", \"fieldName\": \"code\", \"displayName\": \"Code\", \"fieldFormatId\": 5}, \"isUnique\": true}"));
        // Fields come back grouped by table name; the code field, created with isUnique on the
        // active, empty table, must report isUnique as true.
        Map<?, ?> fields = (Map<?, ?>) json(TestServer.post("/json/v2/datamodelschema/fields", "[\"sys_project\"]"));
        // orElse(null) makes a missing code field fail the assertEquals instead of throwing an
        // exception.
        assertEquals(true, ((List<?>) fields.get("sys_project")).stream().filter(f -> "code".equals(((Map<?, ?>) f).get("name")))
                .map(f -> ((Map<?, ?>) f).get("isUnique")).findFirst().orElse(null));

        // A link between fields of different types is refused.
        script("EntityDTO schema = new EntityDTO(\"datamodelschema\"); schema.set(\"displayName\", \"Wrong\");"
                + " schema.set(\"definition\", \"{\\\"tables\\\": [{\\\"name\\\": \\\"sys_project\\\"}],"
                + " \\\"links\\\": [{\\\"name\\\": \\\"wrong\\\", \\\"fromTable\\\": \\\"sys_project\\\", \\\"fromField\\\": \\\"code\\\","
                + " \\\"toTable\\\": \\\"sys_project\\\", \\\"toField\\\": \\\"sys_projectid\\\"}]}\"); schema.doInsert();");
        // The Wrong schema is the latest insert, and it is taken as the highest schema id.
        MockHttpResponse wrong = TestServer.post("/json/v2/datamodelschema/activate/"
                + TestServer.value("select max(datamodelschema_id) from ipdatamodelschema"), "");
        assertEquals(400, wrong.getStatus());
        // The 400 body names the offending link under value: code (format 5) cannot be linked to
        // sys_projectid.
        assertEquals("wrong", TestServer.object(wrong).get("value"));
    }

    /** The links without their names (a link read from the model has none). */
    static List<?> stripNames(Object links) {
        ((List<?>) links).forEach(link -> ((Map<?, ?>) link).remove("name"));
        // remove changes the parsed maps in place, and the same list is returned so that the call
        // can sit inside assertEquals.
        return (List<?>) links;
    }
}
