package ru.ip.server.integration.messenger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the Telegram Bot API (the outside service TelegramBot calls), served by the JDK's HTTP server on
 * this machine; point the setting telegramApiUrl at it. It answers the calls the bot makes, for any token:
 * getMe, getUpdates (the updates posted to it, from the offset on), sendMessage (kept, and answered as sent), getFile
 * and the file download. What a chat would send is posted to it:
 * <ul>
 * <li>POST /updates, body: one update as the Bot API gives it ({"message": {...}}); an update_id is added when absent;</li>
 * <li>POST /files/{file_id}?file_name=..., body: the file's bytes, then downloadable by that file_id;</li>
 * <li>GET /sent: the messages the bot sent, as a JSON array of their parameters.</li>
 * </ul>
 * Run on its own: {@code java -cp <classes and libraries of the webapp> ru.ip.server.integration.messenger.TelegramBotApiStandIn 8119}.
 */
public class TelegramBotApiStandIn {

    private final HttpServer server;
    private final List<JSONObject> updates = new ArrayList<>();
    private final List<JSONObject> sent = new ArrayList<>();
    private final Map<String, byte[]> files = new HashMap<>();

    public TelegramBotApiStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        TelegramBotApiStandIn standIn = new TelegramBotApiStandIn(Integer.parseInt(args[0]));
        System.out.println("Telegram Bot API stand-in at " + standIn.getUrl());
    }

    /** The address to set as telegramApiUrl. */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parameters(exchange.getRequestURI());
        byte[] body = readAll(exchange.getRequestBody());
        try {
            if (path.equals("/updates")) {
                JSONObject update = new JSONObject(new String(body, StandardCharsets.UTF_8));
                if (!update.has("update_id")) {
                    update.put("update_id", updates.isEmpty() ? 1 : updates.get(updates.size() - 1).getInt("update_id") + 1);
                }
                updates.add(update);
                answer(exchange, 200, ok(update));
            } else if (path.startsWith("/files/")) {
                String fileId = path.substring("/files/".length());
                files.put(fileId, body);
                answer(exchange, 200, ok(new JSONObject().put("file_id", fileId).put("file_name", query.get("file_name"))));
            } else if (path.equals("/sent")) {
                answer(exchange, 200, new JSONArray(sent).toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/file/bot")) {
                byte[] file = files.get(path.substring(path.lastIndexOf('/') + 1));
                answer(exchange, file == null ? 404 : 200, file == null ? new byte[0] : file);
            } else if (path.startsWith("/bot")) {
                botMethod(exchange, path.substring(path.lastIndexOf('/') + 1), query);
            } else {
                answer(exchange, 404, error("Not Found"));
            }
        } catch (RuntimeException e) {
            answer(exchange, 400, error(String.valueOf(e.getMessage())));
        }
    }

    private void botMethod(HttpExchange exchange, String method, Map<String, String> query) throws IOException {
        switch (method) {
            case "getMe":
                answer(exchange, 200, ok(new JSONObject().put("id", 1).put("is_bot", true).put("username", "stand_in_bot")));
                break;
            case "getUpdates":
                // Unlike Telegram, where a negative offset counts back from the end of the queue,
                // a negative offset here returns every update.
                long offset = query.containsKey("offset") ? Long.parseLong(query.get("offset")) : Long.MIN_VALUE;
                JSONArray result = new JSONArray();
                // Telegram forgets updates below a given offset and returns at most 100 per call.
                // This keeps them all and returns all of them.
                updates.stream().filter(update -> update.getLong("update_id") >= offset).forEach(result::put);
                answer(exchange, 200, ok(result));
                break;
            case "sendMessage":
                // Only query parameters are read here, while Telegram also takes a form or JSON
                // body. A message sent in the body fails on the missing chat_id with 400.
                JSONObject message = new JSONObject(query);
                sent.add(message);
                answer(exchange, 200, ok(new JSONObject().put("message_id", 1000 + sent.size())
                        .put("chat", new JSONObject().put("id", Long.parseLong(query.get("chat_id"))))
                        .put("text", query.get("text"))));
                break;
            case "getFile":
                String fileId = query.get("file_id");
                if (!files.containsKey(fileId)) {
                    answer(exchange, 400, error("Bad Request: invalid file_id"));
                } else {
                    answer(exchange, 200, ok(new JSONObject().put("file_id", fileId).put("file_path", "documents/" + fileId)));
                }
                break;
            default:
                answer(exchange, 404, error("Not Found: method " + method));
        }
    }

    private static byte[] ok(Object result) {
        return new JSONObject().put("ok", true).put("result", result).toString().getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] error(String description) {
        return new JSONObject().put("ok", false).put("description", description).toString().getBytes(StandardCharsets.UTF_8);
    }

    private static Map<String, String> parameters(URI uri) {
        Map<String, String> parameters = new LinkedHashMap<>();
        if (uri.getRawQuery() != null) {
            for (String pair : uri.getRawQuery().split("&")) {
                int equals = pair.indexOf('=');
                parameters.put(decode(equals < 0 ? pair : pair.substring(0, equals)), equals < 0 ? "" : decode(pair.substring(equals + 1)));
            }
        }
        return parameters;
    }

    private static String decode(String value) {
        return URLDecoder.decode(value, StandardCharsets.UTF_8);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        return in.readAllBytes();
    }

    private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
