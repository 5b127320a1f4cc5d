/*
 * Moves one record through the steps of a single workflow and records each move in the database. A
 * transition first checks its condition, its place on the current step and a loop limit. It then
 * inserts vote rows for the current user and their access groups and runs the before-transition
 * rules. Only when the transition's authorization check passes does it change the step, save the
 * record and write the transition log. After that it clears all votes, rebuilds the wait list and
 * runs the after-transition rules and notifications. Automatic transitions leaving the new step
 * then run recursively, and the per-engine counter in transitionStatistics bounds such chains.
 */
package ru.ip.server.logic.workflow;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import ru.ip.server.Constants;
import ru.ip.server.EntityNameConstants;
import ru.ip.server.FieldNameConstants;
import ru.ip.server.access.AccessObjectType;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.database.DBFactory;
import ru.ip.server.database.DatabaseUtils;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.LocalizedValidationException;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.logging.ExecutionEventFactory;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.notification.NotificationEngine;
import ru.ip.server.logic.rule.RuleEngine;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.ExceptionUtils;
import ru.ip.server.utils.QueryUtils;

public class WorkflowEngine {
    private static final Log log = Log.getLogger(WorkflowEngine.class.getName());

    /**
     * The workflow is read from the cache once, in the constructor, and reused for every call on
     * this engine.
     */
    private final Integer workflowId;
    private final Workflow workflow;

    /**
     * Counts how many times each transition id has run through this engine instance; checkLoop
     * reads and updates it.
     */
    private final Map<Integer, Integer> transitionStatistics = new HashMap<>();

    /**
     * The current user is captured at construction, so every vote and log row from this engine
     * carries that user even if the context changes later.
     */
    private final Integer userId;

    public WorkflowEngine(Integer workflowId) {
        if (workflowId == null) {
            throw new IllegalArgumentException("Unable to initialize WorkflowEngine, workflow Id is NULL");
        }
        this.workflowId = workflowId;

        this.workflow = CacheManager.getInstance().getWorkflow(workflowId);

        this.userId = ContextUtils.getCurrentUserId();
    }

    private void addEntityTransitionLog(Integer transitionId, EntityDTO entity) {
        // A null or empty record gets no log row.
        if ((entity != null) && !entity.isEmpty()) {
            EntityDTO entityTransitionLog = new EntityDTO(EntityNameConstants.ENTITYTRANSITIONLOG);
            entityTransitionLog.set("ENTITYTYPEID", entity.getEntityTypeId());
            entityTransitionLog.set("ENTITYID", entity.getKeyValue());
            entityTransitionLog.set("TRANSITIONID", transitionId);
            entityTransitionLog.set(FieldNameConstants.CREATED_BY_ID, userId);
            entityTransitionLog.set(FieldNameConstants.CREATED_TIME, CommonUtils.getCurrentTimestamp());
            DatabaseUtils.directInsert(entityTransitionLog);
        }
    }

    private void addEntityTransitionVote(Transition transition, EntityDTO entity) {
        if ((entity != null) && !entity.isEmpty()) {
            // One vote row for the user, plus one row per access group returned by the transition,
            // so a user in two matching groups gets three rows.
            addEntityTransitionVote(transition.getTransitionId(), entity.getEntityTypeId(), entity.getKeyValue(),
                userId, AccessObjectType.USER, userId);
            List<Integer> accessGroupIds = transition.getUserAccessGroupIds(this.userId, entity);
            for (Integer accessGroupId : accessGroupIds) {
                addEntityTransitionVote(transition.getTransitionId(), entity.getEntityTypeId(), entity.getKeyValue(),
                    userId, AccessObjectType.ACCESS_GROUP, accessGroupId);
            }
        }
    }

