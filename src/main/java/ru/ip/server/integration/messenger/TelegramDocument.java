/*
 * Marks media as a document; every field and method comes from TelegramMedia.
 */
package ru.ip.server.integration.messenger;

public class TelegramDocument extends TelegramMedia {

	public TelegramDocument() {
		super();
	}
}
