/*
 * Builds the lists of buttons a screen offers for an entity type or for a single entity. Entity
 * buttons come from a map of button id to condition, and each condition is evaluated by the
 * JavaInterpreter. Buttons that look like create, update or delete actions are kept only when
 * EntityAccess allows that action. Workflow buttons come from the manual transitions out of the
 * entity's current step that the user may take, and none are offered once the user has voted on
 * that step. getButtonList for an entity puts the entity buttons first, then the workflow buttons.
 */
package ru.ip.server.presentation;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.ServerDTO;
import ru.ip.server.access.EntityAccess;
import ru.ip.server.access.EntityButtons;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.database.sql.SQLUtils;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.javainterpreter.JavaInterpreter;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.DisplayType;
import ru.ip.server.logic.ExternalLogicEngine;
import ru.ip.server.logic.forms.Button;
import ru.ip.server.logic.message.Message;
import ru.ip.server.logic.message.MessageType;
import ru.ip.server.logic.workflow.Step;
import ru.ip.server.logic.workflow.Transition;
import ru.ip.server.logic.workflow.TransitionType;
import ru.ip.server.logic.workflow.Workflow;
import ru.ip.server.rest.v2.response.dto.ButtonDTO;
import ru.ip.server.utils.ButtonUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.ExceptionUtils;
import ru.ip.server.utils.QueryUtils;

public class DisplayEnvironment {

    private static final Log log = Log.getLogger(DisplayEnvironment.class.getName());

    private DisplayEnvironment() {
    }

    /**
     * Type-level variant with no entity: conditions are evaluated against an empty ServerDTO, and
     * false is passed to getEntityButtons where the entity variant passes hasKeyValue. Only the
     * search button and an ADDROW button depend on canCreate; every other button that passes its
     * condition is kept.
     */
    public static List<Button> getButtonList(Integer entityTypeId, ViewType viewType) {
        EntityAccess entityAccess = CacheManager.getInstance().getEntityAccess(entityTypeId);
        List<Button> buttonList = new ArrayList<>();
        EntityButtons entityButtons = ButtonUtils.getEntityButtons(entityTypeId, viewType, false);
        entityButtons.getButtonConditions().forEach((buttonId, ifCondition) -> {
            try {
                if (JavaInterpreter.evalCondition(ifCondition, new ServerDTO())) {
                    Button button = CacheManager.getInstance().getButton(buttonId);
                    // A missing name becomes a non-null placeholder, so the name comparisons never
                    // see null and such a button is matched only by its id.
                    String buttonName = CommonUtils.toUpperCase(CommonUtils.nullSub(button.getButtonName(), "XXXX"));
                    if (ExternalLogicEngine.SEARCH_BUTTON_ID.equals(button.getButtonId()) || "ADDROW".equals(buttonName)) {
                        if (entityAccess.canCreate()) {
                            buttonList.add(button);
                        }
                    } else {
                        buttonList.add(button);
                    }
                }
            } catch (Exception e) {
                // Each failure is caught per button, so one bad condition loses only that button;
                // the message also goes to the request context so the user can see it.
                String message = "Не удалось рассчитать кнопку по причине: " + ExceptionUtils.getCauseMessage(e);
                ContextUtils.addMessage(message);
                log.error(message, e);
            }
        });

        return buttonList;
    }

    /**
     * Возвращает список доступных пользователю для выполнения кнопок по сущности
     *
     * @param entity    сущность
     * @param viewType  тип отображения
     * @param userId    пользователь
     * @return список кнопок
     */
    public static List<Button> getButtonList(EntityDTO entity, ViewType viewType, Integer userId) {
        // An empty entity is rejected just like a null one, with the same exception.
        if (entity != null && !entity.isEmpty()) {
            List<Button> buttonList = new ArrayList<>();
            buttonList.addAll(getEntityButtonList(entity, viewType));
            buttonList.addAll(getWorkflowButtonList(entity, userId));
            return buttonList;
        }
        throw new IllegalArgumentException("Entity is null");
    }

