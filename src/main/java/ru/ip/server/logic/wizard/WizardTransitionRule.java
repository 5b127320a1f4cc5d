/*
 * Holds one rule binding read from a wizard_transition_rule row: which rule runs for a transition,
 * in what order, and whether it runs after the step move instead of before it. The object cannot
 * change once built, and it is built either from a record already loaded or by id through a record
 * lookup.
 */
package ru.ip.server.logic.wizard;

import ru.ip.server.entity.EntityDTO;
import ru.ip.server.utils.QueryUtils;

public class WizardTransitionRule {

    private final Integer wizardTransitionId;

    private final Integer orderOfExecution;

    private final Integer ruleId;

    private final boolean executeAfterTransition;

    private final Integer wizardId;

    public WizardTransitionRule(Integer wizardTransitionRuleId) {
        this(QueryUtils.getRecordById("wizard_transition_rule", wizardTransitionRuleId));
    }

    public WizardTransitionRule(EntityDTO record) {
        this.wizardTransitionId = record.getAsInteger("wizard_transition_id");
        this.orderOfExecution = record.getAsInteger("order_of_execution");
        this.ruleId = record.getAsInteger("rule");
        // Unlike the nullable Integer fields, this flag is a primitive boolean and is read with
        // false as the extra argument.
        this.executeAfterTransition = record.getAsBooleanNullSub("execute_after_transition", false);
        this.wizardId = record.getAsInteger("wizard_id");
    }

    public Integer getWizardTransitionId() {
        return wizardTransitionId;
    }

    public Integer getOrderOfExecution() {
        return orderOfExecution;
    }

    public Integer getRuleId() {
        return ruleId;
    }

    public boolean isExecuteAfterTransition() {
        return executeAfterTransition;
    }

    public Integer getWizardId() {
        return wizardId;
    }
}
