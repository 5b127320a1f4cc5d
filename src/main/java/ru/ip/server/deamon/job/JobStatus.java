/*
 * Lifecycle states whose names DaemonJob saves in the jobStatus field. fromString matches ignoring
 * case, returns null for null input, and throws IllegalArgumentException for any unknown text.
 */
package ru.ip.server.deamon.job;

public enum JobStatus {
    NEW("NEW"),
    PROCESSING ("PROCESSING"),
    REPEAT("REPEAT"),
    RETRYING("RETRYING"),
    INACTIVE("INACTIVE"),
    FAILED("FAILED");

    private final String name;

    JobStatus(String s) {
        this.name = s;
    }

    public String getName() {
        return this.name;
    }

    public static JobStatus fromString(String text) {
        if (text != null) {
            for (JobStatus item : JobStatus.values()) {
                if (text.equalsIgnoreCase(item.name)) {
                    return item;
                }
            }
            throw new IllegalArgumentException("No " + JobStatus.class.getName() + " with text " + text + " found");
        }
        return null;
    }
}
