package ru.ip.server.saas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static ru.ip.server.security.TestServer.value;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.jboss.resteasy.mock.MockHttpResponse;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import ru.ip.server.exception.ServerException;
import ru.ip.server.security.SecurityUtils;
import ru.ip.server.security.SessionContextHolder;
import ru.ip.server.security.TestServer;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.ModuleUtils;
import ru.ip.server.utils.UserUtils;
import ru.ip.server.workspace.TestWorkspace;

/**
 * A newcomer's way in, with no token, over HTTP: self-registration and password by mail, a workspace requested and
 * deployed from a reserved one with its invited user, and the public intake of the team's workspace 113; new workspaces
 * (reserved ones too) are made from the ITSM template as the bootstrap ships it, to which its administrator adds a
 * table. The mails go out through java:jboss/mail/Default to GreenMail; the client actions of the workspace requests go
 * to saasCRMUrl, this same server, so they land in workspace 113 too.
 */
public class SaasSignUpTest {

    private static final GreenMail GREEN_MAIL = new GreenMail(ServerSetupTest.SMTP.dynamicPort());

    private static final Pattern CODE = Pattern.compile("[A-Za-z0-9]{128}");

    /** The active tables of a workspace made from the template: the shipped ones and those fillTemplate adds. */
    private static final String TEMPLATE_TABLES = "ciparam,cirelation,citype,citypeparamcalcline,citypeparamhealth,citypeparams,"
            + "citypicalfault,server,workgroup,workgroup_user,workspace_user";

    private static int port;

    @BeforeClass
    public static void start() throws Exception {
        GREEN_MAIL.start();
        Properties smtp = new Properties();
        smtp.setProperty("mail.smtp.host", "127.0.0.1");
        smtp.setProperty("mail.smtp.port", String.valueOf(GREEN_MAIL.getSmtp().getPort()));
        TestServer.bind("java:jboss/mail/Default", Session.getInstance(smtp));
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Properties settings = new Properties();
        settings.setProperty("enableSendingEmails", "true");
        settings.setProperty("sendEmailFromAddress", "server@example.com");
        settings.setProperty("saasCRMUrl", "http://127.0.0.1:" + port);
        settings.setProperty("clusterNodeLocalAddress", "127.0.0.1:" + port);
        TestServer.start("ipserver_signup", settings);
        TestServer.serve(port);
        fillTemplate();
    }

    /**
     * The ITSM template of new workspaces (89) as the bootstrap ships it (its users, work groups and their members, the
     * CI tables), to which its administrator adds a table of servers with two records and a work group, and the CMDB
     * tables the module reads besides the shipped ones, with a CI type of the servers (made after one made and deleted,
     * so that its id is not the one a copy gives it), its parameter (how many CIs are below a CI), the two servers'
     * values and a relation of mx1 above web1. Its calendar is the default one and its daemons default and alert are
     * the start's.
     */
    private static void fillTemplate() throws Exception {
        TestWorkspace template = TestWorkspace.administered(89, "template");
        int servers = template.type("server", 27, "title", 5);
        Object mx1 = template.record("server", "{\"shortName\":\"mx1\",\"displayName\":\"mx1\",\"title\":\"Mail\"}").get("serverid");
        Object web1 = template.record("server", "{\"shortName\":\"web1\",\"displayName\":\"web1\",\"title\":\"Web\"}").get("serverid");
        TestServer.created(template.post("/json/v2/xapi/entity/entityfield/create", "{\"entityTypeId\":657,\"fieldName\":\"mailbox\",\"fieldFormatId\":5}"));
        template.record("workgroup", "{\"shortName\":\"support\",\"displayName\":\"Support\",\"mailbox\":\"help@example.org\"}");

        template.type("citypeparamcalcline", 27, "upCiTypeParam", 1, "downCiParam", 1, "calculationType", 5, "paramWeight", 2);
        template.type("citypeparamhealth", 27, "ciTypeParamId", 1, "healthIndicator", 5, "valueRangeType", 5, "lowerValue", 2, "upperValue", 2);
        template.type("citypicalfault", 27, "ciTypeParam", 1, "lowerValue", 2, "upperValue", 2, "conditionScript", 6, "priority", 1,
                "deadlineUnits", 5, "deadline", 1);
        template.record("citype", "{\"shortName\":\"scratch\",\"displayName\":\"Scratch\",\"entityType\":" + servers + "}");
        assertEquals(200, template.post("/json/v2/xapi/entity/citype/sn/scratch/delete", "{}").getStatus());
        Object server = template.record("citype", "{\"shortName\":\"server\",\"displayName\":\"Server\",\"entityType\":" + servers + "}").get("citypeid");
        Object below = template.record("citypeparams", "{\"shortName\":\"below\",\"displayName\":\"below\",\"paramName\":\"below\",\"ciType\":"
                + server + ",\"calculationType\":\"FORMULA\",\"value_format\":2,\"defaultValue\":\"0\",\"calculation\":\"double below = 0;"
                + " for (Object p : downCIParams) below += 1 + ((CIParam) p).getValueAsDouble(); Object paramValue = below;\"}").get("ciparamsid");
        template.record("ciparam", "{\"ci\":" + mx1 + ",\"ciParam\":" + below + ",\"value\":\"0\"}");
        template.record("ciparam", "{\"ci\":" + web1 + ",\"ciParam\":" + below + ",\"value\":\"0\"}");
        template.record("cirelation", "{\"citype1\":" + server + ",\"ci1\":" + mx1 + ",\"citype2\":" + server + ",\"ci2\":" + web1 + "}");
    }

