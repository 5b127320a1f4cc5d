/*
 * Before each insert or update of a wizard step, compiles and validates the Java code held in its
 * automatic_step_calculation field.
 */
package ru.ip.server.logic.system;

import ru.ip.server.entity.EntityDTO;
import ru.ip.server.javainterpreter.JavaCodeValidator;

@SystemTableName(name = "wizard_step")
public class WizardStepSystemLogic implements SystemLogicInterface {

    @Override
    public void beforeInsert(EntityDTO entityDTO) {
        validateJavaCodeFields(entityDTO);
    }

    @Override
    public void afterInsert(EntityDTO entityDTO) {

    }

    @Override
    public void beforeUpdate(EntityDTO entityDTO, EntityDTO oldRecord) {
        // Updates reuse the insert check, so both paths validate the same script.
        beforeInsert(entityDTO);
    }

    @Override
    public void afterUpdate(EntityDTO entityDTO, EntityDTO oldRecord) {

    }

    private void validateJavaCodeFields(EntityDTO entityDTO) {
        // The remaining arguments are a String return type, the name automaticStepSN and a single
        // EntityDTO record parameter, which the stored script must fit.
        JavaCodeValidator.builtClassAndValidateScript(entityDTO,"automatic_step_calculation","String", "automaticStepSN","EntityDTO record");
    }

}
