/*
 * Exercises the server's display endpoints on a schema that the class setup builds through the
 * same endpoints: a request type with five records, and a task type whose three tasks point at
 * requests 1 and 2. Every test shares that one database and the static ids set in setup. Each test
 * therefore creates its displays, fields and settings under view names that no other test uses.
 * Calls go as the manager through the private post and get, unless a test passes another session
 * or acts as the administrator through TestServer's own post.
 */
package ru.ip.server.presentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static ru.ip.server.security.TestServer.created;
import static ru.ip.server.security.TestServer.ok;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.jboss.resteasy.mock.MockHttpResponse;
import org.junit.BeforeClass;
import org.junit.Test;

import ru.ip.server.security.TestServer;

/**
 * The UI's displays over an entity type made through the endpoints ("request", its child "task") and over system
 * types: metadata, lists, sub-views, single records, records through a display, bulk actions, per-user settings and
 * favourites, dashboards, news feeds, the form designer and the account page. Every display but the two that activation
 * makes is defined through the endpoints, as a workspace's administrator (the manager) does.
 */
public class DisplaysTest {

    /**
     * These are set once by the class setup and read by every test.
     */
    private static int workspaceId;
    private static int managerId;
    /**
     * Session tokens: the manager joins access group 2 and the clerk joins no group, which the
     * BY_MAP display check relies on.
     */
    private static String manager;
    private static String clerk;
    private static int requestTypeId;
    private static int listId;
    /**
     * The ids of the list and details displays that activating the request type creates, read back
     * by their view names.
     */
    private static int detailsId;

    @BeforeClass
    public static void defineRequestsAndTasks() throws Exception {
        TestServer.start("ipserver_displays");
        // The workspace must exist before any user, since user() creates users in it.
        workspaceId = id(created(TestServer.post("/json/v2/xapi/entity/workspace/create",
                "{\"shortName\":\"demo\",\"displayName\":\"Demo\",\"isActive\":1,\"deploymentStatus\":\"AVAILABLE\"}")), "workspaceid");
        managerId = user("manager");
        // Only the manager joins access group 2. The clerk's session exists only to be refused.
        created(TestServer.post("/json/v2/xapi/entity/accessgroupuser/create", "{\"accessGroupId\":2,\"userId\":" + managerId + "}"));
        manager = TestServer.grantedSession(managerId);
        clerk = TestServer.grantedSession(user("clerk"));

        // Field format 5 is the one the metadata test reads back as STRING. Extra field properties
        // such as isIndexed go in through the last argument.
        requestTypeId = entityType("request");
        field(requestTypeId, "code", 5, ",\"isIndexed\":1");
        field(requestTypeId, "title", 5, ",\"isRequired\":1");
        field(requestTypeId, "quantity", 1, "");
        field(requestTypeId, "amount", 2, "");
        field(requestTypeId, "urgent", 3, "");
        activate(requestTypeId);
        // Request i has code R-i, quantity i and amount 1.5·i, and it is urgent when i is even.
        // The urgent R-2 and R-4 sum to 3.0 + 6.0 = 9.0, the others to 1.5 + 4.5 + 7.5 = 13.5, and
        // all five to 22.5.
        for (int i = 1; i <= 5; i++) {
            created(post("/json/v2/xapi/entity/request/create", "{\"code\":\"R-" + i + "\",\"shortName\":\"R-" + i
                    + "\",\"title\":\"Request " + i + "\",\"quantity\":" + i + ",\"amount\":" + (i * 1.5) + ",\"urgent\":" + (i % 2 == 0) + "}"));
        }
        // Activating the type created the list display 'request' and the details display
        // 'request_details'.
        listId = ((Number) TestServer.value("SELECT displaysettings_id FROM system.display_b0 WHERE view_name = 'request'")).intValue();
        detailsId = ((Number) TestServer.value("SELECT displaysettings_id FROM system.display_b0 WHERE view_name = 'request_details'")).intValue();

        int taskTypeId = entityType("task");
        // The task's request field uses the lookup format made for the request type, found by its
        // lookup_entity.
        field(taskTypeId, "request", (Integer) TestServer.value("SELECT field_format_id FROM system.ipfieldformat WHERE lookup_entity = 'request'"), "");
        field(taskTypeId, "subject", 5, "");
        activate(taskTypeId);
        // 'Call back' and 'Send offer' belong to request 1 and 'Visit' to request 2, as the
        // sub-view and collapsed-field tests expect.
        created(post("/json/v2/xapi/entity/task/create", "{\"request\":1,\"subject\":\"Call back\"}"));
        created(post("/json/v2/xapi/entity/task/create", "{\"request\":1,\"subject\":\"Send offer\"}"));
        created(post("/json/v2/xapi/entity/task/create", "{\"request\":2,\"subject\":\"Visit\"}"));
        // The class library of the new workspace, which the code of field formats is checked against.
        assertEquals(200, TestServer.request("GET", "/json/cluster/classlibrary/compile", null, null).getStatus());
    }

