/*
 * Starts the test server as its own cluster peer, then creates a workspace, a second user (the
 * manager, added to access group 2) and two types, ticket and claim. Through the integration API
 * it defines the three-step workflow "ticket_flow", with a rule-guarded submit and a two-voter
 * approve. The tests then read workflow definitions and record state, and move records by name, by
 * short name, through the mobile API and by buttons. They also cover automatic transitions,
 * majority votes, rule buttons run locally and forwarded to the peer, entity rules on save and
 * delete, and a two-step wizard. The helpers build JSON bodies by string concatenation and create
 * rows through id(), which finds each table's key field in workspace 1's metadata. The static ids
 * from setup are shared by all tests, and several tests add their own workflows and types to the
 * same workspace.
 */
package ru.ip.server.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ru.ip.server.security.TestServer.ok;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.jboss.resteasy.mock.MockHttpResponse;
import org.junit.BeforeClass;
import org.junit.Test;

import ru.ip.server.security.TestServer;
import ru.ip.server.workspace.TestWorkspace;

/**
 * Workflows, buttons, entity rules and wizards of a workspace, every definition made through the endpoints by the
 * workspace's administrator: "ticket" runs the workflow "ticket_flow" (new, review, done; submit and approve), "claim"
 * (no workflow) carries the rules, the buttons and the wizard. This server is its own peer node for a forwarded
 * button (TestServer.serve).
 */
public class WorkflowsButtonsRulesWizardsTest {

    /**
     * The workspace every test works in; its admin session is the default for ws.get and ws.post.
     */
    private static TestWorkspace ws;
    /**
     * host:port of the listener opened by TestServer.serve. It is the cluster's local address and
     * only node, and also the node of the external application "self".
     */
    private static String node;
    private static int managerId;
    /**
     * The manager's session, passed to TestServer.request to act as that user.
     */
    private static String manager;
    /**
     * Ids from setup that the tests compare with endpoint answers.
     */
    private static int ticketTypeId;
    private static int claimTypeId;
    private static int workflowId;
    private static int templateStepId;
    private static int submitId;

    @BeforeClass
    public static void defineTicketsAndClaims() throws Exception {
        // serve() returns the port of a listener, so requests forwarded to this node reach this
        // same server.
        node = "127.0.0.1:" + TestServer.serve();
        // Both the local address and the node list are this one address.
        TestServer.start("ipserver_workflows", Map.of("clusterNodeLocalAddress", node, "clusterNodes", node));
        ws = TestWorkspace.create("wf");
        // The manager is created through the integration API; created() asserts the 201 status.
        managerId = (Integer) created(TestServer.post("/json/v2/xapi/entity/user/create", "{\"loginName\":\"wf_manager\","
                + "\"fullName\":\"Manager\",\"roleId\":1,\"status\":\"REGISTERED\",\"workspaceId\":" + ws.id + "}")).get("userid");
        // Group 2 is the group that gets access to submit below.
        created(TestServer.post("/json/v2/xapi/entity/accessgroupuser/create", "{\"accessGroupId\":2,\"userId\":" + managerId + "}"));
        manager = TestServer.grantedSession(managerId);
        // The approve condition reads "approved" as a boolean, and the submit rule writes "note".
        ticketTypeId = ws.type("ticket", 26, "title", 5, "approved", 3, "note", 5);
        claimTypeId = ws.type("claim", 26, "title", 5, "priority", 1, "note", 5);
        // Makes claim's title required; the wizard test expects the message for a missing title.
        assertEquals(200, ws.post("/json/v2/xapi/entity/entityfield/" + TestServer.value("SELECT entityfield_id FROM "
                + "system.ipentityfield WHERE entitytype_id = ? AND field_name = 'title'", claimTypeId) + "/update", "{\"isRequired\":1}").getStatus());
        // The workspace's class library, which the code of rules, conditions and calculations is compiled against.
        assertEquals(200, TestServer.request("GET", "/json/cluster/classlibrary/compile", null, null).getStatus());

        // The workflow is created before its steps, because each step names it by workflowId.
        workflowId = id("workflow", "{\"shortName\":\"ticket_flow\",\"displayName\":\"Ticket flow\"}");
        // Sort orders 1 to 3 give new, review, done; "fresh" is the id of the step "new".
        int fresh = id("workflowstep", step("new", "New", 1));
        int review = id("workflowstep", step("review", "Review", 2));
        int done = id("workflowstep", step("done", "Done", 3));
        // An abstract step outside the flow; it is the only entry in the templates list.
        templateStepId = id("workflowstep", "{\"shortName\":\"tpl_check\",\"internalName\":\"check\",\"displayName\":\"Check\",\"isAbstract\":1}");
        // Submit: any administrator; its rule refuses a blocked ticket and notes the others. Approve: both the admin and
        // the manager, once the ticket is approved.
        submitId = id("workflowtransition", transition("submit", "Submit", fresh, review, "ANY", "true"));
        // The condition is escaped twice: \\\" in the Java source becomes \" in the JSON, which
        // decodes to " in the script, giving record.getAsBooleanNullSub("approved", false).
        int approve = id("workflowtransition", transition("approve", "Approve", review, done, "ALL",
                "record.getAsBooleanNullSub(\\\"approved\\\", false)"));
        // The key is spelled transitionStrategry in these access rows, exactly as the endpoint is
        // sent it.
        id("workflowtransitionaccess", "{\"transitionId\":" + submitId + ",\"accessObject\":\"AccessGroup\",\"accessObjectId\":2,\"transitionStrategry\":\"ANY\"}");
        // One User row for the admin and one for the manager; with ALL on approve, the test shows
        // that both votes are needed.
        id("workflowtransitionaccess", "{\"transitionId\":" + approve + ",\"accessObject\":\"User\",\"accessObjectId\":" + ws.adminId + ",\"transitionStrategry\":\"ANY\"}");
        id("workflowtransitionaccess", "{\"transitionId\":" + approve + ",\"accessObject\":\"User\",\"accessObjectId\":" + managerId + ",\"transitionStrategry\":\"ANY\"}");
        // Throws its validation message for the title "blocked"; otherwise it sets note to
        // "submitted".
        int check = rule("check_title", "true", "if (\\\"blocked\\\".equals(record.getAsString(\\\"title\\\"))) "
                + "throw new ValidationException(\\\"Заявка заблокирована\\\"); record.set(\\\"note\\\", \\\"submitted\\\");");
        // Bound with runAfterTransition 0. The tests show that its exception leaves the record in
        // "new" with no vote left.
        id("workflowtransitionrule", "{\"workflowTransitionId\":" + submitId + ",\"ruleId\":" + check + ",\"runAfterTransition\":0,\"sortOrder\":1}");
        // firstStepId can only be set once the steps exist.
        assertEquals(200, ws.post("/json/v2/xapi/entity/workflow/" + workflowId + "/update", "{\"firstStepId\":" + fresh + "}").getStatus());
        // Ticket records get ticket_flow by a constant name.
        assertEquals(200, ws.post("/json/v2/xapi/entity/entitytype/" + ticketTypeId + "/update",
                "{\"isWorkflowOn\":1,\"workflowCalculationType\":\"constant\",\"defaultWorkflow\":\"ticket_flow\"}").getStatus());
    }

