/*
 * Keeps one shared, size-bounded map from task IDs to the thread pools running those tasks, so
 * callers can look up, list, check and stop externally started work. Every ID passes through
 * CommonUtils.toSystemCase before it touches the Guava cache, so put, get, remove and hasTask
 * agree on keys whatever case callers use. Listing calls refresh first, which drops pools that are
 * terminated or have no active threads.
 */
package ru.ip.server.external;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import ru.ip.server.exception.ServerException;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.CommonUtils;

// кеш из задач внешних запусков
class RunningAppsCache {
    private final static Log log = Log.getLogger(RunningAppsCache.class.getName());
    /**
     * The cache holds at most 500 pools, and Guava eviction past that only drops the entry;
     * nothing here shuts an evicted pool down.
     */
    private final static RunningAppsCache instance = new RunningAppsCache(500L);

    Cache<String, ThreadPoolExecutor> cache;

    public static RunningAppsCache getInstance() {
        return instance;
    }

    private RunningAppsCache(Long maxSize) {
        cache = CacheBuilder
            .newBuilder()
            .maximumSize(maxSize)
            .build();
    }

    /**
     * Поиск задачи по ее ID в кеше.
     * @return ThreadPoolExecutor
     */
    public ThreadPoolExecutor get(String taskId) {
        try {
            // Returns null when no pool is stored under the ID.
            return cache.getIfPresent(CommonUtils.toSystemCase(taskId));
        } catch (Exception e) {
            log.error("Failed to load ThreadPoolExecutor with ID=" + taskId + " from cache.", e);
            throw new ServerException("Failed to load ThreadPoolExecutor with ID=" + taskId + " from cache.");
        }
    }

    public void remove(String taskId) {
        cache.invalidate(CommonUtils.toSystemCase(taskId));
    }

    public void put(String taskId, ThreadPoolExecutor threadPoolExecutor) {
        try {
            cache.put(CommonUtils.toSystemCase(taskId), threadPoolExecutor);
        } catch (Exception e) {
            throw new ServerException(e);
        }
    }

    /**
     * Очистка кеша от завершенных задач.
     */
    public void refresh() {
        List<String> idsToRemove = new ArrayList<>();

        // IDs are collected first and removed afterwards, so the cache map is not modified inside
        // its own forEach.
        cache.asMap().forEach((id, pool) -> {
            // A pool counts as running only while at least one of its threads is executing a task.
            if (pool.isTerminated() || pool.getActiveCount() == 0) {
                idsToRemove.add(id);
            }
        });

        idsToRemove.forEach(this::remove);
    }

    /**
     * Получение списка ID запущенных задач.
     * @return Список ID запущенных задач.
     */
    public Collection<String> getRunningIds() {
        refresh();

        // Returns the cache map's live key view, so it reflects later puts and removals.
        return cache.asMap().keySet();
    }

    /**
     * Проверка наличия задачи в списке запущенных.
     * @return True, если такая задача запущена в данный момент
     */
    public Boolean hasTask(String taskId) {
        return getRunningIds().contains(CommonUtils.toSystemCase(taskId));
    }

    /**
     * Отключение всех запущенных задач.
     */
    public void invalidateAll() {
        cache.asMap().forEach((id, pool) -> {
            if (!pool.isTerminated()) {
                // shutdownNow interrupts running tasks and discards queued ones before the entries
                // are cleared.
                pool.shutdownNow();
            }
        });

        cache.invalidateAll();
    }
}
