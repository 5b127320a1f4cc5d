/*
 * Builds one workspace over the server's HTTP endpoints in defineModules, then runs every test
 * against that shared state. The setup creates the tables and fields, CI types, parameters, health
 * ranges, calculation lines, typical faults, rules bound to table events, a class library and
 * three related CIs. The static fields keep the keys the tests read, and cleared counts the usage
 * flags tests reset, so the report check holds in any test order. Most requests go through post,
 * which carries the manager's session. Records a test adds stay in place, so each test makes its
 * own CIs and filters by them.
 */
package ru.ip.server.module;

import static org.junit.Assert.assertEquals;
import static ru.ip.server.security.TestServer.created;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.jboss.resteasy.mock.MockHttpResponse;
import org.junit.BeforeClass;
import org.junit.Test;

import ru.ip.server.module.itsm.PriorityCode;
import ru.ip.server.security.TestServer;

/**
 * The domain modules in a workspace that uses them ("itsm", in trial: its subscription INACTIVE), whose administrator
 * defines their tables with the fields the modules' code reads and the CMDB's settings through the endpoints: CI types
 * service, server and software; the server's load (manual, in per cent) and health (load plus ten times its
 * software's errors, with OK, WARN and ERROR ranges); the service's health (the worst of its servers'); a typical fault
 * of the server's health; and the rules of ciparam that keep a parameter's health indicator, log its changes and
 * recalculate the CIs above it (RSMUtils, CITypeParamUtils). The CRM that trial usage is reported to is this server
 * over HTTP.
 */
@SuppressWarnings("unchecked")
public class DomainModulesTest {

    /**
     * Key of the itsm workspace. script sets it as the system context, and usage finds the trial
     * row by it.
     */
    private static int workspaceId;
    /**
     * Session of the workspace's manager from TestServer.grantedSession; post and get send it with
     * each request.
     */
    private static String manager;
    /**
     * Keys of the citype records service, server and software. The RSM tree uses them as the first
     * half of its type_ci ids.
     */
    private static int service;
    private static int server;
    private static int software;
    /**
     * Keys of citypeparams rows: load and health belong to server, errors to software, and disk is
     * the server's DEFECTS parameter fed by DISK defects.
     */
    private static int load;
    private static int health;
    private static int errors;
    private static int disk;
    /**
     * The Mail service, mx1 server and Postfix software, related Mail above mx1 above Postfix.
     * Postfix's 4 errors give mx1 a health of 60.
     */
    private static int mail;
    private static int mx1;
    private static int postfix;
    /**
     * How many usage flags clearUsage switched from true to false. Each one lets the next save
     * report to the CRM again, so assertReportedOncePerModule adds it to the expected count.
     */
    private static int cleared;