    @Test
    public void workflowDefinitionsAndRecordState() throws Exception {
        // Only the abstract step is listed as a template.
        assertEquals(List.of(Map.of("workflowStepId", templateStepId, "displayName", "Check")), TestServer.json(ws.get("/json/workflows/templates")));
        // A workflow can be fetched by its short name.
        Map<String, Object> workflow = ok(ws.get("/json/workflows/ticket_flow"));
        assertEquals("new", workflow.get("firstStepSN"));
        // The step list holds the three flow steps; the template is not among them.
        assertEquals(3, ((Map<?, ?>) workflow.get("stepList")).size());
        // An unknown id gives 404 and a plain-text message.
        MockHttpResponse unknown = ws.get("/json/workflows/99");
        assertEquals(404, unknown.getStatus());
        assertEquals("Жизненный цикл 99 не найден или у вас нет прав на работу с ним.", unknown.getContentAsString());

        // The editor's definition saved through the logic engine, and read back with the workflow.
        assertEquals(200, TestServer.request("PUT", "/json/workflows/" + workflowId + "/definition", ws.admin,
                "{\"DEFINITION\":\"{\\\"links\\\":{\\\"submit\\\":[]},\\\"cells\\\":[]}\"}").getStatus());
        // The DEFINITION value is sent as an escaped JSON string and read back as the same string.
        assertEquals("{\"links\":{\"submit\":[]},\"cells\":[]}", ok(ws.get("/json/workflows/" + workflowId)).get("definition"));

        // A record of a type whose workflow is calculated starts in that workflow's first step, marked current.
        int orderTypeId = ws.type("sale", 26, "title", 5);
        // With the calculation type, the type's script picks the workflow by assigning
        // workflowIdOrName.
        assertEquals(200, ws.post("/json/v2/xapi/entity/entitytype/" + orderTypeId + "/update", "{\"isWorkflowOn\":1,"
                + "\"workflowCalculationType\":\"calculation\",\"workflowCalculation\":\"workflowIdOrName = \\\"ticket_flow\\\";\"}").getStatus());
        int sale = (Integer) ws.record("sale", "{\"title\":\"Calculated\"}").get("saleid");
        Map<String, Object> state = ok(ws.get("/json/v2/workflow/entity/sale/" + sale));
        assertEquals(workflowId, state.get("workflowId"));
        // Transitions are keyed by short name and give the from and to steps' short names.
        assertEquals(Map.of("from", "new", "to", "review", "displayName", "Submit"), ((Map<?, ?>) state.get("transitions")).get("submit"));
        // A new record marks the first step CURRENT and the others NOT_VISITED.
        assertEquals(Map.of("new", "CURRENT", "review", "NOT_VISITED", "done", "NOT_VISITED"), statuses(state));

        // Claim has no workflow, so its state request answers with a message instead of a state.
        int claim = (Integer) ws.record("claim", "{\"title\":\"No workflow\"}").get("claimid");
        assertTrue(ws.get("/json/v2/workflow/entity/claim/" + claim).getContentAsString().contains("У таблицы: claim не используется Workflow"));
    }

