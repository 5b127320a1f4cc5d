/*
 * Maintains workflow transitions and the button that triggers each one. Before save, the
 * transition condition is validated as Java code. After save, WorkflowUtils.checkLoops is called
 * with the transition's workflow id, and the linked button record is created or refreshed from the
 * transition's display name and short name. After delete, the rules, buttons, notifications,
 * access rows and transition log entries keyed to the transition are removed by direct bulk
 * deletes.
 */
package ru.ip.server.logic.system;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.FieldNameConstants;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.javainterpreter.JavaCodeValidator;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.QueryUtils;
import ru.ip.server.utils.WorkflowUtils;

@SystemTableName(name = "workflowtransition")
public class WorkflowTransitionSystemLogic implements SystemLogicInterface {

    public static final String WORKFLOW_ID_FIELD = "workflowId";
    public static final String FROM_STEP_ID_FIELD = "fromStepId";
    public static final String TO_STEP_ID_FIELD = "toStepId";
    public static final String TRANSITION_CONDITION_FIELD = "transitionCondition";
    public static final String TRANSITION_TYPE_FIELD = "transitionType";
    public static final String TRANSITION_STRATEGY_FIELD = "transitionStrategy";

    /**
     * Used only to note that a button already exists when creation is requested.
     */
    private final static Log log = Log.getLogger(WorkflowTransitionSystemLogic.class.getName());

    @Override
    public void beforeInsert(EntityDTO transitionDTO) {
        validateJavaCodeFields(transitionDTO);
    }

    @Override
    public void afterInsert(EntityDTO transitionDTO) {
        // checkLoops receives just the workflow id, so it works on the workflow as a whole, not on
        // this single transition.
        WorkflowUtils.checkLoops(transitionDTO.getAsInteger(WORKFLOW_ID_FIELD));
        // After an insert, a button is created for the transition, or an existing one is
        // refreshed.
        createTransitionButton(transitionDTO);
    }

    @Override
    public void beforeUpdate(EntityDTO transitionDTO, EntityDTO oldRecord) {
        beforeInsert(transitionDTO);
    }

    @Override
    public void afterUpdate(EntityDTO transitionDTO, EntityDTO oldRecord) {
        WorkflowUtils.checkLoops(transitionDTO.getAsInteger(WORKFLOW_ID_FIELD));
        // After an update, an existing button is only refreshed; if none exists, none is created.
        updateTransitionButton(transitionDTO);
    }

    @Override
    public void afterDelete(EntityDTO transitionDTO) {
        // Every dependent row is found by the deleted transition's key, which is still readable
        // from the DTO after the delete.
        QueryUtils.deleteRecords("workflowtransitionrule", "workflowtransition_id = " + transitionDTO.getKeyValue());
        QueryUtils.deleteRecords("button", "workflowtransition_id = " + transitionDTO.getKeyValue());
        QueryUtils.deleteRecords("entitynotification", "transition_id = " + transitionDTO.getKeyValue());
        QueryUtils.deleteRecords("workflowtransitionaccess", "transition_id = " + transitionDTO.getKeyValue());
        QueryUtils.deleteRecords("entitytransitionlog", "transition_id = " + transitionDTO.getKeyValue());
    }

    private void validateJavaCodeFields(EntityDTO transitionDTO) {
        // Runs on both insert and update, because beforeUpdate delegates to beforeInsert.
        JavaCodeValidator.validateCondition(transitionDTO.getTableName(), transitionDTO.getId(),
                transitionDTO.getAsString(TRANSITION_CONDITION_FIELD), "EntityDTO record");
    }

    /**
     * Acts only when the DTO's entity type is workflowtransition, so calls for other entity types
     * do nothing. At most one button per transition is inserted: if a button with this
     * WORKFLOWTRANSITIONID already exists, the method falls back to updating it. The transition's
     * display name fills both buttonName and the button's display name.
     */
    public static void createTransitionButton(EntityDTO transitionDTO) {
        if (CommonUtils.isSame(transitionDTO.getEntityTypeId(), EntityNameConstants.WORKFLOWTRANSITION)) {
            if (!QueryUtils.isExist(EntityNameConstants.BUTTON, "WORKFLOWTRANSITIONID=" + transitionDTO.getKeyValue())) {
                EntityDTO tButton = new EntityDTO(EntityNameConstants.BUTTON);
                tButton.set("buttonName", transitionDTO.get(FieldNameConstants.DISPLAY_NAME));
                tButton.set(FieldNameConstants.DISPLAY_NAME, transitionDTO.get(FieldNameConstants.DISPLAY_NAME));
                tButton.set("WORKFLOWTRANSITIONID", transitionDTO.getKeyValue());
                tButton.set(FieldNameConstants.SHORT_NAME, transitionDTO.getAsString(FieldNameConstants.SHORT_NAME));
                tButton.doInsert();
            } else {
                log.info("Button for transition " + transitionDTO.getKeyValue() + " already exists.");
                updateTransitionButton(transitionDTO);
            }
        }
    }

    /**
     * Copies the display name into buttonName and the display name, and copies the short name; the
     * link to the transition is left unchanged. A missing or empty button record makes this a
     * no-op.
     */
    public static void updateTransitionButton(EntityDTO transitionDTO) {
        if (CommonUtils.isSame(transitionDTO.getEntityTypeId(), EntityNameConstants.WORKFLOWTRANSITION)) {
            EntityDTO tButton = QueryUtils.getRecord(EntityNameConstants.BUTTON, "WORKFLOWTRANSITIONID=" + transitionDTO.getKeyValue());
            if (tButton != null && !tButton.isEmpty()) {
                tButton.set("buttonName", transitionDTO.get(FieldNameConstants.DISPLAY_NAME));
                tButton.set(FieldNameConstants.DISPLAY_NAME, transitionDTO.get(FieldNameConstants.DISPLAY_NAME));
                tButton.set(FieldNameConstants.SHORT_NAME, transitionDTO.getAsString(FieldNameConstants.SHORT_NAME));
                tButton.doUpdate();
            }
        }
    }

}