    @BeforeClass
    public static void defineModules() throws Exception {
        // serve returns the port of a listener on this machine. saasCRMUrl points there, and
        // TestServer.served later lists the requests it received.
        int crm = TestServer.serve();
        TestServer.start("ipserver_modules", Map.of("saasCRMUrl", "http://127.0.0.1:" + crm));
        // Made through TestServer.post before the manager exists; status INACTIVE puts the
        // workspace in trial.
        workspaceId = id(created(TestServer.post("/json/v2/xapi/entity/workspace/create", "{\"shortName\":\"itsm\","
                + "\"displayName\":\"ITSM\",\"isActive\":1,\"deploymentStatus\":\"AVAILABLE\",\"status\":\"INACTIVE\"}")), "workspaceid");
        // The manager is a user of this workspace, joined to access group 2 and given a session.
        // Each later call of post carries that session.
        int managerId = id(created(TestServer.post("/json/v2/xapi/entity/user/create", "{\"loginName\":\"manager\","
                + "\"fullName\":\"Manager\",\"roleId\":1,\"status\":\"REGISTERED\",\"workspaceId\":" + workspaceId + "}")), "userid");
        created(TestServer.post("/json/v2/xapi/entity/accessgroupuser/create", "{\"accessGroupId\":2,\"userId\":" + managerId + "}"));
        manager = TestServer.grantedSession(managerId);

        // Each type call takes pairs of field name and format id. The incident fields are the ones
        // the raised incidents are later read back by, such as ci, priority, deadline and source.
        type("incident", "", "ciType", 1, "ci", 1, "ciTypeParam", 1, "ciTypicalFault", 1, "service", 1, "source", 5,
                "description", 6, "deadline", 7, "priority", 1);
        // Tables whose entity types become those of the three CI types; their keys feed the citype
        // records and the rule bindings.
        int serviceTable = type("service", "");
        // Reference tables that serviceAndReferencesCountAsTrialUsage saves to count as ref_mgmt
        // usage.
        type("r_orgunit", "");
        type("workgroup", "");
        type("r_location", "");
        int serverTable = type("server", "");
        int softwareTable = type("software", "");
        type("citype", "", "entityType", 1, "tableName", 5, "icon", 5, "activeItemsQuery", 5);
        // pkFieldName makes this table's key ciparamsid, which is why record reads citypeparams
        // keys under that name.
        type("citypeparams", ",\"pkFieldName\":\"ciparamsid\"", "ciType", 1, "paramName", 5, "calculationType", 5,
                "calculation", 6, "value_format", 1, "fieldType", 5, "defaultValue", 5, "sortOrder", 1, "unitOfMeasure", 1,
                "defect_type", 5, "defect_calculation_type", 5);
        // One row per CI and parameter, holding its value and health indicator; the table's key
        // binds the two ciparam rules.
        int ciparam = type("ciparam", "", "ci", 1, "ciType", 1, "ciParam", 1, "value", 5, "healthIndicator", 5);
        // The tree queries read the relation's four fields from its main table (CIRelationUtils): they are indexed.
        type("cirelation", "", "citype1", -1, "ci1", -1, "citype2", -1, "ci2", -1);
        // Relation settings between CI types, checked for cycles in
        // cmdbComputesParametersAndRefusesLoops.
        type("cirelation_config", "", "ciType", 1, "related_ciType", 1, "relation_type", 5);
        // Calculation lines: an upper parameter computed from lower ones, each optionally weighted
        // by paramWeight.
        type("citypeparamcalcline", "", "upCiTypeParam", 1, "downCiParam", 1, "calculationType", 5, "paramWeight", 2);
        type("citypeparamhealth", "", "ciTypeParamId", 1, "healthIndicator", 5, "valueRangeType", 5, "lowerValue", 2, "upperValue", 2);
        type("citypicalfault", "", "ciTypeParam", 1, "lowerValue", 2, "upperValue", 2, "conditionScript", 6, "priority", 1,
                "deadlineUnits", 5, "deadline", 1);
        // Health change log that the ciparam_rsm rule writes through
        // CITypeParamUtils.logHealthChange.
        type("ciparamhealthlog", "", "ciTypeId", 1, "ciId", 1, "ciTypeParamId", 1, "oldHealthValue", 5, "newHealthValue", 5,
                "oldValue", 5, "newValue", 5, "sessionContextTag", 5, "newHealthLowerValue", 2, "newHealthUpperValue", 2);
        // The defect table's key binds the defect_incident rule.
        int defect = type("defect", "", "ci_type", 1, "ci_id", 1, "code_defect", 5, "value", 2);
        type("defect_type_fault", "", "defectTypeCode", 5, "lowerValue", 2, "upperValue", 2, "conditionScript", 6);
        type("defect_incident", "", "defectId", 1, "incidentId", 1);
        // Template and last-planned-date tables that PlanningActivityUtils reads and writes in
        // planningDatesOfAMonth.
        type("plannedactivity_template", "", "ciTypeId", 1, "ciQuery", 5);
        type("cilastplanneddate", "", "ciTypeId", 1, "ciId", 1, "templateId", 1, "lastPlannedDate", 7);
        // The workspace's class library (its entity classes now exist), which the rules' code is checked against.
        assertEquals(200, TestServer.request("GET", "/json/cluster/local/classlibrary/compile", null, null).getStatus());

        // Unit attached to the load parameter; rsmTreeOfThreeLevels reads back its shortName as %.
        int percent = id(created(post("/json/v2/xapi/entity/r_unitofmeasure/create", "{\"displayName\":\"Percent\",\"shortName\":\"%\"}")), "r_unitofmeasureid");
        // Each CI type points at its table's entity type; the system logic derives the type's
        // tablename from it.
        service = record("citype", "{\"shortName\":\"service\",\"displayName\":\"Service\",\"entityType\":" + serviceTable + "}");
        server = record("citype", "{\"shortName\":\"server\",\"displayName\":\"Server\",\"entityType\":" + serverTable + "}");
        software = record("citype", "{\"shortName\":\"software\",\"displayName\":\"Software\",\"entityType\":" + softwareTable + "}");
        // param takes the CI type, name, calculation, value format, default and unit. errors and
        // load are entered by hand, server health is computed by SUM, and service health by MAX
        // over their calculation lines.
        errors = param(software, "errors", "MANUAL", 1, "0", null);
        load = param(server, "load", "MANUAL", 2, "20", percent);
        health = param(server, "health", "SUM", 2, "0", null);
        int serviceHealth = param(service, "health", "MAX", 2, "0", null);
        // DEFECTS parameter with MAX: its value is the largest of the server's DISK defects, 92
        // and then 97 in defectsRaiseAndUpdateTheirIncident.
        disk = record("citypeparams", "{\"ciType\":" + server + ",\"paramName\":\"disk\",\"displayName\":\"disk\",\"calculationType\":"
                + "\"DEFECTS\",\"value_format\":2,\"defect_type\":\"DISK\",\"defect_calculation_type\":\"MAX\"}");
        // Server health ranges: OK below 50, WARN from 50 to 80 and ERROR from 80, where a null
        // bound leaves that side open. mx1 at 60 is WARN, while web1 at 90 and db1 at 99 are
        // ERROR.
        range(health, "OK", null, 50);
        range(health, "WARN", 50, 80);
        range(health, "ERROR", 80, null);
        // Service health has only an OK range below 100, so Mail's 60 is OK even though mx1's is
        // WARN.
        range(serviceHealth, "OK", null, 100);
        // Overload applies when health lies between 85 and 95 and the script finds load above 80.
        // web1 at load 90 matches and gets priority 2 with a 4 hour deadline; db1 at 99 falls
        // outside the range.
        record("citypicalfault", "{\"displayName\":\"Overload\",\"ciTypeParam\":" + health + ",\"lowerValue\":85,\"upperValue\":95,"
                + "\"conditionScript\":\"ci.getParamValueAsDouble(\\\"load\\\") > 80\",\"priority\":2,\"deadlineUnits\":\"HOUR\",\"deadline\":4}");
        // Server health is the MAX of its own load plus the SUM of its software's errors weighted
        // by 10, so mx1 gets 20 + 10 × 4 = 60. This first line joins two server parameters, and
        // the system logic stores it as CURRENT_CI_PARAM_VALUE.
        record("citypeparamcalcline", "{\"upCiTypeParam\":" + health + ",\"downCiParam\":" + load + ",\"calculationType\":\"MAX\"}");
        record("citypeparamcalcline", "{\"upCiTypeParam\":" + health + ",\"downCiParam\":" + errors + ",\"calculationType\":\"SUM\",\"paramWeight\":10}");
        // Service health is the MAX of its servers' health, so Mail, with mx1 alone, gets 60.
        record("citypeparamcalcline", "{\"upCiTypeParam\":" + serviceHealth + ",\"downCiParam\":" + health + ",\"calculationType\":\"MAX\"}");
        // On ciparam events 1 and 3, sets healthIndicator on the record from its value, through
        // the CI's type and key and the parameter.
        rule("ciparam_health", "record.set(\"healthIndicator\", RSMUtils.getCIParamHealthIndicator(new CI(record.getAsInteger(\"ciType\"), "
                + "record.getAsInteger(\"ci\")), record.getAsInteger(\"ciParam\"), record.get(\"value\")));", ciparam, 1, 3);
        // On ciparam events 2 and 4, logs the change against oldrecord and recalculates the CI's
        // parameters. The health moving to ERROR leads to the incidents checked in
        // healthTurnedErrorRaisesIncidents.
        rule("ciparam_rsm", "CITypeParamUtils.logHealthChange(oldrecord, record); "
                + "RSMUtils.updateParameters(record.getAsInteger(\"ciType\"), record.getAsInteger(\"ci\"));", ciparam, 2, 4);

        // One rule for all three CI tables: a new service, server or software gets its ciparam
        // rows, which paramRow expects to find once per parameter.
        rule("ci_parameters", "RSMUtils.createParameters(record);", serviceTable, 2);
        bind("ci_parameters", serverTable, 2);
        bind("ci_parameters", softwareTable, 2);
        // A defect of a CI raises or updates the incident of its typical fault, made by the workspace's own class.
        record("classlibrary", "{\"displayName\":\"RSMDefectUtils\",\"isActive\":1,\"definition\":" + TestServer.JSON.writeValueAsString(
                "public static Integer createIncidentByDefect(EntityDTO defect, EntityDTO fault) {"
                + " EntityDTO incident = new EntityDTO(\"incident\"); incident.set(\"ciType\", defect.get(\"ci_type\"));"
                + " incident.set(\"ci\", defect.get(\"ci_id\")); incident.set(\"source\", \"DEFECT\");"
                + " incident.set(\"displayName\", fault.getAsString(\"displayName\") + \": \" + defect.get(\"value\"));"
                + " incident.doInsert(); return incident.getId(); }"
                + "public static void updateIncidentByDefect(EntityDTO incident, EntityDTO defect, EntityDTO fault) {"
                + " incident.set(\"displayName\", fault.getAsString(\"displayName\") + \": \" + defect.get(\"value\")); incident.doUpdate(); }") + "}");
        // On defect events 2 and 4, raises or updates incidents for the CI's defects, then
        // recalculates the CI's parameters so the DEFECTS value follows.
        rule("defect_incident", "DefectUtils.createOrUpdateIncidentsByDefects(record.getAsInteger(\"ci_type\"), record.getAsInteger(\"ci_id\"));"
                + "RSMUtils.updateParameters(record.getAsInteger(\"ci_type\"), record.getAsInteger(\"ci_id\"));", defect, 2, 4);
        // DISK defects valued from 90 to 100 raise "Disk almost full": a value of 70 raises none,
        // while 92 and 97 do.
        record("defect_type_fault", "{\"displayName\":\"Disk almost full\",\"defectTypeCode\":\"DISK\",\"lowerValue\":90,\"upperValue\":100}");

        mail = record("service", "{\"displayName\":\"Mail\"}");
        mx1 = record("server", "{\"displayName\":\"mx1\"}");
        postfix = record("software", "{\"displayName\":\"Postfix\"}");
        // Relations run from upper to lower, mx1 above Postfix and Mail above mx1. Postfix's
        // errors, set to 4 next, give mx1 60 WARN and Mail 60 OK.
        relation(server, mx1, software, postfix);
        relation(service, mail, server, mx1);
        setParam(postfix, errors, "4");
    }

