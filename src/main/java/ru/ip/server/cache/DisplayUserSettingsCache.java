/*
 * Caches DisplayUserSettings per display id, user id and favorites id, in one shared instance of
 * up to 1,000,000 entries that expire 120 seconds after being written. The three ids are joined
 * into one string tag, and the loader splits it back and builds the settings object from the
 * converted ids. The entity hooks react only to DisplayUserSettings records and derive the
 * favorites part from the record itself, so a change reaches the entry get created for the same
 * three ids.
 */
package ru.ip.server.cache;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;
import ru.ip.server.logging.Log;
import ru.ip.server.presentation.DisplayUserSettings;
import ru.ip.server.utils.CastUtils;

public class DisplayUserSettingsCache implements EntityCacheInterface, StringKeyCacheInterface {

    private static final Log log = Log.getLogger(DisplayUserSettingsCache.class.getName());

    /** Экземпляр кеша. */
    private static final DisplayUserSettingsCache instance = new DisplayUserSettingsCache( 1_000_000L, 120L );

    /** Кеш. */
    LoadingCache<String, DisplayUserSettings> cache;

    /**
     * Parts are read as display id, user id and favorites id, the order get passes them, and each
     * is converted with CastUtils.getIntegerValue.
     */
    CacheLoader<String, DisplayUserSettings> loader = new CacheLoader<String, DisplayUserSettings>() {
        @Override
        public DisplayUserSettings load(@Nonnull String accessTag) {
            String[] keys = CacheUtils.getKeysByTag( accessTag );

            Integer displayId   = CastUtils.getIntegerValue( keys[0] );
            Integer userId      = CastUtils.getIntegerValue( keys[1] );
            Integer favoritesId = CastUtils.getIntegerValue( keys[2] );

            return new DisplayUserSettings( displayId, userId, favoritesId );
        }
    };

    public static DisplayUserSettingsCache getInstance() {
        return instance;
    }

    private DisplayUserSettingsCache( Long maxSize, Long expirationInterval) {
        // Entries are loaded again on the first get more than 120 seconds after their load or put,
        // even without refresh or remove.
        cache = CacheBuilder.newBuilder()
                .maximumSize( maxSize )
                .expireAfterWrite( expirationInterval, TimeUnit.SECONDS )
                .build( loader );
    }

    public DisplayUserSettings
    get(Integer displayId, Integer userId, Integer favoritesId) {
        // get, refresh and remove build the same three-element list in the same order, so they
        // share a tag. The entity hooks use 0 as favoritesId for a record that is not a favorite.
        List<Object> keys = Arrays.asList(displayId, userId, favoritesId);
        try {
            return cache.get( CacheUtils.getTagByKeys( keys ) );
        } catch ( Exception e ) {
            // Any failure is logged with its cause and rethrown as ServerException with the
            // message only.
            log.error( "Failed to load DisplayUserSettings with ID " + CacheUtils.getTagByKeys( keys ) + " from cache.", e );
            throw new ServerException( "Failed to load DisplayUserSettings with ID "+ CacheUtils.getTagByKeys( keys )
                    + " from cache." );
        }
    }

    public void
    refresh(Integer displayId, Integer userId, Integer favoritesId) {
        log.info("refresh DisplayUserSettingsCache for displayId=" + displayId +
                ", userId=" + userId + ", favoritesId=" + favoritesId);
        List<Object> keys = Arrays.asList( displayId, userId, favoritesId );
        // Reloads through the loader, or loads the entry if it is absent. If the reload fails,
        // Guava logs it and keeps the old value until it expires.
        cache.refresh( CacheUtils.getTagByKeys( keys ) );
    }

    public void
    remove(Integer displayId, Integer userId, Integer favoritesId) {
        List<Object> keys = Arrays.asList(displayId, userId, favoritesId);
        // The next get for these three ids builds the settings again.
        cache.invalidate( CacheUtils.getTagByKeys( keys ) );
    }

    /** Добавляет элемент в кеш. */
    @Override
    public void put( String id ) {
        try {
            // Builds the value in the calling thread and overwrites the entry, which restarts its
            // expiry. Failures become a ServerException wrapping the cause.
            cache.put( id, loader.load( id ) );
        }
        catch ( Exception e ) {
            throw new ServerException( e );
        }
    }

    @Override
    public void refresh(String id){
        cache.refresh(id);
    }

    @Override
    public void remove(String id){
        cache.invalidate(id);
    }

    @Override
    public void refreshByEntity(EntityDTO entityDTO) {
        // Records of any other table are ignored.
        if ( "DisplayUserSettings".equalsIgnoreCase( entityDTO.getTableName() ) ) {
            // Example: a record with key value 42, displayId 7, userId 3 and isFavorites true
            // refreshes the entry for (7, 3, 42). With isFavorites false, it refreshes (7, 3, 0).
            refresh(entityDTO.getAsInteger("displayId"), entityDTO.getAsInteger("userId"),
                    entityDTO.getAsBooleanNullSub("isFavorites", false) ? entityDTO.getKeyValue() : 0);
        }
    }

    @Override
    public void removeByEntity(EntityDTO entityDTO) {
        if ( "DisplayUserSettings".equalsIgnoreCase( entityDTO.getTableName() ) ) {
            // Uses the same favorites rule as refreshByEntity, so the removed entry is the one get
            // created for that record's ids.
            remove(entityDTO.getAsInteger("displayId"), entityDTO.getAsInteger("userId"),
                    entityDTO.getAsBooleanNullSub("isFavorites", false) ? entityDTO.getKeyValue() : 0);
        }
    }

    @Override
    public void
    invalidateAll() {
        // Every entry is rebuilt on its next get, independent of its remaining 120-second expiry.
        cache.invalidateAll();
    }

}
