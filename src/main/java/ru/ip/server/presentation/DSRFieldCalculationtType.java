/*
 * Defines how a dashboard field's dependent value is calculated, and turns stored text back into a
 * constant by matching either the stored name or the constant name, ignoring case.
 */
package ru.ip.server.presentation;

public enum DSRFieldCalculationtType {
    CONSTANT("CONSTANT"),
    PARENT_FIELD("PARENT_FIELD"),
    PARENT_QUERY_FIELD("PARENT_QUERY_FIELD"),
    CALCULATION("CALCULATION");

    String name;

    DSRFieldCalculationtType(String _name)
    {
        name = _name;
    }

    public String getName()
    {
        return name;
    }

    /**
     * Null text gives null, while any other text that matches no constant throws
     * IllegalArgumentException.
     */
    public static DSRFieldCalculationtType fromString(String text) {
        if (text != null) {
            for (DSRFieldCalculationtType record : DSRFieldCalculationtType.values()) {
                if (text.equalsIgnoreCase(record.name)||text.equalsIgnoreCase(record.name())) {
                    return record;
                }
            }

            throw new IllegalArgumentException("No DSRFieldCalculationtType with text " + text + " not found");
        }
        return null;
    }

}
