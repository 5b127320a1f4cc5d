/*
 * Represents one workflow transition between two steps, loaded from a WORKFLOWTRANSITION record
 * together with its active WORKFLOWTRANSITIONACCESS entries. The access entries drive the rest:
 * they decide which users or groups may run the transition, and they produce rows of the
 * entitytransitionwait table for a given entity. For manual transitions, isAuthorized first
 * deletes the wait rows of entries that are already authorized or skipped. It then lets the
 * TransitionStrategy combine all entries into one overall status. Automatic transitions are always
 * authorized, and any other type never is.
 */
package ru.ip.server.logic.workflow;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.FieldNameConstants;
import ru.ip.server.ServerDTO;
import ru.ip.server.access.AccessGroup;
import ru.ip.server.access.AccessObjectType;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.database.DBFactory;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.javainterpreter.JavaInterpreter;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.message.MessageType;
import ru.ip.server.utils.BatchWriteUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.ExceptionUtils;
import ru.ip.server.utils.QueryUtils;

public class Transition {
	private static final Log log = Log.getLogger(Transition.class.getName());
	
	private Integer transitionId;
	private String internalName;
	private String shortName;
	private Integer fromStepId;
	private Integer toStepId;
	private String condition;
	private TransitionType type;
	private TransitionStrategy strategy;
	private String displayName;
	private Integer workflowId;
	
	/**
	 * Holds only entries with isActive=1 for this transition and is filled once in setContents;
	 * getAccessList hands out this same list, not a copy.
	 */
	private final List<TransitionAccess> accessList = new ArrayList<TransitionAccess>();
	
	/**
	 * A null or empty record makes setContents throw IllegalArgumentException.
	 */
	public Transition(EntityDTO transition) {
		setContents(transition);
	}

	/**
	 * Throws when no record with this id exists; the id field is then reset from the record
	 * itself.
	 */
	public Transition(Integer transitionId) {
		this.transitionId = transitionId;
		
		EntityDTO transitionDTO = QueryUtils.select().from(EntityNameConstants.WORKFLOWTRANSITION).whereId(this.transitionId).getRecord();
		if (transitionDTO.isEmpty())
			throw new IllegalArgumentException("WorkFlowTransition with workflowTransitionId=" + transitionId + " not found.");

		setContents(transitionDTO);
	}

	/**
	 * Wraps the entity as the record of a new ServerDTO and evaluates the stored condition text
	 * with JavaInterpreter against it.
	 */
	public Boolean evalCondition(EntityDTO entity) {
		ServerDTO serverDTO = new ServerDTO();
		serverDTO.setRecord(entity);
		return JavaInterpreter.evalCondition(condition, serverDTO);
	}

	/**
	 * Collects ids only from group-type entries; the set drops duplicates when several entries
	 * resolve to the same group for this entity.
	 */
	public Collection<Integer> getAccessGroupIds(EntityDTO entityDTO) {
		Set<Integer> aIds = new HashSet<Integer>();

		for (TransitionAccess ta : accessList) {
			if (ta.isGroup()) {
				aIds.add(ta.getAccessGroupId(entityDTO));
			}
		}

		return aIds;
	}

	public List<TransitionAccess> getAccessList() {
		return accessList;
	}

	public String getCondition() {
		return condition;
	}

	public String getDisplayName() {
		return displayName;
	}

	public Integer getFromStepId() {
		return fromStepId;
	}

	public String getInternalName() {
		return internalName;
	}

	public String getShortName() {
		return shortName;
	}

	public TransitionStrategy getStrategy() {
		return strategy;
	}
	
	/**
	 * Label for messages, e.g. displayName Approve and id 12 give Approve (12).
	 */
	public String getTag() {
		return displayName + " (" + transitionId + ")";
	}
	
	public Integer getToStepId() {
		return toStepId;
	}

	public Integer getTransitionId() {
		return transitionId;
	}

	public Integer getWorkflowId() {
		return workflowId;
	}
	
	public TransitionType getType() {
		return type;
	}
	
	/**
	 * Unlike getAccessGroupIds, this checks every entry and builds a list, so a group resolved by
	 * two entries appears twice. With a null userId every non-null resolved group id is returned;
	 * otherwise only groups that the CacheManager knows and that contain the user are kept.
	 */
	public List<Integer> getUserAccessGroupIds(Integer userId, EntityDTO entity) {
		List<Integer> accessGroupIds = new ArrayList<Integer>();
		
		for (TransitionAccess accessMap : accessList) {
			Integer accessGroupId = accessMap.getAccessGroupId(entity);
			
			if (accessGroupId != null) {
				if (userId == null) {
					accessGroupIds.add(accessGroupId);
				}
				else {
					AccessGroup accessGroup = CacheManager.getInstance().getAccessGroup (accessGroupId);
					if ((accessGroup != null) && accessGroup.hasUser(userId)) {
						accessGroupIds.add(accessGroupId);
					}
				}
			}
		}
		
		return accessGroupIds;
	}
	
