/*
 * Status values of a queued index task, stored as their lowercase names. NEW and REPEAT tasks are
 * picked up by the queue, and FAILED marks tasks whose indexing threw.
 */
package ru.ip.server.search.text;

public enum TextIndexUpdateStatus {
    NEW("new"),
    UPDATED("updated"),
    REPEAT("repeat"),
    FAILED("failed");

    final String name;

    TextIndexUpdateStatus(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Matching ignores case, so "NEW" and "new" both give NEW. Unknown text throws
     * IllegalArgumentException, and null text throws NullPointerException.
     */
    public static TextIndexUpdateStatus fromString(String impName) {
        for (TextIndexUpdateStatus item : values()) {
            if (impName.equalsIgnoreCase(item.name)) {
                return item;
            }
        }
        throw new IllegalArgumentException(
                "No IndexUpdateStatus with text '" + impName + "' found");
    }
}
