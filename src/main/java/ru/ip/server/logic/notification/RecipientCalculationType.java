package ru.ip.server.logic.notification;

/**
 * How a calculated recipient's ids are obtained.
 */
public enum RecipientCalculationType {
	/**
	 * The recipient user/access group id stored in a special field of entity
	 */
	FIELD,
	/**
	 * The recipient user/access group id is calculated by some code
	 */
	CODE;
}
