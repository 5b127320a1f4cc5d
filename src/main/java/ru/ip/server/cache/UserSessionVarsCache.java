/*
 * Stores arbitrary values for the current user under string keys, in a plain Guava cache with no
 * loader, holding up to twenty thousand entries for ten minutes after each write. Every key is
 * prefixed with the user ID from the request context and normalised by toSystemCase. Because of
 * that prefix, the same key used by two users reaches two separate entries. A value exists only
 * after put, and get returns null when nothing was stored or the entry has expired.
 */
package ru.ip.server.cache;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.concurrent.TimeUnit;

import ru.ip.server.exception.ServerException;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;

/**
 * Session - Var.
 */
public class UserSessionVarsCache {
    private static final Log log = Log.getLogger(UserSessionVarsCache.class.getName());

    private static final UserSessionVarsCache instance = new UserSessionVarsCache(20000l, 600l);

    public static UserSessionVarsCache getInstance() {
        return instance;
    }

    /**
     * Holds full keys of the form userId;key after case normalisation, never the caller's raw key.
     */
    Cache<String, Object> cache;

    private UserSessionVarsCache(Long maxSize, Long expirationInterval) {
        this.cache = CacheBuilder.newBuilder()
                .maximumSize(maxSize)
                .expireAfterWrite(expirationInterval, TimeUnit.SECONDS)
                .build();
    }

    /**
     * Возвращает закэшированное значение по ключу
     */
    public Object get(String key) {
        // Only null is rejected here; an empty key is accepted.
        if (key == null) {
            throw new IllegalArgumentException("UserSessionVarsCache key can't be null or empty");
        }
        try {
            // getIfPresent never loads, so a missing or expired value yields null.
            return cache.getIfPresent(getFullKey(key));
        } catch (Exception e) {
            log.error("Failed to load UserSessionDataCache with key=" + key + " from cache.", e);
            throw new ServerException("Failed to load UserSessionDataCache with key=" + key + " from cache.");
        }
    }

    /**
     * Удаляет из кэша значение по ключу
     */
    public void remove(String key) {
        // The current user's prefix is added here too, so a caller can only remove its own entry.
        cache.invalidate(getFullKey(key));
    }

    /**
     * Кэширует объект value по переданному ключу.
     * Дополнительно к ключу добавляется привязка к текущему пользователю.
     */
    public void put(String key, Object value) {
        if (key == null) {
            throw new IllegalArgumentException("UserSessionVarsCache key can't be null or empty");
        }
        // Guava caches do not accept null values, so a null value is skipped with a warning, and
        // any earlier value under that key stays in place.
        if (value == null) {
            log.warn("Skip caching null value for key '" + key + "' (userId=" + ContextUtils.getCurrentUserId() + ")");
            return;
        }
        try {
            cache.put(getFullKey(key), value);
        } catch (Exception e) {
            throw new ServerException(e);
        }
    }

    public void invalidateAll() {
        cache.invalidateAll();
    }

    /**
     * For example, user 7 and key Filter give 7;Filter before toSystemCase; if the context holds
     * no user ID, the prefix is the text null.
     */
    private static String getFullKey(String key) {
        Integer currentUserId = ContextUtils.getCurrentUserId();
        return CommonUtils.toSystemCase(currentUserId + ";" + key);
    }
}
