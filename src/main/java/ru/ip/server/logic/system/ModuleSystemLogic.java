/*
 * Validates module records. Before insert or update it compiles and checks the
 * afterDeplymentCalculation script, and after the record is stored it runs a consistency check by
 * the record key. The update hooks delegate to the insert hooks, so a change to either applies to
 * both.
 */
package ru.ip.server.logic.system;

import ru.ip.server.entity.EntityDTO;
import ru.ip.server.javainterpreter.JavaCodeValidator;
import ru.ip.server.utils.ValidationUtils;

/**
 * Логика обработки модулей системы
 */

@SystemTableName(name="module")
public class ModuleSystemLogic implements SystemLogicInterface {

    @Override
    public void beforeInsert(EntityDTO entityDTO) {
       validateJavaCodeFields(entityDTO);
    }

    /**
     * Проверить согласованность модуля после сохранения записи модуля.
     */
    @Override
    public void afterInsert(EntityDTO entityDTO) {
        ValidationUtils.validateModuleConsistency(entityDTO.getKeyValue());
    }

    @Override
    public void beforeUpdate(EntityDTO entityDTO, EntityDTO oldRecord) {
        beforeInsert(entityDTO);
    }

    @Override
    public void afterUpdate(EntityDTO entityDTO, EntityDTO oldRecord) {
        afterInsert(entityDTO);
    }

    /**
     * Проверка полей с кодом Java
     */
    private void validateJavaCodeFields(EntityDTO entityDTO){
        // No return type, result name or parameter list is given for the script, unlike the rule
        // and recipient validations.
        JavaCodeValidator.builtClassAndValidateScript(entityDTO, "afterDeplymentCalculation", null,null,null);
    }
}
