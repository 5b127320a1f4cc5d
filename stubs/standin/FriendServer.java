/*
 * STAND-IN for the "Friend" ITSM server that rest/client/sbrf/friend/SBRFFriendRestClient calls (its address passed
 * by the caller), under /FriendServer/rest/state/json:
 *   auth.rpc/authenticate {"arg0": user, "arg1": password}: the server's user gets a session cookie (Set-Cookie
 *        JSESSIONID=...), anyone else 401;
 *   friendservice.rpc/getRaObjects {"arg0": {"filters": [...]}}: with a session cookie, each filter gets the
 *        incidents of its objectType whose status is in its statuses list, page by page (extArgs.page), each with
 *        every property of an incident (null where unset);
 *   friendservice.rpc/saveIncident {"arg0": {...}}: with a session cookie, the fields are saved into the incident of
 *        that id, or into a new incident (a new id when none is given) with the status NEW.
 * Run alone: java -cp target/ROOT/WEB-INF/classes:target/ROOT/WEB-INF/lib/* standin.FriendServer [port [user password]]
 */
package standin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;

import com.sun.net.httpserver.HttpExchange;

public class FriendServer extends HttpStandIn {

    private static final String RPC = "/FriendServer/rest/state/json/";

    /** The properties of an incident. */
    private static final List<String> INCIDENT = List.of("id", "extSystem", "parentExtSystem", "objectType", "status",
            "callerID", "callerName", "callerEmail", "callerDeptName", "callerDepartName", "callerDeptID", "callerAddres",
            "callerPhone", "callerPhoneInner", "callerPhoneMobile", "callerCompany", "initiatorName", "initiatorID",
            "initiatorEmail", "initiatorAddres", "initiatorPhone", "initiatorPhoneInner", "initiatorPhoneMobile",
            "initiatorDepartName", "information", "serviceName", "serviceId", "priority", "impact", "severity", "category",
            "description", "dateCreated", "createdByID", "createdByName", "templateID", "templateName", "workGroupID",
            "workGroupName", "highlycategorized");

    private final String user;

    private final String password;

    private final Set<String> sessions = ConcurrentHashMap.newKeySet();

    private final Map<Long, Map<String, Object>> incidents = new ConcurrentSkipListMap<>();

    public FriendServer(int port, String user, String password) throws IOException {
        super(port);
        this.user = user;
        this.password = password;
    }

    /** The incident of that id, or null. */
    public Map<String, Object> incident(long id) {
        return incidents.get(id);
    }

    @Override
    @SuppressWarnings("unchecked")
    void handle(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        String call = path.startsWith(RPC) ? path.substring(RPC.length()) : "";
        Map<String, Object> request = "POST".equals(exchange.getRequestMethod())
                ? JSON.readValue(body(exchange), LinkedHashMap.class) : null;
        if ("auth.rpc/authenticate".equals(call) && request != null) {
            if (!user.equals(request.get("arg0")) || !password.equals(request.get("arg1"))) {
                answerJson(exchange, 401, Map.of("error", "Invalid user name or password"));
                return;
            }
            String session = UUID.randomUUID().toString().replace("-", "");
            sessions.add(session);
            exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + session + "; Path=/FriendServer; HttpOnly");
            answerJson(exchange, 200, Map.of("object", user));
        } else if (!call.startsWith("friendservice.rpc/") || request == null) {
            answerJson(exchange, 404, Map.of("error", "No such call: " + path));
        } else if (!sessions.contains(session(exchange))) {
            answerJson(exchange, 401, Map.of("error", "Not authenticated"));
        } else if ("friendservice.rpc/getRaObjects".equals(call)) {
            List<Object> answers = new ArrayList<>();
            for (Map<String, Object> filter : (List<Map<String, Object>>) ((Map<String, Object>) request.get("arg0")).get("filters")) {
                answers.add(Map.of("tag", String.valueOf(filter.get("tag")), "object", Map.of("incidents", Map.of("object", select(filter)))));
            }
            answerJson(exchange, 200, Map.of("object", Map.of("filters", answers)));
        } else if ("friendservice.rpc/saveIncident".equals(call)) {
            answerJson(exchange, 200, Map.of("object", save((Map<String, Object>) request.get("arg0"))));
        } else {
            answerJson(exchange, 404, Map.of("error", "No such call: " + path));
        }
    }

    private static String session(HttpExchange exchange) {
        String cookie = String.valueOf(exchange.getRequestHeaders().getFirst("Cookie"));
        for (String pair : cookie.split(";\\s*")) {
            if (pair.startsWith("JSESSIONID=")) {
                return pair.substring("JSESSIONID=".length());
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> select(Map<String, Object> filter) {
        Object statuses = filter.get("statuses") instanceof Map ? ((Map<String, Object>) filter.get("statuses")).get("list") : null;
        Map<String, Object> page = (Map<String, Object>) ((Map<String, Object>) filter.getOrDefault("extArgs", Map.of()))
                .getOrDefault("page", Map.of());
        int start = ((Number) page.getOrDefault("start", 1)).intValue();
        int count = ((Number) page.getOrDefault("count", Integer.MAX_VALUE)).intValue();
        List<Map<String, Object>> selected = new ArrayList<>();
        int position = 0;
        for (Map<String, Object> incident : incidents.values()) {
            if (!String.valueOf(filter.get("objectType")).equals(incident.get("objectType"))
                    || statuses instanceof List && !((List<?>) statuses).contains(incident.get("status"))) {
                continue;
            }
            position++;
            if (position >= start && selected.size() < count) {
                selected.add(incident);
            }
        }
        return selected;
    }

    private synchronized Map<String, Object> save(Map<String, Object> fields) {
        Object id = fields.get("id");
        long key = id == null ? incidents.keySet().stream().mapToLong(Long::longValue).max().orElse(0) + 1
                : Long.parseLong(String.valueOf(id));
        Map<String, Object> incident = incidents.computeIfAbsent(key, k -> {
            Map<String, Object> created = new LinkedHashMap<>();
            INCIDENT.forEach(property -> created.put(property, null));
            created.put("objectType", "INCIDENT");
            created.put("status", "NEW");
            return created;
        });
        fields.forEach((name, value) -> {
            if (INCIDENT.contains(name)) {
                incident.put(name, value);
            }
        });
        incident.put("id", key);
        return incident;
    }

    public static void main(String[] args) throws IOException {
        FriendServer server = new FriendServer(port(args), args.length > 2 ? args[1] : "friend", args.length > 2 ? args[2] : "friend");
        System.out.println("Friend server stand-in at " + server.url());
    }
}
