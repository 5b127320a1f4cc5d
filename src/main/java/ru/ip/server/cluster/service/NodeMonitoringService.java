/*
 * Builds a monitoring snapshot (NodeState) for each cluster node and collects them in a map keyed
 * by endpoint address. For the local node, the snapshot is assembled in-process from the status,
 * telemetry, storage and config services plus the session and external-process managers. For any
 * other node, it is fetched as JSON from that node's /monitoring path under the local cluster URI
 * and bound back into NodeState. Any remote failure yields a NodeState whose only field set is
 * OFFLINE status.
 */
package ru.ip.server.cluster.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;

import java.util.HashMap;
import java.util.Map;

import ru.ip.server.ServerContext;
import ru.ip.server.ServerStatus;
import ru.ip.server.SystemProperties;
import ru.ip.server.cluster.ClusterNode;
import ru.ip.server.cluster.model.NodeState;
import ru.ip.server.cluster.model.NodeStatus;
import ru.ip.server.cluster.model.NodeTelemetry;
import ru.ip.server.external.ExternalAppManager;
import ru.ip.server.logging.Log;
import ru.ip.server.security.SessionManager;
import ru.ip.server.utils.ExceptionUtils;

/**
 * Сервис для мониторинга состояния узлов кластера
 */
public class NodeMonitoringService {

    private static final Log log = Log.getLogger(NodeMonitoringService.class.getName());

    private final NodeStatusService nodeStatusService = new NodeStatusService();
    private final NodeTelemetryService nodeTelemetryService = new NodeTelemetryService();
    private final NodeStorageService nodeStorageService = new NodeStorageService();
    private final NodeConfigService nodeConfigService = new NodeConfigService();

    /**
     * Для локального сервера вернуть параметры мониторинга
     * @return параметры мониторинга локального сервера
     */
    public NodeState getLocalNodeState(){
        NodeState nodeState = new NodeState();
        nodeState.setNodeAddress(SystemProperties.getInstance().getClusterNodeLocalAddress());

        // Uptime, status, version and DB connection state all come from a single NodeStatus call.
        NodeStatus nodeStatus = nodeStatusService.getLocalNodeStatus();
        nodeState.setUpTime(nodeStatus.getUptime());
        nodeState.setStatus(nodeStatus.getServerStatus());
        nodeState.setVersion(nodeStatus.getAppVersion());
        nodeState.setConnectCount(SessionManager.getActiveSessionCount());
        nodeState.setDbConnectionState(nodeStatus.getDbConnectionStatus());

        NodeTelemetry nodeTelemetry = nodeTelemetryService.getLocalNodeTelemetry();
        nodeState.setRamTotal(nodeTelemetry.getRamTotal());
        nodeState.setRamAvailable(nodeTelemetry.getRamAvailable());

        nodeState.setStorageTestFileContents(nodeStorageService.getLocalTestFileContents());
        nodeState.setRunningExternalProcesses(ExternalAppManager.getInstance().getRunningTaskIds());
        // Config params are the simplified map of local system properties, as returned by
        // NodeConfigService.
        nodeState.setConfigParams(nodeConfigService.getLocalConfig());
        return nodeState;
    }

    /**
     * Получить состояние параметров мониторинга удаленного сервера с endpointAddress
     * @param endpointAddress endpoint адрес удаленного сервера
     * @return состояние параметров мониторинга удаленного сервера с endpointAddress
     */
    public NodeState getRemoteNodeState(String endpointAddress) {
        // Created before the try so both failure paths can return it with only the status filled
        // in.
        NodeState nodeState = new NodeState();
        try {
            String requestUrl = "http://" + endpointAddress + NodeService.CLUSTER_NODE_LOCAL_URI + "/monitoring";
            // Each call uses a new Jersey client with connect and read timeouts of
            // CONNECTION_TIMEOUT. Because nodes are queried sequentially, this bounds how long one
            // unresponsive node delays the whole cluster loop.
            Client client = Client.create();
            client.setConnectTimeout(NodeService.CONNECTION_TIMEOUT);
            client.setReadTimeout(NodeService.CONNECTION_TIMEOUT);
            WebResource webResource = client.resource(requestUrl);
            ClientResponse response = webResource.type("application/json").get(ClientResponse.class);
            // Only exactly 200 counts as success here, whereas the other node services accept
            // anything up to 299. For example, a 204 reply is reported as OFFLINE.
            if (response.getStatus() != 200) {
                log.warn("updateStatus: Failed to connect to " + endpointAddress + ". Status code: " + response.getStatus());
                nodeState.setStatus(ServerStatus.OFFLINE);
                return nodeState;
            }
            String json = response.getEntity(String.class);

            // The body must bind to NodeState. With Jackson's defaults, an unknown property or
            // malformed JSON throws, lands in the catch and yields OFFLINE.
            ObjectMapper objectMapper = new ObjectMapper();
            return objectMapper.readValue(json, NodeState.class);
        } catch (Exception e){
            // Timeouts, refused connections and parse errors are all turned into OFFLINE rather
            // than thrown, so one bad node does not abort getClusterMonitoring.
            log.error("getRemoteStatus: Failed to update status for " + endpointAddress + ": " + ExceptionUtils.getCauseMessage(e), e);
            nodeState.setStatus(ServerStatus.OFFLINE);
            return nodeState;
        }
    }

    /**
     * Для всех узлов кластера вернуть параметры мониторинга
     * @return параметры мониторинга всех узлов кластера
     */
    public Map<String, NodeState> getClusterMonitoring(){
        // Written before any node is queried. The name is the local address plus "_" and the
        // current milliseconds, so calls made in different milliseconds produce different file
        // names.
        nodeStorageService.createTestFile(SystemProperties.getInstance().getClusterNodeLocalAddress() + "_" + System.currentTimeMillis());
        Map<String, NodeState> clusterNodeStates = new HashMap<>();
        for(ClusterNode clusterNode : ServerContext.getInstance().getClusterNodes()){
            // The local node is read in-process without HTTP. Nodes sharing an endpoint address
            // overwrite each other's entry.
            if(clusterNode.isLocalServer())
                clusterNodeStates.put(clusterNode.getEndpointAddress(), getLocalNodeState());
            else
                clusterNodeStates.put(clusterNode.getEndpointAddress(), getRemoteNodeState(clusterNode.getEndpointAddress()));
        }
        return clusterNodeStates;
    }
}
