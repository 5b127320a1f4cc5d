/*
 * Checks EntityFieldMapping records, which pair a source and a destination entity type with field
 * names and a mapping calculation script. Before a save, onInit defaults to true and both entity
 * types must exist. Their workspaces must match unless the source is in the system workspace, and
 * the mapping then takes the destination's workspace. The mapping calculation script is validated
 * afterwards by JavaCodeValidator.
 */
package ru.ip.server.logic.system;

import ru.ip.server.Constants;
import ru.ip.server.EntityNameConstants;
import ru.ip.server.FieldNameConstants;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.LocalizedValidationException;
import ru.ip.server.javainterpreter.JavaCodeValidator;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.QueryUtils;

/**
 * Системная логика для таблицы EntityFieldMapping
 */
@SystemTableName(name = "entityfieldmapping")
public class EntityFieldMappingSystemLogic implements SystemLogicInterface {
    public static final String SOURCE_ENTITY_TYPE_ID = "sourceEntityTypeId";
    public static final String DESTINATION_ENTITY_TYPE_ID = "destinationEntityTypeId";
    public static final String SOURCE_FIELD_NAME = "sourceFieldName";
    public static final String DESTINATION_FIELD_NAME = "destinationFieldName";
    public static final String ON_INIT_FIELD = "onInit";
    public static final String ON_UPDATE_FIELD = "onUpdate";
    public static final String MAPPING_CALCULATION_FIELD = "mappingCalculation";

    @Override
    public void beforeInsert(EntityDTO entityRecord) {
        beforeSave(entityRecord);
        validateJavaCodeFields(entityRecord);
    }

    @Override
    public void afterInsert(EntityDTO entityRecord) {

    }

    @Override
    public void beforeUpdate(EntityDTO newRecord, EntityDTO oldRecord) {
        // beforeInsert runs beforeSave again and adds the script check, so an update gets the same
        // checks as an insert; the repeated beforeSave writes the same values a second time.
        beforeSave(newRecord);
        beforeInsert(newRecord);
    }

    @Override
    public void afterUpdate(EntityDTO newRecord, EntityDTO oldRecord) {

    }

    private void validateJavaCodeFields(EntityDTO entityRecord) {
        // The script in mappingCalculation is checked with the parameters EntityDTO destination
        // and EntityDTO source, which are the names it can use.
        JavaCodeValidator.builtClassAndValidateScript(entityRecord, MAPPING_CALCULATION_FIELD, null,
                null, "EntityDTO destination, EntityDTO source");
    }

    private void beforeSave(EntityDTO entityFieldMapping) {
        // Only an empty onInit is set to true; a value that is already present is kept.
        entityFieldMapping.setIfEmpty(ON_INIT_FIELD, true);
        EntityDTO srcEntityType = QueryUtils.getRecordById(EntityNameConstants.ENTITYTYPE, entityFieldMapping.getAsInteger(SOURCE_ENTITY_TYPE_ID));
        if (CommonUtils.isEmpty(srcEntityType)) {
          throw new LocalizedValidationException("EntityType.not_found_by_id", entityFieldMapping.getAsInteger(SOURCE_ENTITY_TYPE_ID));
        }
        EntityDTO dstEntityType = QueryUtils.getRecordById(EntityNameConstants.ENTITYTYPE, entityFieldMapping.getAsInteger(DESTINATION_ENTITY_TYPE_ID));
        if (CommonUtils.isEmpty(dstEntityType)) {
            throw new LocalizedValidationException("EntityType.not_found_by_id", entityFieldMapping.getAsInteger(DESTINATION_ENTITY_TYPE_ID));
        }
        Integer srcWorkspaceId = srcEntityType.getAsInteger(FieldNameConstants.WORKSPACE_ID);
        Integer dstWorkspaceId = dstEntityType.getAsInteger(FieldNameConstants.WORKSPACE_ID);
        // For example, source workspace 5 with destination 5 passes, a system-workspace source
        // with destination 5 passes, and source 5 with destination 7 fails.
        if (!CommonUtils.isSame(srcWorkspaceId, dstWorkspaceId) && !CommonUtils.isSame(srcWorkspaceId, Constants.SYSTEM_WORKSPACE_ID)) {
            throw new LocalizedValidationException("EntityFieldMappingSystemLogic.beforeSave.workspace_mismatch");
        }
        // The stored workspace is always the destination's, so a mapping whose source lives in the
        // system workspace still belongs to the destination workspace.
        entityFieldMapping.set(FieldNameConstants.WORKSPACE_ID, dstWorkspaceId);
    }
}
