/*
 * Fills one record field by resolving a source value through a key table: the value named by the
 * mapping is found in the element tree, used as the search key in the mapping's key table, and a
 * field of the matched row is copied into the record.
 */
package ru.ip.server.integration.v2.converter;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;

import ru.ip.server.database.sql.QueryBuilderHelper;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.integration.v2.elements.Element;
import ru.ip.server.integration.v2.elements.ValueElement;
import ru.ip.server.integration.v2.mapping.IntegrationFieldMapping;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.QueryUtils;

public class KeyFieldMapper implements FieldMapper {

    public static final String NO_SUCH_VALUE_ELEMENT_VALIDATION_MESSAGE = "Среди элементов данных '%s', нет элемента хранящего значение для справочника преобразования на поле '%s'";

    @Override
    public void mapFields(EntityDTO entityRecord, Element element, IntegrationFieldMapping fieldMapping) {
        // When no element carries the link name, the method returns and leaves the record
        // unchanged.
        Optional<Element> valueElement = element.getElementByName(fieldMapping.getIntegrationLinkFieldName());
        if (valueElement.isPresent()) {
            // A match that is an object or list node has no scalar value, so it is reported as a
            // validation error naming the link field and the mapping.
            ValueElement value = valueElement.get().getValueElement().orElseThrow(() -> new ValidationException(String.format(
                    NO_SUCH_VALUE_ELEMENT_VALIDATION_MESSAGE, fieldMapping.getIntegrationLinkFieldName(), fieldMapping.getShortName()
            )));

            Map<String, Object> fields = Collections.singletonMap(fieldMapping.getKeyTypeSearchFieldName(), value.getValue());

            // Example: search field code, source value RUB, key table currency and value field id
            // put the id of the currency row whose code is RUB into the target field.
            EntityDTO keyEntityRecord = QueryUtils.select().from(fieldMapping.getKeyTypeTable()).where(
                    QueryBuilderHelper.getQuery(new EntityDTO(fieldMapping.getKeyTypeTable(), fields), Collections.singletonList(fieldMapping.getKeyTypeSearchFieldName()))
            ).getRecord();

            if (Boolean.TRUE.equals(CommonUtils.isEmpty(keyEntityRecord))) {
                // No row found: the mapping's not-found strategy decides what to write, given the
                // mapping and the raw source value.
                entityRecord.set(getFieldName(fieldMapping), fieldMapping.getStrategyOfNotFound().setEmptyValue(fieldMapping, value.getValue()));
            } else {
                entityRecord.set(getFieldName(fieldMapping), keyEntityRecord.get(fieldMapping.getKeyTypeValueFieldName()));
            }
        }
    }

}
