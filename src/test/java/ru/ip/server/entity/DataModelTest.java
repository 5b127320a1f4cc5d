/*
 * Builds one data model over HTTP, then checks how its records behave under each API, both from
 * the endpoints' answers and from SQL run through TestServer.value. defineRequest runs once before
 * the tests: the bootstrap admin creates the "demo" workspace and two users, only the manager
 * joins access group 2, and the manager then defines the type, its fields, activation and a unique
 * constraint on code. The tests share the static ids and the two session tokens it fills. Each
 * test keeps to its own code prefix (V2-, B-, L-, M-, C-, D-, F-, Q-), and the LIKE searches and
 * counts depend on that.
 */
package ru.ip.server.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static ru.ip.server.security.TestServer.created;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.jboss.resteasy.mock.MockHttpResponse;
import org.junit.BeforeClass;
import org.junit.Test;

import ru.ip.server.security.TestServer;

/**
 * A data model defined through the generic endpoints and its records worked through the integration (v2 and legacy)
 * and mobile APIs. Entity types of the system workspace need the "sys_" prefix, so the bootstrap admin makes a
 * workspace and its administrator (a user in the administrators group), who defines the entity type "request".
 */
public class DataModelTest {

    private static int workspaceId;
    private static int managerId;
    private static int clerkId;
    private static int requestTypeId;
    /**
     * Session tokens from TestServer.grantedSession, passed as the token argument of the post and
     * get helpers; the manager's user is in group 2, the clerk's is not.
     */
    private static String manager;
    private static String clerk;

    @BeforeClass
    public static void defineRequest() throws Exception {
        // The server must be up before any request; TestServer.post, which takes no token
        // argument, acts as the bootstrap admin.
        TestServer.start("ipserver_datamodel");
        // The workspace short name "demo" is the schema that the later SQL checks query, as in
        // demo.request_b0.
        workspaceId = id(created(TestServer.post("/json/v2/xapi/entity/workspace/create",
                "{\"shortName\":\"demo\",\"displayName\":\"Demo\",\"isActive\":1,\"deploymentStatus\":\"AVAILABLE\"}")), "workspaceid");
        // Both users get the same role and workspace, so the access differences in
        // accessComesFromAccessMapRows come only from group membership and access map rows.
        managerId = id(created(TestServer.post("/json/v2/xapi/entity/user/create", "{\"loginName\":\"manager\","
                + "\"fullName\":\"Manager\",\"roleId\":1,\"status\":\"REGISTERED\",\"workspaceId\":" + workspaceId + "}")), "userid");
        clerkId = id(created(TestServer.post("/json/v2/xapi/entity/user/create", "{\"loginName\":\"clerk\","
                + "\"fullName\":\"Clerk\",\"roleId\":1,\"status\":\"REGISTERED\",\"workspaceId\":" + workspaceId + "}")), "userid");
        // Only the manager joins group 2; the clerk staying outside it is what the 403 in
        // accessComesFromAccessMapRows rests on.
        created(TestServer.post("/json/v2/xapi/entity/accessgroupuser/create", "{\"accessGroupId\":2,\"userId\":" + managerId + "}"));
        manager = TestServer.grantedSession(managerId);
        clerk = TestServer.grantedSession(clerkId);

        // The type's table name "request" becomes the path segment of every record endpoint
        // (/entity/request/...) and the prefix of its tables request_b0 and request_b1.
        requestTypeId = id(created(post(manager, "/json/v2/xapi/entity/entitytype/create",
                "{\"tableName\":\"request\",\"displayName\":\"Request\",\"dsType\":\"table\",\"baseEntityTypeId\":26}")), "entitytypeid");
        // A lookup format onto the user table that shows fullname; the assignee field uses it, and
        // the mobile API renders such a value as the id, "$>$>$" and the name, e.g. the manager's
        // id followed by "$>$>$Manager".
        int userLookup = id(created(post(manager, "/json/v2/xapi/entity/fieldformat/create", "{\"displayName\":\"User\","
                + "\"widgetType\":\"autocomplete\",\"lookupEntity\":\"user\",\"lookupField\":\"userid\",\"lookupFieldDisplay\":\"fullname\"}")), "fieldformatid");
        // The format id decides the pooled column, as the activation check shows: 5 lands in
        // string_N, 1 in integer_N, 2 in double_N, 8 in date_N and 3 in boolean_N. The third
        // argument is spliced in after fieldFormatId, so it must start with a comma or be empty.
        field("code", 5, ",\"isIndexed\":1");
        field("title", 5, ",\"isRequired\":1");
        field("quantity", 1, "");
        field("amount", 2, "");
        field("duedate", 8, "");
        field("urgent", 3, "");
        field("assignee", userLookup, "");
        field("tags", 5, ",\"isArray\":1");
        // Activation comes after every field exists; it produces the tables, displays, access rows
        // and default lookup that activationMakesTablesDisplaysAndAccess inspects.
        assertEquals(200, post(manager, "/json/v2/xapi/entity/entitytype/" + requestTypeId + "/update", "{\"isActive\":1}").getStatus());
        // The code identifies a request: a unique constraint for reconciliation, which its index enforces.
        int constraint = id(created(post(manager, "/json/v2/xapi/entity/entityconstraint/create", "{\"entityTypeId\":" + requestTypeId
                + ",\"constraintType\":\"UNIQUE\",\"displayName\":\"Code\",\"isReconsiliationUniqueConstraint\":1}")), "entityconstraintid");
        // The entry binds the constraint to the code field; batch update later quotes this field
        // list as "Allowed fields: [code]".
        created(post(manager, "/json/v2/xapi/entity/entityconstraintentry/create", "{\"entityTypeId\":" + requestTypeId
                + ",\"entityConstraintId\":" + constraint + ",\"fieldName\":\"code\",\"sortOrder\":1}"));
        // The constraint is switched on by its own update, as the type was.
        assertEquals(200, post(manager, "/json/v2/xapi/entity/entityconstraint/" + constraint + "/update", "{\"isActive\":1}").getStatus());
    }

