/*
 * Validates notification recipients on insert and update; update reuses the insert check. Only
 * recipients whose object type is a calculated user or a calculated access group carry code. Their
 * recipientcalculation script is checked to yield an Integer named recipientObjectId from an
 * "EntityDTO record" parameter.
 */
package ru.ip.server.logic.system;

import ru.ip.server.access.AccessObjectType;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.javainterpreter.JavaCodeValidator;

@SystemTableName(name = "notificationrecipient")
public class NotificationRecipientSystemLogic implements SystemLogicInterface {

    @Override
    public void beforeInsert(EntityDTO entityDTO) {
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

    /**
     * Валидировать поля с текстом кода Java.
     */
    private static void validateJavaCodeFields(EntityDTO entityDTO){
        AccessObjectType accessObjectType = AccessObjectType.fromString(entityDTO.getAsString("recipientobjecttype"));
        // Other recipient types keep a fixed object, so their recipientcalculation text is not
        // validated.
        if ( accessObjectType.equals(AccessObjectType.CALCULATED_USER) || accessObjectType.equals(AccessObjectType.CALCULATED_ACCESS_GROUP)) {
            JavaCodeValidator.validateCalculationScript(entityDTO.getKeyValue(), entityDTO.getAsString("recipientcalculation"),
                    "Integer", "recipientObjectId", "EntityDTO record");
        }
    }

}
