package ru.ip.server.security;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.function.Supplier;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.spi.InitialContextFactory;
import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;
import javax.ws.rs.Path;
import javax.ws.rs.core.MediaType;

import org.jboss.resteasy.core.Dispatcher;
import org.jboss.resteasy.mock.MockDispatcherFactory;
import org.jboss.resteasy.mock.MockHttpRequest;
import org.jboss.resteasy.mock.MockHttpResponse;
import org.reflections.Reflections;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import ru.ip.server.Constants;
import ru.ip.server.EntityNameConstants;
import ru.ip.server.classlibrary.ClassLibraryUtils;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.rest.ApplicationRest;
import ru.ip.server.startup.ServerStartup;
import ru.ip.server.startup.TestDatabase;

/**
 * The server as a test meets it behind the licence check: started by ServerStartup on a database of its own made by
 * sql/bootstrap.sql, every class that ApplicationRest registers (SecurityCheckInterceptor included) dispatching the
 * requests in process, and the bootstrap admin's granted session (what a login past the licence leaves: its session
 * row, held in the active session cache).
 */
public final class TestServer {

    public static final int ADMIN_ID = 1;

    public static final String REMOTE_ADDRESS = "127.0.0.1";

    private static final String SERVER = "http://127.0.0.1:8080";

    public static final ObjectMapper JSON = new ObjectMapper();

    private static Dispatcher dispatcher;

    private static Properties settings;

    private static String adminToken;

    private static final List<String> SERVED = new CopyOnWriteArrayList<>();

    private TestServer() {
    }

    /**
     * Makes the database, starts the server on it and the dispatcher in front of it.
     *
     * @return the settings the server runs on
     */
    public static Properties start(String database) throws Exception {
        return start(database, new Properties());
    }

    /**
     * The same, with more settings written over those of config/system.properties.
     */
    public static Properties start(String database, Map<?, ?> more) throws Exception {
        // A data folder per database, so servers started on different databases don't share files.
        settings = TestDatabase.bootstrap(database, "target/test-ipdata-" + database + "/", more);
        // Every ServletContext method answers null, so ServerStartup may not call one that returns
        // a primitive.
        new ServerStartup().contextInitialized(new ServletContextEvent((ServletContext) Proxy.newProxyInstance(
                TestServer.class.getClassLoader(), new Class<?>[]{ServletContext.class}, (proxy, method, args) -> null)));
        dispatcher = MockDispatcherFactory.createDispatcher();
        // Classes with @Path become resources made anew for each request; the rest (the
        // interceptor among them) are providers.
        for (Class<?> registered : new ApplicationRest().getClasses()) {
            if (registered.isAnnotationPresent(Path.class)) {
                dispatcher.getRegistry().addPerRequestResource(registered);
            } else {
                dispatcher.getProviderFactory().registerProvider(registered);
            }
        }
        // Every @Context HttpServletRequest gets this proxy: its remote address is the loopback
        // one and every other method answers null.
        dispatcher.getDefaultContextObjects().put(HttpServletRequest.class, Proxy.newProxyInstance(
                TestServer.class.getClassLoader(), new Class<?>[]{HttpServletRequest.class},
                (proxy, method, args) -> "getRemoteAddr".equals(method.getName()) ? REMOTE_ADDRESS : null));
        return settings;
    }