    @Test
    public void activationMakesTablesDisplaysAndAccess() throws Exception {
        // Exactly three names in the demo schema: the two pooled tables of the type and v_request.
        // Any further table there would change the comma-joined string and fail the check.
        assertEquals("request_b0,request_b1,v_request", TestServer.value("SELECT string_agg(table_name, ',' ORDER BY table_name) "
                + "FROM information_schema.tables WHERE table_schema = 'demo'"));
        // Each field in its pooled column of the attribute table, which exists.
        // Each field in a pooled column: the indexed one in the main table, the others in the attribute table.
        assertEquals("amount=request_b1.double_0,assignee=request_b1.integer_1,code=request_b0.string_0,duedate=request_b1.date_0,"
                        + "quantity=request_b1.integer_0,title=request_b1.string_0,urgent=request_b1.boolean_0",
                TestServer.value("SELECT string_agg(f.field_name || '=' || c.table_name || '.' || c.column_name, ',' ORDER BY f.field_name) "
                        + "FROM system.ipentityfield f JOIN information_schema.columns c ON c.table_schema = 'demo' "
                        + "AND c.table_name = f.sql_table_name AND c.column_name = f.sql_field_name "
                        + "WHERE f.entitytype_id = ? AND f.field_name NOT LIKE 'workflow%' AND (f.sql_batch = 1 OR f.is_indexed = 1 "
                        + "AND f.field_name <> 'requestid')", requestTypeId));
        // The unique index is on lower(string_0), the code's column, so codes that differ only in
        // case clash, as the "v2-2" create in recordsThroughV2 shows.
        assertEquals(1L, TestServer.value("SELECT count(*) FROM pg_indexes WHERE schemaname = 'demo' AND indexdef LIKE "
                + "'CREATE UNIQUE INDEX % ON demo.request_b0 USING btree (lower((string_0)::text))'"));
        // Two displays for the type: LIST over request and DETAILS over request_details.
        assertEquals("DETAILS:request_details,LIST:request", TestServer.value("SELECT string_agg(display_type || ':' || view_name, "
                + "',' ORDER BY display_type) FROM system.display_b0 WHERE entitytype_id = ?", requestTypeId));
        // Only checks that the displays received at least one search field, not which ones.
        assertTrue((Long) TestServer.value("SELECT count(*) FROM system.displaysearchfield_b0 s JOIN system.display_b0 d "
                + "ON d.displaysettings_id = s.display_settings_id WHERE d.entitytype_id = ?", requestTypeId) > 0);
        // Exactly two access rows. ALL_USERS is what lets the clerk create a request in
        // accessComesFromAccessMapRows.
        assertEquals("ADMINISTRATORS,ALL_USERS", TestServer.value("SELECT string_agg(entity_sn, ',' ORDER BY entity_sn) "
                + "FROM system.ipentityaccessmap WHERE entitytype_id = ?", requestTypeId));
        // The inner query supplies the type's short name; the default lookup format is found under
        // "DEFAULT_LOOKUP_" plus that name and must point back at request.
        assertEquals("request", TestServer.value("SELECT lookup_entity FROM system.ipfieldformat WHERE short_name = ?",
                "DEFAULT_LOOKUP_" + TestServer.value("SELECT short_name FROM system.ipentitytype WHERE entitytype_id = ?", requestTypeId)));

        // The update answer is the changed record with lower-case keys, here displayname.
        MockHttpResponse renamed = post(manager, "/json/v2/xapi/entity/entitytype/" + requestTypeId + "/update", "{\"displayName\":\"Requests\"}");
        assertEquals("Requests", TestServer.object(renamed).get("displayname"));
    }

