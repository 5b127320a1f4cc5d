/*
 * Per-node status shown in the health report: server status, uptime in seconds, the IDs of active
 * users, user sets keyed by string, database connection status and application version.
 */
package ru.ip.server.cluster.model;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import ru.ip.server.ServerStatus;

public class NodeStatus {

    private ServerStatus serverStatus;
    private Long uptime;
    /**
     * Starts as an empty set, so the report counts zero users until the setter replaces it, and a
     * setter may also replace it with null.
     */
    private HashSet<Integer> activeUsers = new HashSet<>();
    private Map<String, HashSet<Integer>> moduleUsers = new HashMap<>();
    private String dbConnectionStatus;
    private String appVersion;


    public ServerStatus getServerStatus() {
        return serverStatus;
    }

    public void setServerStatus(ServerStatus status) {
        this.serverStatus = status;
    }

    public Long getUptime() {
        return uptime;
    }

    public void setUptime(Long uptime) {
        this.uptime = uptime;
    }

    /**
     * Returns the stored set itself, so a caller that changes it changes this status.
     */
    public HashSet<Integer> getActiveUserIds() {
        return activeUsers;
    }

    public void setActiveUserIds(HashSet<Integer> activeUsers) {
        this.activeUsers = activeUsers;
    }

    /**
     * Returns the stored moduleUsers map itself, not a copy.
     */
    public Map<String, HashSet<Integer>> getModuleCount() {
        return moduleUsers;
    }

    public void setModuleCount(Map<String, HashSet<Integer>> moduleUsers) {
        this.moduleUsers = moduleUsers;
    }

    public String getDbConnectionStatus() {
        return dbConnectionStatus;
    }

    public void setDbConnectionStatus(String dbConnectionStatus) {
        this.dbConnectionStatus = dbConnectionStatus;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }
}
