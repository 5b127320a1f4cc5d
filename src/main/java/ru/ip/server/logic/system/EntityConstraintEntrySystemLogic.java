/*
 * Keeps the entries of an entity constraint in step with the database index built from that
 * constraint. Before each save, an entry must name both its entity type and its constraint, and it
 * takes over the entity type's workspace. After inserting an active entry, after an update that
 * flips the entry's active flag, and after a delete, the owning constraint is loaded by
 * entityConstraintId. Its index is then rebuilt through DDLEngine, provided the constraint itself
 * is active.
 */
package ru.ip.server.logic.system;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.FieldNameConstants;
import ru.ip.server.database.sql.DDLEngine;
import ru.ip.server.database.table.EntityConstraint;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.QueryUtils;

/**
 * Системная логика для таблицы EntityConstraintEntry
 */
@SystemTableName(name = "ENTITYCONSTRAINTENTRY")
public class EntityConstraintEntrySystemLogic implements SystemLogicInterface {
    public static final String FIELD_NAME = "fieldName";

    @Override
    public void beforeInsert(EntityDTO entityRecord) {
        beforeSaveEntityConstraintEntry(entityRecord);
    }

    @Override
    public void afterInsert(EntityDTO entityRecord) {
        // Only an active entry on an active constraint touches the index, and only this insert
        // path tells the user that the index was updated.
        if (entityRecord.isActive()) {
            EntityConstraint eConstraint = new EntityConstraint(entityRecord.getAsInteger("entityConstraintId"));
            if (eConstraint.isActive()) {
                DDLEngine.reCreateIndex(eConstraint);
                ContextUtils.addMessage("Индекс обновлен.");
            }
        }
    }

    @Override
    public void beforeUpdate(EntityDTO newRecord, EntityDTO oldRecord) {
        beforeSaveEntityConstraintEntry(newRecord);
    }

    @Override
    public void afterUpdate(EntityDTO newRecord, EntityDTO oldRecord) {
        // Edits to other fields, such as fieldName, leave the index as it is; only a change of
        // isActive leads to a rebuild.
        if (!CommonUtils.isSame(oldRecord.isActive(), newRecord.isActive())) {
            EntityConstraint eConstraint = new EntityConstraint(newRecord.getAsInteger("entityConstraintId"));
            if (eConstraint.isActive()) {
                DDLEngine.reCreateIndex(eConstraint);
            }
        }
    }

    @Override
    public void afterDelete(EntityDTO deletedEntityRecord) {
        // A delete rebuilds the index whenever the constraint is active, whether or not the
        // removed entry itself was active.
        EntityConstraint eConstraint = new EntityConstraint(deletedEntityRecord.getAsInteger("entityConstraintId"));
        if (eConstraint.isActive()) {
            DDLEngine.reCreateIndex(eConstraint);
        }
    }

    /**
     * Both ids are required; the workspace is then copied from the EntityType row with id
     * entityTypeId, replacing any workspaceId the entry already carried.
     */
    private void beforeSaveEntityConstraintEntry(EntityDTO entityConstraintEntry) {
        Integer entityTypeId = entityConstraintEntry.getAsInteger("entityTypeId");
        Integer entityConstraintId = entityConstraintEntry.getAsInteger("entityConstraintId");
        if (entityTypeId == null) {
            throw new ValidationException("EntityConstraintEntry entityTypeId can't be null");
        }
        if (entityConstraintId == null) {
            throw new ValidationException("EntityConstraintEntry entityConstraintId can't be null");
        }
        EntityDTO eType = QueryUtils.getRecordById(EntityNameConstants.ENTITYTYPE, entityTypeId);
        entityConstraintEntry.set(FieldNameConstants.WORKSPACE_ID, eType.getAsInteger(FieldNameConstants.WORKSPACE_ID));
    }


}