    @Test
    public void recordsThroughV2() throws Exception {
        // The create answer is the stored record keyed by lower-case names. Values come back
        // typed: 12.5 as a Double, urgent as true, tags as a list of two strings.
        Map<String, Object> record = TestServer.object(created(post(manager, "/json/v2/xapi/entity/request/create",
                "{\"code\":\"V2-1\",\"title\":\"First\",\"quantity\":3,\"amount\":12.5,\"duedate\":\"2025-03-01\",\"urgent\":true,\"assignee\":"
                        + managerId + ",\"shortName\":\"V2-1\",\"tags\":[\"a\",\"b\"]}")));
        int id = (Integer) record.get("requestid");
        assertEquals(12.5, record.get("amount"));
        assertEquals(true, record.get("urgent"));
        assertEquals(List.of("a", "b"), record.get("tags"));
        // The same record is reachable by id and, under /sn/, by short name.
        assertEquals("V2-1", TestServer.object(get(manager, "/json/v2/xapi/entity/request/" + id)).get("shortname"));
        assertEquals(id, TestServer.object(get(manager, "/json/v2/xapi/entity/request/sn/V2-1")).get("requestid"));
        // An unknown short name on read gives 404. The unknown id 999 on update reports a
        // not-found text in the body, and only that text is checked.
        assertEquals(404, get(manager, "/json/v2/xapi/entity/request/sn/NONE").getStatus());
        assertTrue(post(manager, "/json/v2/xapi/entity/request/999/update", "{\"quantity\":1}").getContentAsString()
                .contains("Запись 999 не найдена в таблице"));

        // Leaving out the required title fails with 500 and a message that names the field as
        // 'Title'.
        MockHttpResponse missingTitle = post(manager, "/json/v2/xapi/entity/request/create", "{\"quantity\":4}");
        assertEquals(500, missingTitle.getStatus());
        assertTrue(missingTitle.getContentAsString().contains("Поле 'Title' является обязательным для заполнения."));

        // Update answers with the record. The tag list is replaced, not extended: afterwards
        // system.ipstringarray holds only "c" for this record.
        assertEquals(5, TestServer.object(post(manager, "/json/v2/xapi/entity/request/" + id + "/update",
                "{\"quantity\":5,\"tags\":[\"c\"]}")).get("quantity"));
        assertEquals("c", TestServer.value("SELECT string_agg(field_value, ',') FROM system.ipstringarray WHERE entitytype_id = ? "
                + "AND entity_id = ?", requestTypeId, id));
        // Update by short name; the answer carries the new amount.
        assertEquals(7.25, TestServer.object(post(manager, "/json/v2/xapi/entity/request/sn/V2-1/update", "{\"amount\":7.25}")).get("amount"));
        // Only the key and title are in the body, yet amount stays 7.25 from the previous call, so
        // fields left out keep their values.
        Map<String, Object> byBody = TestServer.object(post(manager, "/json/v2/xapi/entity/request/update",
                "{\"requestid\":" + id + ",\"title\":\"First (edited)\"}"));
        assertEquals("First (edited)", byBody.get("title"));
        assertEquals(7.25, byBody.get("amount"));

        // Saved by the reconciliation field, the code: an update when a record has it, else a create.
        MockHttpResponse saved = post(manager, "/json/v2/xapi/entity/request/save", "{\"code\":\"V2-1\",\"urgent\":false}");
        // Save with an existing code gives 200 and the same id; the next call, with a new code,
        // gives 201.
        assertEquals(200, saved.getStatus());
        assertEquals(id, TestServer.object(saved).get("requestid"));
        assertEquals(201, post(manager, "/json/v2/xapi/entity/request/save", "{\"code\":\"V2-2\",\"shortName\":\"V2-2\",\"title\":\"Second\"}").getStatus());
        // "v2-2" clashes with "V2-2" through the lower() unique index. The message names the
        // field, the type's display name and the duplicate value.
        MockHttpResponse duplicate = post(manager, "/json/v2/xapi/entity/request/create", "{\"code\":\"v2-2\",\"title\":\"Third\"}");
        assertTrue(duplicate.getContentAsString().contains("Значение поля 'Code' должно быть уникальным  для таблицы 'Request' (Дублирующее значение: v2-2)"));

        // Count takes a search expression. Of the V2- records only V2-1 has quantity 5, so the
        // count is 1.
        assertEquals(1, TestServer.object(post(manager, "/json/v2/xapi/entity/count/request",
                "{\"search\":\"quantity=5 and shortname like 'V2-%'\"}")).get("count"));
        // The list holds V2-1 and V2-2.
        assertEquals(2, ((List<?>) TestServer.json(post(manager, "/json/v2/xapi/entity/request", "{\"search\":\"shortname like 'V2-%'\"}"))).size());
        // Sorted by the array field: that sort is left out and the list still comes.
        MockHttpResponse byTags = post(manager, "/json/v2/view/request", "{\"paging\":{\"startRow\":0,\"count\":10,"
                + "\"orderBy\":[{\"fieldName\":\"tags\",\"direction\":\"asc\"}]}}");
        assertEquals(byTags.getContentAsString(), 200, byTags.getStatus());
        // A search on an unknown column answers with the query error text rather than an empty
        // list.
        assertTrue(post(manager, "/json/v2/xapi/entity/request", "{\"search\":\"nosuch = 1\"}").getContentAsString()
                .contains("Ошибка в запросе: column"));
        // The metadata reports title's isRequired as true, as set when the field was created.
        Map<?, ?> fields = (Map<?, ?>) TestServer.object(get(manager, "/json/v2/xapi/entity/request/metadata")).get("fields");
        assertEquals(true, ((Map<?, ?>) fields.get("title")).get("isRequired"));
        // The batch metadata names requestid as the key field.
        assertEquals("requestid", TestServer.object(get(manager, "/json/v2/xapi/batch/request/metadata")).get("keyFieldName"));
    }