    /**
     * Binds a host resource (such as the mail session java:jboss/mail/Default) where the code looks it up with
     * new InitialContext().lookup(name), as the container's JNDI gives it; call it before start.
     */
    public static void bind(String name, Object resource) {
        // A JVM-wide property: every InitialContext made from now on, the server's included, uses
        // Naming. It has to be set before start for lookups made during startup.
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, Naming.class.getName());
        Naming.RESOURCES.put(name, resource);
    }

    /** The JNDI of bind: an initial context that looks names up in the bound resources. */
    public static final class Naming implements InitialContextFactory {

        /**
         * Shared by every context and kept for the life of the JVM; a second bind of a name
         * replaces the first.
         */
        static final Map<String, Object> RESOURCES = new ConcurrentHashMap<>();

        @Override
        public Context getInitialContext(Hashtable<?, ?> environment) {
            return (Context) Proxy.newProxyInstance(TestServer.class.getClassLoader(), new Class<?>[]{Context.class},
                    (proxy, method, args) -> {
                        // String.valueOf covers both lookup(String) and lookup(Name). An unbound
                        // name throws as the container's JNDI does; every other Context method
                        // answers null.
                        if ("lookup".equals(method.getName()) && RESOURCES.containsKey(String.valueOf(args[0]))) {
                            return RESOURCES.get(String.valueOf(args[0]));
                        } else if ("lookup".equals(method.getName())) {
                            throw new NameNotFoundException(String.valueOf(args[0]));
                        }
                        return null;
                    });
        }
    }

    /**
     * Serves the requests that come over HTTP to a free port of 127.0.0.1 (as the other nodes of a cluster reach a
     * node) with the same dispatcher, once the server has started; each is noted in {@link #served()} as
     * "port METHOD path status".
     *
     * @return the port
     */
    public static int serve() throws IOException {
        // Port 0 lets the system pick a free port.
        return serve(0);
    }

    /** The same on the given port (0: a free one), e.g. one the settings name before the start. */
    public static int serve(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(REMOTE_ADDRESS, port), 0);
        server.createContext("/", exchange -> {
            try {
                // Until start has made the dispatcher, every request is answered 503.
                int status = 503;
                byte[] body = new byte[0];
                if (dispatcher != null) {
                    MockHttpRequest request = MockHttpRequest.create(exchange.getRequestMethod(),
                            URI.create(SERVER + exchange.getRequestURI()), URI.create(SERVER + "/json/"));
                    exchange.getRequestHeaders().forEach((name, values) -> values.forEach(v -> request.header(name, v)));
                    request.content(exchange.getRequestBody().readAllBytes());
                    MockHttpResponse response = new MockHttpResponse();
                    try {
                        dispatcher.invoke(request, response);
                        response.getOutputHeaders().forEach((name, values) ->
                                values.forEach(v -> exchange.getResponseHeaders().add(name, String.valueOf(v))));
                        status = response.getStatus();
                        body = response.getOutput();
                    } catch (RuntimeException e) {
                        // What the container answers for an exception the application leaves unhandled.
                        status = 500;
                        // A null message gives the body "null".
                        body = String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8);
                    } finally {
                        // Cleared whatever the outcome, so the pooled thread takes no session
                        // context into the next exchange.
                        SessionContextHolder.cleanup();
                    }
                }
                // Noted for every exchange, a 503 included. The list is copy-on-write because
                // handler threads add to it while the test reads it.
                SERVED.add(exchange.getLocalAddress().getPort() + " " + exchange.getRequestMethod() + " "
                        + exchange.getRequestURI().getPath() + " " + status);
                // -1 tells HttpExchange there is no body; any other length is sent as a fixed
                // length.
                exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
                exchange.getResponseBody().write(body);
            } finally {
                exchange.close();
            }
        });
        // Exchanges run on a pool of their own. With the server's default a single thread serves
        // them in turn, and a request that calls back into this server would wait on itself.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        // The bound port, the chosen one when 0 was asked for.
        return server.getAddress().getPort();
    }

    /** The requests served over HTTP so far (see {@link #serve()}). */
    public static List<String> served() {
        return SERVED;
    }

    /**
     * The bootstrap admin's token, from a session that a granted login leaves (SecurityUtils.getNewTokenDTO).
     */
    public static String adminToken() {
        // Made on first use and reused by every later call.
        if (adminToken == null) {
            adminToken = grantedSession(ADMIN_ID);
        }
        return adminToken;
    }

    /**
     * A session of the user as a login past the licence check leaves it: its row, and the token in the cache.
     */
    public static String grantedSession(int userId) {
        SessionContextHolder.setSystemContext(Constants.SYSTEM_WORKSPACE_ID);
        try {
            User user = new User(userId);
            String token = SecurityUtils.getTokenValue(TokenType.WEB, user, Collections.emptyMap());
            EntityDTO session = new EntityDTO(EntityNameConstants.USERSESSION);
            session.set("userId", user.getUserId());
            session.set("workspaceId", user.getWorkspaceId());
            session.set("token", token);
            // Valid for MAX_SESSION_LIFE from now.
            session.set("expiration", new Date(System.currentTimeMillis() + SecurityUtils.MAX_SESSION_LIFE));
            session.doInsert();
            // Looked up once so the new session is held in the cache before the first request uses
            // the token.
            ActiveSessionCache.getInstance().get(token);
            return token;
        } finally {
            SessionContextHolder.cleanup();
        }
    }

    /**
     * A record saved by the code's own path (EntityDTO.doInsert, its system logic included) in the system context:
     * the table, then field names and values in turn.
     */
    public static EntityDTO insert(String table, Object... fieldsAndValues) {
        return inSystemContext(() -> {
            EntityDTO record = new EntityDTO(table);
            // Names and values in pairs: an odd count throws ArrayIndexOutOfBoundsException, and a
            // name that is not a String throws ClassCastException.
            for (int i = 0; i < fieldsAndValues.length; i += 2) {
                record.set((String) fieldsAndValues[i], fieldsAndValues[i + 1]);
            }
            record.doInsert();
            return record;
        });
    }

    /** Runs the work in the system context of the workspace, as the server's own threads do. */
    public static void inWorkspace(Integer workspaceId, Work work) throws Exception {
        SessionContextHolder.setSystemContext(workspaceId);
        try {
            work.run();
        } finally {
            SessionContextHolder.cleanup();
        }
    }

    /** Work that may throw. */
    public interface Work {
        void run() throws Exception;
    }

    /** Runs the work in the system context (workspace 1), as the server's own threads do. */
    public static <T> T inSystemContext(Supplier<T> work) {
        SessionContextHolder.setSystemContext(Constants.SYSTEM_WORKSPACE_ID);
        try {
            return work.get();
        } finally {
            SessionContextHolder.cleanup();
        }
    }

    /**
     * A request as a client sends it: the path under the server (e.g. /json/v2/view/1), the token in X-AUTH (none
     * when null), a JSON body (none when null).
     */
    public static MockHttpResponse request(String method, String path, String token, String body) throws Exception {
        MockHttpRequest request = MockHttpRequest.create(method, URI.create(SERVER + path), URI.create(SERVER + "/json/"))
                .accept(MediaType.APPLICATION_JSON_TYPE);
        if (body != null) {
            request.contentType(MediaType.APPLICATION_JSON_TYPE).content(body.getBytes(StandardCharsets.UTF_8));
        }
        if (token != null) {
            request.header("X-AUTH", token);
        }
        MockHttpResponse response = new MockHttpResponse();
        dispatcher.invoke(request, response);
        // Clears the context the request left on the calling thread, so the next call starts
        // without it.
        SessionContextHolder.cleanup();
        return response;
    }

    /** What a servlet answered: its status, its headers and its body. */
    public static final class ServletAnswer {
        public final int status;
        public final Map<String, String> headers;
        public final byte[] body;

        ServletAnswer(int status, Map<String, String> headers, byte[] body) {
            this.status = status;
            this.headers = headers;
            this.body = body;
        }

        public String text() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    /**
     * A request to the servlet (a class of ru.ip.server annotated @WebServlet) whose url pattern serves the path, as the
     * container hands it in: the token in X-AUTH (none when null), more headers, the parameters of the query, and a
     * multipart part "file" when a file name is given.
     */
    public static ServletAnswer servlet(String method, String pathAndQuery, String token, Map<String, String> headers,
                                        String fileName, byte[] file) throws Exception {
        URI uri = URI.create(SERVER + pathAndQuery);
        String path = uri.getPath();
        HttpServlet servlet = null;
        String servletPath = null;
        // A new instance per call, never initialised; only the patterns of value() are read.
        for (Class<?> type : new Reflections("ru.ip.server").getTypesAnnotatedWith(WebServlet.class)) {
            for (String pattern : type.getAnnotation(WebServlet.class).value()) {
                String prefix = pattern.endsWith("/*") ? pattern.substring(0, pattern.length() - 2) : pattern;
                if (path.equals(prefix) || pattern.endsWith("/*") && path.startsWith(prefix + "/")) {
                    servlet = (HttpServlet) type.getDeclaredConstructor().newInstance();
                    servletPath = prefix;
                }
            }
        }
        if (servlet == null) {
            return new ServletAnswer(404, Map.of(), new byte[0]);
        }
        // Header names match whatever their case, as in HTTP.
        Map<String, String> requestHeaders = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        requestHeaders.putAll(headers);
        if (token != null) {
            // The token wins over an X-AUTH among the headers.
            requestHeaders.put("X-AUTH", token);
        }
        Map<String, String> parameters = new HashMap<>();
        if (uri.getRawQuery() != null) {
            // Names are taken as they are and values decoded. A repeated name keeps its last value
            // ("a=1&a=2" gives 2), and a name without "=" gives "".
            for (String pair : uri.getRawQuery().split("&")) {
                String[] nameValue = pair.split("=", 2);
                parameters.put(nameValue[0], nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
            }
        }
        // The part's header as the container gives it: its UTF-8 bytes read as ISO-8859-1.
        Part part = fileName == null ? null : (Part) Proxy.newProxyInstance(TestServer.class.getClassLoader(), new Class<?>[]{Part.class},
                (proxy, m, args) -> {
                    switch (m.getName()) {
                        case "getInputStream": return new ByteArrayInputStream(file);
                        case "getHeader": return "content-disposition".equalsIgnoreCase((String) args[0]) ? new String(("form-data; name=\"file\"; filename=\""
                                + fileName + "\"").getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1) : null;
                        // A proxy that returned null for a primitive result would throw
                        // NullPointerException, hence the default values.
                        default: return defaultValue(m.getReturnType());
                    }
                });
        // null when the path is the servlet path itself, as the container gives it.
        String pathInfo = path.length() > servletPath.length() ? path.substring(servletPath.length()) : null;
        // A final copy for the lambda below.
        String finalServletPath = servletPath;
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(TestServer.class.getClassLoader(),
                new Class<?>[]{HttpServletRequest.class}, (proxy, m, args) -> {
                    switch (m.getName()) {
                        case "getMethod": return method;
                        case "getHeader": return requestHeaders.get((String) args[0]);
                        case "getParameter": return parameters.get((String) args[0]);
                        case "getRemoteAddr": return REMOTE_ADDRESS;
                        case "getRequestURI": return path;
                        case "getServletPath": return finalServletPath;
                        case "getPathInfo": return pathInfo;
                        case "getPart": return "file".equals(args[0]) ? part : null;
                        default: return defaultValue(m.getReturnType());
                    }
                });
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        PrintWriter writer = new PrintWriter(new OutputStreamWriter(body, StandardCharsets.UTF_8));
        ServletOutputStream output = new ServletOutputStream() {
            @Override
            public void write(int b) {
                body.write(b);
            }

            @Override
            public boolean isReady() {
                return true;
            }

            @Override
            public void setWriteListener(WriteListener listener) {
            }
        };
        // A one-element array so the lambdas can change it; 200 stands when the servlet never sets
        // a status.
        int[] status = {200};
        Map<String, String> responseHeaders = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(TestServer.class.getClassLoader(),
                new Class<?>[]{HttpServletResponse.class}, (proxy, m, args) -> {
                    switch (m.getName()) {
                        case "setStatus": status[0] = (Integer) args[0]; return null;
                        // The message of sendError goes into the body; without one nothing is
                        // written.
                        case "sendError": status[0] = (Integer) args[0];
                            writer.print(args.length > 1 ? args[1] : ""); return null;
                        // A later setHeader of the same name replaces the earlier one; other
                        // header methods fall to the default and leave no trace.
                        case "setHeader": responseHeaders.put((String) args[0], (String) args[1]); return null;
                        case "setContentType": responseHeaders.put("Content-Type", (String) args[0]); return null;
                        // The writer and the output stream fill the same body, but the writer
                        // buffers until the flush after service. Bytes written to the stream
                        // therefore come before text printed to the writer, whatever the order of
                        // the calls.
                        case "getWriter": return writer;
                        case "getOutputStream": return output;
                        default: return defaultValue(m.getReturnType());
                    }
                });
        try {
            servlet.service(request, response);
        } finally {
            SessionContextHolder.cleanup();
        }
        // Without this flush, text printed to the writer would stay in its buffer and be missing
        // from the body.
        writer.flush();
        return new ServletAnswer(status[0], responseHeaders, body.toByteArray());
    }

    /**
     * Values for the primitive results a servlet call may ask for; long answers -1, the servlet
     * API's unknown length (as getContentLengthLong). Another primitive type gets null, and the
     * proxy call throws.
     */
    private static Object defaultValue(Class<?> type) {
        if (type == boolean.class) {
            return false;
        } else if (type == int.class) {
            return 0;
        } else if (type == long.class) {
            return -1L;
        }
        return null;
    }

    /** GET as the admin. */
    public static MockHttpResponse get(String path) throws Exception {
        return request("GET", path, adminToken(), null);
    }

    /** POST of a JSON body as the admin. */
    public static MockHttpResponse post(String path, String body) throws Exception {
        return request("POST", path, adminToken(), body);
    }

    /** The response, asserted 201 Created (its body the message otherwise). */
    public static MockHttpResponse created(MockHttpResponse response) throws Exception {
        assertEquals(response.getContentAsString(), 201, response.getStatus());
        return response;
    }

    /** The JSON object of the response, asserted 200 OK (its body the message otherwise). */
    public static Map<String, Object> ok(MockHttpResponse response) throws Exception {
        assertEquals(response.getContentAsString(), 200, response.getStatus());
        return object(response);
    }

    /** The answer's JSON body as maps, lists and values. */
    public static Object json(MockHttpResponse response) throws Exception {
        return JSON.readValue(response.getContentAsString(), Object.class);
    }

    /** The answer's JSON object. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> object(MockHttpResponse response) throws Exception {
        // A body that is not a JSON object (an array, say) throws ClassCastException here.
        return (Map<String, Object>) json(response);
    }

    /** The first column of the first row of a query on the test database, as its superuser-less server role. */
    public static Object value(String sql, Object... parameters) throws Exception {
        // A new connection per call, with the settings of the latest start; null when the query
        // gives no row.
        try (Connection connection = DriverManager.getConnection(settings.getProperty("dbConnectionUrl"),
                settings.getProperty("dbUserName"), settings.getProperty("dbPassword"));
             PreparedStatement select = connection.prepareStatement(sql)) {
            for (int i = 0; i < parameters.length; i++) {
                // JDBC parameters count from 1.
                select.setObject(i + 1, parameters[i]);
            }
            try (ResultSet resultSet = select.executeQuery()) {
                return resultSet.next() ? resultSet.getObject(1) : null;
            }
        }
    }

    /**
     * A workspace saved by the code's own path (WorkspaceSystemLogic makes its role and schema), with its class library
     * compiled as a new workspace's is.
     *
     * @return its id
     */
    public static Integer workspace(String shortName) {
        Integer workspaceId = insert("workspace", "shortName", shortName, "displayName", shortName, "isActive", true,
                "deploymentStatus", "NEW").getKeyValue();
        // Compiled after the insert, which gives the id it needs.
        ClassLibraryUtils.compileClassLibrary(workspaceId);
        return workspaceId;
    }
}