    @Test
    public void metadataOfDisplaysTablesAndFormats() throws Exception {
        Map<String, Object> list = ok(get("/json/v2/meta/display/" + listId));
        assertEquals("LIST", list.get("displayType"));
        assertEquals("request", ((Map<?, ?>) list.get("entity")).get("tableName"));
        // The simple metadata mode addresses a display by its view name rather than its id.
        assertEquals("SIMPLE", ok(post("/json/v2/meta/display/request_details/simple", "{}")).get("metadataMode"));
        // The system types: their metadata, and the display of displays that the bootstrap holds.
        Map<String, Object> users = ok(get("/json/v2/meta/entity/user"));
        assertEquals("userid", users.get("keyFieldName"));
        assertTrue(((Map<?, ?>) users.get("fields")).containsKey("loginname"));
        // Asking for several types at once answers a map keyed by table name. Sorting the keys
        // keeps the comparison free of map order.
        assertEquals(List.of("request", "user"), ok(post("/json/v2/meta/entity", "[\"request\",\"user\"]")).keySet().stream().sorted().collect(Collectors.toList()));
        assertEquals("display", ((Map<?, ?>) ok(get("/json/v2/meta/display/display")).get("entity")).get("tableName"));
        assertEquals("STRING", ok(get("/json/v2/meta/fieldformat/5")).get("shortName"));

        // A display that opens the tasks of a request from its list: its relation and the field it fills.
        int relation = id(created(post("/json/v2/xapi/entity/displayrelation/create", "{\"parentDisplaySettingsId\":" + listId
                + ",\"dependDisplaySettingsId\":\"" + TestServer.value("SELECT displaysettings_id FROM system.display_b0 WHERE view_name = 'task'")
                + "\",\"parentField\":\"requestid\"}")), "displaysettingsrelationid");
        created(post("/json/v2/xapi/entity/displayrelationentry/create", "{\"displaySettingsRelationId\":" + relation
                + ",\"parentField\":\"requestid\",\"dependField\":\"request\",\"dependFieldCalculationType\":\"PARENT_FIELD\"}"));
        // The relation made above is the only one on the request list, so it is the first related
        // display.
        Map<?, ?> related = (Map<?, ?>) ((List<?>) ok(get("/json/v2/meta/display/" + listId)).get("relatedDisplays")).get(0);
        assertEquals("task", related.get("relatedDisplayName"));
        assertEquals("request", ((Map<?, ?>) ((List<?>) related.get("fieldsMapping")).get(0)).get("dependFieldName"));

        MockHttpResponse unknown = get("/json/v2/meta/display/99");
        assertEquals(404, unknown.getStatus());
        assertTrue(unknown.getContentAsString().contains("Настройки отображения 99 не найдены"));
    }

    @Test
    public void renamedDisplayGetsAFreeViewNameInSystemCase() throws Exception {
        // The display is first made as request_renamed, a name that nothing else uses.
        int renamed = display("request_renamed", "TILES", "");
        // The new name differs from 'request_details' only in case and is still refused; the error
        // quotes the name in lower case.
        MockHttpResponse taken = post("/json/v2/xapi/entity/display/" + renamed + "/update", "{\"viewName\":\"Request_Details\"}");
        assertTrue(taken.getContentAsString().contains("Настройка отображения с именем 'request_details' уже существует"));
        // A cleared name takes the default of the table and the view type.
        assertEquals(200, post("/json/v2/xapi/entity/display/" + renamed + "/update", "{\"viewName\":\"\"}").getStatus());
        // The default joins the table name to the lower-cased view type: request and TILES give
        // request_tiles.
        assertEquals("request_tiles", TestServer.value("SELECT view_name FROM system.display_b0 WHERE displaysettings_id = ?", renamed));
    }

    @Test
    public void listsPagedFilteredSearchedGroupedAndCharted() throws Exception {
        // Ordered by quantity descending, the first page of two holds R-5 and R-4, while total
        // still counts all five records.
        Map<String, Object> page = ok(post("/json/v2/view/" + listId,
                "{\"paging\":{\"startRow\":0,\"count\":2,\"orderBy\":[{\"fieldName\":\"quantity\",\"direction\":\"desc\"}]}}"));
        assertEquals(List.of("R-5", "R-4"), values(page, "code"));
        assertEquals(5, page.get("total"));
        // Addressing the list by its view name instead of its id reaches the same records; the eq
        // filter keeps quantity 3 only.
        assertEquals(List.of("R-3"), values(ok(post("/json/v2/view/request",
                "{\"filter\":{\"field\":\"quantity\",\"operator\":\"eq\",\"value\":3}}")), "code"));

        // A display whose filter takes its search field's value.
        searchedByMinQuantity("request_search", "LIST", "");
        // minquantity 4 makes the filter quantity >= 4, which leaves R-4 and R-5.
        assertEquals(List.of("R-4", "R-5"), values(ok(post("/json/v2/view/request_search", "{\"searchFields\":{\"minquantity\":4}}")), "code"));

        // Grouped by urgency, the urgent group first, with the sum of the amounts of each group.
        int grouped = display("request_grouped", "LIST", ",\"groupByFields\":[\"urgent\"]");
        // The aggregation adds up the amounts in each group, with an overall result as well.
        created(post("/json/v2/xapi/entity/displaylistaggregation/create", "{\"displaySettingsId\":" + grouped
                + ",\"fieldName\":\"amount\",\"aggregateFunction\":\"sum\",\"showoverallresult\":1}"));
        // orderByValues 1,0 puts the urgent group (1) before the non-urgent group (0).
        created(post("/json/v2/xapi/entity/sys_displaylistgrouping/create", "{\"displayId\":" + grouped
                + ",\"fieldName\":\"urgent\",\"orderByField\":\"urgent\",\"orderDirection\":\"VALUES\",\"orderByValues\":\"1,0\"}"));
        Map<String, Object> groups = ok(post("/json/v2/view/request_grouped",
                "{\"paging\":{\"startRow\":0,\"count\":20,\"grouping\":{\"state\":\"COLLAPSED_ALL\",\"groups\":[{\"fieldName\":\"urgent\"}]}}}"));
        // With COLLAPSED_ALL the contents are group placeholder rows, one for urgent and one for
        // non-urgent, rather than the records themselves.
        assertEquals(2, groups.get("totalGroups"));
        Map<?, ?> urgent = (Map<?, ?>) ((List<?>) groups.get("contents")).get(0);
        // Placeholder values sit under prefixed keys: the urgent group has size 2 (R-2, R-4) and
        // amount sum 9.0.
        assertEquals(List.of(1, 2, 9.0, true), List.of(urgent.get("urgent"), urgent.get("_$_group_size$$urgent"),
                urgent.get("_$_group_sum$$amount$$urgent"), urgent.get("_$_is_group_placeholder")));

        // A chart: the sum of the amounts by urgency.
        display("request_chart", "BAR_CHART", ",\"groupByField\":\"urgent\",\"aggregateFunction\":\"sum\",\"aggregateFunctionArgumentField\":\"amount\"");
        // Each chart row pairs a group with its aggregate; the urgent group 1 sums to 9.0.
        assertTrue(((List<?>) ok(post("/json/v2/view/request_chart", "{}")).get("contents"))
                .contains(Map.of("group_name", 1, "group_value", 9.0)));

        // A list of a system type, and a display of access type BY_MAP that only the administrators see.
        created(post("/json/v2/xapi/entity/display/create", "{\"entityTypeId\":3,\"displayType\":\"LIST\",\"viewName\":\"users\",\"displayName\":\"Users\"}"));
        // The users list holds the seeded admin and the manager made in setup.
        assertTrue(values(ok(post("/json/v2/view/users", "{}")), "loginname").containsAll(List.of("admin", "manager")));
        // With access type BY_MAP, only the groups named in the access map can open the display.
        int byMap = display("request_admins", "LIST", ",\"accessType\":\"BY_MAP\"");
        created(post("/json/v2/xapi/entity/displayaccessmap/create", "{\"displayId\":" + byMap
                + ",\"accessObject\":\"AccessGroup\",\"accessObjectSn\":\"ADMINISTRATORS\"}"));
        // The manager passes the ADMINISTRATORS map; the clerk, who is in no group, gets 403.
        assertEquals(200, post("/json/v2/view/request_admins", "{}").getStatus());
        MockHttpResponse denied = TestServer.request("POST", "/json/v2/view/request_admins", clerk, "{}");
        assertEquals(403, denied.getStatus());
        assertTrue(denied.getContentAsString().contains("У вас нет прав на просмотр экрана"));
    }

