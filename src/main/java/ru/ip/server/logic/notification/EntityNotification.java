/*
 * Binds one configured notification to an entity type, event and optional transition, and works
 * out who receives it when that event fires. The constructor loads the active recipient rows for
 * this rule once, and nothing here reloads them afterwards. process checks the rule's condition
 * against the new and old records, fetches the Notification from the cache, resolves the
 * recipients to user ids and hands them to Notification.send. Resolution merges the user ids found
 * for each recipient row: fixed users, fixed access groups, or ids computed from an entity field
 * or from interpreted code.
 */
package ru.ip.server.logic.notification;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.ServerDTO;
import ru.ip.server.access.AccessObjectType;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.database.table.single.EntityField;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.javainterpreter.JavaInterpreter;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.ExceptionUtils;
import ru.ip.server.utils.QueryUtils;

public class EntityNotification {
	private static final Log log = Log.getLogger(EntityNotification.class.getName());

	private final Integer entityNotificationId;
	private final Integer eventId;
	private final Integer entityTypeId;
	private final Integer transitionId;
	private final String ifCondition;
	private final Integer notificationId;
	/**
	 * Filled only in the constructor; getRecipients returns this same list, so a caller that
	 * changes it changes who process sends to.
	 */
	private final List<NotificationRecipient> recipients = new ArrayList<>();
	/**
	 * Name of the variable that recipient code must assign its result to; it also appears in the
	 * calculation error log.
	 */
	public static final String VAR_NAME_RECIPIENT_OBJECT_ID = "recipientObjectId";

	public EntityNotification(EntityDTO enDTO) {
		entityNotificationId = enDTO.getKeyValue();
		eventId = enDTO.getAsInteger("EVENTID");
		entityTypeId = enDTO.getAsInteger("ENTITYTYPEID");
		transitionId = enDTO.getAsInteger("TRANSITIONID");
		ifCondition = enDTO.getAsString("IFCONDITION");
		notificationId = enDTO.getAsInteger("NOTIFICATIONID");
		// Only rows with isActive=1 are loaded. With no rows, recipients stays empty and process
		// never sends.
		List<EntityDTO> recipientList = QueryUtils.select().from(EntityNameConstants.NOTIFICATIONRECIPIENT)
				.where("isActive=1 AND ENTITYNOTIFICATIONID=:enid").bind("enid", entityNotificationId).getRecordList();
		for (EntityDTO nrEnDTO : recipientList) {
			recipients.add(new NotificationRecipient(nrEnDTO));
		}
	}

	public void process(EntityDTO entityDTO, EntityDTO oldRecord) {
		// A null notificationId turns the rule off, and because of the short-circuit the condition
		// script is then not run at all.
		if (notificationId != null && JavaInterpreter.evalCondition(ifCondition, entityDTO, oldRecord)) {
			Notification n = CacheManager.getInstance().getNotification(notificationId);
			if (n == null) {
				log.warn("Notification with id " + notificationId + " not found.");
				return;
			}
			Set<Integer> userIds = getRecipientUserIds(entityDTO, oldRecord);
			// No send happens when nothing resolves, for example when the only recipient is the
			// current user and that row excludes them.
			if (CommonUtils.isEmpty(userIds)) {
				return;
			}
			n.send(userIds, entityDTO, oldRecord);
		}
	}

	public Integer getEntityNotificationId() {
		return entityNotificationId;
	}

	public Integer getEventId() {
		return eventId;
	}

	public Integer getEntityTypeId() {
		return entityTypeId;
	}

	public Integer getTransitionId() {
		return transitionId;
	}

	public String getIfCondition() {
		return ifCondition;
	}

	public Integer getNotificationId() {
		return notificationId;
	}

	public List<NotificationRecipient> getRecipients() {
		return recipients;
	}

