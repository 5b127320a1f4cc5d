/*
 * Drives the login, session lookup, logout and session-expiry paths through an in-process RESTEasy
 * dispatcher, and checks what they leave with direct SQL on the same database. One class-level
 * setup builds the database, runs the server's startup hook and registers the application's
 * classes. Each test then makes sessions for user 1 with grantedLogin or grantedLoginRow, may play
 * the interceptor's part with passSecurityCheck, and sends requests through post. The session
 * context held by SessionContextHolder is the state these helpers share: most of them set the
 * system context before touching entities. The @After hook invalidates user 1's sessions so the
 * next test begins with none.
 */
package ru.ip.server.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import java.lang.reflect.Proxy;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Path;
import javax.ws.rs.core.MediaType;

import org.jboss.resteasy.core.Dispatcher;
import org.jboss.resteasy.mock.MockDispatcherFactory;
import org.jboss.resteasy.mock.MockHttpRequest;
import org.jboss.resteasy.mock.MockHttpResponse;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import com.fasterxml.jackson.databind.ObjectMapper;

import ru.ip.server.Constants;
import ru.ip.server.EntityNameConstants;
import ru.ip.server.deamon.system.InvalidateExpiredSessionsJob;
import ru.ip.server.deamon.system.SyncSessionCacheJob;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.localization.LocalizationService;
import ru.ip.server.rest.ApplicationRest;
import ru.ip.server.startup.ServerStartup;
import ru.ip.server.startup.TestDatabase;

/**
 * Log in, check a session and log out, web and mobile, on the database made by sql/bootstrap.sql with the server
 * started as its container starts it. The stand-in's default licence has no seat, so a right password stops at the
 * licence check; the cases behind it start from what a granted login leaves (a usersession row with the token, held
 * in the active session cache), and set the request's context as SecurityCheckInterceptor does once its checks
 * have passed.
 */
public class LoginSessionLogoutTest {

    // The bootstrap user (README).
    private static final int USER_ID = 1;
    /**
     * Login, e-mail and password of user 1; the tests compare them with what the server answers.
     */
    private static final String LOGIN = "admin";
    private static final String EMAIL = "admin@example.com";
    private static final String PASSWORD = "admin";

    /**
     * The address the request proxy reports; the sync job test expects it written to the session
     * row.
     */
    private static final String IP_ADDRESS = "127.0.0.1";

    // The requests' server; the application is at /json, as ApplicationRest declares.
    private static final String SERVER = "http://127.0.0.1:8080";

    /**
     * Reads every JSON response body in json.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    /**
     * Built once in startServerAndDispatcher and used by each post call.
     */
    private static Dispatcher dispatcher;

    /**
     * One JDBC connection kept open for the whole class; only value uses it, for assertion
     * queries.
     */
    private static Connection database;

    @BeforeClass
    public static void startServerAndDispatcher() throws Exception {
        // Creates the named database from the bootstrap script and returns the settings, including
        // the JDBC URL, user and password used below.
        Properties settings = TestDatabase.bootstrap("ipserver_login_test", "target/test-ipdata-login/");
        // Every method of this ServletContext proxy returns null, so any value the startup hook
        // asks the context for is null.
        new ServerStartup().contextInitialized(new ServletContextEvent((ServletContext) Proxy.newProxyInstance(
                LoginSessionLogoutTest.class.getClassLoader(), new Class<?>[]{ServletContext.class}, (proxy, method, args) -> null)));
        database = DriverManager.getConnection(settings.getProperty("dbConnectionUrl"), settings.getProperty("dbUserName"),
                settings.getProperty("dbPassword"));

        // The resources and providers ApplicationRest registers, in process; the tests set the context themselves.
        dispatcher = MockDispatcherFactory.createDispatcher();
        // Classes with @Path become per-request resources and all others become providers, as
        // ApplicationRest's list is split.
        for (Class<?> registered : new ApplicationRest().getClasses()) {
            // Without the interceptor a request reaches its resource with whatever context the
            // test has set; passSecurityCheck reproduces the interceptor's effect where a test
            // needs it.
            if (registered == SecurityCheckInterceptor.class) {
                continue;
            }
            if (registered.isAnnotationPresent(Path.class)) {
                dispatcher.getRegistry().addPerRequestResource(registered);
            } else {
                dispatcher.getProviderFactory().registerProvider(registered);
            }
        }
        // Resources that inject HttpServletRequest get this proxy: getRemoteAddr answers
        // IP_ADDRESS and every other method returns null.
        dispatcher.getDefaultContextObjects().put(HttpServletRequest.class, Proxy.newProxyInstance(
                LoginSessionLogoutTest.class.getClassLoader(), new Class<?>[]{HttpServletRequest.class},
                (proxy, method, args) -> "getRemoteAddr".equals(method.getName()) ? IP_ADDRESS : null));
    }

