/*
 * Before both insert and update, checks the three condition fields and four script fields with
 * JavaCodeValidator. It then passes the row to CalendarUtils.beforeSaveSetCalendarEventMapping.
 * The validation runs first, so the CalendarUtils step is reached only if no validator throws.
 */
package ru.ip.server.logic.system;

import ru.ip.server.entity.EntityDTO;
import ru.ip.server.javainterpreter.JavaCodeValidator;
import ru.ip.server.utils.CalendarUtils;

@SystemTableName(name = "calendareventmapping")
public class CalendarEventMappingSystemLogic implements SystemLogicInterface {

    @Override
    public void beforeInsert(EntityDTO entityDTO) {
        validateJavaCodeFields(entityDTO);
        CalendarUtils.beforeSaveSetCalendarEventMapping(entityDTO);
    }

    @Override
    public void afterInsert(EntityDTO entityDTO) {

    }

    @Override
    public void beforeUpdate(EntityDTO entityDTO, EntityDTO oldRecord) {
        // Update runs the same steps as insert, and the old record is ignored.
        beforeInsert(entityDTO);
    }

    @Override
    public void afterUpdate(EntityDTO entityDTO, EntityDTO oldRecord) {

    }

    private void validateJavaCodeFields(EntityDTO entityDTO) {
        validateCondition(entityDTO, "ifcondition");
        validateCondition(entityDTO, "dragndropcondition");
        validateCondition(entityDTO, "resizecondition");

        // The calendar-id and parent-event-id scripts are built with no parameter list, while the
        // mapping and event-record scripts take both an event and a record.
        JavaCodeValidator.builtClassAndValidateScript(entityDTO, "calendaridcalculation", null, null, null);
        JavaCodeValidator.builtClassAndValidateScript(entityDTO, "mappingcalculation", null, null, "EntityDTO event, EntityDTO record");
        JavaCodeValidator.builtClassAndValidateScript(entityDTO, "eventrecordcalculation", null, null, "EntityDTO event, EntityDTO record");
        JavaCodeValidator.builtClassAndValidateScript(entityDTO, "parenteventidcalculation", null, null, null);
    }

    /**
     * Each condition is checked against the row's table name and id, with a single record
     * parameter.
     */
    private void validateCondition(EntityDTO entityDTO, String fieldConditionName) {
        JavaCodeValidator.validateCondition(entityDTO.getTableName(), entityDTO.getId(), entityDTO.getAsString(fieldConditionName), "EntityDTO record");
    }
}
