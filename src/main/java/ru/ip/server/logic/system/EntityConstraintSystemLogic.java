/*
 * Manages EntityConstraint records and the database index behind each active constraint. Before
 * every save, the entity type must exist and its workspace is copied onto the constraint; a
 * constraint with no key value or no entry fields is forced inactive. After an update that changes
 * the constraint type or the active flag, the index is recreated if the constraint is active and
 * dropped if it is not. A deleted constraint always has its index dropped, and a user message
 * follows each creation and each drop.
 */
package ru.ip.server.logic.system;

import java.util.Objects;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.FieldNameConstants;
import ru.ip.server.database.sql.DDLEngine;
import ru.ip.server.database.table.ConstraintType;
import ru.ip.server.database.table.EntityConstraint;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.localization.LocalizationService;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.EntityConstraintUtils;
import ru.ip.server.utils.QueryUtils;

/**
 * Системная логика для таблицы EntityConstraint
 */
@SystemTableName(name = "ENTITYCONSTRAINT")
public class EntityConstraintSystemLogic implements SystemLogicInterface {

    /**
     * Localization key of the message added after an index has been dropped.
     */
    public static final String LOCALIZED_SYSTEM_MESSAGE_DELETE_INDEX = "EntityConstraintSystemLogic.deletedIndex";

    @Override
    public void beforeInsert(EntityDTO entityRecord) {
        baseSaveLogic(entityRecord);
    }

    @Override
    public void afterInsert(EntityDTO entityRecord) {
    }

    @Override
    public void beforeUpdate(EntityDTO newRecord, EntityDTO oldRecord) {
        baseSaveLogic(newRecord);
        // This check runs after baseSaveLogic, so a constraint that baseSaveLogic has just forced
        // inactive does not count as activated; only a real switch from inactive to active must
        // list at least one constraint field.
        if (newRecord.isActive() && !oldRecord.isActive()) {
            EntityConstraint entityConstraint = new EntityConstraint(newRecord);
            if (CommonUtils.isEmpty(entityConstraint.getFieldNames())) {
                throw new ValidationException("Please provide at least one constraint field");
            }
            if (ConstraintType.UNIQUE.equals(entityConstraint.getConstraintType())) {
            }
        }
    }

    @Override
    public void afterUpdate(EntityDTO newRecord, EntityDTO oldRecord) {
        // CONSTRAINTTYPE is compared as text, so a type change rebuilds or drops the index even
        // when isActive stays the same; which of the two happens depends only on the new active
        // flag.
        if (!CommonUtils.isSame(oldRecord.getAsString("CONSTRAINTTYPE"), newRecord.getAsString("CONSTRAINTTYPE"))
                || !Objects.equals(oldRecord.isActive(), newRecord.isActive())) {
            EntityConstraint eConstraint = new EntityConstraint(newRecord);
            if (eConstraint.isActive()) {
                DDLEngine.reCreateIndex(eConstraint);
                ContextUtils.addMessage("Индекс создан/обновлен.");
            } else {
                deleteIndexFromDB(eConstraint);
            }
        }
    }

    @Override
    public void afterDelete(EntityDTO deletedEntityRecord) {
        EntityConstraint eConstraint = new EntityConstraint(deletedEntityRecord);
        deleteIndexFromDB(eConstraint);
    }

    private void deleteIndexFromDB(EntityConstraint eConstraint) {
        DDLEngine.dropIndex(eConstraint);
        String localizedSystemMessage = LocalizationService.getInstance().getLocalizedSystemMessage(LOCALIZED_SYSTEM_MESSAGE_DELETE_INDEX);
        ContextUtils.addMessage(localizedSystemMessage);
    }

    /**
     * Failures here throw IllegalArgumentException rather than ValidationException.
     * EntityConstraintUtils.hasFields is asked with the constraint's key value, and when there is
     * no key value or it reports no fields, isActive is set to false whatever the caller sent.
     */
    private void baseSaveLogic(EntityDTO eConstraint) {
        Integer entityTypeId = eConstraint.getAsInteger("entityTypeId");
        if (entityTypeId == null) {
            throw new IllegalArgumentException("entityTypeId can't be null");
        }
        EntityDTO eType = QueryUtils.getRecordById(EntityNameConstants.ENTITYTYPE, entityTypeId);
        if (CommonUtils.isEmpty(eType)) {
            throw new IllegalArgumentException("EntityType with id=" + entityTypeId + " not found");
        }
        eConstraint.set(FieldNameConstants.WORKSPACE_ID, eType.getAsInteger(FieldNameConstants.WORKSPACE_ID));
        if (eConstraint.getKeyValue() == null || !EntityConstraintUtils.hasFields(eConstraint.getKeyValue())) {
            eConstraint.set("isActive", false);
        }
    }
}
