/*
 * Works out how one workflow step looks for one entity, by comparing the step with the entity's
 * current step and with the steps reached in its transition log. WorkflowStateResponse creates one
 * instance for each step and passes every instance the same currentStep and visited map. The
 * status is computed once in the constructor and does not change afterwards.
 */
package ru.ip.server.rest.v2.response.workflow;

import java.util.Map;
import java.util.Objects;

import ru.ip.server.logic.workflow.Step;
import ru.ip.server.utils.CommonUtils;

public class EntityWorkflowStepState {

    private final String internalName;
    private final String displayName;
    private final WorkflowStepStatus status;
    private final Integer sortOrder;
    private final boolean isNotShown;

    /**
     * visitedStepNames is keyed by step id and holds Step values, not names.
     */
    public EntityWorkflowStepState(Step step, Step currentStep, Map<Integer, Step> visitedStepNames) {
        internalName = step.getInternalName();
        displayName = step.getDisplayName();
        sortOrder = step.getSortOrder();
        // This call must stay after internalName is assigned, because setWorkflowStepStatus
        // compares currentStep with that field. currentStep must be non-null.
        status = setWorkflowStepStatus(step, currentStep, visitedStepNames);
        isNotShown = CommonUtils.nullSub(step.getIsNotShown(), false);
    }

    public String getInternalName() {
        return internalName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Integer getSortOrder() {
        return sortOrder;
    }

    public WorkflowStepStatus getStatus() {
        return status;
    }

    public Boolean getIsNotShown() {
        return isNotShown;
    }

    @Override
    public String toString() {
        return "EntityWorkflowStepState{" +
                "internalName='" + internalName + '\'' +
                ", displayName='" + displayName + '\'' +
                ", status=" + status +
                ", sortOrder=" + sortOrder +
                ", isNotShown=" + isNotShown +
                '}';
    }

    /**
     * The checks run in order and the first match wins, so a step that is current is reported as
     * CURRENT even if it was also visited.
     */
    private WorkflowStepStatus setWorkflowStepStatus(Step step, Step currentStep, Map<Integer, Step> visitedStepNames) {
        if (currentStep.getInternalName().equals(internalName)) {
            return WorkflowStepStatus.CURRENT;
        } else if (visitedStepNames.containsKey(step.getStepId()) && Objects.nonNull( visitedStepNames.get(step.getStepId()).getSortOrder())
                && currentStep.getSortOrder() < visitedStepNames.get(step.getStepId()).getSortOrder()) {
            return WorkflowStepStatus.ROLLBACK;
        } else if (visitedStepNames.containsKey(step.getStepId())) {
            return WorkflowStepStatus.VISITED;
        } else{
            return WorkflowStepStatus.NOT_VISITED;
        }
    }
}
