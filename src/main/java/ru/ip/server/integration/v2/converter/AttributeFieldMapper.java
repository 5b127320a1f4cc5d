/*
 * Copies one attribute value from an object element's parameters into the record field chosen by
 * getFieldName.
 */
package ru.ip.server.integration.v2.converter;

import ru.ip.server.entity.EntityDTO;
import ru.ip.server.integration.v2.elements.Element;
import ru.ip.server.integration.v2.mapping.IntegrationFieldMapping;

public class AttributeFieldMapper implements FieldMapper {
    // attribute values are read from the "$xml_params" parameter of the object element
    @Override
    public void mapFields(EntityDTO entityRecord, Element element, IntegrationFieldMapping fieldMapping) {
        // Each step gives an empty Optional when its part is absent (not an object element, no
        // such parameter, no named child, or a child that is not a plain value), and then the
        // field is left unset.
        element.getObjectElement()
                .flatMap(objectElement -> objectElement.getParams().stream().filter(e -> e.getName().equalsIgnoreCase("$xml_params")).findFirst())
                .flatMap(e -> e.getElementByName(fieldMapping.getIntegrationLinkFieldName()))
                .flatMap(Element::getValueElement).ifPresent(e -> entityRecord.set(getFieldName(fieldMapping), e.getValue()));
    }
}