    @Test
    public void transitionsMoveRecordsThroughSteps() throws Exception {
        // approved is true so that the approve condition later holds.
        int first = (Integer) ws.record("ticket", "{\"title\":\"First\",\"shortName\":\"T-1\",\"approved\":true}").get("ticketid");
        assertEquals("new", step(first));
        // By name through the integration API: the transition's rule runs, the step changes, the log has it.
        assertEquals("review", TestServer.object(ws.post("/json/v2/xapi/entity/ticket/" + first + "/transition/submit", "{}")).get("workflowstepname"));
        // The submit transition's rule wrote the note.
        assertEquals("submitted", record(first).get("note"));
        // Leaving "new" marks it VISITED.
        assertEquals(Map.of("new", "VISITED", "review", "CURRENT", "done", "NOT_VISITED"), statuses(ok(ws.get("/json/v2/workflow/entity/ticket/" + first))));
        // Approve needs both voters: the admin's vote (by short name) waits for the manager's (mobile API).
        assertEquals("review", TestServer.object(ws.post("/json/v2/xapi/entity/ticket/sn/T-1/transition/approve", "{}")).get("workflowstepname"));
        // After the admin's vote the record stays in review, and the vote table holds exactly the
        // admin's entry.
        assertEquals("User:" + ws.adminId, TestServer.value("SELECT string_agg(access_object || ':' || access_object_id, ',') "
                + "FROM system.ipentitytransitionvote WHERE entity_id = ?", first));
        // The wait table lists the voter still missing, the manager.
        assertEquals("User:" + managerId, TestServer.value("SELECT string_agg(access_object || ':' || access_object_id, ',') "
                + "FROM system.ipentitytransitionwait WHERE entity_id = ? AND entity_type_id = ?", first, ticketTypeId));
        // The mobile API addresses the ticket by its short name T-1; the manager's vote completes
        // ALL and moves it to done.
        Map<String, Object> mobile = TestServer.object(TestServer.request("POST", "/json/m/v1/entity/ticket/T-1/transition/approve", manager, "{}"));
        assertEquals("done", mobile.get("workflowstepname"));
        // The votes are cleared once the transition completes.
        assertEquals(0L, TestServer.value("SELECT count(*) FROM system.ipentitytransitionvote WHERE entity_id = ?", first));
        // The transition log, read in id order, holds submit and then approve.
        assertEquals("submit,approve", TestServer.value("SELECT string_agg(t.short_name, ',' ORDER BY l.entitytransitionlog_id) "
                + "FROM system.ipentitytransitionlog l JOIN system.ipworkflowtransition t ON t.workflowtransition_id = l.transition_id "
                + "WHERE l.entity_type_id = ? AND l.entity_id = ?", ticketTypeId, first));

        // The transition button of the record's display.
        int second = (Integer) ws.record("ticket", "{\"title\":\"Second\",\"shortName\":\"T-2\"}").get("ticketid");
        // The button the server keeps for the submit transition.
        int submitButton = ((Number) TestServer.value("SELECT button_id FROM system.ipbutton WHERE workflowtransition_id = ?", submitId)).intValue();
        // The row endpoint lists the buttons available for the record.
        assertTrue(buttons(ok(ws.post("/json/v2/view/ticket_details/row/" + second, "{}"))).contains(submitButton));
        // Pressing a button sends the record's key in fields; the answer wraps the record under
        // contents.
        Map<String, Object> pressed = ok(ws.post("/json/v2/view/ticket_details/process/" + submitButton, "{\"fields\":{\"ticketid\":" + second + "}}"));
        assertEquals("review", ((Map<?, ?>) pressed.get("contents")).get("workflowstepname"));
        // Refused: a condition that does not hold leaves the step as it is; the transition rule stops a blocked ticket
        // with its message, its vote undone; a transition that does not leave the current step.
        assertEquals("review", TestServer.object(TestServer.request("POST", "/json/m/v1/entity/ticket/T-2/transition/approve", manager, "{}")).get("workflowstepname"));
        // The manager gets an empty button list for T-2 while it sits in review.
        assertEquals(List.of(), buttons(TestServer.object(TestServer.request("POST", "/json/v2/view/ticket_details/row/" + second, manager, "{}"))));
        // This title makes the submit rule throw.
        int blocked = (Integer) ws.record("ticket", "{\"title\":\"blocked\"}").get("ticketid");
        MockHttpResponse refused = ws.post("/json/v2/view/ticket_details/process/" + submitButton, "{\"fields\":{\"ticketid\":" + blocked + "}}");
        // A refused transition answers 500 with the rule's message in userContext.
        assertEquals(500, refused.getStatus());
        assertEquals(List.of("Заявка заблокирована"), messages(TestServer.object(refused)));
        // The ticket stays in "new" and no vote is left behind.
        assertEquals("new", step(blocked));
        assertEquals(0L, TestServer.value("SELECT count(*) FROM system.ipentitytransitionvote WHERE entity_id = ?", blocked));
        // The first ticket is in "done", which has no outgoing transitions, so submit is refused
        // with a message that lists none as possible.
        MockHttpResponse illegal = ws.post("/json/v2/view/ticket_details/process/" + submitButton, "{\"fields\":{\"ticketid\":" + first + "}}");
        assertEquals(List.of("Переход " + submitId + " невозможен из шага " + record(first).get("workflowstepid") + " жизненного цикла "
                + workflowId + " (возможные переходы: [])"), messages(TestServer.object(illegal)));
    }