    /**
     * ITSM: a server whose health turns ERROR raises an incident (RSMUtils.createIncidentByRSMHealthLog): with the
     * priority and deadline of the typical fault its value falls in, else PriorityCode.HIGH due in a day; the
     * incidents and an interaction count once each as trial usage of their modules, reported to the CRM.
     */
    @Test
    public void healthTurnedErrorRaisesIncidents() throws Exception {
        // CIs for this test only: Web above web1 and db1. These servers have no software, so their
        // health is their load alone.
        int web = record("service", "{\"displayName\":\"Web\"}");
        int web1 = record("server", "{\"displayName\":\"web1\"}");
        int db1 = record("server", "{\"displayName\":\"db1\"}");
        relation(service, web, server, web1);
        relation(service, web, server, db1);
        // Taken before the saves, so each deadline minus now is close to its span; the asserts
        // allow one minute either way.
        long now = System.currentTimeMillis();

        // Load 90 gives web1 a health of 90: ERROR, inside Overload's 85 to 95, and load is above
        // 80.
        setParam(web1, load, "90");
        Map<String, Object> overload = incident(web1);
        assertEquals("Типовая неисправность 'Overload': Показатель здоровья параметра 'health' КЕ Server " + web1
                + " перешел в значение ERROR", overload.get("displayname"));
        assertEquals(2, overload.get("priority"));
        assertEquals(4 * 3600_000L, (Long) overload.get("deadline") - now, 60_000L);
        // The incident's service is Web, reached through web1's relation.
        assertEquals(web, overload.get("service"));
        assertEquals(health, overload.get("citypeparam"));
        assertEquals("RSM", overload.get("source"));

        // Load 99 gives a health of 99, which is ERROR but above Overload's upper bound of 95. No
        // typical fault applies, so the incident gets HIGH priority and a 24 hour deadline.
        setParam(db1, load, "99");
        Map<String, Object> down = incident(db1);
        assertEquals("Показатель здоровья параметра 'health' КЕ Server " + db1 + " перешел в значение ERROR", down.get("displayname"));
        assertEquals(PriorityCode.HIGH.getCode(), down.get("priority"));
        assertEquals(24 * 3600_000L, (Long) down.get("deadline") - now, 60_000L);
        assertEquals(null, down.get("citypicalfault"));

        // The interaction sets service_desk, while the incidents above set incident_mgmt.
        created(post("/json/v2/xapi/entity/interaction/create", "{\"displayName\":\"Mail is slow\",\"treatment\":\"phone\"}"));
        assertEquals(true, usage().get("incident_mgmt"));
        assertEquals(true, usage().get("service_desk"));
        assertReportedOncePerModule();
    }

