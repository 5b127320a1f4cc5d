/*
 * Caches CITypeParam objects per workspace in one shared Guava loading cache, keyed by a tag made
 * from the current workspace id and a parameter id. On a miss the loader recovers both ids from
 * the tag, finds the citypeparams entity description for that workspace and wraps the single
 * record read by id. Entries live ten seconds after writing, with at most 1000 kept. Every public
 * method except invalidateAll builds its tag from ContextUtils.getWorkspaceId(), so it only
 * touches the calling workspace's entry.
 */
package ru.ip.server.module.cms.cache;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import ru.ip.server.cache.CacheManager;
import ru.ip.server.cache.CacheUtils;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;
import ru.ip.server.logging.Log;
import ru.ip.server.module.cms.model.CITypeParam;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.QueryUtils;

public class CITypeParamCache {
    private final static Log log = Log.getLogger(CITypeParamCache.class.getName());

    /**
     * Created once at class load: 1000 entries at most, each expiring 10 seconds after it is
     * written.
     */
    private static final CITypeParamCache instance = new CITypeParamCache(1000L, 10L);

    LoadingCache<String, CITypeParam> cache;
    /**
     * Runs for cache misses and directly from put. The tag must split into workspace id first and
     * record id second, matching how the methods below build it.
     */
    CacheLoader<String, CITypeParam> loader = new CacheLoader<String, CITypeParam>() {
        @Override
        public CITypeParam load(@Nonnull String tag) {
            // ключи из tag
            String[] keys = CacheUtils.getKeysByTag(tag);
            Integer workspaceId = CastUtils.getIntegerValue(keys[0]);
            Integer ciTypeId = CastUtils.getIntegerValue(keys[1]);
            //получим описание таблицы из кеша метаданных
            EntityDescription ciTypParamEntityDescription = CacheManager.getInstance().getEntityDescription(workspaceId,
              "citypeparams");
            EntityDTO ciTypeParamDTO = QueryUtils.select().from(ciTypParamEntityDescription)
              .whereId(ciTypeId).getRecord();
            return new CITypeParam(ciTypeParamDTO);
        }
    };

    public static CITypeParamCache getInstance() {
        return instance;
    }

    private CITypeParamCache(Long maxSize, Long expirationInterval) {
        cache = CacheBuilder.newBuilder()
          .maximumSize(maxSize)
          .expireAfterWrite(expirationInterval, TimeUnit.SECONDS)
          .build(loader);
    }

    private CITypeParamCache(Long maxSize) {
        cache = CacheBuilder.newBuilder()
                .maximumSize(maxSize)
                .build(loader);
    }

    /**
     * The tag is built before the try, so a failure there escapes unwrapped. Load failures are
     * logged and rethrown as ServerException, and the message reports the tag rather than the bare
     * id.
     */
    public CITypeParam get(Integer id) {
        String tag = CacheUtils.getTagByKeys(ContextUtils.getWorkspaceId(), id);
        try {
            return cache.get(tag);
        } catch (Exception e) {
            log.error("Failed to load " + "CITypeParam" + " with ID=" + tag + " from cache.", e);
            throw new ServerException("Failed to load "+ "CITypeParam" + " with ID=" + tag + " from cache.");
        }
    }

    public void refresh(Integer recordId) {
        String tag = CacheUtils.getTagByKeys(ContextUtils.getWorkspaceId(), recordId);
        // A failed reload is logged by Guava and the old value stays in place; a missing key is
        // simply loaded.
        cache.refresh(tag);
    }

    public void remove(Integer recordId) {
        String tag = CacheUtils.getTagByKeys(ContextUtils.getWorkspaceId(), recordId);
        cache.invalidate(tag);
    }

    /**
     * Reads the record immediately through the loader and replaces any cached value, which resets
     * its 10-second expiry. Any error becomes a ServerException holding the cause.
     */
    public void put(Integer id) {
        try {
            String tag = CacheUtils.getTagByKeys(ContextUtils.getWorkspaceId(), id);
            cache.put(tag, loader.load(tag));
        } catch (Exception e) {
            throw new ServerException(e);
        }
    }

    /**
     * Clears the whole cache, across all workspaces.
     */
    public void invalidateAll() {
        cache.invalidateAll();
    }
}
