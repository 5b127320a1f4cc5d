/*
 * Represents one cluster member parsed from a host:port string and sends it commands, cache resets
 * and class-library compiles. When the endpoint equals the configured local address, resetCache
 * and compileClassLibrary run in-process and execCommand does nothing. For any other node, each
 * call first asks ClusterStatusCache for the node's status and only goes out over HTTP when that
 * status is ONLINE. Requests go to paths under CLUSTER_NODE_LOCAL_URI through the Apache
 * HttpClient fluent API. The methods handle failure differently: execCommand only logs, resetCache
 * returns false, and compileClassLibrary throws ServerException on exceptions.
 */
package ru.ip.server.cluster;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.fluent.Request;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;

import ru.ip.server.ServerStatus;
import ru.ip.server.SystemProperties;
import ru.ip.server.cache.CacheUpdater;
import ru.ip.server.classlibrary.ClassLibraryUtils;
import ru.ip.server.exception.ServerException;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.ExceptionUtils;
import ru.ip.server.utils.JSONUtils;

/**
 * Узел кластера (ip адрес, порт, локальный признак)
 */
public class ClusterNode {

    /**
     * Логгер
     */
    private static final Log log = Log.getLogger(ClusterNode.class.getName());


    private static final String FAILED_TO_CONNECT_MESSAGE_WITH_STATUS_CODE = "%s: Failed to connect to %s. Status code: %s";

    private static final String FAILED_TO_CONNECT_MESSAGE_WITH_EXCEPTION = "%s: Failed to connect to %s: %s";

    private static final String SKIP_COMMAND = "Skip execCommand %s for %s. nodeStatus=%s";
	
    public static final String CLUSTER_NODE_LOCAL_URI = "/json/cluster/local";
	
    /**
     * In milliseconds, the unit the fluent Request timeouts take.
     */
    public static final int CONNECTION_TIMEOUT = 1000;

    public static final int READ_TIMEOUT = 1000;
	

    private final String endpointAddress;
    private final String ipAddress;
    private String hostName;
    private final String port;
    private final boolean isLocalServer;
    

    
    public ClusterNode(String endPoint) {
        if(endPoint == null) {
            throw new IllegalArgumentException("ClusterNode Endpoint Address cant be null");
        }

        endPoint = endPoint.trim();
        int sIdx = endPoint.indexOf(':');
        if(sIdx > 0) {
            this.ipAddress = endPoint.substring(0, sIdx);
            this.port = endPoint.substring(sIdx+1);
        } else {
            this.ipAddress = endPoint;
            this.port = "80"; //default port
        }

        // Rebuilt in normalized form, so a bare host becomes host:80 and matches a local address
        // written that way.
        this.endpointAddress = this.ipAddress + ":" + this.port;
        
        // A case-insensitive comparison with the configured local address sets isLocalServer once,
        // at construction.
        this.isLocalServer = SystemProperties.getInstance().getClusterNodeLocalAddress().equalsIgnoreCase(this.endpointAddress);
    }
 


	public String getIpAddress() {
		return ipAddress;
	}
	
	public String getHostName() {
		return hostName;
	}



	public String getPort() {
		return port;
	}



	public String getEndpointAddress() {
		return endpointAddress;
	}

	public boolean isLocalServer() {
		return isLocalServer;
	}

	@Override
	public String toString() {
		return "ClusterNode [isLocalServer=" + isLocalServer + " endpointAddress=" + this.ipAddress + ":" + this.port + "]";
	}


    /**
     * Выполнить сылку команды необходимой ноде
     * @param commandString
     */
    public void execCommand(String commandString) {
    	// No request is made for the local node; commands go only to the other members.
    	if (isLocalServer) return;
		// This lookup sits outside the try, so a ServerException from loading the status
		// propagates to the caller instead of being logged.
		ServerStatus endpointStatus = ClusterStatusCache.getInstance().get(endpointAddress).getServerStatus();
		if (endpointStatus != ServerStatus.ONLINE) {
			log.warn(String.format(SKIP_COMMAND, commandString, endpointAddress, endpointStatus));
			return;
		}

        try {

            String requestUrl = new StringBuilder()
                    .append("http://")
                    .append(endpointAddress)/*IP адрес или хост*/
                    .append(ClusterNode.CLUSTER_NODE_LOCAL_URI)/* /json/cluster/local */
                    .append("/command")/* /command  */
                    .toString();



            // The command string is sent by POST as a UTF-8 JSON body to the node's /command path,
            // with a 1000 ms connect timeout.
            Request request = Request.Post(requestUrl).addHeader("Content-Type", "application/json").body(new StringEntity(commandString,"UTF-8")).connectTimeout(CONNECTION_TIMEOUT);
            HttpResponse response = request.execute().returnResponse();

            // Any status above 299, redirects included, is logged as a failure; nothing is
            // returned or thrown either way.
            if (response.getStatusLine().getStatusCode() > 299) {
                log.error(String.format(FAILED_TO_CONNECT_MESSAGE_WITH_STATUS_CODE, "execCommand", endpointAddress, response.getStatusLine().getStatusCode()));
            }
        } catch (Exception e) {
            // Connection and I/O errors are logged with the root cause message and swallowed.
            log.error(String.format(FAILED_TO_CONNECT_MESSAGE_WITH_EXCEPTION, "execCommand", endpointAddress, ExceptionUtils.getCauseMessage(e)));
        }
    }



