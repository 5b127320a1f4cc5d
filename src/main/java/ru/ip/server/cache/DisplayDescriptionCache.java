/*
 * Keeps DisplayDescription objects by display id in one shared instance of up to 10000 entries,
 * with no expiry, building each from its id on a miss. Lookups by view name first resolve the id
 * through DisplayDescriptionIdCache, using either an explicit workspace or the session's one, and
 * then read this cache. Each refresh, remove and invalidateAll call also clears the matching
 * entries in APIv2MetadataCache. The entity hooks map a changed record of the display table, or of
 * one of its child tables, to the id of the display it belongs to.
 */
package ru.ip.server.cache;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.util.concurrent.UncheckedExecutionException;

import java.util.concurrent.ExecutionException;

import javax.annotation.Nonnull;

import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.LocalizedNotFoundException;
import ru.ip.server.logging.Log;
import ru.ip.server.presentation.DisplayDescription;
import ru.ip.server.rest.v2.meta.APIv2MetadataCache;
import ru.ip.server.security.SessionContextHolder;
import ru.ip.server.utils.CommonUtils;

public class DisplayDescriptionCache
    implements EntityCacheInterface, IntegerKeyCacheInterface {

    private static final Log log = Log.getLogger(DisplayDescriptionCache.class.getName());

    /** Экземпляр кеша. */
    private static final DisplayDescriptionCache instance = new DisplayDescriptionCache(10000L);

    /** Кеш. */
    LoadingCache<Integer, DisplayDescription> cache;

    CacheLoader<Integer, DisplayDescription> loader = new CacheLoader<Integer, DisplayDescription>() {
        @Override
        public DisplayDescription load(@Nonnull Integer displayId) {
            // All loading is done by the DisplayDescription constructor. Any exception it throws
            // reaches get wrapped by Guava.
            return new DisplayDescription(displayId);
        }
    };

    /** Получает экземпляр кеша. */
    public static DisplayDescriptionCache
    getInstance() {
        return instance;
    }

    /**
     * Конструктор.
     * @param maxSize - Максимальный размер кеша
     */
    private DisplayDescriptionCache(Long maxSize) {
        cache = CacheBuilder.newBuilder()
                .maximumSize(maxSize)
                .build(loader);
    }

    /** Получает DisplayDescription.
     * @param displayId id DisplayDescription
     */
    public DisplayDescription
    get(Integer displayId) {
        try {
            // Any failure is logged with its cause and reported as LocalizedNotFoundException with
            // key Display.notFound and the id, whatever the cause was.
            return cache.get(displayId);
        } catch (Exception e) {
            log.error("Failed to load DisplayDescription with ID=" + displayId + " from cache.", e);
            throw new LocalizedNotFoundException("Display.notFound", displayId);
        }
    }

/** Получает DisplayDescription.
      * @param viewName  Имя запрашиваемого DisplayDescription.
      * Обладает приоритетом: если переданное имя является уникальным
      *     и DisplayDescription существует в текущем workspace, возвращает его,
      *     иначе возвращает DisplayDescription из SystemWorkspace
      * @param workspaceId   id Workspace, в котором необходимо получить DisplayDescription.
    */
    public DisplayDescription
    get(Integer workspaceId, String viewName) {

        // id определяется через DisplayDescriptionIdCache
        Integer displayId = DisplayDescriptionIdCache.getInstance().get(workspaceId, viewName);

        try {
            // The id lookup above runs outside the try, so a LocalizedNotFoundException from
            // DisplayDescriptionIdCache passes through unchanged. Only failures while building the
            // description are caught here.
            return cache.get(displayId);
        } catch (ExecutionException | UncheckedExecutionException e) {
            log.error("Failed to load DisplayDescription with workspaceId=" + workspaceId
                          + ", viewName=" + viewName + " from cache.", e);
            throw new LocalizedNotFoundException("Display.notFoundInWorkspace", viewName, workspaceId);
        }
    }

    /** Получает DisplayDescription.
     * @param viewName  Имя запрашиваемого DisplayDescription.
     * Обладает приоритетом: если переданное имя является уникальным
     *     и DisplayDescription существует в текущем workspace, возвращает его,
     *     иначе возвращает DisplayDescription из SystemWorkspace
     */
    public DisplayDescription
    get(String viewName) {
        // The workspace comes from SessionContextHolder, so the result depends on the current
        // session context.
        return get(SessionContextHolder.getWorkspaceId(), viewName);
    }

    /** Добавляет элемент в кеш. */
    public
    void put(Integer displayId, DisplayDescription displayDescription) {
        // Stores a caller-built description as is and leaves APIv2MetadataCache untouched.
        cache.put(displayId, displayDescription);
    }

    /** Обновляет элемент кеша.
     * @param displayId ID DisplayDescription.
     */
    @Override
    public
    void refresh(Integer displayId) {
        // Guava reloads the entry, or loads it if absent. While the reload runs, and if it fails,
        // get still returns the old description.
        cache.refresh(displayId);
        // The metadata for this display is dropped whether or not the reload succeeds.
        APIv2MetadataCache.getInstance().removeByDisplayId(displayId);
    }

    /** Удаляет элемент кеша.
     */
    @Override
    public
    void remove(Integer displayId) {
        // Both caches lose this id, so the next get builds a fresh description.
        cache.invalidate(displayId);
        APIv2MetadataCache.getInstance().removeByDisplayId(displayId);

    }

    @Override
    public void put(Integer id) {
        // Builds the description eagerly in the calling thread, so a constructor exception reaches
        // the caller directly, unwrapped by Guava.
        cache.put(id, new DisplayDescription(id));
    }

    @Override
    public
    void refreshByEntity(EntityDTO entityDTO) {
        String lowerTableName = CommonUtils.toLowerCase(entityDTO.getTableName());
        Integer displayId = null;

        // The display table and its search-field, aggregation and grouping tables all carry the
        // owning display id in their own fields.
        if (      "Display".equalsIgnoreCase(lowerTableName)
                || "DisplaySearchField".equalsIgnoreCase(lowerTableName)
                || "DisplayListAggregation".equalsIgnoreCase(lowerTableName)
                || "sys_displaylistgrouping".equalsIgnoreCase( lowerTableName) ) {

            // The id comes from CommonUtils.emptySub over displaySettingsId and displayId.
            displayId = CommonUtils.emptySub(entityDTO.getAsInteger("displaySettingsId"),
                    entityDTO.getAsInteger("displayId"));
        } else {
            if ("DisplayRelation".equalsIgnoreCase( lowerTableName)
                    || "DisplayRelationEntry".equalsIgnoreCase( lowerTableName ) ) {
                // Relation rows point to their display through parentDisplaySettingsId.
                displayId = entityDTO.getAsInteger("parentDisplaySettingsId");
            }
        }

        // Records of any other table, and records without an id, leave the cache untouched.
        if (displayId != null) {
            this.refresh( displayId );
        }
    }

    @Override
    public
    void removeByEntity(EntityDTO entityDTO) {
        String lowerTableName = CommonUtils.toLowerCase(entityDTO.getTableName());

        if (       "Display".equalsIgnoreCase( lowerTableName ) ) {
            // Deleting a display row removes that display's entry by the record's key value.
            remove( entityDTO.getKeyValue() );
        } else {
            // Plain equals works for the grouping table because the name was lowercased and the
            // literal is lowercase.
            if (      "DisplaySearchField".equalsIgnoreCase( lowerTableName )
                    || "DisplayListAggregation".equalsIgnoreCase( lowerTableName )
                    || "sys_displaylistgrouping".equals( lowerTableName ) ) {

                // Deleting a child row refreshes the owning display instead of removing it, so the
                // display reloads.
                refresh(
                          CommonUtils.emptySub(
                                  entityDTO.getAsInteger( "displaySettingsId" ),
                                  entityDTO.getAsInteger( "displayId" ) ) );
            } else {
                if ( "DisplayRelation".equalsIgnoreCase( lowerTableName )
                        || "DisplayRelationEntry".equalsIgnoreCase( lowerTableName )) {
                    // Relation rows refresh the display named in parentDisplaySettingsId.
                    refresh( entityDTO.getAsInteger( "parentDisplaySettingsId" ) );
                }
            }
        }
    }

    @Override
    public void
    invalidateAll() {
        // Clears all descriptions and all of APIv2MetadataCache, not only the entries of cached
        // displays.
        cache.invalidateAll();
        APIv2MetadataCache.getInstance().invalidateAll();
    }
}