    @Test
    public void automaticTransitionsStopOnceOneHasMovedTheRecord() throws Exception {
        // "parcel_flow": "sort" leads by hand to "sorted", whose two automatic transitions both hold; the first moves the
        // record on, the second, no longer leaving the record's step, is not run.
        int flow = id("workflow", "{\"shortName\":\"parcel_flow\",\"displayName\":\"Parcel flow\"}");
        // %1$s fills the short, internal and display names, and %2$d the sort order.
        String step = "{\"workflowId\":" + flow + ",\"shortName\":\"%1$s\",\"internalName\":\"%1$s\",\"displayName\":\"%1$s\",\"sortOrder\":%2$d}";
        int start = id("workflowstep", String.format(step, "parcel_start", 1));
        int sorted = id("workflowstep", String.format(step, "parcel_sorted", 2));
        // %3$d fills both toStepId and sortOrder, so each transition's sort order is its target
        // step's id. The parcel_left step is created before parcel_right's, and the test expects
        // parcel_left to run.
        String transition = "{\"workflowId\":" + flow + ",\"shortName\":\"%1$s\",\"displayName\":\"%1$s\",\"fromStepId\":%2$d,"
                + "\"toStepId\":%3$d,\"transitionType\":\"%4$s\",\"sortOrder\":%3$d,\"transitionStrategy\":\"ALL\",\"transitionCondition\":\"true\"}";
        // A manual transition with no access rows.
        id("workflowtransition", String.format(transition, "parcel_sort", start, sorted, "MANUAL"));
        // The target step is created inline, then both automatic transitions leave "parcel_sorted"
        // with the condition "true".
        id("workflowtransition", String.format(transition, "parcel_left", sorted, id("workflowstep", String.format(step, "parcel_left", 3)), "AUTOMATIC"));
        id("workflowtransition", String.format(transition, "parcel_right", sorted, id("workflowstep", String.format(step, "parcel_right", 4)), "AUTOMATIC"));
        // The parcel type starts in parcel_start under parcel_flow.
        runs("parcel", "parcel_flow", flow, start);

        // Nobody needs to approve "sort", so a new parcel takes it at once.
        int parcel = (Integer) ws.record("parcel", "{\"title\":\"Box\"}").get("parcelid");
        // The record has already gone through sort and parcel_left; parcel_right did not move it
        // further.
        assertEquals("parcel_left", TestServer.object(ws.get("/json/v2/xapi/entity/parcel/" + parcel)).get("workflowstepname"));
    }

    @Test
    public void majorityOfAGroupWaitsForHalfOfItsMembersRoundedUp() throws Exception {
        // "memo_flow": "memo_sign" leads by hand from the draft to "memo_signed" on the majority of the signers, a group
        // of the manager alone.
        int flow = id("workflow", "{\"shortName\":\"memo_flow\",\"displayName\":\"Memo flow\"}");
        String step = "{\"workflowId\":" + flow + ",\"shortName\":\"%1$s\",\"internalName\":\"%1$s\",\"displayName\":\"%1$s\",\"sortOrder\":%2$d}";
        int draft = id("workflowstep", String.format(step, "memo_draft", 1));
        // A single manual transition from the draft to a signed step created inline.
        int sign = id("workflowtransition", "{\"workflowId\":" + flow + ",\"shortName\":\"memo_sign\",\"displayName\":\"Sign\",\"fromStepId\":"
                + draft + ",\"toStepId\":" + id("workflowstep", String.format(step, "memo_signed", 2)) + ",\"transitionType\":\"MANUAL\","
                + "\"transitionStrategy\":\"ANY\",\"transitionCondition\":\"true\"}");
        // A STATIC access group whose only member is the manager.
        int signers = (Integer) created(TestServer.post("/json/v2/xapi/entity/accessgroup/create",
                "{\"shortName\":\"memo_signers\",\"displayName\":\"Signers\",\"groupType\":\"STATIC\"}")).get("accessgroupid");
        created(TestServer.post("/json/v2/xapi/entity/accessgroupuser/create", "{\"accessGroupId\":" + signers + ",\"userId\":" + managerId + "}"));
        // MAJORITY on a group of one: half of 1 is 0.5, rounded up to 1, so the manager's single
        // vote is enough.
        id("workflowtransitionaccess", "{\"transitionId\":" + sign + ",\"accessObject\":\"AccessGroup\",\"accessObjectId\":" + signers
                + ",\"transitionStrategry\":\"MAJORITY\"}");
        runs("memo", "memo_flow", flow, draft);

        // A new memo, no one having voted, stays a draft; the manager's vote signs it.
        int memo = (Integer) ws.record("memo", "{\"title\":\"Budget\",\"shortName\":\"M-1\"}").get("memoid");
        // Unlike the parcel, a transition with an access row is not taken on its own.
        assertEquals("memo_draft", TestServer.object(ws.get("/json/v2/xapi/entity/memo/" + memo)).get("workflowstepname"));
        // The manager signs through the mobile API by the memo's short name.
        assertEquals("memo_signed", TestServer.object(TestServer.request("POST", "/json/m/v1/entity/memo/M-1/transition/memo_sign",
                manager, "{}")).get("workflowstepname"));
    }

