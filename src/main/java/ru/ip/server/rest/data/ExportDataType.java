/*
 * Names the export formats, each with the text used to look it up.
 */
package ru.ip.server.rest.data;

public enum ExportDataType {

	REPORT("report"),
    ENTITY("entity"),
    DISPLAY("display"),
    SVG("svg"),
    PDF("pdf"),
	PNG("png");

    private final String sqlName;

    ExportDataType(String sqlName) {
        this.sqlName = sqlName;
    }
    
    /**
     * Matches ignoring case, so "PDF" and "pdf" both give PDF; null or unknown text throws
     * IllegalArgumentException.
     */
    public static ExportDataType fromString(String text) {
        if (text != null) {
          for (ExportDataType type : ExportDataType.values()) {
            if (text.equalsIgnoreCase(type.sqlName)) {
              return type;
            }
          }
        }
        throw new IllegalArgumentException("No ExportDataType with text " + text + " found");
    }
}