    /**
     * A CI's defects: the typical fault its value falls in raises an incident once (DefectUtils, through the
     * workspace's class library), later values update it; the CI's DEFECTS parameter is their maximum.
     */
    @Test
    public void defectsRaiseAndUpdateTheirIncident() throws Exception {
        // A fresh server, so its single incident and its disk value are not shared with other
        // tests.
        int fs1 = record("server", "{\"displayName\":\"fs1\"}");
        // 70 is below the fault's lower bound of 90, so no DEFECT incident exists yet.
        record("defect", "{\"ci_type\":" + server + ",\"ci_id\":" + fs1 + ",\"code_defect\":\"DISK\",\"value\":70}");
        assertEquals(0L, TestServer.value("SELECT count(*) FROM itsm.v_incident WHERE source = 'DEFECT'"));
        int full = record("defect", "{\"ci_type\":" + server + ",\"ci_id\":" + fs1 + ",\"code_defect\":\"DISK\",\"value\":92}");
        // 92 falls between 90 and 100, so one incident is made through the class library; the
        // value reads back as 92.0.
        assertEquals("Disk almost full: 92.0 DEFECT", incident(fs1).get("displayname") + " " + incident(fs1).get("source"));
        assertEquals("92.0", paramRow(fs1, disk).get("value"));
        // Updating the same defect to 97 renames the existing incident instead of raising another;
        // incident still requires exactly one.
        assertEquals(200, post("/json/v2/xapi/entity/defect/" + full + "/update", "{\"value\":97}").getStatus());
        assertEquals("Disk almost full: 97.0", incident(fs1).get("displayname"));
        // defect_incident links the defect to that same incident.
        assertEquals(incident(fs1).get("incidentid"), TestServer.value("SELECT incidentid FROM itsm.v_defect_incident WHERE defectid = ?", full));
        assertEquals("97.0", paramRow(fs1, disk).get("value"));
    }

    /**
     * Service catalogue and references: each saved record counts as its module's trial usage (its flag cleared before
     * each save, so each table's logic sets it again), reported once per first use.
     */
    @Test
    public void serviceAndReferencesCountAsTrialUsage() throws Exception {
        // Each row gives the table, display name and usage flag its save sets: service counts as
        // cms_mgmt, and the three references as ref_mgmt.
        for (String[] saved : new String[][]{{"service", "Printing", "cms_mgmt"}, {"r_orgunit", "Head office", "ref_mgmt"},
                {"workgroup", "Service desk, line 1", "ref_mgmt"}, {"r_location", "Moscow, Tverskaya 1", "ref_mgmt"}}) {
            // Cleared first, so each save has to set the flag itself, even when ref_mgmt was set
            // by the row before.
            clearUsage(saved[2]);
            record(saved[0], "{\"displayName\":\"" + saved[1] + "\"}");
            assertEquals(saved[0], true, usage().get(saved[2]));
        }
        // A second location while ref_mgmt is already set, so no further report is expected.
        record("r_location", "{\"displayName\":\"Kazan, Baumana 2\"}");
        assertReportedOncePerModule();
    }

