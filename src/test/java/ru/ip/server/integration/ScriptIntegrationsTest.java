/*
 * Exercises the outside-system clients that server-side scripts call. Each test sends Java source
 * to the server's script endpoint, the script drives a client against a local HTTP service, and
 * the test checks both the messages the script added and what the service recorded. start builds
 * all seven services before the server, because their URLs go into the server settings, and stop
 * shuts them down after the last test. run and fail post a script without a session token and
 * expect 200 or 400, and msgs flattens recorded topic messages into "msgId msg" strings.
 */
package ru.ip.server.integration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import org.jboss.resteasy.mock.MockHttpResponse;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import ru.ip.server.rest.client.BaseRestClient;
import ru.ip.server.rest.client.EntityRestClient;
import ru.ip.server.security.TestServer;
import ru.ip.server.workspace.TestWorkspace;
import standin.EchoApi;
import standin.EsbMdmBus;
import standin.FriendServer;
import standin.HttpStandIn;
import standin.KafkaService;
import standin.Materials1C;
import standin.SuccessFactorsSoap;
import standin.ZadarmaApi;

/**
 * The integrations that user scripts call, each run by a script through the server's interpreter
 * (POST /json/cluster/exec/java) against the stand-in of its outside system; the script reports what it got back as
 * messages of the answer.
 */
public class ScriptIntegrationsTest {

    /**
     * Records what reaches each topic. kafka.messages(topic) lists it, and the feed tests read
     * that list by position, so their script runs must keep their order.
     */
    private static KafkaService kafka;

    /**
     * Records messages per queue with their headers, read back through bus.messages(queue).
     */
    private static EsbMdmBus bus;

    /**
     * Holds the materials that RPM1CClient reads, filled by putMaterial; its credentials are the
     * "rpm" pair the script passes.
     */
    private static Materials1C materials;

    /**
     * Serves the job requisitions stored by putJobRequisition, behind the "sf" credentials.
     */
    private static SuccessFactorsSoap successFactors;

    /**
     * Records each callback request with its from and to numbers; its key and secret match those
     * the script gives the client.
     */
    private static ZadarmaApi zadarma;

    /**
     * Keeps incidents by id and checks the "friend" credentials.
     */
    private static FriendServer friend;

    /**
     * Answers each request with a JSON description of it (method, path, query, headers, body),
     * which echoed parses.
     */
    private static EchoApi echo;

    @BeforeClass
    public static void start() throws Exception {
        // Every service exists before TestServer.start, because the settings carry their url()
        // values.
        kafka = new KafkaService(0);
        bus = new EsbMdmBus(0, "esb", "esb-secret");
        materials = new Materials1C(0, "rpm", "rpm-secret");
        successFactors = new SuccessFactorsSoap(0, "sf", "sf-secret");
        zadarma = new ZadarmaApi(0, "zkey", "zsecret");
        friend = new FriendServer(0, "friend", "friend-secret");
        echo = new EchoApi(0);
        // Server settings: Kafka mode on and the Kafka, bus and callback URLs; the bus credentials
        // equal those the bus service was built with.
        Properties settings = new Properties();
        settings.putAll(Map.of(
                "isKafkaModeOn", "true",
                "kafkaServiceURL", kafka.url(),
                "esbMdmURL", bus.url(),
                "esbMdmUser", "esb",
                "esbMdmPassword", "esb-secret",
                "zadarmaApiURL", zadarma.url()));
        TestServer.start("ipserver_integrations", settings);
    }

    @AfterClass
    public static void stop() {
        // Each service is stopped through its shared stop method once all tests are done.
        List.of(kafka, bus, materials, successFactors, zadarma, friend, echo).forEach(HttpStandIn::stop);
    }

    /** Runs a script; its answer must be 200. Returns the texts of the messages the script added. */
    @SuppressWarnings("unchecked")
    private static List<String> run(String code) throws Exception {
        // Posted without a session token; the script text travels as the code field of a JSON
        // body.
        MockHttpResponse response = TestServer.request("POST", "/json/cluster/exec/java", null,
                TestServer.JSON.writeValueAsString(Map.of("code", code)));
        // The answer body is the assertion message, so a script error shows its own text.
        assertEquals(response.getContentAsString(), 200, response.getStatus());
        List<String> texts = new ArrayList<>();
        // Each entry of the answer's messages list holds its text under message; each
        // ContextUtils.addMessage call in a script adds one entry.
        for (Object message : (List<Object>) TestServer.object(response).get("messages")) {
            texts.add(String.valueOf(((Map<String, Object>) message).get("message")));
        }
        return texts;
    }

    /** Runs a script that must fail; returns the error text of its 400 answer. */
    private static String fail(String code) throws Exception {
        MockHttpResponse response = TestServer.request("POST", "/json/cluster/exec/java", null,
                TestServer.JSON.writeValueAsString(Map.of("code", code)));
        // A failing script answers 400, and the body holds the error, such as a 401 the client
        // got.
        assertEquals(response.getContentAsString(), 400, response.getStatus());
        return response.getContentAsString();
    }

    private static List<String> msgs(List<Map<String, Object>> messages) {
        // Joins each recorded message's id and body. A change of time zone 1 reads "timezone:1
        // {"action":"UPDATE",...}", and a full send starts with "batch ".
        return messages.stream().map(m -> m.get("msgId") + " " + m.get("msg")).collect(Collectors.toList());
    }

