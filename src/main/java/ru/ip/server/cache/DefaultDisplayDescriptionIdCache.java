/*
 * Caches, per entity type id and ViewType, the id of the DEFAULT display settings record that
 * DisplayUtils.getDisplaySettings returns, in one shared instance. get joins the two keys into a
 * string tag with CacheUtils.getTagByKeys. On a miss, the Guava loader splits the tag back with
 * getKeysByTag, rebuilds the integer and the ViewType, and looks the settings up. refreshByEntity
 * and removeByEntity derive a tag from a changed record's entityTypeId and displayType fields, so
 * edits reach the cached id.
 */
package ru.ip.server.cache;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.util.concurrent.UncheckedExecutionException;

import java.util.concurrent.ExecutionException;

import javax.annotation.Nonnull;

import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.logging.Log;
import ru.ip.server.presentation.ViewType;
import ru.ip.server.presentation.ViewUsageType;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.DisplayUtils;

/**
 * Кэш, хранящий в себе ключ дефолтного DisplaySettings по entityTypeId и ViewType
 */
public class DefaultDisplayDescriptionIdCache
    implements EntityCacheInterface, StringKeyCacheInterface {

    private static final Log log = Log.getLogger(DefaultDisplayDescriptionIdCache.class.getName());

    /** Экземпляр кеша. */
    private static final DefaultDisplayDescriptionIdCache instance = new DefaultDisplayDescriptionIdCache(10000L);

    /** Кеш. */
    LoadingCache<String, Integer> cache;

    /**
     * Runs on a cache miss, a refresh or put. It expects index 0 of the tag to hold the entity
     * type id and index 1 the view type name, the order get builds them in. An empty part raises
     * ServerException, and a missing default display raises ValidationException. load declares no
     * checked exceptions, so both are unchecked, and cache.get wraps them in
     * UncheckedExecutionException.
     */
    CacheLoader<String, Integer> loader = new CacheLoader<String, Integer>() {
      @Override
      public Integer load(@Nonnull String keysTag) {
        String[] keys = CacheUtils.getKeysByTag(keysTag);

        // check required keys
        if (CommonUtils.isEmpty(keys[0])) {
          throw new ServerException("DefaultDisplayDescriptionIdCache with keysTag: '" + keysTag
                                        + "' not found. entityTypeId is NULL.");
        }

        if (CommonUtils.isEmpty(keys[1])) {
          throw new ServerException("DefaultDisplayDescriptionIdCache with keysTag: '" + keysTag
                                        + "' not found. ViewType is NULL.");
        }

        Integer entityTypeId = CastUtils.getIntegerValue(keys[0]);
        // The name was stored through CommonUtils.toSystemCase, so ViewType.fromString must accept
        // that form to recover the same view type.
        ViewType viewType = ViewType.fromString(keys[1]);

        EntityDTO ds = DisplayUtils.getDisplaySettings(entityTypeId, viewType, ViewUsageType.DEFAULT);
        if (CommonUtils.isEmpty(ds)) {
          throw new ValidationException("DEFAULT DisplayDescription not found for entityTypeId=" + entityTypeId
                                            + " and viewType=" + viewType);
        }

        // Only the record id is cached, not the settings entity itself.
        return ds.getId();
      }
    };

    /** Получает экземпляр кеша. */
    public static DefaultDisplayDescriptionIdCache getInstance() {
      return instance;
    }

    /**
     * Конструктор.
     * @param maxSize - Максимальный размер кеша
     */
    private
    DefaultDisplayDescriptionIdCache(Long maxSize) {
      // The cache has no expiry, so an id stays until it is evicted for size (10000 entries),
      // refreshed or invalidated.
      cache = CacheBuilder.newBuilder()
                          .maximumSize(maxSize)
                          .build(loader);
    }

    /** Получает ключ дефолтного DisplayDescription
     * @param entityTypeId  ID entityType
     * @param viewType ViewType
     */
    public Integer
    get(Integer entityTypeId, ViewType viewType) {
      // Both keys are checked before the tag is built, because viewType.getName() below
      // dereferences viewType and the loader requires both tag parts.
      if (entityTypeId == null) {
        throw new IllegalArgumentException("entityTypeId can't be null");
      }

      if (viewType == null) {
        throw new IllegalArgumentException("viewType can't be null");
      }

      try {
        // Example: two calls with the same entityTypeId and ViewType build the same tag, so only
        // the first reaches DisplayUtils, and the second returns the cached id.
        return cache.get(CacheUtils.getTagByKeys(entityTypeId, CommonUtils.toSystemCase(viewType.getName())));
      } catch (ExecutionException | UncheckedExecutionException e) {
        // The caught exception carries the loader's ServerException or ValidationException as its
        // cause. The cause is logged here, and the rethrown ServerException carries only the
        // message.
        log.error("Failed to load DefaultDisplayDescription for entityTypeId=" + entityTypeId
                      + " and viewType=" + viewType + " from cache", e);
        throw new ServerException("Failed to load DefaultDisplayDescription for entityTypeId=" + entityTypeId
                                      + " and viewType=" + viewType + " from cache");
      }
    }

    /** Обновляет кеш.
     * @param entityTypeId  ID entityType
     * @param viewType ViewType
     */
    public void
    refresh(Integer entityTypeId, ViewType viewType) {
      // Guava's refresh reloads through the loader, or loads the entry if it is absent. A failing
      // reload is logged and swallowed by Guava and the old id kept. viewType must be non-null.
      cache.refresh(CacheUtils.getTagByKeys(entityTypeId, CommonUtils.toSystemCase(viewType.getName())));
    }

  @Override
  public void put(String id) {
    try {
      // Loads in the calling thread and overwrites any cached id. A failing load surfaces as a
      // ServerException that wraps the cause directly.
      cache.put(id, loader.load(id));
    } catch (Exception e) {
      throw new ServerException(e);
    }
  }

  @Override
  public void refresh(String id) {
    try {
      cache.refresh(id);
    } catch (Exception e) {
      throw new ServerException(e);
    }
  }

  /** Удаляет запись в кеше DefaultDisplayDescriptionIds. */
  @Override
  public void remove(String id) {
    try {
      // The next get for this tag runs the loader again.
      cache.invalidate(id);
    } catch (Exception e) {
      throw new ServerException(e);
    }
  }

  /**
   * Обновляет кеш.
   * @param entityDTO - любая сущность.
   */
  @Override
  public void refreshByEntity(EntityDTO entityDTO) {
    // The parsed ViewType is rendered back through getName and toSystemCase, so the tag matches
    // the one get builds for that type.
    refresh(entityDTO.getAsInteger("entityTypeId"), ViewType.fromString(entityDTO.getAsString("displayType")));
  }

  /** Удаляет запись в кеше DefaultDisplayDescriptionId. */
  @Override
  public void removeByEntity(EntityDTO entityDTO) {
    // The tag uses the displayType text itself, not a parsed ViewType. It hits get's entry when
    // toSystemCase of this text equals toSystemCase of viewType.getName().
    remove(CacheUtils.getTagByKeys(entityDTO.getAsInteger("entityTypeId"),
                                   CommonUtils.toSystemCase(entityDTO.getAsString("displayType"))));
  }

  @Override
  public void invalidateAll() {
    // Every later get queries DisplayUtils again.
    cache.invalidateAll();
  }
}