    private void addEntityTransitionVote(Integer transitionId, Integer entityTypeId, Integer entityId, Integer userId,
                                         AccessObjectType accessObject, Integer accessObjectId) {
        EntityDTO entityTransitionVote = new EntityDTO(EntityNameConstants.ENTITYTRANSITIONVOTE);
        Transition transition = workflow.getTransition(transitionId);
        entityTransitionVote.set("TRANSITIONID", transitionId);
        // The vote records the step the transition leaves, taken from the transition rather than
        // from the record.
        entityTransitionVote.set("STEPID", transition.getFromStepId());
        entityTransitionVote.set("ENTITYTYPEID", entityTypeId);
        entityTransitionVote.set("ENTITYID", entityId);
        entityTransitionVote.set("USERID", userId);
        entityTransitionVote.set("ACCESSOBJECT", accessObject.getName());
        entityTransitionVote.set("ACCESSOBJECTID", accessObjectId);
        DatabaseUtils.directInsert(entityTransitionVote);
    }

    /**
     * Deletes every vote on the record, for any transition and any user; it runs after a
     * successful transition so old votes do not carry over to the new step.
     */
    private void cleanupVoteLog(Integer entityTypeId, Integer entityId) {
        String deleteQuery = "entityTypeId=:_et_id and entityId=:_e_id";
        Map<String, Object> bindingMap = new HashMap<>();
        bindingMap.put("_et_id", entityTypeId);
        bindingMap.put("_e_id", entityId);
        DBFactory.getInstance().getCompositeTableDAO().deleteRecordsByQuery(EntityNameConstants.ENTITYTRANSITIONVOTE,
            deleteQuery, bindingMap);
    }

    /**
     * Removes all pending wait rows of the record before the wait list for its current step is
     * rebuilt.
     */
    private void cleanupWaitList(Integer entityTypeId, Integer entityId) {
        String deleteQuery = "entityTypeId=:_et_id and entityId=:_e_id";
        Map<String, Object> bindingMap = new HashMap<>();
        bindingMap.put("_et_id", entityTypeId);
        bindingMap.put("_e_id", entityId);
        DBFactory.getInstance().getCompositeTableDAO().deleteRecordsByQuery("entitytransitionwait",
            deleteQuery, bindingMap);
    }

    private void deleteEntityTransitionVote(Integer transitionId, EntityDTO entity) {
        deleteEntityTransitionVote(transitionId, entity.getEntityTypeId(), entity.getKeyValue(), userId);
    }

    /**
     * Filters by transition and user but not by access object, so this removes both the user's own
     * vote and the votes cast for their groups.
     */
    private void deleteEntityTransitionVote(Integer transitionId, Integer entityTypeId, Integer entityId,
                                            Integer userId) {
        String deleteQuery = "entityTypeId=:_et_id and entityId=:_e_id and transitionId=:_tr_id and userId=:_u_id";
        Map<String, Object> bindingMap = new HashMap<>();
        bindingMap.put("_et_id", entityTypeId);
        bindingMap.put("_e_id", entityId);
        bindingMap.put("_tr_id", transitionId);
        bindingMap.put("_u_id", userId);
        DBFactory.getInstance().getCompositeTableDAO().deleteRecordsByQuery(EntityNameConstants.ENTITYTRANSITIONVOTE,
            deleteQuery, bindingMap);
    }

    /**
     * The condition is evaluated first, and authorization is checked only when the condition
     * holds.
     */
    public Boolean isTransitionAuthorized(Integer transitionId, EntityDTO entity) {
        Transition transition = workflow.getTransition(transitionId);
        return transition.evalCondition(entity)
            && transition.isAuthorized(entity);
    }


    /**
     * Создает ожидаемые переходы жизненного цикла
     *
     * @param entityDTO Запись
     */
    public void createTransitionsWaitList(EntityDTO entityDTO){
        // Uses the record's current step, so it must be called after the step id has been set.
        createTransitionsWaitList(workflow.getStep(entityDTO.getWorkflowStepId()), entityDTO);
    }

    /**
     * Сначала почистит entitytransitionwait (удалит старые ожидаемые переходы)
     * Затем выбирает возможные исходящие переходы Жизненного цикла и их группы доступа.
     * Добавляет выбранные группы доступа переходов в entitytransitionwait
     *
     * @param step Шаг в графе Жизненного цикла
     * @param entity Запись
     */
    private void createTransitionsWaitList(Step step, EntityDTO entity){
        // A step id that resolves to no step leaves the existing wait rows untouched.
        if(step == null)
            return;

        cleanupWaitList(entity.getEntityTypeId(), entity.getId());

        for (Transition transition : step.getOutTransitionList()) {
            transition.createTransitionWaitList(entity);
        }
    }