    @Test
    public void kafkaFeedReachesTheTopicsOfItsSettings() throws Exception {
        // Saving active settings sends the table's records to the topics of its consumer (the admin).
        run("""
                EntityDTO topic = new EntityDTO("kafkatopic");
                topic.set("shortName", "admin-phone"); topic.set("userId", 1); topic.set("deviceId", "phone-1");
                topic.set("isNew", true); topic.set("isActive", true); topic.set("workspaceId", 1);
                topic.doInsert();
                EntityDTO guest = new EntityDTO("kafkatopic");
                guest.set("shortName", "guest-phone"); guest.set("userId", 2); guest.set("deviceId", "phone-2");
                guest.set("isNew", true); guest.set("isActive", true); guest.set("workspaceId", 1);
                guest.doInsert();
                EntityDTO settings = new EntityDTO("kafkaDataSettings");
                settings.set("shortName", "time_zones"); settings.set("tableName", "timezone");
                settings.set("consumerType", "User"); settings.set("userId", 1); settings.set("dataFilter", "gmtoffset in (180, 540)");
                settings.set("isActive", true); settings.set("workspaceId", 1);
                settings.doInsert();
                """);
        // Saving the active settings sent exactly two messages to the admin's topic: a batch with
        // the zones the filter admits, among them Europe/Moscow, and a finish marker.
        List<String> sent = msgs(kafka.messages("admin-phone"));
        assertEquals(sent.toString(), 2, sent.size());
        assertTrue(sent.get(0), sent.get(0).startsWith("batch ") && sent.get(0).contains("Europe/Moscow"));
        assertTrue(sent.get(1), sent.get(1).contains("FINISH_UPDATE_DATA"));

        // Changes recorded by a script (none for a table without settings) go out with sendDataNew, and with sendData,
        // which marks them sent.
        List<String> counts = run("""
                EntityDTO tokyo = new EntityDTO("timezone");
                tokyo.set("shortName", "Asia/Tokyo"); tokyo.set("displayName", "(GMT+09:00) Tokyo");
                tokyo.set("gmtOffset", 540); tokyo.set("workspaceId", 1); tokyo.set("isActive", true);
                tokyo.doInsert();
                KafkaUtils.recordCreateDataForKafka(tokyo);
                EntityDTO old = QueryUtils.getRecordByShortName("timezone", "Europe/Moscow");
                EntityDTO moscow = QueryUtils.getRecordByShortName("timezone", "Europe/Moscow");
                moscow.set("displayName", "(GMT+03:00) Moscow, St. Petersburg");
                moscow.doUpdate();
                KafkaUtils.recordUpdateDataForKafka(moscow, old);
                KafkaUtils.recordCreateDataForKafka(QueryUtils.getRecordById("menu", 1));
                ContextUtils.addMessage("" + QueryUtils.getCount("dataforkafka", "isActive = 1"));
                KafkaUtils.sendDataNew();
                KafkaUtils.sendData();
                ContextUtils.addMessage("" + QueryUtils.getCount("dataforkafka", "isActive = 1"));
                """);
        // "2" counts the Tokyo insert and the Moscow update, and the menu record adds none. "0"
        // after sendData shows that every recorded change was marked sent. old is read before
        // moscow changes and is passed as the previous state.
        assertEquals(List.of("2", "0"), counts);
        // Messages 3 to 7 of the topic, which follow the two sent when the settings were saved.
        sent = msgs(kafka.messages("admin-phone")).subList(2, 7);
        // sendDataNew: one batch of both changes and its finish; sendData: each change and its finish.
        assertTrue(sent.get(0), sent.get(0).startsWith("batch ") && sent.get(0).contains("\"INSERT\"")
                && sent.get(0).contains("Asia/Tokyo") && sent.get(0).contains("\"UPDATE\""));
        assertTrue(sent.get(1), sent.get(1).contains("FINISH_UPDATE_DATA"));
        // The two single changes are sorted, so the check holds whichever of them went out first.
        List<String> changes = sent.subList(2, 4).stream().sorted().collect(Collectors.toList());
        assertTrue(changes.toString(), changes.get(0).matches("timezone:1 \\{\"action\":\"UPDATE\".*St\\. Petersburg.*")
                && changes.get(1).matches("timezone:\\d+ \\{\"action\":\"INSERT\".*Asia/Tokyo.*"));
        assertTrue(sent.get(4), sent.get(4).contains("FINISH_UPDATE_DATA"));

        // The initial data of a topic: every record its user may receive; a topic whose user has no settings gets
        // nothing, an unknown topic is only logged; a message sent by hand.
        List<String> isNew = run("""
                KafkaUtils.sendInitialData("admin-phone");
                KafkaUtils.sendInitialData("guest-phone");
                KafkaUtils.sendInitialData("no-such-topic");
                KafkaUtils.sendMessage("admin-phone", "hello:1", "{\\"text\\": \\"hello\\"}");
                ContextUtils.addMessage("" + QueryUtils.getRecordByShortName("kafkatopic", "admin-phone").get("isNew"));
                """);
        // sendInitialData cleared the topic's isNew flag, which was true when the topic was
        // inserted.
        assertEquals(List.of("false"), isNew);
        // Messages 8 to 11 are: the two zones admitted by gmtoffset in (180, 540), now Moscow and
        // Tokyo; the initial-data finish marker; and the hand-sent message with id "hello:1".
        sent = msgs(kafka.messages("admin-phone")).subList(7, 11);
        assertTrue(sent.toString(), sent.get(0).contains("\"INSERT\"") && sent.get(1).contains("\"INSERT\"")
                && (sent.get(0) + sent.get(1)).contains("Asia/Tokyo") && sent.get(2).contains("FINISH_INITIAL_DATA"));
        assertEquals("hello:1 {\"text\": \"hello\"}", sent.get(3));
        // The guest topic's user 2 has no settings, so neither the feed nor the initial data
        // reached it.
        assertTrue(kafka.messages("guest-phone").isEmpty());
    }

