/*
 * Holds DisplaySearchFields by display id. Adding a second entry with the same id replaces the
 * first, and an unknown id yields null.
 */
package ru.ip.server.security;

import java.util.HashMap;
import java.util.Map;

import ru.ip.server.presentation.DisplaySearchFields;

public class DisplayContext {
    private final Map<Integer, DisplaySearchFields> displaySearchFieldsMap = new HashMap<>();

    public DisplayContext() {
    }

    public void addDisplayContext(DisplaySearchFields displaySearchFields) {
        displaySearchFieldsMap.put(displaySearchFields.getDisplayId(), displaySearchFields);
    }

    public DisplaySearchFields getDisplaySearchFields(Integer displayId) {
        return displaySearchFieldsMap.get(displayId);
    }
}
