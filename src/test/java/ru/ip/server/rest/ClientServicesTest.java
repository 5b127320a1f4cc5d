/*
 * Exercises the web client's side services against one in-process server started once for the
 * class, sending mock HTTP requests and reading their JSON answers through TestServer. Most calls
 * go out as the default session; only postAsClerk sends a second user's session, and that user is
 * created on its first call and then kept in a static field for the later tests. Small helpers
 * turn answers into comparable values (the sorted feed lines, the userContext and contents maps),
 * build the Java snippet that sends a notification, and post it to the cluster exec endpoint. All
 * tests share the server's data.
 */
package ru.ip.server.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static ru.ip.server.security.TestServer.created;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.jboss.resteasy.mock.MockHttpResponse;
import org.junit.BeforeClass;
import org.junit.Test;

import ru.ip.server.security.TestServer;

/**
 * What the web client reads beside the records, as the bootstrap admin: the notification feed (publications and the
 * messages that notification templates put there) and its subscriptions, the role's menu, the languages and their
 * texts, the helpers of client-side scripts, and the sink of the browser's log.
 */
public class ClientServicesTest {

    /**
     * Session of the clerk user; null until postAsClerk first runs, then reused by each clerk test
     * so the user is created only once.
     */
    private static String clerk;

    @BeforeClass
    public static void startServer() throws Exception {
        // Runs once before any test, so every test works against the same server and the records
        // the others leave behind.
        TestServer.start("ipserver_client");
    }

    @Test
    public void notificationFeedShowsPublicationsAndMessagesUnreadOnce() throws Exception {
        // A template of push messages, sent by a script and by the entity notification that a new publication fires.
        int template = id(created(TestServer.post("/json/v2/xapi/entity/notification/create", "{\"shortName\":\"published\","
                + "\"notificationName\":\"New publication\",\"notificationType\":\"PUSH_MESSAGE\",\"body\":\"Published: [displayName]\","
                + "\"userCanUnsubscribe\":1}")), "notificationid");
        // 570 is the entity type the menu below links as Publications, so each new publication
        // record fires this notification.
        int onCreate = id(created(TestServer.post("/json/v2/xapi/entity/entitynotification/create", "{\"entityTypeId\":570,"
                + "\"eventId\":2,\"ifCondition\":\"true\",\"notificationId\":" + template + ",\"isActive\":1}")), "entitynotificationid");
        // Recipient user 1 is the admin, as the record-by-id check below shows.
        created(TestServer.post("/json/v2/xapi/entity/notificationrecipient/create", "{\"entityNotificationId\":" + onCreate
                + ",\"recipientObjectType\":\"User\",\"recipientObjectId\":1,\"isActive\":1}"));
        // One live and one long-expired publication; both creations fire the notification, so each
        // adds a push message.
        created(TestServer.post("/json/v2/xapi/entity/publication/create", "{\"displayName\":\"Maintenance tonight\","
                + "\"description\":\"From 22:00\",\"expirationTime\":\"2099-01-01 00:00:00\",\"isActive\":1}"));
        created(TestServer.post("/json/v2/xapi/entity/publication/create", "{\"displayName\":\"Old news\","
                + "\"expirationTime\":\"2000-01-01 00:00:00\",\"isActive\":1}"));
        // An int concatenated into the script makes a numeric argument, so this send picks the
        // template by id.
        assertEquals(200, java(sendTo(template + "")).getStatus());

        // 4 unread = the live publication + two push messages from the publications + one from the
        // script; the expired publication is not counted.
        assertEquals(4, userContext(TestServer.get("/json/v2/notifications/subscriptions")).get("unreadNewsCount"));
        List<String> first = feed(TestServer.get("/json/v2/notifications/all"));
        // The expired publication is left out of the feed; its message is there.
        assertEquals(List.of("PUBLICATION Maintenance tonight new", "PUSH_MESSAGE Published: Maintenance tonight new",
                "PUSH_MESSAGE Published: Old news new", "PUSH_MESSAGE Published: by a script new"), first);
        // The first feed read marks items read: push messages drop out of the feed, while the
        // publication stays and is shown as read.
        MockHttpResponse second = TestServer.get("/json/v2/notifications/all");
        assertEquals(List.of("PUBLICATION Maintenance tonight read"), feed(second));
        assertEquals(0, userContext(second).get("unreadNewsCount"));

        // Unsubscribed from the template, the admin gets no more of its messages.
        assertEquals(List.of(Map.of("shortname", "published", "caption", "New publication", "subscribed", true)),
                TestServer.object(TestServer.get("/json/v2/notifications/subscriptions")).get("contents"));
        // The unknown short name "none" in the same list does not make the request fail.
        assertEquals(200, TestServer.post("/json/v2/notifications/subscriptions",
                "[{\"shortname\":\"published\",\"subscribed\":false},{\"shortname\":\"none\",\"subscribed\":false}]").getStatus());
        assertEquals(false, ((Map<?, ?>) ((List<?>) TestServer.object(TestServer.get("/json/v2/notifications/subscriptions"))
                .get("contents")).get(0)).get("subscribed"));
        // A quoted string makes a Java string literal, so this send picks the template by short
        // name; being unsubscribed, it leaves the feed unchanged.
        java(sendTo("\"published\""));
        assertEquals(List.of("PUBLICATION Maintenance tonight read"), feed(TestServer.get("/json/v2/notifications/all")));
    }

