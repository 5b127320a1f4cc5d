/*
 * Static entry points called after an entity is created, updated, transitioned or deleted. Each
 * maps the call to an EventType and passes the record pair to the cached EntityNotification rules
 * for that entity type, event and transition. Create passes the new record as both records, and
 * delete passes the old record as both, so the entity type is read from the deleted record.
 * Failures are logged and do not reach the caller.
 */
package ru.ip.server.logic.notification;

import java.util.List;

import ru.ip.server.cache.CacheManager;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.EventType;
import ru.ip.server.utils.ExceptionUtils;

public class NotificationEngine {
	private static final Log log = Log.getLogger(NotificationEngine.class.getName());

	private NotificationEngine() {
		// Private constructor for utility class
	}

	public static void processCreateNotification(EntityDTO entityDTO) {
		processEventNotification(EventType.AFTER_CREATE, null, entityDTO, entityDTO);
	}

	public static void processUpdateNotification(EntityDTO entityDTO, EntityDTO oldrecord) {
		processEventNotification(EventType.AFTER_UPDATE, null, entityDTO, oldrecord);
	}

	public static void processTransitionNotification(Integer transitionId, EntityDTO entityDTO, EntityDTO oldrecord) {
		processEventNotification(EventType.AFTER_TRANSITION, transitionId, entityDTO, oldrecord);
	}

	public static void processDeleteNotification(EntityDTO oldrecord) {
		processEventNotification(EventType.AFTER_DELETE, null, oldrecord, oldrecord);
	}

	public static void processEventNotification(Integer eventId, Integer transitionId, EntityDTO entityDTO,
			EntityDTO oldrecord) {
		try {
			// transitionId is null except for transitions. Catching Throwable also covers a null
			// record or a failing cache lookup.
			processEntityNotificationList(
					CacheManager.getInstance().getEntityNotification(entityDTO.getEntityTypeId(), eventId, transitionId),
					entityDTO, oldrecord);
		} catch (Throwable e) {
			log.error("Failed to process notification: " + ExceptionUtils.getCauseMessage(e), e);
		}
	}

	private static void processEntityNotificationList(List<EntityNotification> eNotificationList, EntityDTO entityDTO,
			EntityDTO oldrecord) {
		try {
			// The try surrounds the whole loop, so an exception in one rule skips the remaining
			// rules in this list.
			for (EntityNotification eNotification : eNotificationList) {
				eNotification.process(entityDTO, oldrecord);
			}
		} catch (Exception e) {
			log.error("Failed to process notification: " + ExceptionUtils.getCauseMessage(e), e);
		}
	}

}
