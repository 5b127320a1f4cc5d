/*
 * Runs a check on entityreconciliation records before inserts and updates, sending their
 * ifcondition code to JavaCodeValidator; both after hooks are empty.
 */
package ru.ip.server.logic.system;

import ru.ip.server.entity.EntityDTO;
import ru.ip.server.javainterpreter.JavaCodeValidator;

@SystemTableName(name = "entityreconciliation")
public class EntityReconciliationSystemLogic implements SystemLogicInterface {

	@Override
    public void beforeInsert(EntityDTO entityDTO) {
        validateJavaCodeFields(entityDTO);
    }

    @Override
    public void afterInsert(EntityDTO entityDTO) {
      
    }

    @Override
    public void beforeUpdate(EntityDTO entityDTO, EntityDTO oldRecord) {
        // Updates delegate to the insert check, so only the new record's condition is validated.
        beforeInsert(entityDTO);
    }

    @Override
    public void afterUpdate(EntityDTO entityDTO, EntityDTO oldRecord) {

    }

    private void validateJavaCodeFields(EntityDTO entityDTO) {
    	// Unlike the notification logic, this passes a parameter string that names a single
    	// record.
    	JavaCodeValidator.validateCondition(entityDTO.getTableName(), 
    			entityDTO.getId(), entityDTO.getAsString("ifcondition"), "EntityDTO record");
    }
}
