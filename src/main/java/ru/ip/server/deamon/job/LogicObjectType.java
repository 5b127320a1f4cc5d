/*
 * What a queued job runs, a rule or an alert, as read from the logicObject field. fromString
 * compares case-insensitively, returns null for null input, and throws IllegalArgumentException
 * for unrecognised text.
 */
package ru.ip.server.deamon.job;

public enum LogicObjectType {
    RULE("RULE"),
    ALERT("ALERT");

    private String name;

    private LogicObjectType(String s) {
        this.name = s;
    }

    public String getName() {
        return this.name;
    }

    public static LogicObjectType fromString(String text) {
        if (text != null) {
            for (LogicObjectType item : LogicObjectType.values()) {
                if (text.equalsIgnoreCase(item.name)) {
                    return item;
                }
            }
            throw new IllegalArgumentException("No " + LogicObjectType.class.getName() + " with text " + text + " found");
        }
        return null;
    }
}
