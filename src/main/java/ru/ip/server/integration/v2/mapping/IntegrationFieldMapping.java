/*
 * Builds an immutable field-level mapping from one record of the IntegrationFieldMapping table and
 * rejects records from any other table. The constructor reads each column through the public name
 * constants and fills defaults for missing flags, mapping type and not-found strategy. It then
 * derives the fields that depend on the mapping type: a nested entity mapping for dictionary and
 * entity-list fields, and three required key-lookup settings for key fields. Getters expose the
 * stored values, except the key lookup table, which is resolved by name from the cache on each
 * call.
 */
package ru.ip.server.integration.v2.mapping;

import java.util.Optional;

import ru.ip.server.cache.CacheManager;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ValidationException;

public class IntegrationFieldMapping {

    /**
     * Filled first with the missing column name, then with the record's short name.
     */
    private static final String KEY_TYPE_VALIDATION_ERROR_MESSAGE =
            "Обязательный параметр '%s' не задан в справочнике поля '%s'";

    /**
     * Column names read from the source record; they are public so other code can refer to the
     * same columns.
     */
    public static final String RECONCILIATION_FIELD              = "reconciliationField";
    public static final String REQUIRED_FIELD                    = "requiredField";
    public static final String MAPPING_TYPE                      = "mappingType";

    public static final String INTEGRATION_FIELD_ORDER           = "integrationFieldOrder";
    public static final String INTEGRATION_LINK_FIELD_NAME       = "integrationLinkFieldName";
    public static final String SYSTEM_FIELD_NAME                 = "systemFieldName";
    public static final String DATE_MASK                         = "dateMask";
    public static final String REFERENCE_MAPPING                 = "referenceMapping";

    public static final String INTEGRATION_ENTITY_MAPPING        = "integrationEntityMapping";

    /**
     * Columns used by KEY mappings: the table to look values up in, what to do when no row
     * matches, and the search and value columns of that table.
     */
    public static final String KEY_TYPE_TABLE                    = "key_type_table";
    public static final String STRATEGY_OF_NOT_FOUND             = "strategy_of_not_found";
    public static final String KEY_TYPE_SEARCH_FIELD_NAME        = "key_type_search_field_name";
    public static final String KEY_TYPE_VALUE_FIELD_NAME         = "key_type_value_field_name";

    private final String shortName;
    private final Boolean reconciliationField;
    private final Boolean requiredField;
    private final ConverterFieldMapperTypeEnum mappingType;
    private final Integer integrationFieldOrder;
    private final String integrationLinkFieldName;
    private final String systemFieldName;
    private final String dateMask;
    private final IntegrationEntityMapping referenceMapping;
    private final String integrationEntityMapping;
    private final String keyTypeTable;
    private final StrategyOfNotFoundEnum strategyOfNotFound;
    private final String keyTypeSearchFieldName;
    private final String keyTypeValueFieldName;

    /**
     * Assignment order matters. mappingType must be set before setReferenceMapping and
     * setAndValidateKeyTypeMappingField, which call equals on it and would throw a
     * NullPointerException if it were still null. shortName must be set before the key-type checks
     * that put it in their error message.
     */
    IntegrationFieldMapping(EntityDTO entityRecord) {

        // Checked first, so that no column of a record from another table is read.
        validateEntityRecord(entityRecord);

        shortName = entityRecord.getShortName();
        // A null flag is read as false.
        reconciliationField = entityRecord.getAsBooleanNullSub(RECONCILIATION_FIELD, false);
        requiredField = entityRecord.getAsBooleanNullSub(REQUIRED_FIELD, false);
        mappingType = setMappingType(entityRecord.getAsString(MAPPING_TYPE));
        integrationFieldOrder = entityRecord.getAsInteger(INTEGRATION_FIELD_ORDER);
        integrationLinkFieldName = entityRecord.getAsString(INTEGRATION_LINK_FIELD_NAME);
        systemFieldName = entityRecord.getAsString(SYSTEM_FIELD_NAME);
        dateMask = entityRecord.getAsString(DATE_MASK);
        referenceMapping = setReferenceMapping(entityRecord.getAsString(REFERENCE_MAPPING));
        integrationEntityMapping = entityRecord.getAsString(INTEGRATION_ENTITY_MAPPING);
        // An absent or unrecognised strategy becomes PASS; matching ignores case, so "Error" gives
        // ERROR.
        strategyOfNotFound = setStrategyOfNotFound(entityRecord.getAsString(STRATEGY_OF_NOT_FOUND));
        // For KEY mappings the three columns are checked in this order, so the first empty one is
        // the one reported.
        keyTypeTable = setAndValidateKeyTypeMappingField(entityRecord, KEY_TYPE_TABLE);
        keyTypeSearchFieldName = setAndValidateKeyTypeMappingField(entityRecord, KEY_TYPE_SEARCH_FIELD_NAME);
        keyTypeValueFieldName = setAndValidateKeyTypeMappingField(entityRecord, KEY_TYPE_VALUE_FIELD_NAME);
    }

