/*
 * Describes one transition by the internal names of its source and target steps plus its display
 * name. Both step ids must be keys in stepList, because otherwise get returns null and reading the
 * internal name throws NullPointerException.
 */
package ru.ip.server.rest.v2.response.workflow;

import java.util.Map;

import ru.ip.server.logic.workflow.Step;
import ru.ip.server.logic.workflow.Transition;

public class WorkflowTransitions {

    private final String from;
    private final String to;
    private final String displayName;

    public WorkflowTransitions(Transition transition, Map<Integer, Step> stepList) {
        from = stepList.get(transition.getFromStepId()).getInternalName();
        to = stepList.get(transition.getToStepId()).getInternalName();
        displayName = transition.getDisplayName();
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    public String getDisplayName() {
        return displayName;
    }
}
