/*
 * Holds CalendarEventMapping objects per entity type id in a process-wide Guava cache with no
 * time-based expiry. An entry leaves only when it is evicted past 10000 entries, removed or
 * invalidated. A miss is filled by building a mapping from the id. Besides keyed lookups, the
 * class offers a reverse search by calendar id over whatever is currently cached. The change hooks
 * react only to calendar-event-mapping records and use their entityTypeId field as the key.
 */
package ru.ip.server.cache;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.calendar.CalendarEventMapping;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.CommonUtils;

public class CalendarEventMappingCache implements EntityCacheInterface,IntegerKeyCacheInterface {
	private static final Log log = Log.getLogger(CalendarEventMappingCache.class.getName());
	private static final CalendarEventMappingCache instance = new CalendarEventMappingCache(10000L);
	LoadingCache<Integer, CalendarEventMapping> cache;
	CacheLoader<Integer, CalendarEventMapping> loader = new CacheLoader<Integer, CalendarEventMapping>() {
		public CalendarEventMapping load(@Nonnull final Integer key) {
			return new CalendarEventMapping(key);
		}
	};

	public static CalendarEventMappingCache getInstance() {
		return instance;
	}

	private CalendarEventMappingCache(final Long maxSize) {
		this.cache = CacheBuilder.newBuilder().maximumSize(maxSize).build(this.loader);
	}

	public CalendarEventMapping get(final Integer key) {
		try {
			return this.cache.get(key);
		} catch (final Exception e) {
			log.error("Failed to load CalendarEventMapping with ID=" + key + " from cache.", e);
			throw new ServerException("Failed to load CalendarEventMapping with ID=" + key + " from cache.");
		}
	}

	/**
	 * Stores a mapping the caller has already built, as it is, without going through the loader.
	 */
	public void put(final Integer entityTypeId, final CalendarEventMapping cacheItem) {
		this.cache.put(entityTypeId, cacheItem);
	}

	@Override
	public void put(final Integer entityTypeId) {
		final CalendarEventMapping cItem = new CalendarEventMapping(entityTypeId);
		this.cache.put(entityTypeId, cItem);
	}

	@Override
	public void refresh(final Integer entityTypeId) {
		log.warn("refresh CalendarEventMappingCache for "+entityTypeId);
		this.cache.refresh(entityTypeId);
	}
	
	/**
	 * Reads the asMap view, which never triggers loading, so a mapping that is not yet loaded or
	 * was already evicted is not found. With nothing cached the result is an empty list, and
	 * iteration is only weakly consistent with concurrent updates.
	 */
	public List<CalendarEventMapping> getCalendarEventMappingByCalendarId(final Integer calendarId) {
		final List<CalendarEventMapping> mappingList = new ArrayList<>();

		final Map<Integer, CalendarEventMapping> cacheMap = this.cache.asMap();
		for(final Map.Entry<Integer, CalendarEventMapping> edMap:cacheMap.entrySet()){
			final CalendarEventMapping eventMapping = edMap.getValue();
			if(CommonUtils.isSame(calendarId, eventMapping.getCalendarId())){
				mappingList.add(eventMapping);
			}
		}
		return mappingList;
	}

	@Override
	public void remove(final Integer id){
		this.cache.invalidate(id);
	}	
	/**
	 * The DTO's own entity type id only decides whether the hook applies; the cache key is the
	 * record's entityTypeId field.
	 */
	@Override
	public void refreshByEntity(final EntityDTO entityDTO){
		if(CommonUtils.isSame(entityDTO.getEntityTypeId(),EntityNameConstants.CALENDAREVENTMAPPING)){
			refresh(entityDTO.getAsInteger("entityTypeId"));
		}		
	}	

	@Override
	public void removeByEntity(final EntityDTO entityDTO) {
		if(CommonUtils.isSame(entityDTO.getEntityTypeId(),EntityNameConstants.CALENDAREVENTMAPPING)){
			remove(entityDTO.getAsInteger("entityTypeId"));
		}		
		
	}
	@Override
	public void invalidateAll() {
		this.cache.invalidateAll();
		
	}

}
