/*
 * Checks a single batch item's field map before create or update. Each method throws
 * IllegalArgumentException with a readable message, which the controller's per-item catch turns
 * into an ErrorItem.
 */
package ru.ip.server.rest.v2.xapi;

import java.util.List;
import java.util.Map;

import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.utils.CommonUtils;

public class XAPIDataValidator {

    public static final String KEY_VALUE_SET_IN_CREATE_DATA = "ID field (%1$s) value can't be set by external system. Please remove field '%1$s' from json or use update API.";
    public static final String NO_RECONCILIATION_FIELDS_PROVIDED = "No reconciliation field values provided. Allowed fields: %s";
    public static final String DATA_IS_NULL = "Input data is NULL";

    public void validateCreateData(EntityDescription entityDescription, Map<String, Object> fieldValues) {
        // An empty map is rejected the same way as null.
        if (fieldValues == null || fieldValues.isEmpty()) {
            throw new IllegalArgumentException(DATA_IS_NULL);
        }
        // Create must not carry a key value; a key field present with a null value still passes.
        if (fieldValues.get(entityDescription.getKeyFieldName()) != null) {
            throw new IllegalArgumentException(String.format(KEY_VALUE_SET_IN_CREATE_DATA, entityDescription.getKeyFieldName()));
        }
    }

    public void validateUpdateData(List<String> uniqueFields, Map<String, Object> fieldValues) {
        if (fieldValues == null || fieldValues.isEmpty()) {
            throw new IllegalArgumentException(DATA_IS_NULL);
        }
        // Passes as soon as any one reconciliation field has a non-empty value, e.g. fields [code,
        // email] with only email set succeed. If uniqueFields is empty, the loop never returns and
        // the error is thrown.
        for (String uniqueField : uniqueFields) {
            if (!CommonUtils.isEmpty(fieldValues.get(uniqueField))) {
                return;
            }
        }
        throw new IllegalArgumentException(String.format(NO_RECONCILIATION_FIELDS_PROVIDED, uniqueFields));
    }
}
