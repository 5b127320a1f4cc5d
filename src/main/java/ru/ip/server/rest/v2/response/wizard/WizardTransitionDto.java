/*
 * Copies one WizardTransition into a read-only response object: its id, short and display names,
 * type, order, the ids of the steps it leaves and enters, and whether it is the last one. The
 * source object is read once in the constructor and no reference to it is kept. Every getter
 * returns a stored final field, so the values never change after construction.
 */
package ru.ip.server.rest.v2.response.wizard;

import ru.ip.server.logic.wizard.WizardStepType;
import ru.ip.server.logic.wizard.WizardTransition;

public class WizardTransitionDto {

    private final Integer wizardTransitionId;

    private final String shortName;

    private final String displayName;

    /**
     * The transition's type is held as a WizardStepType, the same enum that the wizard steps use.
     */
    private final WizardStepType wizardTransitionType;

    private final Integer wizardTransitionOrder;

    private final Integer fromStepId;

    private final Integer toStepId;

    private final Boolean isLast;

    /**
     * The transition must be non-null, because each of its eight getters is called directly.
     */
    public WizardTransitionDto(WizardTransition wizardTransition) {
        wizardTransitionId = wizardTransition.getWizardTransitionId();
        shortName = wizardTransition.getShortName();
        displayName = wizardTransition.getDisplayName();
        wizardTransitionType = wizardTransition.getWizardTransitionType();
        wizardTransitionOrder = wizardTransition.getWizardTransitionOrder();
        fromStepId = wizardTransition.getFromStepId();
        toStepId = wizardTransition.getToStepId();
        isLast = wizardTransition.isLast();
    }

    public Integer getWizardTransitionId() {
        return wizardTransitionId;
    }

    public String getShortName() {
        return shortName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public WizardStepType getWizardTransitionType() {
        return wizardTransitionType;
    }

    public Integer getWizardTransitionOrder() {
        return wizardTransitionOrder;
    }

    public Integer getFromStepId() {
        return fromStepId;
    }

    public Integer getToStepId() {
        return toStepId;
    }

    public Boolean getLast() {
        return isLast;
    }
}
