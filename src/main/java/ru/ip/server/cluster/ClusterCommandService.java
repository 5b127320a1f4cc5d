/*
 * Runs cluster-wide maintenance on every node known to the server context and gathers each node's
 * result in a map keyed by its endpoint address.
 */
package ru.ip.server.cluster;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.ip.server.ServerContext;
import ru.ip.server.utils.ContextUtils;

/**
 * Сервис управления Application Server в локальном режиме и в составе кластера
 */
public class ClusterCommandService {

	private ClusterCommandService() {
	}
	
	public static Boolean isClusterSyncEnabled () {
		// Sync stays on unless the environment flag __skipClusterCacheSync reads true; the default
		// false keeps it enabled.
		return !ContextUtils.getBooleanEnvVar("__skipClusterCacheSync",false);
	}
	
	public static Map<String, Boolean> resetCache() {
		Map<String, Boolean> cacheResetStatus = new HashMap<>();
		ServerContext.getInstance().getClusterNodes().forEach(node -> {
			// Each node decides for itself whether to act locally or over HTTP, and nodes that are
			// not ONLINE report false.
			cacheResetStatus.put(node.getEndpointAddress(), node.resetCache());
		});
		return cacheResetStatus;
	}
	
	public static Map<String, Map<Integer, List<String>>> compileClassLibrary() {
		Map<String, Map<Integer, List<String>>> result = new HashMap<>();
		ServerContext.getInstance().getClusterNodes().forEach(node -> {
			result.put(node.getEndpointAddress(), node.compileClassLibrary());
		});
		return result;
	}
	
}
