/*
 * Holds one notification definition taken from a NOTIFICATION record: delivery type, subject, body
 * and message templates, and an attachment rule. It renders and dispatches that definition.
 * Templates are filled against the new and old record, field tokens first and calculation tokens
 * second. send routes by type and first drops users unsubscribed from this notification. EMAIL
 * sends subject, body and attachments through NotificationUtils.sendEmail, and PUSH_MESSAGE sends
 * the body as a client message. sendEmail takes raw addresses instead of user ids.
 */
package ru.ip.server.logic.notification;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.ServerDTO;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.javainterpreter.JavaInterpreter;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.NotificationUtils;
import ru.ip.server.utils.QueryUtils;
import ru.ip.server.utils.TokenUtils;

public class Notification {
	private static final Log log = Log.getLogger(Notification.class.getName());
	/**
	 * Used both as the script variable that returns attachment ids and as the marker: an
	 * attachment rule containing this text is run as code.
	 */
	public static final String ATTACHMENT_IDS = "attachmentIds";
	private String shortName;
	private Integer notificationId;
	private NotificationType notificationType;
	private String subjectTemplate;
	private String bodyTemplate;
	private String attachmentCalculation;
	private String systemName;
	private String messageTemplate;

	/**
	 * Every constructor ends in setContents, so a lookup that yields no record throws
	 * IllegalArgumentException.
	 */
	public Notification(Integer notificationId) {
		EntityDTO notification = QueryUtils.getRecordById(EntityNameConstants.NOTIFICATION, notificationId);
		setContents(notification);
	}

	public Notification(String shortName) {
		EntityDTO notification = QueryUtils.getRecordByShortName(EntityNameConstants.NOTIFICATION, shortName);
		setContents(notification);
	}

	public Notification(EntityDTO notification) {
		setContents(notification);
	}

	private void setContents(EntityDTO notification) {
		if (notification == null) throw new IllegalArgumentException("Notification is NULL.");
		notificationId = notification.getKeyValue();
		shortName = notification.getShortName();
		systemName = notification.getAsString("systemname");
		// Null column text leaves the type null, and send then delivers nothing. Unrecognised text
		// throws out of the constructor.
		notificationType = NotificationType.fromString(notification.getAsString("notificationType"));
		subjectTemplate = notification.getAsString("SUBJECT");
		bodyTemplate = notification.getAsString("BODY");
		attachmentCalculation = notification.getAsString("attachmentCalculation");
		messageTemplate = notification.getAsString("MESSAGE");
	}

	public String getShortName() {
		return shortName;
	}

	public Integer getNotificationId() {
		return notificationId;
	}

	public String getSystemName() {
		return systemName;
	}

	public NotificationType getNotificationType() {
		return notificationType;
	}

	public String getSubjectTemplate() {
		return subjectTemplate;
	}

	public String getBodyTemplate() {
		return bodyTemplate;
	}

	public String getMessageTemplate() {
		return messageTemplate;
	}

	public String getSubject(final EntityDTO entityDTO, final EntityDTO oldrecord) {
		return applyTemplate(subjectTemplate, entityDTO, oldrecord);
	}

	public String getBody(final EntityDTO entityDTO, final EntityDTO oldrecord) {
		return applyTemplate(bodyTemplate, entityDTO, oldrecord);
	}

	public String getMessage(final EntityDTO entityDTO, final EntityDTO oldrecord) {
		return applyTemplate(messageTemplate, entityDTO, oldrecord);
	}

	/**
	 * A null template returns null. Calculation tokens are collected from text that already has
	 * its field values substituted, so they are evaluated after all field tokens.
	 */
	public static String applyTemplate(String template, final EntityDTO entityDTO, final EntityDTO oldrecord) {
		if (template == null) {
			return null;
		}

		List<String> fieldTokens = TokenUtils.getFieldTokens(template);
		for (String fieldToken : fieldTokens) {
			String tokenValue = TokenUtils.getFieldTokenValue(fieldToken, entityDTO, oldrecord);
			// StringUtils.replace swaps every occurrence, so a token repeated in the template is
			// resolved once and substituted everywhere.
			template = StringUtils.replace(template, TokenUtils.makeToken(fieldToken), tokenValue);
		}

		List<String> calculationTokens = TokenUtils.getCalculationTokens(template);
		for (String calculationToken : calculationTokens) {
			String tokenValue = TokenUtils.getCalculatedTokenValue(calculationToken, entityDTO, oldrecord);
			template = StringUtils.replace(template, TokenUtils.makeToken(calculationToken), tokenValue);
		}

		return template;
	}

