package ru.ip.server.cluster.service;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.fluent.Request;
import org.apache.http.util.EntityUtils;

import ru.ip.server.ServerContext;
import ru.ip.server.SystemProperties;
import ru.ip.server.cluster.ClusterNode;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.ExceptionUtils;
import ru.ip.server.utils.JSONUtils;

/**
 * Сервис для работы с конфигурацией узлов кластера
 */
public class NodeConfigService extends NodeService {
    /**
     * One logger shared by all instances.
     */
    private static final Log log = Log.getLogger(NodeConfigService.class);

    /**
     * Получить значения локального конфигурационного файла
     * @return значения локального конфигурационного файла
     */
    public Map<String, Object> getLocalConfig(){
        // Returns the local settings directly, with no HTTP round trip.
        return SystemProperties.getInstance().toSimplifiedMap();
    }

    /**
     * Получить значения конфигурационного файла удаленного сервера
     * @param endpointAddress endpoint адрес удаленного сервера
     * @return значения конфигурационного файла удаленного сервера
     */
    public Map<String, Object> getRemoteConfig(String endpointAddress){
        try {
            String requestUrl = "http://" + endpointAddress + CLUSTER_NODE_LOCAL_URI + "/config";
            // Only the connect phase is limited to 1000 ms; no read timeout is set here.
            Request request = Request.Get(requestUrl).addHeader("Content-Type", "application/json").connectTimeout(CONNECTION_TIMEOUT);
            HttpResponse response = request.execute().returnResponse();
            // A status of 300 or higher is only logged. The body is still parsed, so an error page
            // usually fails in parsing and ends in the catch.
            if (response.getStatusLine().getStatusCode() > 299) {
                log.error(String.format("%s: Failed to connect to %s. Status code: %s", "/config", endpointAddress, response.getStatusLine().getStatusCode()));
            }
            return JSONUtils.json2Map(EntityUtils.toString(response.getEntity()));
        } catch (Exception e){
            // Any failure, whether connect, HTTP or JSON, is swallowed and falls through to the
            // empty map below.
            log.error("getConfig: Failed to connect to " + endpointAddress + ": " + ExceptionUtils.getCauseMessage(e));
        }
        // An empty map means the config could not be fetched; callers cannot tell this apart from
        // an empty config.
        return new HashMap<>();
    }

    /**
     * Получить значения конфигурационных файлов всех узлов кластера
     * @return значения конфигурационных файлов всех узлов кластера
     */
    public Map<String, Map<String, Object>> getClusterConfig(){
        Map<String, Map<String, Object>> clusterConfig = new HashMap<>();
        // The local node is read in-process and every other node over HTTP, so one offline node
        // yields an empty entry instead of failing the whole call.
        for(ClusterNode clusterNode : ServerContext.getInstance().getClusterNodes()){
            if(clusterNode.isLocalServer())
                clusterConfig.put(clusterNode.getEndpointAddress(), getLocalConfig());
            else
                clusterConfig.put(clusterNode.getEndpointAddress(), getRemoteConfig(clusterNode.getEndpointAddress()));
        }
        return clusterConfig;
    }
}
