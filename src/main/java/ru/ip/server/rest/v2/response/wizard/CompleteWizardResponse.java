/*
 * Single-record response for a wizard step that also carries the wizard's state. The record
 * display is the current step's display id, and the nested WizardResponse is built from the same
 * wizard, step id, step log string and entity.
 */
package ru.ip.server.rest.v2.response.wizard;

import ru.ip.server.entity.EntityDTO;
import ru.ip.server.logic.wizard.Wizard;
import ru.ip.server.logic.wizard.WizardStep;
import ru.ip.server.rest.v2.response.SingleRecordResponse;

public class CompleteWizardResponse extends SingleRecordResponse {

    private final WizardResponse wizard;

    public CompleteWizardResponse(Wizard wizard, Integer currentWizardStepId, String entityWizardStep, EntityDTO entity) {
        super(((WizardStep) wizard.getSteps().get(currentWizardStepId)).getDisplayId(), entity);

        this.wizard = new WizardResponse(wizard, currentWizardStepId, entityWizardStep, entity);
    }

    public WizardResponse getWizard() {
        return wizard;
    }
}
