/*
 * Caches, per workspace id, the list of classes loaded from that workspace's class library,
 * computed on a miss by ClassLibraryUtils. No expiry is set, so a list stays until it is removed,
 * refreshed, invalidated or evicted past 10000 workspaces. Callers may also look up by workspace
 * short name, which CacheManager first resolves to an id.
 */
package ru.ip.server.cache;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.net.MalformedURLException;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;

import ru.ip.server.Constants;
import ru.ip.server.classlibrary.ClassLibraryUtils;
import ru.ip.server.exception.ServerException;
import ru.ip.server.logging.Log;

public class ClassLibraryWorkspaceIdToListOfClassesCache implements IntegerKeyCacheInterface {
	private static final Log log = Log.getLogger(ClassLibraryWorkspaceIdToListOfClassesCache.class.getName());

	private static final ClassLibraryWorkspaceIdToListOfClassesCache instance = new ClassLibraryWorkspaceIdToListOfClassesCache(10000L);

	LoadingCache<Integer, List<Class<?>>> cache;

	final CacheLoader<Integer, List<Class<?>>> loader = new CacheLoader<Integer, List<Class<?>>>() {
		@Override
		public List<Class<?>> load(@Nullable final Integer id) throws MalformedURLException, ClassNotFoundException {
			return ClassLibraryUtils.getWorkspaceClassLibraryClassesMapById(Objects.nonNull(id) ? id : Constants.SYSTEM_WORKSPACE_ID);
		}
	};

	public static ClassLibraryWorkspaceIdToListOfClassesCache getInstance() {
		return instance;
	}

	private ClassLibraryWorkspaceIdToListOfClassesCache(final long maxSize) {
		this.cache = CacheBuilder.newBuilder().maximumSize(maxSize).build(this.loader);
	}

	/**
	 * Any load failure is logged with its cause and rethrown as a ServerException that names the
	 * workspace.
	 */
	public List<Class<?>> get(final Integer workspaceId) {
		try {
			return this.cache.get(workspaceId);
		} catch (final Exception e) {
			log.error("Failed to load Classes of ClassLibrary in workspace with ID=" + workspaceId + " from cache.", e);
			throw new ServerException("Failed to load Classes of ClassLibrary in workspace with ID=" + workspaceId + " from cache.");
		}
	}

	public List<Class<?>> get(final String workspaceSN) {
		return get(CacheManager.getInstance().getWorkspace(workspaceSN).getWorkspaceId());
	}

	@Override
	public void put(final Integer id) {
		try {
			this.cache.put(id, this.loader.load(id));
		} catch (final Exception e) {
			throw new ServerException(e);
		}
	}

	@Override
	public void refresh(final Integer id) {
		this.cache.refresh(id);
	}

	@Override
	public void remove(final Integer id) {
		this.cache.invalidate(id);
	}

	@Override
	public void invalidateAll() {
		this.cache.invalidateAll();
	}
}
