/*
 * Models a button press: the message that carried the keyboard plus the button's data string. The
 * JSON constructor reads both through TelegramUtils. getCallbackMap builds the follow-up prompts a
 * bot can send after a press.
 */
package ru.ip.server.integration.messenger;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import ru.ip.server.integration.workspace.TelegramWorkspaceIntegrationService;
import ru.ip.server.utils.CastUtils;

public class TelegramCallbackQuery {

	private TelegramMessage message;
	private String data;

	public TelegramCallbackQuery() {

	}

	public TelegramCallbackQuery(TelegramMessage telegramMessage, String data) {
		this.message = telegramMessage;
		this.data = data;
	}

	/**
	 * A null argument leaves both fields null, so isEmpty then returns true.
	 */
	public TelegramCallbackQuery(JSONObject callbackQueryJSON) {
		if (callbackQueryJSON != null) {
			this.message = new TelegramMessage(TelegramUtils.getJSONObjectIfPresent(callbackQueryJSON, "message"));
			this.data = CastUtils.getStringValue(TelegramUtils.getIfPresent(callbackQueryJSON, "data"));
		}
	}

	/**
	 * True only when data is null and the message is missing or itself empty.
	 */
	public boolean isEmpty() {
		return (message == null || message.isEmpty()) && data == null;
	}

	/**
	 * Extracts the id from the message text and formats it with delimiters. It then returns
	 * exactly two messages, under "comment" and "media", each inviting a reply (a comment, or
	 * files) about that id. Both go to the message's chat as replies to that message.
	 */
	public static Map<String, TelegramSendMessage> getCallbackMap(TelegramMessage message) {
		Map<String, TelegramSendMessage> callbackMap = new HashMap<>();

		Integer interactionId = TelegramWorkspaceIntegrationService.getIdWithoutDelimiters(message.getText());
		String formattedInteractionId = TelegramWorkspaceIntegrationService.getIdWithDelimiters(interactionId);

		TelegramSendMessage commentMessage = new TelegramSendMessage();
		commentMessage
				.setText("Ответьте на это сообщение, чтобы оставить комментарий к заявке " + formattedInteractionId);
		commentMessage.setChatId(message.getChat().getChatId());
		commentMessage.setReplyMessageId(message.getMessageId());

		TelegramSendMessage mediaMessage = new TelegramSendMessage();
		mediaMessage.setText(
				"Отправьте файлы ответным сообщением, чтобы оставить их к заявке " + formattedInteractionId);
		mediaMessage.setChatId(message.getChat().getChatId());
		mediaMessage.setReplyMessageId(message.getMessageId());

		callbackMap.put("comment", commentMessage);
		callbackMap.put("media", mediaMessage);

		return callbackMap;
	}

	public TelegramMessage getMessage() {
		return message;
	}

	public String getData() {
		return data;
	}
}
