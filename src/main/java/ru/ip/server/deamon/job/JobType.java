/*
 * Repeat modes read from jobRepeatType: ONCE jobs are deleted after success and REGULARLY jobs are
 * rescheduled. fromString ignores case, maps null to null, and throws on unknown text.
 */
package ru.ip.server.deamon.job;

public enum JobType {
    ONCE("ONCE"),
    REGULARLY("REGULARLY");

    private final String name;

    JobType(String s) {
        this.name = s;
    }

    public String getName() {
        return this.name;
    }

    public static JobType fromString(String text) {
        if (text != null) {
            for (JobType item : JobType.values()) {
                if (text.equalsIgnoreCase(item.name)) {
                    return item;
                }
            }
            throw new IllegalArgumentException("No JobType with text " + text + " found");
        }
        return null;
    }
}
