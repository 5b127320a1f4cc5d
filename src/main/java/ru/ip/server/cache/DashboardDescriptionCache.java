/*
 * Caches DashboardDescription objects by dashboard type id in a process-wide Guava cache of up to
 * 10000 entries with no time-based expiry, building each one on a miss. A lookup by workspace and
 * dashboard name first asks DashboardDescriptionIdCache to turn the name into an id and then reads
 * this cache, so the two caches together serve name-based requests. The change hooks react to
 * dashboard type records and to rows of the DASHBOARDFIELD table, both keyed by their
 * dashboardTypeId field, so editing one field reloads the whole description.
 */
package ru.ip.server.cache;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.util.concurrent.UncheckedExecutionException;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.LocalizedNotFoundException;
import ru.ip.server.exception.NotFoundException;
import ru.ip.server.logging.Log;
import ru.ip.server.report.DashboardDescription;
import ru.ip.server.utils.CommonUtils;

public class DashboardDescriptionCache implements EntityCacheInterface,IntegerKeyCacheInterface {
	private static final Log log = Log.getLogger(DashboardDescriptionCache.class.getName());
	private static final DashboardDescriptionCache instance = new DashboardDescriptionCache(10000L);
	LoadingCache<Integer, DashboardDescription> cache;
	CacheLoader<Integer, DashboardDescription> loader = new CacheLoader<Integer, DashboardDescription>() {
		public DashboardDescription load(final Integer key) throws Exception {
			return new DashboardDescription(key);
		}
	};

	public static DashboardDescriptionCache getInstance() {
		return instance;
	}
	private DashboardDescriptionCache(final Long maxSize, final Long expirationInterval) {
		this.cache = CacheBuilder.newBuilder().maximumSize(maxSize).expireAfterWrite(expirationInterval, TimeUnit.SECONDS).build(this.loader);
	}
	private DashboardDescriptionCache(final Long maxSize) {
		this.cache = CacheBuilder.newBuilder().maximumSize(maxSize).build(this.loader);
	}
	/**
	 * Every failure, whatever its cause, is logged and reported as a localized not-found error for
	 * the id.
	 */
	public DashboardDescription get(final Integer key) {
		try {
			return this.cache.get(key);
		} catch (final Exception e) {
			log.error("Failed to load DashboardDescription with ID="+key+" from cache.",e);
			throw new LocalizedNotFoundException("Dashboard.notFound", key);
		}
	}

	/**
	 * Only ExecutionException and UncheckedExecutionException, which Guava uses to wrap loader
	 * failures, become a NotFoundException; any other exception propagates as it was thrown.
	 */
	public DashboardDescription get(final Integer workspaceId, final String dashboardName) {
		try {
			final Integer entityTypeId = DashboardDescriptionIdCache.getInstance().get(workspaceId, dashboardName);
			return this.cache.get(entityTypeId);
		} catch (ExecutionException | UncheckedExecutionException e) {
			throw new NotFoundException("DashboardDescription with workspaceId="+workspaceId+" and dashboardName="+dashboardName+" not found");
		}
	}

	/**
	 * Stores a description the caller has already built, without using the loader.
	 */
	public void put(final Integer entityTypeId, final DashboardDescription entityDescription) {
		this.cache.put(entityTypeId, entityDescription);
	}
	@Override
	public void put(final Integer entityTypeId){
		final DashboardDescription eDesc = new DashboardDescription(entityTypeId);
		this.cache.put(entityTypeId, eDesc);
	}
	@Override

	public void refresh(final Integer entityTypeId){
		this.cache.refresh(entityTypeId);
	}

	@Override
	public void remove(final Integer entityTypeId){
		this.cache.invalidate(entityTypeId);
	}
	/**
	 * Runs Guava's pending eviction and expiry maintenance now instead of waiting for later cache
	 * activity.
	 */
	public void cleanUp(){
		this.cache.cleanUp();
	}
	
	@Override
	public void refreshByEntity(final EntityDTO entityDTO){
		final Integer entityTypeId=entityDTO.getEntityTypeId();
		if(CommonUtils.isSame(entityTypeId,EntityNameConstants.DASHBOARDTYPE) || "DASHBOARDFIELD".equalsIgnoreCase(entityDTO.getTableName())){
			refresh(entityDTO.getAsInteger("dashboardTypeId"));
		}
		
	}	
	
	@Override
	public void removeByEntity(final EntityDTO entityDTO){
		final Integer entityTypeId=entityDTO.getEntityTypeId();
		if(CommonUtils.isSame(entityTypeId,EntityNameConstants.DASHBOARDTYPE) || "DASHBOARDFIELD".equalsIgnoreCase(entityDTO.getTableName())){
			remove(entityDTO.getAsInteger("dashboardTypeId"));
		}
		
	}
	@Override
	public void invalidateAll() {
		this.cache.invalidateAll();
		
	}
}
