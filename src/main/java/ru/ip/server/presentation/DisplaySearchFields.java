/*
 * Turns a raw map of search values into typed search parameters for a display. Keys that match one
 * of the display's search fields get that field's declared type, as an array or a single value.
 * Other keys are system-cased and typed from their runtime value. Next, the session's user id and
 * workspace id are added, and search fields that are missing or recalculatable are filled with
 * defaults in sort order. Without a display description only the raw conversion happens, with no
 * session values and no defaults.
 */
package ru.ip.server.presentation;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.collections4.MapUtils;

import ru.ip.server.cache.CacheManager;
import ru.ip.server.common.SystemDataType;
import ru.ip.server.common.TypedObject;
import ru.ip.server.common.TypedValue;
import ru.ip.server.common.TypedValueArray;
import ru.ip.server.security.SessionContextHolder;
import ru.ip.server.utils.CommonUtils;

public class DisplaySearchFields {
    private final DisplayDescription displayDescription;
    private final Map<String, TypedObject> typedFieldValues;

    public DisplaySearchFields(Integer displayId, Map<String, Object> searchFieldValues) {
        this(CacheManager.getInstance().getDisplayDescription(displayId), searchFieldValues);
    }
    public DisplaySearchFields(DisplayDescription displayDescription, Map<String, Object> searchFieldValues) {
        this.displayDescription = displayDescription;
        // This order is required: enrichTypedFieldValues reads this.displayDescription when it
        // recalculates defaults, so the field has to be assigned first.
        this.typedFieldValues = enrichTypedFieldValues(displayDescription, searchFieldValues);
    }

    public DisplaySearchFields(Map<String, Object> searchFieldValues) {
        // With no description, getDisplayId returns null, and the typed map holds only the
        // caller's own keys.
        this.displayDescription = null;
        this.typedFieldValues = enrichTypedFieldValues(null, searchFieldValues);
    }

    public Integer getDisplayId() {
        return Optional.ofNullable(displayDescription).map(DisplayDescription::getDisplayId).orElse(null);
    }

    public DisplayDescription getDisplayDescription() {
        return displayDescription;
    }

    public Map<String, TypedObject> getTypedFieldValues() {
        return typedFieldValues;
    }

    /**
     * Builds a new plain map on each call, so changes to the returned map do not reach
     * typedFieldValues.
     */
    public Map<String, Object> getSearchFieldValues() {
        return getFieldValueMap(this.typedFieldValues);
    }

    private Map<String, TypedObject> enrichTypedFieldValues(DisplayDescription displayDescription, Map<String, Object> searchFieldValues) {
        Map<String, TypedObject> resultFields = new HashMap<>();

        if (displayDescription == null) {
            if (!MapUtils.isEmpty(searchFieldValues)) {
                searchFieldValues.forEach((k, v) -> {
                    // Values are typed by TypedValue.valueOf from their runtime class; keys that
                    // become equal after toSystemCase overwrite one another, and the later one in
                    // the map's iteration order wins.
                    TypedObject object = resultFields.put(CommonUtils.toSystemCase(k), TypedValue.valueOf(v));
                });
            }
            return resultFields;
        }

        if (MapUtils.isNotEmpty(searchFieldValues)) {
            searchFieldValues.forEach((k, v) -> {
                // The lookup uses the caller's raw key, but a match is stored under the search
                // field's own name, which may be spelled differently.
                SearchField searchField = displayDescription.getSearchField(k);
                if (searchField != null) {
                    if (searchField.isArray()) {
                        resultFields.put(searchField.getFieldName(), new TypedValueArray(searchField.getFieldType(), v));
                    } else {
                        resultFields.put(searchField.getFieldName(), new TypedValue(searchField.getFieldType(), v));
                    }
                } else {
                    resultFields.put(CommonUtils.toSystemCase(k), TypedValue.valueOf(v));
                }
            });

        }

        // Put after the caller's values, so these overwrite any entry already stored under the
        // same system-cased key.
        resultFields.put(CommonUtils.toSystemCase("currentUserId"), new TypedValue(SystemDataType.INTEGER, SessionContextHolder.getUserId()));
        resultFields.put(CommonUtils.toSystemCase("workspaceId"), new TypedValue(SystemDataType.INTEGER, SessionContextHolder.getWorkspaceId()));

        // This passes this.displayDescription rather than the parameter; the two are the same
        // object only because the constructor assigns the field first.
        recalculateSearchFields(this.displayDescription, resultFields);

        return resultFields;
    }

    private static void recalculateSearchFields(DisplayDescription displayDescription, Map<String, TypedObject> typedFieldValues) {
        if (displayDescription == null) return;
        // This plain snapshot is both the input for computing defaults and updated as each default
        // is set, so with sort orders 1 and 2 the second field's default can see the value just
        // computed for the first.
        Map<String, Object> searchFieldValues = getFieldValueMap(typedFieldValues);

        displayDescription.getSearchFieldMap().values()
                .stream()
                .sorted(Comparator.comparingInt(SearchField::getSortOrder))
                .forEach(searchField -> {
                    // A recalculatable field is recomputed even when the caller supplied a value,
                    // and the result replaces that value in both maps.
                    if (!searchFieldValues.containsKey(searchField.getFieldName()) || searchField.isRecalculatable()) {
                        Object defaultValue = DisplayDescriptionHelper.getSearchFieldDefaultValue(searchField, searchFieldValues);
                        if (searchField.isArray()) {
                            TypedValueArray typedValueArray = new TypedValueArray(searchField.getFieldType(), defaultValue);
                            typedFieldValues.put(searchField.getFieldName(), typedValueArray);
                            searchFieldValues.put(searchField.getFieldName(), typedValueArray.getValues());
                        } else {
                            TypedValue typedValue = new TypedValue(searchField.getFieldType(), defaultValue);
                            typedFieldValues.put(searchField.getFieldName(), typedValue);
                            searchFieldValues.put(searchField.getFieldName(), typedValue.getValue());
                        }
                    }
                });

        // Runs last, on the typed map that holds both the caller's values and the computed
        // defaults.
        DisplayDescriptionHelper.normalizeWorkflowTypedSearchFields(typedFieldValues);
    }

    private static Map<String, Object> getFieldValueMap(Map<String, TypedObject> typedFieldValues) {
        Map<String, Object> result = new HashMap<>();
        // A null or empty map gives an empty result.
        if (MapUtils.isEmpty(typedFieldValues)) return result;

        typedFieldValues
            .forEach((k, v) -> {
                if (v instanceof TypedValue) {
                    result.put(k, ((TypedValue)v).getValue());
                } else {
                    // Every value that is not a TypedValue is cast to TypedValueArray; this cast
                    // throws a ClassCastException for any other kind of TypedObject.
                    result.put(k, ((TypedValueArray)v).getValues());
                }
            });
        return result;
    }


}