    @After
    public void logOutEverywhere() {
        // Invalidation runs in the system context, as the other helpers that touch sessions do;
        // cleanup then leaves the thread with no context.
        SessionContextHolder.setSystemContext(Constants.SYSTEM_WORKSPACE_ID);
        SessionManager.invalidateSessionByUserId(USER_ID);
        SessionContextHolder.cleanup();
    }

    @Test
    public void emptyPasswordUnknownUserAndWrongPasswordGetTheInvalidLoginMessage() throws Exception {
        // Read before any login, so the expected text comes from the same localization the server
        // answers with.
        String invalidLogin = systemMessage("AuthService.invalidLoginOrPassword");
        assertNotNull(invalidLogin);
        // coalesce counts a counter that was never set as 0, so the exact +1 comparison later also
        // holds for a fresh user.
        int failedAttempts = number("SELECT coalesce(failed_login_attempts, 0) FROM system.ipuser WHERE user_id = ?", USER_ID);
        String wrongPasswordEvents = "SELECT count(*) FROM system.iploginhistory WHERE user_id = ? AND event_name = 'failed login (wrong password)'";
        int wrongPasswords = number(wrongPasswordEvents, USER_ID);

        // Of these three failures, just one may add to user 1's counter and to its wrong-password
        // history, as the +1 checks below require; an unknown login cannot touch user 1.
        assertAnswer(401, invalidLogin, webLogin(LOGIN, ""));
        assertAnswer(401, invalidLogin, webLogin("nobody", PASSWORD));
        assertAnswer(401, invalidLogin, webLogin(LOGIN, "wrong password"));

        // No coalesce here, since after the failure the column is expected to hold a value.
        assertEquals(failedAttempts + 1, number("SELECT failed_login_attempts FROM system.ipuser WHERE user_id = ?", USER_ID));
        assertEquals(wrongPasswords + 1, number(wrongPasswordEvents, USER_ID));
    }

    @Test
    public void rightPasswordIsRefusedByTheLicenceWithoutSeat() throws Exception {
        String limitExceeded = systemMessage("LicenseException.LIMIT_EXCEEDED");
        assertNotNull(limitExceeded);
        // The two messages must differ, or these checks could not tell a bad password from a
        // refused licence.
        assertNotEquals(systemMessage("AuthService.invalidLoginOrPassword"), limitExceeded);

        assertAnswer(401, limitExceeded, webLogin(LOGIN, PASSWORD));
        // The same refusal for a login by e-mail instead of login name.
        assertAnswer(401, limitExceeded, post("/json/login", null, "{\"email\": \"" + EMAIL + "\", \"password\": \"" + PASSWORD + "\"}"));
        MockHttpResponse mobile = post("/json/m/auth/login", null,
                "{\"user\": \"" + LOGIN + "\", \"password\": \"" + PASSWORD + "\", \"deviceId\": \"device-1\"}");
        // The mobile endpoint answers with a JSON object holding status and error_message, not
        // with the plain message text.
        assertEquals(401, mobile.getStatus());
        assertEquals(mapOf("status", "ERROR", "error_message", limitExceeded), json(mobile));
        // A refused login leaves no session row for the user.
        assertEquals(0, number("SELECT count(*) FROM system.ipusersession WHERE user_id = ?", USER_ID));

        // A session row that no granted login put in the cache (e.g. one left from before a restart) meets the licence
        // at its first request, and at every one after it.
        String token = grantedLoginRow(TokenType.WEB, new Date(System.currentTimeMillis() + 60_000));
        // Two requests show that the first refusal leaves nothing behind that lets the second
        // through.
        for (int request = 0; request < 2; request++) {
            // get/session takes the token in the body, not in X-AUTH.
            assertEquals(401, post("/json/auth/get/session", null, "{\"token\": \"" + token + "\"}").getStatus());
        }
    }

