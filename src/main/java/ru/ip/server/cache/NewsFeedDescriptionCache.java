/*
 * Caches NewsFeedDescription objects by news feed id. Each is built by new NewsFeedDescription(id)
 * on the first get and expires ten minutes (600 s) after writing, with at most 10,000 entries.
 * Records of both the news feed type and the news feed settings type map to one entry through
 * their newsFeedId field. A change to either record therefore rebuilds or drops the whole
 * description of that feed. put(key, value) stores a description the caller built elsewhere.
 */
package ru.ip.server.cache;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.concurrent.TimeUnit;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;
import ru.ip.server.logging.Log;
import ru.ip.server.report.news.NewsFeedDescription;
import ru.ip.server.utils.CommonUtils;

/**
 * Кэш описаний лент новостей
 */
public class NewsFeedDescriptionCache implements EntityCacheInterface, IntegerKeyCacheInterface {

    private static final Log log = Log.getLogger(NewsFeedDescriptionCache.class.getName());

    private static final NewsFeedDescriptionCache instance = new NewsFeedDescriptionCache(10 * 1000L, 600L);

    LoadingCache<Integer, NewsFeedDescription> cache;
    CacheLoader<Integer, NewsFeedDescription> loader = new CacheLoader<Integer, NewsFeedDescription>() {
        @Override
        public NewsFeedDescription load(Integer id) throws Exception {
            return new NewsFeedDescription(id);
        }
    };

    public static NewsFeedDescriptionCache getInstance() {
        return instance;
    }

    private NewsFeedDescriptionCache(Long maxSize, Long expirationInterval) {
        cache = CacheBuilder.newBuilder()
                .maximumSize(maxSize)
                .expireAfterWrite(expirationInterval, TimeUnit.SECONDS)
                .build(loader);
    }

    private NewsFeedDescriptionCache(Long maxSize) {
        cache = CacheBuilder.newBuilder()
                .maximumSize(maxSize)
                .build(loader);
    }

    public NewsFeedDescription get(Integer key) {
        try {
           // A constructor failure inside the loader reaches here wrapped by Guava and leaves
           // nothing cached, so the next get tries again.
           return cache.get(key);
        } catch (Exception e) {
            log.error("Failed to load NewsFeedDescription with ID=" + key + " from cache.", e);
            throw new ServerException("Failed to load NewsFeedDescription with ID=" + key + " from cache.");
        }
    }

    @Override
    public void put(Integer key) {
        // Builds the description synchronously and replaces any cached one, without Guava's
        // refresh behaviour of keeping the old value on failure.
        NewsFeedDescription as = new NewsFeedDescription(key);
        cache.put(key,as);
    }

    public void put(Integer key, NewsFeedDescription value) {
        cache.put(key,value);
    }


    @Override
    public void refresh(Integer key) {
        cache.refresh(key);
    }

    @Override
    public void remove(Integer key) {
        cache.invalidate(key);
    }

    @Override
    public void refreshByEntity(EntityDTO entityDTO) {
        Integer entityTypeId = entityDTO.getEntityTypeId();
        if(CommonUtils.isSame(entityTypeId, EntityNameConstants.NEWSFEED) || CommonUtils.isSame(entityTypeId, EntityNameConstants.NEWSFEEDSETTINGS)) {
            // Example: saving a settings record with newsFeedId=7 refreshes entry 7, the same
            // entry that a change to feed 7 itself would refresh.
            refresh(entityDTO.getAsInteger("newsFeedId"));
        }
    }

    @Override
    public void removeByEntity(EntityDTO entityDTO) {
        Integer entityTypeId = entityDTO.getEntityTypeId();
        if(CommonUtils.isSame(entityTypeId, EntityNameConstants.NEWSFEED) || CommonUtils.isSame(entityTypeId, EntityNameConstants.NEWSFEEDSETTINGS)) {
            // Removing a settings record drops the feed's entire description, and the next get
            // rebuilds it without that record.
            remove(entityDTO.getAsInteger("newsFeedId"));
        }
    }

    @Override
    public void invalidateAll() {
        cache.invalidateAll();
    }
}