    @Test
    public void batchAnswersEachItem() throws Exception {
        // A batch answers per item, in input order, and one bad item does not stop the others:
        // item 0 succeeds, item 1 lacks the title.
        List<?> items = (List<?>) TestServer.object(post(manager, "/json/v2/xapi/batch/request/create",
                "[{\"title\":\"Third\",\"code\":\"B-1\"},{\"quantity\":1}]")).get("items");
        assertEquals("Third", ((Map<?, ?>) ((Map<?, ?>) items.get(0)).get("data")).get("title"));
        assertNull(((Map<?, ?>) items.get(0)).get("cause"));
        // A failed item echoes its input as data, here {quantity=1}, and carries the error in
        // cause.
        assertEquals("{quantity=1}", ((Map<?, ?>) items.get(1)).get("data").toString());
        assertEquals("Поле 'Title' является обязательным для заполнения.", ((Map<?, ?>) items.get(1)).get("cause"));

        // Batch update finds each record by the reconciliation constraint's field. B-1 matches,
        // NONE matches no record, and the item without code cannot be matched at all.
        items = (List<?>) TestServer.object(post(manager, "/json/v2/xapi/batch/request/update",
                "[{\"code\":\"B-1\",\"quantity\":9},{\"code\":\"NONE\",\"quantity\":1},{\"quantity\":2}]")).get("items");
        assertEquals(9, ((Map<?, ?>) ((Map<?, ?>) items.get(0)).get("data")).get("quantity"));
        assertEquals("0 records for update found by reconciliationQuery [code]", ((Map<?, ?>) items.get(1)).get("cause"));
        assertEquals("No reconciliation field values provided. Allowed fields: [code]", ((Map<?, ?>) items.get(2)).get("cause"));
    }

