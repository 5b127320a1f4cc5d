/*
 * Sends template notifications, emails and in-app client messages to users, and manages each
 * user's unsubscriptions from notification templates. Template sends look up a Notification
 * through CacheManager and hand it the recipients. Raw emails are not sent here: they are stored
 * as a record in an outgoing-email entity chosen per workspace, after that entity's beforeInsert
 * logic has run. User ids become addresses through getEmails, which drops inactive users and
 * invalid addresses. Client messages are batch-inserted as usermessage rows, and then each
 * recipient's UserMessageCache entry is removed.
 */
package ru.ip.server.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.cache.UserMessageCache;
import ru.ip.server.database.DatabaseUtils;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.integration.workspace.WorkspaceIntegrationType;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.message.Message;
import ru.ip.server.logic.message.MessageType;
import ru.ip.server.logic.notification.Notification;
import ru.ip.server.logic.system.SystemLogicMapping;

public class NotificationUtils {

    /**
     * The collection-based sendEmail joins the sets from getEmails with this separator, so two
     * addresses become one string such as a@x;b@y. Because the sets are HashSets, the order of the
     * addresses is not fixed.
     */
    public static final String EMAIL_JOIN_SEP_CHAR = ";"; // значение EMAILOUT.TOADDRESSES и EMAILOUT.CCADDRESSES приходит перечислением через этот разделитель
    public static final Integer NEW_USER_TEMPLATE_ID = 32;
    public static final Integer USER_INVITATION_TEMPLATE_ID = 41;

    public static final Integer NEW_CONFIRMATION_TEMPLATE_ID = 32; // Уведомление Новый код подтверждения
    public static final Integer RESTORE_PASSWORD_TEMPLATE_ID = 33; // Уведомление Ваш код подтверждения смены пароля
    public static final String EMAIL_ALREADY_REGISTERED_TEMPLATE_ID = "email_already_registered"; // Уведомление Ваш адрес уже зарегистрирован в системе

    private static final Log log = Log.getLogger(NotificationUtils.class.getName());

    private NotificationUtils() {
    }

    /********************** A L E R T S **********************/
    public static void sendNotification(Integer toUserId, Object notificationIdOrShortName, EntityDTO entityDTO, EntityDTO oldrecord) {
        // A null recipient ends the call silently instead of building a singleton list that holds
        // null.
        if (toUserId == null)
            return;

        sendNotification(Collections.singletonList(toUserId), null, notificationIdOrShortName, entityDTO, oldrecord);
    }

    public static void sendNotification(Collection<Integer> toUserIds, Object notificationIdOrShortName, EntityDTO entityDTO, EntityDTO oldrecord) {
        sendNotification(toUserIds, null, notificationIdOrShortName, entityDTO, oldrecord);
    }

    /**
     * Рассылка уведомлений с использованием шаблонов
     *
     * @param toUserIds                   получатели сообщения
     * @param ccUserIds                   получатели копии сообщения
     * @param notificationIdOrShortName   код уведомления или shortname
     * @param entityDTO                   запись в рамках которой формируется сообщение
     * @param oldrecord                   предыдущее состояние записи
     */
    public static void sendNotification(Collection<Integer> toUserIds, Collection<Integer> ccUserIds,
                                        Object notificationIdOrShortName, EntityDTO entityDTO, EntityDTO oldrecord) {
        // The lookup accepts either a numeric id or a short name. An unknown key is only logged as
        // a warning and nothing is sent, so callers get no exception.
        Notification notification = CacheManager.getInstance().getNotificationByIdOrName(notificationIdOrShortName);
        if (notification == null) {
            log.warn("Notification " + notificationIdOrShortName + " not found.");
            return;
        }
        // Both recipient collections are passed through unchanged; filtering and rendering happen
        // inside Notification.send.
        notification.send(toUserIds, ccUserIds, entityDTO, oldrecord);
    }


    public static void sendEmail(Collection<String> toEmails,
                                 Collection<String> ccEmails,
                                 Object notificationIdOrName,
                                 EntityDTO entityDTO,
                                 EntityDTO oldrecord) {
        // This works like sendNotification, but the recipients are raw addresses rather than user
        // ids, so getEmails is not involved.
        Notification notification = CacheManager.getInstance().getNotificationByIdOrName(notificationIdOrName);
        if (notification == null) {
            log.warn("Notification " + notificationIdOrName + " not found.");
            return;
        }
        notification.sendEmail(toEmails, ccEmails, entityDTO, oldrecord);
    }

