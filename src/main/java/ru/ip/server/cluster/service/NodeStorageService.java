/*
 * Checks that each cluster node can reach storage by writing and reading a test file. The local
 * node uses a StorageConnection rooted at the attachment path of the system workspace. Other nodes
 * are queried over HTTP at /json/cluster/local/storage/test. getClusterTestFileContents walks the
 * cluster node list and collects every node's answer under its endpoint address.
 */
package ru.ip.server.cluster.service;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.fluent.Request;
import org.apache.http.client.fluent.Response;
import org.apache.http.util.EntityUtils;

import ru.ip.server.Constants;
import ru.ip.server.ServerContext;
import ru.ip.server.SystemProperties;
import ru.ip.server.cluster.ClusterNode;
import ru.ip.server.logging.Log;
import ru.ip.server.support.monitoring.StorageConnection;
import ru.ip.server.utils.ExceptionUtils;

public class NodeStorageService extends NodeService{

    private static final Log log = Log.getLogger(NodeStorageService.class);

    /**
     * Created once per service instance, so the attachment path is resolved at construction, not
     * per call.
     */
    private final StorageConnection storageConnection = new StorageConnection(SystemProperties.getAttachmentPath(Constants.SYSTEM_WORKSPACE_ID));

    /**
     * The IOException is rethrown unchecked, with the original kept as the cause, so callers need
     * no throws clause.
     */
    public void createTestFile(String testFileContent) {
        try {
            storageConnection.createTestFile(testFileContent);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public String getLocalTestFileContents() {
        return storageConnection.getTestFileContents();
    }

    /**
     * The connect timeout comes from the inherited CONNECTION_TIMEOUT and the socket timeout from
     * ClusterNode.READ_TIMEOUT. A status above 299 is only logged; the body of that reply is still
     * returned as the file contents. On an exception the returned text begins with "Connection
     * failed with exception:" followed by the cause message. Failures therefore reach callers as
     * ordinary strings.
     */
    public String getRemoteTestFileContents(String endpointAddress) {
        try {
            final String requestUrl = "http://" + endpointAddress + "/json/cluster/local" + "/storage/test";
            final Request request = Request.Get(requestUrl)
                    .addHeader("Content-Type", "application/json")
                    .connectTimeout(CONNECTION_TIMEOUT)
                    .socketTimeout(ClusterNode.READ_TIMEOUT);
            final Response response = request.execute();
            final HttpResponse returnResponse = response.returnResponse();
            if (returnResponse.getStatusLine().getStatusCode() > 299) {
                log.error(String.format("%s: Failed to connect to %s. Status code: %s", "/storage/test", endpointAddress, returnResponse.getStatusLine().getStatusCode()));
            }
            return EntityUtils.toString(returnResponse.getEntity());
        } catch (Exception e) {
            log.error("getConfig: Failed to connect to " + endpointAddress + ": " + ExceptionUtils.getCauseMessage(e));
            return "Connection failed with exception:" + ExceptionUtils.getCauseMessage(e);
        }
    }

    public Map<String, String> getClusterTestFileContents() {
        Map<String, String> clusterTestFileContents = new HashMap<>();
        // The local node is read directly without an HTTP round trip. Nodes sharing an endpoint
        // address overwrite each other in the map.
        for (ClusterNode clusterNode : ServerContext.getInstance().getClusterNodes()) {
            if (clusterNode.isLocalServer()) {
                clusterTestFileContents.put(clusterNode.getEndpointAddress(), getLocalTestFileContents());
                continue;
            }
            clusterTestFileContents.put(clusterNode.getEndpointAddress(), getRemoteTestFileContents(clusterNode.getEndpointAddress()));
        }
        return clusterTestFileContents;
    }
}
