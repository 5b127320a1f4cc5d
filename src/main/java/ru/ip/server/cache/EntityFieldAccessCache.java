/*
 * Caches EntityFieldAccess objects for each pair of entity field id and workflow step id, built by
 * EntityFieldAccessFactory. It holds up to 10000 entries, and each expires 300 seconds after it is
 * written. The pair is packed into one string tag by CacheUtils.getTagByKeys and unpacked by the
 * loader with getKeysByTag, so every key must be made with that tag function. The two-integer
 * methods build the tag themselves, while the string methods from StringKeyCacheInterface expect a
 * finished tag.
 */
package ru.ip.server.cache;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import ru.ip.server.access.EntityFieldAccess;
import ru.ip.server.access.EntityFieldAccessFactory;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;
import ru.ip.server.logging.Log;

public class EntityFieldAccessCache implements EntityCacheInterface, StringKeyCacheInterface {

    /**
     * These are read in order from an EntityDTO as the field id and then the step id, which is the
     * same order the tag uses.
     */
    private static final String[] KEY_FIELDS = {"entityFieldId", "workflowStepId"};
    private static final Log log = Log.getLogger(EntityFieldAccessCache.class.getName());
    private static final EntityFieldAccessCache instance = new EntityFieldAccessCache(10000L, 300L);

    LoadingCache<String, EntityFieldAccess> cache = null;
    CacheLoader<String, EntityFieldAccess> loader = new CacheLoader<String, EntityFieldAccess>() {
        @Override
        public EntityFieldAccess load(@Nonnull String accessTag) {
            String[] keys = CacheUtils.getKeysByTag(accessTag);
            if (keys.length < 2)
                log.error("bad accessTag: " + accessTag);
            // Tag parts are parsed in the order they were packed: the field id first, then the
            // workflow step id.
            Integer entityFieldId = Integer.parseInt(keys[0]);
            Integer workflowStepId = Integer.parseInt(keys[1]);
            return EntityFieldAccessFactory.getFieldAccess(entityFieldId, workflowStepId);
        }
    };

    public static EntityFieldAccessCache getInstance() {
        return instance;
    }

    private EntityFieldAccessCache(Long maxSize, Long seconds) {
        cache = CacheBuilder.newBuilder().maximumSize(maxSize).expireAfterWrite(seconds, TimeUnit.SECONDS).build(loader);
    }

    public EntityFieldAccess get(Integer entityFieldId, Integer workflowStepId) {
        try {
            return cache.get(CacheUtils.getTagByKeys(entityFieldId, workflowStepId));
        } catch (Exception e) {
            // The cause is kept only in the log; the ServerException that is thrown carries just
            // the message.
            log.error("Failed to load EntityFieldAccess not found for entityFieldId=" + entityFieldId
                    + " and workflowStepId=" + workflowStepId + " from cache.", e);
            throw new ServerException("Failed to load EntityFieldAccess not found for entityFieldId=" + entityFieldId
                    + " and workflowStepId=" + workflowStepId + " from cache.");
        }
    }

    public void remove(Integer entityFieldId, Integer workflowStepId) {
        log.info("remove " + getClass().getSimpleName() + " for entityFieldId=" + entityFieldId
                + ", workflowStepId=" + workflowStepId);
        cache.invalidate(CacheUtils.getTagByKeys(entityFieldId, workflowStepId));
    }

    @Override
    public void put(String id) {
        try {
            // Loads on the calling thread and stores the result, which restarts that entry's
            // 300-second expiry.
            cache.put(id, loader.load(id));
        } catch (Exception e) {
            throw new ServerException(e);
        }
    }

    @Override
    public void refresh(String id) {
        cache.refresh(id);
    }

    @Override
    public void remove(String id) {
        cache.invalidate(id);
    }

    @Override
    public void refreshByEntity(EntityDTO entityDTO) {
        // Rebuilds the same tag from the record's two id columns and reloads that one entry.
        refresh(entityDTO.getAsInteger(KEY_FIELDS[0]), entityDTO.getAsInteger(KEY_FIELDS[1]));
    }

    public void refresh(Integer entityFieldId, Integer workflowStepId) {
        cache.refresh(CacheUtils.getTagByKeys(entityFieldId, workflowStepId));
    }

    @Override
    public void removeByEntity(EntityDTO entityDTO) {
        cache.invalidate(CacheUtils.getTagByKeys(entityDTO.getAsInteger(KEY_FIELDS[0]), entityDTO.getAsInteger(KEY_FIELDS[1])));
    }

    @Override
    public void invalidateAll() {
        cache.invalidateAll();
    }
}