    public static void sendEmail(Integer userId, String subject, String body) {
        if (userId == null)
            return;

        sendEmail(Collections.singletonList(userId), null, subject, body, null);
    }

    public static void sendEmail(Collection<Integer> toUserIds, Collection<Integer> ccUserIds, String subject, String body, Collection<Integer> attachmentIds) {
        // The to and cc lists are resolved separately. A null or empty cc list gives an empty set,
        // and joining an empty set stores an empty string in CCADDRESSES.
        Set<String> toEmails = NotificationUtils.getEmails(toUserIds);
        Set<String> ccEmails = NotificationUtils.getEmails(ccUserIds);

        sendEmail(StringUtils.join(toEmails, EMAIL_JOIN_SEP_CHAR), StringUtils.join(ccEmails, EMAIL_JOIN_SEP_CHAR), subject, body, attachmentIds);
    }


    public static void sendEmail(String toEmails, String ccEmails, String subject, String body) {
        sendEmail(toEmails, ccEmails, subject, body, null);
    }

    /**
     * Nothing is sent directly: one outgoing-email record is queued. Any failure is logged and not
     * thrown, so callers cannot tell whether the record was stored.
     */
    public static void sendEmail(String toEmails, String ccEmails, String subject, String body, Collection<Integer> attachmentIds) {

        try {

            // Attachment ids are packed into one string with @#@ between them, so [5, 9] becomes
            // 5@#@9. A null collection joins to null.
            String attachmentIdsStr = StringUtils.join(attachmentIds, "@#@");


            // The entity type depends on whether the current workspace has an active
            // outgoing-email integration (see getEmailOutEntityTypeId).
            EntityDTO emailOut = new EntityDTO(getEmailOutEntityTypeId(ContextUtils.getWorkspaceId()));
            emailOut.set("TOADDRESSES", toEmails);
            emailOut.set("CCADDRESSES", ccEmails);
            emailOut.set("SUBJECT", subject);
            emailOut.set("BODY", body);
            emailOut.set("ATTACHMENTIDS", attachmentIdsStr);
            // The table's beforeInsert logic is called explicitly before directInsert, after all
            // fields are set, so that the logic sees the filled record.
            SystemLogicMapping.getInstance().getSystemLogicClass(emailOut.getTableName()).beforeInsert(emailOut);

            DatabaseUtils.directInsert(emailOut);
        } catch (Exception e) {
            // The log entry names only the to-addresses and the cause message, not the subject or
            // body.
            String exceptionMessage = String.format("Failed to send email to %s: %s", toEmails, ExceptionUtils.getCauseMessage(e));
            log.error(exceptionMessage, e);
        }
    }

    /**
     * With no workspace, the system email-out type is returned without any query. Otherwise the
     * workspace's own EmailOut type id is read from the cache, but only if at least one active
     * EMAIL_OUT integration row exists; when none exists, the system type is used.
     */
    private static Integer getEmailOutEntityTypeId(Integer workspaceId) {
        if (workspaceId == null) {
            return EntityNameConstants.SYS_EMAILOUT;
        }

        Integer activeEmailOutIntegrationsCount = QueryUtils
                .select()
                .from("sys_workspace_integration")
                .where("workspaceId=:_ws_id and integrationType=:_i_type and isActive=1")
                .bind("_ws_id", workspaceId)
                .bind("_i_type", WorkspaceIntegrationType.EMAIL_OUT.name())
                .getCount();

        if (activeEmailOutIntegrationsCount > 0) {
            return CacheManager.getInstance().getEntityTypeId(workspaceId, "EmailOut");
        }
        return EntityNameConstants.SYS_EMAILOUT;
    }