    @AfterClass
    public static void stop() {
        GREEN_MAIL.stop();
    }

    /** A request as a browser sends it, with no token: the status, then the body. */
    static String call(String method, String path, String body) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path));
        if (body != null) {
            request.header("Content-Type", "application/json");
        }
        HttpResponse<String> response = HttpClient.newHttpClient().send(request.method(method, body == null
                ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body)).build(),
                HttpResponse.BodyHandlers.ofString());
        return response.statusCode() + " " + response.body();
    }

    static Map<?, ?> json(String answer, int status) throws Exception {
        assertEquals(answer, String.valueOf(status), answer.substring(0, 3));
        return TestServer.JSON.readValue(answer.substring(4), Map.class);
    }

    static void script(String code) throws Exception {
        String answer = call("POST", "/json/cluster/exec/java", TestServer.JSON.writeValueAsString(Collections.singletonMap("code", code)));
        assertTrue(answer, answer.startsWith("200"));
    }

    /** The confirmation code of the n-th mail to the address, once it has come, checked for its subject. */
    static String mailedCode(String to, int n, String subject) throws Exception {
        long end = System.currentTimeMillis() + 30_000;
        while (System.currentTimeMillis() < end) {
            MimeMessage[] mails = GREEN_MAIL.getReceivedMessagesForDomain(to);
            if (mails.length >= n) {
                assertEquals(subject, mails[n - 1].getSubject());
                Matcher code = CODE.matcher(String.valueOf(mails[n - 1].getContent()));
                assertTrue(code.find());
                return code.group();
            }
            Thread.sleep(200);
        }
        throw new AssertionError("No mail " + n + " to " + to);
    }

    @Test
    public void twoUsersRegisterAndConfirmAndOneRestoresAndChangesHerPassword() throws Exception {
        assertEquals(Map.of("status", "CREATED", "messageCode", "user_created", "userStatus", "UNREGISTERED",
                "emailStatus", "UNCONFIRMED"), json(call("GET", "/json/checkemail?email=anna@example.org", null), 200));
        assertEquals("ALREADY_EXISTS", json(call("GET", "/json/checkemail?email=anna@example.org", null), 200).get("status"));
        String code = mailedCode("anna@example.org", 1, "Подтверждение адреса электронной почты");
        assertEquals(Map.of("email", "anna@example.org", "emailStatus", "CONFIRMED", "userStatus", "UNREGISTERED"),
                json(call("POST", "/json/confirmation", "{\"code\":\"" + code + "\"}"), 201));
        assertEquals("CONFIRMED", json(call("POST", "/json/confirmation", "{\"code\":\"" + code + "\"}"), 200).get("emailStatus"));
        assertEquals("304 ", call("POST", "/json/askforconfirmation", "{\"email\":\"anna@example.org\"}"));
        // Her first password, with the code of her address.
        assertEquals(Map.of("emailStatus", "CONFIRMED", "userStatus", "REGISTERED"),
                json(call("POST", "/json/restore_password", "{\"code\":\"" + code + "\",\"password\":\"Anna-1\"}"), 200));

        assertEquals("201 ", call("POST", "/json/customerregistration", "{\"email\":\"Boris@example.org\",\"fullName\":\"Boris\"}"));
        assertTrue(call("POST", "/json/customerregistration", "{\"email\":\"boris@example.org\"}")
                .startsWith("401 Адрес электронной почты уже зарегистрирован"));
        assertEquals("200 ", call("POST", "/json/askforconfirmation", "{\"email\":\"boris@example.org\"}"));
        String borisCode = mailedCode("boris@example.org", 1, "Подтверждение адреса электронной почты");
        assertEquals("CONFIRMED", json(call("POST", "/json/confirmation", "{\"code\":\"" + borisCode + "\"}"), 201).get("emailStatus"));

        assertEquals("200 Письмо с кодом смены пароля отправлено на адрес электронной почты",
                call("POST", "/json/restore_password_request", "{\"email\":\"anna@example.org\"}"));
        assertEquals("401 Пользователь не зарегистрирован",
                call("POST", "/json/restore_password_request", "{\"email\":\"boris@example.org\"}"));
        String restoreCode = mailedCode("anna@example.org", 2, "Смена пароля");
        assertTrue(call("POST", "/json/restore_password", "{\"code\":\"" + code + "\",\"password\":\"Anna-2\"}").startsWith("401"));
        assertEquals("REGISTERED", json(call("POST", "/json/restore_password",
                "{\"code\":\"" + restoreCode + "\",\"password\":\"Anna-2\"}"), 200).get("userStatus"));
        assertEquals("401 Неверное имя пользователя или пароль", call("POST", "/json/change_password",
                "{\"email\":\"anna@example.org\",\"oldPassword\":\"Anna-1\",\"newPassword\":\"Anna-3\"}"));
        assertEquals("200 Пароль изменён", call("POST", "/json/change_password",
                "{\"email\":\"anna@example.org\",\"oldPassword\":\"Anna-2\",\"newPassword\":\"Anna-3\"}"));
        // The new password passes the check, and a self-registered user has no role yet.
        assertEquals("401 Пользователю не назначена роль",
                call("POST", "/json/login", "{\"email\":\"anna@example.org\",\"password\":\"Anna-3\"}"));
        assertEquals("401 Неверное имя пользователя или пароль",
                call("POST", "/json/login", "{\"email\":\"anna@example.org\",\"password\":\"Anna-2\"}"));
    }

    @Test
    public void workspaceRequestedDeployedFromAReservedOneAndItsInvitedUserConfirmed() throws Exception {
        assertEquals(201, TestServer.post("/json/v2/xapi/entity/sys_workspace_request/create",
                "{\"email\":\"olga@example.org\",\"status\":\"NEW\"}").getStatus());
        script("ru.ip.server.workspace.WorkspaceDeploymentUtils.processNewRequests();");
        String code = mailedCode("olga@example.org", 1, "Заявка на рабочее пространство");
        assertEquals(Map.of("status", "ERROR", "messageCode", "INVALID_CONFIRMATION_CODE"),
                json(call("POST", "/json/workspace_request/confirmation", "{\"code\":\"" + code.substring(1) + "x\"}"), 401));
        assertEquals("CONFIRMED", json(call("POST", "/json/workspace_request/confirmation", "{\"code\":\"" + code + "\"}"), 200).get("status"));
        // No workspace is reserved yet: the deployment waits for one.
        String deploy = "{\"code\":\"" + code + "\",\"workspaceDisplayName\":\"Olga Co\",\"ownerFullName\":\"Olga\",\"password\":\"Olga-1\"}";
        assertEquals("SCHEDULED", json(call("POST", "/json/workspace_request/deploy", deploy), 200).get("status"));
        assertEquals("SCHEDULED_DEPLOYMENT", json(call("POST", "/json/workspace_request/deploy", deploy), 403).get("messageCode"));

        // Each reserved workspace is made from the template whole: its tables, and its daemon rows, copied last.
        script("ru.ip.server.workspace.WorkspaceDeploymentUtils.generateReservedWorkspaces();");
        assertEquals(2L, value("SELECT count(*) FROM system.ipworkspace w JOIN system.ipuser u ON u.user_id = w.manager"
                + " AND u.workspace_id = w.workspace_id AND u.email LIKE '%@reserved.ip' JOIN pg_namespace s ON s.nspname = w.short_name"
                + " JOIN pg_roles r ON r.rolname = w.short_name || '_user' WHERE w.deployment_status = 'AVAILABLE' AND (SELECT"
                + " string_agg(table_name, ',' ORDER BY table_name) FROM system.ipentitytype WHERE workspace_id = w.workspace_id"
                + " AND is_active = 1) = ? AND (SELECT string_agg(deamon_name, ',' ORDER BY deamon_name) FROM system.ipdeamoninfo"
                + " WHERE workspace_id = w.workspace_id) = 'alert,default'",
                TEMPLATE_TABLES));

        // A user invited into a workspace, as its owner invites one there, confirms the invitation.
        SessionContextHolder.setSystemContext((Integer) value("SELECT max(workspace_id) FROM system.ipworkspace"
                + " WHERE deployment_status = 'AVAILABLE'"));
        try {
            UserUtils.inviteUser(new HashMap<>(Map.of("email", "petr@example.org", "confirmationcode",
                    SecurityUtils.generateConfirmationCode())));
        } finally {
            SessionContextHolder.cleanup();
        }
        assertEquals("200 ", call("POST", "/json/askforconfirmation", "{\"email\":\"petr@example.org\"}"));
        String invitation = mailedCode("petr@example.org", 1, "Приглашение в рабочее пространство");
        assertEquals("INVALID_CONFIRMATION_CODE", json(call("POST", "/json/workspace_request/user/validate/confirmation",
                "{\"code\":\"" + code + "\"}"), 401).get("messageCode"));
        assertEquals(Map.of("status", "SUCCESS"), json(call("POST", "/json/workspace_request/user/validate/confirmation",
                "{\"code\":\"" + invitation + "\"}"), 200));
        assertEquals(Map.of("status", "SUCCESS", "email", "petr@example.org", "user_status", "REGISTERED", "user_email_status", "CONFIRMED"),
                json(call("POST", "/json/workspace_request/user/confirmation", "{\"code\":\"" + invitation
                        + "\",\"fullName\":\"Petr\",\"password\":\"Petr-1\"}"), 200));

        script("ru.ip.server.workspace.WorkspaceDeploymentUtils.processScheduledRequests();");
        Object workspace = value("SELECT workspace_id FROM system.ipworkspacerequest WHERE status = 'DEPLOYED'");
        assertEquals("Olga Co:IN_USE:Olga:REGISTERED", value("SELECT w.displayname || ':' || w.deployment_status || ':' || u.full_name"
                + " || ':' || u.status FROM system.ipworkspace w JOIN system.ipuser u ON u.user_id = w.manager"
                + " AND u.workspace_id = w.workspace_id AND u.email = 'olga@example.org' WHERE w.workspace_id = ?", workspace));
        // The workspace handed over was made from the template, its owner is its user, and its daemons run from then on.
        assertEquals(TEMPLATE_TABLES, value("SELECT string_agg(table_name,"
                + " ',' ORDER BY table_name) FROM system.ipentitytype WHERE workspace_id = ? AND is_active = 1", workspace));
        assertEquals("Olga:olga@example.org", value("SELECT u.fullname || ':' || u.email FROM system.ipworkspace w JOIN "
                + value("SELECT short_name FROM system.ipworkspace WHERE workspace_id = ?", workspace)
                + ".v_workspace_user u ON u.userid = w.manager WHERE w.workspace_id = ?", workspace));
        List<?> running = (List<?>) TestServer.json(TestServer.request("GET", "/json/cluster/local/daemons/running", null, null));
        assertTrue(running.toString(), running.containsAll(List.of(((String) value("SELECT string_agg(short_name, ',') FROM system.ipdeamoninfo"
                + " WHERE workspace_id = ? AND deamon_name IN ('default', 'alert')", workspace)).split(","))));
        // The owner's password is the one she chose: her login reaches the licence check.
        assertEquals("401 Превышен лимит лицензий", call("POST", "/json/login", "{\"email\":\"olga@example.org\",\"password\":\"Olga-1\"}"));
        // She renames herself as her workspace's user: her user takes the name, and keeps her password.
        Integer owner = (Integer) value("SELECT manager FROM system.ipworkspace WHERE workspace_id = ?", workspace);
        Object password = value("SELECT login_pass FROM system.ipuser WHERE user_id = ?", owner);
        assertEquals(200, TestServer.request("POST", "/json/v2/xapi/entity/workspace_user/sn/" + value("SELECT short_name FROM"
                + " system.ipuser WHERE user_id = ?", owner) + "/update", TestServer.grantedSession(owner), "{\"fullName\":\"Olga L.\"}").getStatus());
        assertEquals("Olga L.:" + password, value("SELECT full_name || ':' || login_pass FROM system.ipuser WHERE user_id = ?", owner));
        // While the workspace is hers, she cannot be deactivated.
        MockHttpResponse deactivated = TestServer.post("/json/v2/xapi/entity/user/" + owner + "/update", "{\"status\":\"DEACTIVATED\"}");
        assertTrue(deactivated.getContentAsString(), deactivated.getStatus() == 500
                && deactivated.getContentAsString().contains("пользователь является владельцем пространства"));
        assertEquals("WS_REQUEST_CREATED,WS_REQUEST_CONFIRMED,WS_DEPLOYMENT_SCHEDULED,WS_DEPLOYED", value("SELECT string_agg(a.action_type,"
                + " ',' ORDER BY a.saas_client_action_id) FROM ipteam.saas_client_action a JOIN ipteam.saas_client c"
                + " ON c.saas_client_id = a.saas_client_id AND c.email = 'olga@example.org'"));

        // With a workspace in reserve, a confirmed request is deployed at once, and only once.
        assertEquals(201, TestServer.post("/json/v2/xapi/entity/sys_workspace_request/create",
                "{\"email\":\"oleg@example.org\",\"status\":\"NEW\"}").getStatus());
        script("ru.ip.server.workspace.WorkspaceDeploymentUtils.processNewRequests();");
        String olegCode = mailedCode("oleg@example.org", 1, "Заявка на рабочее пространство");
        json(call("POST", "/json/workspace_request/confirmation", "{\"code\":\"" + olegCode + "\"}"), 200);
        String olegDeploy = "{\"code\":\"" + olegCode + "\",\"workspaceDisplayName\":\"Oleg Co\",\"ownerFullName\":\"Oleg\",\"password\":\"Oleg-1\"}";
        assertEquals("DEPLOYED", json(call("POST", "/json/workspace_request/deploy", olegDeploy), 200).get("status"));
        assertEquals("ALREADY_DEPLOYED", json(call("POST", "/json/workspace_request/deploy", olegDeploy), 403).get("messageCode"));
        assertEquals("Oleg Co", value("SELECT w.displayname FROM system.ipworkspace w JOIN system.ipworkspacerequest r"
                + " ON r.workspace_id = w.workspace_id AND r.email = 'oleg@example.org' AND w.deployment_status = 'IN_USE'"));
    }

    /** A workspace made from the template as a script makes one, for a new owner (a user of the role WORKSPACE_OWNER). */
    private static int fromTemplate(String shortName) throws Exception {
        int owner = (Integer) TestServer.object(TestServer.post("/json/v2/xapi/entity/user/create", "{\"loginName\":\"" + shortName
                + "\",\"fullName\":\"Owner\",\"email\":\"owner@" + shortName + ".org\",\"roleId\":2,\"status\":\"REGISTERED\"}")).get("userid");
        script("ru.ip.server.workspace.WorkspaceUtils.createWorkspace(\"" + shortName + "\", \"" + shortName + "\", " + owner + ", \"ITSM\");");
        return (Integer) value("SELECT workspace_id FROM system.ipworkspace WHERE short_name = ? AND manager = ? AND deployment_status = 'IN_USE'",
                shortName, owner);
    }

    /**
     * A workspace made from the template (WorkspaceUtils.createWorkspace, as each reserved one is made) has the
     * template's tables with their views and displays, its records, its owner as its user and in its work group, and
     * the template's daemons.
     */
    @Test
    public void workspaceMadeFromTheTemplateHasItsTablesRecordsUsersAndDaemons() throws Exception {
        int workspace = fromTemplate("acmeco");
        assertEquals(TEMPLATE_TABLES, value("SELECT string_agg(table_name,"
                + " ',' ORDER BY table_name) FROM system.ipentitytype WHERE workspace_id = ? AND is_active = 1", workspace));
        assertEquals(11L, value("SELECT count(*) FROM information_schema.views WHERE table_schema = 'acmeco'"));
        assertEquals("owner@acmeco.org:" + workspace + ":Support:help@example.org", value("SELECT u.email || ':' || u.workspaceid || ':' || g.displayname || ':' || g.mailbox"
                + " FROM acmeco.v_workspace_user u JOIN acmeco.v_workgroup_user m ON m.userx = u.workspace_userid"
                + " JOIN acmeco.v_workgroup g ON g.workgroupid = m.workgroup"));
        assertEquals("alert,default", value("SELECT string_agg(deamon_name, ',' ORDER BY deamon_name) FROM system.ipdeamoninfo"
                + " WHERE workspace_id = ? AND is_active = 1", workspace));
        // The template's calendar (the default one) copied as the workspace's own.
        assertEquals("Default calendar:7", value("SELECT c.display_name || ':' || count(d.*) FROM system.ipworkspace w JOIN system.ipcalendar c"
                + " ON c.calendar_id = w.calendar AND c.workspace_id = w.workspace_id JOIN system.ipcalendarday d ON d.calendar_id = c.calendar_id"
                + " WHERE w.workspace_id = ? GROUP BY c.display_name", workspace));

        TestWorkspace acme = TestWorkspace.administered(workspace, "acmeco");
        MockHttpResponse servers = acme.post("/json/v2/view/server", "{}");
        assertEquals(servers.getContentAsString(), 200, servers.getStatus());
        assertEquals(List.of("mx1", "web1"), ((List<?>) TestServer.object(servers).get("contents")).stream()
                .map(row -> ((Map<?, ?>) row).get("shortname")).sorted().collect(Collectors.toList()));

        // The CMDB: the CI type of its own servers, the relation and the parameter's values on its own ids, by short name.
        assertEquals("server:mx1>web1", value("SELECT t.shortname || ':' || u.shortname || '>' || d.shortname FROM acmeco.v_cirelation r"
                + " JOIN acmeco.v_citype t ON t.citypeid = r.citype1 AND t.citypeid = r.citype2 JOIN system.ipentitytype e"
                + " ON e.entitytype_id = t.entitytype AND e.workspace_id = ? JOIN acmeco.v_server u ON u.serverid = r.ci1"
                + " JOIN acmeco.v_server d ON d.serverid = r.ci2", workspace));
        // Its parameter on its own CI type, whose id is not the template's.
        assertEquals("below:server:true", value("SELECT c.shortname || ':' || t.shortname || ':' || (t.citypeid <> s.citype_id)"
                + " FROM acmeco.v_citypeparams c JOIN acmeco.v_citype t ON t.citypeid = c.citype"
                + " JOIN fkv39o1z.citype_b0 s ON s.short_name = t.shortname"));
        String values = "SELECT string_agg(s.shortname || '=' || p.value, ',' ORDER BY s.shortname) FROM acmeco.v_ciparam p"
                + " JOIN acmeco.v_citypeparams c ON c.ciparamsid = p.ciparam AND c.citype = p.citype JOIN acmeco.v_server s ON s.serverid = p.ci";
        assertEquals("mx1=1.0,web1=0", value(values));
        // A relation of web1 above a new server recalculates web1 and mx1 above it; one of that server above mx1 is a loop.
        Object server = value("SELECT citypeid FROM acmeco.v_citype");
        Object mx1 = value("SELECT serverid FROM acmeco.v_server WHERE shortname = 'mx1'");
        Object web1 = value("SELECT serverid FROM acmeco.v_server WHERE shortname = 'web1'");
        Object db1 = acme.record("server", "{\"shortName\":\"db1\",\"displayName\":\"db1\"}").get("serverid");
        acme.record("cirelation", "{\"citype1\":" + server + ",\"ci1\":" + web1 + ",\"citype2\":" + server + ",\"ci2\":" + db1 + "}");
        assertEquals("mx1=2.0,web1=1.0", value(values));
        MockHttpResponse loop = acme.post("/json/v2/xapi/entity/cirelation/create", "{\"citype1\":" + server + ",\"ci1\":" + db1
                + ",\"citype2\":" + server + ",\"ci2\":" + mx1 + "}");
        assertTrue(loop.getContentAsString(), loop.getStatus() == 500 && loop.getContentAsString().contains("Loop reference between " + server
                + "_" + mx1 + " and " + server + "_" + db1 + ". See relation path " + server + "_" + mx1 + "->" + server + "_" + web1 + "->" + server + "_" + db1));
    }

    /** A module with no template deploys nothing and fails, and the context it was asked in still validates and compiles. */
    @Test
    public void moduleWithNoTemplateFailsAndLeavesTheContextsChecksOn() throws Exception {
        TestServer.inWorkspace(113, () -> {
            assertThrows(ServerException.class, () -> ModuleUtils.deployModule("CRM", 113));
            assertEquals(List.of(false, false), List.of(ContextUtils.getBooleanEnvVar("skipEntityValidation", false),
                    ContextUtils.getBooleanEnvVar("__skipClassLibraryCompilation", false)));
        });
    }

    /**
     * A workspace's records copied into another (WorkspaceCopyUtils.copyWorkspaceData), from the template into a
     * workspace made from it, where they are found by their short names: a changed one restored, a deleted one made
     * again, and one of its own kept.
     */
    @Test
    public void workspaceRecordsAreCopiedIntoAnother() throws Exception {
        int workspace = fromTemplate("northco");
        TestWorkspace north = TestWorkspace.administered(workspace, "northco");
        assertEquals(200, north.post("/json/v2/xapi/entity/server/sn/mx1/update", "{\"title\":\"Changed\"}").getStatus());
        assertEquals(200, north.post("/json/v2/xapi/entity/server/sn/web1/delete", "{}").getStatus());
        north.record("server", "{\"shortName\":\"db1\",\"displayName\":\"db1\",\"title\":\"Database\"}");

        script("ru.ip.server.workspace.WorkspaceCopyUtils.copyWorkspaceData(89,"
                + " ru.ip.server.workspace.WorkspaceCopyUtils.createWorkspaceExportScript(89), " + workspace + ");");
        assertEquals("db1=Database,mx1=Mail,web1=Web", value("SELECT string_agg(shortname || '=' || title, ',' ORDER BY shortname)"
                + " FROM northco.v_server"));
    }

    @Test
    public void portalRequirementsAreCreatedAndLikedAndClientActionsKept() throws Exception {
        Map<?, ?> created = json(call("POST", "/json/noauth/sd_requirement/create",
                "{\"description\":\"Dark theme\",\"initiatorFullName\":\"Vera\",\"initiatorEmail\":\"vera@example.org\"}"), 200);
        assertEquals(Map.of("likeCount", 1), json(call("POST", "/json/noauth/sd_requirement/like/" + created.get("id"), "{}"), 200));
        assertEquals(Map.of("likeCount", 2), json(call("POST", "/json/noauth/sd_requirement/like/" + created.get("id"), "{}"), 200));
        assertEquals("Dark theme:Dark theme:Vera:2", value("SELECT display_name || ':' || description || ':' || initiator_full_name"
                + " || ':' || like_count FROM ipteam.sd_requirement WHERE sd_requirement_id = ?", created.get("id")));
        assertEquals(Map.of("errorMessage", "Invalid initiatorEmail field value"), json(call("POST", "/json/noauth/sd_requirement/create",
                "{\"description\":\"x\",\"initiatorFullName\":\"Vera\",\"initiatorEmail\":\"vera\"}"), 400));
        assertEquals(400, Integer.parseInt(call("POST", "/json/noauth/sd_requirement/like/999", "{}").substring(0, 3)));

        assertEquals("200 ", call("POST", "/json/noauth/saas_client/action/create",
                "{\"email\":\"Ivan@example.org\",\"actiontype\":\"WS_REQUEST_CREATED\",\"fullname\":\"Ivan\"}"));
        assertEquals("200 ", call("POST", "/json/noauth/saas_client/action/create",
                "{\"email\":\"ivan@example.org\",\"actiontype\":\"WS_DEPLOYED\",\"fullname\":\"Other\",\"company\":\"Ivan Co\"}"));
        assertEquals("Ivan:Ivan Co:2", value("SELECT c.fullname || ':' || c.company || ':' || count(a.*) FROM ipteam.saas_client c"
                + " JOIN ipteam.saas_client_action a ON a.saas_client_id = c.saas_client_id WHERE c.email = 'ivan@example.org'"
                + " GROUP BY c.fullname, c.company"));
        assertEquals(Map.of("errorMessage", "Please provide workspace or email"),
                json(call("POST", "/json/noauth/saas_client/action/create", "{\"actiontype\":\"WS_DEPLOYED\"}"), 400));
        assertEquals(Map.of("errorMessage", "Please provide 'actionType' field"),
                json(call("POST", "/json/noauth/saas_client/action/create", "{\"email\":\"ivan@example.org\"}"), 400));
    }
}
