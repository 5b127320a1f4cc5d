/*
 * Step DTO for automatic steps that adds the transition the step picks for the entity. The choice
 * is asked of WizardStep once, in the constructor, with the entity's ServerDTO, and then stays
 * fixed.
 */
package ru.ip.server.rest.v2.response.wizard;

import ru.ip.server.ServerDTO;
import ru.ip.server.logic.wizard.WizardStep;

public class WizardStepAutomaticDto extends WizardStepDto {
    private final Integer automaticStepTransition;

    public WizardStepAutomaticDto(WizardStep wizardStep, ServerDTO serverDTO, WizardStepStatus status, Boolean isVisited) {
        super(wizardStep, status, isVisited);
        this.automaticStepTransition = getAutomaticStepTransition(wizardStep, serverDTO);
    }

    public Integer getAutomaticStepTransition() {
        return automaticStepTransition;
    }

    @Override
    public String toString() {
        // Prints this class's field first and then appends the parent's toString.
        return "WizardStepAutomaticDto{" +
                "automaticStepTransition=" + automaticStepTransition +
                "} " + super.toString();
    }

    //методы
    private Integer getAutomaticStepTransition(WizardStep wizardStep, ServerDTO serverDTO) {
        return wizardStep.getAutomaticStepTransition(serverDTO);
    }
}
