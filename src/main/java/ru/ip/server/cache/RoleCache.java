/*
 * A singleton Guava loading cache builds each Role from its id on first request and keeps it until
 * size eviction, refresh or invalidation. Lookups by short name resolve the id through
 * EntityIdCache first, so they also depend on that cache being current. The refresh, remove and
 * put methods and the entity hooks each act on a single role id; invalidateAll empties the whole
 * cache.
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
import ru.ip.server.security.Role;
import ru.ip.server.utils.CommonUtils;

/**
 * Roles by id, up to 1000 entries with no time-based expiry; role changes reach the cache through
 * RoleCacheUpdater.
 */
public class RoleCache implements EntityCacheInterface, IntegerKeyCacheInterface {

    private static final Log log = Log.getLogger(RoleCache.class.getName());

    private static final RoleCache instance = new RoleCache(1000L);

    public static RoleCache getInstance() {
        return instance;
    }

    LoadingCache<Integer, Role> cache;

    /**
     * Whatever the Role constructor throws becomes a load failure, and nothing is cached for that
     * id.
     */
    CacheLoader<Integer, Role> loader = new CacheLoader<Integer, Role>() {
        @Override
        public Role load(@Nonnull Integer roleId) {
            return new Role(roleId);
        }
    };

    private RoleCache(Long maxSize) {
        this.cache = CacheBuilder.newBuilder()
                .maximumSize(maxSize)
                .build(loader);
    }

    /**
     * Load failures are logged with their cause and rethrown as a ServerException that omits it.
     */
    public Role get(Integer key) {
        try {
            return cache.get(key);
        } catch (Exception e) {
            log.error("Failed to load Role with ID=" + key + " from cache.", e);
            throw new ServerException("Failed to load Role with ID=" + key + " from cache.");
        }
    }

    /**
     * Resolves the short name (for example "ADMINISTRATOR") to an id through EntityIdCache and
     * then uses the id-based lookup.
     */
    public Role get(String shortName) {
        return get(EntityIdCache.getInstance().get(EntityNameConstants.ROLE, shortName));
    }

    @Override
    public void refresh(Integer recordId) {
        // Guava reloads the entry, loading it even if absent; the old role stays visible until the
        // reload ends, and a failed reload keeps it.
        cache.refresh(recordId);
    }

    @Override
    public void remove(Integer recordId) {
        cache.invalidate(recordId);
    }

    @Override
    public void put(Integer id) {
        // Loads synchronously and replaces any entry; a failure is wrapped, cause included, in a
        // ServerException.
        try {
            cache.put(id, loader.load(id));
        } catch (Exception e) {
            throw new ServerException(e);
        }
    }

    @Override
    public void refreshByEntity(EntityDTO entityDTO) {
        // Rows of other entity types are ignored.
        if (CommonUtils.isSame(entityDTO.getEntityTypeId(), EntityNameConstants.ROLE)) {
            refresh(entityDTO.getKeyValue());
        }
    }

    @Override
    public void removeByEntity(EntityDTO entityDTO) {
        if (CommonUtils.isSame(entityDTO.getEntityTypeId(), EntityNameConstants.ROLE)) {
            remove(entityDTO.getKeyValue());
        }
    }

    @Override
    public void invalidateAll() {
        cache.invalidateAll();
    }
}
