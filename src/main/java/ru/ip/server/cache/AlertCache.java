/*
 * Holds Alert objects in a shared Guava loading cache keyed by alert ID, building each one on its
 * first lookup and capping the cache at 1000 entries. With no expiry set, an alert stays cached
 * until size eviction, invalidation or a refresh, which changes to alert rows trigger through the
 * entity hooks.
 */
package ru.ip.server.cache;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import javax.annotation.Nonnull;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.alert.Alert;
import ru.ip.server.utils.CommonUtils;

public class AlertCache implements EntityCacheInterface, IntegerKeyCacheInterface {

	private static final Log log = Log.getLogger(AlertCache.class);
	
	private static final AlertCache instance = new AlertCache(1000L);

	public static AlertCache getInstance() {
		return instance;
	}

	LoadingCache<Integer, Alert> cache;

	CacheLoader<Integer, Alert> loader = new CacheLoader<Integer, Alert>() {
		@Override
		public Alert load(@Nonnull Integer key) {
			return new Alert(key);
		}
	};

	private AlertCache(Long maxSize) {
		cache = CacheBuilder.newBuilder()
				.maximumSize(maxSize)
				.build(loader);
	}

	public Alert get(Integer key) {
		try {
			return cache.get(key);
		} catch (Exception e) {
			log.error("Failed to load Alert with ID=" + key + " from cache.", e);
			throw new ServerException("Failed to load Alert with ID=" + key + " from cache.");
		}
	}

	/**
	 * Resolves the short name to a numeric ID through CacheManager under the entity type alert,
	 * then uses the ID lookup, so a failed load still ends in ServerException.
	 */
	public Alert get(String shortName) {
		return get(CacheManager.getInstance().getEntityIdByShortName("alert", shortName));
	}

	@Override
	public void refresh(Integer recordId) {
		cache.refresh(recordId);
	}

	@Override
	public void remove(Integer recordId) {
		cache.invalidate(recordId);
	}

	@Override
	public void put(Integer id) {
		try {
			// Builds a fresh Alert synchronously and replaces any entry cached under the same ID.
			cache.put(id, loader.load(id));
		} catch (Exception e) {
			throw new ServerException(e);
		}
	}

	@Override
	public void refreshByEntity(EntityDTO entityDTO) {
		// Only alert rows matter here; any other entity type leaves the cache untouched.
		if (CommonUtils.isSame(entityDTO.getEntityTypeId(), EntityNameConstants.ALERT)) {
			refresh(entityDTO.getKeyValue());
		}
	}

	@Override
	public void removeByEntity(EntityDTO entityDTO) {
		if (CommonUtils.isSame(entityDTO.getEntityTypeId(), EntityNameConstants.ALERT)) {
			remove(entityDTO.getKeyValue());
		}
	}

	@Override
	public void invalidateAll() {
		cache.invalidateAll();
	}
}
