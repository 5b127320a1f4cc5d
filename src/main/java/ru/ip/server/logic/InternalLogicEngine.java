/*
 * Runs the server-side steps for one entity record across its lifecycle. Initialization fills
 * empty linked fields, applies display rules and defaults IS_ACTIVE. Create and update validate
 * required fields, persist, reload and re-apply display rules, then post a localized success
 * message. processEvent runs event rules and then, by event type, schedules alerts, sends
 * notifications, removes jobs or checks the delete strategy. processButton runs either a workflow
 * transition or the button's rules, may save, and always ends with display rules.
 */
package ru.ip.server.logic;

import ru.ip.server.FieldNameConstants;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.database.table.single.EntityField;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.localization.LocalizationService;
import ru.ip.server.logic.alert.AlertEngine;
import ru.ip.server.logic.delete.DeleteStrategy;
import ru.ip.server.logic.forms.Button;
import ru.ip.server.logic.message.MessageType;
import ru.ip.server.logic.notification.NotificationEngine;
import ru.ip.server.logic.rule.RuleEngine;
import ru.ip.server.logic.workflow.WorkflowEngine;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.DeamonUtils;
import ru.ip.server.utils.ValidationUtils;

/**
 * Выполнение процедур по события над сущностью
 *
 */

public class InternalLogicEngine implements InternalLogicEngineInterface {

    /**
     * Used by the null checks in initialization, create, update and delete; processDisplay,
     * processEvent and processButton do not check for null.
     */
    private static final String RECORD_IS_NULL_ERROR = "Record is NULL";

    /**
     * For each linked field that is still empty, copies the value of the field named by its link
     * definition. Fields that already hold a value keep it, so input is not overwritten.
     */
    private void initLinkedFields(EntityDTO entityDTO) {
        EntityDescription entityDescription =
                CacheManager.getInstance().getEntityDescription(entityDTO.getEntityTypeId());
        entityDescription.getLinkedFieldNames()
                .forEach(fieldName -> {
                    if (entityDTO.isFieldEmpty(fieldName)) {
                        EntityField linkedField = entityDescription.getEntityField(fieldName);
                        entityDTO.set(fieldName, entityDTO.get(linkedField.getLinkDefinition()));
                    }
                });
    }

    @Override
    public void processDisplay(EntityDTO entityDTO) {
        RuleEngine.processEventRules(EventType.ON_DISPLAY, entityDTO, entityDTO);
    }
    @Override
    public void processInitialization(EntityDTO entityDTO) {
        if(entityDTO == null){
            throw new IllegalArgumentException(RECORD_IS_NULL_ERROR);
        }
        // Linked fields are filled before display rules run so those rules see the copied values.
        // IS_ACTIVE becomes true only if it is still empty after the rules.
        initLinkedFields(entityDTO);
        processDisplay(entityDTO);
        entityDTO.setIfEmpty(FieldNameConstants.IS_ACTIVE, true);

    }

    @Override
    public void processCreate(EntityDTO entityDTO) {
        if(entityDTO == null){
            throw new IllegalArgumentException(RECORD_IS_NULL_ERROR);
        }
        ValidationUtils.validateEntityRequiredFields(entityDTO);
        entityDTO.doInsert();
        // Reloading after the insert lets display rules and the success message work on stored
        // values, such as the key passed into the message.
        entityDTO.reload();
        processDisplay(entityDTO);
        ContextUtils.addMessage(LocalizationService.getInstance().getLocalizedSystemMessage("InternalLogicEngine.processCreate.success",
                entityDTO.getDisplayTag(), entityDTO.getKeyValue()), MessageType.SUCCESS);
    }

