/*
 * Process-wide registry of the single-task thread pools that run Java executions on this node,
 * keyed by execution id and capped at 500 entries by Guava's size-based eviction. Callers put a
 * pool when starting a run, look it up or remove it when stopping, and ask for running ids.
 * Entries for finished pools are pruned lazily each time running ids are requested.
 */
package ru.ip.server.support.javaexec;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import ru.ip.server.exception.ServerException;
import ru.ip.server.logging.Log;

class JavaExecCache {
    private final static Log log = Log.getLogger(JavaExecCache.class.getName());

    /**
     * Entries evicted over the 500 limit are only dropped from the map, since the builder sets no
     * removal listener, so their pools are not shut down.
     */
    private final static JavaExecCache instance = new JavaExecCache(500L);

    Cache<Integer, ThreadPoolExecutor> cache;

    public static JavaExecCache getInstance() {
        return instance;
    }

    private JavaExecCache(Long maxSize) {
        this.cache = CacheBuilder.newBuilder().maximumSize(maxSize)
                .build();
    }

    public ThreadPoolExecutor get(Integer key) {
        try {
            // getIfPresent never loads a value, so an unknown or already evicted id yields null,
            // not an exception.
            return cache.getIfPresent(key);
        } catch (Exception e) {
            log.error("Failed to load ThreadPoolExecutor with ID=" + key + " from cache.", e);
            throw new ServerException("Failed to load ThreadPoolExecutor with ID=" + key + " from cache.");
        }
    }

    public void remove(Integer recordId) {
        cache.invalidate(recordId);
    }

    public void put(Integer id, ThreadPoolExecutor threadPoolExecutor) {
        try {
            cache.put(id, threadPoolExecutor);
        } catch (Exception e) {
            throw new ServerException(e);
        }
    }

    // Drops entries whose pool has already finished its work
    public void refresh() {
        // Ids are gathered first and removed after the loop, so the map is not changed while it is
        // being iterated.
        List<Integer> idsToRemove = new ArrayList<>();
        cache.asMap().forEach((id, pool) -> {
           if (pool.isTerminated()) {
               idsToRemove.add(id);
           }
        });
        idsToRemove.forEach(this::remove);
    }

    public Collection<Integer> getRunningIds() {
        refresh();
        // The key set is a live view of the cache map, so later puts and removals show through the
        // returned collection.
        return cache.asMap().keySet();
    }

    public void invalidateAll() {
        // Unfinished pools get shutdownNow, which interrupts their task, before the entries are
        // dropped, so no pool keeps running after it leaves the registry.
        cache.asMap().forEach((id, pool) -> {
           if (!pool.isTerminated()) {
               pool.shutdownNow();
           }
        });
        cache.invalidateAll();
    }
}
