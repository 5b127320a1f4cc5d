package ru.ip.server.rest.v2.meta;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import ru.ip.server.access.EntityFieldAccess;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.database.table.single.EntityField;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.localization.LocalizationService;
import ru.ip.server.logic.fieldformat.FieldFormat;
import ru.ip.server.presentation.SearchField;
import ru.ip.server.report.DashboardField;
import ru.ip.server.rest.v2.meta.fieldformat.FieldFormatMetadata;
import ru.ip.server.utils.CommonUtils;

/**
 * Metadata of a table sent to clients: entity type, table and key field names, and the properties
 * of each field keyed by field name. Also builds the property maps of search fields and dashboard
 * parameter fields.
 */
public class RecordMetadata {

    /**
     * These four keys are read back by updateFieldAccessProperties, so they are shared constants
     * and not literals.
     */
    private static final String ENTITY_FIELD_ID = "entityFieldId";
    private static final String IS_VISIBLE = "isVisible";
    private static final String IS_READ_ONLY = "isReadOnly";
    private static final String IS_REQUIRED = "isRequired";

    private final Integer entityTypeId;
    private final String tableName;
    private final String keyFieldName;
    /**
     * HashMap keeps no field order, so clients cannot rely on the order of fields.
     */
    private final Map<String, Map<String, Object>> fields;

    /**
     * All fields of the entity. The key field is extKeyFieldName, or the entity's own key field when
     * that is empty.
     */
    public RecordMetadata(EntityDescription entityDescription, String extKeyFieldName) {
        this.entityTypeId = entityDescription.getEntityTypeId();
        this.tableName = entityDescription.getTableName();
        this.keyFieldName = CommonUtils.emptySub(extKeyFieldName, entityDescription.getKeyFieldName());
        this.fields = new HashMap<>();
        // Keyed by the names the entity's field list uses.
        entityDescription.getFieldList().forEach((fieldName, entityField) -> fields.put(fieldName, getFieldProperties(entityField)));
    }

    /**
     * Only the named fields plus the key field. Null names and names the entity does not have are
     * skipped.
     */
    public RecordMetadata(EntityDescription entityDescription, String extKeyFieldName, Collection<String> fieldNames) {
        this.entityTypeId = entityDescription.getEntityTypeId();
        this.tableName = entityDescription.getTableName();
        this.keyFieldName = CommonUtils.emptySub(extKeyFieldName, entityDescription.getKeyFieldName());
        this.fields = new HashMap<>();
        // The key field goes in first whether or not fieldNames names it. If fieldNames names it
        // again, put replaces it with equal properties. An extKeyFieldName the entity lacks is
        // skipped.
        addField(entityDescription, keyFieldName);
        if (fieldNames != null) {
            fieldNames.forEach(fieldName -> addField(entityDescription, fieldName));
        }
    }

    /**
     * Uses the given map itself, so changes made through getFields reach the caller's map.
     */
    public RecordMetadata(Integer entityTypeId, String tableName, String keyFieldName, Map<String, Map<String, Object>> fields) {
        this.entityTypeId = entityTypeId;
        this.tableName = tableName;
        this.keyFieldName = keyFieldName;
        this.fields = fields;
    }

    /**
     * Copy with its own field property maps, so they can be changed without touching the original.
     */
    public RecordMetadata(RecordMetadata recordMetadata) {
        this.entityTypeId = recordMetadata.entityTypeId;
        this.tableName = recordMetadata.tableName;
        this.keyFieldName = recordMetadata.keyFieldName;
        this.fields = new HashMap<>();
        // Copies one level deep. The property maps are new, but the values in them, such as the
        // fieldFormat metadata, are shared.
        recordMetadata.fields.forEach((fieldName, properties) -> fields.put(fieldName, new HashMap<>(properties)));
    }

    private void addField(EntityDescription entityDescription, String fieldName) {
        EntityField entityField = entityDescription.getEntityField(fieldName);
        if (entityField != null) {
            // Keyed by the entity field's own name, not by the name that was asked for.
            fields.put(entityField.getFieldName(), getFieldProperties(entityField));
        }
    }

    public Integer getEntityTypeId() {
        return entityTypeId;
    }

    public String getTableName() {
        return tableName;
    }

    public String getKeyFieldName() {
        return keyFieldName;
    }

    /**
     * Returns the live map, so callers change this metadata through it.
     */
    public Map<String, Map<String, Object>> getFields() {
        return fields;
    }

