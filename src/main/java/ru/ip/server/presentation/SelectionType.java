/*
 * Selection modes keyed by lowercase names; fromString matches ignoring case and falls back to
 * NONE for null or unknown text, so it never returns null.
 */
package ru.ip.server.presentation;

public enum SelectionType {

    SEARCH("search"),
    FILTER("filter"),
    SEARCH_FILTER("search_filter"),
    DATA_FILTER("data_filter"),
    NONE("none");

    final String name;

    private SelectionType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public static SelectionType fromString(String text) {
        // A null text skips the loop and returns NONE.
        if (text != null) {
            for (SelectionType item : SelectionType.values()) {
                if (text.equalsIgnoreCase(item.name)) {
                    return item;
                }
            }
        }
        return NONE;
    }
}
