/*
 * Validates a workflow transition access row before it is inserted or updated, then passes it to
 * WorkflowUtils.beforeSaveSetTransitionAccessFields. For a calculated user or calculated access
 * group, the calculation script is checked by JavaCodeValidator. For a plain user or access group,
 * the row must point at an existing record, found by short name or else by id. When only the id is
 * given, the short name found for it is written back into the row. A true value of the context
 * variable __skipClassLibraryCompilation skips all of this validation.
 */
package ru.ip.server.logic.system;

import ru.ip.server.access.AccessObjectType;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.javainterpreter.JavaCodeValidator;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.QueryUtils;
import ru.ip.server.utils.WorkflowUtils;

@SystemTableName(name = "workflowtransitionaccess")
public class WorkFlowTransitionAccessSystemLogic implements SystemLogicInterface {

    public static final String TRANSITION_ID_FIELD = "TRANSITIONID";

    public static final String ACCESS_OBJECT_FIELD = "accessObject";
    public static final String ACCESS_OBJECT_ID_FIELD = "accessObjectId";
    public static final String ACCESS_OBJECT_SN_FIELD = "accessObjectSn";
    public static final String ACCESS_CALCULATION_FIELD = "accessCalculation";
    public static final String TRANSITION_STRATEGY_FIELD = "TRANSITIONSTRATEGRY";

    @Override
    public void beforeInsert(EntityDTO entityDTO) {
        // Validation runs first, so a row that fails it throws before WorkflowUtils changes any of
        // its fields.
        validateEntityAccessMapSetup(entityDTO);
        WorkflowUtils.beforeSaveSetTransitionAccessFields(entityDTO);
    }

    @Override
    public void afterInsert(EntityDTO entityDTO) {}

    @Override
    public void beforeUpdate(EntityDTO entityDTO, EntityDTO oldRecord) {
        // Updates reuse the insert path unchanged, and the old record is never consulted.
        beforeInsert(entityDTO);
    }

    @Override
    public void afterUpdate(EntityDTO entityDTO, EntityDTO oldRecord) {}

    private static void validateEntityAccessMapSetup(EntityDTO workflowTransitionAccess) {
        if (ContextUtils.getBooleanEnvVar("__skipClassLibraryCompilation", false)) {
            return;
        }
        // An access object type other than the four tested below passes with no validation at all.
        AccessObjectType accessObjectType = AccessObjectType.fromString(workflowTransitionAccess.getAsString(ACCESS_OBJECT_FIELD));
        if (accessObjectType.equals(AccessObjectType.CALCULATED_USER) || accessObjectType.equals(AccessObjectType.CALCULATED_ACCESS_GROUP)) {
            JavaCodeValidator.validateCalculationScript(workflowTransitionAccess.getKeyValue(),
                    workflowTransitionAccess.getAsString(ACCESS_CALCULATION_FIELD), "void", ACCESS_OBJECT_ID_FIELD, "EntityDTO record");
        } else if (accessObjectType.equals(AccessObjectType.USER) || accessObjectType.equals(AccessObjectType.ACCESS_GROUP)) {
            // Only plain users and access groups need a stored record to exist; calculated types
            // have no fixed target to look up.
            validateEntityAccessMapEntity(workflowTransitionAccess, accessObjectType);
        }
    }

    private static void validateEntityAccessMapEntity(EntityDTO workflowTransitionAccess, AccessObjectType accessObjectType) {
        String entitySn = workflowTransitionAccess.getAsString(ACCESS_OBJECT_SN_FIELD);
        // The short name takes precedence: when it is non-empty, the id is ignored even if it is
        // also set.
        if (CommonUtils.isEmpty(entitySn)) {
            Integer entityId = workflowTransitionAccess.getAsInteger(ACCESS_OBJECT_ID_FIELD);
            if (CommonUtils.isEmpty(entityId)) {
                // Rejects a row that has neither a short name nor an id.
                throw new ValidationException("Не заполнены параметры имя или код объекта " + accessObjectType);
            }
            EntityDTO accessObjectDTO = QueryUtils.getRecordById(accessObjectType.getName(), entityId);
            if (CommonUtils.isEmpty(accessObjectDTO)) {
                throw new ValidationException("Нет элемента доступа " + accessObjectType + " с таким id: " + entityId);
            } else {
                entitySn = accessObjectDTO.getShortName();
                // Storing the looked-up short name means the saved row carries both the id and the
                // name of its access object.
                workflowTransitionAccess.set(ACCESS_OBJECT_SN_FIELD, entitySn);
            }
        } else {
            // quotes are doubled so the name stays a plain SQL string literal
            if (!QueryUtils.isExist(accessObjectType.getName(), "shortName = '" + entitySn.replace("'", "''") + "'")) {
                throw new ValidationException("Нет элемента доступа " + accessObjectType + " с таким именем: " + entitySn);
            }
        }
    }
}
