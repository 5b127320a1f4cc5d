/*
 * STAND-IN for the Zadarma telephony API that integration/cti/Zadarma calls (setting zadarmaApiURL, default
 * https://api.zadarma.com): GET /v1/request/callback/?format=json&from=..&to=.. with the header
 * "Authorization: <key>:<signature>", the signature being Base64 of HMAC-SHA1, keyed by the key's secret, of
 * method path + query + MD5 hex of the query (as the client signs). A known key with the right signature gets
 * {"status":"success","from":..,"to":..,"time":..} and the callback is kept; anything else an error status.
 * Run alone: java -cp target/ROOT/WEB-INF/classes:target/ROOT/WEB-INF/lib/* standin.ZadarmaApi [port [key secret]]
 */
package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import com.sun.net.httpserver.HttpExchange;

public class ZadarmaApi extends HttpStandIn {

    private static final String CALLBACK = "/v1/request/callback/";

    private final Map<String, String> secrets = new ConcurrentHashMap<>();

    private final List<Map<String, Object>> callbacks = new CopyOnWriteArrayList<>();

    public ZadarmaApi(int port, String key, String secret) throws IOException {
        super(port);
        secrets.put(key, secret);
    }

    /** The callbacks requested so far, as they were answered. */
    public List<Map<String, Object>> callbacks() {
        return new ArrayList<>(callbacks);
    }

    @Override
    void handle(HttpExchange exchange) throws Exception {
        String method = exchange.getRequestURI().getPath();
        // Only the callback method is served here. The other methods of the Zadarma API, such as
        // the balance, get a 404.
        if (!CALLBACK.equals(method) || !"GET".equals(exchange.getRequestMethod())) {
            answerJson(exchange, 404, Map.of("status", "error", "message", "Method not found"));
            return;
        }
        String query = String.valueOf(exchange.getRequestURI().getRawQuery());
        String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        int colon = authorization.indexOf(':');
        String secret = colon < 0 ? null : secrets.get(authorization.substring(0, colon));
        if (secret == null || !authorization.substring(colon + 1).equals(sign(method + query + md5(query), secret))) {
            answerJson(exchange, 401, Map.of("status", "error", "message", "Not authorized"));
            return;
        }
        Map<String, String> parameters = query(exchange);
        if (!parameters.containsKey("from") || !parameters.containsKey("to")) {
            answerJson(exchange, 400, Map.of("status", "error", "message", "from and to are required"));
            return;
        }
        Map<String, Object> callback = new LinkedHashMap<>();
        callback.put("status", "success");
        callback.put("from", parameters.get("from"));
        callback.put("to", parameters.get("to"));
        callback.put("time", System.currentTimeMillis() / 1000);
        callbacks.add(callback);
        answerJson(exchange, 200, callback);
    }

    private static String md5(String text) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
    }

    private static String sign(String data, String secret) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        return Base64.getEncoder().encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
    }

    public static void main(String[] args) throws IOException {
        ZadarmaApi api = new ZadarmaApi(port(args), args.length > 2 ? args[1] : "key", args.length > 2 ? args[2] : "secret");
        System.out.println("Zadarma API stand-in at " + api.url());
    }
}
