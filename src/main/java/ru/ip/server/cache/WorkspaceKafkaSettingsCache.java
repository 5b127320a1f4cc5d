/*
 * Keeps one WorkspaceKafkaSettings per workspace id in a shared Guava LoadingCache of up to 1000
 * entries. On a miss, each value is built from the id alone. get reads through the cache and turns
 * load failures into ServerException, and put builds a value eagerly and overwrites any cached
 * one. refresh, remove and invalidateAll reload, drop or clear entries, and the entity variants
 * read the id from the row's WORKSPACE_ID field.
 */
package ru.ip.server.cache;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.util.concurrent.UncheckedExecutionException;

import java.util.concurrent.ExecutionException;

import javax.annotation.Nonnull;

import ru.ip.server.FieldNameConstants;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;
import ru.ip.server.integration.kafka.settings.WorkspaceKafkaSettings;
import ru.ip.server.logging.Log;

/**
 * Хранит настройки интеграции с Kafka.
 */
public class WorkspaceKafkaSettingsCache {

    private static final Log log = Log.getLogger(WorkspaceKafkaSettingsCache.class.getName());
    /**
     * Created once, when the class is initialised. Above 1000 entries Guava evicts some, and an
     * evicted id is rebuilt on its next get.
     */
    private static final WorkspaceKafkaSettingsCache instance = new WorkspaceKafkaSettingsCache(1_000L);
    private static final String CACHE_LOAD_FAILED_ERRORMESSAGE = "Failed to load WorkspaceKafkaSettings for workspaceId=%s from cache.";

    LoadingCache<Integer, WorkspaceKafkaSettings> cache;

    CacheLoader<Integer, WorkspaceKafkaSettings> loader = new CacheLoader<Integer, WorkspaceKafkaSettings>() {
        @Override
        public WorkspaceKafkaSettings load(@Nonnull Integer workspaceId) {
            return new WorkspaceKafkaSettings(workspaceId);
        }
    };

    private WorkspaceKafkaSettingsCache(Long maxSize) {
        cache = CacheBuilder.newBuilder()
                .maximumSize( maxSize )
                .build(
                        loader);
    }

    public static WorkspaceKafkaSettingsCache getInstance() {
        return instance;
    }

    public WorkspaceKafkaSettings get(Integer workspaceId) {
        try {

            return cache.get(workspaceId);

        } catch (ExecutionException | UncheckedExecutionException e) {

            log.error(String.format(CACHE_LOAD_FAILED_ERRORMESSAGE, workspaceId), e);
            // The cause is not attached to the ServerException, so its stack trace appears only in
            // the log line above.
            throw new ServerException(String.format(CACHE_LOAD_FAILED_ERRORMESSAGE, workspaceId));
        }
    }

    public void put(Integer id) {
        try {

            // Builds the value on the calling thread and replaces any cached one. Any exception is
            // rethrown as ServerException, including Guava's rejection of a null key.
            cache.put(id, loader.load(id));

        } catch (Exception e) {

            throw new ServerException(e);
        }
    }

    public void refresh(Integer id) {
        // Guava reloads an entry it holds and keeps serving the old value until the new one is
        // ready; an absent id is loaded fresh. A failed reload is logged by Guava, not thrown, and
        // the old value stays.
        cache.refresh(id);
    }

    public void remove(Integer id) {
        cache.invalidate(id);
    }

    public void refreshByEntity(EntityDTO entityDTO) {
        refresh(entityDTO.getAsInteger(FieldNameConstants.WORKSPACE_ID));
    }

    public void removeByEntity(EntityDTO entityDTO) {
        remove(entityDTO.getAsInteger(FieldNameConstants.WORKSPACE_ID));
    }

    public void invalidateAll() {
        cache.invalidateAll();
    }
}