    /**
     * Always returns a new mutable set. Duplicate addresses collapse, so two users who share one
     * address produce a single entry.
     */
    public static Set<String> getEmails(Collection<Integer> inpUserIds) {
        if (inpUserIds == null || inpUserIds.isEmpty()) {
            return new HashSet<>();
        }
        Set<String> outEmails = new HashSet<>();

        // A single query reads only active users that have a non-null email, filtered by the given
        // ids.
        List<String> rawEmails = QueryUtils.select("email")
                .from(EntityNameConstants.USER)
                .whereIds(inpUserIds)
                .andWhere("isActive=1 AND email is not NULL")
                .getStringList();

        for (String email : rawEmails) {
            // Addresses that fail validation are logged at info level and skipped; they do not
            // abort the lookup.
            if (ValidationUtils.validateEmailAddress(email)) {
                outEmails.add(email);
            } else {
                log.info("Адрес электронной почты '" + email+ "' исключен, т.к. не удовлетворяет шаблону.");
            }
        }

        return outEmails;
    }

    /**
     * One usermessage row is built per user id and all rows are inserted in one batch. A null or
     * empty id collection returns before the database is touched.
     */
    public static void sendClientMessage(Collection<Integer> userIds, Message message) {
        if (userIds == null || userIds.isEmpty())
            return;

        List<EntityDTO> messageList = new ArrayList<>();
        userIds.forEach(userId -> {
            EntityDTO userMessage = new EntityDTO("usermessage");
            userMessage.set("userId", userId);
            userMessage.set("level", message.getType());
            userMessage.set("message", message.getMessage());
            messageList.add(userMessage);
        });

        BatchWriteUtils.insertRecords("usermessage", messageList);
        // The cache entries are removed only after the insert, so the next read of each user's
        // messages is rebuilt with the new rows included.
        userIds.forEach(uId -> UserMessageCache.getInstance().remove(uId));
    }

    public static void sendClientMessage(Collection<Integer> userIds, String messageText, String level) {
        sendClientMessage(userIds, new Message(messageText, level));
    }

    public static void sendClientMessage(Collection<Integer> userIds, String messageText, MessageType level) {
        sendClientMessage(userIds, new Message(messageText, level));
    }

    public static void sendClientMessage(Collection<Integer> userIds, String messageText) {
        sendClientMessage(userIds, new Message(messageText, MessageType.INFO));
    }

    public static void sendClientMessage(Integer userId, String messageText, String level) {
        sendClientMessage(Collections.singletonList(userId), new Message(messageText, level));

    }

    public static void sendClientMessage(Integer userId, String messageText) {
        sendClientMessage(Collections.singletonList(userId), new Message(messageText, MessageType.INFO));
    }


    /**
     * Copies a source type's notification links to a target type only when the target has none
     * yet. Because of this check, a repeated call does nothing instead of creating duplicates.
     */
    static protected void copyNotificationList(Integer fromEntityTypeId, Integer toEntityTypeId) {
        log.info(" ----------------------- copyNotificationList " + fromEntityTypeId + " -> " + toEntityTypeId + " -------------------");

        if(QueryUtils.isExist(EntityNameConstants.ENTITYNOTIFICATION, "entityTypeId=" + toEntityTypeId)) {
            log.info("EntityType " + toEntityTypeId + " already has related notifications. Skipping copy from " + fromEntityTypeId);
            return;
        }

        List<EntityDTO> notificationList = QueryUtils.select()
                .from(EntityNameConstants.ENTITYNOTIFICATION)
                .where("entityTypeId=:_src_et_id")
                .bind("_src_et_id", fromEntityTypeId)
                .getRecordList();

        //копирование уведомлений в целевой тип сущности
        for (EntityDTO eNotification : notificationList) {
            // Each source row is cloned, pointed at the target type and inserted as a new row. The
            // source rows themselves are not changed.
            EntityDTO dstNotificationDTO = eNotification.clone();
            dstNotificationDTO.set("entityTypeId", toEntityTypeId);
            dstNotificationDTO.doInsert();
        }
    }

