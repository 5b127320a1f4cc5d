/*
 * STAND-IN for an outside HTTP API that the stored requests (HttpRequest, RequestAuthorization and HttpHeader records,
 * their address in the request's url) and utils/http and HttpRequestUtils call: every request, of any method and
 * path, is answered with what it was sent, as JSON {"method", "path", "query": {...}, "headers": {...}, "body"}, the
 * body parsed when it is JSON. A path under /status/{code} answers with that status code.
 * Run alone: java -cp target/ROOT/WEB-INF/classes:target/ROOT/WEB-INF/lib/* standin.EchoApi [port]
 */
package standin;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import com.sun.net.httpserver.HttpExchange;

public class EchoApi extends HttpStandIn {

    public EchoApi(int port) throws IOException {
        super(port);
    }

    @Override
    void handle(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        Map<String, Object> echo = new LinkedHashMap<>();
        echo.put("method", exchange.getRequestMethod());
        echo.put("path", path);
        echo.put("query", query(exchange));
        Map<String, String> headers = new TreeMap<>();
        exchange.getRequestHeaders().forEach((name, values) -> headers.put(name, String.join(", ", values)));
        echo.put("headers", headers);
        String body = body(exchange);
        Object parsed = body;
        if (body.startsWith("{") || body.startsWith("[")) {
            parsed = JSON.readValue(body, Object.class);
        }
        echo.put("body", parsed);
        answerJson(exchange, path.matches("/status/\\d{3}") ? Integer.parseInt(path.substring(8)) : 200, echo);
    }

    public static void main(String[] args) throws IOException {
        System.out.println("Echo API stand-in at " + new EchoApi(port(args)).url());
    }
}
