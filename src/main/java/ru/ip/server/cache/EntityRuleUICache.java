/*
 * Keeps, for each entity type id, a map from string keys to lists of UI event rule ids, loaded
 * lazily through RuleUtils.getUIEventRuleIds on the first get and shared through one static
 * instance. Entries expire five minutes (300 s) after they are written, and at most 10,000 types
 * are held; beyond that, Guava evicts the entries used least recently. Other code keeps entries
 * current by calling put, refresh or remove with a type id, or by passing a changed entity whose
 * ENTITYTYPEID field names the type.
 */
package ru.ip.server.cache;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.RuleUtils;

/**
 * Кэш правил UI по Id типа сущности.
 */
public class EntityRuleUICache implements EntityCacheInterface, IntegerKeyCacheInterface {

    private static final Log log = Log.getLogger(EntityRuleUICache.class.getName());

    private static final EntityRuleUICache instance = new EntityRuleUICache(10 * 1000L, 300L);

    LoadingCache<Integer, Map<String, List<Integer>>> cache;
    CacheLoader<Integer, Map<String, List<Integer>>> loader = new CacheLoader<Integer, Map<String, List<Integer>>>() {
        @Override
        public Map<String, List<Integer>> load(@Nonnull Integer entityTypeId) {
            // Guava rejects a null result from a loader, so if RuleUtils returns null, get fails
            // instead of caching an empty value.
            return RuleUtils.getUIEventRuleIds(entityTypeId);
        }
    };

    public static EntityRuleUICache getInstance() {
        return instance;
    }

    private EntityRuleUICache(Long maxSize, Long expirationInterval) {
        cache = CacheBuilder.newBuilder()
                .maximumSize(maxSize)
                .expireAfterWrite(expirationInterval, TimeUnit.SECONDS)
                .build(loader);
    }

    public Map<String, List<Integer>> get(Integer entityTypeId) {
        try {
            // Guava wraps loader failures in checked or unchecked execution exceptions. Both are
            // caught here and logged with their cause, then rethrown as a ServerException that
            // carries only the message.
            return cache.get(entityTypeId);
        } catch (Exception e) {
            log.error("Failed to load EntityRuleUICache with ID " + entityTypeId + " from cache.", e);
            throw new ServerException("Failed to load EntityRuleUICache with ID " + entityTypeId + " from cache.");
        }
    }

    @Override
    public void put(Integer id) {
        try {
            // Calls the loader directly, so the map is rebuilt in the caller's thread and
            // overwrites any cached map. Its failure is wrapped in a ServerException that keeps
            // the cause.
            cache.put(id, loader.load(id));
        } catch (Exception e) {
            throw new ServerException(e);
        }
    }

    @Override
    public void refresh(Integer id) {
        // Guava's refresh loads the key if it is absent. If reloading throws, the previous map is
        // kept and Guava only logs the error.
        cache.refresh(id);
    }

    @Override
    public void remove(Integer id) {
        cache.invalidate(id);
    }

    @Override
    public void refreshByEntity(EntityDTO entityDTO) {
        refresh(entityDTO.getAsInteger("ENTITYTYPEID"));
    }

    @Override
    public void removeByEntity(EntityDTO entityDTO) {
        refresh(entityDTO.getAsInteger("ENTITYTYPEID"));
    }

    @Override
    public void invalidateAll() {
        cache.invalidateAll();
    }
}