    @Override
    public void processUpdate(EntityDTO entityDTO) {
        if(entityDTO == null){
            throw new IllegalArgumentException(RECORD_IS_NULL_ERROR);
        }
        // The updatable check comes before validation, so a record that cannot be updated fails
        // before any required-field check.
        entityDTO.checkUpdatable();
        ValidationUtils.validateEntityRequiredFields(entityDTO);
        entityDTO.doUpdate();
        entityDTO.reload();
        processDisplay(entityDTO);
        ContextUtils.addMessage(LocalizationService.getInstance().getLocalizedSystemMessage("InternalLogicEngine.processUpdate.success",
                entityDTO.getDisplayTag()), MessageType.SUCCESS);
    }
    @Override
    public void processDelete(EntityDTO entityDTO) {
        if(entityDTO == null){
            throw new IllegalArgumentException(RECORD_IS_NULL_ERROR);
        }
        // Delete skips required-field validation and does not reload or apply display rules.
        entityDTO.checkUpdatable();
        entityDTO.doDelete();
        ContextUtils.addMessage(LocalizationService.getInstance().getLocalizedSystemMessage("InternalLogicEngine.processDelete.success",
                entityDTO.getDisplayTag()), MessageType.SUCCESS);
    }

    @Override
    public void processEvent(Integer eventId, EntityDTO entityDTO, EntityDTO oldRecord) {
        // Event rules run for every event id before any type-specific step.
        RuleEngine.processEventRules(eventId, entityDTO, oldRecord);

        if (EventType.AFTER_CREATE.equals(eventId)) {
            AlertEngine.scheduleAlerts(entityDTO);
            NotificationEngine.processCreateNotification(entityDTO);
        } else if (EventType.AFTER_UPDATE.equals(eventId)) {
            AlertEngine.scheduleAlerts(entityDTO);
            NotificationEngine.processUpdateNotification(entityDTO, oldRecord);
        } else if (EventType.AFTER_DELETE.equals(eventId)) {
            // After deletion every step reads oldRecord rather than entityDTO, so oldRecord must
            // be non-null for AFTER_DELETE.
            DeamonUtils.deleteAllJobs(oldRecord.getEntityTypeId(), oldRecord.getKeyValue());
            NotificationEngine.processDeleteNotification(oldRecord);
            DeleteStrategy.validateDeletingByEntityTypeStrategy(eventId, oldRecord);
            AlertEngine.cleanAlertLogs(oldRecord);
        } else if(EventType.BEFORE_DELETE.equals(eventId)) {
            DeleteStrategy.validateDeletingByEntityTypeStrategy(eventId, entityDTO);
        }
    }

    @Override
    public void processButton(Integer buttonId, EntityDTO entityDTO, EntityDTO oldRecord) {
        Button button = CacheManager.getInstance().getButton(buttonId);
        Integer transitionId = button.getTransitionId();
        // A transition runs only when the button has one and workflow is on for the record. If
        // either is missing, the button's rules run instead.
        if(transitionId != null && entityDTO.isWorkflowOn()) {
            ValidationUtils.validateEntityRequiredFields(entityDTO);
            processTransition(transitionId, entityDTO);
        } else {
            RuleEngine.processButtonRules(buttonId, entityDTO, oldRecord);
        }
        // Saving happens after either branch, and the reload means display rules see the stored
        // record.
        if(button.getSaveAfterProcess()) {
            entityDTO.doUpdate();
            entityDTO.reload();
        }
        processDisplay(entityDTO);
    }

    /**
     * A value with numeric content, such as 12 or "12", is passed as an integer id. Any other
     * value is passed as a transition name.
     */
    public void processTransition(Object transitionIdOrName, EntityDTO entityDTO) {
        WorkflowEngine wfe = new WorkflowEngine(entityDTO.getWorkflowId());
        if (CastUtils.isNumberContent(transitionIdOrName)) {
            wfe.processTransition(CastUtils.getIntegerValue(transitionIdOrName),  entityDTO);
        } else {
            wfe.processTransition(CastUtils.getStringValue(transitionIdOrName),  entityDTO);
        }
    }
}
