/*
 * Runs a check on entitynotification records before they are inserted or updated. The check sends
 * the record's ifcondition code to JavaCodeValidator. The after-insert and after-update hooks do
 * nothing.
 */
package ru.ip.server.logic.system;

import ru.ip.server.entity.EntityDTO;
import ru.ip.server.javainterpreter.JavaCodeValidator;

@SystemTableName(name = "entitynotification")
public class EntityNotificationSystemLogic implements SystemLogicInterface {

    @Override
    public void beforeInsert(EntityDTO entityRecord) {
        validateJavaCodeFields(entityRecord);
    }

    @Override
    public void afterInsert(EntityDTO record) {

    }

    @Override
    public void beforeUpdate(EntityDTO record, EntityDTO oldrecord) {
        // Updates reuse the insert check on the new record only; the old record is never examined.
        beforeInsert(record);
    }

    @Override
    public void afterUpdate(EntityDTO record, EntityDTO oldrecord) {

    }

    private void validateJavaCodeFields(EntityDTO entityRecord) {

        // The table name and id go along with the condition text and a parameter string that names
        // both a new and an old record.
        JavaCodeValidator.validateCondition(entityRecord.getTableName(),
                entityRecord.getId(), entityRecord.getAsString("ifcondition"), "EntityDTO record, EntityDTO oldrecord");
    }
}
