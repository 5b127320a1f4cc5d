/*
 * Maps widget style names to constants and lists which styles each widget type offers. fromString
 * matches the stored name ignoring case. It returns null for null or empty text and throws
 * IllegalArgumentException for unknown text. getStylesByType returns a fixed list for each
 * supported type.
 */
package ru.ip.server.logic.fieldformat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public enum WidgetStyle {

    PLAINT_TEXT("plaintext"),
    SIMPLE("simple"),
    FULL_INLINE("full-inline"),
    FULL("full"),
    JAVA("java"),
    SQL("sql"),

    //Checkbox list and radio list
    VERTICAL("vertical"),
    HORIZONTAL("horizontal"),

    NO_SECONDS("no_seconds"),
    SECONDS("seconds"),
    SECONDS_AND_MILLISECONDS("seconds_and_milliseconds"),
    NORMAL("normal"),
    LARGE("large");

    private final String name;

    WidgetStyle(String name) {
        this.name = name;
    }

    /**
     * Because the comparison ignores case, "Full-Inline" resolves to FULL_INLINE.
     */
    public static WidgetStyle fromString(String text) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        for (WidgetStyle item : WidgetStyle.values()) {
            if (text.equalsIgnoreCase(item.name)) {
                return item;
            }
        }
        throw new IllegalArgumentException("WidgetSubStyle with text " + text + " found");
    }

    public String getName() {
        return name;
    }

    /**
     * The named lists come from Arrays.asList and cannot grow or shrink, while other types get a
     * new empty ArrayList. TIME omits SECONDS_AND_MILLISECONDS, which only DATE_TIME offers.
     */
    public static List<WidgetStyle> getStylesByType(WidgetType widgetType) {
        if (widgetType == WidgetType.TEXT) {
            return Arrays.asList(PLAINT_TEXT, SIMPLE, FULL, FULL_INLINE, JAVA, SQL);
        } else if (widgetType == WidgetType.CHECKBOX_LIST || widgetType == WidgetType.RADIO_LIST) {
            return Arrays.asList(VERTICAL, HORIZONTAL);
        } else if (Objects.equals(WidgetType.TIME, widgetType)) {
            return Arrays.asList(NO_SECONDS, SECONDS);
        } else if (Objects.equals(WidgetType.DATE_TIME, widgetType)) {
            return Arrays.asList(NO_SECONDS, SECONDS, SECONDS_AND_MILLISECONDS);
        } else if (Objects.equals(WidgetType.LINK_TO_RECORD, widgetType)) {
            return Arrays.asList(NORMAL, LARGE);
        } else {
            return new ArrayList<>();
        }
    }

}