    @Test
    public void chartGroupsOnlyTheRowsOfItsFilterAndSearchField() throws Exception {
        // The search field's filter is combined with the filter of the call.
        searchedByMinQuantity("request_pie", "PIE_CHART", ",\"groupByField\":\"urgent\",\"aggregateFunction\":\"sum\","
                + "\"aggregateFunctionArgumentField\":\"amount\"");
        // Requests 3 and 4 only: at least 3, less than 5.
        assertEquals(Set.of(Map.of("group_name", 0, "group_value", 4.5), Map.of("group_name", 1, "group_value", 6.0)),
                Set.copyOf((List<?>) ok(post("/json/v2/view/request_pie", "{\"searchFields\":{\"minquantity\":3},"
                        + "\"filter\":{\"field\":\"quantity\",\"operator\":\"lt\",\"value\":5}}")).get("contents")));
    }

    @Test
    public void everyViewTypeServedByItsDataService() throws Exception {
        // Every type in the loop shares this one settings string, which names a field for each
        // role any of these view types may read.
        String settings = ",\"groupByField\":\"urgent\",\"aggregateFunction\":\"sum\",\"aggregateFunctionArgumentField\":\"amount\","
                + "\"seriesField\":\"urgent\",\"seriesColorField\":\"code\",\"xValueField\":\"quantity\",\"yValueField\":\"amount\","
                + "\"groupNumberField\":\"quantity\",\"graphTypeField\":\"code\",\"yAxisField\":\"code\",\"titleField\":\"title\",\"valueField\":\"amount\",\"latitudeField\":\"amount\","
                + "\"longitudeField\":\"amount\",\"hierarchyField\":\"parentrequest\"";
        // parentrequest, a lookup on requests, is the hierarchyField that the tree list is given.
        field(requestTypeId, "parentrequest", (Integer) TestServer.value("SELECT field_format_id FROM system.ipfieldformat WHERE lookup_entity = 'request'"), "");
        for (String type : List.of("SIMPLE_LIST", "MOBILE_LIST", "TREE_LIST", "PIE_CHART", "DONUT_CHART", "STACKED_BAR_CHART",
                "STACKED_HORIZONTAL_BAR_CHART", "MULTI_PLOT", "PIVOT_TABLE", "GEO_MAP", "TILES", "PROGRESS_BAR_ABS", "PROGRESS_BAR_PCT",
                "GAUGE_CHART", "GLOBAL_SEARCH", "IFRAME")) {
            // Each display is named view_ followed by its type in lower case, so the names never
            // collide with other tests.
            display("view_" + type.toLowerCase(), type, settings);
            // Each view type is only checked to answer without error.
            ok(post("/json/v2/view/view_" + type.toLowerCase(), "{}"));
        }
        display("view_card", "CARD", settings);
        // The sum of the amounts, as the whole number the card shows.
        assertEquals(List.of(22), values(ok(post("/json/v2/view/view_card", "{}")), "card_value"));
        // A card list shows the records' headers; a custom view, what the code of its filterQuery makes of the search fields.
        field(requestTypeId, "header", 5, "");
        // The header field is added after the records exist, so R-1 is given a header by short
        // name before the card list reads it.
        assertEquals(200, post("/json/v2/xapi/entity/request/sn/R-1/update", "{\"header\":\"Head 1\"}").getStatus());
        display("view_card_list", "CARD_LIST", "");
        assertTrue(values(ok(post("/json/v2/view/view_card_list", "{}")), "header").contains("Head 1"));
        // Here filterQuery is Java code over searchFields, and the map it returns becomes the
        // contents.
        display("view_custom", "CUSTOM", ",\"filterQuery\":\"java.util.Collections.singletonMap(\\\"greeting\\\", \\\"hi \\\" + searchFields.get(\\\"who\\\"))\"");
        assertEquals("hi Ann", ((Map<?, ?>) ok(post("/json/v2/view/view_custom", "{\"searchFields\":{\"who\":\"Ann\"}}")).get("contents")).get("greeting"));
        // A catalog: its items, and the record its first item names, opened in that record's details display.
        int item = entityType("catalogitem");
        for (String name : List.of("icon", "title", "tableName")) {
            field(item, name, 5, "");
        }
        field(item, "orderBy", 1, "");
        activate(item);
        created(post("/json/v2/xapi/entity/catalogitem/create", "{\"icon\":\"star\",\"title\":\"Second\",\"tableName\":\"request\",\"shortName\":\"R-2\",\"orderBy\":1}"));
        created(post("/json/v2/xapi/entity/display/create", "{\"entityTypeId\":" + item + ",\"displayType\":\"CATALOG\",\"viewName\":\"catalog\",\"displayName\":\"Catalog\"}"));
        Map<String, Object> catalog = ok(post("/json/v2/view/catalog", "{}"));
        // The single item is the current one, and its tableName and shortName open R-2, which
        // detailsResponse carries.
        assertEquals(1, catalog.get("currentCatalogItem"));
        assertEquals("R-2", ((Map<?, ?>) ((Map<?, ?>) ((Map<?, ?>) catalog.get("detailsResponse")).get("entity")).get("contents")).get("code"));
        // A single-record display has no list to serve.
        MockHttpResponse details = post("/json/v2/view/request_details", "{}");
        // A DETAILS display sent to the list endpoint is refused with a message naming the type.
        assertTrue(details.getContentAsString().contains("Тип отображения DETAILS не поддерживается сервером приложений."));
    }

