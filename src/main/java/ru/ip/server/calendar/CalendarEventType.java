/*
 * Lists the two calendar event types, EXCEPTION and HOLIDAY, and looks them up by name without
 * regard to case.
 */
package ru.ip.server.calendar;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import ru.ip.server.utils.CommonUtils;

public enum CalendarEventType {
	
	EXCEPTION("EXCEPTION"),
	HOLIDAY("HOLIDAY");

	final String name;

	private CalendarEventType(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
	
	/**
	 * Null or unknown text throws IllegalArgumentException instead of returning null.
	 */
	public static CalendarEventType fromString(String typeName) {
		if (typeName != null) {
			for (CalendarEventType item : CalendarEventType.values()) {
				if (typeName.equalsIgnoreCase(item.getName())) {
					return item;
				}
			}
		}
		throw new IllegalArgumentException("No CalendarEventType with text " + typeName + " found");
	}
	
	/**
	 * Both type names, converted with CommonUtils.toSystemCase.
	 */
	public static List<String> getExceptionTypes() {
		return Stream.of(EXCEPTION.getName(), HOLIDAY.getName()).map(CommonUtils::toSystemCase)
				.collect(Collectors.toList());
	}

}
