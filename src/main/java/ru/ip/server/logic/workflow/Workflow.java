/*
 * Loads one workflow record by id together with all its step and transition records, keyed by
 * their ids, and answers lookups of steps and transitions by id or name. The constructor queries
 * the workflow row. setContents then fills both maps and reconciles the first step's id and short
 * name. Step lookups that fail add an error message to the context and return null, whereas
 * transition lookups throw LocalizedValidationException.
 */
package ru.ip.server.logic.workflow;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.FieldNameConstants;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.LocalizedValidationException;
import ru.ip.server.exception.NotFoundException;
import ru.ip.server.logic.message.MessageType;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.QueryUtils;

public class Workflow {

    public static final String WORKFLOW_ID = "workflowId";

    private static final String ILLEGAL_STEP_MESSAGE = "Step with id/name '%s' is illegal for workflow '%s' (%s)";
    private static final String STEP_NOT_FOUND_ERROR_MESSAGE = "Нет шага с таким shortName: '%s', в Жизненном цикле: '%s', при назначении первого шага.";
    private static final String TRANSITION_NOT_FOUND_MSG_CODE = "Workflow.transitionNotFound";

    private Integer workflowId;
    private Integer firstStepId;
    private Integer defaultStepId;
    private String firstStepSN;
    private String displayName;
    private String definition;
    /**
     * Maps step id to step and transition id to transition. Both are filled once during
     * construction and exposed directly by the list getters.
     */
    private final Map<Integer, Step> steps = new HashMap<>();
    private final Map<Integer, Transition> transitions = new HashMap<>();
    private Integer workspaceId;

    /**
     * Throws IllegalArgumentException when no workflow row has this id.
     */
    public Workflow(Integer workflowId){
        this.workflowId = workflowId;

        EntityDTO workflowDTO =  QueryUtils.select().from(EntityNameConstants.WORKFLOW).whereId(this.workflowId).getRecord();
        if (CommonUtils.isEmpty(workflowDTO)) {
            throw new IllegalArgumentException("Workflow with workflowId=" + workflowId + " not found.");
        }
        setContents(workflowDTO);
    }

    private void setContents (EntityDTO workflow){

        if ((workflow == null) || (workflow.isEmpty())){
            throw new IllegalArgumentException("Workflow is NULL");
        } else {
            // The id is re-read from the record, replacing the constructor argument.
            this.workflowId = workflow.getId();
            this.displayName = workflow.getAsString(FieldNameConstants.DISPLAY_NAME);
            this.firstStepId = workflow.getAsInteger("FIRSTSTEPID");
            this.defaultStepId = workflow.getAsInteger("DEFAULTSTEPID");
            this.firstStepSN = workflow.getAsString("FIRSTSTEPSN");
            this.definition = workflow.getAsString("DEFINITION");
            this.workspaceId = workflow.getAsInteger(FieldNameConstants.WORKSPACE_ID);
            List<EntityDTO> wfStepList = QueryUtils.select()
                    .from(EntityNameConstants.WORKFLOWSTEP)
                    .where("workflowId=:wfid")
                    .bind("wfid", workflowId)
                    .getRecordList();
            for (EntityDTO wfStepDTO : wfStepList){
                Step step = new Step(wfStepDTO);
                steps.put(step.getStepId(), step);
            }

            List<EntityDTO> wfTranList = QueryUtils.select()
                    .from(EntityNameConstants.WORKFLOWTRANSITION)
                    .where("workflowId=:wfid")
                    .bind("wfid", workflowId)
                    .getRecordList();
            for (EntityDTO wfTranDTO : wfTranList){
                Transition tran = new Transition(wfTranDTO);
                this.transitions.put(tran.getTransitionId(), tran);
            }
            // Runs last because it needs the steps map to be filled.
            firstAndDefaultStepNormalization();
        }
    }

    public Integer getWorkflowId(){
        return this.workflowId;
    }

    public Integer getFirstStepId(){
        return this.firstStepId;
    }

    public Integer getDefaultStepId() {
        return this.defaultStepId;
    }

    public String getFirstStepSN(){
        return this.firstStepSN;
    }

    public String getDisplayName(){
        return this.displayName;
    }

    /**
     * Returns the live map, so changes made by callers alter this workflow's steps.
     */
    public Map<Integer, Step> getStepList(){
        return this.steps;
    }

