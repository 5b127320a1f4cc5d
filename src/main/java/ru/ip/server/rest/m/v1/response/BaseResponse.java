package ru.ip.server.rest.m.v1.response;

import java.util.ArrayList;
import java.util.List;

import ru.ip.server.logic.message.Message;
import ru.ip.server.utils.ContextUtils;

/**
 * Base of the mobile API responses: the outcome status and the messages for the user.
 */
public class BaseResponse {

	/**
	 * Package-private, so response classes in this package may set it directly.
	 */
	ResponseStatus status;
	private final List<Message> messages = new ArrayList<>();

	public ResponseStatus getStatus() {
		return status;
	}

	public void setStatus(ResponseStatus status) {
		this.status = status;
	}

	public List<Message> getMessages() {
		return messages;
	}

	public void addMessage(Message message) {
		messages.add(message);
	}

	/**
	 * Appends the messages collected in the request context to those already added.
	 */
	public void setContextMessages() {
		// Each call adds the context messages again, so calling it twice duplicates them.
		messages.addAll(ContextUtils.getMessages());
	}
}
