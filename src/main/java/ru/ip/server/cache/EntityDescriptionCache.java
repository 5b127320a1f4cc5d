/*
 * Keeps one process-wide Guava LoadingCache of EntityDescription objects keyed by entity type id,
 * holding up to 10000 entries with no time-based expiry. A miss builds the description by
 * constructing it from the id. Lookups by table name first resolve the id through
 * EntityTypeIdCache for a workspace, which is the session's workspace when none is given, and then
 * read this cache. Refreshing or removing an id also drops the matching entries from
 * APIv2MetadataCache, so the two stay in step. refreshByEntity and removeByEntity turn a changed
 * entity type or entity field record into the id whose description must be rebuilt or dropped.
 */
package ru.ip.server.cache;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nonnull;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;
import ru.ip.server.logging.Log;
import ru.ip.server.rest.v2.meta.APIv2MetadataCache;
import ru.ip.server.security.SessionContextHolder;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.QueryUtils;
import ru.ip.server.utils.ValidationUtils;

public class EntityDescriptionCache
        implements EntityCacheInterface, IntegerKeyCacheInterface
{

    private final static Log log = Log.getLogger(EntityDescriptionCache.class.getName());
    /**
     * Created once when the class loads; the private constructor is called only here.
     */
    private final static EntityDescriptionCache instance = new EntityDescriptionCache(10000L);

    LoadingCache<Integer, EntityDescription> cache = null;
    /**
     * Field initializers run before the constructor body, so loader is already set when the
     * constructor hands it to build.
     */
    CacheLoader<Integer, EntityDescription> loader = new CacheLoader<Integer, EntityDescription>()
    {
        @Override
        public EntityDescription load(@Nonnull Integer entityTypeId) {
            return new EntityDescription(entityTypeId);
        }
    };

    public static EntityDescriptionCache getInstance() {
        return instance;
    }

    private EntityDescriptionCache(Long maxSize) {
        cache = CacheBuilder.newBuilder().maximumSize(maxSize).build(loader);
    }

    public EntityDescription get(Integer key) {
        // A null id is rejected here with a clear message before it reaches Guava.
        ValidationUtils.validateNotNull(key, "entityTypeId can't be null");
        try {
            return cache.get(key);
        } catch (Exception e) {
            log.error("Failed to load EntityDescription with ID " + key + " from cache.", e);
            throw ServerException.wrap2ServerException(e);
        }
    }

    public EntityDescription get(Integer workspaceId, String tableName) {
        if (tableName == null)
            throw new IllegalArgumentException("tableName can't be NULL");

        // A null id from EntityTypeIdCache is caught by the null check in get(Integer).
        Integer entityTypeId = EntityTypeIdCache.getInstance().get(workspaceId, tableName);
        return get(entityTypeId);
    }

    public EntityDescription get(String tableName) {
        return get(SessionContextHolder.getWorkspaceId(), tableName);
    }

    public void put(Integer entityTypeId, EntityDescription entityDescription) {
        cache.put(entityTypeId, entityDescription);
    }

    @Override
    public void put(Integer entityTypeId) {
        // Builds the description now rather than at the next read, and replaces any entry already
        // held for the id.
        EntityDescription eDesc = new EntityDescription(entityTypeId);
        cache.put(entityTypeId, eDesc);
    }

    @Override
    public void refresh(Integer entityTypeId) {
        // Guava keeps serving the old description until the reload finishes, and keeps it if the
        // reload fails.
        cache.refresh(entityTypeId);
        APIv2MetadataCache.getInstance().removeByEntityTypeId(entityTypeId);
    }

    @Override
    public void remove(Integer entityTypeId) {
        cache.invalidate(entityTypeId);
        APIv2MetadataCache.getInstance().removeByEntityTypeId(entityTypeId);
    }

    public void cleanUp() {
        log.warn("\n\n--->>> CALL cleanUp EntityDescriptionCache --->>>\n\n");
        // Guava's cleanUp only performs pending maintenance such as evictions; it does not empty
        // the cache.
        cache.cleanUp();
    }

    public void report() {
        StringBuilder sb = new StringBuilder();

        Map<Integer, EntityDescription> cacheMap = this.cache.asMap();
        for (Map.Entry<Integer, EntityDescription> edMap : cacheMap.entrySet()) {
            sb.append(edMap.getValue().toString()).append("\n");
        }

        log.info("\n***************** REPORT EntityDescriptionCache *******************\n"
                + sb.toString() + "\n\n\n");
    }

    public Collection<EntityDescription> getAll() {
        Map<Integer, EntityDescription> cacheMap = this.cache.asMap();
        // The values come from the cache's live map view, so later loads and evictions show
        // through them.
        return cacheMap.values();
    }

    @Override
    public void refreshByEntity(EntityDTO entityDTO) {
        // An entity type record is refreshed only when it is not abstract; a missing isAbstract
        // value counts as false.
        if (CommonUtils.isSame(entityDTO.getEntityTypeId(), EntityNameConstants.ENTITYTYPE)
                && Boolean.TRUE.equals(!entityDTO.getAsBooleanNullSub("isAbstract", false))) {

            refresh(entityDTO.getId());
        } else if (Boolean.TRUE.equals(CommonUtils.isSame(entityDTO.getEntityTypeId(), EntityNameConstants.ENTITYFIELD))) {

            // A field change refreshes its owning type only if that type is active and not
            // abstract.
            Integer cnt = QueryUtils.select().from(EntityNameConstants.ENTITYTYPE)
                    .whereId(entityDTO.getAsInteger("entityTypeId"))
                    .andWhere("isActive=1 and isAbstract=0")
                    .getCount();

            if (cnt > 0) {
                refresh(entityDTO.getAsInteger("entityTypeId"));
            }
        }
    }

    @Override
    public void removeByEntity(EntityDTO entityDTO) {
        // A deleted type is dropped, while a deleted field causes its owning type to be rebuilt,
        // with no abstract check.
        if (Boolean.TRUE.equals(CommonUtils.isSame(entityDTO.getEntityTypeId(), EntityNameConstants.ENTITYTYPE))) {
            remove(entityDTO.getId());
        } else if (Boolean.TRUE.equals(CommonUtils.isSame(entityDTO.getEntityTypeId(), EntityNameConstants.ENTITYFIELD))) {
            refresh(entityDTO.getAsInteger("entityTypeId"));
        }
    }

    @Override
    public void invalidateAll() {
        // Unlike remove, this does not clear APIv2MetadataCache.
        cache.invalidateAll();
    }

    public Optional<EntityDescription> findEntityDescription(Integer workspaceId, String tableName) {
        try {
            // Any failure, including an unknown table name, becomes an empty Optional instead of
            // an exception.
            return Optional.ofNullable(get(workspaceId, tableName));
        } catch (Exception e) {
            return Optional.empty();
        }
    }
}
