/*
 * Keeps a process-wide cache from node endpoint address to NodeStatus, filled on demand by
 * NodeStatusService.getRemoteNodeStatus. Entries expire 10 seconds after they are written, so each
 * node's status is fetched again at most that often unless it is refreshed or removed explicitly.
 * ClusterNode reads this cache before each remote call.
 */
package ru.ip.server.cluster;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.util.concurrent.UncheckedExecutionException;

import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import ru.ip.server.ServerContext;
import ru.ip.server.cluster.model.NodeStatus;
import ru.ip.server.cluster.service.NodeStatusService;
import ru.ip.server.exception.ServerException;
import ru.ip.server.logging.Log;

/**
 * Хранилище кэша статусов нод кластера
 */
public class ClusterStatusCache {

	private static final Log log = Log.getLogger(ClusterStatusCache.class);
	/**
	 * Holds up to 1000 entries, each expiring 10 seconds after it is written.
	 */
	private static final ClusterStatusCache instance = new ClusterStatusCache(1000L, 10L);
	NodeStatusService nodeStatusService = new NodeStatusService();

	LoadingCache<String, NodeStatus> cache;

	/**
	 * Instance field initializers run before the constructor body, so loader is already set when
	 * build(loader) uses it.
	 */
	CacheLoader<String, NodeStatus> loader = new CacheLoader<String, NodeStatus>() {
		@Override
		public NodeStatus load(String nodeAddress) {
			return ClusterStatusCache.this.nodeStatusService.getRemoteNodeStatus(nodeAddress);
		}
	};

	/**
	 * Получить кэш
	 */
	public static ClusterStatusCache getInstance() {
		return instance;
	}

	/**
	 * @param maxSize  maximum size of cache
	 * @param expirationTimeout time to expire object in seconds
	 */
	private ClusterStatusCache(Long maxSize, Long expirationTimeout) {
		cache = CacheBuilder.newBuilder()
				.maximumSize(maxSize)
				.expireAfterWrite(expirationTimeout, TimeUnit.SECONDS)
				.build(loader);
	}


	public NodeStatus get(String nodeAddress) {
		try {
			// A missing or expired key blocks here while the loader fetches the remote status, and
			// load failures become ServerException.
			return cache.get(nodeAddress);
		} catch (ExecutionException | UncheckedExecutionException e) {
			log.error("Failed to get ClusterStatusCache for " + nodeAddress, e);
			throw new ServerException("Failed to get ClusterStatusCache for " + nodeAddress);
		}
	}

	/**
	 * Обновить статус
	 * 
	 * @param token токен
	 */
	public void refresh(String token) {
		// Reloads the entry for this key through the loader; the keys are the endpoint addresses
		// that get uses.
		cache.refresh(token);
	}

	/**
	 * Удалить токен из кэша
	 * 
	 * @param token токен
	 */
	public void remove(String token) {
		cache.invalidate(token);
	}


    /**
     * Получить размер кэша
     */
	public int getSize() {
        // toIntExact cannot overflow here because the size is bounded by the 1000-entry maximum.
        return Math.toIntExact(cache.size());
	}

    /**
     * Получить весь кэш
     */
	public Map<String, NodeStatus> getAsMap() {
		// A live view of the current entries; reading it triggers no loads.
		return cache.asMap();
	}

	public void updateStatus () {
		// Loads status only for nodes whose entries are missing or expired. A load failure for one
		// node throws and stops the loop for the nodes after it.
		ServerContext.getInstance().getClusterNodes().forEach(clusterNode -> {
			ClusterStatusCache.this.get(clusterNode.getEndpointAddress());
		});
	}

}
