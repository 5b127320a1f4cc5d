/*
 * Turns a loosely written map string such as "{a=1, b=2}" into a string map without a JSON parser;
 * null input or input with no "{" gives an empty map.
 */
package ru.ip.server.utils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class WorkaroundUtils {

    public static Map<String, String> customParseBadJson(String badJson) {
        Map<String, String> resultMap = new HashMap<>();
        if (badJson == null || !badJson.contains("{")) {
            return resultMap;
        }
        badJson = badJson.replace("{", "").replace("}", "");
        List<String> mapParts = Arrays.asList(badJson.split(","));
        if (CommonUtils.isEmpty(mapParts)) {
            return resultMap;
        }
        mapParts.stream()
                .filter(Objects::nonNull)
                .map(String::trim)
                .forEach(item -> {
                    // Only pieces with exactly one "=" are kept, so "a=b=c" and "flag" are
                    // dropped; the trim runs before this split, so "a = 1" yields key "a " and
                    // value " 1", and a repeated key keeps its last value.
                    String[] mapEntryItem = item.split("=");
                    if (mapEntryItem.length == 2) {
                        resultMap.put(mapEntryItem[0], mapEntryItem[1]);
                    }
                });
        return resultMap;
    }


}