    @Test
    public void newsFeedShowsPublicationsAndChangesOfTheTypesItFollows() throws Exception {
        int feed = id(created(post("/json/v2/xapi/entity/newsfeed/create", "{\"displayName\":\"Demo news\",\"daysAgoNumber\":7,"
                + "\"publicationColorCode\":\"green\",\"updateColorCode\":\"blue\"}")), "newsfeedid");
        // The feed follows the title field of the request type.
        created(post("/json/v2/xapi/entity/newsfeedsettings/create", "{\"newsFeedId\":" + feed + ",\"entityTypeId\":" + requestTypeId
                + ",\"fieldNames\":[\"title\"]}"));
        created(post("/json/v2/xapi/entity/display/create", "{\"entityTypeId\":341,\"displayType\":\"NEWS_FEED\",\"viewName\":\"news\","
                + "\"displayName\":\"News\",\"newsFeedId\":" + feed + "}"));
        int publication = id(created(post("/json/v2/xapi/entity/publication/create", "{\"displayName\":\"Office closed\","
                + "\"description\":\"On Friday\",\"expirationTime\":\"2099-01-01T00:00:00\"}")), "publicationid");
        // The requests' titles are audited: a changed title is news of the feed.
        assertEquals(200, post("/json/v2/xapi/entity/entitytype/" + requestTypeId + "/update", "{\"isAuditOn\":1}").getStatus());
        // The type and its title field are both set to audit before the title change, so the
        // change becomes news.
        assertEquals(200, post("/json/v2/xapi/entity/entityfield/" + TestServer.value("SELECT entityfield_id FROM system.ipentityfield "
                + "WHERE entitytype_id = ? AND field_name = 'title'", requestTypeId) + "/update", "{\"isAuditOn\":1}").getStatus());
        // Renaming R-1 from 'Request 1' to 'Request one' is the change the feed should show.
        assertEquals(200, post("/json/v2/xapi/entity/request/sn/R-1/update", "{\"title\":\"Request one\"}").getStatus());

        // Newest first, in the feed's colours, each opening its record's type in that type's list.
        List<String> news = ((List<?>) ok(post("/json/v2/view/news", "{}")).get("contents")).stream().map(item -> (Map<?, ?>) item)
                .map(item -> item.get("newsType") + " " + item.get("body") + " " + item.get("colorCode") + " " + item.get("createdByName")
                        + " " + item.get("relatedEntityId") + " " + item.get("relatedDisplayId")).collect(Collectors.toList());
        // The update was made after the publication, so it comes first. Each item points to its
        // own display: the request list for the update and the publication display for the
        // publication.
        assertEquals(List.of("UPDATE Поле 'Title' изменено: было 'Request 1', стало 'Request one' blue manager 1 " + listId,
                "PUBLICATION Office closed<br/><br/>On Friday green manager " + publication + " "
                        + TestServer.value("SELECT displaysettings_id FROM system.display_b0 WHERE view_name = 'publication'")), news);

        created(post("/json/v2/xapi/entity/display/create", "{\"entityTypeId\":341,\"displayType\":\"NEWS_FEED\",\"viewName\":\"no_news\","
                + "\"displayName\":\"No feed\"}"));
        // A NEWS_FEED display created without newsFeedId is refused with an error naming the
        // display.
        assertTrue(post("/json/v2/view/no_news", "{}").getContentAsString().contains("newsFeedId не определен для displayId="));
    }