    @Test
    public void recordsThroughLegacyAndMobileApis() throws Exception {
        // The legacy create answers 200 with the new id as plain text, which the later paths
        // reuse.
        MockHttpResponse legacy = post(manager, "/json/xapi/entity/request/create", "{\"code\":\"L-1\",\"title\":\"Legacy\",\"quantity\":77,\"duedate\":\"2025-04-02\"}");
        assertEquals(200, legacy.getStatus());
        String id = legacy.getContentAsString();
        // The date field reads back as a yyyy-mm-dd string.
        assertEquals("2025-04-02", TestServer.JSON.readValue(get(manager, "/json/xapi/entity/request/rows/" + id).getContentAsString(), Map.class).get("duedate"));
        // The legacy PUT answers with the id of the row it changed.
        assertEquals(id, TestServer.request("PUT", "/json/xapi/entity/request/row/" + id, manager,
                "{\"requestid\":" + id + ",\"code\":\"L-1\",\"title\":\"Legacy (edited)\",\"quantity\":77}").getContentAsString());
        assertEquals("Legacy (edited)", TestServer.JSON.readValue(get(manager, "/json/xapi/entity/request/rows/" + id).getContentAsString(), Map.class).get("title"));
        // The legacy list takes the search as a URL-encoded query parameter, where %3D stands for
        // "=".
        assertEquals(1, ((List<?>) TestServer.json(get(manager, "/json/xapi/entity/request?search=quantity%3D77"))).size());
        // The legacy create also answers 500 when the required title is missing.
        assertEquals(500, post(manager, "/json/xapi/entity/request/create", "{\"quantity\":1}").getStatus());

        // The mobile API wraps its answers in a status and contents.
        Map<String, Object> mobile = TestServer.object(post(manager, "/json/m/v1/entity/request/create",
                "{\"code\":\"M-1\",\"title\":\"Mobile\",\"shortName\":\"M-1\",\"assignee\":" + managerId + "}"));
        assertEquals("SUCCESS", mobile.get("status"));
        Map<?, ?> contents = (Map<?, ?>) TestServer.object(get(manager, "/json/m/v1/entity/request/M-1")).get("contents");
        // The lookup field comes back as the id, "$>$>$" and the user's fullname.
        assertEquals(managerId + "$>$>$Manager", contents.get("assignee"));
        // A mobile update without updatedtime is refused with 400.
        assertEquals(400, post(manager, "/json/m/v1/entity/request/M-1/update", "{\"quantity\":8}").getStatus());
        // Sending the updatedtime read above lets the change through; the answer's contents show
        // quantity 8.
        Map<String, Object> updated = TestServer.object(post(manager, "/json/m/v1/entity/request/M-1/update",
                "{\"quantity\":8,\"updatedtime\":" + contents.get("updatedtime") + "}"));
        assertEquals(8, ((Map<?, ?>) updated.get("contents")).get("quantity"));
        // The time as first read is stale now: the record was changed since.
        MockHttpResponse stale = post(manager, "/json/m/v1/entity/request/M-1/update",
                "{\"quantity\":9,\"updatedtime\":" + contents.get("updatedtime") + "}");
        // No HTTP status is asserted here. The failure shows in the status field, and the message
        // names the user who made the change.
        assertEquals("ERROR", TestServer.object(stale).get("status"));
        assertTrue(stale.getContentAsString().contains("Запись изменена пользователем Manager"));
        // The mobile API also reports a missing title through its status field.
        MockHttpResponse missingTitle = post(manager, "/json/m/v1/entity/request/create", "{\"quantity\":2}");
        assertEquals("ERROR", TestServer.object(missingTitle).get("status"));
        assertTrue(missingTitle.getContentAsString().contains("Поле 'Title' является обязательным для заполнения."));
    }