	/**
	 * Example: a USER row with id 5, and an ACCESS_GROUP row whose users are {5, 7} with exclude
	 * current user set, while user 5 is acting. This gives delta {5} and delta {7}, and the union
	 * is {5, 7}. Exclusion applies per row, so a user removed by one row can still arrive through
	 * another.
	 */
	private Set<Integer> getRecipientUserIds(EntityDTO entityDTO, EntityDTO oldRecord) {
		Set<Integer> userIds = new HashSet<>();
		for (NotificationRecipient nRecipient : recipients) {
			Set<Integer> deltaUserIds = new HashSet<>();
			AccessObjectType rObjType = nRecipient.getRecipientType();
			Integer rObjId = nRecipient.getRecipientId();
			// The fixed types need a stored id. Rows with a null id or an unlisted type add
			// nothing, and the calculated types ignore recipientId.
			if (rObjType == AccessObjectType.USER && rObjId != null) {
				deltaUserIds.add(rObjId);
			} else if (rObjType == AccessObjectType.CALCULATED_USER) {
				List<Integer> calculatedIds = getCalculatedIds(nRecipient, entityDTO, oldRecord);
				deltaUserIds.addAll(calculatedIds);
			} else if (rObjType == AccessObjectType.ACCESS_GROUP && rObjId != null) {
				deltaUserIds.addAll(getAccessGroupUserIds(rObjId));
			} else if (rObjType == AccessObjectType.CALCULATED_ACCESS_GROUP) {
				List<Integer> calculatedIds = getCalculatedIds(nRecipient, entityDTO, oldRecord);
				for (Integer accessGroupId : calculatedIds) {
					deltaUserIds.addAll(getAccessGroupUserIds(accessGroupId));
				}
			}
			// The isEmpty check skips the current-user lookup and the trace log for rows that
			// resolved nothing.
			if (!deltaUserIds.isEmpty() && nRecipient.getExcludeCurrentUser()) {
				log.trace(() -> "Removing current user Id " + ContextUtils.getCurrentUserId() + ", from recipientList: " + deltaUserIds);
				CommonUtils.removeItem(deltaUserIds,
						ContextUtils.getCurrentUserId());
			}
			userIds.addAll(deltaUserIds);
		}
		return userIds;
	}

	/**
	 * A group that cannot be loaded (deleted, or no id given) is logged and adds no users; the
	 * other recipients are still notified.
	 */
	private List<Integer> getAccessGroupUserIds(Integer accessGroupId) {
		try {
			return CacheManager.getInstance().getAccessGroup(accessGroupId).getUserIds();
		} catch (Exception e) {
			log.warn("Access group with id " + accessGroupId + " not found: " + ExceptionUtils.getCauseMessage(e));
			return Collections.emptyList();
		}
	}

	/**
	 * Picks field-based or code-based calculation. Any exception from either path is logged with
	 * the recipient id and becomes an empty list, so one faulty recipient does not stop the
	 * others; a null calculation type also gives an empty list.
	 */
	List<Integer> getCalculatedIds(NotificationRecipient notificationRecipient, EntityDTO entityDTO, EntityDTO oldRecord) {
		try {
			if (RecipientCalculationType.FIELD.equals(notificationRecipient.getCalculationType())) {
				return getFieldBasedCalculatedIds(notificationRecipient, entityDTO, oldRecord);
			} else if (RecipientCalculationType.CODE.equals(notificationRecipient.getCalculationType())) {
				return getCodeBasedCalculatedIds(notificationRecipient, entityDTO, oldRecord);
			}
		} catch (Exception e) {
			log.error("Failed calculate " + VAR_NAME_RECIPIENT_OBJECT_ID + " for NotificationRecipient "
					+ notificationRecipient.getNotificationRecipientId() + ": " + ExceptionUtils.getCauseMessage(e), e);
		}
		return Collections.emptyList();
	}

	List<Integer> getFieldBasedCalculatedIds(NotificationRecipient notificationRecipient, EntityDTO entityDTO, EntityDTO oldRecord) {
		// A FIELD recipient with no recipientField configured yields an empty list.
		if (RecipientCalculationType.FIELD.equals(notificationRecipient.getCalculationType()) && notificationRecipient.getRecipientField() != null) {

			// Field metadata comes from the description of this rule's entity type, which decides
			// between the array path and the single-value path.
			EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(entityTypeId);
			EntityField entityField = entityDescription.getEntityField(notificationRecipient.getRecipientField());
			if (entityField != null && entityField.isArray()) {
				return CommonUtils.removeNullsAndDuplicates(entityDTO.getIntegerArray(entityField.getFieldName()));
			} else {
				// Covers non-array fields and fields missing from the description. The result is a
				// list of exactly one element, the field's value read as an Integer.
				return Collections.singletonList(entityDTO.getAsInteger(notificationRecipient.getRecipientField()));
			}
		}
		return Collections.emptyList();
	}

	List<Integer> getCodeBasedCalculatedIds(NotificationRecipient notificationRecipient, EntityDTO entityDTO, EntityDTO oldRecord) {
		// The script sees both the new and the old record. Its result is read back from the
		// recipientObjectId variable and cast to a list of integers.
		ServerDTO serverDTO = new ServerDTO(entityDTO, oldRecord);
		List<Integer> calculatedIds = CastUtils.getIntegerArray(
				JavaInterpreter.evalBase(notificationRecipient.getRecipientCalculation(), serverDTO, VAR_NAME_RECIPIENT_OBJECT_ID));
		return CommonUtils.removeNullsAndDuplicates(calculatedIds);
	}
}
