/*
 * Section layout kinds with their lowercase names; fromString matches ignoring case and returns an
 * empty Optional for unknown or null text.
 */
package ru.ip.server.presentation;

import java.util.Arrays;
import java.util.Optional;

public enum SectionsType {

	TABS("tabs"), ACCORDION("accordion");

	private final String value;

	private SectionsType(String value) {
		this.value = value;
	}

	public static Optional<SectionsType> fromString(String inputString) {
		return Arrays.stream(SectionsType.values()).filter(type -> type.value.equalsIgnoreCase(inputString))
				.findFirst();
	}

	@Override
	public String toString() {
		return value;
	}
}
