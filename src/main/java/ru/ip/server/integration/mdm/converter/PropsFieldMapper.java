/*
 * Stores an XML attribute of the current element. From an external name such as "Node.Prop*code",
 * the part after '*' in the last dot segment names the attribute, here code. An absent or empty
 * attribute becomes null.
 */
package ru.ip.server.integration.mdm.converter;

import org.w3c.dom.Element;

import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.integration.mdm.EntityXmlMappingField;
import ru.ip.server.integration.mdm.XmlPropertyHelper;

/**
 * Маппер для полей записи типа Props
 *
 */
public class PropsFieldMapper implements FieldMapper {
    @Override
	public void mapFields(EntityDTO record, Element element, EntityXmlMappingField field, EntityDescription eDescription) {
		record.set(
            field.getFieldName(), 
            XmlPropertyHelper.getAttributeValue(
                element, 
                field.getExtFieldName()
                ));
	}
}