    public String getShortName() {
        return shortName;
    }

    public Boolean getReconciliationField() {
        return reconciliationField;
    }

    public Boolean getRequiredField() {
        return requiredField;
    }

    public ConverterFieldMapperTypeEnum getMappingType() {
        return mappingType;
    }

    public Integer getIntegrationFieldOrder() {
        return integrationFieldOrder;
    }

    public String getIntegrationLinkFieldName() {
        return integrationLinkFieldName;
    }

    public String getSystemFieldName() {
        return systemFieldName;
    }

    public String getDateMask() {
        return dateMask;
    }

    /**
     * Empty unless the mapping type is DICTIONARY or ENTITY_LIST.
     */
    public Optional<IntegrationEntityMapping> getReferenceMapping() {
        return Optional.ofNullable(referenceMapping);
    }

    public String getIntegrationEntityMapping() {
        return integrationEntityMapping;
    }

    /**
     * Only the table name is stored, and its description is fetched from the cache manager on
     * every call, so the result reflects the cache at call time.
     */
    public EntityDescription getKeyTypeTable() {
        return CacheManager.getInstance().getEntityDescription(this.keyTypeTable);
    }

    public StrategyOfNotFoundEnum getStrategyOfNotFound() {
        return strategyOfNotFound;
    }

    public String getKeyTypeSearchFieldName() {
        return keyTypeSearchFieldName;
    }

    public String getKeyTypeValueFieldName() {
        return keyTypeValueFieldName;
    }

    private void validateEntityRecord (EntityDTO entityRecord) {
        if (!entityRecord.getTableName().equalsIgnoreCase("IntegrationFieldMapping")) {
            throw new ValidationException(String.format("Некорректная запись для создания [Справочника преобразования внешних ресурсов на поле] " +
                    "передана запись таблицы '%s', a должна быть '%s'.", entityRecord.getTableName(), "IntegrationFieldMapping"));
        }
    }

    /**
     * Builds the nested mapping from its short name only for DICTIONARY and ENTITY_LIST types;
     * every other type yields null.
     */
    private IntegrationEntityMapping setReferenceMapping(String referenceMappingShortName) {
        return !mappingType.equals(ConverterFieldMapperTypeEnum.DICTIONARY) && !mappingType.equals(ConverterFieldMapperTypeEnum.ENTITY_LIST)
                ? null : new IntegrationEntityMapping(referenceMappingShortName);
    }

    private ConverterFieldMapperTypeEnum setMappingType(String stringMappingType) {
        // When the enum lookup finds no match, the mapping type falls back to VALUE.
        return ConverterFieldMapperTypeEnum.fromString(stringMappingType).orElse(ConverterFieldMapperTypeEnum.VALUE);
    }

    private StrategyOfNotFoundEnum setStrategyOfNotFound(String stringStrategyOfNotFound) {
        return StrategyOfNotFoundEnum.fromString(stringStrategyOfNotFound).orElse(StrategyOfNotFoundEnum.PASS);
    }

    private String setAndValidateKeyTypeMappingField (EntityDTO entityRecord, String fieldName) {
        // Only KEY mappings require the column; for any other type the column is returned as read,
        // without a check.
        if (mappingType.equals(ConverterFieldMapperTypeEnum.KEY) && entityRecord.isFieldEmpty(fieldName)) {
            throw new ValidationException(String.format(KEY_TYPE_VALIDATION_ERROR_MESSAGE, fieldName, shortName));
        }
        return entityRecord.getAsString(fieldName);
    }
}