	public void send(Collection<Integer> toIds, Collection<Integer> ccIds, EntityDTO entityDTO, EntityDTO oldrecord) {
		Collection<Integer> toSubscribedIds = NotificationUtils.removeUnsubscribedUsers(notificationId, toIds);
		Collection<Integer> ccSubscribedIds = NotificationUtils.removeUnsubscribedUsers(notificationId, ccIds);
		// SMS and a null type fall through both branches and send nothing from here.
		if (NotificationType.EMAIL.equals(notificationType)) {
			NotificationUtils.sendEmail(toSubscribedIds, ccSubscribedIds, //
					getSubject(entityDTO, oldrecord), //
					getBody(entityDTO, oldrecord), //
					getAttachmentIds(entityDTO));
		} else if (NotificationType.PUSH_MESSAGE.equals(notificationType)) {
			// Push messages use the body template, not messageTemplate.
			String message = getBody(entityDTO, oldrecord);
			NotificationUtils.sendClientMessage(toSubscribedIds, message);
			// To and cc receive the same text in separate calls; push delivery makes no
			// distinction between them.
			NotificationUtils.sendClientMessage(ccSubscribedIds, message);
		}
	}

	/**
	 * Addresses are joined with ';' into single strings. SMS only logs a warning, and PUSH_MESSAGE
	 * or a null type is skipped without a log.
	 */
	public void sendEmail(Collection<String> toEmails, Collection<String> ccEmails, EntityDTO entityDTO, EntityDTO oldrecord) {
		if (notificationType == NotificationType.EMAIL) {
			NotificationUtils.sendEmail(CommonUtils.join(toEmails, ";"), CommonUtils.join(ccEmails, ";"), //
					getSubject(entityDTO, oldrecord), //
					getBody(entityDTO, oldrecord), //
					getAttachmentIds(entityDTO));
		} else if (notificationType == NotificationType.SMS) {
			log.warn("sendEmail: notification " + notificationId + " has " + notificationType + ". Sending ignored.");
		}
	}

	public void send(Collection<Integer> toIds, EntityDTO entityDTO, EntityDTO oldrecord) {
		send(toIds, null, entityDTO, oldrecord);
	}

	/**
	 * With no rule, an empty set is returned. A rule containing attachmentIds runs as a script
	 * that sees only the new record; any other rule is read as a list of field names, each
	 * non-null integer value being added. On failure the error is logged and the ids collected so
	 * far are returned.
	 */
	public Set<Integer> getAttachmentIds(EntityDTO entityDTO) {
		Set<Integer> attachmentIds = new HashSet<>();
		if (CommonUtils.isEmpty(attachmentCalculation)) {
			return attachmentIds;
		}
		try {
			if (attachmentCalculation.contains(ATTACHMENT_IDS)) {
				List<Integer> calculatedAttachmentIds = CastUtils.getIntegerArray(
						JavaInterpreter.evalBase(attachmentCalculation, new ServerDTO(entityDTO),
								ATTACHMENT_IDS));
				return new HashSet<>(calculatedAttachmentIds);
			} else {
				List<String> fieldNames = CastUtils.getStringArray(attachmentCalculation);
				for (String fieldName : fieldNames) {
					Integer fieldValue = entityDTO.getAsInteger(fieldName);
					if (fieldValue != null) {
						attachmentIds.add(fieldValue);
					}
				}
			}
		} catch (Exception e) {
			log.error("getAttachmentIds FAILED: " + e.getMessage(), e);
		}
		return attachmentIds;
	}
}