    @Test
    public void ruleButtonRunsHereAndOnPeerNode() throws Exception {
        // Stamps the note with the title and adds a user message.
        int stamp = rule("stamp", "true", "record.set(\\\"note\\\", \\\"stamped \\\" + record.get(\\\"title\\\")); "
                + "ContextUtils.addMessage(\\\"Отметка поставлена\\\");");
        // An empty extra part gives a plain local button.
        int button = button("stamp", "");
        // Shown in CREATE mode under the condition "true".
        id("entitybutton", "{\"entityTypeId\":" + claimTypeId + ",\"buttonId\":" + button + ",\"displayMode\":\"CREATE\",\"ifCondition\":\"true\",\"sortOrder\":10}");
        // On list rows a button may go without a condition.
        id("entitybutton", "{\"entityTypeId\":" + claimTypeId + ",\"buttonId\":" + button + ",\"displayMode\":\"ROW_LIST\",\"sortOrder\":20}");
        // The button runs the stamp rule.
        id("buttonrule", "{\"buttonId\":" + button + ",\"ruleId\":" + stamp + ",\"sortOrder\":1}");
        int claim = (Integer) ws.record("claim", "{\"title\":\"Printer\"}").get("claimid");
        // The new claim's row offers the button.
        assertTrue(buttons(ok(ws.post("/json/v2/view/claim_details/row/" + claim, "{}"))).contains(button));
        Map<String, Object> pressed = ok(ws.post("/json/v2/view/claim_details/process/" + button, "{\"fields\":{\"claimid\":" + claim + "}}"));
        // The rule's message comes back in the answer.
        assertEquals(List.of("Отметка поставлена"), messages(pressed));
        assertEquals("stamped Printer", TestServer.object(ws.get("/json/v2/xapi/entity/claim/" + claim)).get("note"));

        // Run on the node of the external application "self": forwarded over HTTP to this server, run there.
        id("external_application", "{\"shortName\":\"self\",\"displayName\":\"This server\",\"applicationNodes\":\"" + node + "\",\"memoryExecLimit\":0}");
        // runOnHLOServer with hloServer "self" sends the press to the application's nodes, here
        // this same server.
        int remote = button("remote_stamp", ",\"runOnHLOServer\":1,\"hloServer\":\"self\"");
        id("buttonrule", "{\"buttonId\":" + remote + ",\"ruleId\":" + stamp + ",\"sortOrder\":1}");
        int other = (Integer) ws.record("claim", "{\"title\":\"Scanner\"}").get("claimid");
        // The forwarding press still answers 200 to the caller.
        assertEquals(200, ws.post("/json/v2/view/claim_details/process/" + remote, "{\"fields\":{\"claimid\":" + other + "}}").getStatus());
        // served() records "port method path status" lines; the port is taken after the colon, and
        // the forwarded call goes to process/external/<button id>.
        assertTrue(TestServer.served().contains(node.substring(node.indexOf(':') + 1) + " POST /json/v2/view/claim_details/process/external/" + remote + " 200"));
        // The execution log row is keyed by the node the call came from.
        assertEquals("SUCCESS", TestServer.value("SELECT status FROM system.ipexternalapplicationexeclog WHERE source_node = ?", node));
        // The rule ran on the forwarded call and stamped the second claim.
        assertEquals("stamped Scanner", TestServer.object(ws.get("/json/v2/xapi/entity/claim/" + other)).get("note"));
    }