    @Test
    public void subViewShowsOnlyTheParentsChildren() throws Exception {
        // lookupQuery is a Java expression on the parent record: for requestid 1 it builds the
        // condition request = 1.
        int tasks = id(created(post("/json/v2/xapi/entity/fieldformat/create", "{\"displayName\":\"Tasks\",\"widgetType\":\"subgrid\","
                + "\"lookupViewName\":\"task\",\"lookupQuery\":\"\\\"request = \\\" + record.get(\\\"requestid\\\")\"}")), "fieldformatid");
        // The subview and subgrid paths both filter tasks by the requestid passed in parentFields.
        assertEquals(List.of("Call back", "Send offer"), values(ok(post("/json/v2/view/subview/task/fieldformat/" + tasks,
                "{\"parentTableName\":\"request\",\"parentFields\":{\"requestid\":1}}")), "subject"));
        assertEquals(List.of("Visit"), values(ok(post("/json/v2/view/subgrid/task/fieldformat/" + tasks,
                "{\"parentTableName\":\"request\",\"parentFields\":{\"requestid\":2}}")), "subject"));
    }

    @Test
    public void oneRecordByIdShortNameOrFilterAndItsDetailsForm() throws Exception {
        // A row fetched through the list display carries the details display's metadata and names
        // the list as its origin.
        Map<String, Object> byId = ok(post("/json/v2/view/request/row/1", "{}"));
        assertEquals("R-1", ((Map<?, ?>) byId.get("contents")).get("code"));
        assertEquals(detailsId, ((Map<?, ?>) byId.get("metadata")).get("displayId"));
        assertEquals(listId, byId.get("originDisplayId"));
        // R-2 is taken as a short name and resolves to requestid 2.
        assertEquals(2, ((Map<?, ?>) ok(post("/json/v2/view/request/row/R-2", "{}")).get("contents")).get("requestid"));
        assertEquals(3, ((Map<?, ?>) ok(post("/json/v2/view/request/row_by_filter",
                "{\"filter\":{\"field\":\"code\",\"operator\":\"eq\",\"value\":\"R-3\"}}")).get("contents")).get("requestid"));
        // The details endpoint takes the key inside fields and answers with the details display's
        // metadata.
        assertEquals(detailsId, ((Map<?, ?>) ok(post("/json/v2/view/request/details", "{\"fields\":{\"requestid\":4}}")).get("metadata")).get("displayId"));

        MockHttpResponse unknown = post("/json/v2/view/request/row/99", "{}");
        assertEquals(404, unknown.getStatus());
        assertTrue(unknown.getContentAsString().contains("Запись 99 не найдена в таблице request"));
    }

    @Test
    public void recordInitializedCreatedUpdatedAndDeletedThroughADisplay() throws Exception {
        // A NEW init gives an unsaved record: it has no key yet, and its workspace is set to the
        // caller's workspace.
        Map<?, ?> fresh = (Map<?, ?>) ok(post("/json/v2/view/request/init", "{\"initType\":\"NEW\"}")).get("contents");
        assertNull(fresh.get("requestid"));
        assertEquals(workspaceId, fresh.get("workspaceid"));

        // The answer's message carries the new record's id, which the next lines use.
        Map<String, Object> made = ok(post("/json/v2/view/request_details/create", "{\"fields\":{\"code\":\"D-1\",\"title\":\"Through a display\"}}"));
        int id = (Integer) ((Map<?, ?>) made.get("contents")).get("requestid");
        assertTrue(made.toString().contains("создана (ID=" + id + ")"));
        // Leaving out the required title makes the create fail with 500 and the required-field
        // message.
        MockHttpResponse untitled = post("/json/v2/view/request_details/create", "{\"fields\":{\"code\":\"D-2\"}}");
        assertEquals(500, untitled.getStatus());
        assertTrue(untitled.getContentAsString().contains("Поле 'Title' является обязательным для заполнения."));

        Map<String, Object> updated = ok(post("/json/v2/view/request_details/update", "{\"fields\":{\"requestid\":" + id + ",\"quantity\":12}}"));
        assertEquals(12, ((Map<?, ?>) updated.get("contents")).get("quantity"));
        // affectedRecords names the changed record by its type id and entity id.
        assertEquals(List.of(Map.of("entityTypeId", requestTypeId, "entityId", id)), ((Map<?, ?>) updated.get("userContext")).get("affectedRecords"));
        ok(post("/json/v2/view/request_details/delete", "{\"fields\":{\"requestid\":" + id + "}}"));
        // After the delete, the plain entity endpoint no longer finds the record.
        assertEquals(404, get("/json/v2/xapi/entity/request/" + id).getStatus());
    }

