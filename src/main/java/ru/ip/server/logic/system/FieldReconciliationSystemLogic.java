package ru.ip.server.logic.system;

import ru.ip.server.entity.EntityDTO;
import ru.ip.server.javainterpreter.JavaCodeValidator;

/**
 * Логика для системной таблицы выверки поля
 */
@SystemTableName(name = "fieldreconcliaction")
public class FieldReconciliationSystemLogic implements SystemLogicInterface {

    /**
     * Запись в системную таблицу
     *
     * @param entityDTO Запись
     */
    @Override
    public void beforeInsert(EntityDTO entityDTO) {
        // Script fields are compiled before saving, so a record with invalid code is never
        // written.
        validateJavaCodeFields(entityDTO);
    }

    /**
     * Действия после вставки записи в системную таблицу
     *
     * @param entityDTO Запись
     */
    @Override
    public void afterInsert(EntityDTO entityDTO) {

    }

    /**
     * Действия перед обновлением записи в системной таблице
     *
     * @param entityDTO    Обновление записи
     * @param oldEntityDTO Текущая версия
     */
    @Override
    public void beforeUpdate(EntityDTO entityDTO, EntityDTO oldEntityDTO) {
        // An update runs the same validation as an insert.
        beforeInsert(entityDTO);
    }

    /**
     * Действия после обновления записи в системной таблице
     *
     * @param entityDTO    Обновление записи
     * @param oldEntityDTO Текущая версия
     */
    @Override
    public void afterUpdate(EntityDTO entityDTO, EntityDTO oldEntityDTO) {

    }


    /**
     * Checks the ifcondition expression with a record parameter and compiles goscript as a method
     * returning resultValue that takes inputLine and fieldValue.
     */
    private void validateJavaCodeFields(EntityDTO record) {
        JavaCodeValidator.validateCondition(
                record.getTableName(),
                record.getId(),
                record.getAsString("ifcondition"),
                EntityDTO.class.getSimpleName() + " record"
        );

        JavaCodeValidator.builtClassAndValidateScript(record, "goscript", Object.class.getSimpleName(), "resultValue",
                EntityDTO.class.getSimpleName() + " " + "inputLine, " + Object.class.getSimpleName() + " fieldValue");
    }
}
