/*
 * Caches MenuItem objects by menu id. Each is built by new MenuItem(menuId) on the first request
 * and expires five minutes (300 s) after writing, with at most 10,000 entries. There are no
 * entity-change hooks, so a stale menu item is replaced only by expiry or by callers using put,
 * refresh, remove or invalidateAll through IntegerKeyCacheInterface.
 */
package ru.ip.server.cache;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import ru.ip.server.exception.ServerException;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.menu.MenuItem;

/**
 * Кэш пунктов меню.
 */
public class MenuItemCache implements IntegerKeyCacheInterface {

    private static final Log log = Log.getLogger(MenuItemCache.class.getName());

    private static final MenuItemCache instance = new MenuItemCache(10000L, 300L);

    LoadingCache<Integer, MenuItem> cache;
    CacheLoader<Integer, MenuItem> loader = new CacheLoader<Integer, MenuItem>() {
        @Override
        public MenuItem load(@Nonnull Integer menuId) {
            return new MenuItem(menuId);
        }
    };

    public static MenuItemCache getInstance() {
        return instance;
    }

    private MenuItemCache(Long maxSize, Long expirationInterval) {
        cache = CacheBuilder.newBuilder()
                .maximumSize(maxSize)
                .expireAfterWrite(expirationInterval, TimeUnit.SECONDS)
                .build(loader);
    }

    public MenuItem get(Integer key) {
        try {
            // When several threads request the same uncached id at once, Guava runs one load and
            // the others wait for it, so the item is not built twice.
            return cache.get(key);
        } catch (Exception e) {
            log.error("Failed to load MenuItem with ID=" + key + " from cache.", e);
            throw new ServerException("Failed to load MenuItem with ID=" + key + " from cache.");
        }
    }


    @Override
    public void refresh(Integer recordId) {
        cache.refresh(recordId);
    }

    @Override
    public void remove(Integer key) {
        cache.invalidate(key);
    }

    @Override
    public void put(Integer id) {
        try {
            // Loads in the caller's thread and overwrites the cached item; a failure arrives as a
            // ServerException carrying the cause.
            cache.put(id, loader.load(id));
        } catch (Exception e) {
            throw new ServerException(e);
        }
    }

    @Override
    public void invalidateAll() {
        cache.invalidateAll();
    }
}