    /**
     * Runs authorized outgoing transitions from the current step until one of them changes the
     * step.
     */
    public void processApprovedTransition(EntityDTO entity) {
        // Transitions are tried in the step's order; processTransition re-checks each condition,
        // and the loop stops at the first transition that actually moves the record.
        Integer currentStepId = entity.getWorkflowStepId();
        List<Integer> outTransitionIds = workflow.getStep(currentStepId).getOutTransitionIds();
        for (Integer transitionId : outTransitionIds) {
            if (isTransitionAuthorized(transitionId, entity)) {
                processTransition(transitionId, entity);
                if (!Objects.equals(currentStepId, entity.getWorkflowStepId())) {
                    break;
                }
            }
        }
    }

    /**
     * Выполняет автоматические переходы, исходящие из текущего шага записи, условие которых выполнено.
     *
     * @param entityDTO - запись по которой производится дальнейшая обработка, и получаются все данные о жц.
     */
    private void processAutomaticTransition(EntityDTO entityDTO) {
        Integer currentStepId = entityDTO.getWorkflowStepId();
        if (currentStepId != null) {
            Step step = workflow.getStep(currentStepId);
            List<Transition> outTransitionList = step.getOutTransitionList();
            for (Transition transition : outTransitionList) {
                // Only AUTOMATIC transitions with a true condition fire, and each one can trigger
                // further automatic transitions from the step it reaches.
                if (TransitionType.AUTOMATIC == transition.getType()
                    && transition.evalCondition(entityDTO)) {
                    log.trace(() -> "processAutomaticTransition ID: " + transition.getTransitionId() + " evaluate condition: " + transition.getCondition() + " = true");
                    processTransition(transition.getTransitionId(), entityDTO);
                    // Stops once the record has left the step it started on, so transitions of the
                    // old step are not applied to the new one.
                    if (!Objects.equals(currentStepId, entityDTO.getWorkflowStepId())) {
                        break;
                    }
                }
            }
        }
        log.trace(() -> "processAutomaticTransition: No Automatic transitions found for StepId " + currentStepId);
    }

    public void processTransition(Integer transitionId, EntityDTO entityDTO) {
        Transition transition = this.workflow.getTransition(transitionId);
        processTransition(transition, entityDTO);
    }

    public void processTransition(String transitionName, EntityDTO entityDTO) {
        Transition transition = this.workflow.getTransition(transitionName);
        processTransition(transition, entityDTO);
    }

    /**
     * Goes straight to processTransitionLogic, so the condition, the step membership check, the
     * loop check, the votes and the before-transition rules are all bypassed.
     */
    public void processTransition(Object transitionIdOrName, EntityDTO entityDTO, EntityDTO oldRecord) {
        Transition transition = this.workflow.getTransitionByIdOrName(transitionIdOrName);
        processTransitionLogic(transition, entityDTO, oldRecord);
    }