    @Test
    public void kafkaDeltaReachesAUserJoiningOrLeavingAConsumerGroup() throws Exception {
        // A workspace's duties name the team (an access group) that receives them; the dispatchers also receive a time
        // zone. The workspace's administrator is an engineer and has a topic.
        TestWorkspace shop = TestWorkspace.create("kafka_shop");
        // A lookup format onto access groups. The duty's team field uses it, and the
        // CALCULATEDACCESSGROUP settings name that field in consumersGroupsFields.
        int groupLookup = (Integer) TestServer.object(shop.post("/json/v2/xapi/entity/fieldformat/create", "{\"displayName\":\"Team\","
                + "\"widgetType\":\"autocomplete\",\"lookupEntity\":\"accessgroup\",\"lookupField\":\"accessgroupid\","
                + "\"lookupFieldDisplay\":\"displayname\"}")).get("fieldformatid");
        shop.type("duty", 26, "title", 5, "team", groupLookup);
        int dispatchers = group("dispatchers");
        int night = (Integer) shop.record("duty", "{\"title\":\"Night shift\",\"team\":" + dispatchers + "}").get("dutyid");
        int engineers = group("engineers");
        int day = (Integer) shop.record("duty", "{\"title\":\"Day shift\",\"team\":" + engineers + "}").get("dutyid");
        // The admin is an engineer before the settings are saved, so the first batch carries only
        // the day shift.
        member(engineers, shop.adminId);
        // The topic belongs to the shop admin. The zones settings serve the dispatchers group by
        // its short name, and the duties settings belong to the shop workspace through %2$d.
        run("""
                EntityDTO topic = new EntityDTO("kafkatopic");
                topic.set("shortName", "shop-admin-phone"); topic.set("userId", %1$d); topic.set("deviceId", "phone-3");
                topic.set("isActive", true); topic.set("workspaceId", 1);
                topic.doInsert();
                EntityDTO zones = new EntityDTO("kafkaDataSettings");
                zones.set("shortName", "zones_of_dispatchers"); zones.set("tableName", "timezone"); zones.set("dataFilter", "shortname = 'Europe/Moscow'");
                zones.set("consumerType", "AccessGroup"); zones.set("userGroup", "dispatchers"); zones.set("isActive", true); zones.set("workspaceId", 1);
                zones.doInsert();
                EntityDTO duties = new EntityDTO("kafkaDataSettings");
                duties.set("shortName", "duties_of_teams"); duties.set("tableName", "duty"); duties.set("consumerType", "CALCULATEDACCESSGROUP");
                duties.set("consumersGroupsFields", "team"); duties.set("isActive", true); duties.set("workspaceId", %2$d);
                duties.doInsert();
                """.formatted(shop.adminId, shop.id));
        // The saved settings send him the engineers' duty; the admin adds him to the dispatchers: their time zone and duty
        // reach his topic; he is taken out: both are deleted there. The group holds him only meanwhile.
        int dispatcher = member(dispatchers, shop.adminId);
        // The membership is checked through the client utility between adding and removing it.
        assertEquals(true, ((Map<?, ?>) TestServer.object(shop.get("/json/v2/client_utils/is_in_access_group/dispatchers")).get("contents")).get("result"));
        assertEquals(200, TestServer.post("/json/v2/xapi/entity/accessgroupuser/" + dispatcher + "/delete", "{}").getStatus());
        assertEquals(false, ((Map<?, ?>) TestServer.object(shop.get("/json/v2/client_utils/is_in_access_group/dispatchers")).get("contents")).get("result"));
        // Finish markers are dropped, leaving the batch and four changes.
        List<String> sent = msgs(kafka.messages("shop-admin-phone")).stream().filter(m -> !m.contains("FINISH_"))
                .collect(Collectors.toList());
        assertEquals(sent.toString(), 5, sent.size());
        // The batch holds the day shift's id and not the night shift.
        assertTrue(sent.get(0), sent.get(0).startsWith("batch ") && sent.get(0).contains("\"id\":" + day + ",\"fields\":{")
                && !sent.get(0).contains("Night shift"));
        // Each change is shortened to "table:id ACTION", so "duty:7 {"action":"INSERT",...}"
        // becomes "duty:7 INSERT".
        List<String> delta = sent.subList(1, 5).stream().map(m -> m.replaceAll("\\{\"action\":\"(\\w+)\".*", "$1"))
                .collect(Collectors.toList());
        // Joining brings the INSERT pair and leaving brings the DELETE pair. Each pair is compared
        // as a set, so the order inside it does not matter.
        assertEquals(Set.of("timezone:1 INSERT", "duty:" + night + " INSERT"), Set.copyOf(delta.subList(0, 2)));
        assertEquals(Set.of("timezone:1 DELETE", "duty:" + night + " DELETE"), Set.copyOf(delta.subList(2, 4)));
    }