    @Test
    public void bulkActionsOnSelectedRowsAndACollapsedField() throws Exception {
        // A button whose rule gives each selected row the fields sent with them.
        int rule = id(created(post("/json/v2/xapi/entity/rule/create", "{\"shortName\":\"bulk_update\",\"displayName\":\"Bulk update\","
                + "\"ruleType\":\"code\",\"isUI\":0,\"ifCondition\":\"true\",\"script\":\"record.set(\\\"title\\\", ((java.util.Map) "
                + "ContextUtils.getEnvironmentVar(\\\"updateFields\\\")).get(\\\"title\\\"));\"}")), "ruleid");
        // saveAfterProcess is set on the button; the title is then read back through the entity
        // endpoint.
        int button = id(created(post("/json/v2/xapi/entity/button/create", "{\"shortName\":\"bulk_update\",\"displayName\":\"Bulk update\","
                + "\"buttonName\":\"bulk_update\",\"saveAfterProcess\":1}")), "buttonid");
        created(post("/json/v2/xapi/entity/buttonrule/create", "{\"buttonId\":" + button + ",\"ruleId\":" + rule + ",\"sortOrder\":1}"));
        Map<String, Object> saved = ok(post("/json/v2/view/request/process_rows_action/" + button, "{\"entityIds\":[3,4],\"updateFields\":{\"title\":\"Bulk\"}}"));
        // The ids are sorted because the order of affectedRecords is not asserted.
        assertEquals(List.of(3, 4), ((List<?>) ((Map<?, ?>) saved.get("userContext")).get("affectedRecords")).stream()
                .map(r -> ((Map<?, ?>) r).get("entityId")).sorted().collect(Collectors.toList()));
        assertEquals(listId, ((Map<?, ?>) saved.get("metadata")).get("displayId"));
        assertEquals("Bulk", ((Map<?, ?>) ok(get("/json/v2/xapi/entity/request/3"))).get("title"));

        // complexUpdateFields gives each record id its own set of fields to write.
        ok(post("/json/v2/view/request/process_complex_rows_action/3",
                "{\"complexUpdateFields\":{\"3\":{\"title\":\"Checked 3\"},\"4\":{\"title\":\"Checked 4\"}}}"));
        assertEquals("Checked 4", ((Map<?, ?>) ok(get("/json/v2/xapi/entity/request/4"))).get("title"));

        // The subjects of a request's tasks, collapsed into a field of the request.
        int taskList = id(created(post("/json/v2/xapi/entity/fieldformat/create", "{\"displayName\":\"Task list\",\"widgetType\":\"subgrid_collapsed\","
                + "\"patternType\":\"vj\",\"lookupViewName\":\"task\",\"lookupFieldDisplay\":\"subject\","
                + "\"lookupQuery\":\"\\\"request = \\\" + record.get(\\\"requestid\\\")\"}")), "fieldformatid");
        field(requestTypeId, "tasklist", taskList, "");
        assertEquals("Call back; Send offer", ((Map<?, ?>) ok(post("/json/v2/view/request/updatecollapsedfield/tasklist",
                "{\"fields\":{\"requestid\":1}}")).get("contents")).get("tasklist"));
        // An unknown field name is reported together with the table's name.
        MockHttpResponse unknown = post("/json/v2/view/request/updatecollapsedfield/nosuch", "{\"fields\":{\"requestid\":1}}");
        assertTrue(unknown.getContentAsString().contains("Поле nosuch не найдено в таблице request"));
    }

    @Test
    public void userSettingsAndFavourites() throws Exception {
        int sorted = display("request_mine", "LIST", "");
        // The sort is saved in the manager's settings for this display, so the manager sees R-5
        // first.
        ok(post("/json/v2/user_settings/display/save/" + sorted, "{\"paramValues\":{},\"sortByFields\":[\"code desc\"]}"));
        assertEquals("R-5", values(ok(post("/json/v2/view/request_mine", "{}")), "code").get(0));
        // Another user's list keeps the display's own order.
        assertEquals("R-1", values(ok(TestServer.post("/json/v2/view/" + sorted, "{}")), "code").get(0));

        // Saving with isFavorites adds a named favourite instead of changing the display's
        // settings.
        Map<?, ?> saved = (Map<?, ?>) ok(post("/json/v2/user_settings/display/save/" + listId,
                "{\"isFavorites\":true,\"displayName\":\"Urgent ones\",\"paramValues\":{}}")).get("contents");
        Map<?, ?> favourite = (Map<?, ?>) ((List<?>) saved.get("favorites")).get(0);
        assertEquals(List.of("Urgent ones", "request"), List.of(favourite.get("favoritesName"), favourite.get("viewName")));
        MockHttpResponse twice = post("/json/v2/user_settings/display/save/" + listId, "{\"isFavorites\":true,\"displayName\":\"Urgent ones\",\"paramValues\":{}}");
        // The same favourite name is refused the second time.
        assertTrue(twice.getContentAsString().contains("There is display user settings with the same displayName"));
        // The refused save added nothing, so the manager has one favourite.
        assertEquals(1, ((List<?>) TestServer.json(get("/json/v2/user_settings/favorites"))).size());

        Object favouriteId = favourite.get("displayUserSettingsId");
        // Deleting answers with the remaining favourites, now none; deleting the same one again
        // answers 404.
        assertEquals(List.of(), ((Map<?, ?>) ok(TestServer.request("DELETE", "/json/v2/user_settings/favorites/" + favouriteId, manager, null))
                .get("contents")).get("favorites"));
        assertEquals(404, TestServer.request("DELETE", "/json/v2/user_settings/favorites/" + favouriteId, manager, null).getStatus());
    }

    @Test
    public void favouriteListsWithItsOwnSearchValue() throws Exception {
        // The administrator's settings, so that the manager's favourites stay as userSettingsAndFavourites counts them.
        int search = searchedByMinQuantity("request_favoured", "LIST", "");
        // The saved paramValues replace the search field's default of 0, so the plain view needs
        // quantity >= 2 and drops R-1.
        ok(TestServer.post("/json/v2/user_settings/display/save/" + search, "{\"paramValues\":{\"minquantity\":2}}"));
        Object favouriteId = ((Map<?, ?>) ((List<?>) ((Map<?, ?>) ok(TestServer.post("/json/v2/user_settings/display/save/" + search,
                "{\"isFavorites\":true,\"displayName\":\"Big ones\",\"paramValues\":{\"minquantity\":4}}")).get("contents"))
                .get("favorites")).get(0)).get("displayUserSettingsId");
        assertEquals(List.of("R-2", "R-3", "R-4", "R-5"), values(ok(TestServer.post("/json/v2/view/" + search, "{}")), "code"));
        // With favoritesId given, the favourite's own minquantity 4 applies instead of the saved
        // 2.
        assertEquals(List.of("R-4", "R-5"), values(ok(TestServer.post("/json/v2/view/" + search, "{\"favoritesId\":" + favouriteId + "}")), "code"));
    }

