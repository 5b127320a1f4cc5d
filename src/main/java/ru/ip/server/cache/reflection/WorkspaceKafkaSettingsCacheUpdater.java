/*
 * Mirrors two Kafka settings tables, "kafkaDataSettings" and "sys_kafkaLinkedDataSettings", into a
 * single WorkspaceKafkaSettingsCache: created and updated rows are refreshed through the public
 * update method, deleted rows are evicted.
 */
package ru.ip.server.cache.reflection;

import java.util.Arrays;

import ru.ip.server.cache.WorkspaceKafkaSettingsCache;
import ru.ip.server.entity.EntityDTO;

/**
 * @see ru.ip.server.cache.WorkspaceKafkaSettingsCache
 */
public final class WorkspaceKafkaSettingsCacheUpdater extends CacheUpdaterClass {

    /**
     * Arrays.asList gives a fixed-size list of both table names for the base constructor.
     */
    public WorkspaceKafkaSettingsCacheUpdater() {
        super(Arrays.asList("kafkaDataSettings", "sys_kafkaLinkedDataSettings"));
    }

    @Override
    public void onCreate(EntityDTO entity) {
        update(entity);
    }

    @Override
    public void onUpdate(EntityDTO entity) {
        update(entity);
    }

    /**
     * Deletion bypasses update and removes the entry instead.
     */
    @Override
    public void onDelete(EntityDTO entity) {
        WorkspaceKafkaSettingsCache.getInstance().removeByEntity(entity);
    }

    /**
     * Обновить кэш по измененной записи
     *
     * @param entity измененная запись в kafkaDataSettings или sys_kafkaLinkedDataSettings
     */
    public void update(EntityDTO entity) {
        WorkspaceKafkaSettingsCache.getInstance().refreshByEntity(entity);
    }

}
