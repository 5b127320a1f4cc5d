/*
 * Keeps workflow definitions consistent across workflows, their steps, transitions and
 * transition-access grants. A workflow's first and default steps and every transition touching its
 * steps must belong to that workflow, or an exception stops the caller. Loops among active
 * automatic transitions only produce warning messages. Transition and access records get their
 * workflow id copied from the parent record, and access grants are inserted only when an identical
 * grant is absent. Records come through QueryUtils, while grants use CacheManager to resolve a
 * transition's workflow and the short names of groups and users.
 */
package ru.ip.server.utils;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.FieldNameConstants;
import ru.ip.server.access.AccessObjectType;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.database.sql.SQLUtils;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.message.MessageType;
import ru.ip.server.logic.workflow.Transition;
import ru.ip.server.logic.workflow.TransitionType;

public class WorkflowUtils {

    private static final String WORKFLOW_ID = "workflowId";
    private static final String FIRST_STEP_ID = "firstStepId";
    private static final String FROM_STEP_ID = "fromStepId";
    private static final String TO_STEP_ID = "toStepId";
    private static final String DEFAULT_STEP_ID = "defaultStepId";
    /**
     * Upper-case step id column, used both as the selected column and as the key of the step id to
     * name map.
     */
    private static final String WORKFLOW_STEP_ID = "WORKFLOWSTEPID";
    /**
     * Format arguments are the transition id, the workflow id and a short reason.
     */
    private static final String ILLEGAL_TRANSITION_MESSAGE = "Transition %s is illegal for workflow: %s (%s)";

    private static final Log log = Log.getLogger(WorkflowUtils.class.getName());

    private WorkflowUtils(){
    }

    /**
     * Метод проверяет ссылочную целостность между Workflow/WorkflowStep/WorkflowTransition и бросает исключение при её нарушении
     * <p>
     * firstStepId и defaultStepId (если заданы) должны принадлежать шагам выбранного Workflow,
     * переходы должны относиться к этому Workflow и ссылаться только на его шаги
     *
     * @param workflowId - id workflow
     */
    public static void validateWorkflow(Integer workflowId) {
        EntityDTO workflow = QueryUtils.getRecordById(EntityNameConstants.WORKFLOW, workflowId);

        // Step ids are loaded once and serve as the allowed set for every check below; the
        // workflow id is concatenated straight into the SQL text.
        List<Integer> workflowStepIds =
                QueryUtils.select(WORKFLOW_STEP_ID)
                        .from(EntityNameConstants.WORKFLOWSTEP)
                        .where("WORKFLOWID=" + workflowId)
                        .getIntegerList();

        // An empty first step passes; only a set value must be one of the workflow's steps, so
        // steps [5, 6] with firstStepId 7 throws.
        if (!workflow.isFieldEmpty(FIRST_STEP_ID) && !workflowStepIds.contains(workflow.getAsInteger(FIRST_STEP_ID))) {
            throw new IllegalArgumentException("FirstStepId " + workflow.getAsInteger(FIRST_STEP_ID) + " is illegal for workflow: " + workflowId + " Allowed Steps: " + workflowStepIds);
        }

        if (!workflow.isFieldEmpty(DEFAULT_STEP_ID) && !workflowStepIds.contains(workflow.getAsInteger(DEFAULT_STEP_ID))) {
            throw new IllegalArgumentException("DefaultStepId " + workflow.getAsInteger(DEFAULT_STEP_ID) + " is illegal for workflow: " + workflowId + " Allowed Steps: " + workflowStepIds);
        }

        // The OR query also returns transitions owned by other workflows that touch one of these
        // steps, and this workflow's transitions that point at foreign steps, so the loop below
        // catches cross-links in both directions.
        List<EntityDTO> transitionList =
                QueryUtils.select()
                        .from(EntityNameConstants.WORKFLOWTRANSITION)
                        .where(SQLUtils.in(FROM_STEP_ID, workflowStepIds, Integer.class) + " OR " +
                                SQLUtils.in(TO_STEP_ID, workflowStepIds, Integer.class) + " OR WORKFLOWID=" + workflowId)
                        .getRecordList();

        for (EntityDTO transition : transitionList) {
            Integer wfId = transition.getAsInteger(WORKFLOW_ID);
            Integer fsId = transition.getAsInteger(FROM_STEP_ID);
            Integer tsId = transition.getAsInteger(TO_STEP_ID);

            // For example, a transition from step 5 that is owned by workflow 2 fails here while
            // workflow 1 is being validated.
            if (!CommonUtils.isSame(workflowId, wfId)) {
                throw new IllegalArgumentException(String.format(ILLEGAL_TRANSITION_MESSAGE, transition.getId(), workflowId, "WF Ids are not same"));
            }

            // Both ends of a transition must be steps of this workflow; the first failing check
            // decides the message.
            if (!workflowStepIds.contains(fsId)) {
                throw new IllegalArgumentException(String.format(ILLEGAL_TRANSITION_MESSAGE, transition.getId(), workflowId, "From Step Id not in StepIds"));
            }

            if (!workflowStepIds.contains(tsId)) {
                throw new IllegalArgumentException(String.format(ILLEGAL_TRANSITION_MESSAGE, transition.getId(), workflowId, "To Step Id not in StepIds"));
            }
        }

    }

