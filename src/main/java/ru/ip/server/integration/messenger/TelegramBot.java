/*
 * Talks to the Telegram Bot API. It polls updates and flattens each into a map, resolves file
 * download addresses, and sends messages, plain ones by Jersey GET and ones with an inline
 * keyboard through HttpPostRequest. Every request goes to BASE_URL, then the token, then the
 * method path. Polling is meant to pair getCurrentOffset, which reads the last stored update_id
 * from the "telegramin" table, with readMessages(offset), so updates already stored are not
 * fetched again. Each call builds a fresh Jersey Client, and most calls throw ServerException,
 * carrying the status and body, on any status other than 200.
 */
package ru.ip.server.integration.messenger;

import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.ip.server.SystemProperties;
import ru.ip.server.attachment.AttachmentFile;
import ru.ip.server.attachment.AttachmentService;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.QueryUtils;
import ru.ip.server.utils.http.HttpPostRequest;

public class TelegramBot {

	/**
	 * getCurrentOffset reads the last stored update_id from this table.
	 */
	public static final String TELEGRAM_IN_TABLE_NAME = "telegramin";
	/**
	 * The Bot API's address, setting telegramApiUrl; the bot's calls go to &lt;address&gt;/bot&lt;token&gt;/..., its
	 * files are fetched from &lt;address&gt;/file/bot&lt;token&gt;/....
	 */
	public static final String DEFAULT_API_URL = "https://api.telegram.org";
	/**
	 * Method paths, appended after the token.
	 */
	public static final String GET_MESSAGES = "/getUpdates";
	public static final String AUTH_ME = "/getMe";

	/**
	 * Goes into the path of every request, between "/bot" and the method name.
	 */
	private final String botToken;

	/**
	 * Field initialisers run in textual order before the constructor body, so this must stay above
	 * BASE_URL; moved below, BASE_URL would be built from null.
	 */
	private final String apiUrl = CommonUtils.emptySub(SystemProperties.getProperty("telegramApiUrl"), DEFAULT_API_URL);

	/**
	 * With the default address this is "<address>/bot", so a getMe call becomes "<address>/bot" +
	 * token + "/getMe".
	 */
	private final String BASE_URL = apiUrl + "/bot";

	public TelegramBot(String token) {
		this.botToken = token;
	}

	/**
	 * Checks the token with getMe and returns nothing on success. The body is read before the
	 * status check so that it can go into the exception.
	 */
	public void validateToken() {
		Client client = Client.create();
		WebResource webResource = client.resource(BASE_URL + this.botToken + AUTH_ME);
		ClientResponse response = webResource.header("Content-type", "application/x-www-form-urlencoded")
				.header("charset", StandardCharsets.UTF_8).get(ClientResponse.class);
		String respJson = response.getEntity(String.class);

		if (response.getStatus() != 200) {
			throw new ServerException("TelegramBot.readMessages() Error: " + response.getStatus() + ": " + respJson);
		}
	}

	/**
	 * Without an offset the server returns whatever updates it still holds pending.
	 */
	public List<Map<String, Object>> readMessages() {
		return readMessages(null);
	}

	@SuppressWarnings("resource")
	public List<Map<String, Object>> readMessages(Integer offset) {
		List<Map<String, Object>> results = new ArrayList<>();

		Client client = Client.create();
		WebResource webResource = client.resource(BASE_URL + this.botToken + GET_MESSAGES);
		if (offset != null) {
			webResource = webResource.queryParam("offset", CastUtils.getStringValue(offset + 1));
		}

		ClientResponse response = webResource
				.header("Content-type", "application/x-www-form-urlencoded; application/json")
				.header("charset", StandardCharsets.UTF_8).get(ClientResponse.class);
		String respJson = response.getEntity(String.class);

		if (response.getStatus() != 200) {
			throw new ServerException("TelegramBot.readMessages() Error: " + response.getStatus() + ": " + respJson);
		}

		// A body without a "result" array makes getJSONArray throw JSONException.
		JSONObject root = new JSONObject(respJson);

		JSONArray messages = root.getJSONArray("result");
		for (int i = 0; i < messages.length(); i++) {
			JSONObject updateJSON = messages.getJSONObject(i);
			// An update with neither a message nor a button press (an edited message, say) holds
			// nothing to process.
			if (updateJSON.has("message") || updateJSON.has("callback_query")) {
				results.add(messageToMap(updateJSON));
			}
		}

		return results;
	}

	@Deprecated
	private static Map<String, Object> messageToMap(JSONObject updateJSON) throws JSONException {
		Map<String, Object> messageMap = new LinkedHashMap<>();
		JSONObject messageJSON = getJSONObjectIfPresent(updateJSON, "message");
		JSONObject callbackQueryJSON = getJSONObjectIfPresent(updateJSON, "callback_query");

		if (callbackQueryJSON != null) {
			// A callback_query without a "message" object throws JSONException here.
			messageJSON = callbackQueryJSON.getJSONObject("message");
			if (getIfPresent(callbackQueryJSON, "data") != null) {
				String callbackQueryData = CastUtils.getStringValue(getIfPresent(callbackQueryJSON, "data"));
				messageMap.put("callback_query_data", callbackQueryData);
			}
		}

		// readMessages passes only updates that hold a "message" or a "callback_query".
		JSONObject chatJSON = messageJSON.getJSONObject("chat");
		JSONObject replyJSON = getJSONObjectIfPresent(messageJSON, "reply_to_message");
		JSONObject replyMarkupJSON = getJSONObjectIfPresent(messageJSON, "reply_markup");

		// This is the value getCurrentOffset later reads back once the map has been stored.
		messageMap.put("update_id", updateJSON.get("update_id"));
		messageMap.put("message_id", messageJSON.get("message_id"));
		messageMap.put("chat_id", chatJSON.get("id"));
		// The name fields hold null when the chat lacks them (a chat need not have a username).
		messageMap.put("username", getIfPresent(chatJSON, "username"));
		messageMap.put("last_name", getIfPresent(chatJSON, "last_name"));
		messageMap.put("first_name", getIfPresent(chatJSON, "first_name"));
		messageMap.put("text", getIfPresent(messageJSON, "text"));

		if (replyJSON != null) {
			messageMap.put("reply_text", getIfPresent(replyJSON, "text"));
			messageMap.put("reply_message_id", getIfPresent(replyJSON, "message_id"));
		}

		JSONObject documentJSON = getJSONObjectIfPresent(messageJSON, "document");
		if (documentJSON != null) {
			messageMap.put("file_name", TelegramBot.getIfPresent(documentJSON, "file_name"));
			messageMap.put("file_id", TelegramBot.getIfPresent(documentJSON, "file_id"));
		}

		return messageMap;
	}

