/*
 * STAND-IN for the ESB "Agat" MDM bus that integration/mdm/MDMAgatClient talks to (settings esbMdmURL, esbMdmUser,
 * esbMdmPassword). Every call needs Basic authorization with the bus's user and password (else 401).
 *   POST /async/post: a multipart form with the field MessageText (not empty) and the headers X-Request-Id, X-Data-Source
 *        (X-Seq-Num, X-Is-Last, X-Response-Id, X-Message-Type when sent); the message goes to the queue named by
 *        X-Data-Source, the answer acknowledges its request id and its place in the queue.
 *   POST /queues/{queue}/messages: an application/xml message put on that queue (the sync answers).
 *   GET  /queues/{queue}/messages: the queue's messages, as JSON.
 * Run alone: java -cp target/ROOT/WEB-INF/classes:target/ROOT/WEB-INF/lib/* standin.EsbMdmBus [port [user password]]
 */
package standin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpExchange;

public class EsbMdmBus extends HttpStandIn {

    private static final String QUEUES = "/queues/";

    private static final String[] HEADERS = {"X-Request-Id", "X-Response-Id", "X-Data-Source", "X-Seq-Num", "X-Is-Last",
            "X-Message-Type"};

    private final String credentials;

    private final Map<String, List<Map<String, String>>> queues = new ConcurrentHashMap<>();

    public EsbMdmBus(int port, String user, String password) throws IOException {
        super(port);
        this.credentials = user + ":" + password;
    }

    /** The messages the queue holds: their headers and their text. */
    public List<Map<String, String>> messages(String queue) {
        return new ArrayList<>(queues.getOrDefault(queue, new ArrayList<>()));
    }

    @Override
    void handle(HttpExchange exchange) throws Exception {
        if (!credentials.equals(basicCredentials(exchange))) {
            answer(exchange, 401, "application/xml", "<Error>Unauthorized</Error>");
            return;
        }
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        if ("POST".equals(method) && "/async/post".equals(path)) {
            String text = multipartField(exchange, body(exchange), "MessageText");
            String requestId = exchange.getRequestHeaders().getFirst("X-Request-Id");
            String dataSource = exchange.getRequestHeaders().getFirst("X-Data-Source");
            if (text == null || text.isEmpty() || requestId == null || dataSource == null) {
                answer(exchange, 400, "application/xml",
                        "<Error>MessageText, X-Request-Id and X-Data-Source are required</Error>");
                return;
            }
            int position = put(dataSource, exchange, text);
            answer(exchange, 200, "application/xml", "<Accepted><RequestId>" + xmlEscape(requestId) + "</RequestId><Queue>"
                    + xmlEscape(dataSource) + "</Queue><Position>" + position + "</Position></Accepted>");
        } else if (path.startsWith(QUEUES) && path.endsWith("/messages")) {
            String queue = path.substring(QUEUES.length(), path.length() - "/messages".length());
            if ("GET".equals(method)) {
                answerJson(exchange, 200, messages(queue));
                return;
            }
            String text = body(exchange);
            if (text.isEmpty()) {
                answer(exchange, 400, "application/xml", "<Error>empty message</Error>");
                return;
            }
            int position = put(queue, exchange, text);
            answer(exchange, 200, "application/xml", "<Accepted><Queue>" + xmlEscape(queue) + "</Queue><Position>"
                    + position + "</Position></Accepted>");
        } else {
            answer(exchange, 404, "application/xml", "<Error>no such path: " + xmlEscape(path) + "</Error>");
        }
    }

    private int put(String queue, HttpExchange exchange, String text) {
        Map<String, String> message = new LinkedHashMap<>();
        for (String header : HEADERS) {
            String value = exchange.getRequestHeaders().getFirst(header);
            if (value != null) {
                message.put(header, value);
            }
        }
        message.put("text", text);
        List<Map<String, String>> kept = queues.computeIfAbsent(queue, q -> new ArrayList<>());
        synchronized (kept) {
            kept.add(message);
            return kept.size();
        }
    }

    /** The value of a field of a multipart/form-data body, or null. */
    private static String multipartField(HttpExchange exchange, String body, String name) {
        String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        int at = contentType.indexOf("boundary=");
        if (at < 0) {
            return null;
        }
        String boundary = "--" + contentType.substring(at + "boundary=".length()).split(";")[0].replace("\"", "");
        for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            if (headersEnd > 0 && part.substring(0, headersEnd).contains("name=\"" + name + "\"")) {
                String value = part.substring(headersEnd + 4);
                return value.endsWith("\r\n") ? value.substring(0, value.length() - 2) : value;
            }
        }
        return null;
    }

    public static void main(String[] args) throws IOException {
        EsbMdmBus bus = new EsbMdmBus(port(args), args.length > 2 ? args[1] : "esb", args.length > 2 ? args[2] : "esb");
        System.out.println("ESB MDM bus stand-in at " + bus.url());
    }
}
