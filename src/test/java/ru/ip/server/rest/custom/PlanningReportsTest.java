/*
 * Starts a test server, stores query methods as classlibrary records and calls the customer
 * planning endpoints, checking that the answers carry the rows those queries return. The repair
 * plan and windows plan schedule read tables that start creates in the system workspace. The
 * slanting graph test builds its own workspace with entity types, records and class library, then
 * checks the graph, its tasks and location sub-endpoints, the error answers and redeployment.
 * Several endpoints are checked on two paths that must give the same answer.
 */
package ru.ip.server.rest.custom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jboss.resteasy.mock.MockHttpResponse;
import org.junit.BeforeClass;
import org.junit.Test;

import ru.ip.server.Constants;
import ru.ip.server.database.sql.DDLEngine;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.security.SessionContextHolder;
import ru.ip.server.security.TestServer;
import ru.ip.server.workspace.TestWorkspace;

/**
 * The customer's planning reports answer with the rows of the queries that the workspace's class library (the
 * customer's content, saved here as classlibrary records) gives them, on the tables those queries read; a method the
 * class library lacks is reported.
 */
public class PlanningReportsTest {

    /**
     * Runs once: the tables and classlibrary records it makes are shared by the repair plan and
     * windows plan schedule tests.
     */
    @BeforeClass
    public static void start() throws Exception {
        TestServer.start("ipserver_reports");
        // The DDL and the inserts in saveClass run under the system workspace's context; the
        // finally below clears it even when setup fails, so no test inherits it.
        SessionContextHolder.setSystemContext(Constants.SYSTEM_WORKSPACE_ID);
        try {
            // Period 1 holds rails (4 workers) and sleepers (6), period 2 only ballast; branch 7
            // has windows in months 1 and 2, branch 8 only in month 1.
            DDLEngine.executeCommand(Constants.SYSTEM_WORKSPACE_ID, Arrays.asList(
                    "CREATE TABLE rp_request (working_period integer, name varchar(50), workers integer)",
                    "INSERT INTO rp_request VALUES (1, 'rails', 4), (1, 'sleepers', 6), (2, 'ballast', 3)",
                    "CREATE TABLE wps_task (task_year integer, task_month integer, branch integer, name varchar(50))",
                    "INSERT INTO wps_task VALUES (2024, 1, 7, 'window A'), (2024, 2, 7, 'window B'), (2024, 1, 8, 'window C')"));
            // Each method returns SQL with :workingperiodids. For period 1: requestData is rails,
            // sleepers by name; the aggregate sums 4 + 6 = 10; turnoutData keeps workers > 5, so
            // only sleepers; the machines count is 2.
            saveClass("RepairPlanQueries",
                    "public static String getRequestDataQuery() {"
                    + " return \"select name from rp_request where working_period in (:workingperiodids) order by name\"; }\n"
                    + "public static String getRequestAggregatesQuery() {"
                    + " return \"select sum(workers) workers from rp_request where working_period in (:workingperiodids)\"; }\n"
                    + "public static String getTurnoutDataQuery() {"
                    + " return \"select name from rp_request where working_period in (:workingperiodids) and workers > 5\"; }\n"
                    + "public static String getTrackMachinesQuery() {"
                    + " return \"select count(*) machines from rp_request where working_period in (:workingperiodids)\"; }");
            // No getTurnoutsMachinesQuery: the report names the missing method under its parameter.
            StringBuilder wps = new StringBuilder();
            // These four methods share one body that filters on equal year, month and branch, so
            // for 2024, month 1, branch 7 each answers only window A.
            for (String method : Arrays.asList("getTasksQuery", "getTasksAggregatesQuery", "getTurnoutsQuery",
                    "getTurnoutsAggregatesQuery")) {
                wps.append("public static String ").append(method).append("() { return \"select name from wps_task")
                        .append(" where task_year = :pyear and task_month = :pmonth and branch = :pbranch\"; }\n");
            }
            // This one uses task_month >= :pmonth, so month 1 counts windows A and B of branch 7,
            // giving 2, while window C drops out by branch.
            wps.append("public static String getTasksMachinesQuery() { return \"select count(*) tasks from wps_task"
                    + " where task_year = :pyear and task_month >= :pmonth and branch = :pbranch\"; }");
            saveClass("WPSDataProducer", wps.toString());
        } finally {
            SessionContextHolder.cleanup();
        }
    }

