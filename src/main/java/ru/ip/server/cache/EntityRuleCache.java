/*
 * Caches the ordered list of active rule ids for an entity type and event, read from the entity
 * rule table and sorted by sortOrder. It holds up to 100000 lists with no time expiry. The key is
 * the WHERE clause built by getCacheQuery, and the loader runs it directly and returns only the
 * ruleId column as integers. Both a changed and a deleted rule record reload the list for that
 * record's type and event.
 */
package ru.ip.server.cache;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.List;

import javax.annotation.Nonnull;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.QueryUtils;

public class EntityRuleCache
        implements EntityCacheInterface, StringKeyCacheInterface {

    private final static Log log = Log.getLogger(EntityRuleCache.class.getName());
    private final static EntityRuleCache instance = new EntityRuleCache(100000L);

    LoadingCache<String, List<Integer>> cache = null;
    CacheLoader<String, List<Integer>> loader = new CacheLoader<String, List<Integer>>() {
        @Override
        public List<Integer> load(@Nonnull String cacheQuery) {
            // The list follows sortOrder, so callers get rule ids in that order; no matching rows
            // gives an empty list.
            return QueryUtils.select("ruleId").from(EntityNameConstants.ENTITYRULE).where(cacheQuery).orderBy("sortOrder").getIntegerList();
        }
    };

    public static EntityRuleCache getInstance() {
        return instance;
    }

    private EntityRuleCache(Long maxSize) {
        cache = CacheBuilder.newBuilder().maximumSize(maxSize).build(loader);
    }

    public List<Integer> get(Integer entityTypeId, Integer eventId) {
        try {
            return (List<Integer>) cache.get(getCacheQuery(entityTypeId, eventId));
        } catch (Exception e) {
            // The key is rebuilt for the message, and the cause is only logged.
            log.error("Failed to load EntityRuleCache with ID " + getCacheQuery(entityTypeId, eventId) + " from cache.", e);
            throw new ServerException("Failed to load EntityRuleCache with ID " + getCacheQuery(entityTypeId, eventId) + " from cache.");
        }
    }

    public void refresh(Integer entityTypeId, Integer eventId) {
        cache.refresh(getCacheQuery(entityTypeId, eventId));
    }

    @Override
    public void refreshByEntity(EntityDTO entityDTO) {
        // Reads the record's upper-case ENTITYTYPEID and EVENTID columns to find the list to
        // reload.
        refresh(entityDTO.getAsInteger("ENTITYTYPEID"), entityDTO.getAsInteger("EVENTID"));
    }

    public void remove(Integer entityTypeId, Integer eventId) {
        cache.invalidate(getCacheQuery(entityTypeId, eventId));
    }

    private static String getCacheQuery(Integer entityTypeId, Integer eventId) {
        StringBuilder sb = new StringBuilder();
        // For example, type 7 and event 3 give EVENTID=3 AND ENTITYTYPEID=7 AND ISACTIVE=1 before
        // case conversion; a null id appears as the text null.
        sb.append("EVENTID=").append(eventId);
        sb.append(" AND ENTITYTYPEID=").append(entityTypeId);
        sb.append(" AND ISACTIVE=1");
        return CommonUtils.toSystemCase(sb.toString());
    }

    @Override
    public void put(String id) {
        try {
            // Loads synchronously and replaces any list held under that key.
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
    public void removeByEntity(EntityDTO entityDTO) {
        // Deletion reloads instead of invalidating, so the removed rule drops out of the new list.
        refresh(entityDTO.getAsInteger("ENTITYTYPEID"), entityDTO.getAsInteger("EVENTID"));
    }

    @Override
    public void invalidateAll() {
        cache.invalidateAll();
    }
}