    /**
     * Метод присваивает поле workflowId EntityDTO родительского workflow_step Transition и Transition access
     * Набор родительских полей зависит от вводимой сущности
     *
     * @param entityDTO Transition или Transition Access
     */
    public static void setWorkflowId(EntityDTO entityDTO) {
        // A transition inherits the workflow of its from-step, and an access record inherits that
        // of its transition; any other entity type is left unchanged.
        if (CommonUtils.isSame(entityDTO.getEntityTypeId(), EntityNameConstants.WORKFLOWTRANSITION)) {
            EntityDTO fromStep = QueryUtils.getRecordById(EntityNameConstants.WORKFLOWSTEP, entityDTO.getAsInteger(FROM_STEP_ID));
            entityDTO.set(WORKFLOW_ID, fromStep.get(WORKFLOW_ID));
        }else if(CommonUtils.isSame(entityDTO.getEntityTypeId(), EntityNameConstants.WORKFLOWTRANSITIONACCESS)){
            EntityDTO transition = QueryUtils.getRecordById(EntityNameConstants.WORKFLOWTRANSITION, entityDTO.getAsInteger("transitionId"));
            entityDTO.set(WORKFLOW_ID, transition.get(WORKFLOW_ID));
        }
    }

    /**
     * Метод служит для проверки цикличности для шагов, указанных в WfTransition c автоматическим типом перехода
     * и выдачи замечаний (без прерывания исполнения), если в записи таковые отмечены
     *
     * @param workflowId - id Workflow
     */
    public static void checkLoops(Integer workflowId) {
        // Every failure, including query errors, is turned into a warning below, so a save that
        // calls this is never aborted by it.
        try {
            List<EntityDTO> transitionList = QueryUtils.select()
                    .from(EntityNameConstants.WORKFLOWTRANSITION)
                    .where("isActive=1 and TRANSITIONTYPE='" + TransitionType.AUTOMATIC.getName() + "' and " + "workflowId=" + workflowId)
                    .getRecordList();
            // Each active automatic transition becomes a directed edge from-step to to-step, and
            // GraphUtils.getLoops returns each cycle as a list of step ids.
            List<Pair<Integer, Integer>> relations = transitionList.stream()
                    .map(transition -> Pair.of(transition.getAsInteger(FROM_STEP_ID), transition.getAsInteger(TO_STEP_ID))).collect(Collectors.toList());
            List<List<Integer>> loops = GraphUtils.getLoops(relations);

            if (!CommonUtils.isEmpty(loops)) {
                // Step names are loaded only when a loop exists; a step missing from this map,
                // such as an inactive one, is printed as "null" by the joining collector.
                Map<Integer, String> stepIdNameMap = QueryUtils.select().from(EntityNameConstants.WORKFLOWSTEP).where("isActive=1 and workflowId=" + workflowId).getMapIntStr(WORKFLOW_STEP_ID, "displayName");
                loops.forEach(loop -> {
                    // A loop through steps named A and B produces one warning listing 'A', 'B' for
                    // the user.
                    String warnMsg = "Обнаружен циклический переход между шагами Workflow " + workflowId + ": '"
                            + loop.stream().map(stepIdNameMap::get).collect(Collectors.joining("', '")) + "'.";
                    log.warn("checkLoops: " + warnMsg);
                    ContextUtils.addMessage(warnMsg, MessageType.WARNING);
                });
            }
        } catch (Exception e) {
            log.error("Failed to validate cyclic lookups for Workflow " + workflowId, e);
            ContextUtils.addMessage("Не удалось выполнить проверку на циклические переходы для Workflow " +
                    workflowId + ": " + e.getMessage(), MessageType.WARNING);
        }
    }