    public void processTransition(Transition transition, EntityDTO entityDTO) {
        // условие перехода не выполнено - переход пропускается
        if (!transition.evalCondition(entityDTO)) {
            log.info(String.format("Transition %s: condition -> false for %s", transition.getTransitionId(),
                                                                               entityDTO.getTag()));
            return;
        }

        ContextUtils.addExecutionEvent(ExecutionEventFactory.start("Transition",
                                                                   transition.getTransitionId(),
                                                                   entityDTO));
        ContextUtils.registerTransitionEvent(entityDTO.getTag(), transition.getTransitionId());
        Integer currentStepId = entityDTO.getWorkflowStepId();
        Step currentStep = workflow.getStep(currentStepId);
        // A transition that does not leave the record's current step is rejected before anything
        // is written.
        if (!currentStep.hasTransition(transition.getTransitionId())) {
            throw new LocalizedValidationException("WorkflowEngine.illegalTransition",
                transition.getTransitionId(), currentStepId, workflowId,
                    currentStep.getOutTransitionIds());
        }

        // The loop count rises before any database work, so even a transition that is later not
        // approved counts toward the limit.
        checkLoop(transition, entityDTO.getEntityTypeId(), entityDTO.getId());

        EntityDTO oldRecord;
        EntityDTO savedRecord = entityDTO.clone();

        try {
            // The stored version of the record is loaded before the rules run and is passed to
            // both the before and the after rules as the old record.
            oldRecord = QueryUtils.getRecordById(entityDTO.getEntityTypeId(), entityDTO.getKeyValue());

            // голос текущего пользователя и его групп доступа за переход
            addEntityTransitionVote(transition, entityDTO);
            processPreTransitionLogic(transition, entityDTO, oldRecord);

            // This check runs after the user's votes are inserted and the before-rules have run,
            // so it sees both; an unapproved transition leaves the votes in place.
            if (transition.isAuthorized(entityDTO)) {
                processTransitionLogic(transition, entityDTO, oldRecord);
                processAutomaticTransition(entityDTO);
            } else {
                // переход не одобрен - только пишем в лог
                log.info(String.format("Transition %s is not approved", transition.getTransitionId()));
            }
        } catch (Exception e) {
            // On any failure, the votes this user cast for the transition are removed and the
            // exception is rethrown; the end event is then not recorded.
            deleteEntityTransitionVote(transition.getTransitionId(), entityDTO);
            entityDTO = savedRecord.clone();

            ExceptionUtils.printStackTrace (e);
            throw e;
        }
        ContextUtils.addExecutionEvent(ExecutionEventFactory.end("Transition",
                                                                 transition.getTransitionId(),
                                                                 entityDTO));
    }

    private void processTransitionLogic(Transition transition, EntityDTO entityDTO, EntityDTO oldRecord) {
        // The target step is set before the save, so the update, the log row and the rebuilt wait
        // list all see the new step.
        entityDTO.setWorkflowStepId(transition.getToStepId());

        entityDTO.doUpdate();

        addEntityTransitionLog(transition.getTransitionId(), entityDTO);
        cleanupVoteLog(entityDTO.getEntityTypeId(), entityDTO.getKeyValue());
        createTransitionsWaitList(entityDTO);
        processPostTransitionLogic(transition, entityDTO, oldRecord);
        // перечитываем запись из БД, чтобы локальная версия не расходилась с версией в БД
        entityDTO.reload();
    }

    /**
     * The false flag asks the cache for the before-transition rules; the after-transition rules
     * below pass true.
     */
    private void processPreTransitionLogic(Transition transition, EntityDTO entityDTO, EntityDTO oldRecord) {
        // performing before transition logic
        List<Integer> beforeTransitionRuleIds = CacheManager.getInstance().getTransitionRule(
            transition.getTransitionId(), false);
        RuleEngine.processRules(beforeTransitionRuleIds, entityDTO, oldRecord);
    }

    private void processPostTransitionLogic(Transition transition, EntityDTO entityDTO, EntityDTO oldRecord) {
        // performing after transition logic
        List<Integer> afterTransitionRuleIds = CacheManager.getInstance().getTransitionRule(
            transition.getTransitionId(), true);
        RuleEngine.processRules(afterTransitionRuleIds, entityDTO, oldRecord);
        NotificationEngine.processTransitionNotification(transition.getTransitionId(), entityDTO, oldRecord);
    }

    /**
     * Lets a transition run up to the threshold on one engine. Example with a threshold of 3:
     * calls one to three store counts 1, 2 and 3, and the fourth call would reach 4 and throws,
     * with nothing stored.
     */
    private void checkLoop(final Transition transition, Integer entityTypeId, Integer entityId) {
        int newCount = 1;
        if (transitionStatistics.containsKey(transition.getTransitionId())) {
            newCount = transitionStatistics.get(transition.getTransitionId()) + 1;
            if (newCount > Constants.WORKFLOW_TRANSITIONS_THRESHOLD) {
                throw new ValidationException(
                    "Обнаружена петля: Переход '" + transition.getTag() + "' был выполнен максимально допустимое кол-во раз "
                        + Constants.WORKFLOW_TRANSITIONS_THRESHOLD + " для записи " + entityId
                        + "(см. историю переходов в таблице entityTransitionLog для entityTypeId=" + entityTypeId
                        + " and entityId=" + entityId + "). Обратитесь к Администратору.");
            }
        }
        transitionStatistics.put(transition.getTransitionId(), newCount);
    }
}
