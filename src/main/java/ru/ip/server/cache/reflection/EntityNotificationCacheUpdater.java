/*
 * Refreshes notification-related caches when an entitynotification or notificationrecipient row is
 * created, updated or deleted. A notification row is used directly. A recipient row is first
 * resolved to its parent notification through a query on its entitynotificationid, and that parent
 * row is used instead. From the notification row, the entity-notification, workflow and transition
 * caches are refreshed.
 */
package ru.ip.server.cache.reflection;

import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.cache.EntityNotificationCache;
import ru.ip.server.cache.TransitionCache;
import ru.ip.server.cache.WorkflowCache;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.QueryUtils;

/**
 * Сброс и обновление кэша для таблицы `entitynotification`.
 */
public final class EntityNotificationCacheUpdater extends CacheUpdaterClass {

    public EntityNotificationCacheUpdater() {
        super(Stream.of("entitynotification", "notificationrecipient").collect(Collectors.toList()));
    }

    @Override
    public void onCreate(EntityDTO entity) {
        update(entity);
    }


    @Override
    public void onUpdate(EntityDTO entity) {
        update(entity);
    }

    @Override
    public void onDelete(EntityDTO entity) {
        update(entity);
    }

    private void update(EntityDTO entity) {
        // The row's table name goes through toSystemCase before matching, the same conversion the
        // constructor applies. A name matching neither label does nothing.
        switch (CommonUtils.toSystemCase(entity.getTableName())) {
            case "entitynotification":
                refreshEntityNotificationCache(entity);
                break;
            case "notificationrecipient":
                refreshEntityNotificationCacheByRecipient(entity);
                break;
        }
    }

    private void refreshEntityNotificationCacheByRecipient(EntityDTO entity) {
        // On delete the recipient row is gone, but its stored entitynotificationid still leads to
        // the parent, whose caches are refreshed.
        EntityDTO notification = QueryUtils.getRecordById(EntityNameConstants.ENTITYNOTIFICATION, entity.getAsInteger("entitynotificationid"));

        // If the parent notification is not found, nothing is refreshed.
        if (!CommonUtils.isEmpty(notification)) {
            refreshEntityNotificationCache(notification);
        }
    }

    private void refreshEntityNotificationCache(EntityDTO entity) {
        // Each cache is refreshed only when its id field is non-null. The workflow and transition
        // caches are refreshed by that id, while the notification cache is refreshed from the
        // whole row.
        Optional.ofNullable(entity.getAsInteger("entityTypeId")).ifPresent(id -> EntityNotificationCache.getInstance().refreshByEntity(entity));
        Optional.ofNullable(entity.getAsInteger("workflowId")).ifPresent(id -> WorkflowCache.getInstance().refresh(id));
        Optional.ofNullable(entity.getAsInteger("transitionId")).ifPresent(id -> TransitionCache.getInstance().refresh(id));
    }
}
