/*
 * Sends a daemon notification to every user of the administrators group, both by e-mail and as an
 * error client message. The subject and body come from a named, cached notification template,
 * rendered with the given entity as its data.
 */
package ru.ip.server.deamon;

import java.util.ArrayList;
import java.util.List;

import ru.ip.server.access.AccessGroup;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.message.MessageType;
import ru.ip.server.logic.notification.Notification;
import ru.ip.server.utils.AccessGroupUtils;
import ru.ip.server.utils.ExceptionUtils;
import ru.ip.server.utils.NotificationUtils;

public class DaemonNotifications {

    private static final Log log = Log.getLogger(DaemonNotifications.class.getName());

    /**
     * Template names looked up in the cache; the daemon threads send the thread-error one and the
     * watch thread sends the health one.
     */
    public static final String DAEMON_THREAD_HEALTH = "DaemonThreadHealth";

    public static final String DAEMON_THREAD_ERROR = "DaemonThreadError";

    public static final String DAEMON_JOB_ERROR = "DaemonJobError";

    private DaemonNotifications() {
    }

    /**
     * If looking up or rendering the template fails, the title and text both fall back to the
     * notification name plus the entity's DAEMONNAME field, so a message is still sent.
     */
    public static void sendToAdministrators(String notificationName, EntityDTO daemonInfo) {
        List<Integer> toUserIds = AccessGroupUtils.getUserIds(AccessGroup.ADMINISTRATORS_GROUP_ID);
        String title = notificationName + " " + daemonInfo.getAsString("DAEMONNAME");
        String text = title;
        try {
            Notification notification = CacheManager.getInstance().getNotificationByIdOrName(notificationName);
            // The same entity serves as both arguments of the template rendering.
            title = notification.getSubject(daemonInfo, daemonInfo);
            text = notification.getBody(daemonInfo, daemonInfo);
        } catch (Exception e) {
            log.error("Failed process notification template '" + notificationName + "': " + ExceptionUtils.getCauseMessage(e), e);
        }
        NotificationUtils.sendEmail(toUserIds, new ArrayList<>(), title, text, new ArrayList<>());
        NotificationUtils.sendClientMessage(toUserIds, title, MessageType.ERROR);
    }
}
