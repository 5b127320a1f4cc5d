/*
 * Defines what a KEY field mapping does when no row in its lookup table matches an incoming value:
 * create the row, skip the value, or abort. Each constant overrides setEmptyValue.
 * IntegrationFieldMapping picks the constant from its strategy column and defaults to PASS.
 */
package ru.ip.server.integration.v2.mapping;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ValidationException;

public enum StrategyOfNotFoundEnum {

    /**
     * Inserts a row into the key type table with only the search field set to the incoming value,
     * then reads the configured value field back from the inserted row as the result.
     */
    CREATE("create") {
        @Override
        public Object setEmptyValue (IntegrationFieldMapping fieldMapping, Object value) {
            Map<String, Object> fields = Collections.singletonMap(fieldMapping.getKeyTypeSearchFieldName(), value);
            EntityDTO newEntity = new EntityDTO(fieldMapping.getKeyTypeTable(), fields);
            newEntity.doInsert();
            return newEntity.get(fieldMapping.getKeyTypeValueFieldName());
        }
    },
    PASS("pass") {
        @Override
        public Object setEmptyValue (IntegrationFieldMapping fieldMapping, Object value) {
            // Null is returned, so the caller gets no value and no exception is raised.
            return null;
        }
    },
    ERROR("error") {
        @Override
        public Object setEmptyValue (IntegrationFieldMapping fieldMapping, Object value) {
            throw new ValidationException(String.format(
                    RECORD_NOT_FOUND_ERROR_MESSAGE, fieldMapping.getKeyTypeTable(), fieldMapping.getKeyTypeSearchFieldName(), value));
        }
    };

    public static final String RECORD_NOT_FOUND_ERROR_MESSAGE =
            "Преобразование прервано по причине отсутствия записи в таблице '%s' по полю '%s' и его значению '%s'";
    private final String value;

    StrategyOfNotFoundEnum(String value) {
        this.value = value;
    }

    /**
     * Matches the stored string while ignoring case; null input gives an empty result rather than
     * an exception.
     */
    public static Optional<StrategyOfNotFoundEnum> fromString(String inpType) {
        return Objects.isNull(inpType)
                ? Optional.empty() : Arrays.stream(StrategyOfNotFoundEnum.values()).filter(t -> t.value.equalsIgnoreCase(inpType)).findAny();
    }

    public String getStringValue() {
        return this.value.toLowerCase();
    }

    public abstract Object setEmptyValue (IntegrationFieldMapping fieldMapping, Object value);
}