    @Test
    public void dashboardOfDisplaysAndSearchFields() throws Exception {
        int dashboard = id(created(post("/json/v2/xapi/entity/dashboardtype/create", "{\"dashboardName\":\"Overview\",\"displayName\":\"Overview\"}")),
                "dashboardtypeid");
        // The dashboard's own minquantity field has the default 2. The entry below passes it to
        // the list's search field of the same name.
        created(post("/json/v2/xapi/entity/dashboardfield/create", "{\"dashboardTypeId\":" + dashboard
                + ",\"fieldName\":\"minquantity\",\"displayName\":\"At least\",\"fieldFormatId\":1,\"defaultValue\":\"2\"}"));
        int relation = id(created(post("/json/v2/xapi/entity/dashboarddisplayrelation/create", "{\"dashboardId\":" + dashboard
                + ",\"displayId\":" + listId + "}")), "dashboarddisplayrelationid");
        created(post("/json/v2/xapi/entity/dashboarddisplayrelationentry/create", "{\"dashboardDisplayRelationId\":" + relation
                + ",\"dashboardId\":" + dashboard + ",\"displayId\":" + listId
                + ",\"dashboardFieldName\":\"minquantity\",\"searchFieldName\":\"minquantity\",\"dependFieldCalculationType\":\"PARENT_FIELD\"}"));
        // The designer's layout of the dashboard, saved as its draft.
        String layout = "[{\"name\":\"Main\",\"order\":0,\"widgets\":[{\"name\":\"request\",\"type\":\"display\",\"row\":0,\"col\":0,\"sizeX\":12,\"sizeY\":8}]}]";
        // The layout is itself JSON sent as a string value, so it is written through
        // JSON.writeValueAsString, and the answer returns it unchanged.
        assertEquals(layout, ok(post("/json/v2/meta/dashboard/" + dashboard + "/update",
                TestServer.JSON.writeValueAsString(Map.of("baseFormDefinition", layout)))).get("baseFormDefinition"));

        // The dashboard named "Overview" is reached by the name in lower case, which is also the
        // dashboardName its metadata answers.
        Map<?, ?> metadata = (Map<?, ?>) ok(get("/json/v2/dashboard/overview")).get("metadata");
        Map<?, ?> shown = (Map<?, ?>) ((Map<?, ?>) metadata.get("dashboardDisplays")).get("request");
        assertEquals(List.of(listId, "LIST"), List.of(shown.get("displayId"), shown.get("displayType")));
        assertEquals("minquantity", ((Map<?, ?>) ((List<?>) shown.get("fieldsMapping")).get(0)).get("searchField"));
        // The default was stored as the string "2" but comes back as the number 2.
        assertEquals(2, ((Map<?, ?>) ((Map<?, ?>) metadata.get("dashboardParamFields")).get("minquantity")).get("defaultValue"));
        assertEquals("overview", ok(get("/json/v2/meta/dashboard/" + dashboard)).get("dashboardName"));

        MockHttpResponse unknown = get("/json/v2/dashboard/77");
        assertEquals(404, unknown.getStatus());
        assertTrue(unknown.getContentAsString().contains("Панель 77 не найдена"));
    }

    @Test
    public void formDesignerSavesTheDraftForms() throws Exception {
        int designed = display("request_designed", "LIST", "");
        String columns = "{\"columns\":{\"code\":{\"order\":1,\"hidden\":false},\"title\":{\"order\":2,\"hidden\":false},"
                + "\"amount\":{\"order\":3,\"hidden\":true}}}";
        // The amount column is marked hidden, while code and title stay visible.
        assertEquals("Настройки отображения с id " + designed + " обновлены.", ok(post("/json/api/v2/formdesigner/update/" + designed,
                TestServer.JSON.writeValueAsString(Map.of("baseFormDefinition", columns)))).get("info"));
        // Rows of this display keep title but leave out the hidden amount.
        Map<?, ?> row = (Map<?, ?>) ((List<?>) ok(post("/json/v2/view/request_designed", "{}")).get("contents")).get(0);
        assertTrue(row.containsKey("title"));
        assertTrue(!row.containsKey("amount"));

        assertEquals("[]", ok(post("/json/v2/meta/display/" + designed + "/update", "{\"searchFormDefinition\":\"[]\"}")).get("searchFormDefinition"));
        // The search form update is stored in the draft column search_form_definition_tmp.
        assertEquals("[]", TestServer.value("SELECT search_form_definition_tmp FROM system.display_b0 WHERE displaysettings_id = ?", designed));

        MockHttpResponse unknown = post("/json/api/v2/formdesigner/update/99", "{\"baseFormDefinition\":\"{}\"}");
        assertEquals(404, unknown.getStatus());
        // An unknown display id answers 404 with the message under "error".
        assertEquals("Настроек отображения с id 99 не существует.", TestServer.object(unknown).get("error"));
    }

