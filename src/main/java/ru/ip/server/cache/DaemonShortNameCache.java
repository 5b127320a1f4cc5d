/*
 * Resolves a daemon, given by workspace id and by either its daemon name or its short name, to its
 * short name. The answer is cached per "workspaceId;name" tag for up to 1000 entries with no
 * expiry. On a miss the loader splits the tag back into its parts and queries deamonInfo. Lookups,
 * removals and refreshes by parts build the tag the same way, while put and remove by string
 * expect a tag that is already built.
 */
package ru.ip.server.cache;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.Collections;

import javax.annotation.Nonnull;

import ru.ip.server.FieldNameConstants;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.QueryUtils;

public class DaemonShortNameCache {
	private static final DaemonShortNameCache instance = new DaemonShortNameCache(1000L);

	LoadingCache<String, String> cache;

	CacheLoader<String, String> loader = new CacheLoader<String, String>() {
		@Override
		public String load(@Nonnull final String keyTag) {
			EntityDTO entityDTO;
			final String[] keys = CacheUtils.getKeysByTag(keyTag);
			// Index 0 is the workspace id and index 1 the name, the same order get uses when it
			// builds the tag.
			final Integer workspaceId = CastUtils.getIntegerValue(keys[0]);
			final String daemonName = keys[1];
			entityDTO=QueryUtils.select(Collections.singletonList(FieldNameConstants.SHORT_NAME)).from("deamonInfo")
					.where("(deamonName=:_d_name or shortName=:_d_name) and workspaceId=:_ws_id ")
					.bind("_d_name", daemonName).bind("_ws_id", workspaceId).getRecord();
			return entityDTO.getShortName();
		}
	};

	public static DaemonShortNameCache getInstance() {
		return instance;
	}

	private DaemonShortNameCache(final Long maxSize) {
		this.cache = CacheBuilder.newBuilder().maximumSize(maxSize).build(this.loader);
	}

	public String get(final Integer workspaceId, final String daemonName) {
		// If either part is missing, null is returned and the cache is never touched.
		if ((workspaceId == null) || (daemonName == null)) {
			return null;
		}
		try {
			return this.cache.get(CommonUtils.toSystemCase(CacheUtils.getTagByKeys(workspaceId, daemonName)));
		} catch (final Exception e) {
			// Every failure is reported as an IllegalArgumentException that carries the original
			// cause.
			throw new IllegalArgumentException("ID not found for shortname='" + daemonName + "' in table " + workspaceId, e);
		}
	}

	public void remove(final Integer workspaceId, final String daemonName) {
		if ((workspaceId == null) || (daemonName == null)) {
			return;
		}
		this.cache.invalidate(CommonUtils.toSystemCase(CacheUtils.getTagByKeys(workspaceId, daemonName)));
	}

	public void put(final String id) {
		try {
			this.cache.put(id, this.loader.load(id));
		} catch (final Exception e) {
			throw new ServerException(e);
		}
	}

	/**
	 * Builds the tag exactly as get does, so the entry refreshed is the one get reads.
	 */
	public void refresh(final Integer workspaceId, final String daemonName) {
		this.cache.refresh(CommonUtils.toSystemCase(CacheUtils.getTagByKeys(workspaceId, daemonName)));
	}

	public void remove(final String id) {
		this.cache.invalidate(id);
	}

	public void invalidateAll() {
		this.cache.invalidateAll();
	}
}
