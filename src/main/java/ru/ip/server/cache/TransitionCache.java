/*
 * A singleton Guava loading cache builds each Transition from its id and keeps it until size
 * eviction, refresh or invalidation. The entity hooks map a changed row to the transition it
 * affects: transition rows by their own key, access rows by their transitionId field.
 * invalidateAll empties the cache.
 */
package ru.ip.server.cache;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import javax.annotation.Nonnull;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.workflow.Transition;
import ru.ip.server.utils.CommonUtils;

/**
 * Workflow transitions by id, up to 10000 entries with no time-based expiry. A transition carries
 * its access list, so changes of a transition or of its access rows reload it.
 */
public class TransitionCache implements EntityCacheInterface, IntegerKeyCacheInterface {

    private static final Log log = Log.getLogger(TransitionCache.class.getName());

    private static final TransitionCache instance = new TransitionCache(10000L);

    public static TransitionCache getInstance() {
        return instance;
    }

    LoadingCache<Integer, Transition> cache;

    CacheLoader<Integer, Transition> loader = new CacheLoader<Integer, Transition>() {
        @Override
        public Transition load(@Nonnull Integer transitionId) {
            // Whatever the Transition constructor throws becomes a load failure, and nothing is
            // cached for that id.
            return new Transition(transitionId);
        }
    };

    private TransitionCache(Long maxSize) {
        this.cache = CacheBuilder.newBuilder()
                .maximumSize(maxSize)
                .build(loader);
    }

    public Transition get(Integer key) {
        try {
            // Load failures are logged with their cause and rethrown as a ServerException without
            // it.
            return cache.get(key);
        } catch (Exception e) {
            log.error("Failed to load Transition with ID=" + key + " from cache.", e);
            throw new ServerException("Failed to load Transition with ID=" + key + " from cache.");
        }
    }

    @Override
    public void refresh(Integer recordId) {
        // Guava reloads the entry, loading it even if it was not cached; a failed reload keeps the
        // old transition.
        cache.refresh(recordId);
    }

    @Override
    public void remove(Integer recordId) {
        cache.invalidate(recordId);
    }

    @Override
    public void put(Integer id) {
        try {
            // Loads synchronously and replaces any entry; a failure is wrapped, cause included, in
            // a ServerException.
            cache.put(id, loader.load(id));
        } catch (Exception e) {
            throw new ServerException(e);
        }
    }

    /**
     * A transition row reloads itself; a transition access row reloads the transition it belongs
     * to. Rows of other workflow tables do not touch this cache.
     */
    @Override
    public void refreshByEntity(EntityDTO entityDTO) {
        if (CommonUtils.isSame(entityDTO.getEntityTypeId(), EntityNameConstants.WORKFLOWTRANSITION)) {
            refresh(entityDTO.getKeyValue());
        } else if (CommonUtils.isSame(entityDTO.getEntityTypeId(), EntityNameConstants.WORKFLOWTRANSITIONACCESS)
                && !CommonUtils.isEmpty(entityDTO.getAsInteger("transitionId"))) {
            // An access row without a transitionId is ignored.
            refresh(entityDTO.getAsInteger("transitionId"));
        }
    }

    @Override
    public void removeByEntity(EntityDTO entityDTO) {
        if (CommonUtils.isSame(entityDTO.getEntityTypeId(), EntityNameConstants.WORKFLOWTRANSITION)) {
            remove(entityDTO.getKeyValue());
        } else if (CommonUtils.isSame(entityDTO.getEntityTypeId(), EntityNameConstants.WORKFLOWTRANSITIONACCESS)
                && !CommonUtils.isEmpty(entityDTO.getAsInteger("transitionId"))) {
            // A deleted access row does not delete the transition, so the transition is reloaded
            // with its remaining access rows instead of being dropped.
            refresh(entityDTO.getAsInteger("transitionId"));
        }
    }

    @Override
    public void invalidateAll() {
        cache.invalidateAll();
    }
}
