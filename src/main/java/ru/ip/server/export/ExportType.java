/*
 * Lists the supported export formats, each tied to a text key that fromString matches
 * case-insensitively and toString returns.
 */
package ru.ip.server.export;

import java.util.Arrays;
import java.util.stream.Collectors;

public enum ExportType {
	EXCEL("excel");
	
	private final String type;

	ExportType(String type) {
		this.type = type;
	}

	/**
	 * Null or unmatched text throws IllegalArgumentException listing every valid key; for example
	 * "Excel" gives EXCEL, while "csv" throws.
	 */
	public static ExportType fromString(String text) {
		if (text != null)
			for (ExportType exportType : ExportType.values())
				if (text.equalsIgnoreCase(exportType.type))
					return exportType;
		throw new IllegalArgumentException("No ExportType with text " + text + " found, Try one of: " + Arrays.stream(ExportType.values()).map(item -> item.type).collect(Collectors.joining(", ")));
	}

	@Override
	public String toString() {
		return type;
	};

	
}
