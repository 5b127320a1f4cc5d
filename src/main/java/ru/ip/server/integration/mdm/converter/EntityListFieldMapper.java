/*
 * Turns repeated child elements into a list of records and stores it on the parent record. The
 * field's external name chooses both the child mapping and the key the list is stored under.
 */
package ru.ip.server.integration.mdm.converter;

import java.util.List;

import org.w3c.dom.Element;

import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.integration.mdm.EntityXmlMapping;
import ru.ip.server.integration.mdm.EntityXmlMappingField;
import ru.ip.server.integration.mdm.XmlConverter;

/**
 * Маппер для полей записи типа EntityList
 *
 */
public class EntityListFieldMapper implements FieldMapper {
    @Override
	public void mapFields(EntityDTO record, Element element, EntityXmlMappingField field, EntityDescription eDescription) {
        // A '#' splits the external name into a mapping display name and a tag name, so
        // "Address#Addr" reads Addr tags with the Address mapping and stores the list under field
        // name + "_list". Without '#', the name is both the mapping's external entity name and the
        // tag, and the list is stored under the external name, not the field name.
        if (field.getExtFieldName().contains("#")) {
            String[] dictionaryToTagList = field.getExtFieldName().split("#");
            EntityXmlMapping dependConf = EntityXmlMapping.getByDisplayEntityName(dictionaryToTagList[0]);
            List<EntityDTO> dependEntityList = XmlConverter.getEntityListByTagName(
                element, 
                dictionaryToTagList[1], 
                dependConf
                );
            record.set(field.getFieldName() + "_list", dependEntityList);
        } else {
            EntityXmlMapping dependConf = EntityXmlMapping.getByExtEntityName(field.getExtFieldName());
            List<EntityDTO> dependEntityList = XmlConverter.getEntityListByTagName(
                element, 
                field.getExtFieldName(), 
                dependConf
                );
            record.set(field.getExtFieldName(), dependEntityList);
        }
	}
}
