/*
 * Contract for one conversion step: write into the record the value or values derived from the XML
 * element for one mapped field.
 */
package ru.ip.server.integration.mdm.converter;

import org.w3c.dom.Element;

import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.integration.mdm.EntityXmlMappingField;

/**
 * Интерфейс сопоставления полей для дочерних контейнеров
 *
 */
public interface FieldMapper {
    public void mapFields(EntityDTO record, Element element, EntityXmlMappingField field, EntityDescription eDescription);
}
