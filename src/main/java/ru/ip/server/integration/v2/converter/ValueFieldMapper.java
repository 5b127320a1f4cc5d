package ru.ip.server.integration.v2.converter;

import ru.ip.server.entity.EntityDTO;
import ru.ip.server.integration.v2.elements.Element;
import ru.ip.server.integration.v2.mapping.IntegrationFieldMapping;

/**
 * Copies the plain value of the linked element into the field as it is.
 */
public class ValueFieldMapper implements FieldMapper {
    /**
     * The target is the field named by getFieldName for this mapping. The element's value is
     * written without any conversion.
     */
    @Override
    public void mapFields(EntityDTO entityRecord, Element element, IntegrationFieldMapping fieldMapping) {
        // An absent element, or one that holds no plain value, leaves the field unset.
        element.getElementByName(fieldMapping.getIntegrationLinkFieldName())
                .flatMap(Element::getValueElement)
                .ifPresent(valueElement -> entityRecord.set(getFieldName(fieldMapping), valueElement.getValue()));
    }
}
