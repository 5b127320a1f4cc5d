/*
 * Holds one LuceneService per workspace id in a Guava LoadingCache bounded at 500 entries. A
 * service is created lazily on the first get, by looking up the workspace and constructing the
 * service. The single static instance is shared by LuceneIndexUpdater and
 * LuceneService.getInstance, so callers for one workspace reuse the same analyzer and directory
 * while the entry stays cached. After eviction, remove or refresh, the loader builds a new
 * service.
 */
package ru.ip.server.search.text;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.util.concurrent.UncheckedExecutionException;

import java.util.concurrent.ExecutionException;

import javax.annotation.Nonnull;

import ru.ip.server.cache.CacheManager;
import ru.ip.server.exception.ServerException;

/**
 * Простейший кэш индексных систем
 */
public class TextIndexEngineCache {
    private static final TextIndexEngineCache instance = new TextIndexEngineCache(500L);

    LoadingCache<Integer, LuceneService> cache;
    CacheLoader<Integer, LuceneService> loader = new CacheLoader<Integer, LuceneService>() {
        @Override
        public LuceneService load(@Nonnull Integer workspaceId)  {
            // Resolves the workspace through CacheManager; a failure here reaches get as an
            // execution exception.
            return new LuceneService(CacheManager.getInstance().getWorkspace(workspaceId));
        }
    };

    public static TextIndexEngineCache getInstance() {
        return instance;
    }

    private TextIndexEngineCache(Long maxSize){
        cache = CacheBuilder.newBuilder().maximumSize(maxSize).build(loader);
    }

    public LuceneService get(Integer key) {
         try {
            return cache.get(key);
        } catch (ExecutionException | UncheckedExecutionException e) {
            // Loader failures, including the LuceneService constructor's ServerException, come out
            // as a ServerException naming the key.
            throw new ServerException("TextEngine not found for key=" + key);
        }
    }

    public void put(Integer workspaceId, LuceneService luceneService) {
        // Replaces any cached service for that workspace.
        cache.put(workspaceId, luceneService);
    }

    public void refresh(Integer recordId) {
        // The argument is a workspace id key; Guava reloads that entry through the loader.
        cache.refresh(recordId);
    }

    public void remove(Integer key) {
        cache.invalidate(key);
    }


}