    /**
     * CMDB: the settings' system logic (a CI type's table from its entity type, a parameter's field type from its
     * format, a same-type calculation line made CURRENT_CI_PARAM_VALUE), the parameters the relations computed, their
     * health, and the mistakes the code refuses.
     */
    @Test
    public void cmdbComputesParametersAndRefusesLoops() throws Exception {
        assertEquals("server", get("citype", server).get("tablename"));
        // value_format 2 of load gives field type DOUBLE.
        assertEquals("DOUBLE", get("citypeparams", load).get("fieldtype"));
        // health and load are both server parameters, so the line posted as MAX is stored as
        // CURRENT_CI_PARAM_VALUE.
        assertEquals("CURRENT_CI_PARAM_VALUE", TestServer.value("SELECT calculationtype FROM itsm.v_citypeparamcalcline "
                + "WHERE upcitypeparam = ? AND downciparam = ?", health, load));
        // mx1: its load 20 and ten times Postfix's 4 errors; Mail: the worst of its servers'.
        assertEquals("60.0 WARN", paramRow(mx1, health).get("value") + " " + paramRow(mx1, health).get("healthindicator"));
        // The service's health parameter is not kept in a field, so its key is looked up by CI
        // type and name.
        Map<?, ?> mailHealth = paramRow(mail, (Integer) TestServer.value("SELECT ciparamsid FROM itsm.v_citypeparams "
                + "WHERE citype = ? AND paramname = 'health'", service));
        assertEquals("60.0 OK", mailHealth.get("value") + " " + mailHealth.get("healthindicator"));

        // A parameter without value_format is refused.
        assertEquals("Укажите формат поля", error(post("/json/v2/xapi/entity/citypeparams/create",
                "{\"ciType\":" + server + ",\"paramName\":\"uptime\",\"calculationType\":\"MANUAL\"}")));
        // errors belongs to software and health to server, so CURRENT_CI_PARAM_VALUE is refused
        // across the two types.
        assertEquals("CURRENT_CI_PARAM_VALUE calculation type can't be applied to parameters for different ci types",
                error(post("/json/v2/xapi/entity/citypeparamcalcline/create", "{\"upCiTypeParam\":" + health
                        + ",\"downCiParam\":" + errors + ",\"calculationType\":\"CURRENT_CI_PARAM_VALUE\"}")));
        // Postfix above Mail would close the path Mail → mx1 → Postfix. The message names both
        // ends and the path as type_ci ids.
        assertEquals("Loop reference between " + service + "_" + mail + " and " + software + "_" + postfix + ". See relation path "
                + service + "_" + mail + "->" + server + "_" + mx1 + "->" + software + "_" + postfix, error(post("/json/v2/xapi/entity/cirelation/create",
                "{\"citype1\":" + software + ",\"ci1\":" + postfix + ",\"citype2\":" + service + ",\"ci2\":" + mail + "}")));
        assertEquals("Self reference", error(post("/json/v2/xapi/entity/cirelation/create",
                "{\"citype1\":" + server + ",\"ci1\":" + mx1 + ",\"citype2\":" + server + ",\"ci2\":" + mx1 + "}")));
        // With service a parent of server and software placed under server by child_parent, making
        // software a parent of service closes a cycle. The message lists the three types by
        // display name.
        int serviceServer = record("cirelation_config", "{\"ciType\":" + service + ",\"related_ciType\":" + server + ",\"relation_type\":\"parent_child\"}");
        record("cirelation_config", "{\"ciType\":" + software + ",\"related_ciType\":" + server + ",\"relation_type\":\"child_parent\"}");
        assertEquals("Обнаружены циклические зависимости между настройками связей КЕ: \nServer, Service, Software",
                error(post("/json/v2/xapi/entity/cirelation_config/create", "{\"ciType\":" + software
                        + ",\"related_ciType\":" + service + ",\"relation_type\":\"parent_child\"}")));
        // A setting turned round makes no loop with its own old direction.
        assertEquals(200, post("/json/v2/xapi/entity/cirelation_config/" + serviceServer + "/update", "{\"relation_type\":\"child_parent\"}").getStatus());
    }

    /** The resource-service model: Mail's tree, its server expanded, three levels with their health and parameters. */
    @Test
    public void rsmTreeOfThreeLevels() throws Exception {
        // Tree ids join the citype key and the CI key with _, and expanding mx1 brings Postfix
        // into the answer.
        Map<String, Object> tree = TestServer.object(post("/json/modules/rsm/get_tree/service/" + mail,
                "{\"expandRsmIds\":[\"" + server + "_" + mx1 + "\"]}"));
        assertEquals(List.of(Map.of("from", service + "_" + mail, "to", server + "_" + mx1),
                Map.of("from", server + "_" + mx1, "to", software + "_" + postfix)), tree.get("relations"));
        // A TreeMap keyed by display name sorts uppercase before lowercase, giving the order Mail,
        // Postfix, mx1.
        Map<String, Map<String, Object>> items = new TreeMap<>();
        for (Object item : (List<?>) tree.get("items")) {
            items.put((String) ((Map<?, ?>) item).get("displayName"), (Map<String, Object>) item);
        }
        assertEquals(List.of("Mail", "Postfix", "mx1"), List.copyOf(items.keySet()));
        // Levels count from the root: Mail 0, mx1 1 and Postfix 2. Postfix's type has no health
        // parameter, so its health is UNKNOWN.
        assertEquals("0 OK 1", items.get("Mail").get("level") + " " + items.get("Mail").get("health") + " " + items.get("Mail").get("childrenCount"));
        assertEquals("1 WARN 1", items.get("mx1").get("level") + " " + items.get("mx1").get("health") + " " + items.get("mx1").get("childrenCount"));
        assertEquals("2 UNKNOWN 0", items.get("Postfix").get("level") + " " + items.get("Postfix").get("health") + " " + items.get("Postfix").get("childrenCount"));
        Map<String, Map<?, ?>> params = new TreeMap<>();
        // mx1's parameters keyed by name: health is 60 WARN, and load is 20 with unit %.
        for (Object param : (List<?>) items.get("mx1").get("params")) {
            params.put((String) ((Map<?, ?>) param).get("paramName"), (Map<?, ?>) param);
        }
        assertEquals("60.0 WARN", params.get("health").get("value") + " " + params.get("health").get("health"));
        assertEquals("20.0 %", params.get("load").get("value") + " " + ((Map<?, ?>) params.get("load").get("measureUnit")).get("shortName"));

        // Children of mx1 alone: one relation, to Postfix.
        Map<String, Object> children = TestServer.object(post("/json/modules/rsm/get_children/server/" + mx1, "{}"));
        assertEquals(List.of(Map.of("from", server + "_" + mx1, "to", software + "_" + postfix)), children.get("relations"));
        assertEquals(2, ((List<?>) children.get("items")).size());
        // An unknown CI type short name returns its message in the answer's error field.
        assertEquals("Тип КЕ с системным именем 'printer' не найден", TestServer.object(post("/json/modules/rsm/get_tree/printer/1", "{}")).get("error"));
    }