    @Test
    public void requestWithTheTokenGetsTheUsersContext() {
        // grantedLogin puts the token in the cache, and passSecurityCheck then sets the context
        // that the assertions read.
        String token = grantedLogin(TokenType.WEB);

        passSecurityCheck(token);

        SessionContext context = SessionContextHolder.getContext();
        assertEquals(Integer.valueOf(USER_ID), context.getUserId());
        assertEquals(LOGIN, context.getUser().getLoginName());
        assertEquals(Integer.valueOf(1), context.getWorkspaceId());
        // The token is kept in the context's map under SessionContext.TOKEN.
        assertEquals(token, context.getMap().get(SessionContext.TOKEN));
    }

    @Test
    public void getSessionAndValidateAnswerForTheToken() throws Exception {
        String token = grantedLogin(TokenType.MOBILE);
        SessionContextHolder.setSystemContext(Constants.SYSTEM_WORKSPACE_ID);

        // post keeps the system context set above, since it only sets one when none exists.
        MockHttpResponse session = post("/json/auth/get/session", null, "{\"token\": \"" + token + "\"}");
        assertEquals(200, session.getStatus());
        Map<String, Object> answer = json(session);
        assertEquals(token, answer.get("token"));
        // Jackson reads small JSON integers as Integer, so USER_ID boxes to an equal value.
        assertEquals(USER_ID, answer.get("userId"));
        assertEquals(LOGIN, answer.get("loginName"));
        assertEquals(EMAIL, answer.get("email"));
        assertEquals("Europe/Moscow", answer.get("timeZone"));
        assertEquals(1, answer.get("workspaceId"));

        // validate reports with a status map rather than an HTTP error: AUTHORIZED for a cached
        // token and UNAUTHORIZED for an unknown one.
        assertEquals(mapOf("status", "AUTHORIZED"), json(post("/json/m/auth/validate", null, "{\"token\": \"" + token + "\"}")));
        assertEquals(mapOf("status", "UNAUTHORIZED"), json(post("/json/m/auth/validate", null, "{\"token\": \"no such token\"}")));
    }

    @Test
    public void logoutDeletesTheUsersSessionsAndWritesLogoutHistory() throws Exception {
        // Counted per token; each round's web token is new, so its count before logout is the
        // baseline for the +1 check.
        String logoutEvents = "SELECT count(*) FROM system.iploginhistory WHERE user_id = ? AND event_name = 'logout' AND token = ?";
        // Both logout endpoints must pass the same checks; @After does not run between rounds, so
        // each round starts from what the previous logout left.
        for (String logout : new String[]{"/json/logout", "/json/m/auth/logout"}) {
            String web = grantedLogin(TokenType.WEB);
            String mobile = grantedLogin(TokenType.MOBILE);
            int webLogouts = number(logoutEvents, USER_ID, web);
            // Only the mobile session becomes the context and goes in X-AUTH, yet the web session
            // must also go, as the checks below require.
            passSecurityCheck(mobile);

            assertEquals(logout, 200, post(logout, mobile, "{}").getStatus());

            assertEquals(logout, 0, number("SELECT count(*) FROM system.ipusersession WHERE user_id = ?", USER_ID));
            assertEquals(logout, webLogouts + 1, number(logoutEvents, USER_ID, web));
            // Exactly one logout event for the token that made the call.
            assertEquals(logout, 1, number(logoutEvents, USER_ID, mobile));
            // Both tokens must also be gone from the cache, not only from the table.
            assertFalse(logout, ActiveSessionCache.getInstance().hasToken(web));
            assertFalse(logout, ActiveSessionCache.getInstance().hasToken(mobile));
        }
    }