    @Test
    public void legacySearchReadsQuotedTextAsAValue() throws Exception {
        // The create answer is the new id as text.
        String id = post(manager, "/json/xapi/entity/request/create", "{\"code\":\"L-2\",\"title\":\"Moscow->Kazan\"}").getContentAsString();
        // The quoted title is a value, though it reads like a join chain.
        MockHttpResponse search = get(manager, "/json/xapi/entity/request?search="
                + URLEncoder.encode("title = 'Moscow->Kazan' and quantity is null", StandardCharsets.UTF_8));
        // The search must parse, with the quoted "->" taken as part of a value and not read as a
        // join.
        assertEquals(200, search.getStatus());
        // Each list element is itself a JSON string, so it is parsed again to read requestid.
        List<?> found = (List<?>) TestServer.json(search);
        assertEquals(1, found.size());
        assertEquals(id, String.valueOf(TestServer.JSON.readValue((String) found.get(0), Map.class).get("requestid")));
    }

    @Test
    public void legacyUpdateChangesTheRowOfItsPath() throws Exception {
        // The PUT body has no requestid, so the id in the path chooses the row.
        String id = post(manager, "/json/xapi/entity/request/create", "{\"code\":\"L-3\",\"title\":\"Row\",\"quantity\":5}").getContentAsString();
        assertEquals(id, TestServer.request("PUT", "/json/xapi/entity/request/row/" + id, manager,
                "{\"code\":\"L-3\",\"title\":\"Row (edited)\",\"quantity\":6}").getContentAsString());
        Map<?, ?> row = TestServer.JSON.readValue(get(manager, "/json/xapi/entity/request/rows/" + id).getContentAsString(), Map.class);
        // Title and quantity both changed; they are checked together as one string.
        assertEquals("Row (edited) 6", row.get("title") + " " + row.get("quantity"));
    }

    @Test
    public void accessComesFromAccessMapRows() throws Exception {
        // The clerk is in no group with a row for entity types: the code's 403, with its message.
        MockHttpResponse denied = post(clerk, "/json/v2/xapi/entity/entitytype/create",
                "{\"tableName\":\"other\",\"dsType\":\"table\",\"baseEntityTypeId\":26}");
        // 403 for the clerk, whose group has no access row for entity types; the message cites
        // table 1.
        assertEquals(403, denied.getStatus());
        assertTrue(denied.getContentAsString().contains("Нет прав на создание записей в таблице 1"));
        // Reading a record of a type he may not select gives 404, not 403.
        assertEquals(404, get(clerk, "/json/v2/xapi/entity/entitytype/" + requestTypeId).getStatus());
        // A row for the clerk himself, given by his id and kept by his short name, lets him read entity types.
        Map<String, Object> row = TestServer.object(created(post(manager, "/json/v2/xapi/entity/entityaccessmap/create",
                "{\"entityTypeId\":1,\"entityName\":\"User\",\"entityId\":" + clerkId + ",\"canSelect\":1}")));
        // The created row keeps the user's short name in entitysn and answers entityid as null;
        // the SQL check compares entitysn with ipuser.
        assertNull(row.get("entityid"));
        assertEquals(TestServer.value("SELECT short_name FROM system.ipuser WHERE user_id = ?", clerkId), row.get("entitysn"));
        // canSelect alone now lets the clerk read the type's record.
        assertEquals("request", TestServer.object(get(clerk, "/json/v2/xapi/entity/entitytype/" + requestTypeId)).get("tablename"));
        // Create stays refused, because only canSelect was granted.
        assertEquals(403, post(clerk, "/json/v2/xapi/entity/entitytype/create", "{\"tableName\":\"other\"}").getStatus());
        // Activation gave all users full access to the new type.
        assertEquals(201, post(clerk, "/json/v2/xapi/entity/request/create", "{\"code\":\"C-1\",\"title\":\"By the clerk\"}").getStatus());
        // The bootstrap admin's rows cover the system types.
        assertEquals("admin", TestServer.object(TestServer.get("/json/v2/xapi/entity/user/sn/admin")).get("loginname"));
    }

