/*
 * Parses a date from the child element named by the mapping's link field, using the mapping's date
 * mask as a SimpleDateFormat pattern, and stores the resulting Date under the name from
 * getFieldName.
 */
package ru.ip.server.integration.v2.converter;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;
import ru.ip.server.integration.v2.elements.Element;
import ru.ip.server.integration.v2.mapping.IntegrationFieldMapping;
import ru.ip.server.utils.CastUtils;

public class DateMaskFieldMapper implements FieldMapper {
    private static final String NOT_VALUE_ELEMENT_ERROR_MESSAGE =
            "Элемент данных '%s' не является элементом, хранящим только значение. Содержимое элемента [%s].";

    private static final String DATA_MASk_PARSE_ERROR_MESSAGE =
            "Не удалось преобразовать маску времени в дату. Из значения '%s'";

    @Override
    public void mapFields(EntityDTO entityRecord, Element element, IntegrationFieldMapping fieldMapping) {
        // With no child of that name, the field stays unset; a child that is not a value element
        // throws ServerException quoting the element's data.
        element.getElementByName(fieldMapping.getIntegrationLinkFieldName()).ifPresent(valueElement ->
        {
            try {
                // A new SimpleDateFormat is built on each call, and parse reads from the start of
                // the text, so characters left after a match are ignored and only text that cannot
                // be matched at the start fails.
                entityRecord.set(getFieldName(fieldMapping), new SimpleDateFormat(fieldMapping.getDateMask())
                        .parse(CastUtils.getStringValue(valueElement.getValueElement()
                                .orElseThrow(() -> new ServerException(String.format(NOT_VALUE_ELEMENT_ERROR_MESSAGE,
                                        fieldMapping.getIntegrationLinkFieldName(), valueElement.getData()))).getValue())));
            } catch (ParseException e) {
                // Unparseable text is rethrown as ServerException quoting the value, or quoting an
                // empty string when the child is not a value element.
                throw new ServerException(String.format(DATA_MASk_PARSE_ERROR_MESSAGE, valueElement.getValueElement()
                        .map(m -> CastUtils.getStringValue(m.getValue())).orElse("")));
            }
        });
    }
}