    @Test
    public void kafkaFeedOfAWorkspaceUserFieldReachesTheUserItNames() throws Exception {
        // The template workspace names its people by its workspace users, whose ids are not those of the users (here its
        // rows are numbered from 1001). A desk request names its owner so; the saved settings send it to the owner's topic.
        TestServer.value("SELECT setval('fkv39o1z.workspace_user_b0__seq', 1000)");
        TestWorkspace desk = TestWorkspace.administered(89, "kafka_desk");
        // The owner is the desk admin's workspace user row, and that id, not the user id, goes
        // into the request.
        Object owner = TestServer.value("SELECT workspace_user_id FROM fkv39o1z.workspace_user_b0 WHERE user_id = ?", desk.adminId);
        desk.type("desk_request", 26, "title", 5, "owner", TestServer.value("SELECT field_format_id FROM system.ipfieldformat"
                + " WHERE lookup_entity = 'workspace_user'"));
        int request = (Integer) desk.record("desk_request", "{\"title\":\"Printer\",\"owner\":" + owner + "}").get("desk_requestid");
        // The CALCULATEDUSER settings name owner in consumersFields, so the feed has to get from
        // that workspace user to its user's topic.
        run("""
                EntityDTO topic = new EntityDTO("kafkatopic");
                topic.set("shortName", "desk-admin-phone"); topic.set("userId", %d); topic.set("deviceId", "phone-4");
                topic.set("isActive", true); topic.set("workspaceId", 1);
                topic.doInsert();
                EntityDTO requests = new EntityDTO("kafkaDataSettings");
                requests.set("shortName", "requests_of_owners"); requests.set("tableName", "desk_request"); requests.set("consumerType", "CALCULATEDUSER");
                requests.set("consumersFields", "owner"); requests.set("isActive", true); requests.set("workspaceId", 89);
                requests.doInsert();
                """.formatted(desk.adminId));
        List<String> sent = msgs(kafka.messages("desk-admin-phone"));
        // The first message is a batch holding the request's id.
        assertTrue(sent.toString(), !sent.isEmpty() && sent.get(0).startsWith("batch ") && sent.get(0).contains("\"id\":" + request + ","));
    }

    private static int group(String shortName) throws Exception {
        // A STATIC group created by the bootstrap admin; its accessgroupid is returned.
        return (Integer) TestServer.object(TestServer.post("/json/v2/xapi/entity/accessgroup/create", "{\"shortName\":\""
                + shortName + "\",\"displayName\":\"" + shortName + "\",\"groupType\":\"STATIC\"}")).get("accessgroupid");
    }

    /** The admin adds the user to the access group; returns the row's id. */
    private static int member(int groupId, int userId) throws Exception {
        MockHttpResponse member = TestServer.post("/json/v2/xapi/entity/accessgroupuser/create",
                "{\"accessGroupId\":" + groupId + ",\"userId\":" + userId + "}");
        // The answer body serves as the failure message if the status is not 201.
        assertEquals(member.getContentAsString(), 201, member.getStatus());
        return (Integer) TestServer.object(member).get("accessgroupuserid");
    }

    @Test
    public void mdmBusReceivesMessagesRequestsAndSyncAnswers() throws Exception {
        // requestData adds no message, so there are four results: three true and the refused empty
        // send.
        List<String> sent = run("""
                ContextUtils.addMessage("" + MDMAgatClient.sendData("urn://mdm/persons", "<person><name>Иванов</name></person>"));
                ContextUtils.addMessage("" + MDMAgatClient.sendData("urn://mdm/persons", new SacPerson("Петров П.П.", "petrov")));
                MDMAgatClient.requestData("urn:pts:sac:report-1", "urn://dts/shad2/report/v1.0.1", "<reportRequest><idReport>7</idReport></reportRequest>");
                ContextUtils.addMessage("" + MDMAgatClient.sendSyncAnswer(new SyncAnswer(MDMStatusCode.CODE_200, MDMResultCode.CODE_02)));
                ContextUtils.addMessage("" + MDMAgatClient.sendData("urn://mdm/persons", ""));
                """);
        // The empty message is refused by the bus: the client reports false.
        assertEquals(List.of("true", "true", "true", "false"), sent);
        // Two texts reached the persons queue: the raw XML as given and the object rendered with a
        // fullname element.
        List<Map<String, String>> persons = bus.messages("urn://mdm/persons");
        assertEquals(2, persons.size());
        assertEquals("<person><name>Иванов</name></person>", persons.get(0).get("text"));
        assertTrue(persons.get(1).get("text"), persons.get(1).get("text").contains("<fullname>Петров П.П.</fullname>"));
        // sendData makes up a request id with the prefix urn:pts:sac:, while requestData uses the
        // id passed to it.
        assertTrue(persons.get(0).get("X-Request-Id").startsWith("urn:pts:sac:"));
        assertEquals("true", persons.get(0).get("X-Is-Last"));
        Map<String, String> report = bus.messages("urn://dts/shad2/report/v1.0.1").get(0);
        assertEquals("urn:pts:sac:report-1", report.get("X-Request-Id"));
        assertTrue(report.get("text").contains("<idReport>7</idReport>"));
        // The sync answer goes to queue nsi.mdm.ticket.in, with the enum values written as status
        // 200 and result 2.
        String answer = bus.messages("nsi.mdm.ticket.in").get(0).get("text");
        assertTrue(answer, answer.contains("<SyncAnswer xmlns=\"http://www.mdm-vendor.example/mdm/exchange\"")
                && answer.contains("<statusCode>200</statusCode>") && answer.contains("<resultCode>2</resultCode>"));
    }