    /**
     * Applies the field access map of a workflow step to the entity fields: the step can hide a
     * field or make it read-only or required, on top of the field's own settings. Nothing changes
     * for a record without a step. The field maps are changed in place, so this is meant for a copy
     * owned by one response.
     */
    public void updateFieldAccessProperties(Integer workflowStepId) {
        if (workflowStepId == null) {
            return;
        }
        fields.values().forEach(properties -> {
            // Maps without an entityFieldId are left unchanged; the step access is looked up by
            // this id.
            Integer entityFieldId = (Integer) properties.get(ENTITY_FIELD_ID);
            if (entityFieldId == null) {
                return;
            }
            EntityFieldAccess fieldAccess = CacheManager.getInstance().getEntityFieldAccess(entityFieldId, workflowStepId);
            // A step can only narrow access. Visible needs both the field and the step to allow
            // it, while read-only and required hold if either sets them. A missing or non-Boolean
            // value counts as false. So a visible field on a hiding step becomes hidden, and a
            // read-only field stays read-only. Repeating a call with the same step changes
            // nothing, but a second step adds to the first.
            properties.put(IS_VISIBLE, Boolean.TRUE.equals(properties.get(IS_VISIBLE)) && !fieldAccess.isHidden());
            properties.put(IS_READ_ONLY, Boolean.TRUE.equals(properties.get(IS_READ_ONLY)) || fieldAccess.isReadOnly());
            properties.put(IS_REQUIRED, Boolean.TRUE.equals(properties.get(IS_REQUIRED)) || fieldAccess.isRequired());
        });
    }

    private static Map<String, Object> getFieldProperties(EntityField entityField) {
        Map<String, Object> properties = new HashMap<>();
        // The label is localised when the metadata is built, so it follows the current
        // localisation at that moment.
        properties.put("label", LocalizationService.getInstance().getLocalizedName(entityField));
        properties.put("isArray", entityField.isArray());
        // updateFieldAccessProperties finds the step access through this id.
        properties.put(ENTITY_FIELD_ID, entityField.getEntityFieldId());
        properties.put("isActive", entityField.isActive());
        properties.put(IS_VISIBLE, entityField.isVisible());
        properties.put(IS_READ_ONLY, entityField.isReadOnly());
        properties.put(IS_REQUIRED, entityField.isRequired());
        properties.put("isInList", entityField.isInList());
        properties.put("isWordWrapOn", entityField.isWordWrapOn());
        properties.put("defaultValue", entityField.getDefaultValue());
        properties.put("defaultGroup", entityField.getDefaultGroup());
        properties.put("tooltip", entityField.getTooltip());
        properties.put("fieldFormat", getFieldFormatMetadata(entityField.getFieldFormat()));
        return properties;
    }

    /**
     * Search field properties. The default value is calculated on each call.
     */
    public static Map<String, Object> getSearchFieldProperties(SearchField searchField) {
        Map<String, Object> properties = new HashMap<>();
        properties.put("label", LocalizationService.getInstance().getLocalizedName(searchField));
        properties.put("searchFieldId", searchField.getSearchFieldId());
        properties.put("fieldType", searchField.getFieldType());
        properties.put("isArray", searchField.isArray());
        properties.put("isActive", searchField.isActive());
        properties.put(IS_VISIBLE, searchField.isVisible());
        properties.put(IS_READ_ONLY, searchField.isReadOnly());
        properties.put(IS_REQUIRED, searchField.isRequired());
        properties.put("sortOrder", searchField.getSortOrder());
        properties.put("defaultValue", searchField.getDefaultValue());
        // Added only when the field has a format id; otherwise the map has no fieldFormat key at
        // all.
        if (searchField.getFieldFormatId() != null) {
            putFieldFormatProperties(properties, searchField.getFieldFormat());
        }
        return properties;
    }

    /**
     * Dashboard parameter field properties. The default value is calculated on each call.
     */
    public static Map<String, Object> getDashboardFieldProperties(DashboardField dashboardField) {
        Map<String, Object> properties = new HashMap<>();
        properties.put("label", LocalizationService.getInstance().getLocalizedName(dashboardField));
        properties.put("dashboardFieldId", dashboardField.getDashboardFieldId());
        properties.put("isArray", dashboardField.isArray());
        properties.put("isActive", dashboardField.isActive());
        properties.put(IS_VISIBLE, dashboardField.isVisible());
        // Dashboard fields carry no isReadOnly key.
        properties.put(IS_REQUIRED, dashboardField.isRequired());
        properties.put("defaultValue", dashboardField.getDefaultValue());
        if (dashboardField.getFieldFormatId() != null) {
            // The format is looked up in the cache by its id.
            putFieldFormatProperties(properties, CacheManager.getInstance().getFieldFormat(dashboardField.getFieldFormatId()));
        }
        return properties;
    }

    /**
     * Parameter fields carry the widget properties of their format flat in the field map, besides
     * the format metadata itself.
     */
    private static void putFieldFormatProperties(Map<String, Object> properties, FieldFormat fieldFormat) {
        properties.put("fieldFormat", getFieldFormatMetadata(fieldFormat));
        // Writes the widget properties of the format into the same map, next to fieldFormat.
        WidgetTypeFieldFormatMetaDataConstructor.construct(fieldFormat.getWidgetType(), properties, fieldFormat);
    }

    public static FieldFormatMetadata getFieldFormatMetadata(FieldFormat fieldFormat) {
        return FieldFormatMetadataFactory.getMetadata(fieldFormat);
    }
}
