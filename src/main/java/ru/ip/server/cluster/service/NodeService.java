/*
 * Shared constants for cluster node clients: the base URI path, a 1000 ms timeout and two
 * log-message format strings.
 */
package ru.ip.server.cluster.service;

public abstract class NodeService {
    public static final String CLUSTER_NODE_LOCAL_URI = "/json/cluster/local";
    public static final int CONNECTION_TIMEOUT = 1000;

    static final String FAILED_TO_CONNECT_MESSAGE_WITH_STATUS_CODE = "%s: Failed to connect to %s. Status code: %s";
    static final String FAILED_TO_CONNECT_MESSAGE_WITH_EXCEPTION = "%s: Failed to connect to %s: %s";
}