    @Test
    public void recordsDeletedThroughEachApiAndAFieldDeactivated() throws Exception {
        // Four records, so that each API's delete path removes one.
        for (String code : new String[]{"D-1", "D-2", "D-3", "D-4"}) {
            created(post(manager, "/json/v2/xapi/entity/request/create", "{\"code\":\"" + code + "\",\"title\":\"To delete\","
                    + "\"shortName\":\"" + code + "\"}"));
        }
        // Ids are read straight from the main table by short name.
        Object first = TestServer.value("SELECT request_id FROM demo.request_b0 WHERE short_name = 'D-1'");
        Object third = TestServer.value("SELECT request_id FROM demo.request_b0 WHERE short_name = 'D-3'");
        // Deletes go through v2 by id, v2 by short name, legacy by id and mobile by short name;
        // the mobile answer reports SUCCESS in its status field.
        assertEquals(200, post(manager, "/json/v2/xapi/entity/request/" + first + "/delete", "{}").getStatus());
        assertEquals(200, post(manager, "/json/v2/xapi/entity/request/sn/D-2/delete", "{}").getStatus());
        assertEquals(200, post(manager, "/json/xapi/entity/request/delete/" + third, "{}").getStatus());
        assertEquals("SUCCESS", TestServer.object(post(manager, "/json/m/v1/entity/request/D-4/delete", "{}")).get("status"));
        // No rows remain in the main table, so these deletes remove the rows themselves.
        assertEquals(0L, TestServer.value("SELECT count(*) FROM demo.request_b0 WHERE short_name LIKE 'D-%'"));
        assertEquals(404, get(manager, "/json/v2/xapi/entity/request/sn/D-2").getStatus());

        // A field is deleted only once deactivated; deactivated, it leaves the records, and comes back with its values.
        created(post(manager, "/json/v2/xapi/entity/request/create", "{\"code\":\"F-1\",\"title\":\"Flag\",\"urgent\":true,"
                + "\"shortName\":\"F-1\"}"));
        // The urgent field's id, used by the field endpoints below.
        Object urgent = TestServer.value("SELECT entityfield_id FROM system.ipentityfield WHERE entitytype_id = ? AND field_name = 'urgent'",
                requestTypeId);
        // Deleting an active field fails, with a message asking for it to be deactivated first.
        assertTrue(post(manager, "/json/v2/xapi/entity/entityfield/" + urgent + "/delete", "{}").getContentAsString()
                .contains("Перед удалением поля необходимо его деактивировать."));
        assertEquals(200, post(manager, "/json/v2/xapi/entity/entityfield/" + urgent + "/update", "{\"isActive\":0}").getStatus());
        // Once deactivated, the field disappears from the record's answer.
        assertTrue(!TestServer.object(get(manager, "/json/v2/xapi/entity/request/sn/F-1")).containsKey("urgent"));
        assertEquals(200, post(manager, "/json/v2/xapi/entity/entityfield/" + urgent + "/update", "{\"isActive\":1}").getStatus());
        // Once reactivated, F-1's stored true comes back, so the column kept its value meanwhile.
        assertEquals(true, TestServer.object(get(manager, "/json/v2/xapi/entity/request/sn/F-1")).get("urgent"));

        // Deleted once deactivated: its row goes, and its values are cleared from its pooled column.
        Map<String, Object> obsolete = TestServer.object(created(post(manager, "/json/v2/xapi/entity/entityfield/create",
                "{\"entityTypeId\":" + requestTypeId + ",\"fieldName\":\"obsolete\",\"fieldFormatId\":1}")));
        // The new field with format 1 gets a pooled column, named in the create answer's
        // sqlfieldname, and F-1 stores 7 in it.
        assertEquals(7, TestServer.object(post(manager, "/json/v2/xapi/entity/request/sn/F-1/update", "{\"obsolete\":7}")).get("obsolete"));
        assertEquals(200, post(manager, "/json/v2/xapi/entity/entityfield/" + obsolete.get("entityfieldid") + "/update", "{\"isActive\":0}").getStatus());
        assertEquals(200, post(manager, "/json/v2/xapi/entity/entityfield/" + obsolete.get("entityfieldid") + "/delete", "{}").getStatus());
        assertEquals(0L, TestServer.value("SELECT count(*) FROM system.ipentityfield WHERE entitytype_id = ? AND field_name = 'obsolete'",
                requestTypeId));
        // count(column) counts non-null values. 0 means F-1's 7 was cleared, while the column
        // still exists for the query to run.
        assertEquals(0L, TestServer.value("SELECT count(" + obsolete.get("sqlfieldname") + ") FROM demo.request_b1"));
    }