    /**
     * Planning: the dates each kind of recurring activity gives for March 2025, as a script asks the services; the
     * template's CIs planned until a date once (PlanningActivityUtils); an interval with no count refused.
     */
    @Test
    public void planningDatesOfAMonth() throws Exception {
        // March 2025 starts on a Saturday. Daily gives all 31 days at 09:00, and the 7-day
        // interval from the start gives 1, 8, 15, 22 and 29 at midnight. Day 1 in weeks 1 and 3
        // gives Mondays 3 and 17. Monthly days 1 and 15 add 31 with the flag true. Annual gives
        // 08.03 only, since 31.12 is outside the month. An interval with a null count throws
        // ValidationException last.
        assertEquals(List.of(
                "daily: " + String.join(", ", java.util.stream.IntStream.rangeClosed(1, 31).mapToObj(d -> String.format("%02d 09:00", d)).toArray(String[]::new)),
                "interval: 01 00:00, 08 00:00, 15 00:00, 22 00:00, 29 00:00",
                "weekly in month: 03 09:00, 17 09:00",
                "monthly: 01 09:00, 15 09:00, 31 09:00",
                "annual: 08 09:00",
                "Укажите параметр интервал ('Ед изменения' и 'Кол-во единиц') для IntervalPlanningService"), messages(script(
                "DateTimeZone utc = DateTimeZone.UTC; LocalTime nine = new LocalTime(9, 0);"
                + "Map services = new LinkedHashMap();"
                + "services.put(\"daily\", new DailyPlanningService(utc, nine));"
                + "services.put(\"interval\", new IntervalPlanningService(utc, \"DAY\", 7));"
                + "services.put(\"weekly in month\", new DayInWeekOfMonthPlanningService(utc, nine, Arrays.asList(new Integer[]{1}), Arrays.asList(new Integer[]{1, 3})));"
                + "services.put(\"monthly\", new MonthlyPlanningService(utc, nine, Arrays.asList(new Integer[]{1, 15}), true, new ArrayList()));"
                + "services.put(\"annual\", new AnnualPlanningService(utc, nine, Arrays.asList(new String[]{\"08.03\", \"31.12\"})));"
                + "for (Object kind : services.keySet()) {"
                + "  List dates = new ArrayList();"
                + "  for (Object d : ((PlanningService) services.get(kind)).getNextTimeList(new DateTime(2025, 3, 1, 0, 0, utc), new DateTime(2025, 3, 31, 23, 59, utc)))"
                + "    dates.add(((DateTime) d).toString(\"dd HH:mm\"));"
                + "  ContextUtils.addMessage(kind + \": \" + CommonUtils.join(dates, \", \"));"
                + "}"
                + "try { new IntervalPlanningService(utc, \"DAY\", null); } catch (ValidationException e) { ContextUtils.addMessage(e.getMessage()); }")));

        // Among the servers, only mx1 matches displayname like 'mx%'; web1, db1 and fs1 do not.
        int template = record("plannedactivity_template", "{\"displayName\":\"Backup\",\"ciTypeId\":" + server + ",\"ciQuery\":\"displayname like 'mx%'\"}");
        // The template's CIs not yet planned for a date, each planned in turn: none left for that date, all for the next.
        assertEquals(List.of("2025-03-31: [" + mx1 + "]", "2025-03-31: []", "2025-04-30: [" + mx1 + "]"), messages(script(
                "EntityDTO template = QueryUtils.getRecordById(\"plannedactivity_template\", " + template + ");"
                + "DateTime march = new DateTime(2025, 3, 31, 9, 0, DateTimeZone.UTC);"
                + "for (DateTime until : new DateTime[]{march, march, march.plusMonths(1)}) {"
                + "  List planned = new ArrayList();"
                + "  ScrollQuery unplanned = PlanningActivityUtils.getUnplannedCIsQuery(template, until).getScroll();"
                + "  while (unplanned.hasNext()) {"
                + "    Integer ci = unplanned.getNext().getAsInteger(\"serverid\"); planned.add(ci);"
                + "    PlanningActivityUtils.updateCiLastPlannedDate(" + server + ", ci, template.getId(), until);"
                + "  }"
                + "  ContextUtils.addMessage(until.toString(\"yyyy-MM-dd\") + \": \" + planned);"
                + "}")));
    }