    @Test
    public void mdmBusReceivesRecordsByTheirXmlMapping() throws Exception {
        // The base mapping of the table names the XML of its records: element paths, an attribute of an element, an
        // attribute of the root; its namespace is the queue.
        List<String> sent = run("""
                EntityDTO mapping = new EntityDTO("entityxmlmapping");
                mapping.set("shortName", "timezone_mdm"); mapping.set("entitytype_name", "timezone"); mapping.set("outercatalogid", "TimeZone");
                mapping.set("xmlns", "urn://mdm/timezones"); mapping.set("is_base_mapping", true);
                mapping.doInsert();
                String[][] fields = {{"shortname", "Code", "attribute"}, {"displayname", "Names.Full", "attribute"},
                        {"gmtoffset", "Offset*minutes", "attribute"}, {"isactive", "active", "props"}};
                for (int i = 0; i < fields.length; i++) {
                    EntityDTO field = new EntityDTO("entityxmlmappingfield");
                    field.set("x_m_l_conf", mapping.getId()); field.set("entityfield_name", fields[i][0]);
                    field.set("property_name", fields[i][1]); field.set("property_type", fields[i][2]); field.set("sortorder", i);
                    field.doInsert();
                }
                EntityDTO samara = new EntityDTO("timezone");
                samara.set("shortName", "Europe/Samara"); samara.set("displayName", "Самара"); samara.set("gmtOffset", 240);
                samara.set("workspaceId", 1); samara.set("isActive", true);
                samara.doInsert();
                ContextUtils.addMessage("" + MDMAgatClient.sendData(samara));
                samara.set("displayName", null); samara.set("gmtOffset", 300);
                ContextUtils.addMessage("" + MDMAgatClient.sendData(samara));
                try { MDMAgatClient.sendData(QueryUtils.getRecordById("menu", 11)); } catch (Exception e) { ContextUtils.addMessage(e.getMessage()); }
                """);
        // Both sends succeed. The menu record has no mapping, and the exception message says so.
        assertEquals(List.of("true", "true", "entityxmlmapping not found for menu"), sent);
        // Both sends land on the queue named by the mapping's xmlns.
        List<Map<String, String>> zones = bus.messages("urn://mdm/timezones");
        assertEquals(2, zones.size());
        // "Names.Full" with Самара gives <Names><Full>Самара</Full></Names>, "Offset*minutes" with
        // 240 gives <Offset minutes="240"/>, and the props entry isactive becomes the root's
        // active attribute. endsWith skips whatever precedes the root element.
        assertTrue(zones.get(0).get("text"), zones.get(0).get("text").endsWith("<TimeZone active=\"true\" xmlns=\"urn://mdm/timezones\">"
                + "<Code>Europe/Samara</Code><Names><Full>Самара</Full></Names><Offset minutes=\"240\"/></TimeZone>"));
        // An empty field is left out.
        assertTrue(zones.get(1).get("text"), zones.get(1).get("text").endsWith("<TimeZone active=\"true\" xmlns=\"urn://mdm/timezones\">"
                + "<Code>Europe/Samara</Code><Offset minutes=\"300\"/></TimeZone>"));
        // The first message carries sequence number 1 and is marked as the last.
        assertEquals(List.of("1", "true"), List.of(zones.get(0).get("X-Seq-Num"), zones.get(0).get("X-Is-Last")));
    }

    @Test
    public void materialsOf1C() throws Exception {
        // Two materials, each with a code, a name and a unit.
        materials.putMaterial("M-001", "Кабель ВВГ 3x2,5", "м");
        materials.putMaterial("M-002", "Автомат 16 А", "шт");
        List<String> got = run("""
                Map list = RPM1CClient.getMaterials("%s", "rpm", "rpm-secret");
                ContextUtils.addMessage(list.size() + " " + list.get("M-001").get("Наименование") + " " + list.get("M-002").get("ЕдиницаИзмерения"));
                """.formatted(materials.url()));
        // The result maps each material code to an entry keyed by the service's own field names;
        // "2" is the number of materials.
        assertEquals(List.of("2 Кабель ВВГ 3x2,5 шт"), got);
        // A wrong password fails the script with the 401 the service answered.
        assertTrue(fail("RPM1CClient.getMaterials(\"" + materials.url() + "\", \"rpm\", \"wrong\");").contains("401"));
    }

    @Test
    public void jobRequisitionsOfSuccessFactors() throws Exception {
        // Two requisitions stored under ids 7 and 8.
        successFactors.putJobRequisition(7, Map.of("jobTitle", "Инженер", "status", "Open"));
        successFactors.putJobRequisition(8, Map.of("jobTitle", "Аналитик", "status", "Closed"));
        List<String> got = run("""
                import ru.ip.server.integration.sap.SAPSuccessFactors;
                ContextUtils.addMessage("" + new TreeMap(SAPSuccessFactors.getJobReqById("%1$s", "sf", "sf-secret", 7, Arrays.asList(new String[]{"jobTitle", "status", "location"}))));
                ContextUtils.addMessage("" + SAPSuccessFactors.getJobReqById("%1$s", "sf", "sf-secret", 8, Arrays.asList(new String[]{"status"})));
                """.formatted(successFactors.url()));
        // The TreeMap fixes key order. "location" is asked for but not stored, so it is absent,
        // and for 8 only the requested status comes back.
        assertEquals(List.of("{jobTitle=Инженер, status=Open}", "{status=Closed}"), got);
        // An unknown id fails the script with the not-found text.
        assertTrue(fail("ru.ip.server.integration.sap.SAPSuccessFactors.getJobReqById(\"" + successFactors.url()
                + "\", \"sf\", \"sf-secret\", 99, Arrays.asList(new String[]{\"status\"}));").contains("Job requisition 99 not found"));
    }

    @Test
    public void zadarmaCallbacks() throws Exception {
        run("""
                ru.ip.server.integration.cti.Zadarma zadarma = new ru.ip.server.integration.cti.Zadarma("zkey", "zsecret");
                zadarma.callCallback("100", "74951234567");
                zadarma.callCallback("101", "78125551234");
                """);
        // Both callbacks were recorded in call order with their from and to numbers.
        assertEquals(List.of("100 74951234567", "101 78125551234"), zadarma.callbacks().stream()
                .map(c -> c.get("from") + " " + c.get("to")).collect(Collectors.toList()));
        // A wrong secret fails the script with a 401.
        assertTrue(fail("new ru.ip.server.integration.cti.Zadarma(\"zkey\", \"wrong\").callCallback(\"100\", \"74951234567\");")
                .contains("401"));
    }

