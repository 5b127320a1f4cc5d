/*
 * Static predicates that group widget types into autocomplete and combobox families.
 */
package ru.ip.server.logic.fieldformat;

public class WidgetTypeUtils {
    private WidgetTypeUtils(){}

    /**
     * equals is called on the constants, so a null widgetType returns false here and in
     * isComboboxFamily.
     */
    public static boolean isAutocompleteFamily(WidgetType widgetType) {
        return WidgetType.AUTOCOMPLETE.equals(widgetType) ||
                WidgetType.AUTOCOMPLETE_TREE.equals(widgetType) ||
                WidgetType.AUTOCOMPLETE_GRID.equals(widgetType) ||
                WidgetType.AUTOCOMPLETE_WITH_ICON.equals(widgetType);
    }

    public static boolean isComboboxFamily(WidgetType widgetType) {
        return WidgetType.COMBOBOX.equals(widgetType) ||
                WidgetType.COMBOBOX_WITH_ICON.equals(widgetType);
    }

}
