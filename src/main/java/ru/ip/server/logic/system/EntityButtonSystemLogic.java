/*
 * Checks EntityButton records on insert and on update through one shared beforeSave step. The
 * button's entity type must exist, and that type's workspace is copied onto the button so both sit
 * in the same workspace. A ROW_LIST button whose condition mentions "record" is rejected. Any
 * other failure from condition validation only adds a warning and lets the save go on.
 */
package ru.ip.server.logic.system;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.FieldNameConstants;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.LocalizedValidationException;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.javainterpreter.JavaCodeValidator;
import ru.ip.server.logic.DisplayType;
import ru.ip.server.logic.message.MessageType;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.QueryUtils;

/**
 * Системная логика для таблицы EntityButton
 */
@SystemTableName(name = "ENTITYBUTTON")
public class EntityButtonSystemLogic implements SystemLogicInterface {
    public static final String BUTTON_ID_FIELD = "buttonId";
    public static final String ENTITY_TYPE_ID_FIELD = "entityTypeId";
    public static final String IF_CONDITION_FIELD = "ifCondition";
    public static final String DISPLAY_MODE_FIELD = "displayMode";

    @Override
    public void beforeInsert(EntityDTO entityRecord) {
        beforeSave(entityRecord);
    }

    @Override
    public void afterInsert(EntityDTO entityRecord) {

    }

    @Override
    public void beforeUpdate(EntityDTO newRecord, EntityDTO oldRecord) {
        beforeSave(newRecord);
    }

    @Override
    public void afterUpdate(EntityDTO newRecord, EntityDTO oldRecord) {

    }

    /**
     * Checks run in order: entityTypeId is required, the EntityType row must exist, and then
     * workspaceId is overwritten from that row. The ROW_LIST rule is a plain substring test, so a
     * condition such as "recordCount > 0" is rejected as well.
     */
    private void beforeSave(EntityDTO entityRecord) {
        Integer entityTypeId = entityRecord.getAsInteger(ENTITY_TYPE_ID_FIELD);
        if (entityTypeId == null) {
            throw new ValidationException("entityTypeId can't be null");
        }
        EntityDTO eType = QueryUtils.select()
                .from(EntityNameConstants.ENTITYTYPE)
                .whereId(entityTypeId)
                .getRecord();
        if (CommonUtils.isEmpty(eType)) {
            throw new ValidationException("EntityType with id=" + entityTypeId + " not found");
        }
        entityRecord.set(FieldNameConstants.WORKSPACE_ID, eType.getAsInteger(FieldNameConstants.WORKSPACE_ID));
        // ROW_LIST buttons may not use "record" in the condition; a null condition is
        // accepted here.
        if (DisplayType.fromString(entityRecord.getAsString(DISPLAY_MODE_FIELD)).equals(DisplayType.ROW_LIST)
                && entityRecord.getAsString(IF_CONDITION_FIELD) != null
                && entityRecord.getAsString(IF_CONDITION_FIELD).contains("record")) {
            throw new LocalizedValidationException("EntityButtonSystemLogic.validationRowListRecordMessage", DisplayType.ROW_LIST);
        }
        // Every exception from condition validation is caught and reduced to a WARNING that names
        // the button id, so a bad condition never blocks the save; only the ROW_LIST rule above
        // can reject it.
        try {
            JavaCodeValidator.validateCondition(entityRecord.getTableName(), entityRecord.getId(),
                    entityRecord.getAsString(IF_CONDITION_FIELD), "EntityDTO record");
        } catch (Exception e) {
            ContextUtils.addMessage("EntityButton  " + entityRecord.getId() + " содержит ошибку в условии (см сообщения).", MessageType.WARNING);
        }
    }
}