    @Test
    public void friendIncidents() throws Exception {
        List<String> got = run("""
                import ru.ip.server.rest.client.sbrf.friend.SBRFFriendRestClient;
                SBRFFriendRestClient client = new SBRFFriendRestClient("%s");
                client.authenticate("friend", "friend-secret");
                Map incident = new HashMap();
                incident.put("description", "Не печатает принтер"); incident.put("status", "ASSIGNED"); incident.put("callerName", "Иванов");
                client.saveIncident(incident);
                incident.put("description", "Нет VPN");
                client.saveIncident(incident);
                incident.put("description", "Новая заявка"); incident.put("status", "NEW");
                client.saveIncident(incident);
                List list = client.getUnAssignedIncidents();
                ContextUtils.addMessage(list.size() + " " + list.get(0).get("description") + " " + list.get(1).get("callerName"));
                Map taken = new HashMap();
                taken.put("id", list.get(0).get("id")); taken.put("status", "IN_PROGRESS");
                client.saveIncident(taken);
                ContextUtils.addMessage(client.getUnAssignedIncidents().size() + "");
                """.formatted(friend.url()));
        // Three incidents were saved, and the unassigned list holds two, the first of them the
        // first saved. After that one is set to IN_PROGRESS, one remains.
        assertEquals(List.of("2 Не печатает принтер Иванов", "1"), got);
        // Incident 1, the first saved, holds the new status.
        assertEquals("IN_PROGRESS", friend.incident(1).get("status"));
        // A wrong password makes authenticate fail with a 401.
        assertTrue(fail("new ru.ip.server.rest.client.sbrf.friend.SBRFFriendRestClient(\"" + friend.url()
                + "\").authenticate(\"friend\", \"wrong\");").contains("401"));
    }

    @Test
    public void peerServerRefusesTheLoginAndServesItsApiBehindIt() throws Exception {
        // A loopback HttpServer on a free port forwards every exchange to TestServer.request, with
        // the X-AUTH header as the session token, so EntityRestClient reaches this server over
        // real HTTP.
        HttpServer peer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        peer.createContext("/", exchange -> {
            try {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                MockHttpResponse response = TestServer.request(exchange.getRequestMethod(), exchange.getRequestURI().toString(),
                        exchange.getRequestHeaders().getFirst("X-AUTH"), body.isEmpty() ? null : body);
                byte[] answer = response.getOutput();
                // A length of -1 tells HttpServer that no body follows; any failure while
                // forwarding answers 599 instead.
                exchange.sendResponseHeaders(response.getStatus(), answer.length == 0 ? -1 : answer.length);
                exchange.getResponseBody().write(answer);
            } catch (Exception e) {
                exchange.sendResponseHeaders(599, -1);
            } finally {
                exchange.close();
            }
        });
        peer.start();
        String peerUrl = "http://127.0.0.1:" + peer.getAddress().getPort();
        try {
            // The peer's licence refuses the login, as it refuses every login.
            assertTrue(fail("new EntityRestClient(\"" + peerUrl + "\").login(\"admin\", \"admin\");")
                    .contains("Status code: 401 Превышен лимит лицензий"));

            // Behind the licence check: the client holding the token of a session a granted login leaves reads the
            // peer's records; without a token it refuses to call.
            List<String> ids = run("""
                    String[][] zones = {{"Africa/Cairo", "Cairo", "120"}, {"Africa/Lagos", "Lagos", "60"}};
                    for (String[] z : zones) {
                        EntityDTO zone = new EntityDTO("timezone");
                        zone.set("shortName", z[0]); zone.set("displayName", z[1]); zone.set("gmtOffset", Integer.valueOf(z[2]));
                        zone.set("workspaceId", 1); zone.set("isActive", true);
                        zone.doInsert();
                        ContextUtils.addMessage("" + zone.getId());
                    }
                    try { new EntityRestClient("%s").getRecordById("timezone", 1); } catch (Exception e) { ContextUtils.addMessage(e.getMessage()); }
                    """.formatted(peerUrl));
            // The third message is the client's error: without a login it holds no token.
            assertEquals("Anauthorized: authToken is null.", ids.get(2));
            EntityRestClient client = new EntityRestClient(peerUrl);
            // authToken is private in BaseRestClient, so reflection sets it to the admin's token,
            // skipping the refused login.
            Field token = BaseRestClient.class.getDeclaredField("authToken");
            token.setAccessible(true);
            token.set(client, TestServer.adminToken());
            // ids.get(0) is Cairo's id from the script.
            assertEquals("Cairo", client.getRecordById("timezone", Integer.valueOf(ids.get(0))).get("displayname"));
            assertEquals(60, client.getRecordByQuery("timezone", "shortname = 'Africa/Lagos'").get("gmtoffset"));
            // Two African zones exist at this point, Cairo and Lagos; Nairobi is added only below.
            assertEquals(2, client.getRecordList("timezone", "shortname like 'Africa/%'").size());
            // It writes there as the admin, whose access rows cover the system types.
            Integer nairobi = client.doInsert("timezone", Map.of("shortname", "Africa/Nairobi", "displayname", "Nairobi",
                    "gmtoffset", 180, "isactive", true));
            // The update map leaves out gmtoffset, and 180 is still read back, so fields left out
            // stay unchanged.
            client.doUpdate("timezone", nairobi, Map.of("timezoneid", nairobi, "shortname", "Africa/Nairobi", "displayname", "Найроби"));
            assertEquals("Найроби 180", client.getRecordById("timezone", nairobi).get("displayname") + " "
                    + client.getRecordByQuery("timezone", "shortname = 'Africa/Nairobi'").get("gmtoffset"));
        } finally {
            // stop(0) frees the port without waiting; being in finally, it runs even when an
            // assertion fails.
            peer.stop(0);
        }
    }