    @Test
    public void entityRulesChangeOrStopTheSave() throws Exception {
        // Its condition only holds while priority is null, so a given priority is kept.
        int fillPriority = rule("fill_priority", "record.get(\\\"priority\\\") == null", "record.set(\\\"priority\\\", 3);");
        // Event 1 is the event that runs on create, shown by the create answers below.
        bind(fillPriority, 1);
        bind(rule("refuse_forbidden", "true", "if (\\\"forbidden\\\".equals(record.getAsString(\\\"title\\\"))) "
                + "throw new ValidationException(\\\"Заголовок запрещён\\\");"), 1);
        // Bound to event 5, which the delete below triggers.
        bind(rule("keep_urgent", "true", "if (record.getAsInteger(\\\"priority\\\") == 1) throw new ValidationException(\\\"Срочную заявку не удалить\\\");"), 5);
        // Bound to event 0: the create answer carries the label, but the claim view's row has no
        // displayname.
        bind(rule("label", "true", "record.set(\\\"displayname\\\", \\\"Claim: \\\" + record.get(\\\"title\\\"));"), 0);

        Map<String, Object> filled = ws.record("claim", "{\"title\":\"Filled\"}");
        assertEquals(3, filled.get("priority"));
        assertEquals("Claim: Filled", filled.get("displayname"));
        // The label is missing from the stored view row, unlike the create answer.
        assertEquals(null, TestServer.value("SELECT displayname FROM wf.v_claim WHERE claimid = ?", filled.get("claimid")));
        // The create is refused with 500 and the rule's message.
        MockHttpResponse forbidden = ws.post("/json/v2/xapi/entity/claim/create", "{\"title\":\"forbidden\"}");
        assertEquals(500, forbidden.getStatus());
        assertEquals(List.of("Заголовок запрещён"), messages(TestServer.object(forbidden)));
        // priority 1 is what the event-5 rule refuses to delete.
        int urgent = (Integer) ws.record("claim", "{\"title\":\"Urgent\",\"priority\":1}").get("claimid");
        assertEquals(List.of("Срочную заявку не удалить"), messages(TestServer.object(ws.post("/json/v2/xapi/entity/claim/" + urgent + "/delete", "{}"))));
        // The refused delete left the record in place.
        assertEquals(200, ws.get("/json/v2/xapi/entity/claim/" + urgent).getStatus());
        // A rule in use is kept; an unused one is deleted, with its history.
        int unused = rule("unused", "true", "record.set(\\\"priority\\\", 2);");
        // A rule with no links can be deleted.
        assertEquals(200, ws.post("/json/v2/xapi/entity/rule/" + unused + "/delete", "{}").getStatus());
        // A rule bound to an entity type is refused, with a message naming the link.
        assertTrue(String.valueOf(messages(TestServer.object(ws.post("/json/v2/xapi/entity/rule/" + fillPriority + "/delete", "{}")))
                .get(0)).startsWith("Найдены связанные с правилом объекты: Связь Entity type rule(entitytyperule) к правилу"));
        assertEquals(1, TestServer.value("SELECT 1 FROM system.iprule WHERE rule_id = ?", fillPriority));
        assertEquals(null, TestServer.value("SELECT 1 FROM system.iprule WHERE rule_id = ?", unused));

        // Saving a rule compiles its code: a syntax error is refused with the compiler's message.
        MockHttpResponse broken = ws.post("/json/v2/xapi/entity/rule/create", ruleFields("broken", "true", "record.set(\\\"priority\\\", 3"));
        // The script lacks its closing parenthesis, so compiling on save fails.
        assertEquals(500, broken.getStatus());
        assertTrue(String.valueOf(messages(TestServer.object(broken)).get(0)).contains("ERROR: ')' expected."));
        // A mandatory-fields rule names fields of its table.
        MockHttpResponse unknownField = ws.post("/json/v2/xapi/entity/rule/create", "{\"shortName\":\"mandatory\",\"ruleType\":"
                + "\"mandatoryFields\",\"isUI\":0,\"ifCondition\":\"true\",\"tableName\":\"claim\",\"fieldNames\":[\"title\",\"nofield\"]}");
        // Field names unknown to the table are listed in the refusal.
        assertEquals(List.of("Массив \"Набор полей таблицы\" содержит поля: [nofield], которые отсутствуют в Таблице: 'claim'."),
                messages(TestServer.object(unknownField)));
    }