    /**
     * Fills workflowId and workspace id from the parent transition only when workflowId is
     * missing, so a record that already has a workflowId keeps its workspace id as well.
     */
    public static void beforeSaveSetTransitionAccessFields(final EntityDTO transitionAccessDTO) {
        if (transitionAccessDTO.getAsInteger("workflowId") == null) {
            EntityDTO transitionDTO = QueryUtils.getRecordById(EntityNameConstants.WORKFLOWTRANSITION, transitionAccessDTO.getAsInteger("transitionId"));
            transitionAccessDTO.set("workflowId", transitionDTO.getAsInteger("workflowId"));
            transitionAccessDTO.set(FieldNameConstants.WORKSPACE_ID, transitionDTO.getAsInteger(FieldNameConstants.WORKSPACE_ID));
        }
    }

    /**
     * Добавляет запись разрешения перехода с указанием объекта разрешения: роли, группы, пользователя.
     * Если такое разрешение на переход уже имеется, то не добавляет повторно.
     */
    public static void addTransitionAccess(final Integer transitionId, final AccessObjectType accessObjectType, final String accessObjectSN) {
        // A grant counts as a duplicate when transition id, access type name and short name all
        // match, which makes repeated calls idempotent.
        EntityDTO transitionAccess = QueryUtils.select().from(EntityNameConstants.WORKFLOWTRANSITIONACCESS)
                .where("transitionId=:_t_id and accessObject=:_a_obj and accessObjectSn=:_a_obj_sn")
                .bind("_t_id", transitionId)
                .bind("_a_obj", accessObjectType.getName())
                .bind("_a_obj_sn", accessObjectSN)
                .getRecord();
        if (!CommonUtils.isEmpty(transitionAccess)) {
            return;
        }
        // The workflow id comes from the cached transition rather than a fresh database read.
        Transition transition = CacheManager.getInstance().getTransition(transitionId);
        transitionAccess = new EntityDTO(EntityNameConstants.WORKFLOWTRANSITIONACCESS);
        transitionAccess.set("TRANSITIONID", transitionId);
        transitionAccess.set("accessObject", accessObjectType.getName());
        transitionAccess.set("accessObjectSn", accessObjectSN);
        transitionAccess.set("workflowId", transition.getWorkflowId());
        transitionAccess.doInsert();
    }

    /**
     * Добавляет запись разрешения перехода с указанием объекта разрешения: пользователя или группы.
     * Если такое разрешение на переход уже имеется, то не добавляет повторно.
     */
    public static void addTransitionAccess(final Integer transitionId, final AccessObjectType accessObjectType, final Integer accessObjectId) {
        // Resolves the numeric id to a short name through the cache and delegates to the overload
        // above; only groups and users are accepted and any other type throws.
        if (accessObjectType == AccessObjectType.ACCESS_GROUP) {
            addTransitionAccess(transitionId, accessObjectType, CacheManager.getInstance().getAccessGroup(accessObjectId).getShortName());
        }
        else if (accessObjectType == AccessObjectType.USER) {
            addTransitionAccess(transitionId, accessObjectType, CacheManager.getInstance().getUser(accessObjectId).getShortName());
        }
        else {
            throw new IllegalArgumentException("addTransitionAccess unsupported accessObjectType: " + accessObjectType.getName());
        }
    }
}
