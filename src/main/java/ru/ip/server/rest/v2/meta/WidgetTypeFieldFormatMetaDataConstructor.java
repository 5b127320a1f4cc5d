/*
 * Fills a properties map with the settings of a field's widget, using a fixed table from
 * WidgetType to a filler that copies type-specific values out of a FieldFormat. The table is built
 * once in the static block and then made unmodifiable. construct picks the filler, runs it, and
 * then writes the widget type and style names for every field. The private constructor means the
 * class is used only through its static method, and only inside its package.
 */
package ru.ip.server.rest.v2.meta;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;

import ru.ip.server.logic.fieldformat.FieldFormat;
import ru.ip.server.logic.fieldformat.WidgetStyle;
import ru.ip.server.logic.fieldformat.WidgetType;
import ru.ip.server.presentation.ViewType;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.SystemUtils;

class WidgetTypeFieldFormatMetaDataConstructor {

    private static final Map<WidgetType, BiConsumer<Map<String, Object>, FieldFormat>> widgetTypeMetadataBuilderMap;

    static {
        Map<WidgetType, BiConsumer<Map<String, Object>, FieldFormat>> map = new HashMap<>();
        map.put(WidgetType.AUTOCOMPLETE, (properties, fieldFormat) -> {
            properties.put("canAdd", fieldFormat.getCanAdd());
            properties.put("canDrillDown", fieldFormat.getCanDrillDown());
            properties.put("isSearchable", fieldFormat.getSearchable());
        });
        // Reuses the filler put just above, so this line has to stay after that put.
        map.put(WidgetType.AUTOCOMPLETE_TREE, map.get(WidgetType.AUTOCOMPLETE));
        map.put(WidgetType.CALENDAR, (properties, fieldFormat) -> {
            properties.put("linkedEntityTypeId", fieldFormat.getLookupEntityTypeId());
            properties.put("linkedEntityName", fieldFormat.getLookupEntity());
            // Resolved each time construct runs, from the lookup entity type and the DETAILS view,
            // via SystemUtils.
            properties.put("linkedDisplayId",
                    SystemUtils.getDisplaySettingsIdByEntityTypeId(fieldFormat.getLookupEntityTypeId(), ViewType.DETAILS));
            properties.put("lookupField", fieldFormat.getLookupField());
            properties.put("lookupFieldDisplay", fieldFormat.getLookupFieldDisplay());
        });
        map.put(WidgetType.NUMBER, (properties, fieldFormat) -> {
            properties.put("separateThousands", fieldFormat.getSeparateThousands());
            // These limit keys use underscores, unlike the camelCase keys beside them; the key
            // strings are exactly what the caller receives.
            properties.put("min_value", fieldFormat.getMinValue());
            properties.put("max_value", fieldFormat.getMaxValue());
        });
        map.put(WidgetType.DOUBLE, (properties, fieldFormat) -> {
            properties.put("separateThousands", fieldFormat.getSeparateThousands());
            properties.put("decimalPlaces", fieldFormat.getDecimalPlaces());
            properties.put("min_value", fieldFormat.getMinValue());
            properties.put("max_value", fieldFormat.getMaxValue());
        });
        map.put(WidgetType.DATE_TIME, (properties, fieldFormat) -> {
            properties.put("min_value", fieldFormat.getMinValue());
            properties.put("max_value", fieldFormat.getMaxValue());
        });
        map.put(WidgetType.ATTACHMENT, (properties, fieldFormat) -> {
            // The pattern is a semicolon-separated list: "pdf;docx" gives ["pdf", "docx"], and an
            // empty pattern adds no key at all. String.split drops trailing empty pieces, so
            // "pdf;" gives ["pdf"].
            if (Boolean.FALSE.equals(CommonUtils.isEmpty(fieldFormat.getPattern()))){
                properties.put("allowedFileTypes", fieldFormat.getPattern().split(";"));
            }
        });
        map.put(WidgetType.ATTACHMENT_LIST, map.get(WidgetType.ATTACHMENT));
        map.put(WidgetType.LINK_TO_RECORD, (properties, fieldFormat) -> properties.put("inNewTab", fieldFormat.getInNewTab()));

        widgetTypeMetadataBuilderMap = Collections.unmodifiableMap(map);
    }

    private WidgetTypeFieldFormatMetaDataConstructor(){

    }

    static void construct(WidgetType widgetType, Map<String, Object> properties, FieldFormat fieldFormat) {
        // Types with no entry get a no-op filler. The common keys are written after the filler,
        // and the widgetType value comes from fieldFormat rather than from the widgetType
        // argument. widgetStyle is null when the format has no style.
        widgetTypeMetadataBuilderMap.getOrDefault(widgetType,  (properties1, fieldFormat1) -> {}).accept(properties, fieldFormat);
        properties.put("widgetType", fieldFormat.getWidgetType().getName());
        properties.put("widgetStyle", Optional.ofNullable(fieldFormat.getWidgetStyle()).map(WidgetStyle::getName).orElse(null));
    }



}