	/**
	 * Counterpart of getAccessGroupIds for user-type entries, also deduplicated by the set.
	 */
	public Collection<Integer> getUserIds(EntityDTO entityDTO) {
		Set<Integer> uIds = new HashSet<Integer>();

		for (TransitionAccess ta : accessList) {
			if (ta.isUser()) {
				uIds.add(ta.getAccessUserId(entityDTO));
			}
		}

		return uIds;
	}
	
	/**
	 * Returns true at the first entry that grants access. An entry that throws is reported as an
	 * error to the current context and the log, then skipped, so one failing entry does not block
	 * the others. An empty list, or no entry granting access, gives false.
	 */
	public Boolean isAccessibleForUser(EntityDTO entity, Integer userId) {
		for (TransitionAccess accessMap : accessList) {
			
			try {
				if (! accessMap.isAccessibleForUser(entity, userId))
					continue;

				return true;
			}
			catch (Exception e) {
				String errorMessage = "Ошибка при обработке WorkFlowTransitionAccess id=" + accessMap.getTransitionAccessId() + ": "
						+ ExceptionUtils.getCauseMessage(e);
				
				ContextUtils.addMessage(errorMessage, MessageType.ERROR);
				log.error(errorMessage, e);
			}
		}
		return false;
	}

	/**
	 * The whole access list is passed, so the strategy decides how individual entry statuses
	 * combine.
	 */
	private AuthorizationStatus getAuthorizationStatus(EntityDTO entity) {
		return getStrategy().calculateOverallAuthorizationStatus(getAccessList(), entity);
	}

	public Boolean isAuthorized (EntityDTO entity) {
		if (type == TransitionType.AUTOMATIC)
			return true;

		if (type == TransitionType.MANUAL) {
			// Runs before the status check, so wait rows of entries already authorized or skipped
			// are cleared even when the overall status stays pending.
			refreshTransitionWaitList(entity);
			return AuthorizationStatus.AUTHORIZED.equals(getAuthorizationStatus (entity));
		}

		return false;
	}
	
	private void setContents(EntityDTO transition)
	{
		if ((transition != null) && (! transition.isEmpty())) {
			transitionId = transition.getId();
			shortName = transition.getShortName();
			internalName = CommonUtils.emptySub(transition.getAsString("internalName"), shortName);
			fromStepId = transition.getAsInteger("fromStepId");
			toStepId = transition.getAsInteger("toStepId");
			condition = transition.getAsString("transitionCondition");
			type = TransitionType.fromString(transition.getAsString("transitionType"));
			strategy = TransitionStrategy.fromString(transition.getAsString("transitionStrategy"));
			displayName = transition.getAsString(FieldNameConstants.DISPLAY_NAME);
			workflowId = transition.getAsInteger("workflowId");

			//Access
			List<EntityDTO> accessEntityList = QueryUtils.select().from(EntityNameConstants.WORKFLOWTRANSITIONACCESS).where("transitionId=:_t_id and isActive=1")
																			.bind("_t_id", transitionId).getRecordList();
			
			for (EntityDTO accessEntity : accessEntityList) {
				accessList.add(new TransitionAccess(accessEntity));
			}
		}
		else
			throw new IllegalArgumentException("WorkFlowTransition is NULL");
	}
	
	/**
	 * Inserts one entitytransitionwait row per access entry that resolves to an object for this
	 * entity. Nothing is written when there are no entries, the type is not MANUAL or the
	 * condition is false; the condition is evaluated last, after the cheaper tests.
	 */
	public void createTransitionWaitList(EntityDTO entityDTO)
	{
		if (CommonUtils.isEmpty(accessList))
			return;
		
		if (!TransitionType.MANUAL.equals(type))
			return;
		
		if (!evalCondition(entityDTO))
			return;
		
		List<EntityDTO> waitList = new ArrayList<EntityDTO>();
		
		for (TransitionAccess transitionAccess : accessList)
		{
			Integer accessObjectId = transitionAccess.getAccessObjectId(entityDTO);
			
			// An entry that resolves to no user or group for this entity gets no wait row.
			if (accessObjectId == null)
				continue;
			
			EntityDTO waitItem;
			AccessObjectType accessObjectType = transitionAccess.getAccessObject();
			
			// Calculated users are stored as plain USER rows; every other object type is stored as
			// ACCESS_GROUP.
			if ((accessObjectType == AccessObjectType.USER) || (accessObjectType == AccessObjectType.CALCULATED_USER))
			{
				waitItem = createTransitionWaitItem(transitionAccess, entityDTO.getEntityTypeId(), entityDTO.getId(), AccessObjectType.USER, accessObjectId);
			}
			else
			{
				waitItem = createTransitionWaitItem(transitionAccess, entityDTO.getEntityTypeId(), entityDTO.getId(), AccessObjectType.ACCESS_GROUP, accessObjectId);
			}
			
			waitList.add(waitItem);
		}
		
		// All rows are written in one batch insert after the loop.
		BatchWriteUtils.insertRecords("entitytransitionwait", waitList);
	}

