/*
 * Gathers telemetry from cluster nodes over HTTP at /json/cluster/local/telemetry and returns it
 * keyed by endpoint address. Each remote call yields either a NodeTelemetry parsed from JSON or
 * the offline telemetry from NodeTelemetry.getOfflineTelemetry. The offline value is used on any
 * status above 299 and on any exception, so the cluster map gets an entry for every node.
 */
package ru.ip.server.cluster.service;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.fluent.Request;
import org.apache.http.client.fluent.Response;
import org.apache.http.util.EntityUtils;

import ru.ip.server.ServerContext;
import ru.ip.server.cluster.ClusterNode;
import ru.ip.server.cluster.model.NodeTelemetry;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.ExceptionUtils;
import ru.ip.server.utils.JSONUtils;

public class NodeTelemetryService extends NodeService {

    public static final String SERVICE_URI = "/telemetry";

    private static final Log log = Log.getLogger(NodeTelemetryService.class.getName());


    public NodeTelemetry getLocalNodeTelemetry() {
        final NodeTelemetry result = new NodeTelemetry();

        return result;

    }

    /**
     * Timeouts match the storage check: the inherited CONNECTION_TIMEOUT for connecting and
     * ClusterNode.READ_TIMEOUT for reads. JSON parsing errors are caught by the same handler and
     * also produce offline telemetry.
     */
    public NodeTelemetry getRemoteNodeTelemetry(ClusterNode clusterNode) {
        try {
            final String requestUrl = "http://" + clusterNode.getEndpointAddress() + "/json/cluster/local" + SERVICE_URI;
            final Request request = Request.Get(requestUrl)
                    .addHeader("Content-Type", "application/json")
                    .connectTimeout(CONNECTION_TIMEOUT)
                    .socketTimeout(ClusterNode.READ_TIMEOUT);
            final Response response = request.execute();
            final HttpResponse returnResponse = response.returnResponse();
            if (returnResponse.getStatusLine().getStatusCode() > 299) {
                log.error(String.format("%s: Failed to connect to %s. Status code: %s", SERVICE_URI, clusterNode.getEndpointAddress(), returnResponse.getStatusLine().getStatusCode()));
                return NodeTelemetry.getOfflineTelemetry();
            }
            // json2ClassInstance is given the target class, and its result is cast back to
            // NodeTelemetry.
            return (NodeTelemetry) JSONUtils.json2ClassInstance(EntityUtils.toString(returnResponse.getEntity()), NodeTelemetry.class);
        } catch (Exception e) {
            log.error("getConfig: Failed to connect to " + clusterNode.getEndpointAddress() + ": " + ExceptionUtils.getCauseMessage(e));
            return NodeTelemetry.getOfflineTelemetry();
        }
    }

    public Map<String, NodeTelemetry> getClusterTelemetry() {
        Map<String, NodeTelemetry> nodeTelemetryMap = new HashMap<>();
        // Every node, including the local server, is queried through getRemoteNodeTelemetry.
        // Unlike the storage check, there is no isLocalServer branch.
        for (ClusterNode clusterNode : ServerContext.getInstance().getClusterNodes()) {
            nodeTelemetryMap.put(clusterNode.getEndpointAddress(), getRemoteNodeTelemetry(clusterNode));
        }
        return nodeTelemetryMap;

    }

}
