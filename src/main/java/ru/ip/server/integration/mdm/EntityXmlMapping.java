/*
 * Maps one entity table to an external XML entity: names and namespace come from an
 * entityxmlmapping row, and its fields come from entityxmlmappingfield. Both constructors and the
 * static finders end in setContents. That method reads the header row and then loads the fields in
 * sortorder into a LinkedHashMap keyed by system-case name. Fields are looked up by internal name
 * through the map, or by external name through a case-insensitive scan. Missing rows raise
 * ServerException rather than yielding null.
 */
package ru.ip.server.integration.mdm;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.QueryUtils;

public class EntityXmlMapping {

    private Integer entityXMLMappingId;

    private String tableName;
    private String extEntityName;

    private String extXmlNs;
    private String listItemExtName;

    /**
     * Initialised at declaration so setContents can fill it during construction; it is not cleared
     * before filling.
     */
    private Map<String, EntityXmlMappingField> integrationFields = new LinkedHashMap<>();

    /**
     * Only the table's base mapping (is_base_mapping=1) is used.
     */
    public EntityXmlMapping(String tableName) {
        EntityDTO entityXMLMapping = QueryUtils.select()
                .from("entityxmlmapping")
                .where("entitytype_name=:_tbl_name and is_base_mapping=1")
                .bind("_tbl_name", tableName)
                .getRecord();
        if (CommonUtils.isEmpty(entityXMLMapping))
            throw new ServerException("entityxmlmapping not found for " + tableName);
        setContents(entityXMLMapping);
    }

    public EntityXmlMapping(EntityDTO entityXMLMapping) {
        setContents(entityXMLMapping);
    }

    private void setContents(EntityDTO entityXMLMapping) {
        if (CommonUtils.isEmpty(entityXMLMapping))
            throw new ServerException("entityXMLMapping is NULL");
        this.entityXMLMappingId = entityXMLMapping.getKeyValue();
        this.tableName = entityXMLMapping.getAsString("entitytype_name");
        this.extEntityName = entityXMLMapping.getAsString("outercatalogid");
        this.extXmlNs = entityXMLMapping.getAsString("xmlns");
        this.listItemExtName = entityXMLMapping.getAsString("listitemextname");

        // Fields are read in sortorder, which becomes the map's iteration order and so the order
        // of scans and reconciliation names.
        List<EntityDTO> integrationFieldList = QueryUtils.select()
                .from("entityxmlmappingfield")
                .where("x_m_l_conf=" + entityXMLMappingId)
                .orderBy("sortorder")
                .getRecordList();
        integrationFieldList.forEach(integrationFieldDTO -> {
            EntityXmlMappingField entityXMLMappingField = new EntityXmlMappingField(integrationFieldDTO);
            // The key is the system-case entity field name, or the external property name when
            // emptySub finds the entity name empty. A field with no entityfield_name and
            // property_name 'Code' is keyed by toSystemCase('Code'). A later field with the same
            // key replaces the earlier one.
            this.integrationFields.put(CommonUtils.toSystemCase(CommonUtils.emptySub(entityXMLMappingField.getFieldName(), entityXMLMappingField.getExtFieldName())), entityXMLMappingField);
        });

    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getExtEntityName() {
        return extEntityName;
    }

    public void setExtEntityName(String extEntityName) {
        this.extEntityName = extEntityName;
    }

    public String getExtXmlNs() {
        return extXmlNs;
    }

    public void setExtXmlNs(String extXmlNs) {
        this.extXmlNs = extXmlNs;
    }

    public String getListItemExtName() {
        return listItemExtName;
    }

    public Map<String, EntityXmlMappingField> getIntegrationFields() {
        return integrationFields;
    }

    /**
     * The replacement map must use system-case keys, since getIntegrationField normalises only its
     * argument.
     */
    public void setIntegrationFields(Map<String, EntityXmlMappingField> integrationFields) {
        this.integrationFields = integrationFields;
    }

    public EntityXmlMappingField getIntegrationField(String fieldName) {
        // Fields without an entity name are keyed by their external name, so they can be found
        // here by that name.
        return integrationFields.get(CommonUtils.toSystemCase(fieldName));
    }

    /**
     * Returns the first field in sortorder whose external name equals the argument ignoring case;
     * null input or no match gives null.
     */
    public EntityXmlMappingField getIntegrationFieldByExtName(String extFieldName) {
        if(extFieldName == null)
            return null;
        for (EntityXmlMappingField eField : integrationFields.values()) {
            if (extFieldName.equalsIgnoreCase(eField.getExtFieldName())) {
                return eField;
            }
        }
        return null;
    }

    public List<String> getReconciliationFieldNames() {
        // Each key field contributes its entity field name, or its external name when the entity
        // name is null.
        List<String> fieldNames = integrationFields.values().stream()
                .filter(EntityXmlMappingField::isKeyField)
                .map(field -> (String) CommonUtils.nullSub(field.getFieldName(), field.getExtFieldName()))
                .collect(Collectors.toList());
        // An empty result raises ServerException instead of being returned.
        if (CommonUtils.isEmpty(fieldNames))
            throw new ServerException("Поля реконсиляции не определены для меппинга " + extEntityName);
        return fieldNames;
    }

    @Override
    public String toString() {
        return "EntityXMLMapping [entityXMLMappingId=" + entityXMLMappingId + ", tableName=" + tableName
                + ", extEntityName=" + extEntityName + ", extXmlNs=" + extXmlNs + ", integrationFields=\n"
                + StringUtils.join(integrationFields.entrySet(), "\n") + "]";
    }

    /**
     * Same query as the String constructor, but with a conversion-specific error message.
     */
    public static EntityXmlMapping getByTableName(String tableName) {
        EntityDTO integrationConf = QueryUtils.select()
                .from("entityxmlmapping")
                .where("entitytype_name=:_tbl_name and is_base_mapping=1")
                .bind("_tbl_name", tableName)
                .getRecord();
        if (CommonUtils.isEmpty(integrationConf))
            throw new ServerException("Настройки конвертации EntityDTO -> xml не найдены для entitytype_name=" + tableName);
        return new EntityXmlMapping(integrationConf);
    }

    /**
     * Unlike getByTableName, this does not restrict to base mappings; with several matching rows,
     * the choice is left to getRecord.
     */
    public static EntityXmlMapping getByExtEntityName(String extEntityName) {
        EntityDTO integrationConf = QueryUtils.select()
                .from("entityxmlmapping")
                .where("outercatalogid=:_ext_name")
                .bind("_ext_name", extEntityName)
                .getRecord();
        if (CommonUtils.isEmpty(integrationConf))
            throw new ServerException("Настройки конвертации xml -> EntityDTO не найдены для outercatalogid=" + extEntityName);
        return new EntityXmlMapping(integrationConf);
    }

    /**
     * Looks up by displayname, also without the base-mapping filter.
     */
    public static EntityXmlMapping getByDisplayEntityName(String displayEntityName) {
        EntityDTO integrationConf = QueryUtils.select()
                .from("entityxmlmapping")
                .where("displayname=:_display_name")
                .bind("_display_name", displayEntityName)
                .getRecord();
        if (CommonUtils.isEmpty(integrationConf))
            throw new ServerException("Настройки конвертации xml -> EntityDTO не найдены для displayname=" + displayEntityName);
        return new EntityXmlMapping(integrationConf);
    }
}