    @Test
    public void invalidateExpiredSessionsJobRemovesAnExpiredSession() throws Exception {
        String live = grantedLogin(TokenType.WEB);
        // Expired one minute ago and never loaded into the cache, so only the job can find it.
        String expired = grantedLoginRow(TokenType.MOBILE, new Date(System.currentTimeMillis() - 60_000));

        SessionContextHolder.setSystemContext(Constants.SYSTEM_WORKSPACE_ID);  // as the system thread runs its jobs
        // processJob runs one pass directly, without any scheduler; 60L is just what the
        // constructor is given.
        new InvalidateExpiredSessionsJob(60L).processJob();

        // The expired row is deleted and logged as a logout, while the live row of the same user
        // stays.
        assertEquals(0, number("SELECT count(*) FROM system.ipusersession WHERE token = ?", expired));
        assertEquals(1, number("SELECT count(*) FROM system.iploginhistory WHERE event_name = 'logout' AND token = ?", expired));
        assertEquals(1, number("SELECT count(*) FROM system.ipusersession WHERE token = ?", live));
    }

    @Test
    public void anExpiredSessionLoadedByItsTokenIsInvalidAndRemoved() throws Exception {
        String expired = grantedLoginRow(TokenType.WEB, new Date(System.currentTimeMillis() - 60_000));

        SessionContextHolder.setSystemContext(Constants.SYSTEM_WORKSPACE_ID);
        // Loading an expired token through the cache gives a session that reports itself invalid,
        // and its row is deleted as the next line checks.
        assertFalse(ActiveSessionCache.getInstance().get(expired).isValid());
        assertEquals(0, number("SELECT count(*) FROM system.ipusersession WHERE token = ?", expired));
    }

    @Test
    public void syncSessionCacheJobWritesLastActivityBack() throws Exception {
        String token = grantedLogin(TokenType.WEB);
        // passSecurityCheck changes the session's last activity, expiration and IP address in the
        // cache only.
        Session session = passSecurityCheck(token);

        SessionContextHolder.setSystemContext(Constants.SYSTEM_WORKSPACE_ID);
        // One pass of the sync job, which writes the cached values back to the tables.
        new SyncSessionCacheJob(50L).processJob();

        // The row must hold the in-memory values exactly, and the user's own last_activity must
        // match them as well.
        assertEquals(session.getLastActivity(), timestamp("SELECT last_activity FROM system.ipusersession WHERE token = ?", token));
        assertEquals(session.getExpiration(), timestamp("SELECT expiration FROM system.ipusersession WHERE token = ?", token));
        assertEquals(IP_ADDRESS, text("SELECT ip_address FROM system.ipusersession WHERE token = ?", token));
        assertEquals(session.getLastActivity(), timestamp("SELECT last_activity FROM system.ipuser WHERE user_id = ?", USER_ID));
    }

    /**
     * What a granted login leaves behind its licence check (SecurityUtils.getNewTokenDTO): the user's session row with
     * a new token, loaded into the active session cache.
     */
    private static String grantedLogin(TokenType tokenType) {
        // Expiration is now plus the server's maximum session life, the one a fresh login gets.
        String token = grantedLoginRow(tokenType, new Date(System.currentTimeMillis() + SecurityUtils.MAX_SESSION_LIFE));
        // Fetching by token loads the new row into the active session cache; the returned session
        // is not needed here.
        ActiveSessionCache.getInstance().get(token);
        return token;
    }

    private static String grantedLoginRow(TokenType tokenType, Date expiration) {
        SessionContextHolder.setSystemContext(Constants.SYSTEM_WORKSPACE_ID);  // /login runs in the system context
        User user = new User(USER_ID);
        // Each mobile token gets a new deviceId from System.nanoTime, so two mobile logins in one
        // test do not share one.
        String token = SecurityUtils.getTokenValue(tokenType, user, tokenType == TokenType.MOBILE
                ? Collections.singletonMap("deviceId", "device-" + System.nanoTime()) : Collections.emptyMap());
        EntityDTO session = new EntityDTO(EntityNameConstants.USERSESSION);
        session.set("userId", user.getUserId());
        session.set("workspaceId", user.getWorkspaceId());
        session.set("token", token);
        session.set("expiration", expiration);
        // Saved through the entity layer, the same insert path the server takes, rather than by
        // SQL.
        session.doInsert();
        SessionContextHolder.cleanup();
        return token;
    }

