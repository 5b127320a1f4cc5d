/*
 * Holds DisplayAccess objects keyed by a display id and user id pair, in one shared instance
 * capped at 1,000,000 entries that expire 300 seconds after being written. get joins the two ids
 * into a string tag. On a miss, the loader splits the tag back, parses both parts and constructs
 * DisplayAccess from them. Entries can also be put, refreshed or removed, either by the id pair or
 * by a ready-made tag.
 */
package ru.ip.server.cache;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import ru.ip.server.access.DisplayAccess;
import ru.ip.server.exception.ServerException;
import ru.ip.server.logging.Log;

public class DisplayAccessCache {

    private static final Log log = Log.getLogger(DisplayAccessCache.class.getName());

    /** Экземпляр кеша. */
    private static final DisplayAccessCache instance = new DisplayAccessCache( 1_000_000L, 300L );

    /** Кеш. */
    LoadingCache<String, DisplayAccess> cache;

    /**
     * Parts are read in the order getTagByKeys received them: display id, then user id.
     * Integer.parseInt throws NumberFormatException for a part that is not a plain integer, and
     * get turns that into ServerException.
     */
    CacheLoader<String, DisplayAccess> loader = new CacheLoader<String, DisplayAccess>() {
        @Override
        public DisplayAccess load(@Nonnull String accessTag) {
            String[] keys = CacheUtils.getKeysByTag( accessTag );

            Integer displayId = Integer.parseInt( keys[0] );
            Integer userId   = Integer.parseInt( keys[1] );
            return new DisplayAccess( displayId, userId );
        }
    };

    public static DisplayAccessCache getInstance() {
        return instance;
    }

    /**
     * expireAfterWrite means a value is loaded again on the first get more than 300 seconds after
     * its load or put, even without remove or refresh.
     */
    private DisplayAccessCache( Long maxSize, Long expirationInterval) {
        cache = CacheBuilder.newBuilder()
                .maximumSize( maxSize )
                .expireAfterWrite( expirationInterval, TimeUnit.SECONDS )
                .build( loader );
    }

    private DisplayAccessCache( Long maxSize ) {
        cache = CacheBuilder.newBuilder()
                .maximumSize( maxSize )
                .build( loader );
    }

    /** Получает доступ.
     * @param displayId ID отображения
     * @param userId    ID пользователя
     */
    public
    DisplayAccess get(Integer displayId, Integer userId) {
        try {
            // Any failure, including loader exceptions wrapped by Guava, is logged with its cause
            // and replaced by a ServerException carrying only the message.
            return cache.get( CacheUtils.getTagByKeys( displayId, userId ) );
        } catch ( Exception e ) {
            log.error( "Failed to load EntityAccess not found for displayId=" + displayId
                    + " and userId=" + userId + " from cache.", e );
            throw new ServerException( "Failed to load EntityAccess not found for displayId=" + displayId
                    + " and userId=" + userId + " from cache." );
        }
    }

    /** Удаляет значение из кэша.
     * @param entityTypeId ID отображения
     * @param userId    ID пользователя
     */
    public void
    remove(Integer entityTypeId, Integer userId) {
        log.info("remove EntityAccessCache for entityTypeId=" + entityTypeId +
                ", updated_by_id=" + userId);
        // The first argument fills the tag position that get fills with displayId, so pass the
        // display id here to hit get's entry.
        cache.invalidate( CacheUtils.getTagByKeys( entityTypeId, userId ) );
    }

    public void put( String id ){
        try {
            // Builds the value in the calling thread and overwrites any cached entry, which
            // restarts its 300-second expiry.
            cache.put( id, loader.load( id ) );
        }
        catch ( Exception e ) {
            throw new ServerException( e );
        }
    }

    public void refresh(String id){
        // Guava logs and swallows a failing reload, and the previous value stays until it expires.
        cache.refresh(id);
    }

    public void remove(String id){
        cache.invalidate(id);
    }

    /** Обновляет доступ.
     * @param displayId ID отображения
     * @param userId    ID пользователя
     */
    public void
    refresh(Integer displayId, Integer userId) {
        // Reloads the entry get created for the same pair, or loads it if absent.
        cache.refresh( CacheUtils.getTagByKeys( displayId, userId ) );
    }

    public void
    invalidateAll() {
        // Every pair is rebuilt on its next get.
        cache.invalidateAll();
    }

}
