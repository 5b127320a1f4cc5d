/*
 * Validates the scripting fields of an alert row through JavaCodeValidator before both insert and
 * update; the after-hooks are empty.
 */
package ru.ip.server.logic.system;

import ru.ip.server.entity.EntityDTO;
import ru.ip.server.javainterpreter.JavaCodeValidator;

@SystemTableName(name = "alert")
public class AlertSystemLogic implements SystemLogicInterface {
    @Override
    public void beforeInsert(EntityDTO entityDTO) {
        validateJavaCodeFields(entityDTO);
    }

    @Override
    public void afterInsert(EntityDTO entityDTO) {
    }

    @Override
    public void beforeUpdate(EntityDTO entityDTO, EntityDTO oldRecord) {
        // Update applies the same validation as insert, and the old record is not used.
        beforeInsert(entityDTO);
    }

    @Override
    public void afterUpdate(EntityDTO entityDTO, EntityDTO oldRecord) {
    }

    private void validateJavaCodeFields(EntityDTO entityDTO) {
        // The condition is checked against the row's table name and id, with a single record
        // parameter.
        JavaCodeValidator.validateCondition(entityDTO.getTableName(), entityDTO.getId(), entityDTO.getAsString("alertcondition"), "EntityDTO record");
        // The two time scripts are built with an Object result and an alertTime name, while
        // alertscript gets neither; all three take the record parameter.
        JavaCodeValidator.builtClassAndValidateScript(entityDTO, "firsttimecalculation", "Object", "alertTime", "EntityDTO record");
        JavaCodeValidator.builtClassAndValidateScript(entityDTO, "nexttimecalculation", "Object", "alertTime", "EntityDTO record");
        JavaCodeValidator.builtClassAndValidateScript(entityDTO, "alertscript", null, null, "EntityDTO record");
    }
}