    @Test
    public void menuAndLocalization() throws Exception {
        List<?> menu = (List<?>) TestServer.json(TestServer.get("/json/menu"));
        // Each group is flattened to "name[child href, ...]" so the whole menu tree is compared in
        // one assertion.
        assertEquals(List.of("Administration[Users #/entity/3, Entity types #/entity/1]",
                "Knowledge base[Articles #/entity/348, Publications #/entity/570]"), menu.stream().map(group -> (Map<?, ?>) group)
                .map(group -> group.get("menuName") + ((List<?>) group.get("children")).stream().map(item -> (Map<?, ?>) item)
                        .map(item -> item.get("menuName") + " " + item.get("href")).collect(Collectors.toList()).toString())
                .collect(Collectors.toList()));
        // For this role the reports menu answers the same tree as the main menu.
        assertEquals(menu, TestServer.json(TestServer.get("/json/menu/reports")));

        // No token needed; an unknown language has no texts.
        assertEquals(List.of("ru", "en"), TestServer.json(TestServer.request("GET", "/json/noauth/localization/codes/", null, null)));
        // A null session sends the request with no token.
        assertEquals("Search", ((Map<?, ?>) TestServer.json(TestServer.request("GET", "/json/noauth/localization/static/en", null, null)))
                .get("search"));
        assertEquals("Поиск", ((Map<?, ?>) TestServer.json(TestServer.request("GET", "/json/noauth/localization/static/ru", null, null)))
                .get("search"));
        // An unknown code still answers 200, with an empty object instead of an error.
        MockHttpResponse unknown = TestServer.request("GET", "/json/noauth/localization/static/xx", null, null);
        assertEquals(200, unknown.getStatus());
        assertEquals(Map.of(), TestServer.json(unknown));
    }

    @Test
    public void clientScriptHelpersAnswerForTheAdmin() throws Exception {
        // The helpers differ in key casing: get_record_by_id takes "tablename", get_record_by_sn
        // takes "tableName", and records come back with lowercase keys.
        assertEquals("admin", contents(TestServer.post("/json/v2/client_utils/get_record_by_id", "{\"tablename\":\"user\",\"id\":1}"))
                .get("loginname"));
        assertEquals(1, contents(TestServer.post("/json/v2/client_utils/get_record_by_sn", "{\"tableName\":\"user\",\"sn\":\"admin\"}"))
                .get("userid"));
        List<?> list = (List<?>) TestServer.object(TestServer.post("/json/v2/client_utils/get_record_list",
                "{\"tablename\":\"accessgroup\",\"wherequery\":\"groupType='STATIC'\"}")).get("contents");
        // Sorted so the check does not depend on row order.
        assertEquals(List.of("ADMINISTRATORS", "WORKSPACE_OWNERS"), list.stream().map(group -> ((Map<?, ?>) group).get("shortname"))
                .sorted().collect(Collectors.toList()));
        // Without "id" the helper answers 400 with a readable message, not an empty record.
        MockHttpResponse noId = TestServer.post("/json/v2/client_utils/get_record_by_id", "{\"tablename\":\"user\"}");
        assertEquals(400, noId.getStatus());
        assertTrue(noId.getContentAsString().contains("Please provide 'id' field"));

        assertEquals(true, contents(TestServer.get("/json/v2/client_utils/is_in_access_group/ADMINISTRATORS")).get("result"));
        // Access groups can be named by short name or by id; the admin is in groups 1 and 2 but
        // not in WORKSPACE_OWNERS.
        assertEquals(true, contents(TestServer.get("/json/v2/client_utils/is_in_access_group/2")).get("result"));
        assertEquals(false, contents(TestServer.get("/json/v2/client_utils/is_in_access_group/WORKSPACE_OWNERS")).get("result"));
        assertEquals("ADMINISTRATOR", contents(TestServer.get("/json/v2/client_utils/get_role_shortname/1")).get("result"));
        assertEquals(List.of(1, 2), contents(TestServer.get("/json/v2/client_utils/get_access_groups")).get("result"));
    }

