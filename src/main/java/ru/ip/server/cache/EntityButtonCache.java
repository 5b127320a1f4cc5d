/*
 * Caches EntityButtons for each entity type and display type, building each with new
 * EntityButtons(entityTypeId, displayType). The string tag is made from the type id and
 * displayType.getName(). The loader splits the tag again and turns the second part back into a
 * DisplayType with DisplayType.fromString, so fromString must accept what getName produces.
 * Entries expire 600 seconds after writing. They are also reloaded through the entity hooks, which
 * read entityTypeId and displayMode from a changed record.
 */
package ru.ip.server.cache;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import ru.ip.server.access.EntityButtons;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.DisplayType;

public class EntityButtonCache implements EntityCacheInterface, StringKeyCacheInterface {

    private static final Log log = Log.getLogger(EntityButtonCache.class.getName());

    /**
     * The cache holds up to 10,000 type and display pairs; the 600 is read as seconds.
     */
    private static final EntityButtonCache instance = new EntityButtonCache(
            10_000L,
            600L
    );

    LoadingCache<String, EntityButtons> cache;

    public static EntityButtonCache getInstance() {
        return instance;
    }

    private EntityButtonCache(Long maxSize, Long expirationInterval) {
        cache = CacheBuilder.newBuilder().maximumSize(maxSize).expireAfterWrite(expirationInterval, TimeUnit.SECONDS).build(loader);
    }

    CacheLoader<String, EntityButtons> loader = new CacheLoader<String, EntityButtons>() {
        @Override
        public EntityButtons load(@Nonnull String accessTag) {
            String[] keys = CacheUtils.getKeysByTag(accessTag);
            Integer entityTypeId = Integer.parseInt(keys[0]);
            DisplayType displayType = DisplayType.fromString(keys[1]);
            return new EntityButtons(entityTypeId, displayType);
        }
    };

    public EntityButtons get(Integer entityTypeId, DisplayType displayType) {
        try {
            // A null displayType fails here inside the try, so it surfaces as ServerException just
            // like a failed load.
            return cache.get(CacheUtils.getTagByKeys(entityTypeId, displayType.getName()));
        } catch (Exception e) {
            log.error("Failed to load EntityButtons not found for entityTypeId=" + entityTypeId + " and displayType=" + displayType + " from cache.", e);
            throw new ServerException("Failed to load EntityButtons not found for entityTypeId=" + entityTypeId + " and displayType=" + displayType + " from cache.");
        }
    }

    public void remove(Integer entityTypeId, DisplayType displayType) {
        log.info("remove EntityButtonsCache for entityTypeId=" + entityTypeId + ", displayType=" + displayType);
        cache.invalidate(CacheUtils.getTagByKeys(entityTypeId, displayType.getName()));
    }

    @Override
    public void put(String id) {
        try {
            // The buttons are built at once on the calling thread and stored, overwriting any
            // cached value; failures are wrapped in ServerException.
            cache.put(id, loader.load(id));
        } catch (Exception e) {
            throw new ServerException(e);
        }
    }

    @Override
    public void refresh(String cacheId) {
        cache.refresh(cacheId);
    }

    @Override
    public void remove(String cacheId) {
        cache.invalidate(cacheId);
    }

    @Override
    public void refreshByEntity(EntityDTO entityDTO) {
        Integer entityTypeId = entityDTO.getAsInteger("entityTypeId");
        // No table check is made: any changed record is treated as carrying entityTypeId and
        // displayMode, and displayMode goes through the same fromString conversion the loader
        // uses.
        DisplayType displayType = DisplayType.fromString(entityDTO.getAsString("displayMode"));
        refresh(entityTypeId, displayType);
    }

    public void refresh(Integer entityTypeId, DisplayType displayType) {
        // A null displayType throws here outside any try, so the caller of refreshByEntity sees
        // that exception directly.
        cache.refresh(CacheUtils.getTagByKeys(entityTypeId, displayType.getName()));
    }


    @Override
    public void removeByEntity(EntityDTO entityDTO) {
        // Removing a record reloads the entry instead of invalidating it, so the buttons for that
        // type and display mode are rebuilt at once; Guava keeps the previous value if that reload
        // fails.
        refreshByEntity(entityDTO);
    }

    @Override
    public void invalidateAll() {
        cache.invalidateAll();
    }
}
