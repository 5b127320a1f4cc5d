/*
 * Builds a snapshot of one entity's position in a workflow: the entity's table and key, the
 * workflow id, a map of transitions by short name, and a map of step states by internal name. Step
 * states depend on two lookups. The first is the entity's current step, found by its
 * workflowStepId. The second is the set of visited steps, rebuilt from the entity's rows in the
 * transition log. Both are worked out once and shared by every EntityWorkflowStepState.
 */
package ru.ip.server.rest.v2.response.workflow;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import ru.ip.server.entity.EntityDTO;
import ru.ip.server.logic.workflow.Step;
import ru.ip.server.logic.workflow.Transition;
import ru.ip.server.logic.workflow.Workflow;
import ru.ip.server.rest.v2.response.BaseServerResponse;
import ru.ip.server.utils.QueryUtils;

public class WorkflowStateResponse extends BaseServerResponse {

    private final String tableName;

    private final Integer id;

    private final Integer workflowId;

    private final Map<String, WorkflowTransitions> transitions;

    private final Map<String, EntityWorkflowStepState> states;

    public WorkflowStateResponse(EntityDTO entityRecord, Workflow workflow) {
        tableName = entityRecord.getTableName();
        id = entityRecord.getKeyValue();
        workflowId = workflow.getWorkflowId();

        transitions = fillTransitions(workflow);
        states = fillStates(workflow, entityRecord);
    }

    public String getTableName() {
        return tableName;
    }

    public Integer getId() {
        return id;
    }

    public Integer getWorkflowId() {
        return workflowId;
    }

    public Map<String, EntityWorkflowStepState> getStates() {
        return states;
    }

    public Map<String, WorkflowTransitions> getTransitions() {
        return transitions;
    }

    private Map<String, WorkflowTransitions> fillTransitions(Workflow workflow) {
        Set<Integer> stepsIds = workflow.getStepList().keySet();

        // Transitions whose endpoints are not both in the step list are dropped, so the
        // WorkflowTransitions constructor can always resolve both step names. Collectors.toMap
        // throws IllegalStateException if two transitions share a short name.
        return workflow.getTransitionList().values().stream()
                .filter(t -> stepsIds.contains(t.getFromStepId()) && stepsIds.contains(t.getToStepId()))
                .collect(Collectors.toMap(Transition::getShortName,
                        t -> new WorkflowTransitions(t, workflow.getStepList())));
    }

    private Map<String, EntityWorkflowStepState> fillStates(Workflow workflow, EntityDTO entityRecord) {
        Map<Integer, Step> visitedSteps = getVisitedSteps(workflow, entityRecord);
        Step currentStep = getCurrentStepName(workflow, entityRecord);
        return workflow.getStepList().values().stream()
                .map(step -> new EntityWorkflowStepState(step, currentStep, visitedSteps))
                .collect(Collectors.toMap(EntityWorkflowStepState::getInternalName, Function.identity()));
    }

    private Map<Integer, Step> getVisitedSteps(Workflow workflow, EntityDTO entityRecord) {
        // The query reads the transition ids logged for this entity, matching both its entity type
        // and its key.
        return QueryUtils.select("transitionId")
                .from("entitytransitionlog")
                .andWhere("entityTypeId = :eti").bind("eti", entityRecord.getEntityTypeId())
                .where("entityId = :eid").bind("eid", entityRecord.getKeyValue())
                .getIntegerList()
                .stream()
                .filter(transitionId -> workflow.getTransitionList().containsKey(transitionId))
                .map(transitionId -> workflow.getTransitionList().get(transitionId))
                .flatMap(transition -> Stream.of(transition.getFromStepId(), transition.getToStepId()))
                .map(workflow::getStep)
                .reduce(new HashMap<>(), (map, step) -> {
                    map.put(step.getStepId(), step);
                    return map;
                }, (x, y) -> y);
    }

    /**
     * Despite the name, this returns the Step itself. It is null when the entity's workflowStepId
     * is not a key of the step list.
     */
    private Step getCurrentStepName(Workflow workflow, EntityDTO entityRecord) {
        return workflow.getStepList().get(entityRecord.getWorkflowStepId());
    }
}
