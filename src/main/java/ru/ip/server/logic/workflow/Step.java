/*
 * Holds one workflow step loaded from the WORKFLOWSTEP entity together with its outgoing
 * transitions. Both constructors end in setContents. It copies the record's fields, then queries
 * the WORKFLOWTRANSITION rows whose fromStepId equals this step and builds a Transition for each.
 * Each Transition loads its own access entries, so building a step runs one extra query per
 * outgoing transition.
 */
package ru.ip.server.logic.workflow;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.FieldNameConstants;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.utils.QueryUtils;

public class Step
{
	private Integer stepId;
	private Integer workflowId;
	private String internalName;
	private String shortName;
	private String displayName;
	private Integer sortOrder;
	private Boolean isNotShown;
	
	
	/**
	 * Keyed by transition id; insertion order follows the query's sortOrder, so the list and id
	 * getters return transitions in that order.
	 */
	private final Map<Integer, Transition> outTransitions = new LinkedHashMap<Integer, Transition>();
	
	/**
	 * Throws IllegalArgumentException when no step record has this id; stepId is then overwritten
	 * by the loaded record's own id.
	 */
	public Step (Integer workflowStepId)
	{
		stepId = workflowStepId;

		EntityDTO stepDTO = QueryUtils.select().from(EntityNameConstants.WORKFLOWSTEP).whereId(stepId).getRecord();
		if (stepDTO.isEmpty())
			throw new IllegalArgumentException("WorkFlowStep with workflowStepId=" + workflowStepId + " not found.");

		setContents(stepDTO);
	}

	/**
	 * A null or empty record is rejected by setContents with IllegalArgumentException.
	 */
	public Step (EntityDTO step)
	{
		setContents(step);
	}
	
	private void setContents(EntityDTO step)
	{
		if ((step != null) && (! step.isEmpty())) {
			stepId = step.getId();
			shortName = step.getShortName();
			displayName = step.getAsString(FieldNameConstants.DISPLAY_NAME);

			workflowId = step.getAsInteger("workflowId");
			internalName = step.getAsString("internalName");

			sortOrder = step.getAsInteger("sortOrder");

			isNotShown = step.getAsBoolean("isNotShown");

			// Must run after stepId is assigned, since the filter is bound to it.
			List<EntityDTO> transitionList = QueryUtils.select().from(EntityNameConstants.WORKFLOWTRANSITION).where("fromStepId=:_f_step_id")
																	.bind("_f_step_id", stepId).orderBy("sortOrder").getRecordList();
			for (EntityDTO transitionDTO : transitionList) {
				Transition transition = new Transition(transitionDTO);
				outTransitions.put(transition.getTransitionId(), transition);
			}
		}
		else
			throw new IllegalArgumentException("WorkflowStep is NULL");
	}

	public Integer getStepId()
	{
		return stepId;
	}

	public String getShortName()
	{
		return shortName;
	}

	public Integer getWorkflowId()
	{
		return workflowId;
	}

	public String getDisplayName()
	{
		return displayName;
	}

	public String getInternalName()
	{
		return internalName;
	}

	public Integer getSortOrder()
	{
		return sortOrder;
	}

	public Boolean hasTransition(Integer transitionId)
	{
		return outTransitions.containsKey(transitionId);
	}

	public Transition getTransition(Integer transitionId)
	{
		return outTransitions.get(transitionId);
	}

	public Boolean getIsNotShown() {
		return isNotShown;
	}

	/**
	 * Returns a new list on each call, so callers changing it leave the step's map untouched.
	 */
	public List<Transition> getOutTransitionList()
	{
		return new ArrayList<Transition>(outTransitions.values());
	}

	public List<Integer> getOutTransitionIds()
	{
		return new ArrayList<Integer>(outTransitions.keySet());
	}

	@Override
	public String toString()
	{
		return "Step{" +
				"stepId=" + stepId +
				", workflowId=" + workflowId +
				", internalName='" + internalName + '\'' +
				", shortName='" + shortName + '\'' +
				", displayName='" + displayName + '\'' +
				", sortOrder=" + sortOrder +
				", isNotShown=" + isNotShown +
				", outTransitions=" + outTransitions +
				'}';
	}
}