    @Test
    public void storedAndPlainHttpRequests() throws Exception {
        List<String> got = run("""
                EntityDTO basic = new EntityDTO("RequestAuthorization");
                basic.set("shortName", "echo_basic"); basic.set("authorizationType", "default"); basic.set("authorizationHeader", "Authorization");
                basic.set("authorizationLogin", "robot"); basic.set("authorizationPassword", "r0b0t");
                basic.doInsert();
                EntityDTO custom = new EntityDTO("RequestAuthorization");
                custom.set("shortName", "echo_token"); custom.set("authorizationType", "custom"); custom.set("authorizationHeader", "X-Token");
                custom.set("tokenJavaCode", "token = \\"T-\\" + (6 * 7);");
                custom.doInsert();
                EntityDTO get = new EntityDTO("HttpRequest");
                get.set("shortName", "echo_get"); get.set("httpMethod", "get"); get.set("url", "%1$s/items?kind=@kind");
                get.set("isAuthorization", true); get.set("requestAuthorization", "echo_basic");
                get.doInsert();
                EntityDTO post = new EntityDTO("HttpRequest");
                post.set("shortName", "echo_post"); post.set("httpMethod", "post"); post.set("url", "%1$s/orders");
                post.set("body", "{\\"order\\": \\"@order\\", \\"qty\\": @qty}");
                post.set("isAuthorization", true); post.set("requestAuthorization", "echo_token");
                post.doInsert();
                EntityDTO header = new EntityDTO("HttpHeader");
                header.set("request", "echo_post"); header.set("header_name", "X-Source"); header.set("header_value", "ipserver");
                header.doInsert();
                Map params = new HashMap();
                params.put("kind", "cable"); params.put("order", "A-17"); params.put("qty", 3);
                ContextUtils.addMessage(HttpRequestUtils.executeRequest("echo_get", params));
                ContextUtils.addMessage(HttpRequestUtils.executeRequest("echo_post", params));
                Map query = new HashMap();
                query.put("q", "1");
                ContextUtils.addMessage(HttpRequestUtils.doGetRequest("%1$s/ping", query));
                ContextUtils.addMessage(HttpRequestUtils.doPostRequest("%1$s/submit", "robot", "r0b0t", "<x/>"));
                HttpPutRequest put = new HttpPutRequest("%1$s/items/5");
                put.addQueryField("force", "yes"); put.setPayload(params);
                ContextUtils.addMessage(put.execute());
                HttpSOAPRequest soap = new HttpSOAPRequest("%1$s/soap");
                soap.setAuthorization("robot", "r0b0t"); soap.setPayload("<Envelope/>");
                ContextUtils.addMessage(soap.execute());
                HttpGetRequest missing = new HttpGetRequest("%1$s/status/404");
                try { missing.execute(); } catch (Exception e) { ContextUtils.addMessage(missing.getResultHttpCode() + ""); }
                """.formatted(echo.url()));
        // Seven messages: six echoed answers and the 404 code.
        assertEquals(7, got.size());
        // @kind in the stored URL took the kind parameter, and echo_basic added Basic auth built
        // from the robot login.
        Map<String, Object> get = echoed(got.get(0));
        assertEquals("GET /items", get.get("method") + " " + get.get("path"));
        assertEquals(Map.of("kind", "cable"), get.get("query"));
        assertEquals(basic("robot:r0b0t"), headers(get).get("Authorization"));
        // The body template's @order and @qty took the parameters, and qty, written outside
        // quotes, stays the number 3. The custom token code evaluates "T-" + (6 * 7), giving T-42
        // under X-Token. The echo reports header names with only their first letter capitalized.
        Map<String, Object> post = echoed(got.get(1));
        assertEquals(Map.of("order", "A-17", "qty", 3), post.get("body"));
        assertEquals("T-42", headers(post).get("X-token"));
        assertEquals("ipserver", headers(post).get("X-source"));
        // doGetRequest's map became the query string.
        assertEquals(Map.of("q", "1"), echoed(got.get(2)).get("query"));
        // doPostRequest with a login and password sends Basic auth and the raw body.
        assertEquals(basic("robot:r0b0t"), headers(echoed(got.get(3))).get("Authorization"));
        assertEquals("<x/>", echoed(got.get(3)).get("body"));
        // The PUT carries the force query field and the whole params map as its JSON body.
        Map<String, Object> put = echoed(got.get(4));
        assertEquals("PUT yes", put.get("method") + " " + ((Map<?, ?>) put.get("query")).get("force"));
        assertEquals(Map.of("kind", "cable", "order", "A-17", "qty", 3), put.get("body"));
        // The SOAP request sends its body as given, with a text/xml content type.
        assertEquals("<Envelope/>", echoed(got.get(5)).get("body"));
        assertTrue(headers(echoed(got.get(5))).get("Content-type").startsWith("text/xml"));
        // The 404 made execute throw, and getResultHttpCode still returned 404.
        assertEquals("404", got.get(6));
        // An unknown stored request fails the script with a not-found text that quotes its name.
        assertTrue(fail("HttpRequestUtils.executeRequest(\"no_such_request\", new HashMap());")
                .contains("Запись в таблице запроса('HttpRequest') не найдена по id/shortName('no_such_request')"));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> echoed(String answer) throws Exception {
        // Parses one echoed answer into a map.
        return TestServer.JSON.readValue(answer, Map.class);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String> headers(Map<String, Object> echoed) {
        return (Map<String, String>) echoed.get("headers");
    }

    private static String basic(String credentials) {
        // The expected header: "Basic " plus the Base64 of login:password as UTF-8 bytes.
        return "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void jsonRecordKeepsTheFieldsAfterAnArrayField() throws Exception {
        // One object in an array. offset comes after the array field aliases and must still be
        // found, giving "60".
        assertEquals(List.of("60"), run("""
                JsonReader reader = new JsonReader(new java.io.ByteArrayInputStream(
                        "[{\\"code\\": \\"Europe/Oslo\\", \\"aliases\\": [\\"Norway\\"], \\"offset\\": 60}]".getBytes()));
                reader.hasNext();
                ContextUtils.addMessage(String.valueOf(reader.getNext().getElementByName("offset").get().getValueElement().get().getValue()));
                """));
    }

    @Test
    public void integrationScriptLoadsRecordsFromAStoredRequest() throws Exception {
        // The script stores a POST to /zones whose body holds one fixed zone and one built from
        // @zone, @city and @offset. It maps code, city and offset onto shortname, displayname and
        // gmtoffset, with code as the required reconciliation field, and runs this through a
        // manual integration script that reads the zones node as JSON.
        List<String> logs = run("""
                EntityDTO request = new EntityDTO("HttpRequest");
                request.set("shortName", "zones_request"); request.set("httpMethod", "post"); request.set("url", "%s/zones");
                request.set("body", "{\\"zones\\": [{\\"code\\": \\"Pacific/Auckland\\", \\"city\\": \\"Auckland\\", \\"offset\\": 780}, {\\"code\\": \\"@zone\\", \\"city\\": \\"@city\\", \\"offset\\": @offset}]}");
                request.doInsert();
                EntityDTO mapping = new EntityDTO("IntegrationEntityMapping");
                mapping.set("shortName", "zone_mapping"); mapping.set("displayName", "Часовые пояса"); mapping.set("tableName", "timezone");
                mapping.set("isAbstract", false); mapping.set("reconciliationType", "FIELD"); mapping.set("mergeStrategyType", 3);
                mapping.doInsert();
                String[][] fields = {{"code", "shortname", "1"}, {"city", "displayname", "2"}, {"offset", "gmtoffset", "3"}};
                for (String[] f : fields) {
                    EntityDTO field = new EntityDTO("IntegrationFieldMapping");
                    field.set("shortName", "zone_" + f[1]); field.set("integrationEntityMapping", "zone_mapping");
                    field.set("integrationLinkFieldName", f[0]); field.set("systemFieldName", f[1]);
                    field.set("integrationFieldOrder", Integer.valueOf(f[2])); field.set("mappingType", "value");
                    field.set("reconciliationField", "1".equals(f[2])); field.set("requiredField", "1".equals(f[2]));
                    field.set("isActive", true);
                    field.doInsert();
                }
                EntityDTO script = new EntityDTO("IntegrationScript");
                script.set("shortName", "zones_script"); script.set("displayName", "Загрузка часовых поясов");
                script.set("callingType", "manual"); script.set("launchCondition", "true"); script.set("integration_logs_condition", true);
                script.doInsert();
                EntityDTO load = new EntityDTO("IntegrationMappingScript");
                load.set("shortName", "zones_load"); load.set("displayName", "Пояса из запроса"); load.set("integrationScript", "zones_script");
                load.set("integrationOrder", 1); load.set("dataGetType", "http"); load.set("request", "zones_request");
                load.set("integrationEntityMapping", "zone_mapping"); load.set("dataStructure", "json");
                load.set("dataTransformationType", "param"); load.set("dataTransformationNode", "zones"); load.set("isActive", true);
                load.doInsert();
                Map context = new HashMap();
                context.put("zone", "America/Lima"); context.put("city", "Lima"); context.put("offset", -300);
                IntegrationEngine engine = new IntegrationEngine();
                engine.execScript("zones_script", context);
                ContextUtils.addMessage(String.join("\\n", engine.getLogs()));
                ContextUtils.addMessage(QueryUtils.getRecordByShortName("timezone", "America/Lima").get("gmtOffset") + " "
                        + QueryUtils.select().from("integration_log").getRecord().get("status"));
                context.put("city", "Лима");
                Map counts = new TreeMap(IntegrationUtils.loadDataByIntegrationMapping("zones_load", new HashMap(), context));
                counts.remove("log");
                ContextUtils.addMessage(counts + " " + QueryUtils.getRecordByShortName("timezone", "America/Lima").get("displayName"));
                IntegrationEngine unknown = new IntegrationEngine();
                unknown.execScript("no_such_script");
                ContextUtils.addMessage(String.join("\\n", unknown.getLogs()));
                """.formatted(echo.url()));
        // The engine's log counts the fixed Auckland zone and the Lima zone built from the
        // context, both created.
        assertTrue(logs.get(0), logs.get(0).contains("Всего Обработано [2] записей, из них Создано [2]"));
        // Lima's offset -300 came from the context map, and the integration log row reads SUCCESS.
        assertEquals("-300 SUCCESS", logs.get(1));
        // Again with the mapping alone: the unchanged record is left, the changed one updated.
        assertEquals("{created=0, error=0, notUpdated=1, passed=0, updated=1} Лима", logs.get(2));
        // An unknown script does not throw; the engine only logs that it was not found.
        assertTrue(logs.get(3), logs.get(3).contains("Сценарий входящих интеграций c внутренним именем 'no_such_script' не найден."));
    }
}
