/*
 * Kinds of change a queued index task applies, stored in the queue by their lowercase names.
 * REMOVE deletes a document, while the others re-index the current record.
 */
package ru.ip.server.search.text;

public enum TextIndexUpdateType {
    ADD("add"),
    UPDATE("update"),
    REMOVE("remove");

    final String name;

    TextIndexUpdateType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Matching ignores case. Unknown text throws IllegalArgumentException, so a queue row with a
     * bad type fails and is marked FAILED.
     */
    public static TextIndexUpdateType fromString(String impName) {
        for (TextIndexUpdateType item : values()) {
            if (impName.equalsIgnoreCase(item.name)) {
                return item;
            }
        }
        throw new IllegalArgumentException(
                "No IndexUpdateType with text '" + impName + "' found");
    }


}
