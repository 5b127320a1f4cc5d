/*
 * Gives static access to the per-user session cache singleton and adds read-through helpers.
 * getCachedRecordList and getCachedRecord first look up the key. Only when the cached value is
 * missing or empty by CommonUtils.isEmpty do they run a QueryUtils query and store its result
 * under that key, so later calls with the same key skip the query.
 */
package ru.ip.server.utils;

import java.util.ArrayList;
import java.util.List;

import ru.ip.server.cache.UserSessionVarsCache;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.logging.Log;

public class SessionVarsCache {
    private static final Log log = Log.getLogger(SessionVarsCache.class);

    private SessionVarsCache() {
    }

    public static void add(String key, Object value) {
        UserSessionVarsCache.getInstance().put(key, value);
    }


    public static Object get(String key) {
        return UserSessionVarsCache.getInstance().get(key);
    }


    public static void remove(String key) {
        UserSessionVarsCache.getInstance().remove(key);
    }

    public static void removeAll() {
        UserSessionVarsCache.getInstance().invalidateAll();
    }

    @SuppressWarnings("unchecked")
    public static List<EntityDTO> getCachedRecordList(String key, String tableName, String whereQuery, List<String> selectFields) {
        List<EntityDTO> cachedItems = (List<EntityDTO>) get(key);
        if (CommonUtils.isEmpty(cachedItems)) {
            log.info("Загрузка " + key + " в кеш");
            if (!CommonUtils.isEmpty(selectFields))
                cachedItems = QueryUtils.select(selectFields).
                        from(tableName).where(whereQuery).getRecordList();
            else
                cachedItems = QueryUtils.select().
                        from(tableName).where(whereQuery).getRecordList();
            SessionVarsCache.add(key, cachedItems);
        }
        return cachedItems;
    }

    public static List<EntityDTO> getCachedRecordList(String key, String tableName, String whereQuery) {
        return getCachedRecordList(key, tableName, whereQuery,new ArrayList<>());
    }

    public static EntityDTO getCachedRecord(String key, String tableName, String whereQuery) {
        EntityDTO cachedItem = (EntityDTO) get(key);
        if (CommonUtils.isEmpty(cachedItem)) {
            log.info("Загрузка " + key + " в кеш");
            cachedItem = QueryUtils.getRecord(tableName, whereQuery);
            SessionVarsCache.add(key, cachedItem);
        }
        return cachedItem;
    }
}