	public Boolean resetCache() {
		if (isLocalServer) {
			// The local node clears its caches directly and always reports success.
			CacheUpdater.invalidateAllCaches();
			return true;
		}
		// A result of false means this node's caches were not reset, whether because it was not
		// ONLINE, answered above 299 or threw.
		ServerStatus endpointStatus = ClusterStatusCache.getInstance().get(endpointAddress).getServerStatus();
		if (endpointStatus != ServerStatus.ONLINE) {
			log.warn(String.format(SKIP_COMMAND, "resetCache", endpointAddress, endpointStatus));
			return false;
		}

        try {

            String requestUrl = new StringBuilder()
                    .append("http://")
                    .append(endpointAddress)/*IP адрес или хост*/
                    .append(ClusterNode.CLUSTER_NODE_LOCAL_URI)/* /json/cluster/local */
                    .append("/cache/reset")/* /cache/reset  */
                    .toString();


            // Both the connect timeout and the read timeout are 1000 ms for this call.
            Request request = Request.Get(requestUrl).addHeader("Content-Type", "application/json").connectTimeout(CONNECTION_TIMEOUT).socketTimeout(READ_TIMEOUT);
            HttpResponse response = request.execute().returnResponse();

            if (response.getStatusLine().getStatusCode() > 299) {
                log.error(String.format(FAILED_TO_CONNECT_MESSAGE_WITH_STATUS_CODE, "resetCache", endpointAddress, response.getStatusLine().getStatusCode()));
                return false;
            }
            return true;
        } catch (Exception e) {
            log.error(String.format(FAILED_TO_CONNECT_MESSAGE_WITH_EXCEPTION, "resetCache", endpointAddress, ExceptionUtils.getCauseMessage(e)));
            return false;
        }
	}



	public Map<Integer, List<String>> compileClassLibrary() {
		if (isLocalServer) {
			return ClassLibraryUtils.compileClassLibrary();
		}
		ServerStatus endpointStatus = ClusterStatusCache.getInstance().get(endpointAddress).getServerStatus();
		if (endpointStatus != ServerStatus.ONLINE) {
			log.warn(String.format(SKIP_COMMAND, "compileClassLibrary", endpointAddress, endpointStatus));
			// A node that is not ONLINE contributes an empty result rather than an error.
			return new HashMap<>();
		}

        try {

            String requestUrl = new StringBuilder()
                    .append("http://")
                    .append(endpointAddress)/*IP адрес или хост*/
                    .append(ClusterNode.CLUSTER_NODE_LOCAL_URI)/* /json/cluster/local */
                    .append("/classlibrary/compile")/* /classlibrary/compile  */
                    .toString();


            Request request = Request.Get(requestUrl).addHeader("Content-Type", "application/json").connectTimeout(CONNECTION_TIMEOUT);
            HttpResponse response = request.execute().returnResponse();

            // The error status is only logged; the body is still parsed below and returned.
            if (response.getStatusLine().getStatusCode() > 299) {
                log.error(String.format(FAILED_TO_CONNECT_MESSAGE_WITH_STATUS_CODE, "compileClassLibrary", endpointAddress, response.getStatusLine().getStatusCode()));
            }

            // The response body is read as JSON into a map, and a parse failure lands in the catch
            // below.
            return JSONUtils.json2Map(EntityUtils.toString(response.getEntity()));
        } catch (Exception e) {
            String errorMsg = String.format(FAILED_TO_CONNECT_MESSAGE_WITH_EXCEPTION, "compileClassLibrary", endpointAddress, ExceptionUtils.getCauseMessage(e));
            log.error(errorMsg, e);
            // Unlike the other two methods, failures here reach the caller as a ServerException.
            throw new ServerException("Failed to connect to " + endpointAddress + ". Exception: " + ExceptionUtils.getCauseMessage(e));
        }
	}

}
