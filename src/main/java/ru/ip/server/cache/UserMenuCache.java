/*
 * Caches each user's Menu, built by Menu.getUserMenu from the user ID, in one shared Guava cache
 * of up to twenty thousand entries that expire five minutes after being written. Readers go
 * through get. put rebuilds an entry at once and refresh reloads it. The entity hooks map USER
 * entity changes onto a refresh or removal of that user's menu.
 */
package ru.ip.server.cache;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.menu.Menu;
import ru.ip.server.utils.CommonUtils;

public class UserMenuCache implements EntityCacheInterface, IntegerKeyCacheInterface {

    private static final Log log = Log.getLogger(UserMenuCache.class.getName());

    private static final UserMenuCache instance = new UserMenuCache(20000l, 300l);

    public static UserMenuCache getInstance() {
        return instance;
    }

    LoadingCache<Integer, Menu> cache;

    CacheLoader<Integer, Menu> loader = new CacheLoader<Integer, Menu>() {
        // This load may throw checked exceptions; Guava wraps them in ExecutionException, which
        // get turns into a ServerException.
        public Menu load(@Nonnull Integer userId) throws Exception {
            return Menu.getUserMenu(userId);
        }
    };

    private UserMenuCache(Long maxSize, Long expirationInterval) {
        this.cache = CacheBuilder.newBuilder()
                .maximumSize(maxSize)
                .expireAfterWrite(expirationInterval, TimeUnit.SECONDS)
                .build(loader);
    }

    public Menu get(Integer userId) {
        try {
            return cache.get(userId);
        } catch (Exception e) {
            log.error("Failed to load Menu for userId=" + userId + " from cache.", e);
            throw new ServerException("Failed to load Menu for userId=" + userId + " from cache.");
        }
    }

    public void refresh(Integer recordId) {
        // A null key is rejected here with a ServerException instead of reaching Guava, which
        // would throw NullPointerException.
        if (recordId == null) {
            throw new ServerException("ID is null");
        }
        cache.refresh(recordId);
    }

    public void remove(Integer key) {
        // Only the cached menu is dropped; the next get rebuilds it from the user ID.
        cache.invalidate(key);
    }

    public void put(Integer id) {
        try{
            // The menu is built on the calling thread, so a failure reaches the caller as a
            // ServerException and any old menu stays cached.
            cache.put(id, loader.load(id));
        } catch (Exception e){
            throw new ServerException(e);
        }
    }

    /* Обновление для EntityDTO */
    @Override
    public void refreshByEntity(EntityDTO entityDTO) {
        if (CommonUtils.isSame(entityDTO.getEntityTypeId(), EntityNameConstants.USER)) {
            // A user change refreshes instead of removing, so if the rebuild fails the old menu is
            // still served until it expires.
            refresh(entityDTO.getKeyValue());
        }
    }

    @Override
    public void removeByEntity(EntityDTO entityDTO) {
        if (CommonUtils.isSame(entityDTO.getEntityTypeId(), EntityNameConstants.USER)) {
            remove(entityDTO.getKeyValue());
        }
    }

    public void invalidateAll() {
        cache.invalidateAll();
    }
}
