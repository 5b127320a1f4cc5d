/*
 * Keeps a process-wide Guava loading cache of DisplayMetadata, keyed by a tag that joins a display
 * id and a metadata mode. On a miss, the loader splits the tag back into its id and mode, fetches
 * the DisplayDescription from DisplayDescriptionCache, and builds the metadata through
 * DisplayMetadataFactory. The singleton holds at most 10000 entries, and each entry expires 60
 * seconds after it was written. Entries can be dropped for one display, covering both its FULL and
 * SIMPLE entries, for every active display of an entity type, or all at once.
 */
package ru.ip.server.rest.v2.meta;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.List;
import java.util.concurrent.TimeUnit;

import ru.ip.server.cache.CacheUtils;
import ru.ip.server.cache.DisplayDescriptionCache;
import ru.ip.server.exception.ServerException;
import ru.ip.server.logging.Log;
import ru.ip.server.presentation.DisplayDescription;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.QueryUtils;

public class APIv2MetadataCache {

    private static final Log log = Log.getLogger(APIv2MetadataCache.class);

    /**
     * Arguments are the maximum entry count (10000) and the write expiry in seconds (60).
     */
    private static final APIv2MetadataCache instance = new APIv2MetadataCache(10000L, 60L);

    LoadingCache<String, DisplayMetadata> cache;

    /**
     * The inverse of the tag built in get(Integer, DisplayMetadataMode): keys[0] must parse as an
     * integer and keys[1] must name a mode. Any other key makes loading fail, and get turns that
     * failure into a ServerException.
     */
    CacheLoader<String, DisplayMetadata> loader = new CacheLoader<String, DisplayMetadata>() {
        @Override
        public DisplayMetadata load(String displayDescriptionIdAndMode) {
            String[] keys = CacheUtils.getKeysByTag(displayDescriptionIdAndMode);
            Integer displayDescriptionId = Integer.parseInt(keys[0]);
            DisplayMetadataMode metadataMode = CommonUtils.searchEnumItemByName(DisplayMetadataMode.class, keys[1]);

            DisplayDescription displayDescription = DisplayDescriptionCache.getInstance().get(displayDescriptionId);

            return DisplayMetadataFactory.getMetadata(displayDescription, metadataMode);
        }
    };

    public static APIv2MetadataCache getInstance() {
        return instance;
    }

    private APIv2MetadataCache(Long maxSize, Long expirationInterval) {
        this.cache = CacheBuilder.newBuilder()
                .maximumSize(maxSize)
                .expireAfterWrite(expirationInterval, TimeUnit.SECONDS)
                .build(loader);
    }

    /**
     * With this constructor there is no time-based expiry; entries leave only through size
     * eviction or explicit invalidation.
     */
    @SuppressWarnings("unused")
    private APIv2MetadataCache(Long maxSize) {
        this.cache = CacheBuilder.newBuilder()
                .maximumSize(maxSize)
                .build(loader);
    }


    public DisplayMetadata get(Integer displayId, DisplayMetadataMode metadataMode) {
        return get(CacheUtils.getTagByKeys(displayId, metadataMode.name()));
    }

    /**
     * Every load failure, including a malformed key, is logged together with its cause and then
     * rethrown as a ServerException that does not carry the cause.
     */
    public DisplayMetadata get(String key) {
        try {
            return cache.get(key);
        } catch (Exception e) {
            log.error("Failed to load IMetadata with ID=" + key + " from cache.", e);
            throw new ServerException("Failed to load IMetadata with ID=" + key + " from cache.");
        }
    }

    /**
     * Only displays with is_active=1 are found, so cached entries for inactive displays of this
     * entity type remain until they expire.
     */
    public void removeByEntityTypeId(Integer entityTypeId) {
        final String query = "select displaysettings_id from system.display_b0 " +
                "where entitytype_id=" + entityTypeId + " and is_active=1";
        List<Integer> displayIds = QueryUtils.selectSql(query).getIntegerList();
        for (Integer displayId : displayIds) {
            removeByDisplayId(displayId);
        }
    }

    /**
     * Both modes are invalidated because the cache may hold a separate entry for each; the tags
     * must be built exactly as in get.
     */
    public void removeByDisplayId(Integer displayId) {
        cache.invalidate(CacheUtils.getTagByKeys(displayId, DisplayMetadataMode.FULL.name()));
        cache.invalidate(CacheUtils.getTagByKeys(displayId, DisplayMetadataMode.SIMPLE.name()));
    }

    public void invalidateAll() {
        cache.invalidateAll();
    }


}
