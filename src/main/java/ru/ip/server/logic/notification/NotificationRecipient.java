/*
 * Holds one NOTIFICATIONRECIPIENT row in final fields, set once. The constructor converts the type
 * text to AccessObjectType, the exclude flag to a Boolean with a default, and the calculation type
 * to RecipientCalculationType with a default. EntityNotification reads these values to decide how
 * the row resolves to user ids.
 */
package ru.ip.server.logic.notification;

import java.util.Optional;

import ru.ip.server.access.AccessObjectType;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.utils.CommonUtils;

public class NotificationRecipient {
	private final Integer notificationRecipientId;
	private final Integer entityNotificationId;
	private final AccessObjectType recipientType;
	private final Integer recipientId;
	private final String recipientCalculation;
	private final Boolean excludeCurrentUser;
	private final RecipientCalculationType calculationType;
	private final String recipientField;

	/**
	 * Package-private; in the shown code only EntityNotification creates instances, one per active
	 * row.
	 */
	NotificationRecipient(EntityDTO nrEnDTO) {
		notificationRecipientId = nrEnDTO.getKeyValue();
		entityNotificationId = nrEnDTO.getAsInteger("ENTITYNOTIFICATIONID");
		recipientType = AccessObjectType.fromString(nrEnDTO.getAsString("recipientObjectType"));
		recipientId = nrEnDTO.getAsInteger("RECIPIENTOBJECTID");
		recipientCalculation = nrEnDTO.getAsString("recipientCalculation");
		// false is given as the substitute for a missing value; EntityNotification unboxes this
		// flag directly in a condition.
		excludeCurrentUser = nrEnDTO.getAsBooleanNullSub("EXCLUDECURRENTUSER", false);
		// A missing calculationType defaults to CODE. Present text is looked up by enum name
		// through CommonUtils.
		calculationType = Optional.ofNullable(nrEnDTO.getAsString("calculationType"))
				.map(strValue -> (RecipientCalculationType) CommonUtils.searchEnumItemByName(RecipientCalculationType.class, strValue))
				.orElse(RecipientCalculationType.CODE);
		recipientField = nrEnDTO.getAsString("recipientfield");
	}

	public Integer getNotificationRecipientId() {
		return notificationRecipientId;
	}

	public Integer getEntityNotificationId() {
		return entityNotificationId;
	}

	public AccessObjectType getRecipientType() {
		return recipientType;
	}

	public Integer getRecipientId() {
		return recipientId;
	}

	public String getRecipientCalculation() {
		return recipientCalculation;
	}

	public Boolean getExcludeCurrentUser() {
		return excludeCurrentUser;
	}

	public RecipientCalculationType getCalculationType() {
		return calculationType;
	}

	public String getRecipientField() {
		return recipientField;
	}

}
