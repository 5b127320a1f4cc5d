/*
 * Caches the list of active EntityNotification objects for an entity type and an event, plus a
 * transition when the event is AFTER_TRANSITION. It holds up to 10000 lists with no time expiry.
 * The cache key is itself a WHERE clause: getCacheQuery builds it, and the loader passes it
 * straight to a select on the entity notification table, wrapping each row in an
 * EntityNotification. refreshByEntity and removeByEntity both reload the list selected by the
 * changed record's type, event and transition columns.
 */
package ru.ip.server.cache;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.EventType;
import ru.ip.server.logic.notification.EntityNotification;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.QueryUtils;

public class EntityNotificationCache
        implements  EntityCacheInterface, StringKeyCacheInterface{

    private final static Log log = Log.getLogger(EntityNotificationCache.class.getName());
    private final static EntityNotificationCache instance = new EntityNotificationCache(10000L);

    LoadingCache<String, List<EntityNotification>> cache = null;
    CacheLoader<String, List<EntityNotification>> loader = new CacheLoader<String, List<EntityNotification>>() {
        @Override
        public List<EntityNotification> load(@Nonnull String entityNotificationQuery) {
            List<EntityNotification> resultList = new ArrayList<EntityNotification>();
            // The key is used as raw where text, so string keys given to put or refresh must be
            // valid conditions; no matching rows gives an empty list, which is cached like any
            // other.
            List<EntityDTO> dtoItemList = QueryUtils.select().from(EntityNameConstants.ENTITYNOTIFICATION).where(entityNotificationQuery).getRecordList();
            for (EntityDTO dtoItem : dtoItemList) {
                resultList.add(new EntityNotification(dtoItem));
            }
            return resultList;
        }
    };

    public static EntityNotificationCache getInstance() {
        return instance;
    }

    private EntityNotificationCache(Long maxSize) {
        cache = CacheBuilder.newBuilder().maximumSize(maxSize).build(loader);
    }

    public List<EntityNotification> get(Integer entityTypeId, Integer eventId, Integer transitionId) {
        try {
            return (List<EntityNotification>) cache.get(getCacheQuery(entityTypeId, eventId, transitionId));
        } catch (Exception e) {
            // The query string is rebuilt for the message, and the cause goes only to the log.
            log.error("Failed to load EntityNotification List with ID " + getCacheQuery(entityTypeId, eventId, transitionId) + " from cache.", e);
            throw new ServerException("Failed to load EntityNotification List with ID " + getCacheQuery(entityTypeId, eventId, transitionId) + " from cache.");
        }
    }

    public void refresh(Integer entityTypeId, Integer eventId, Integer transitionId) {
        cache.refresh(getCacheQuery(entityTypeId, eventId, transitionId));
    }

    @Override
    public void refreshByEntity(EntityDTO entityDTO) {
        // Column names are read in upper case, the same form the query uses.
        refresh(entityDTO.getAsInteger("ENTITYTYPEID"), entityDTO.getAsInteger("EVENTID"), entityDTO.getAsInteger("TRANSITIONID"));
    }

    public void remove(Integer entityTypeId, Integer eventId, Integer transitionId) {
        cache.invalidate(getCacheQuery(entityTypeId, eventId, transitionId));
    }

    private static String getCacheQuery(Integer entityTypeId, Integer eventId, Integer transitionId) {
        StringBuilder sb = new StringBuilder();
        sb.append("ENTITYTYPEID=").append(entityTypeId);
        sb.append(" AND EVENTID=").append(eventId);
        // For an event other than AFTER_TRANSITION, type 7 and event e give ENTITYTYPEID=7 AND
        // EVENTID=e AND ISACTIVE=1, so all transitions share one list; a null id is written as the
        // text null.
        if(EventType.AFTER_TRANSITION.equals(eventId)) {
            sb.append(" AND TRANSITIONID=").append(transitionId);
        }
        sb.append(" AND ISACTIVE=1");
        // Lookup, refresh and remove all build keys with this same case conversion, so they reach
        // the same entry.
        return CommonUtils.toSystemCase(sb.toString());
    }

    @Override
    public void put(String id) {
        try {
            // Loads synchronously on the caller's thread and replaces any list held under that
            // key.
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
       // Deletion reloads instead of invalidating, so the removed row drops out of the fresh query
       // result while the list stays cached.
       refresh(entityDTO.getAsInteger("ENTITYTYPEID"), entityDTO.getAsInteger("EVENTID"), entityDTO.getAsInteger("TRANSITIONID"));
    }

    @Override
    public void invalidateAll() {
        cache.invalidateAll();
    }
}
