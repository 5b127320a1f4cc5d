/*
 * Reports which localization keys exist for some language but not for a given one, by comparing
 * distinct keys from system.localizedname_b0. Each key joins table name, internal name and
 * internal value with a pipe, a null value becoming empty. A language's missing keys are all keys
 * minus its own.
 */
package ru.ip.server.localization;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.ip.server.FieldNameConstants;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.QueryUtils;

public class LocalizationValidationUtils {

    private static final String KEY_SELECT_QUERY =
            "select distinct( concat(table_name, '|', internal_name, '|', coalesce(internal_value, ''))) msgkey from system.localizedname_b0";

    LocalizationValidationUtils() {
    }

    public static List<String> getAllKeys() {
        return QueryUtils.selectSql(KEY_SELECT_QUERY).getStringList();
    }

    public static List<String> getKeys(String landCode) {
        return QueryUtils.selectSql(KEY_SELECT_QUERY + " where localization=:_lang_code").bind("_lang_code", landCode).getStringList();
    }

    /**
     * Example: all keys are [menu|main|, button|save|] and the language has only menu|main|, so
     * the result is [button|save|].
     */
    public static List<String> getMissedKeys(String langCode) {
        List<String> allKeys = getAllKeys();
        List<String> langKeys = getKeys(langCode);
        List<String> missedKeys = new ArrayList<>(allKeys);
        CommonUtils.removeItems(missedKeys, langKeys);
        return missedKeys;

    }

    /**
     * Runs the all-keys query once, plus one query per code from the localization table. Only
     * languages with at least one missing key get an entry, and an empty map comes back when no
     * languages exist.
     */
    public static Map<String, List<String>> getMissedLocalizedMessages() {
        Map<String, List<String>> result = new HashMap<>();
        List<String> langCodes = QueryUtils.select(FieldNameConstants.SHORT_NAME)
                .from("localization").getStringList();

        if (CommonUtils.isEmpty(langCodes)) {
            return result;
        }

        List<String> allKeys = getAllKeys();
        langCodes.forEach(langCode -> {
            List<String> missedKeys = new ArrayList<>(allKeys);
            CommonUtils.removeItems(missedKeys, getKeys(langCode));
            if (!CommonUtils.isEmpty(missedKeys)) {
                result.put(langCode, missedKeys);
            }
        });

        return result;
    }
}