    /** measureunit: the time units scripts shift, truncate and count dates by; an unknown unit is refused. */
    @Test
    public void timeUnitsConvert() throws Exception {
        // Starting from 31 Jan 2025 10:30: one quarter on clamps to 30 April, and a half year back
        // gives 31 July 2024. The week starts Monday 27 January at midnight. 4 hours and 2
        // quarters print as PT4H and P6M, and 90 minutes on gives 12:00. fromString takes lower
        // case names but refuses FORTNIGHT, listing the valid units.
        assertEquals(List.of("2025-04-30 10:30", "2024-07-31 10:30", "2025-01-27 00:00", "PT4H P6M", "12:00",
                "TimeUnits with name FORTNIGHT not found. Valid items: SECOND, MINUTE, HOUR, DAY, WEEK, MONTH, QUARTER, HALFYEAR, YEAR"),
                messages(script("DateTime d = new DateTime(2025, 1, 31, 10, 30, DateTimeZone.UTC);"
                        + "ContextUtils.addMessage(TimeUnits.QUARTER.plusInterval(d, 1).toString(\"yyyy-MM-dd HH:mm\"));"
                        + "ContextUtils.addMessage(TimeUnits.fromString(\"halfyear\").minusInterval(d, 1).toString(\"yyyy-MM-dd HH:mm\"));"
                        + "ContextUtils.addMessage(TimeUnits.WEEK.getStartOf(d).toString(\"yyyy-MM-dd HH:mm\"));"
                        + "ContextUtils.addMessage(TimeUnits.fromString(\"hour\").toPeriod(4) + \" \" + TimeUnits.QUARTER.toPeriod(2));"
                        + "ContextUtils.addMessage(d.plus(TimeUnits.MINUTE.toPeriod(90)).toString(\"HH:mm\"));"
                        + "try { TimeUnits.fromString(\"fortnight\"); } catch (IllegalArgumentException e) { ContextUtils.addMessage(e.getMessage()); }")));
    }

    /**
     * Creates a table entity type based on entity type 26, then its fields from pairs of name and
     * format id, and returns the type's key. more is pasted inside the JSON object, so it must be
     * empty or begin with a comma. A negative format id means the same format with the field
     * indexed.
     */
    private static int type(String table, String more, Object... fields) throws Exception {
        int typeId = id(created(post("/json/v2/xapi/entity/entitytype/create", "{\"tableName\":\"" + table
                + "\",\"displayName\":\"" + table + "\",\"dsType\":\"table\",\"baseEntityTypeId\":26" + more + "}")), "entitytypeid");
        for (int i = 0; i < fields.length; i += 2) {
            int format = (Integer) fields[i + 1];
            created(post("/json/v2/xapi/entity/entityfield/create", "{\"entityTypeId\":" + typeId + ",\"fieldName\":\""
                    + fields[i] + "\",\"fieldFormatId\":" + Math.abs(format) + (format < 0 ? ",\"isIndexed\":1" : "") + "}"));
        }
        // Activated only after all its fields exist.
        assertEquals(200, post("/json/v2/xapi/entity/entitytype/" + typeId + "/update", "{\"isActive\":1}").getStatus());
        return typeId;
    }

    /**
     * A null unit becomes JSON null through string concatenation, and the default is always sent
     * as a quoted string.
     */
    private static int param(int ciType, String name, String calculation, int format, String defaultValue, Integer unit) throws Exception {
        return record("citypeparams", "{\"ciType\":" + ciType + ",\"paramName\":\"" + name + "\",\"displayName\":\"" + name
                + "\",\"calculationType\":\"" + calculation + "\",\"value_format\":" + format + ",\"defaultValue\":\"" + defaultValue
                + "\",\"unitOfMeasure\":" + unit + "}");
    }

    /**
     * A null bound is written as JSON null, leaving that side of the range open.
     */
    private static void range(int param, String state, Integer lower, Integer upper) throws Exception {
        record("citypeparamhealth", "{\"ciTypeParamId\":" + param + ",\"healthIndicator\":\"" + state
                + "\",\"valueRangeType\":\"CONSTANT\",\"lowerValue\":" + lower + ",\"upperValue\":" + upper + "}");
    }

    /**
     * The script is JSON-escaped as a whole, and ifCondition true makes the rule apply on each
     * bound event. One binding is made per event given.
     */
    private static void rule(String name, String script, int table, int... events) throws Exception {
        int rule = record("rule", "{\"shortName\":\"" + name + "\",\"displayName\":\"" + name
                + "\",\"isUI\":false,\"ifCondition\":\"true\",\"script\":" + TestServer.JSON.writeValueAsString(script) + "}");
        for (int event : events) {
            record("entitytyperule", "{\"ruleId\":" + rule + ",\"entityTypeId\":" + table + ",\"eventId\":" + event + "}");
        }
    }

    /**
     * Binds a rule that already exists, found by short name in system.iprule, to another table's
     * event.
     */
    private static void bind(String rule, int table, int event) throws Exception {
        record("entitytyperule", "{\"ruleId\":" + TestServer.value("SELECT rule_id FROM system.iprule WHERE short_name = ?", rule)
                + ",\"entityTypeId\":" + table + ",\"eventId\":" + event + "}");
    }

    /** Sets a CI's parameter through its ciparam record, as a user edits it. */
    private static void setParam(int ci, int param, String value) throws Exception {
        // The row's key comes from paramRow, which fails unless exactly one row matches.
        assertEquals(200, post("/json/v2/xapi/entity/ciparam/" + paramRow(ci, param).get("ciparamid") + "/update",
                "{\"value\":\"" + value + "\"}").getStatus());
    }