    @Test
    public void recordsDeletedByAQueryWithABoundValue() throws Exception {
        // Q-1, Q-2 and Q-3 with quantities 101, 102 and 103.
        for (int i = 1; i <= 3; i++) {
            created(post(manager, "/json/v2/xapi/entity/request/create", "{\"code\":\"Q-" + i + "\",\"title\":\"Bound\",\"quantity\":" + (100 + i) + "}"));
        }
        // The request's fields lie in two tables: the keys of the rows to delete are selected first, with the bound value.
        assertEquals(200, TestServer.request("POST", "/json/cluster/exec/java", null, TestServer.JSON.writeValueAsString(Map.of("code",
                "ru.ip.server.security.SessionContextHolder.setSystemContext(" + workspaceId + "); java.util.Map bindings = new java.util.HashMap();"
                        + " bindings.put(\"least\", 102); BatchWriteUtils.deleteRecordsByQuery(\"request\", \"quantity >= :least\", bindings);"))).getStatus());
        // The script ran with no session token, set the system context of the workspace and
        // deleted by quantity >= :least with least bound to 102. Q-2 and Q-3 went, and only Q-1
        // remains.
        assertEquals("Q-1", TestServer.value("SELECT string_agg(string_0, ',') FROM demo.request_b0 WHERE string_0 LIKE 'Q-%'"));
    }

    /**
     * Creates one field of the request type as the manager; more is raw JSON appended after
     * fieldFormatId.
     */
    private static void field(String name, int fieldFormatId, String more) throws Exception {
        created(post(manager, "/json/v2/xapi/entity/entityfield/create", "{\"entityTypeId\":" + requestTypeId
                + ",\"fieldName\":\"" + name + "\",\"fieldFormatId\":" + fieldFormatId + more + "}"));
    }

    /**
     * Reads the key field of a JSON answer; numeric ids arrive as Integer.
     */
    private static int id(MockHttpResponse response, String keyField) throws Exception {
        return (Integer) TestServer.object(response).get(keyField);
    }

    /**
     * Sends with the given session token. get sends no body.
     */
    private static MockHttpResponse post(String token, String path, String body) throws Exception {
        return TestServer.request("POST", path, token, body);
    }

    private static MockHttpResponse get(String token, String path) throws Exception {
        return TestServer.request("GET", path, token, null);
    }
}