    /**
     * A missing id is not an exception: an ERROR message is added to the request context and null
     * is returned, so callers must check for null.
     */
    public Step getStep(Integer stepId){
        if (steps.containsKey(stepId)){
            return steps.get(stepId);
        } else {
            ContextUtils.addMessage(String.format(ILLEGAL_STEP_MESSAGE, stepId, this.displayName, this.workflowId), MessageType.ERROR);
            return null;
        }
    }

    public Boolean hasStep(Integer stepId){
        return steps.containsKey(stepId);
    }

    /**
     * Matches the internal name ignoring case. A null name matches no step and gives false.
     */
    public Boolean hasStep(String stepName){
        Optional<Step> step = steps.values().stream().filter(s-> s.getInternalName().equalsIgnoreCase(stepName)).findFirst();
        return step.isPresent();
    }

    /**
     * A null name returns null without a message, and an unknown name adds an ERROR message and
     * returns null. With several case-insensitive matches, the first found in map iteration order
     * wins.
     */
    public Step getStep(String stepName) {
        if (stepName == null) {
            return null;
        }

        final Optional<Step> step = steps.values().stream()
                .filter(s -> s.getInternalName().equalsIgnoreCase(stepName))
                .findFirst();
        if (step.isPresent()) {
            return step.get();
        } else {
            ContextUtils.addMessage(String.format(ILLEGAL_STEP_MESSAGE, stepName, this.displayName, this.workflowId), MessageType.ERROR);
            return null;
        }
    }


    public Map<Integer, Transition> getTransitionList(){
        return this.transitions;
    }

    /**
     * Numeric content, such as 15 or "15", is treated as a transition id; anything else is treated
     * as a name.
     */
    public Transition getTransitionByIdOrName(Object idOrName){
        if (CastUtils.isNumberContent(idOrName)) {
            return getTransition(CastUtils.getIntegerValue(idOrName));
        }
        return getTransition(CastUtils.getStringValue(idOrName));
    }

    public Transition getTransition(Integer transitionId){
        Transition transition = this.transitions.get(transitionId);
        if (transition == null) {
            throw new LocalizedValidationException(TRANSITION_NOT_FOUND_MSG_CODE, transitionId, workflowId);
        }
        return transition;
    }

    /**
     * Matches the internal or short name, ignoring case. An empty name or no match throws the same
     * localized error as an unknown id.
     */
    public Transition getTransition(String transitionName){
        if (CommonUtils.isEmpty(transitionName)) {
            throw new LocalizedValidationException(TRANSITION_NOT_FOUND_MSG_CODE, transitionName, workflowId);
        }

        for (Transition t : this.transitions.values()) {
            if (transitionName.equalsIgnoreCase(t.getInternalName()) || transitionName.equalsIgnoreCase(t.getShortName())) {
                return t;
            }
        }

        throw new LocalizedValidationException(TRANSITION_NOT_FOUND_MSG_CODE, transitionName, workflowId);
    }

    public Integer getWorkspaceId() {
        return workspaceId;
    }

    public String getDefinition() {
        return definition;
    }

    @Override
    public String toString() {
        return "Workflow{" +
                "workflowId=" + workflowId +
                ", firstStepId=" + firstStepId +
                ", defaultStepId=" + defaultStepId +
                ", firsStepSN='" + firstStepSN + '\'' +
                ", displayName='" + displayName + '\'' +
                ", definition='" + definition + '\'' +
                ", steps=" + steps +
                ", transitions=" + transitions +
                '}';
    }

    /**
     * When only firstStepId is set, the short name is copied from that step. When a short name is
     * set it wins: firstStepId is replaced by the id of the step with that short name, ignoring
     * case, and NotFoundException is raised if no step has it. Example: FIRSTSTEPSN 'draft' with a
     * step 'Draft' of id 7 sets firstStepId to 7.
     */
    private void firstAndDefaultStepNormalization() {
        if (CommonUtils.isEmpty(getFirstStepSN()) && !CommonUtils.isEmpty(firstStepId)) {
            firstStepSN = steps.get(firstStepId).getShortName();
        } else if (!CommonUtils.isEmpty(getFirstStepSN())) {
            firstStepId = steps.values().stream()
                    .filter(step -> step.getShortName().equalsIgnoreCase(getFirstStepSN()))
                    .map(Step::getStepId)
                    .findAny()
                    .orElseThrow(() -> new NotFoundException(String.format(STEP_NOT_FOUND_ERROR_MESSAGE, getFirstStepSN(), displayName)));
        }
        // defaultStepId always ends up equal to firstStepId, replacing the value read from
        // DEFAULTSTEPID.
        defaultStepId = firstStepId;
    }
}
