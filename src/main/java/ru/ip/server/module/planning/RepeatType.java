/*
 * Lists the repeat kinds a schedule can use, each tied to a fixed text key, and maps that text
 * back to its constant.
 */
package ru.ip.server.module.planning;

public enum RepeatType {

    INTERVAL("interval"),
    DAILY("daily"),
    WEEKLY("weekly"),
    MONTHLY("monthly"),
    ANNUALLY("annually"),
    MONTHLY_DAY_OF_WEEK("monthlyDayOfWeek"),
    ANNUALLY_DAY_OF_WEEK("annuallyDayOfWeek");

    private final String name;

    RepeatType(String inName) {
        this.name = inName;
    }

    /**
     * Matches case-insensitively against the stored key, so "Weekly" gives WEEKLY; null or unknown
     * text throws IllegalArgumentException.
     */
    public static RepeatType fromString(String text) {
        if (text != null) {
            for (RepeatType item : RepeatType.values()) {
                if (text.equalsIgnoreCase(item.name)) {
                    return item;
                }
            }
        }
        throw new IllegalArgumentException("No RepeatType with text '" + text + "' found");
    }

}