    /**
     * Inserts one classlibrary record, the class name as displayName and the method source as
     * definition. It is called only under a session context: start's system context or
     * railway.run.
     */
    private static void saveClass(String name, String definition) {
        EntityDTO classLibrary = new EntityDTO("classlibrary");
        classLibrary.set("displayName", name);
        classLibrary.set("definition", definition);
        classLibrary.doInsert();
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> rows(Map<String, Object> answer, String key) {
        return (List<Map<String, Object>>) answer.get(key);
    }

    @Test
    public void repairPlanAnswersTheRowsOfTheClassLibraryQueriesOnBothPaths() throws Exception {
        // The path is the assertion message, so a failure names which path answered differently.
        for (String path : Arrays.asList("/json/custom/repair_plan", "/json/v2/custom/repair_plan")) {
            MockHttpResponse response = TestServer.post(path, "{\"workingPeriodIds\": [1]}");
            assertEquals(path, 200, response.getStatus());
            Map<String, Object> answer = TestServer.object(response);
            assertEquals(Arrays.asList("rails", "sleepers"),
                    rows(answer, "requestData").stream().map(row -> row.get("name")).toList());
            assertEquals(10, ((Number) rows(answer, "requestAggregates").get(0).get("workers")).intValue());
            assertEquals("sleepers", rows(answer, "turnoutData").get(0).get("name"));
            assertEquals(2, ((Number) rows(answer, "trackMachinesData").get(0).get("machines")).intValue());
        }

        // An empty workingPeriodIds list is refused with 500 and the message checked below.
        MockHttpResponse noPeriods = TestServer.post("/json/custom/repair_plan", "{\"workingPeriodIds\": []}");
        assertEquals(500, noPeriods.getStatus());
        assertEquals("workingPeriodIds cant be null", TestServer.object(noPeriods).get("error"));
    }

    @SuppressWarnings("unchecked")
    @Test
    public void windowsPlanScheduleBindsTheRequestAndReportsTheMissingMethod() throws Exception {
        // pYear, pMonth and pBranch in the body bind to :pyear, :pmonth and :pbranch of the
        // WPSDataProducer queries.
        MockHttpResponse response = TestServer.post("/json/v2/custom/windows_plan_schedule",
                "{\"pYear\": 2024, \"pMonth\": 1, \"pBranch\": 7}");
        assertEquals(200, response.getStatus());
        Map<String, Object> answer = TestServer.object(response);
        for (String key : Arrays.asList("tasks", "tasksAggregates", "turnouts", "turnoutsAggregates")) {
            assertEquals(key, Arrays.asList("window A"), rows(answer, key).stream().map(row -> row.get("name")).toList());
        }
        assertEquals(2, ((Number) rows(answer, "tasksMachines").get(0).get("tasks")).intValue());
        Map<String, Object> errors = (Map<String, Object>) answer.get("errors");
        // Answer keys drop get and Query from the method name: getTasksMachinesQuery fills
        // tasksMachines, and the missing getTurnoutsMachinesQuery is the one error.
        assertEquals(1, errors.size());
        assertTrue(String.valueOf(errors.get("turnoutsMachines")),
                String.valueOf(errors.get("turnoutsMachines")).contains("getTurnoutsMachinesQuery() not found"));
    }

    @SuppressWarnings("unchecked")
    @Test
    public void slantingGraphAnswersTheWorkingPeriodWithWhatTheClassLibraryGives() throws Exception {
        // The customer's workspace: its tables (entity types from the base reference type 27) and records.
        TestWorkspace railway = TestWorkspace.create("railway");
        // After the type name and 27 come pairs of a field name and a number; task points at its
        // parent by parent_entitytype and parent_entityid, wp_m_req at its period by
        // working_periodid.
        railway.type("request", 27);
        railway.type("working_period", 27, "request", 1);
        railway.type("task", 27, "parent_entitytype", 5, "parent_entityid", 1, "planned_start", 7, "planned_finish", 7);
        railway.type("subtask", 27, "task", 1);
        for (String track : Arrays.asList("track_topology", "track_situation", "track_point_object", "track_constructions",
                "track_grading", "track_sep_layer", "track_ballast_depth", "track_turnout")) {
            railway.type(track, 27, "request", 1);
        }
        railway.type("unusual_km", 27, "request", 1, "km", 1, "pk_count", 1);
        railway.type("wp_m_req", 27, "working_periodid", 1, "machine_type", 5);
        Object request = railway.record("request", "{\"displayName\":\"Перегон А-Б\"}").get("requestid");
        // period belongs to the request and gets the tasks below; idle has no request and no
        // tasks.
        Object period = railway.record("working_period", "{\"displayName\":\"Окно 1\",\"request\":" + request + "}")
                .get("working_periodid");
        Object idle = railway.record("working_period", "{\"displayName\":\"Окно 2\"}").get("working_periodid");
        // cut and weld run back to back on one day under period; the graph must list them as cut,
        // weld, the taskid order getTasksData gives.
        Object cut = railway.record("task", "{\"displayName\":\"Вырезка\",\"parent_entitytype\":\"working_period\","
                + "\"parent_entityid\":" + period + ",\"planned_start\":\"2024-05-01 08:00:00\","
                + "\"planned_finish\":\"2024-05-01 12:00:00\"}").get("taskid");
        Object weld = railway.record("task", "{\"displayName\":\"Сварка\",\"parent_entitytype\":\"working_period\","
                + "\"parent_entityid\":" + period + ",\"planned_start\":\"2024-05-01 12:00:00\","
                + "\"planned_finish\":\"2024-05-01 16:00:00\"}").get("taskid");
        // A subtask of cut, which the tasks sub-endpoint returns under the first task's subtasks.
        railway.record("subtask", "{\"displayName\":\"Разметка\",\"task\":" + cut + "}");
        railway.record("track_topology", "{\"displayName\":\"Участок 1\",\"request\":" + request + "}");
        railway.record("unusual_km", "{\"request\":" + request + ",\"km\":105,\"pk_count\":11}");
        railway.record("wp_m_req", "{\"working_periodid\":" + period + ",\"machine_type\":\"Путеукладчики\"}");
        railway.record("wp_m_req", "{\"working_periodid\":" + period + ",\"machine_type\":\"Хоппер-дозаторы\"}");
        // Its class library: the queries and lists of the graph; the rail distance by km is not written.
        railway.run(() -> {
            // With two tasks under period, the personal requirement is 2 × 6 = 12 and the summary
            // counts 2, which holds only if :reqid is bound to the working period id; the last
            // query gives one row per task.
            saveClass("SlantingGraphQueries",
                    "public static String getPersonalDailyRequirementQuery() {"
                    + " return \"select 'монтёры' staff, count(*) * 6 people from v_task where parent_entityid = :reqid\"; }\n"
                    + "public static String getMachineDailyRequirementQuery() {"
                    + " return \"select machine_type from v_wp_m_req where working_periodid = :reqid order by 1\"; }\n"
                    + "public static String getSummaryRequirementQuery() {"
                    + " return \"select count(*) tasks from v_task where parent_entityid = :reqid\"; }\n"
                    + "public static String getRequestTurnoutWorkingPeriodQuery() {"
                    + " return \"select planned_start, planned_finish from v_task where parent_entityid = :recid\"; }");
            // getTasksData selects the working period's tasks ordered by taskid; rows binds the
            // record id to :wp, and getSPSLocationByWP answers a fixed station row.
            StringBuilder utils = new StringBuilder("public static List getTasksData(Integer recordId) {"
                    + " return QueryUtils.select().from(\"task\").where(\"parent_entitytype = 'working_period' and parent_entityid = \""
                    + " + recordId).orderBy(\"taskid\").getRecordList(); }\n"
                    + "private static List rows(String sql, Integer recordId) {"
                    + " return QueryUtils.selectSql(sql).bind(\"wp\", recordId).getRecordList(); }\n"
                    + "public static List getSPSLocationByWP(Integer recordId) {"
                    + " return rows(\"select 'Станция Б' station, cast(:wp as integer) wp\", recordId); }\n");
            // Each method returns one row whose source column is its own name, so the head_data
            // check can tell which method filled a block.
            for (String method : Arrays.asList("getWPTrackTopologyData", "getWPTrackSepLayerData", "getWPTrackUploadingPlace",
                    "getWPCuvettCleaningData", "getWPTrackSepLayerByKm", "getWPTrackBallastByKm")) {
                utils.append("public static List ").append(method).append("(Integer recordId) { return rows(\"select '")
                        .append(method).append("' source, cast(:wp as integer) wp\", recordId); }\n");
            }
            saveClass("SlantingGraphUtils", utils.toString());
            // Each redeployment call below runs this once, inserting a task named after both ids.
            saveClass("IntersectionOfTasks", "public static void createRelocationTask(int first, int second) {"
                    + " EntityDTO task = new EntityDTO(\"task\");"
                    + " task.set(\"displayName\", \"Передислокация \" + first + \"-\" + second);"
                    + " task.set(\"parent_entitytype\", \"relocation\"); task.doInsert(); }");
        });

        // The v2 path and the first-version path, spelled grath, must build the same graph for
        // period.
        for (String path : Arrays.asList("/json/v2/custom/slanting_graph/", "/json/custom/slanting_grath/")) {
            MockHttpResponse response = railway.get(path + period);
            assertEquals(path + ": " + response.getContentAsString(), 200, response.getStatus());
            Map<String, Object> graph = TestServer.object(response);
            assertEquals(request, ((Map<String, Object>) graph.get("working_period")).get("request"));
            assertEquals(request, ((Map<String, Object>) graph.get("request")).get("requestid"));
            List<Map<String, Object>> tasks = rows(graph, "tasks");
            assertEquals(Arrays.asList(cut, weld), tasks.stream().map(task -> task.get("taskid")).toList());
            assertEquals(1, rows(graph, "track_topology").size());
            assertEquals(0, rows(graph, "track_turnout").size());
            assertEquals(12, ((Number) rows(graph, "personal_daily_requirements").get(0).get("people")).intValue());
            assertEquals(2, ((Number) rows(graph, "summary_requirements").get(0).get("tasks")).intValue());
            // The filtered machines leave out the accompanying ones (Хоппер-дозаторы and the like).
            assertEquals(Arrays.asList("Путеукладчики"), rows(graph, "wp_m_req").stream().map(row -> row.get("machine_type")).toList());
            assertEquals(105, ((Number) rows(graph, "unusual_kms").get(0).get("km")).intValue());
            assertEquals(2, rows(graph, "request_turnout_to_working_periods").size());
            Map<String, Object> head = (Map<String, Object>) graph.get("head_data");
            assertEquals("getWPTrackBallastByKm", ((List<Map<String, Object>>) head.get("track_ballast")).get(0).get("source"));
            // A method the class library lacks leaves its block empty.
            assertEquals(Collections.emptyList(), head.get("track_rail_distance"));
        }
        // The tasks sub-endpoint adds each task's subtasks; the first task is cut.
        Map<String, Object> firstTask = rows(TestServer.object(railway.get("/json/v2/custom/slanting_graph/" + period + "/tasks")),
                "tasks").get(0);
        assertEquals("Разметка", ((List<Map<String, Object>>) firstTask.get("subtasks")).get(0).get("displayname"));
        assertEquals("Станция Б", rows(TestServer.object(railway.get("/json/v2/custom/slanting_graph/sps_location/" + period)),
                "sps_location").get(0).get("station"));

        // An id with no working period answers 400 with the not-found message.
        MockHttpResponse unknown = railway.get("/json/v2/custom/slanting_graph/999");
        assertEquals(400, unknown.getStatus());
        assertEquals("Период времени с id=999 не найден", TestServer.object(unknown).get("error"));
        // The first version checks the graph's time frame: a period without tasks has none.
        MockHttpResponse noFrame = railway.get("/json/custom/slanting_grath/" + idle);
        assertEquals(500, noFrame.getStatus());
        assertEquals("Временные границы не определены для " + idle, TestServer.object(noFrame).get("error"));

        // Each path creates one relocation task named after cut and weld, so after both calls the
        // count below finds two.
        for (String path : Arrays.asList("/json/custom/slanting_grath/redeployment/", "/json/v2/custom/slanting_graph/redeployment/")) {
            MockHttpResponse created = railway.get(path + cut + "/" + weld);
            assertEquals(path, 201, created.getStatus());
            assertEquals("Создан наряд на передислокацию", TestServer.object(created).get("message"));
        }
        assertEquals(2L, TestServer.value("SELECT count(*) FROM railway.v_task WHERE displayname = ?", "Передислокация " + cut + "-" + weld));
    }
}
