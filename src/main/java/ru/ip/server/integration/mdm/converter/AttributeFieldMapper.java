/*
 * Copies one value into the record. The field's external name selects the value from the XML
 * element through XmlConverter, and the result is stored under the field's internal name.
 */
package ru.ip.server.integration.mdm.converter;

import org.w3c.dom.Element;

import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.integration.mdm.EntityXmlMappingField;
import ru.ip.server.integration.mdm.XmlConverter;

/**
 * Маппер для полей записи типа Attribute
 *
 */
public class AttributeFieldMapper implements FieldMapper {
    @Override
	public void mapFields(EntityDTO record, Element element, EntityXmlMappingField field, EntityDescription eDescription) {
		record.set(
            field.getFieldName(), 
            XmlConverter.getElementValue(element, field.getExtFieldName()));
	}
}
