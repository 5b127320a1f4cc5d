/*
 * Static helpers that turn server-side objects into plain maps for JSON responses. One flattens
 * any map into a list of key/value entry maps. The other gathers a field format's display
 * metadata, adding lookup details when the field points at another entity type. The private
 * constructor keeps the class from being instantiated.
 */
package ru.ip.server.rest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.ip.server.logic.fieldformat.FFPatternType;
import ru.ip.server.logic.fieldformat.FieldFormat;
import ru.ip.server.presentation.ViewType;
import ru.ip.server.utils.SystemUtils;

public class Server2ClientConverter {
    private Server2ClientConverter() {

    }

    /**
     * For example, {a=1, b=2} becomes [{"key":"a","value":1},{"key":"b","value":2}]. The order
     * follows the source map's iteration order, and an empty map gives an empty list.
     */
    public static <A, B> List<Map<String, Object>> toKeyValueMapList(Map<A, B> map) {
        final List<Map<String, Object>> resultList = new ArrayList<>();
        map.forEach((k, v) -> {
            final Map<String, Object> entryMap = new HashMap<>();
            entryMap.put("key", k);
            entryMap.put("value", v);
            resultList.add(entryMap);
        });
        return resultList;
    }

    public static Map<String, Object> getFieldFormatMetadata(FieldFormat fieldFormat) {
        final Map<String, Object> fieldMap = new HashMap<>();
        String type = fieldFormat.getFieldStyle();
        FFPatternType patternType = fieldFormat.getPatternType();
        String pattern = fieldFormat.getLocalizedPattern();

        fieldMap.put("fieldFormatShortName", fieldFormat.getShortName());
        fieldMap.put("type", type);
        // Pattern type and pattern are left out, not set to null, when the format has none.
        if (patternType != null) {
            fieldMap.put("patternType", patternType);
        }
        if (pattern != null) {
            fieldMap.put("pattern", pattern);
        }

        fieldMap.put("fieldFormatId", fieldFormat.getFieldFormatId());
        // Lookup keys appear only when the field refers to another entity type.
        // related_display_settings_id is the DETAILS view settings of that type.
        if (fieldFormat.getLookupEntityTypeId() != null) {
            fieldMap.put("subEntityId", fieldFormat.getLookupEntityTypeId());
            fieldMap.put("subEntityName", fieldFormat.getLookupEntity());
            fieldMap.put("related_display_settings_id",
                    SystemUtils.getDisplaySettingsIdByEntityTypeId(fieldFormat.getLookupEntityTypeId(), ViewType.DETAILS));
            fieldMap.put("lookupField", fieldFormat.getLookupField());
            fieldMap.put("lookupFieldDisplay", fieldFormat.getLookupFieldDisplay());
        }
        return fieldMap;
    }

}
