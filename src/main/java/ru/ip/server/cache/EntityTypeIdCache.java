/*
 * Resolves a workspace id and a table name to an entity type id. Results are cached under a tag
 * string that CacheUtils builds from the pair and that the loader splits back apart. The loader
 * first looks for a type with that table name in the given workspace and then falls back to the
 * system workspace, so a workspace sees system types unless it defines its own. The shared
 * instance is built without a time limit, so entries leave only through the 10,000-entry bound or
 * explicit invalidation.
 */
package ru.ip.server.cache;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.concurrent.TimeUnit;

import ru.ip.server.Constants;
import ru.ip.server.database.DBFactory;
import ru.ip.server.database.table.single.EntityType;
import ru.ip.server.exception.ServerException;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;

/**
 * Кэш типов сущностей по Id рабочей области и имени таблицы
 */
class EntityTypeIdCache implements StringKeyCacheInterface {

    private static final Log log = Log.getLogger(EntityTypeIdCache.class.getName());

    private static final EntityTypeIdCache instance = new EntityTypeIdCache(10000L);

    LoadingCache<String, Integer> cache;
    CacheLoader<String, Integer> loader = new CacheLoader<String, Integer>() {
        @Override
        public Integer load(String tag) {
            // keys[0] holds the workspace part and keys[1] the table name, in the order that get
            // and refresh passed them to getTagByKeys.
            String[] keys = CacheUtils.getKeysByTag(tag);
            // If the workspace part yields no integer, the system workspace id is used instead.
            Integer workspaceId = CommonUtils.nullSub(CastUtils.getIntegerValue(keys[0]), Constants.SYSTEM_WORKSPACE_ID);
            if (CommonUtils.isEmpty(keys[1])) {
                throw new ServerException("EntityType with keysTag: '" +tag +"' not found. TableName is NULL.");
            } else {
                // экранирование кавычек для подстановки в запрос
                String tableName = keys[1].replace("'", "''");
                // Applying lower() to both sides makes the table name match regardless of case.
                // Example: get(5, "Orders") first queries workspace 5; if no row is found, the
                // system workspace row is used, and its id is cached under the workspace-5 tag.
                EntityType wsEntityType = DBFactory.getInstance().getEntityTypeDAO().getRecordByQuery("EntityType", "lower(tableName)=lower('" + tableName + "') and " +
                        "workspaceId" + "=" + workspaceId);
                if (wsEntityType != null) {
                    return wsEntityType.getEntityTypeId();
                } else {
                    EntityType sysEntityType = DBFactory.getInstance().getEntityTypeDAO().getRecordByQuery("EntityType", "lower(tableName)=lower('" + tableName + "') and " +
                            "workspaceId" + "=" + Constants.SYSTEM_WORKSPACE_ID);
                    if (sysEntityType != null) {
                        return sysEntityType.getEntityTypeId();
                    } else {
                        // When the loader throws, Guava caches nothing for the tag, so a later get
                        // queries the database again.
                        throw new ServerException("EntityType with keysTag: '" + tag + "' not found!");
                    }
                }
            }
        }
    };

    public static EntityTypeIdCache getInstance() {
        return instance;
    }

    private EntityTypeIdCache(Long maxSize, Long expirationInterval) {
        cache = CacheBuilder.newBuilder()
                .maximumSize(maxSize)
                .expireAfterWrite(expirationInterval, TimeUnit.SECONDS)
                .build(loader);
    }

    private EntityTypeIdCache(Long maxSize) {
        cache = CacheBuilder.newBuilder()
                .maximumSize(maxSize)
                .build(loader);
    }

    public Integer get(Integer workspaceId, String tableName) {
        try {
            // Both this method and refresh normalize tableName with toSystemCase before building
            // the tag, so the same input always maps to the same entry.
            return cache.get(CacheUtils.getTagByKeys(workspaceId, CommonUtils.toSystemCase(tableName)));
        } catch (Exception e) {
            log.error("Failed to load EntityTypeId for workspaceId=" + workspaceId + " and tableName=" + tableName + " from cache.", e);
            throw new ServerException("Failed to load EntityTypeId for workspaceId=" + workspaceId + " and tableName=" + tableName + " from cache.");
        }
    }

    public void refresh(Integer workspaceId, String tableName) {
        // Reloads the entry in place. If the loader throws, for example because the type no longer
        // exists, Guava logs the error and keeps the old id.
        cache.refresh(CacheUtils.getTagByKeys(workspaceId, CommonUtils.toSystemCase(tableName)));
    }

    public void remove(Integer tableId) {
        cache.invalidate(tableId);
    }

    @Override
    public void put(String id) {
        try {
            // Takes a ready tag rather than a workspace/table pair, and loads it synchronously,
            // replacing any cached id.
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
        // Expects the full tag string as built by CacheUtils.getTagByKeys.
        cache.invalidate(id);
    }

    @Override
    public void invalidateAll() {
        cache.invalidateAll();
    }
}
