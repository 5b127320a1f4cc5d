/*
 * Holds one entityxmlmappingfield row. The internal field name is normalised to system case when
 * read, the external property name and type are kept as stored, and a flag marks whether the field
 * is a reconciliation key.
 */
package ru.ip.server.integration.mdm;

import ru.ip.server.entity.EntityDTO;
import ru.ip.server.utils.CommonUtils;

public class EntityXmlMappingField {

    private final String fieldName;
    private final String extFieldName;
    private final String extFieldType;
    private final Boolean isKeyField;

    public EntityXmlMappingField(EntityDTO integrationField) {
        this.fieldName = CommonUtils.toSystemCase(integrationField.getAsString("entityfield_name"));
        this.extFieldName = integrationField.getAsString("property_name");
        this.extFieldType = integrationField.getAsString("property_type");
        // A missing iskeyfield reads as false, so isKeyField() returns non-null and the key-field
        // filter in EntityXmlMapping can unbox it directly.
        this.isKeyField = integrationField.getAsBooleanNullSub("iskeyfield", false);
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getExtFieldName() {
        return extFieldName;
    }

    public String getExtFieldType() {
        return extFieldType;
    }

    public Boolean isKeyField() {
        return isKeyField;
    }

    @Override
    public String toString() {
        return "EntityXmlMappingField{" +
                "fieldName='" + fieldName + '\'' +
                ", extFieldName='" + extFieldName + '\'' +
                ", extFieldType='" + extFieldType + '\'' +
                ", isKeyField=" + isKeyField +
                '}';
    }
}
