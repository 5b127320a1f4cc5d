/*
 * Builds a response preset to ERROR status; the exception constructor also adds one ERROR message
 * made from the exception's cause message.
 */
package ru.ip.server.rest.m.v1.response;

import ru.ip.server.logic.message.Message;
import ru.ip.server.logic.message.MessageType;
import ru.ip.server.utils.ExceptionUtils;

public class ErrorResponse extends BaseResponse {

	public ErrorResponse() {
		this.status = ResponseStatus.ERROR;
	}

	public ErrorResponse(Exception ex) {
		this.status = ResponseStatus.ERROR;
		addMessage(new Message(ExceptionUtils.getCauseMessage(ex), MessageType.ERROR));

	}

}