    @Test
    public void wizardCollectsTheRecordStepByStep() throws Exception {
        // The display of claim_details, which the wizard's first step shows.
        int details = ((Number) TestServer.value("SELECT displaysettings_id FROM system.display_b0 WHERE view_name = 'claim_details'")).intValue();
        // A second DETAILS display with only the priority widget; its form JSON is sent as an
        // escaped string.
        int priorityForm = id("display", "{\"entityTypeId\":" + claimTypeId + ",\"displayType\":\"DETAILS\",\"viewName\":\"claim_priority\","
                + "\"baseFormDefinitionTmp\":\"[{\\\"name\\\":\\\"Priority\\\",\\\"widgets\\\":[{\\\"name\\\":\\\"priority\\\",\\\"type\\\":\\\"field\\\"}]}]\"}");
        int wizard = id("wizard", "{\"shortName\":\"claim_wizard\",\"displayName\":\"New claim\"}");
        // Step 1 shows claim_details; step 2 shows the priority form.
        int titleStep = id("wizard_step", "{\"shortName\":\"claim_title\",\"wizard_id\":" + wizard + ",\"displayName\":\"Title\","
                + "\"wizard_step_type\":\"manual\",\"wizard_step_order\":1,\"display\":" + details + "}");
        int priorityStep = id("wizard_step", "{\"shortName\":\"claim_priority\",\"wizard_id\":" + wizard + ",\"displayName\":\"Priority\","
                + "\"wizard_step_type\":\"manual\",\"wizard_step_order\":2,\"display\":" + priorityForm + "}");
        // "Next" moves from the title step to the priority step and carries a rule.
        int next = id("wizard_transition", wizardTransition(wizard, "claim_next", "Next", 1, titleStep, priorityStep, ""));
        // "Finish" points back at the title step but is marked as the last transition.
        id("wizard_transition", wizardTransition(wizard, "claim_finish", "Finish", 2, priorityStep, titleStep, ",\"is_last_transition\":1"));
        // The rule runs on "Next" and writes the note.
        id("wizard_transition_rule", "{\"wizard_transition_id\":" + next + ",\"wizard_id\":" + wizard + ",\"rule\":"
                + rule("wizard_note", "true", "record.set(\\\"note\\\", \\\"from wizard\\\");") + ",\"order_of_execution\":1}");

        // An empty recordIdOrName starts the wizard on no record.
        Map<String, Object> started = ok(ws.post("/json/v2/wizard/start/claim_wizard", "{\"recordIdOrName\":\"\",\"fields\":{}}"));
        Map<?, ?> run = (Map<?, ?>) started.get("wizard");
        // The key of this wizard run, passed in every later request.
        String entityWizardStep = (String) run.get("entityWizardStep");
        assertEquals(details, ((Map<?, ?>) started.get("metadata")).get("displayId"));
        assertEquals(List.of("Title:CURRENT", "Priority:NOT_VISITED"), steps(run));
        assertEquals(List.of("claim_next"), ((List<?>) run.get("transitions")).stream().map(t -> ((Map<?, ?>) t).get("shortName")).collect(Collectors.toList()));
        // The title is required on the first step's form; saved, it stays with the step.
        Map<String, Object> empty = ok(ws.post("/json/v2/wizard/transition/claim_next", request(entityWizardStep, "{}")));
        // With title required, "Next" answers with a message and does not move the wizard.
        assertEquals(List.of("Не заполнены обязательные поля: Title"), messages(empty));
        // Save stores the step's fields and creates the claim.
        Map<?, ?> saved = (Map<?, ?>) ok(ws.post("/json/v2/wizard/save/claim_wizard", request(entityWizardStep, "{\"title\":\"Wizard claim\"}"))).get("contents");
        assertEquals("Wizard claim", saved.get("title"));
        int claim = (Integer) saved.get("claimid");

        // The same transition succeeds now that title is saved.
        Map<String, Object> second = ok(ws.post("/json/v2/wizard/transition/claim_next", request(entityWizardStep, "{}")));
        assertEquals(priorityForm, ((Map<?, ?>) second.get("metadata")).get("displayId"));
        assertEquals(List.of("Title:VISITED", "Priority:CURRENT"), steps((Map<?, ?>) second.get("wizard")));
        // One of the two steps visited gives 0.5.
        assertEquals(0.5, ((Map<?, ?>) second.get("wizard")).get("complete"));
        // Started again on its record, the wizard resumes where it stands.
        assertEquals(List.of("Title:VISITED", "Priority:CURRENT"), steps((Map<?, ?>) ok(ws.post("/json/v2/wizard/start/claim_wizard",
                "{\"recordIdOrName\":\"" + claim + "\",\"fields\":{}}")).get("wizard")));
        // "Finish" takes priority 7 and brings complete to 1.0.
        assertEquals(1.0, ((Map<?, ?>) ok(ws.post("/json/v2/wizard/transition/claim_finish", request(entityWizardStep, "{\"priority\":7}"))).get("wizard")).get("complete"));
        Map<String, Object> result = TestServer.object(ws.get("/json/v2/xapi/entity/claim/" + claim));
        // title comes from the save, note from the rule on "Next", priority from "Finish", and the
        // creator is the admin.
        assertEquals(List.of("Wizard claim", "from wizard", 7, ws.adminId), List.of(result.get("title"), result.get("note"), result.get("priority"), result.get("createdbyid")));

        // Terminate is a GET on the run's key.
        assertEquals(200, ws.get("/json/v2/wizard/terminate/" + entityWizardStep).getStatus());
        // The run's step row is deleted.
        assertEquals(0L, TestServer.value("SELECT count(*) FROM system.ipentitywizardstep WHERE short_name = ?", entityWizardStep));
        // Starting again on the same record opens a new run, not the terminated one.
        assertFalse(((Map<?, ?>) ok(ws.post("/json/v2/wizard/start/claim_wizard", "{\"recordIdOrName\":\"" + claim + "\",\"fields\":{}}"))
                .get("wizard")).get("entityWizardStep").equals(entityWizardStep));
    }

    /**
     * Reads the static workflowId, so it only builds ticket_flow steps once setup has set it.
     */
    private static String step(String shortName, String displayName, int sortOrder) {
        return "{\"workflowId\":" + workflowId + ",\"shortName\":\"" + shortName + "\",\"internalName\":\"" + shortName
                + "\",\"displayName\":\"" + displayName + "\",\"sortOrder\":" + sortOrder + "}";
    }

    /** A type of the workspace (a title) whose records run the workflow, from its first step. */
    private static void runs(String tableName, String flowName, int flow, int firstStepId) throws Exception {
        // Sets the first step, creates the type, and turns on the constant workflow by name.
        assertEquals(200, ws.post("/json/v2/xapi/entity/workflow/" + flow + "/update", "{\"firstStepId\":" + firstStepId + "}").getStatus());
        int typeId = ws.type(tableName, 26, "title", 5);
        assertEquals(200, ws.post("/json/v2/xapi/entity/entitytype/" + typeId + "/update",
                "{\"isWorkflowOn\":1,\"workflowCalculationType\":\"constant\",\"defaultWorkflow\":\"" + flowName + "\"}").getStatus());
    }

