/*
 * Keeps AccessGroup objects in a shared Guava loading cache keyed by group ID, building each one
 * on its first get and holding at most 10000 entries, each for 300 seconds after it was written.
 * The entity hooks map a changed access group row, or a row linking a user to a group, to the
 * group ID and then reload or drop that entry.
 */
package ru.ip.server.cache;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.access.AccessGroup;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.CommonUtils;

public class AccessGroupCache implements EntityCacheInterface, IntegerKeyCacheInterface {

	private static final Log log = Log.getLogger(AccessGroupCache.class.getName());
	
	/**
	 * Single shared instance: 10000 is the entry limit and 300 the expiry in seconds, so a cached
	 * group is rebuilt on the first get made more than five minutes after its last load or put.
	 */
	private static final AccessGroupCache instance = new AccessGroupCache(10000L, 300L);

	public static AccessGroupCache getInstance() {
		return instance;
	}

	LoadingCache<Integer, AccessGroup> cache;

	/**
	 * Loading just constructs an AccessGroup from the ID; get, refresh and put all end up here.
	 */
	CacheLoader<Integer, AccessGroup> loader = new CacheLoader<Integer, AccessGroup>() {
		@Override
		public AccessGroup load(@Nonnull Integer key) {
			return new AccessGroup(key);
		}
	};

	private AccessGroupCache(Long maxSize, Long expirationInterval) {
		cache = CacheBuilder.newBuilder()
				.maximumSize(maxSize)
				.expireAfterWrite(expirationInterval, TimeUnit.SECONDS)
				.build(loader);
	}

	public AccessGroup get(Integer key) {
		try {
			// Loader failures reach this point wrapped by Guava and are rethrown as the unchecked
			// ServerException, so callers need no checked exception handling.
			return cache.get(key);
		} catch (Exception e) {
			log.error("Failed to load AccessGroup with ID=" + key + " from cache.");
			throw new ServerException("Failed to load AccessGroup with ID=" + key + " from cache.");
		}
	}
	
	@Override
	public void refresh(Integer accessGroupId) {
		cache.refresh(accessGroupId);
	}

	@Override
	public void remove(Integer accessGroupId) {
		cache.invalidate(accessGroupId);
	}
	
    @Override
    public void put(Integer id) {
        try {
            cache.put(id, loader.load(id));
        } catch (Exception e) {
            throw new ServerException(e);
        }
    }

	@Override
	public void refreshByEntity(EntityDTO entityDTO) {
		Integer entityTypeId = entityDTO.getEntityTypeId();
		if (CommonUtils.isSame(entityTypeId, EntityNameConstants.ACCESSGROUP)) {
			refresh(entityDTO.getKeyValue());
		} else if (CommonUtils.isSame(entityTypeId, EntityNameConstants.ACCESSGROUPUSER)) {
			// A change to a group membership row reloads the group it points to through its
			// accessgroupid field, not the row's own key.
			refresh(entityDTO.getAsInteger("accessgroupid"));
		}
	}

	@Override
	public void removeByEntity(EntityDTO entityDTO) {
		Integer entityTypeId = entityDTO.getEntityTypeId();
		if (CommonUtils.isSame(entityTypeId, EntityNameConstants.ACCESSGROUP)) {
			remove(entityDTO.getKeyValue());
		} else if (CommonUtils.isSame(entityTypeId, EntityNameConstants.ACCESSGROUPUSER)) {
			remove(entityDTO.getAsInteger("accessgroupid"));
		}
	}

	@Override
	public void invalidateAll() {
		cache.invalidateAll();
	}
}