	/**
	 * Deletes an entry's wait rows for this entity once that entry reports AUTHORIZED or SKIP;
	 * entries with any other status keep theirs.
	 */
	public void refreshTransitionWaitList(EntityDTO entity)
	{
		for (TransitionAccess transitionAccess : getAccessList())
		{
			AuthorizationStatus authorizationStatus = transitionAccess.getAuthorizationStatus(entity);
			
			if (!(AuthorizationStatus.AUTHORIZED.equals(authorizationStatus)) && !(AuthorizationStatus.SKIP.equals(authorizationStatus)))
				continue;
			
			removeEntityTransitionWait(transitionAccess.getTransitionAccessId(), entity.getEntityTypeId(), entity.getId());
		}
	}
	
	/**
	 * Builds, but does not insert, wait rows for entries whose status for the resolved object is
	 * not AUTHORIZED. Unlike createTransitionWaitList it checks neither type nor condition, and
	 * SKIP entries still get rows.
	 */
	public List<EntityDTO> createAndRefreshTransitionWaitList(EntityDTO entityDTO)
	{
		List<EntityDTO> waitList = new ArrayList<EntityDTO>();
		
		for (TransitionAccess transitionAccess : accessList)
		{
			Integer accessObjectId = transitionAccess.getAccessObjectId(entityDTO);
			
			if (accessObjectId == null)
				continue;
			
			AuthorizationStatus authorizationStatus = transitionAccess.getAuthorizationStatus(accessObjectId, entityDTO.getEntityTypeId(), entityDTO.getId());
			
			if (authorizationStatus == AuthorizationStatus.AUTHORIZED)
				continue;
			
			EntityDTO waitItem;
			
			AccessObjectType accessObjectType = transitionAccess.getAccessObject();
			
			if ((accessObjectType == AccessObjectType.USER) || (accessObjectType == AccessObjectType.CALCULATED_USER))
			{
				waitItem = createTransitionWaitItem(transitionAccess, entityDTO.getEntityTypeId(), entityDTO.getId(), AccessObjectType.USER, accessObjectId);
			}
			else
			{
				waitItem = createTransitionWaitItem(transitionAccess, entityDTO.getEntityTypeId(), entityDTO.getId(), AccessObjectType.ACCESS_GROUP, accessObjectId);
			}
			
			waitList.add(waitItem);
		}
		
		return waitList;
	}
	
	/**
	 * Fills the row from this transition's own fields (its id, strategy, and fromStepId stored as
	 * stepId) plus the entry's id and approval strategy.
	 */
	private EntityDTO createTransitionWaitItem(TransitionAccess transitionAccess, Integer entityTypeId, Integer entityId, AccessObjectType accessObjectType, Integer accessObjectId)
	{
		EntityDTO entityTransitionWait = new EntityDTO("entitytransitionwait");
		
		entityTransitionWait.set("transitionAccessId", transitionAccess.getTransitionAccessId());
		entityTransitionWait.set("transitionId", transitionId);
		entityTransitionWait.set("transitionStrategy", strategy);
		entityTransitionWait.set("stepId", fromStepId);
		entityTransitionWait.set("entityTypeId", entityTypeId);
		entityTransitionWait.set("entityId", entityId);
		entityTransitionWait.set("accessObject", accessObjectType.getName());
		entityTransitionWait.set("accessObjectId", accessObjectId);
		entityTransitionWait.set("accessObjectStrategy", transitionAccess.getApprovalStrategy());
		
		return entityTransitionWait;
	}
	
	/**
	 * Matches on access entry and entity only, so that entry's rows for every access object of the
	 * entity are removed together.
	 */
	private void removeEntityTransitionWait(Integer transitionAccessId, Integer entityTypeId, Integer entityId)
	{
		String deleteQuery = "transitionAccessId=:_t_a_id and entityTypeId=:_et_id and entityId=:_e_id";
		Map<String, Object> bindingMap = new HashMap<String, Object>();
		bindingMap.put("_t_a_id", transitionAccessId);
		bindingMap.put("_et_id", entityTypeId);
		bindingMap.put("_e_id", entityId);

		DBFactory.getInstance().getCompositeTableDAO().deleteRecordsByQuery("entitytransitionwait", deleteQuery, bindingMap);
	}

	@Override
	public String toString() {
		return "Transition [transitionId=" + transitionId + ", fromStepId=" + fromStepId + ", toStepId=" + toStepId + ", condition=" + condition + ", type=" + type
				+ ", strategy=" + strategy + ", displayName=" + displayName + ", accessList=" + accessList + "]";
	}
}
