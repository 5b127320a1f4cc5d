/*
 * Delivery channels. fromString matches names case-insensitively, returns null for null input and
 * throws IllegalArgumentException for unknown text.
 */
package ru.ip.server.logic.notification;

public enum NotificationType {
	EMAIL, SMS, PUSH_MESSAGE;

	public String getName() {
		return this.name();
	}

	public static NotificationType fromString(String text) {
		if (text != null) {
			for (NotificationType item : NotificationType.values()) {
				if (text.equalsIgnoreCase(item.name())) {
					return item;
				}
			}
			throw new IllegalArgumentException("No NotificationType with text " + text + " found");
		}
		return null;
	}

}
