/*
 * Wraps one WizardStep for a response, copying its id, display name, type and order, and pairing
 * them with a status and a visited flag that the caller supplies. Nothing here derives the status
 * or the flag from the step itself. All fields are final and set only in the constructor, so each
 * instance is an immutable snapshot. toString lists all six fields and puts displayName in single
 * quotes.
 */
package ru.ip.server.rest.v2.response.wizard;

import ru.ip.server.logic.wizard.WizardStep;
import ru.ip.server.logic.wizard.WizardStepType;

public class WizardStepDto {

    private final Integer wizardStepId;

    private final String displayName;

    private final WizardStepType wizardStepType;

    private final Integer wizardStepOrder;

    private final WizardStepStatus status;

    private final Boolean isVisited;

    /**
     * The step must be non-null because four of its getters are called. status and isVisited are
     * stored as given and are not checked against each other, so a caller can pass CURRENT with
     * false.
     */
    public WizardStepDto(WizardStep wizardStep, WizardStepStatus status, Boolean isVisited) {
        wizardStepId = wizardStep.getWizardStepId();
        displayName = wizardStep.getStepDisplayName();
        wizardStepType = wizardStep.getWizardStepType();
        wizardStepOrder = wizardStep.getWizardStepOrder();
        this.isVisited = isVisited;
        this.status = status;
    }

    public Integer getWizardStepId() {
        return wizardStepId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public WizardStepType getWizardStepType() {
        return wizardStepType;
    }

    public Integer getWizardStepOrder() {
        return wizardStepOrder;
    }

    public WizardStepStatus getStatus() {
        return status;
    }

    /**
     * The getter is named getVisited although the field is isVisited.
     */
    public Boolean getVisited() {
        return isVisited;
    }

    @Override
    public String toString() {
        return "WizardStepDto{" +
                "wizardStepId=" + wizardStepId +
                ", displayName='" + displayName + '\'' +
                ", wizardStepType=" + wizardStepType +
                ", wizardStepOrder=" + wizardStepOrder +
                ", status=" + status +
                ", isVisited=" + isVisited +
                '}';
    }
}
