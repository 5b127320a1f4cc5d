/*
 * Holds the common display attributes of a field format: id, short name, widget type and style,
 * placeholder text and pattern. All are read from a FieldFormat in the constructor. Every concrete
 * format metadata class in this package extends it, directly or through LinkedViewFormatMetadata,
 * and adds its own values after this constructor runs.
 */
package ru.ip.server.rest.v2.meta.fieldformat;

import java.util.Optional;

import ru.ip.server.logic.fieldformat.FieldFormat;
import ru.ip.server.logic.fieldformat.WidgetStyle;

public class DefaultFormatMetadata extends FieldFormatMetadata {
    private final Integer id;
    private final String shortName;
    private final String widgetType;
    private final String widgetStyle;
    private final String placeholder;
    private String pattern;

    public DefaultFormatMetadata(FieldFormat aFieldFormat) {
        id = aFieldFormat.getFieldFormatId();
        shortName = aFieldFormat.getShortName();
        // The format must have a widget type, since its name is read without a null check.
        widgetType = aFieldFormat.getWidgetType().getName();
        // A format without a widget style yields a null style name instead of failing.
        widgetStyle = Optional.ofNullable(aFieldFormat.getWidgetStyle()).map(WidgetStyle::getName).orElse(null);
        placeholder = aFieldFormat.getFieldMessage();
        // The raw pattern is tested, but the localized pattern is the one stored. A pattern such
        // as "SELECT id FROM t" lowercases to text containing "select ", so pattern stays null. A
        // null raw pattern also leaves it null.
        if (aFieldFormat.getPattern() != null && !aFieldFormat.getPattern().toLowerCase().contains("select ")) {
            pattern = aFieldFormat.getLocalizedPattern();
        }
    }

    public Integer getId() {
        return id;
    }

    public String getShortName() {
        return shortName;
    }

    public String getWidgetType() {
        return widgetType;
    }

    public String getWidgetStyle() {
        return widgetStyle;
    }

    public String getPlaceholder() {
        return placeholder;
    }

    public String getPattern() {
        return pattern;
    }
}