    @Test
    public void accountShowsAndSavesTheUserAndTheOwnersWorkspace() throws Exception {
        // getinfo joins the user and the workspace into one record, with field names prefixed by
        // user_ and workspace_.
        Map<String, Object> account = ok(get("/json/v2/account/getinfo"));
        Map<?, ?> contents = (Map<?, ?>) account.get("contents");
        assertEquals(List.of("manager", "demo"), List.of(contents.get("user_loginname"), contents.get("workspace_shortname")));
        assertEquals("user_workspace", ((Map<?, ?>) ((Map<?, ?>) account.get("metadata")).get("entity")).get("tableName"));
        assertEquals("getinfo_events", ((Map<?, ?>) ((List<?>) ((Map<?, ?>) account.get("eventRules")).get("onDataChange")).get(0)).get("shortName"));

        // The manager's own full name changes, but the workspace's display name stays Demo.
        Map<?, ?> saved = (Map<?, ?>) ok(post("/json/v2/account/setinfo", "{\"user_userid\":" + managerId
                + ",\"user_fullname\":\"Manager M\",\"workspace_workspaceid\":" + workspaceId + ",\"workspace_displayname\":\"Renamed\"}")).get("contents");
        assertEquals(List.of("Manager M", "Demo"), List.of(saved.get("user_fullname"), saved.get("workspace_displayname")));
        // Sending another user's id is refused with 403.
        assertEquals(403, post("/json/v2/account/setinfo", "{\"user_userid\":1,\"user_fullname\":\"Not mine\"}").getStatus());

        // The workspace's owner (role WORKSPACE_OWNER, an administrator too) also edits the workspace.
        int ownerRole = id(created(TestServer.post("/json/v2/xapi/entity/role/create", "{\"shortName\":\"WORKSPACE_OWNER\",\"displayName\":\"Owner\"}")), "roleid");
        int ownerId = id(created(TestServer.post("/json/v2/xapi/entity/user/create", "{\"loginName\":\"owner\",\"fullName\":\"Owner\",\"roleId\":"
                + ownerRole + ",\"status\":\"REGISTERED\",\"workspaceId\":" + workspaceId + "}")), "userid");
        // The owner also joins access group 2, as the manager did.
        created(TestServer.post("/json/v2/xapi/entity/accessgroupuser/create", "{\"accessGroupId\":2,\"userId\":" + ownerId + "}"));
        // Under the owner's own session, the same kind of call does rename the workspace.
        Map<?, ?> owned = (Map<?, ?>) ok(TestServer.request("POST", "/json/v2/account/setinfo", TestServer.grantedSession(ownerId),
                "{\"user_userid\":" + ownerId + ",\"workspace_workspaceid\":" + workspaceId + ",\"workspace_displayname\":\"Renamed\"}")).get("contents");
        assertEquals("Renamed", owned.get("workspace_displayname"));
    }

    /**
     * Goes through TestServer.post, because setup creates the manager before the manager's session
     * exists; role 1 is used for every user.
     */
    private static int user(String login) throws Exception {
        return id(created(TestServer.post("/json/v2/xapi/entity/user/create", "{\"loginName\":\"" + login + "\",\"fullName\":\"" + login
                + "\",\"roleId\":1,\"status\":\"REGISTERED\",\"workspaceId\":" + workspaceId + "}")), "userid");
    }

    /**
     * Fields are added while the type is inactive, and activate is called after them in setup.
     */
    private static int entityType(String table) throws Exception {
        return id(created(post("/json/v2/xapi/entity/entitytype/create", "{\"tableName\":\"" + table + "\",\"displayName\":\"" + table
                + "\",\"dsType\":\"table\",\"baseEntityTypeId\":26}")), "entitytypeid");
    }

    private static void activate(int entityTypeId) throws Exception {
        assertEquals(200, post("/json/v2/xapi/entity/entitytype/" + entityTypeId + "/update", "{\"isActive\":1}").getStatus());
    }

    /**
     * more is spliced raw before the closing brace, so it must be empty or start with a comma.
     */
    private static void field(int entityTypeId, String name, int fieldFormatId, String more) throws Exception {
        created(post("/json/v2/xapi/entity/entityfield/create", "{\"entityTypeId\":" + entityTypeId
                + ",\"fieldName\":\"" + name + "\",\"fieldFormatId\":" + fieldFormatId + more + "}"));
    }

    /** A display of the requests, opening records in their details display. */
    private static int display(String viewName, String type, String settings) throws Exception {
        // settings is spliced raw before the closing brace, so it must be empty or start with a
        // comma; the view name also serves as the display name.
        return id(created(post("/json/v2/xapi/entity/display/create", "{\"entityTypeId\":" + requestTypeId + ",\"displayType\":\"" + type
                + "\",\"viewName\":\"" + viewName + "\",\"displayName\":\"" + viewName + "\",\"detailsDisplayId\":" + detailsId + settings + "}")),
                "displaysettingsid");
    }

    /** A display of the requests whose filter takes the value of its search field minquantity (0 by default). */
    private static int searchedByMinQuantity(String viewName, String type, String settings) throws Exception {
        // The filter uses the named parameter :minquantity, which the search field created next
        // supplies.
        int displayId = display(viewName, type, settings + ",\"filterQuery\":\"quantity >= :minquantity\"");
        created(post("/json/v2/xapi/entity/displaysearchfield/create", "{\"displaySettingsId\":" + displayId
                + ",\"fieldName\":\"minquantity\",\"fieldFormatId\":1,\"defaultValue\":\"0\"}"));
        return displayId;
    }

    /**
     * Picks one field from each row of a list answer, keeping row order.
     */
    private static List<Object> values(Map<String, Object> list, String field) {
        return ((List<?>) list.get("contents")).stream().map(r -> ((Map<?, ?>) r).get(field)).collect(Collectors.toList());
    }

    private static int id(MockHttpResponse response, String keyField) throws Exception {
        // Reads the new record's key from the parsed answer, under the key field's name.
        return (Integer) TestServer.object(response).get(keyField);
    }

    private static MockHttpResponse post(String path, String body) throws Exception {
        // Every call through this helper runs under the manager's session.
        return TestServer.request("POST", path, manager, body);
    }

    private static MockHttpResponse get(String path) throws Exception {
        return TestServer.request("GET", path, manager, null);
    }
}
