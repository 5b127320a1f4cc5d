/*
 * Before each insert or update of a wizard transition, rejects a transition whose source and
 * target steps are the same. It then validates the Java conditions stored in its donotshow and
 * is_transition_possibility fields.
 */
package ru.ip.server.logic.system;

import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.javainterpreter.JavaCodeValidator;

@SystemTableName(name = "wizard_transition")
public class WizardTransitionSystemLogic implements SystemLogicInterface {

    @Override
    public void beforeInsert(EntityDTO entityDTO) {
        // The step-equality check runs before the Java validation, so a self-loop is rejected
        // without validating either condition.
        checkIfStepsTheSame(entityDTO);
        validateJavaCodeFields(entityDTO);
    }

    @Override
    public void afterInsert(EntityDTO entityDTO) {

    }

    @Override
    public void beforeUpdate(EntityDTO entityDTO, EntityDTO oldRecord) {
        beforeInsert(entityDTO);
    }

    @Override
    public void afterUpdate(EntityDTO entityDTO, EntityDTO oldRecord) {

    }

    private void validateJavaCodeFields(EntityDTO entityDTO) {
        validateCondition(entityDTO, "donotshow");
        validateCondition(entityDTO, "is_transition_possibility");
    }

    private void validateCondition(EntityDTO entityDTO, String fieldConditionName) {
        // Each condition is validated with the record's table name and id and a single EntityDTO
        // record parameter.
        JavaCodeValidator.validateCondition(entityDTO.getTableName(), entityDTO.getId(), entityDTO.getAsString(fieldConditionName),"EntityDTO record");
    }
    private void checkIfStepsTheSame(EntityDTO entityDTO) {
        // Compares the two step ids as Integer objects by value. For example, from 5 to 5 is
        // rejected, while from 5 to 6 passes.
        if (entityDTO.getAsInteger("from_step_id").equals(entityDTO.getAsInteger("to_step_id"))) {
            throw new ValidationException("Шаги перехода from и to не могут быть одним и тем же шагом.");
        }
    }

}
