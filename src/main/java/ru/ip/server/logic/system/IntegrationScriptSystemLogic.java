/*
 * After every insert or update of an IntegrationScript row, validates the row's launchCondition as
 * a Java condition in which the row is visible as record.
 */
package ru.ip.server.logic.system;

import ru.ip.server.entity.EntityDTO;
import ru.ip.server.javainterpreter.JavaCodeValidator;

@SystemTableName(name = "IntegrationScript")
public class IntegrationScriptSystemLogic implements SystemLogicInterface {

    @Override
    public void beforeInsert(EntityDTO entityDTO) {

    }

    @Override
    public void afterInsert(EntityDTO record) {
        validateJavaCodeFields(record);
    }

    @Override
    public void beforeUpdate(EntityDTO entityDTO, EntityDTO oldRecord) {

    }

    @Override
    public void afterUpdate(EntityDTO record, EntityDTO oldRecord) {
        // Updates reuse afterInsert, so inserts and updates check the same field in the same way.
        afterInsert(record);
    }

    private void validateJavaCodeFields(EntityDTO record) {
        // The row is identified to the validator by its id, together with the table name.
        JavaCodeValidator.validateCondition(
                record.getTableName(),
                record.getId(),
                record.getAsString("launchCondition"),
                EntityDTO.class.getSimpleName() + " record");
    }
}