    /**
     * Removes from given list all users who requested the unsubscription from given notification
     * @param notificationId id of notification
     * @param userIds list of user ids
     * @return list with users not unsubscribed from notification
     */
    public static Collection<Integer> removeUnsubscribedUsers(int notificationId, Collection<Integer> userIds) {
        // Null or empty input gives a new empty list, not the argument itself.
        if (userIds == null || userIds.isEmpty())
            return new ArrayList<>();

        // If the unsubscription entity type does not exist, the caller's own collection is
        // returned as is, not a copy.
        if (!EntityTypeUtils.checkEntityTypeExists("unsubscribed_notifications"))
            return userIds;

        List<Integer> unsubscribedUserIds = QueryUtils
                .select()
                .from("unsubscribed_notifications")
                .where("notification = :notification AND user_id IN (:userids) AND isactive = 1")
                .bind("notification", notificationId)
                .bind("userids", userIds)
                .getIntegerList("user_id");

        // The filtering works on a copy, so the caller's collection keeps its contents. For
        // example, ids [1, 2, 3] with user 2 unsubscribed give [1, 3].
        Collection<Integer> userIdsCopy = new ArrayList<>(userIds);
        CommonUtils.removeItems(userIdsCopy, unsubscribedUserIds);

        return userIdsCopy;
    }

    /**
     * Возвращает список шаблонов уведомлений для пользователя с указанием режима (подписан/отписан)
     */
    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> getUserSubscriptions(int userId) {
        // A template counts as subscribed when no active unsubscription row matches it. The user
        // and isactive conditions sit in the ON clause, so templates without such a row still
        // appear, with subscribed true. Only templates marked usercanunsubscribe are listed,
        // sorted by caption.
        String sqlQuery =
            "SELECT\n" +
            "    notifications.shortname,\n" +
            "    notifications.notificationname AS caption,\n" +
            "    unsubscribed.user_id IS NULL AS subscribed\n" +
            "FROM\n" +
            "    system.v_notification AS notifications\n" +
            "        LEFT JOIN system.v_unsubscribed_notifications AS unsubscribed\n" +
            "        ON notifications.notificationid = unsubscribed.notification\n" +
            "            AND unsubscribed.user_id = :user_id\n" +
            "            AND unsubscribed.isactive = 1\n" +
            "WHERE\n" +
            "    notifications.usercanunsubscribe = 1\n" +
            "ORDER BY\n" +
            "    caption";

        return QueryUtils.selectSql(sqlQuery)
                .bind("user_id", userId)
                .getMapList();
    }

    /**
     * Структура элементов списка notifications:
     * shortname (строка): сокращенное название шаблона уведомления
     * subscribed (логическое): признак подписки на уведомления
     */
    @SuppressWarnings("unchecked")
    public static void setUserSubscriptions(int userId, List<Map<String, Object>> notifications) {
        // Each entry is applied on its own, and short names that match no notification record are
        // skipped.
        for (Map<String, Object> notification : notifications) {
            EntityDTO notificationEntity = QueryUtils.getRecordByShortName(EntityNameConstants.NOTIFICATION, notification.get("shortname").toString());
            if (CommonUtils.isEmpty(notificationEntity))
                continue;

            // This lookup ignores isactive, so an inactive unsubscription row is found and reused
            // rather than duplicated.
            EntityDTO userUnsubscription = QueryUtils
                .select()
                .from("unsubscribed_notifications")
                .where("notification = :notification AND user_id = :user_id")
                .bind("notification", notificationEntity.getKeyValue())
                .bind("user_id", userId)
                .getRecord();

            // Anything other than Boolean.TRUE counts as an unsubscribe request, including null
            // and the string "true".
            if (Boolean.TRUE.equals(notification.get("subscribed"))) {
                // remove existing unsubscription
                if (!CommonUtils.isEmpty(userUnsubscription))
                    userUnsubscription.doDelete();
                continue;
            }

            if (CommonUtils.isEmpty(userUnsubscription)) {
                // insert new unsubscription
                userUnsubscription = new EntityDTO("unsubscribed_notifications");
                userUnsubscription.set("notification", notificationEntity.getKeyValue());
                userUnsubscription.set("user_id", userId);
                userUnsubscription.doInsert();
                continue;
            }

            // activate existing unsubscription
            if (!userUnsubscription.isActive()) {
                // An existing inactive row is reactivated rather than a second row being inserted.
                // An already active row needs no write.
                userUnsubscription.setActiveField();
                userUnsubscription.doUpdate();
            }
        }
    }
}
