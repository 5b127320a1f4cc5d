/*
 * Resolves a view name within a workspace to the id of a Display record and caches that id in one
 * shared instance of up to 10000 entries, with no expiry. get joins the workspace id and the name
 * in system case into a tag. On a miss, the loader queries Display for rows whose viewName or
 * shortName equals the lowercased name, in either the given workspace or
 * Constants.SYSTEM_WORKSPACE_ID. DisplayDescriptionCache uses this cache to turn names into ids.
 * The entity hooks rebuild the tag from a changed record's workspaceId and viewName.
 */
package ru.ip.server.cache;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.Arrays;
import java.util.List;

import javax.annotation.Nonnull;

import ru.ip.server.Constants;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.LocalizedNotFoundException;
import ru.ip.server.exception.NotFoundException;
import ru.ip.server.exception.ServerException;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.QueryUtils;

/** Кеш, хранящий в себе viewName и displayId */
public class DisplayDescriptionIdCache
    implements EntityCacheInterface, StringKeyCacheInterface {

    private static final Log log = Log.getLogger(DisplayDescriptionIdCache.class.getName());

    /** Экземпляр кеша. */
    private static final DisplayDescriptionIdCache instance = new DisplayDescriptionIdCache(10000L);

    /** Кеш. */
    LoadingCache<String, Integer> cache;

    /**
     * Index 0 of the tag holds the workspace id and index 1 the view name, as get builds them. An
     * empty part raises ServerException, which get reports as LocalizedNotFoundException.
     */
    CacheLoader<String, Integer> loader = new CacheLoader<String, Integer>() {
        @Override
        public Integer load(@Nonnull String keysTag) {

            String[] keys = CacheUtils.getKeysByTag( keysTag );

            // check required keys
            if ( CommonUtils.isEmpty(keys[0]) ) {
                throw new ServerException(
                    String.format(
                        "DisplayDescription with keysTag: %s not found. WorkspaceId is NULL.", keysTag ) );
            }

            if ( CommonUtils.isEmpty(keys[1]) ) {
                throw new ServerException(
                    String.format(
                        "DisplayDescription with keysTag: %s not found. TableName is NULL.", keysTag ) );
            }

            // The requested workspace is searched together with the system workspace, so a name
            // defined only in the system workspace is still found. Example: get(5, name) looks in
            // workspace 5 and in SYSTEM_WORKSPACE_ID, and caches the id under the tag for 5.
            List<Integer> workspaceIds =
                Arrays.asList(
                    CastUtils.getIntegerValue(keys[0]),
                    Constants.SYSTEM_WORKSPACE_ID);

            // Ищет в заданном WorkspaceId и в SystemWorkspaceId
            EntityDTO dsDTO =
                QueryUtils.select().
                    from("Display").
                    where("(viewName=:_v_name or shortName=:_v_name) and workspaceId in (:_ws_ids)").
                    bind("_v_name", CommonUtils.toLowerCase(keys[1])).
                    bind("_ws_ids", workspaceIds).
                    orderBy("workspaceId desc").
                    getRecord();

            // When both workspaces, or both name columns, match, the descending workspaceId order
            // decides which matching row comes first for getRecord.
            if (!CommonUtils.isEmpty(dsDTO)) {
                return dsDTO.getId();
            }

            // Guava does not cache a failed load, so the next get for this tag runs the query
            // again.
            throw new NotFoundException("DisplayDescription with keysTag: '" + keysTag + "' not found!");
        }
    };

   /** Получает экземпляр кеша. */
    public static DisplayDescriptionIdCache getInstance() {
        return instance;
    }

    /**
     * Конструктор.
     * @param maxSize - Максимальный размер кеша
     */
    private DisplayDescriptionIdCache(Long maxSize) {
        cache = CacheBuilder.newBuilder()
                            .maximumSize(maxSize)
                            .build(loader);
    }

    /** Получает ключ DisplayDescription
     * @param viewName  Имя запрашиваемого DisplayDescription.
     * @param workspaceId   id Workspace, в котором необходимо получить DisplayDescription.
     */
    public Integer
    get(Integer workspaceId, String viewName) {
        try {
            // The name goes through toSystemCase here, and refresh and removeByEntity do the same,
            // so all three build the same tag.
            return cache.get(
                CacheUtils.getTagByKeys(workspaceId, CommonUtils.toSystemCase(viewName)));
        } catch (Exception e) {
            // Any failure is logged with its cause and reported as LocalizedNotFoundException with
            // Display.notFoundInWorkspace, the name and the workspace id, including the loader's
            // NotFoundException and ServerException.
            log.error("Failed to load DisplayDescription for workspaceId=" + workspaceId
                          + " and viewName=" + viewName + " from cache.", e);
            throw new LocalizedNotFoundException("Display.notFoundInWorkspace", viewName, workspaceId);
        }
    }

    /** Обновляет кеш.
     * @param workspaceId  id Workspace, в котором находится DisplayDescription.
     * @param viewName  Имя запрашиваемого DisplayDescription.
     */
    public void
    refresh(Integer workspaceId, String viewName) {
        // Guava reloads the entry, or loads it if absent. If the reload fails, Guava logs it and
        // keeps the old id.
        cache.refresh(CacheUtils.getTagByKeys(workspaceId, CommonUtils.toSystemCase(viewName)));
    }

  @Override
  public void put(String id) {
    try {
      // Runs the query in the calling thread and overwrites any cached id. A failure becomes a
      // ServerException wrapping the cause.
      cache.put(id, loader.load(id));
    } catch (Exception e) {
      throw new ServerException(e);
    }
  }

  @Override
  public void refresh(String id) {
        cache.refresh(id);
    }

  /** Удаляет элемент кеша.
   */
  @Override
  public void remove(String id) {
        cache.invalidate(id);
    }

    /**
     * Обновляет кеш.
     * @param entityDTO - любая сущность.
     */
    @Override
    public void
    refreshByEntity(EntityDTO entityDTO) {
        // Only the tag built from this record's own workspaceId and viewName is refreshed. Ids
        // cached under its shortName, or under another workspace's tag, are keyed differently.
        this.refresh(entityDTO.getAsInteger("workspaceId"), entityDTO.getAsString("viewName"));
    }

    /** Удаляет элемент кеша.
     * @param entityDTO - любая сущность
     */
    @Override
    public void
    removeByEntity(EntityDTO entityDTO) {
        // The next get for this workspace and name queries Display again.
        remove(CacheUtils.getTagByKeys(entityDTO.getAsInteger("workspaceId"),
                CommonUtils.toSystemCase(entityDTO.getAsString("viewName"))));
    }

    @Override
    public void invalidateAll() {
        // Every name is resolved by the query again on its next get.
        cache.invalidateAll();
    }
}
