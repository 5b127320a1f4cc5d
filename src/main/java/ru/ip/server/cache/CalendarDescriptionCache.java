/*
 * Keeps CalendarDescription objects in a process-wide Guava loading cache keyed by a calendar's
 * short name, building each one on first access through the loader. The single instance holds up
 * to 10000 entries, and each is dropped 30 seconds after it was written, so a description is
 * rebuilt at least that often even without explicit invalidation. The entity change hooks refresh
 * or drop an entry only when the changed entity is a calendar.
 */
package ru.ip.server.cache;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.calendar.CalendarDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.CommonUtils;

public class CalendarDescriptionCache implements EntityCacheInterface,StringKeyCacheInterface {
	private static final Log log = Log.getLogger(CalendarDescriptionCache.class.getName());
	private static final CalendarDescriptionCache instance = new CalendarDescriptionCache(10000L, 30L);
	LoadingCache<String, CalendarDescription> cache;
	/**
	 * The cache and put share this loader, so both build a description from the key alone in the
	 * same way.
	 */
	CacheLoader<String, CalendarDescription> loader = new CacheLoader<String, CalendarDescription>() {
		public CalendarDescription load(@Nonnull final String key) {
			return new CalendarDescription(key);
		}
	};

	public static CalendarDescriptionCache getInstance() {
		return instance;
	}

	private CalendarDescriptionCache(final Long maxSize, final Long expirationInterval) {
		this.cache = CacheBuilder.newBuilder().maximumSize(maxSize).expireAfterWrite(expirationInterval, TimeUnit.SECONDS).build(this.loader);
	}

	/**
	 * Guava wraps loader failures; they are logged with their cause and rethrown as a
	 * ServerException that carries only the message.
	 */
	public CalendarDescription get(final String key) {
		try {
			return this.cache.get(key);
		} catch (final Exception e) {
			log.error("Failed to load CalendarDescription with ID="+key+" from cache.",e);
			throw new ServerException("Failed to load CalendarDescription with ID="+key+" from cache.");
		}
	}

	/**
	 * Guava keeps serving the old value while it reloads, and it loads the key if it is absent.
	 */
	@Override
	public void refresh(final String shortName){
		this.cache.refresh(shortName);
	}
	
	/**
	 * Builds the value at once and overwrites any cached entry, which restarts that entry's
	 * 30-second expiry.
	 */
	@Override
	public void put(final String id){
		try {
			this.cache.put(id, this.loader.load(id));
		} catch (final Exception e) {
			throw new ServerException(e);
		}
	}	
	@Override
	public void remove(final String id){
		this.cache.invalidate(id);
	}	
	@Override
	public void refreshByEntity(final EntityDTO entityDTO){
		if(CommonUtils.isSame(entityDTO.getEntityTypeId(),EntityNameConstants.CALENDAR)){
			refresh(entityDTO.getAsString("shortName"));
		}		
	}	
	
	@Override
	public void removeByEntity(final EntityDTO entityDTO) {
		if(CommonUtils.isSame(entityDTO.getEntityTypeId(),EntityNameConstants.CALENDAR)){
			remove(entityDTO.getAsString("shortName"));
		}		
		
	}
	@Override
	public void invalidateAll() {
		this.cache.invalidateAll();
		
	}

}