	/**
	 * Asks getFile for the file's path on the server and builds its download address as
	 * "<address>/file/bot" + token + "/" + path; for example, a path "documents/a.pdf" ends the
	 * address with "/documents/a.pdf".
	 */
	public String getFileURL(String fileId) {
		Client client = Client.create();
		WebResource webResource = client.resource(BASE_URL + this.botToken + "/getFile");
		webResource = webResource.queryParam("file_id", fileId);

		ClientResponse response = webResource.header("Content-type", "application/x-www-form-urlencoded")
				.header("charset", StandardCharsets.UTF_8).get(ClientResponse.class);
		String respJson = response.getEntity(String.class);

		if (response.getStatus() != 200) {
			throw new ServerException("TelegramBot.readMessages() Error: " + response.getStatus() + ": " + respJson);
		}

		JSONObject root = new JSONObject(respJson);

		JSONObject message = root.getJSONObject("result");

		String filePath = CastUtils.getStringValue(message.get("file_path"));
		filePath = apiUrl + "/file/bot" + this.botToken + "/" + filePath;

		return filePath;
	}

	@Deprecated
	public void getAttachment() throws IOException {
		String urlStr = "https://api.telegram.org/file/bot<BOT_TOKEN>/documents/file_8.java";

		try (InputStream inputStream = new URL(urlStr).openStream();) {
			AttachmentService attachmentService = new AttachmentService();
			attachmentService.registerAttachment(new AttachmentFile("new file", inputStream));
		}
	}

	/**
	 * Returns null for a missing key where get would throw JSONException. A key present with JSON
	 * null yields JSONObject.NULL rather than Java null.
	 */
	private static Object getIfPresent(JSONObject jsonObject, String fieldName) {
		if (jsonObject.has(fieldName)) {
			return jsonObject.get(fieldName);
		}
		return null;
	}

	/**
	 * A child that exists but is not a JSON object makes the cast throw ClassCastException.
	 */
	private static JSONObject getJSONObjectIfPresent(JSONObject jsonObject, String childObject) {
		if (jsonObject.has(childObject)) {
			return (JSONObject) jsonObject.get(childObject);
		}
		return null;
	}

	public void sendMessage(Integer chatId, String text) {
		sendMessage(chatId, text, null);
	}

	@SuppressWarnings("resource")
	public void sendMessage(Integer chatId, String text, Integer replyMessageId) {
		Client client = Client.create();
		WebResource webResource = client.resource(BASE_URL + this.botToken + "/sendMessage");
		if (replyMessageId != null) {
			webResource = webResource.queryParam("reply_to_message_id", CastUtils.getStringValue(replyMessageId));
		}
		ClientResponse response = webResource.queryParam("chat_id", chatId + "").queryParam("text", text)
				.queryParam("parse_mode", "markdown").header("Content-type", "application/x-www-form-urlencoded")
				.header("charset", StandardCharsets.UTF_8).get(ClientResponse.class);

		String respJson = response.getEntity(String.class);

		if (response.getStatus() != 200) {
			throw new ServerException("TelegramBot.sendMessage() Error: " + response.getStatus() + ": " + respJson);
		}
	}

	/**
	 * Sends the same fields as sendMessage through HttpPostRequest, with the keyboard JSON
	 * serialised to a string under "reply_markup". No status check happens here, so failures
	 * surface only as whatever execute() throws.
	 */
	public void sendMessageWithInlineKeyboard(Integer chatId, String text, Integer replyMessageId,
			JSONObject keyboardJSON) throws IOException, URISyntaxException {

		HttpPostRequest response = new HttpPostRequest(BASE_URL + this.botToken + "/sendMessage");
		response.addQueryField("chat_id", chatId + "");
		response.addQueryField("text", text);
		response.addQueryField("parse_mode", "markdown");

		if (replyMessageId != null) {
			response.addQueryField("reply_to_message_id", CastUtils.getStringValue(replyMessageId));
		}
		if (keyboardJSON != null) {
			String keyboard = keyboardJSON.toString();
			response.addQueryField("reply_markup", CastUtils.getStringValue(keyboard));
		}

		response.addHeader("Content-type", "application/x-www-form-urlencoded; application/json");
		response.addHeader("charset", StandardCharsets.UTF_8.name());

		response.execute();
	}

	/**
	 * Takes update_id from the newest "telegramin" row by createdtime. An empty table gives null,
	 * which makes readMessages fetch without an offset.
	 */
	public Integer getCurrentOffset() {
		EntityDTO lastMessage = QueryUtils.select("update_id").from(TELEGRAM_IN_TABLE_NAME).orderBy("createdtime DESC")
				.getRecord();

		if (lastMessage == null) {
			return null;
		}

		return lastMessage.getAsInteger("update_id");
	}
}
