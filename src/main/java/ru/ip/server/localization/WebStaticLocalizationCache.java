/*
 * Caches, per localization code, a map from internal name to display name built from active
 * localizedName rows of the web-client table, loaded with one query on first access. Entries have
 * no time-based expiry. Changes show only after invalidateAll or size eviction, with at most 300
 * localization codes held.
 */
package ru.ip.server.localization;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.Map;

import ru.ip.server.FieldNameConstants;
import ru.ip.server.cache.CacheUtils;
import ru.ip.server.exception.ServerException;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.QueryUtils;

public class WebStaticLocalizationCache {
    private static final Log log = Log.getLogger(WebStaticLocalizationCache.class.getName());

    private static final WebStaticLocalizationCache instance = new WebStaticLocalizationCache(300L);

    LoadingCache<String, Map<String, String>> cache;
    CacheLoader<String, Map<String, String>> loader = new CacheLoader<String, Map<String, String>>() {
        @Override
        public Map<String, String> load(String localizationCode) {
            // Rows are filtered by isActive=1, so inactive translations are left out; a code with
            // no rows gives the map the query helper returns for an empty result.
            return QueryUtils.select()
                    .from("localizedName")
                    .where("tableName=:_t_name and localization=:_l_code and isActive=1")
                    .bind("_t_name", LocalizedTableName.WEB_STATIC.getName())
                    .bind("_l_code", localizationCode)
                    .getMapStrStr("internalName", FieldNameConstants.DISPLAY_NAME);
        }
    };

    public static WebStaticLocalizationCache getInstance() {
        return instance;
    }

    private WebStaticLocalizationCache(Long maxSize) {
        cache = CacheBuilder.newBuilder()
                .maximumSize(maxSize)
                .build(loader);
    }

    /**
     * A load failure is logged and rethrown as ServerException rather than hidden as in
     * LocalizedNamesCache. Nothing is cached for that code, so a later call queries again.
     */
    public Map<String, String> get(String localizedShortName) {
        try {
            return cache.get(localizedShortName);
        } catch (Exception e) {
            log.error("Failed to load localizedShortName=" + localizedShortName, e);
            throw new ServerException("Failed to load localizedShortName=" + localizedShortName);
        }
    }

    public void remove(Integer entityFieldId, Integer workflowStepId) {
        log.info("remove EntityFieldAccessCache for entityFieldId=" + entityFieldId + ", workflowStepId=" + workflowStepId);
        cache.invalidate(CacheUtils.getTagByKeys(entityFieldId, workflowStepId));
    }

    public void invalidateAll(){
        cache.invalidateAll();
    }

}
