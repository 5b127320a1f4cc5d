package ru.ip.server.rest.custom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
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

/**
 * The customer's planning reports answer with the rows of the queries that the workspace's class library (the
 * customer's content, saved here as classlibrary records) gives them, on the tables those queries read; a method the
 * class library lacks is reported.
 */
public class PlanningReportsTest {

    @BeforeClass
    public static void start() throws Exception {
        TestServer.start("ipserver_i20_reports");
        SessionContextHolder.setSystemContext(Constants.SYSTEM_WORKSPACE_ID);
        try {
            DDLEngine.executeCommand(Constants.SYSTEM_WORKSPACE_ID, Arrays.asList(
                    "CREATE TABLE rp_request (working_period integer, name varchar(50), workers integer)",
                    "INSERT INTO rp_request VALUES (1, 'rails', 4), (1, 'sleepers', 6), (2, 'ballast', 3)",
                    "CREATE TABLE wps_task (task_year integer, task_month integer, branch integer, name varchar(50))",
                    "INSERT INTO wps_task VALUES (2024, 1, 7, 'window A'), (2024, 2, 7, 'window B'), (2024, 1, 8, 'window C')",
                    "CREATE TABLE sg_task (taskid integer, working_period integer, name varchar(50))",
                    "INSERT INTO sg_task VALUES (10, 1, 'cut'), (11, 1, 'weld'), (12, 2, 'lay')",
                    "CREATE TABLE sg_relocation (first_task integer, second_task integer)"));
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
            for (String method : Arrays.asList("getTasksQuery", "getTasksAggregatesQuery", "getTurnoutsQuery",
                    "getTurnoutsAggregatesQuery")) {
                wps.append("public static String ").append(method).append("() { return \"select name from wps_task")
                        .append(" where task_year = :pyear and task_month = :pmonth and branch = :pbranch\"; }\n");
            }
            wps.append("public static String getTasksMachinesQuery() { return \"select count(*) tasks from wps_task"
                    + " where task_year = :pyear and task_month >= :pmonth and branch = :pbranch\"; }");
            saveClass("WPSDataProducer", wps.toString());
            saveClass("SlantingGraphUtils", "public static List getTasksData(Integer recordId) {"
                    + " return QueryUtils.selectSql(\"select taskid, name from sg_task where working_period = :wp order by taskid\")"
                    + ".bind(\"wp\", recordId).getRecordList(); }");
            saveClass("IntersectionOfTasks", "public static void createRelocationTask(int first, int second) {"
                    + " if (first == second) throw new IllegalArgumentException(\"Наряд не может пересекаться сам с собой\");"
                    + " QueryUtils.selectSql(\"with r as (insert into sg_relocation values (:f, :s) returning first_task) select * from r\")"
                    + ".bind(\"f\", first).bind(\"s\", second).getIntegerList(); }");
        } finally {
            SessionContextHolder.cleanup();
        }
    }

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

        MockHttpResponse noPeriods = TestServer.post("/json/custom/repair_plan", "{\"workingPeriodIds\": []}");
        assertEquals(500, noPeriods.getStatus());
        assertEquals("workingPeriodIds cant be null", TestServer.object(noPeriods).get("error"));
    }

    @SuppressWarnings("unchecked")
    @Test
    public void windowsPlanScheduleBindsTheRequestAndReportsTheMissingMethod() throws Exception {
        MockHttpResponse response = TestServer.post("/json/v2/custom/windows_plan_schedule",
                "{\"pYear\": 2024, \"pMonth\": 1, \"pBranch\": 7}");
        assertEquals(200, response.getStatus());
        Map<String, Object> answer = TestServer.object(response);
        for (String key : Arrays.asList("tasks", "tasksAggregates", "turnouts", "turnoutsAggregates")) {
            assertEquals(key, Arrays.asList("window A"), rows(answer, key).stream().map(row -> row.get("name")).toList());
        }
        assertEquals(2, ((Number) rows(answer, "tasksMachines").get(0).get("tasks")).intValue());
        Map<String, Object> errors = (Map<String, Object>) answer.get("errors");
        assertEquals(1, errors.size());
        assertTrue(String.valueOf(errors.get("turnoutsMachines")),
                String.valueOf(errors.get("turnoutsMachines")).contains("getTurnoutsMachinesQuery() not found"));
    }

    @Test
    public void slantingGraphTasksAndRedeploymentRunTheClassLibrary() throws Exception {
        MockHttpResponse tasks = TestServer.get("/json/custom/slanting_grath/1/tasks");
        assertEquals(200, tasks.getStatus());
        assertEquals(Arrays.asList("cut", "weld"),
                rows(TestServer.object(tasks), "tasks").stream().map(row -> row.get("name")).toList());

        for (String path : Arrays.asList("/json/custom/slanting_grath/redeployment/10/11",
                "/json/v2/custom/slanting_graph/redeployment/11/12")) {
            MockHttpResponse created = TestServer.get(path);
            assertEquals(path, 201, created.getStatus());
            assertEquals("Создан наряд на передислокацию", TestServer.object(created).get("message"));
        }
        assertEquals(2L, TestServer.value("select count(*) from system.sg_relocation"));

        MockHttpResponse refused = TestServer.get("/json/custom/slanting_grath/redeployment/10/10");
        assertEquals(500, refused.getStatus());
        String error = String.valueOf(TestServer.object(refused).get("error"));
        assertTrue(error, error.contains("10 ,10") && error.contains("Наряд не может пересекаться сам с собой"));
    }
}
