/*
 * Holds an immutable snapshot of one wizard_step row, built either from a row id or from an
 * already loaded record. Besides the plain columns it keeps a Java snippet, which
 * getAutomaticStepTransition evaluates to get a step short name and then maps to that step's id.
 */
package ru.ip.server.logic.wizard;

import ru.ip.server.ServerDTO;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.javainterpreter.JavaInterpreter;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.QueryUtils;

/**
 * WizardStep instance.
 */
public class WizardStep {

    public static final String WIZARD_ID = "wizard_id";
    /**
     * Passed as the variable name argument of JavaInterpreter.evalBase when the automatic step
     * code is evaluated.
     */
    public static final String JAVA_WIZARD_STEP_VARIABLE_NAME = "automaticStepSN";

    private final Integer wizardStepId;
    private final Integer displayId;
    private final String stepDisplayName;
    private final WizardStepType wizardStepType;
    private final Integer wizardStepOrder;
    private final String automaticStepTransition;

    public WizardStep(Integer wizardStepId) {
        this(QueryUtils.getRecordById("wizard_step", wizardStepId));
    }

    public WizardStep(EntityDTO wizardStepDto) {
        this.wizardStepId = wizardStepDto.getKeyValue();
        this.stepDisplayName = wizardStepDto.getAsString("displayName");
        // An empty or unknown wizard_step_type makes fromString throw, so such a row cannot be
        // loaded.
        this.wizardStepType = WizardStepType.fromString(wizardStepDto.getAsString("wizard_step_type"));
        this.wizardStepOrder = wizardStepDto.getAsInteger("wizard_step_order");
        this.displayId = wizardStepDto.getAsInteger("display");
        this.automaticStepTransition = wizardStepDto.getAsString("automatic_step_calculation");
    }

    public Integer getWizardStepId() {
        return wizardStepId;
    }

    public Integer getDisplayId() {
        return displayId;
    }

    public String getStepDisplayName() {
        return stepDisplayName;
    }

    public WizardStepType getWizardStepType() {
        return wizardStepType;
    }

    public Integer getWizardStepOrder() {
        return wizardStepOrder;
    }

    @Override
    public String toString() {
        return "WizardStep{" +
                "wizardStepId=" + wizardStepId +
                ", displayId=" + displayId +
                ", stepDisplayName='" + stepDisplayName + '\'' +
                ", wizardStepType=" + wizardStepType +
                ", wizardStepOrder=" + wizardStepOrder +
                ", automaticStepTransition='" + automaticStepTransition + '\'' +
                '}';
    }

    public Integer getAutomaticStepTransition(ServerDTO serverDTO) {
        // Returns null when no code is stored; otherwise the code's result, as a string, is looked
        // up as a wizard_step short name, e.g. a result "step_b" returns the id of the step named
        // step_b.
        return CommonUtils.isEmpty(this.automaticStepTransition) ? null :
                QueryUtils.getRecordByShortName(
                        "wizard_step",
                        CastUtils.getStringValue(JavaInterpreter.evalBase(automaticStepTransition, serverDTO, JAVA_WIZARD_STEP_VARIABLE_NAME))
                ).getKeyValue();
    }
}