    private static Map<?, ?> paramRow(int ci, int param) throws Exception {
        // The search combines the CI key and the parameter key; anything but a single match fails.
        List<?> rows = (List<?>) TestServer.json(post("/json/v2/xapi/entity/ciparam", "{\"search\":\"ci=" + ci + " and ciparam=" + param + "\"}"));
        assertEquals(1, rows.size());
        return (Map<?, ?>) rows.get(0);
    }

    /** The incident RSM raised for a server. */
    private static Map<String, Object> incident(int ci) throws Exception {
        // Filtered to the server type, so ci is read as a server key; more than one incident for
        // the server fails.
        List<?> rows = (List<?>) TestServer.json(post("/json/v2/xapi/entity/incident", "{\"search\":\"citype=" + server + " and ci=" + ci + "\"}"));
        assertEquals(1, rows.size());
        return (Map<String, Object>) rows.get(0);
    }

    /** The workspace's trial usage row. */
    private static Map<String, Object> usage() throws Exception {
        // Takes the first row found; the workspace is expected to have its usage row.
        List<?> rows = (List<?>) TestServer.json(post("/json/v2/xapi/entity/sys_saas_itsm_usage", "{\"search\":\"workspaceid=" + workspaceId + "\"}"));
        return (Map<String, Object>) rows.get(0);
    }

    /** Clears a module's trial usage flag, so that its next record is its first use again. */
    private static void clearUsage(String module) throws Exception {
        Map<String, Object> usage = usage();
        // Only a flag that was true is counted, because clearing a false flag adds no report to
        // expect.
        if (Boolean.TRUE.equals(usage.get(module))) {
            assertEquals(200, post("/json/v2/xapi/entity/sys_saas_itsm_usage/" + usage.get("saasitsmusageid") + "/update",
                    "{\"" + module + "\":false}").getStatus());
            cleared++;
        }
    }

    /** The CRM got one action for each module first used (and each cleared flag), whatever the order the tests ran in. */
    private static void assertReportedOncePerModule() throws Exception {
        Map<String, Object> usage = usage();
        // Counts the modules whose flag is set now. Each stands for one first-use report, and each
        // cleared flag for one more.
        long used = java.util.stream.Stream.of("service_desk", "incident_mgmt", "ref_mgmt", "cms_mgmt").filter(m -> Boolean.TRUE.equals(usage.get(m))).count();
        // Served requests are matched by method and path between spaces, counting only POSTs to
        // the CRM's action endpoint.
        assertEquals(used + cleared, TestServer.served().stream().filter(s -> s.contains(" POST /json/noauth/saas_client/action/create ")).count());
    }

    private static Map<String, Object> get(String table, int id) throws Exception {
        // GET with the manager's session, with the body parsed as a JSON object.
        return TestServer.object(TestServer.request("GET", "/json/v2/xapi/entity/" + table + "/" + id, manager, null));
    }

    /** The message of a refused save. */
    private static String error(MockHttpResponse response) throws Exception {
        // A refused save must answer 500, with the body shown if it does not. The first message of
        // userContext is returned.
        assertEquals(response.getContentAsString(), 500, response.getStatus());
        return (String) ((Map<?, ?>) ((List<?>) ((Map<?, ?>) TestServer.object(response).get("userContext")).get("messages")).get(0)).get("message");
    }

    private static List<String> messages(String answer) throws Exception {
        List<String> texts = new java.util.ArrayList<>();
        // Parses a script answer and keeps each message text in the order ContextUtils.addMessage
        // added them.
        for (Object message : (List<?>) ((Map<?, ?>) TestServer.JSON.readValue(answer, Map.class)).get("messages")) {
            texts.add((String) ((Map<?, ?>) message).get("message"));
        }
        return texts;
    }

    private static int relation(int upType, int up, int downType, int down) throws Exception {
        // The first CI is the upper one: relation(service, mail, server, mx1) puts Mail above mx1.
        return record("cirelation", "{\"citype1\":" + upType + ",\"ci1\":" + up + ",\"citype2\":" + downType + ",\"ci2\":" + down + "}");
    }

    /** A record made by the workspace's administrator through v2; its key. */
    private static int record(String table, String body) throws Exception {
        // The key field is the table name plus id, except for citypeparams, whose key was set to
        // ciparamsid.
        Map<String, Object> made = TestServer.object(created(post("/json/v2/xapi/entity/" + table + "/create", body)));
        return (Integer) made.get(table.equals("citypeparams") ? "ciparamsid" : table.equals("entitytyperule") ? "entitytyperuleid"
                : table + "id");
    }

    private static int id(MockHttpResponse response, String keyField) throws Exception {
        return (Integer) TestServer.object(response).get(keyField);
    }

    private static MockHttpResponse post(String path, String body) throws Exception {
        return TestServer.request("POST", path, manager, body);
    }

    private static String script(String code) throws Exception {
        // Runs Java source on the cluster with no session. The prefix sets the system context to
        // the workspace so the code reaches its tables, and the raw JSON body is returned for
        // messages to read.
        return TestServer.request("POST", "/json/cluster/exec/java", null, TestServer.JSON.writeValueAsString(Map.of("code",
                "ru.ip.server.security.SessionContextHolder.setSystemContext(" + workspaceId + "); " + code))).getContentAsString();
    }
}
