/*
 * Mutable per-node snapshot that getMonitoringHtml and getStorageState in ReportHtmlUtils read to
 * build the monitoring table and the storage verdicts. Each field starts as null and is filled
 * only through the setters, so a report built from a partly filled snapshot shows null or NO_DATA
 * cells.
 */
package ru.ip.server.cluster.model;

import java.util.Collection;
import java.util.Map;

import ru.ip.server.ServerStatus;

public class NodeState {

    private String nodeAddress;
    private ServerStatus status;
    private String dbConnectionState;
    private Integer connectCount;
    /**
     * Compared with the local node's contents to decide this node's storage verdict, so nodes that
     * share storage are expected to report equal values.
     */
    private String storageTestFileContents;
    /**
     * Rendered joined with <br/>, one process per line of the cell.
     */
    private Collection<String> runningExternalProcesses;
    /**
     * ramTotal and ramAvailable are shown as used over total, and if either is null the cell shows
     * NO_DATA.
     */
    private Long ramTotal;
    private Long ramAvailable;
    /**
     * Formatted as seconds by the uptime helper, which turns 3600 into "0:01:00:00".
     */
    private Long upTime;
    private String version;
    /**
     * Each entry is rendered as key=value, and a null map makes the config string builder throw.
     */
    private Map<String, Object> configParams;

    public String getNodeAddress() {
        return nodeAddress;
    }

    public void setNodeAddress(String nodeAddress) {
        this.nodeAddress = nodeAddress;
    }

    public ServerStatus getStatus() {
        return status;
    }

    public void setStatus(ServerStatus status) {
        this.status = status;
    }

    public String getDbConnectionState() {
        return dbConnectionState;
    }

    public void setDbConnectionState(String dbConnectionState) {
        this.dbConnectionState = dbConnectionState;
    }

    public Integer getConnectCount() {
        return connectCount;
    }

    public void setConnectCount(Integer connectCount) {
        this.connectCount = connectCount;
    }

    public String getStorageTestFileContents() {
        return storageTestFileContents;
    }

    public void setStorageTestFileContents(String storageTestFileContents) {
        this.storageTestFileContents = storageTestFileContents;
    }

    public Collection<String> getRunningExternalProcesses() {
        return runningExternalProcesses;
    }

    public void setRunningExternalProcesses(Collection<String> runningExternalProcesses) {
        this.runningExternalProcesses = runningExternalProcesses;
    }

    public Long getRamTotal() {
        return ramTotal;
    }

    public void setRamTotal(Long ramTotal) {
        this.ramTotal = ramTotal;
    }

    public Long getRamAvailable() {
        return ramAvailable;
    }

    public void setRamAvailable(Long ramAvailable) {
        this.ramAvailable = ramAvailable;
    }

    public Long getUpTime() {
        return upTime;
    }

    public void setUpTime(Long upTime) {
        this.upTime = upTime;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public Map<String, Object> getConfigParams() {
        return configParams;
    }

    public void setConfigParams(Map<String, Object> configParams) {
        this.configParams = configParams;
    }
}
