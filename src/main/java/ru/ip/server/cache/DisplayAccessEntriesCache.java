/*
 * Caches, per display id, a list of DisplayAccessEntry objects built from the active
 * displayaccessmap rows of that display. The shared instance comes from the size-only constructor,
 * so it holds up to 10000 displays with no time limit. A list changes only by eviction or through
 * refresh, remove, invalidateAll and the entity hooks. The hooks take the display id from the
 * changed record's displayId field.
 */
package ru.ip.server.cache;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import ru.ip.server.access.DisplayAccessEntry;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.QueryUtils;

class DisplayAccessEntriesCache implements EntityCacheInterface {

    private static final Log log = Log.getLogger(DisplayAccessEntriesCache.class.getName());

    /** Экземпляр кеша. */
    private static final DisplayAccessEntriesCache instance =
            new DisplayAccessEntriesCache(10000L);

    /** Кеш. */
    LoadingCache<Integer, List<DisplayAccessEntry>> cache;

    CacheLoader<Integer, List<DisplayAccessEntry>> loader =
            new CacheLoader<Integer, List<DisplayAccessEntry>>() {
                @Override
                public List<DisplayAccessEntry> load( Integer displayId ) throws Exception {

                    // Only rows with isActive=1 are read. The display id is bound as a query
                    // parameter rather than placed in the condition text.
                    List<EntityDTO> accessMaps =
                            QueryUtils.select()
                                    .from( "displayaccessmap" )
                                    .where( "isActive=1 and displayId=:_d_id" )
                                    .bind( "_d_id", displayId )
                                    .getRecordList();

                    // Each row becomes one DisplayAccessEntry. When the query returns no rows, the
                    // cached value is an empty list, which is cached like any other.
                    return accessMaps.stream()
                            .map( DisplayAccessEntry::new )
                            .collect( Collectors.toList() );
                }
            };

    public static DisplayAccessEntriesCache getInstance() {
        return instance;
    }

    private DisplayAccessEntriesCache( Long maxSize, Long expirationInterval) {
        cache = CacheBuilder.newBuilder().maximumSize( maxSize)
                .expireAfterWrite( expirationInterval, TimeUnit.SECONDS )
                .build( loader );
    }

    private DisplayAccessEntriesCache( Long maxSize ) {
        cache = CacheBuilder.newBuilder()
                .maximumSize( maxSize )
                .build( loader );
    }

    /** Получает элемент кеша.
     */
    public
    List<DisplayAccessEntry> get( Integer key ) {
        try {
            // Returns the cached list object itself, so all callers for a display share it until
            // it is reloaded. A failing query is logged with its cause and rethrown as
            // ServerException.
            return cache.get( key );
        } catch ( Exception e ) {
            log.error( "Failed to load DisplayAccessEntriesCache with ID " + key + " from cache.", e );
            throw new ServerException( "Failed to load DisplayAccessEntriesCache with ID "+ key + " from cache." );
        }
    }

    public
    void refresh( Integer displayId ) {
        // Reloads through the loader, or loads the list if it is absent. If the query fails, Guava
        // logs it and the old list remains.
        cache.refresh( displayId );
    }

    public void
    remove( Integer displayId ) {
        cache.invalidate( displayId );
    }

    @Override
    public void
    refreshByEntity(EntityDTO entityDTO) {
        // Only the displayId field of the changed record decides which list is reloaded.
        refresh( entityDTO.getAsInteger("displayId") );
    }

    @Override
    public void
    removeByEntity(EntityDTO entityDTO) {
        // The next get for this display queries displayaccessmap again.
        remove( entityDTO.getAsInteger("displayId") );
    }

    @Override
    public void
    invalidateAll() {
        // Every display's list is queried again on its next get.
        cache.invalidateAll();
    }

}
