/*
 * The two ways to join filters, each holding its SQL keyword padded with spaces so it can sit
 * directly between two conditions.
 */
package ru.ip.server.rest.filters;

import com.fasterxml.jackson.annotation.JsonProperty;

public enum ComplexOperator {

	AND(" and "), OR(" or ");

	@JsonProperty("name")
	private final String name;

	ComplexOperator(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String getOperator() {
		return name;
	}

	/**
	 * Lower-cases the text and picks the first operator whose padded keyword contains it, so "AND"
	 * gives AND and "o" gives OR; null, empty or unmatched text gives null.
	 */
	public static ComplexOperator fromString(String text) {
		if (text != null && !text.isEmpty()) {
			text = text.toLowerCase();
			for (ComplexOperator filterLogicOperator : ComplexOperator.values()) {
				if (filterLogicOperator.name.contains(text)) {
					return filterLogicOperator;
				}
			}
		}
		return null;
	}

}
