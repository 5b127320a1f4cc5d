/*
 * Two Guava loading caches share this singleton: idCache turns a "workspaceId;shortname" tag into
 * a notification id, and cache turns that id into a Notification built from it. get(workspaceId,
 * idOrShortName) chains the two, while get(Integer) goes straight to the id-keyed cache. The
 * refresh, remove and put methods and the entity hooks act only on the id-keyed cache, so tags
 * leave idCache only by expiry, size eviction or invalidateAll.
 */
package ru.ip.server.cache;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import ru.ip.server.Constants;
import ru.ip.server.EntityNameConstants;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.notification.Notification;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ExceptionUtils;
import ru.ip.server.utils.QueryUtils;

/**
 * Notification templates by id (up to 10000, no time-based expiry), plus the ids of templates by
 * workspace and short name ("workspaceId;shortname" tags, expiring 600 seconds after they are
 * written). A short name is looked up in the given workspace first and then in the system
 * workspace.
 */
public class NotificationCache implements EntityCacheInterface, IntegerKeyCacheInterface {

    private static final Log log = Log.getLogger(NotificationCache.class.getName());

    /**
     * Both caches hold up to 10000 entries; only the tags expire, after 600 seconds.
     */
    private static final NotificationCache instance = new NotificationCache(10000L, 600L);

    public static NotificationCache getInstance() {
        return instance;
    }

    LoadingCache<Integer, Notification> cache;

    LoadingCache<String, Integer> idCache;

    /**
     * Builds the Notification from its id alone; whatever its constructor throws becomes a load
     * failure, and Guava caches nothing for that key.
     */
    CacheLoader<Integer, Notification> loader = new CacheLoader<Integer, Notification>() {
        @Override
        public Notification load(@Nonnull Integer notificationId) {
            return new Notification(notificationId);
        }
    };

    CacheLoader<String, Integer> idLoader = new CacheLoader<String, Integer>() {
        @Override
        public Integer load(@Nonnull String keyTag) {
            // Example: tag "15;WELCOME" gives workspace 15 and short name WELCOME; when keys[0]
            // yields no integer value, the system workspace is used instead.
            String[] keys = CacheUtils.getKeysByTag(keyTag);
            Integer workspaceId = CommonUtils.nullSub(CastUtils.getIntegerValue(keys[0]), Constants.SYSTEM_WORKSPACE_ID);
            // A failure here is not cached, so the next lookup of the same tag runs the loader
            // again.
            if (keys.length < 2 || CommonUtils.isEmpty(keys[1])) {
                throw new IllegalArgumentException("Notification with keysTag: '" + keyTag + "' not found. ShortName is NULL.");
            }
            // When the workspace is the system workspace itself, its id simply appears twice in
            // the IN list.
            List<Integer> allowedWsIds = Arrays.asList(workspaceId, Constants.SYSTEM_WORKSPACE_ID);
            // The workspace's own notification comes before the system one.
            EntityDTO notification = QueryUtils.select().from(EntityNameConstants.NOTIFICATION)
                    .where("shortName=:_s_name and workspaceId in (:_ws_ids)")
                    .bind("_s_name", keys[1]).bind("_ws_ids", allowedWsIds)
                    .orderBy("workspaceId desc")
                    .getRecord();
            if (CommonUtils.isEmpty(notification)) {
                throw new IllegalArgumentException("Notification with shortname='" + keys[1] + "' not found in workspace " + workspaceId);
            }
            // The stored tag value is the record's key, which is the id then passed to the
            // id-keyed cache.
            return notification.getKeyValue();
        }
    };

    private NotificationCache(Long maxSize, Long idExpirationInterval) {
        this.cache = CacheBuilder.newBuilder()
                .maximumSize(maxSize)
                .build(loader);
        this.idCache = CacheBuilder.newBuilder()
                .maximumSize(maxSize)
                .expireAfterWrite(idExpirationInterval, TimeUnit.SECONDS)
                .build(idLoader);
    }

    /**
     * Guava wraps loader failures; they are logged with their cause and rethrown as a
     * ServerException without it.
     */
    public Notification get(Integer key) {
        try {
            return cache.get(key);
        } catch (Exception e) {
            log.error("Failed to load Notification with ID=" + key + " from cache.", e);
            throw new ServerException("Failed to load Notification with ID=" + key + " from cache.");
        }
    }

    /**
     * The template by its id (number content, as the senders pass the fixed templates) or its short name; null when
     * none is found, as the senders expect.
     */
    public Notification get(Integer workspaceId, String idOrShortName) {
        try {
            // Example: "42" is used as id 42 in any workspace without touching idCache, while
            // "WELCOME" in workspace 15 goes through the tag "15;WELCOME"; any failure on either
            // path is logged as a warning and gives null.
            Integer notificationId = CastUtils.isNumberContent(idOrShortName) ? CastUtils.getIntegerValue(idOrShortName)
                    : idCache.get(CacheUtils.getTagByKeys(workspaceId, idOrShortName));
            return cache.get(notificationId);
        } catch (Exception e) {
            log.warn("Notification '" + idOrShortName + "' not found for workspace " + workspaceId + ": " + ExceptionUtils.getCauseMessage(e));
            return null;
        }
    }

    @Override
    public void refresh(Integer recordId) {
        // Guava reloads the entry, loading it even if absent; callers keep seeing the old value
        // meanwhile, and a failed reload keeps it and is only logged.
        cache.refresh(recordId);
    }

    @Override
    public void remove(Integer recordId) {
        cache.invalidate(recordId);
    }

    @Override
    public void put(Integer id) {
        try {
            // Runs the loader synchronously and replaces any entry; a failure is wrapped, cause
            // included, in a ServerException.
            cache.put(id, loader.load(id));
        } catch (Exception e) {
            throw new ServerException(e);
        }
    }

    @Override
    public void refreshByEntity(EntityDTO entityDTO) {
        // Rows of other entity types leave this cache untouched.
        if (CommonUtils.isSame(entityDTO.getEntityTypeId(), EntityNameConstants.NOTIFICATION)) {
            refresh(entityDTO.getKeyValue());
        }
    }

    @Override
    public void removeByEntity(EntityDTO entityDTO) {
        if (CommonUtils.isSame(entityDTO.getEntityTypeId(), EntityNameConstants.NOTIFICATION)) {
            remove(entityDTO.getKeyValue());
        }
    }

    @Override
    public void invalidateAll() {
        cache.invalidateAll();
        idCache.invalidateAll();
    }
}
