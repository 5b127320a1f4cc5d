/*
 * Builds a snapshot of a cluster node's state, either from this server's own singletons or by
 * fetching JSON from another node over HTTP. The local path reads app version, database connection
 * status, active user ids, license module map, uptime and server status afresh on each call. The
 * remote path turns any non-200 reply or any exception into an OFFLINE status with an empty user
 * set. Callers therefore always get a NodeStatus back rather than an error.
 */
package ru.ip.server.cluster.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;

import java.util.HashSet;

import ru.ip.server.ServerContext;
import ru.ip.server.ServerStatus;
import ru.ip.server.VersionInfo;
import ru.ip.server.cluster.model.NodeStatus;
import ru.ip.server.logging.Log;
import ru.ip.server.security.LicenseCache;
import ru.ip.server.security.SessionManager;
import ru.ip.server.utils.ExceptionUtils;

public class NodeStatusService extends NodeService {

    public static final String SERVICE_URI = "/status";

    private static final Log log = Log.getLogger(NodeStatusService.class.getName());

    private final NodeDBConnectionStatusService nodeDBConnectionStatusService = new NodeDBConnectionStatusService();

    public NodeStatus getLocalNodeStatus() {
        NodeStatus nodeStatus = new NodeStatus();
        nodeStatus.setAppVersion(VersionInfo.getFullVersion());
        nodeStatus.setDbConnectionStatus(nodeDBConnectionStatusService.getDatabaseConnectionStatus());
        nodeStatus.setActiveUserIds(SessionManager.getActiveUserIdsSet());
        nodeStatus.setModuleCount(LicenseCache.getInstance().asMap());
        nodeStatus.setUptime(ServerContext.getInstance().getUptimeSeconds());
        nodeStatus.setServerStatus(ServerContext.getInstance().getServerStatus());
        return nodeStatus;
    }

    /**
     * A new Jersey client is created on each call with 1000 ms connect and read timeouts, so an
     * unreachable node delays the caller by one to two seconds. Only status 200 is parsed with
     * Jackson. A malformed body throws inside the try and also yields OFFLINE.
     */
    public NodeStatus getRemoteNodeStatus(String endpointAddress) {
        final NodeStatus nodeStatus = new NodeStatus();
        try {
            final String requestUrl = "http://" + endpointAddress + "/json/cluster/local" + SERVICE_URI;
            final Client client = Client.create();
            client.setConnectTimeout(1000);
            client.setReadTimeout(1000);
            final WebResource webResource = client.resource(requestUrl);
            final ClientResponse response = webResource.type("application/json").get(ClientResponse.class);
            if (response.getStatus() == 200) {
                String json = response.getEntity(String.class);
                ObjectMapper objectMapper = new ObjectMapper();
                return objectMapper.readValue(json, NodeStatus.class);
            } else {
                log.warn("updateStatus: Failed to connect to " + endpointAddress + ". Status code: " + response.getStatus());
                nodeStatus.setServerStatus(ServerStatus.OFFLINE);
                // The empty set keeps the user-id field non-null in the fallback status; no other
                // fields are set here.
                nodeStatus.setActiveUserIds(new HashSet<>());
                return nodeStatus;
            }
        } catch (Exception e) {
            log.error("getRemoteStatus: Failed to update status for " + endpointAddress + ": " + ExceptionUtils.getCauseMessage(e), e);
            nodeStatus.setServerStatus(ServerStatus.OFFLINE);
            nodeStatus.setActiveUserIds(new HashSet<>());
            return nodeStatus;
        }
    }

}
