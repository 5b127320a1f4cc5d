/*
 * Maps a workspace id and a dashboard name or short name to the key of the matching dashboard type
 * record. Results are cached under a "workspaceId;name" tag for up to 10000 entries with no
 * expiry. The loader splits the tag, checks both parts, and queries dashboard types without regard
 * to case in the given workspace and in the system workspace. DashboardDescriptionCache uses it to
 * turn names into ids, and the class is visible only within its package.
 */
package ru.ip.server.cache;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ru.ip.server.Constants;
import ru.ip.server.EntityNameConstants;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.NotFoundException;
import ru.ip.server.exception.ServerException;
import ru.ip.server.localization.LocalizationService;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.QueryUtils;

class DashboardDescriptionIdCache implements EntityCacheInterface,StringKeyCacheInterface {
	private static final Log log = Log.getLogger(DashboardDescriptionIdCache.class.getName());
	private static final DashboardDescriptionIdCache instance = new DashboardDescriptionIdCache(10000L);
	LoadingCache<String, Integer> cache;
	/**
	 * Runtime exceptions thrown here reach get wrapped by Guava in UncheckedExecutionException.
	 */
	CacheLoader<String, Integer> loader = new CacheLoader<String, Integer>() {
		public Integer load(final String keyTag) {
			final String[] keys = CacheUtils.getKeysByTag(keyTag);
			// A null workspace id joins as an empty string, so getTagByKeys(null, "sales") gives
			// ";sales" before case normalization, whose first part is empty and triggers this
			// error.
			if(CommonUtils.isEmpty(keys[0])) {
				throw new ServerException("DashboardDescription with keysTag: '" + keyTag + "' not found. WorkspaceId is NULL.");
			}
			if(CommonUtils.isEmpty(keys[1])) {
				throw new ServerException("DashboardDescription with keysTag: '" + keyTag + "' not found. TableName is NULL.");
			}
			// DashboardTypes in the System Workspace can be fetched from any Workspace
			final List<Integer> allowedWsIds = Arrays.asList(Constants.SYSTEM_WORKSPACE_ID, CastUtils.getIntegerValue(keys[0]));
			// Both names are compared in lower case, so a caller may pass either the dashboardName
			// or the shortName, in any case.
			final EntityDTO dsDTO = QueryUtils.select().from(EntityNameConstants.DASHBOARDTYPE)
			.where("(lower(dashboardName)=lower(:dsname) or lower(shortName)=lower(:dsname)) and workspaceId in (:wsids)")
			.bind("dsname", keys[1]).bind("wsids", allowedWsIds).getRecord();
			// When no record matches, the not-found message is localized with the name that was
			// requested.
			if(dsDTO == null) {
				throw new NotFoundException(LocalizationService.getInstance().getLocalizedSystemMessage("Dashboard.notFound", keys[1]));
			}
			return dsDTO.getKeyValue();
		}
	};
	public static DashboardDescriptionIdCache getInstance() {
		return instance;
	}
	private DashboardDescriptionIdCache(final Long maxSize, final Long expirationInterval) {
		this.cache = CacheBuilder.newBuilder().maximumSize(maxSize).expireAfterWrite(expirationInterval, TimeUnit.SECONDS).build(this.loader);
	}
	private DashboardDescriptionIdCache(final Long maxSize) {
		this.cache = CacheBuilder.newBuilder().maximumSize(maxSize).build(this.loader);
	}
	/**
	 * The name is case-normalized before joining, so callers whose names differ only in case share
	 * one entry. Any failure is logged with the tag and rethrown through
	 * ServerException.wrap2ServerException.
	 */
	public Integer get(final Integer workspaceId, final String dashboardName) {
		final String key=CacheUtils.getTagByKeys(workspaceId, CommonUtils.toSystemCase(dashboardName));
		try {
			return this.cache.get(key);
		} catch (final Exception e) {
			log.error("Failed to load DashboardDescriptionIdCache with ID="+key+" from cache.",e);
			throw ServerException.wrap2ServerException(e);
		}
	}
	public void refresh(final Integer workspaceId, final String dashboardName){
		this.cache.refresh(CacheUtils.getTagByKeys(workspaceId, CommonUtils.toSystemCase(dashboardName)));
	}
	public void remove(final Integer tableId){
		this.cache.invalidate(tableId);
	}
	@Override
	public void put(final String id){
		try {
			this.cache.put(id, this.loader.load(id));
		} catch (final Exception e) {
			throw new ServerException(e);
		}
	}
	@Override
	public void refresh(final String id){
		this.cache.refresh(id);
	}
	@Override
	public void remove(final String id){
		this.cache.invalidate(id);
	}
	/**
	 * No entity-type check is made here; the tag is built from the DTO's workspaceId and
	 * dashboardName fields.
	 */
	@Override
	public void refreshByEntity(final EntityDTO entityDTO){
		refresh(entityDTO.getAsInteger("workspaceId"),
				entityDTO.getAsString("dashboardName"));
		
	}	
	
	/**
	 * Builds the same form of tag as get, so the entry removed is the one get would read for that
	 * workspace and name.
	 */
	@Override
	public void removeByEntity(final EntityDTO entityDTO){
		remove(CacheUtils.getTagByKeys(entityDTO.getAsInteger("workspaceId"),
				CommonUtils.toSystemCase(entityDTO.getAsString("dashboardName"))));
		
	}
	@Override
	public void invalidateAll() {
		this.cache.invalidateAll();
		
	}
}