    /**
     * Возвращает список доступных пользователю для выполнения кнопок по сущности
     *
     * @param entity   сущность
     * @param viewType тип отображения
     * @return список кнопок
     */
    public static List<Button> getEntityButtonList(EntityDTO entity, ViewType viewType) {
        List<Button> buttonList = new ArrayList<>();
        // Needs a non-empty entity with a known type; otherwise it logs a warning and returns the
        // empty list instead of throwing.
        if (!CommonUtils.isEmpty(entity) && entity.getEntityTypeId() != null) {
            EntityAccess entityAccess = CacheManager.getInstance().getEntityAccess(entity.getEntityTypeId());
            // hasKeyValue lets an entity that already has a key get a different button set from a
            // new one.
            EntityButtons entityButtons = ButtonUtils.getEntityButtons(entity.getEntityTypeId(), viewType, entity.hasKeyValue());
            entityButtons.getButtonConditions().forEach((buttonId, ifCondition) -> {
                // A condition that throws counts as false, so the button is silently left out.
                if (safeEvaluateButtonCondition(entity, ifCondition, buttonId)) {
                    Button button = CacheManager.getInstance().getButton(buttonId);
                    // An id with no usable definition is reported as a warning message and skipped
                    // rather than added as null.
                    if (button == null || button.isEmpty()) {
                        String warnMsg = "Определение кнопки с ID=" + buttonId + " не найдено для таблицы ID=" + entity.getEntityTypeId();
                        ContextUtils.addMessage(new Message(warnMsg, MessageType.WARNING));
                        log.warn(warnMsg);
                    } else {
                        String buttonName = CommonUtils.toUpperCase(CommonUtils.nullSub(button.getButtonName(), "XXXX"));
                        // Create-like buttons match by exact name, by any name containing CLONE
                        // (for example a name "CLONEROW"), or by the create button id; creation
                        // rights do not depend on this entity.
                        if ("CREATE".equalsIgnoreCase(buttonName)
                                || buttonName.contains("CLONE")
                                || ExternalLogicEngine.CREATE_BUTTON_ID.equals(button.getButtonId())) {
                            if (entityAccess.canCreate()) {
                                buttonList.add(button);
                            }
                        } else if ("UPDATE".equalsIgnoreCase(buttonName)
                                || ExternalLogicEngine.UPDATE_BUTTON_ID.equals(button.getButtonId())
                                || "PROCESSANDBACK".equalsIgnoreCase(buttonName)) {
                            // Update and delete rights are checked against this entity, so they
                            // can differ from one record to the next.
                            if (entityAccess.canUpdate(entity)) {
                                buttonList.add(button);
                            }
                        } else if ("DELETE".equals(buttonName)
                                || ExternalLogicEngine.DELETE_BUTTON_ID.equals(button.getButtonId())) {
                            if (entityAccess.canDelete(entity)) {
                                buttonList.add(button);
                            }
                        } else {
                            // Any button not recognised as create, update or delete has no access
                            // check beyond its condition.
                            buttonList.add(button);
                        }
                    }
                }
            });
            return buttonList;
        }
        log.warn("getEntityButtonList: entity is null or unknown entityTypeId. entity=" + entity);
        return buttonList;
    }

    /**
     * Wraps the condition evaluation so callers get false instead of an exception; the entity tag
     * is logged to identify the record.
     */
    private static Boolean safeEvaluateButtonCondition(EntityDTO entityDTO, String ifCondition, Integer buttonId) {
        try {
            return JavaInterpreter.evalCondition(ifCondition, new ServerDTO(entityDTO));
        } catch (Exception e) {
            log.error(String.format("Failed evaluate entitybutton condition=%s for buttonId=%s and entity=%s", ifCondition, buttonId, entityDTO.getTag()), e);
            return false;
        }
    }

