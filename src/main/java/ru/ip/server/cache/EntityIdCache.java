/*
 * Maps a pair made of an entity type, given as an id or a name, and a shortName value to the id of
 * the record with that shortName. The class is package-private and has one instance holding up to
 * 100000 entries, each kept for 600 seconds after write. get, refresh and remove tag the pair with
 * CacheUtils.getTagByKeys and pass the result through CommonUtils.toSystemCase, while the
 * string-key methods use the key exactly as given. A missing short name, a type without a
 * shortName field or no matching row makes the loader throw, and such failures are not cached.
 */
package ru.ip.server.cache;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.concurrent.TimeUnit;

import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.QueryUtils;

class EntityIdCache
        implements StringKeyCacheInterface {

    /**
     * The single instance uses the expiring constructor: 100000 entries, each kept for 600
     * seconds.
     */
    private final static EntityIdCache instance = new EntityIdCache(
            100000L,
            600L);

    LoadingCache<String, Integer> cache = null;
    CacheLoader<String, Integer> loader = new CacheLoader<String, Integer>() {
        @Override
        public Integer load(String keyTag) throws Exception {
            String[] keys = CacheUtils.getKeysByTag(keyTag);
            String entityTypeIdOrName = keys[0];
            String shortName = keys[1];

            // An empty or null short name fails before any description lookup or query.
            if (shortName == null || shortName.isEmpty()) {
                throw new IllegalArgumentException("shortName is null");
            } else {
                EntityDescription eDescription = CacheManager.getInstance().getEntityDescriptionByIdOrName(entityTypeIdOrName);
                // The type must have a shortName column for the where clause below to work.
                if (!eDescription.hasField("shortName")) {
                    throw new IllegalArgumentException("EntityDescription " + eDescription.getSignature() + " doesn't have 'shortName' field");
                }
                // The short name is passed as a bound parameter rather than spliced into the where
                // text.
                EntityDTO entity = QueryUtils.select().from(eDescription).where("shortName=:_s_name").bind("_s_name", shortName).getRecord();
                // A not-found result throws, so nothing is cached for it, and the next get runs
                // the query again.
                if (entity == null || entity.isEmpty()) {
                    throw new IllegalArgumentException(eDescription.getTableName() + " with shortname='" + shortName + "' not found.");
                }

                return entity.getKeyValue();
            }
        }
    };

    public static EntityIdCache getInstance() {
        return instance;
    }

    private EntityIdCache(Long maxSize, Long seconds) {
        cache = CacheBuilder.newBuilder().maximumSize(maxSize).expireAfterWrite(seconds, TimeUnit.SECONDS).build(loader);
    }

    private EntityIdCache(Long maxSize) {
        cache = CacheBuilder.newBuilder().maximumSize(maxSize).build(loader);
    }

    public Integer get(Object entityTypeIdOrName, String shortName) {
        // Null arguments return null without touching the cache.
        if (entityTypeIdOrName == null || shortName == null) {
            return null;
        } else {
            try {
                return cache.get(CommonUtils.toSystemCase(CacheUtils.getTagByKeys(entityTypeIdOrName, shortName)));
            } catch (Exception e) {
                // Every load failure, including not found, is rethrown as IllegalArgumentException
                // with the cause attached.
                throw new IllegalArgumentException("ID not found for shortname='" + shortName + "' in table " + entityTypeIdOrName, e);
            }
        }
    }

    /**
     * Key is rebuilt exactly as get builds it, so only an entry cached under this same table value
     * and short name is reloaded.
     */
    public void refresh(String tableName, String shortName) {
        if (tableName == null || shortName == null)
            return;
        cache.refresh(CommonUtils.toSystemCase(CacheUtils.getTagByKeys(tableName, shortName)));
    }

    public void remove(String tableName, String shortName) {
        if (tableName == null || shortName == null)
            return;
        // Null arguments are ignored, as in refresh.
        cache.invalidate(CommonUtils.toSystemCase(CacheUtils.getTagByKeys(tableName, shortName)));
    }

    @Override
    public void put(String id) {
        try {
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
    public void invalidateAll() {
        cache.invalidateAll();
    }
}
