/*
 * Lists the kinds of table constraint and maps stored text to them.
 */
package ru.ip.server.database.table;

public enum ConstraintType {
	PRIMARY("PRIMARY"),
	UNIQUE("UNIQUE"),
	INDEX("INDEX");

	final String name;

	ConstraintType(String name) {
		this.name = name;
	}

	/**
	 * Matches ignoring case, so "unique" gives UNIQUE; null or unknown text throws
	 * IllegalArgumentException.
	 */
	public static ConstraintType fromString(String text) {
		if (text != null) {
			for (ConstraintType item : ConstraintType.values()) {
				if (text.equalsIgnoreCase(item.name)) {
					return item;
				}
			}
		}
		throw new IllegalArgumentException("No ConstraintType with text " + text + " found");
	}
	
	public String getName() {
		return name;
	}
}
