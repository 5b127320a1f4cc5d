/*
 * STAND-IN for the HTTP Kafka service that the server posts its change feed to (setting kafkaServiceURL; KafkaUtils,
 * KafkaDataSender): POST /kafka/messages/{topic} with {"msgId": ..., "msg": ...} appends the message to the topic,
 * GET /kafka/messages/{topic} gives the topic's messages back in the order they came.
 * Run alone: java -cp target/ROOT/WEB-INF/classes:target/ROOT/WEB-INF/lib/* standin.KafkaService [port]
 */
package standin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpExchange;

public class KafkaService extends HttpStandIn {

    private static final String PATH = "/kafka/messages/";

    private final Map<String, List<Map<String, Object>>> topics = new ConcurrentHashMap<>();

    public KafkaService(int port) throws IOException {
        super(port);
    }

    /** The messages the topic has received. */
    public List<Map<String, Object>> messages(String topic) {
        return new ArrayList<>(topics.getOrDefault(topic, new ArrayList<>()));
    }

    @Override
    @SuppressWarnings("unchecked")
    void handle(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        if (!path.startsWith(PATH) || path.length() == PATH.length()) {
            answer(exchange, 404, "text/plain", "no such path: " + path);
            return;
        }
        String topic = path.substring(PATH.length());
        if ("GET".equals(exchange.getRequestMethod())) {
            answerJson(exchange, 200, messages(topic));
            return;
        }
        Map<String, Object> message = JSON.readValue(body(exchange), LinkedHashMap.class);
        if (!message.containsKey("msgId") || !message.containsKey("msg")) {
            answer(exchange, 400, "text/plain", "msgId and msg are required");
            return;
        }
        List<Map<String, Object>> kept = topics.computeIfAbsent(topic, t -> new ArrayList<>());
        synchronized (kept) {
            kept.add(message);
            answerJson(exchange, 200, Map.of("topic", topic, "offset", kept.size() - 1));
        }
    }

    public static void main(String[] args) throws IOException {
        System.out.println("Kafka service stand-in at " + new KafkaService(port(args)).url());
    }
}