    /**
     * Вернуть список кнопок для исполнения пользователем по workflow
     *
     * @param entity сущность
     * @param userId пользователь
     * @return список кнопок
     */
    public static List<Button> getWorkflowButtonList(EntityDTO entity, Integer userId) {
        List<Button> buttonList = new ArrayList<>();
        Integer workflowId = entity.getWorkflowId();
        Integer workflowStepId = entity.getWorkflowStepId();
        // No workflow buttons for an entity without a workflow or step, with workflow switched
        // off, or without a key value, since a vote and a transition both need a stored record.
        if (workflowId == null || workflowStepId == null || !entity.isWorkflowOn() || entity.getKeyValue() == null) {
            return buttonList;
        }
        Workflow workflow = CacheManager.getInstance().getWorkflow(workflowId);
        Step currentStep = workflow.getStep(workflowStepId);
        // A step id missing from the cached workflow is logged and yields no buttons rather than
        // failing.
        if (currentStep == null) {
            log.warn("WorkFlowStep '" + workflowStepId + "' for workflow '" + workflowId + "' not found!");
            return buttonList;
        }
        //проверяем проголосовал ли уже юзер на текущем шаге
        int count = QueryUtils.select()
                .from(EntityNameConstants.ENTITYTRANSITIONVOTE)
                .where("entityTypeId=:etid and entityId=:eid and stepId=:sid and userId=:uid")
                .bind("etid", entity.getEntityTypeId())
                .bind("eid", entity.getKeyValue())
                .bind("sid", workflowStepId)
                .bind("uid", userId)
                .getCount()
                .intValue();
        // Any vote row for this entity type, entity, step and user means the user has already
        // acted on this step.
        if (count > 0) {
            //значит пользователь уже проголосовал на шаге, кнопки не возвращаем
            return buttonList;
        }

        //если пользователь еще не выполнил действия на этом шаге, проверяем возможные переходы
        List<Integer> authorizedTransitionIds = new ArrayList<>();
        // Only transitions leaving the current step are considered.
        for (Integer transitionId : workflow.getStep(workflowStepId).getOutTransitionIds()) {
            Transition transition = workflow.getTransition(transitionId);
            // The checks short-circuit in order: the transition condition is evaluated only for
            // MANUAL transitions, and user access is checked only when the condition holds.
            if (transition.getType() == TransitionType.MANUAL //тип перехода
                    && transition.evalCondition(entity) //корректность условия перехода
                    && transition.isAccessibleForUser(entity, userId)) {// корректность пользователя
                authorizedTransitionIds.add(transitionId);
            }
        }
        // Skips the query entirely when no transition qualifies, so the IN list is never empty.
        if (!authorizedTransitionIds.isEmpty()) {
            //теперь ищем кнопки для возможных переходов
            List<Integer> transitionButtonIds = QueryUtils.select("buttonId").from(EntityNameConstants.BUTTON)
                    .where("WORKFLOWTRANSITIONID in (:wftids)")
                    .bind("wftids", authorizedTransitionIds)
                    .orderBy(SQLUtils.createOrderByCase("WORKFLOWTRANSITIONID", authorizedTransitionIds))
                    .getIntegerList();
            for (Integer buttonId : transitionButtonIds) {
                buttonList.add(CacheManager.getInstance().getButton(buttonId));
            }
        }
        return buttonList;
    }

    /**
     * Row-list buttons for an entity type are filtered by evaluating each condition against a
     * fresh empty EntityDTO, with no access check, and are returned as ButtonDTOs.
     */
    public static List<ButtonDTO> getRowButtonList(Integer entityTypeId) {
        return CacheManager.getInstance().getEntityButton(entityTypeId, DisplayType.ROW_LIST).getButtonConditions()
                .entrySet().stream().filter(e -> safeEvaluateButtonCondition(new EntityDTO(), e.getValue(), e.getKey()))
                .map(e -> new ButtonDTO(CacheManager.getInstance().getButton(e.getKey())))
                .collect(Collectors.toList());
    }
}