    /**
     * SecurityCheckInterceptor for a request whose X-AUTH carries the token: its checks, and the context it sets
     * once they have passed.
     */
    private static Session passSecurityCheck(String token) {
        Session session = SecurityUtils.getSessionByToken(token);
        if (!session.isValid()) {
            // Fails the test at the point where the interceptor would reject the request.
            throw new AssertionError("invalid session");
        }
        session.setIpAddress(IP_ADDRESS);
        // Changes the in-memory session only; syncSessionCacheJobWritesLastActivityBack shows when
        // it reaches the row.
        session.updateLastActivityAndExpiration();
        session.setBackground(false);
        // Set last, so the context reflects the updated session.
        SessionContextHolder.setContext(session);
        return session;
    }

    private static MockHttpResponse webLogin(String user, String password) {
        SessionContextHolder.setSystemContext(Constants.SYSTEM_WORKSPACE_ID);
        // Logs in by name under "user"; the licence test sends "email" instead.
        return post("/json/login", null, "{\"user\": \"" + user + "\", \"password\": \"" + password + "\"}");
    }

    private static MockHttpResponse post(String path, String token, String body) {
        // The base URI /json/ makes the rest of the path match the resources' own paths.
        MockHttpRequest request = MockHttpRequest.create("POST", URI.create(SERVER + path), URI.create(SERVER + "/json/"))
                .contentType(MediaType.APPLICATION_JSON_TYPE)
                .accept(MediaType.APPLICATION_JSON_TYPE).content(body.getBytes(StandardCharsets.UTF_8));
        // A null token sends no X-AUTH header at all, as an anonymous call would.
        if (token != null) {
            request.header("X-AUTH", token);
        }
        // A request with no context gets the system one, while a user context already set by
        // passSecurityCheck is kept for the request.
        if (SessionContextHolder.getContext() == null) {
            SessionContextHolder.setSystemContext(Constants.SYSTEM_WORKSPACE_ID);
        }
        MockHttpResponse response = new MockHttpResponse();
        // The mock dispatcher runs the request on this thread, so the resource sees the context
        // set above.
        dispatcher.invoke(request, response);
        return response;
    }

    private static void assertAnswer(int status, String text, MockHttpResponse response) throws Exception {
        assertEquals(status, response.getStatus());
        // Error answers on the web path are the plain message text, compared whole.
        assertEquals(text, response.getContentAsString());
    }

    private static String systemMessage(String name) {
        // The lookup needs a context, and the system context stays set after the call returns.
        SessionContextHolder.setSystemContext(Constants.SYSTEM_WORKSPACE_ID);
        return LocalizationService.getInstance().getLocalizedSystemMessage(name);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> json(MockHttpResponse response) throws Exception {
        // Reads the body as a JSON object; a body that is an array or plain text fails here.
        return JSON.readValue(response.getContentAsString(), Map.class);
    }

    private static Map<String, Object> mapOf(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        // Pairs are taken two at a time: mapOf("status", "ERROR", "error_message", m) gives
        // {status=ERROR, error_message=m}; an odd count throws ArrayIndexOutOfBoundsException on
        // the last key.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private static int number(String sql, Object... parameters) throws Exception {
        // Count and integer columns may come back as different Number types; intValue covers them
        // all.
        return ((Number) value(sql, parameters)).intValue();
    }

    private static Timestamp timestamp(String sql, Object... parameters) throws Exception {
        return (Timestamp) value(sql, parameters);
    }

    private static String text(String sql, Object... parameters) throws Exception {
        return (String) value(sql, parameters);
    }

    private static Object value(String sql, Object... parameters) throws Exception {
        try (PreparedStatement select = database.prepareStatement(sql)) {
            for (int i = 0; i < parameters.length; i++) {
                // JDBC parameters are numbered from 1.
                select.setObject(i + 1, parameters[i]);
            }
            try (ResultSet resultSet = select.executeQuery()) {
                // The result of next is not checked, so a query with no row makes getObject throw
                // instead of returning null; each query here selects a count or a row the test
                // expects to exist.
                resultSet.next();
                return resultSet.getObject(1);
            }
        }
    }
}