    /**
     * Always MANUAL and always in ticket_flow; the condition is placed in the JSON unescaped, so
     * callers escape its quotes.
     */
    private static String transition(String shortName, String displayName, int from, int to, String strategy, String condition) {
        return "{\"workflowId\":" + workflowId + ",\"shortName\":\"" + shortName + "\",\"displayName\":\"" + displayName
                + "\",\"fromStepId\":" + from + ",\"toStepId\":" + to + ",\"transitionType\":\"MANUAL\",\"transitionStrategy\":\""
                + strategy + "\",\"transitionCondition\":\"" + condition + "\"}";
    }

    /**
     * more is appended as is, so it must be empty or start with a comma.
     */
    private static String wizardTransition(int wizard, String shortName, String displayName, int order, int from, int to, String more) {
        return "{\"shortName\":\"" + shortName + "\",\"wizard_id\":" + wizard
                + ",\"displayName\":\"" + displayName + "\",\"wizard_transition_type\":\"manual\",\"transition_order\":" + order
                + ",\"from_step_id\":" + from + ",\"to_step_id\":" + to + ",\"donotshow\":\"true\",\"is_transition_possibility\":\"true\"" + more + "}";
    }

    /**
     * The wizard request body: the run's key plus the fields as a JSON object.
     */
    private static String request(String entityWizardStep, String fields) {
        return "{\"entityWizardStepIdOrShortName\":\"" + entityWizardStep + "\",\"fields\":" + fields + "}";
    }

    /**
     * The script and condition go into the JSON unescaped, which is why callers write \\\" for
     * each quote.
     */
    private static String ruleFields(String shortName, String condition, String script) {
        return "{\"shortName\":\"" + shortName + "\",\"displayName\":\"" + shortName + "\",\"ruleType\":\"code\",\"isUI\":0,"
                + "\"ifCondition\":\"" + condition + "\",\"script\":\"" + script + "\"}";
    }

    /**
     * Creates a code rule and returns its key.
     */
    private static int rule(String shortName, String condition, String script) throws Exception {
        return id("rule", ruleFields(shortName, condition, script));
    }

    /** The rule on the claims' event (EventType). */
    private static void bind(int ruleId, int eventId) throws Exception {
        // sortOrder is the rule's own id.
        id("entitytyperule", "{\"entityTypeId\":" + claimTypeId + ",\"ruleId\":" + ruleId + ",\"eventId\":" + eventId + ",\"sortOrder\":" + ruleId + "}");
    }

    /**
     * more adds extra keys and starts with a comma when used; saveAfterProcess is always 1.
     */
    private static int button(String shortName, String more) throws Exception {
        return id("button", "{\"shortName\":\"" + shortName + "\",\"displayName\":\"" + shortName + "\",\"buttonName\":\""
                + shortName + "\",\"saveAfterProcess\":1" + more + "}");
    }

    /**
     * The ticket as the integration API returns it.
     */
    private static Map<String, Object> record(int ticket) throws Exception {
        return TestServer.object(ws.get("/json/v2/xapi/entity/ticket/" + ticket));
    }

    private static String step(int ticket) throws Exception {
        return (String) record(ticket).get("workflowstepname");
    }

    /**
     * Maps each step's short name to its status.
     */
    private static Map<?, ?> statuses(Map<String, Object> state) {
        return ((Map<?, ?>) state.get("states")).entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, e -> ((Map<?, ?>) e.getValue()).get("status")));
    }

    /**
     * Gives one "displayName:status" string per wizard step, in list order.
     */
    private static List<String> steps(Map<?, ?> wizard) {
        return ((List<?>) wizard.get("steps")).stream().map(s -> ((Map<?, ?>) s).get("displayName") + ":" + ((Map<?, ?>) s).get("status"))
                .collect(Collectors.toList());
    }

    /**
     * The ids of the buttons under access.buttons.
     */
    private static List<?> buttons(Map<String, Object> row) {
        return ((List<?>) ((Map<?, ?>) row.get("access")).get("buttons")).stream().map(b -> ((Map<?, ?>) b).get("buttonId")).collect(Collectors.toList());
    }

    /**
     * The message texts in userContext.messages, in order.
     */
    private static List<?> messages(Map<String, Object> answer) {
        return ((List<?>) ((Map<?, ?>) answer.get("userContext")).get("messages")).stream().map(m -> ((Map<?, ?>) m).get("message"))
                .collect(Collectors.toList());
    }

    /**
     * Creates the row as the workspace admin, then finds the table's key field name in workspace
     * 1's metadata and casts the key to Integer.
     */
    private static int id(String table, String fields) throws Exception {
        Map<String, Object> record = created(ws.post("/json/v2/xapi/entity/" + table + "/create", fields));
        return (Integer) record.get(TestServer.value("SELECT pk_field_name FROM system.ipentitytype WHERE table_name = ? AND workspace_id = 1", table));
    }

    private static Map<String, Object> created(MockHttpResponse response) throws Exception {
        // Any status other than 201 fails, with the response body as the message.
        assertEquals(response.getContentAsString(), 201, response.getStatus());
        return TestServer.object(response);
    }
}