    @Test
    public void clientScriptRecordByIdKeepsToTheUsersAccess() throws Exception {
        // The clerk's request succeeds but finds no row, so contents is null instead of an error.
        assertNull(TestServer.object(postAsClerk("/json/v2/client_utils/get_record_by_id", "{\"tablename\":\"user\",\"id\":1}"))
                .get("contents"));
    }

    @Test
    public void clientScriptRecordByShortNameKeepsToTheUsersAccess() throws Exception {
        assertNull(TestServer.object(postAsClerk("/json/v2/client_utils/get_record_by_sn", "{\"tablename\":\"user\",\"sn\":\"admin\"}"))
                .get("contents"));
    }

    @Test
    public void clientScriptRecordListKeepsToTheUsersAccess() throws Exception {
        // Same filter as the admin's list, which returns two groups; for the clerk it yields an
        // empty list.
        assertEquals(List.of(), TestServer.object(postAsClerk("/json/v2/client_utils/get_record_list",
                "{\"tablename\":\"accessgroup\",\"wherequery\":\"groupType='STATIC'\"}")).get("contents"));
    }

    @Test
    public void browserEventsGoToTheServerLog() throws Exception {
        // A list that tolerates records published from any thread.
        List<String> logged = new CopyOnWriteArrayList<>();
        // Logger named after the controller, where the browser events are expected to be written.
        Logger logger = Logger.getLogger("ru.ip.server.rest.logging.LoggerRestController");
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                logged.add(record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        logger.addHandler(handler);
        // The handler is removed in finally so a failed assertion cannot leave it capturing
        // records for later tests.
        try {
            MockHttpResponse answer = TestServer.post("/json/v2/logging/log",
                    "{\"level\":\"error\",\"message\":\"x is undefined\",\"url\":\"#/entity/3\",\"browser\":\"Firefox\"}");
            assertEquals(200, answer.getStatus());
            // The answer still carries a userContext, here with no pending messages.
            assertEquals(List.of(), userContext(answer).get("messages"));
        } finally {
            logger.removeHandler(handler);
        }
        // Format traced: level in brackets, message, then browser, URL and stack trace lines; the
        // stack trace prints null because the request sent none.
        assertEquals(List.of("FRONTEND EVENT [error] x is undefined: Browser: Firefox\nURL: #/entity/3\nStackTrace: null"), logged);
    }

    /** The feed as "type body new|read". */
    private static List<String> feed(MockHttpResponse answer) throws Exception {
        // Items without isNew true count as read; sorting makes the comparison ignore the server's
        // order.
        return ((List<?>) TestServer.object(answer).get("contents")).stream().map(item -> (Map<?, ?>) item)
                .map(item -> item.get("newsType") + " " + item.get("body") + (Boolean.TRUE.equals(item.get("isNew")) ? " new" : " read"))
                .sorted().collect(Collectors.toList());
    }

    /** A script that sends the admin the template (by id or short name) about a record named "by a script". */
    private static String sendTo(String template) {
        // The template text is pasted in verbatim, so callers pass either digits or a quoted
        // literal; the record is a publication that is never saved, only used for the message
        // text.
        return "EntityDTO record = new EntityDTO(\"publication\"); record.set(\"displayName\", \"by a script\");"
                + " NotificationUtils.sendNotification(1, " + template + ", record, null);";
    }

    private static MockHttpResponse java(String code) throws Exception {
        // The code travels as the "code" field of a JSON object, which escapes the quotes inside
        // it.
        return TestServer.request("POST", "/json/cluster/exec/java", null,
                TestServer.JSON.writeValueAsString(Collections.singletonMap("code", code)));
    }

    private static Map<?, ?> userContext(MockHttpResponse answer) throws Exception {
        return (Map<?, ?>) TestServer.object(answer).get("userContext");
    }

    private static Map<?, ?> contents(MockHttpResponse answer) throws Exception {
        // The body is the failure message, so a non-200 answer shows the server's text.
        assertEquals(answer.getContentAsString(), 200, answer.getStatus());
        return (Map<?, ?>) TestServer.object(answer).get("contents");
    }

    /** The answer to a user in no access group, whom the bootstrap gives no rows for the system tables. */
    private static MockHttpResponse postAsClerk(String path, String body) throws Exception {
        // Created with the same role as the admin but put in no access group, which is what strips
        // its rows.
        if (clerk == null) {
            clerk = TestServer.grantedSession(id(created(TestServer.post("/json/v2/xapi/entity/user/create",
                    "{\"loginName\":\"clerk\",\"fullName\":\"Clerk\",\"roleId\":1,\"status\":\"REGISTERED\",\"workspaceId\":1}")), "userid"));
        }
        return TestServer.request("POST", path, clerk, body);
    }

    private static int id(MockHttpResponse response, String keyField) throws Exception {
        // Reads the created record's key from the answer, under the key field name given by the
        // caller.
        return (Integer) TestServer.object(response).get(keyField);
    }
}
