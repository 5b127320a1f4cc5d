/*
 * Point-in-time sample of a node's server status, total and available RAM and CPU usage. The
 * no-argument constructor reads these values from the running server and host when it runs, and
 * the other constructor takes them as given. The values cannot change afterwards, but
 * errorMessages is a public map that any holder can fill.
 */
package ru.ip.server.cluster.model;

import java.util.HashMap;
import java.util.Map;

import ru.ip.server.ServerContext;
import ru.ip.server.ServerStatus;
import ru.ip.server.host.HostInfoService;
import ru.ip.server.host.HostInfoServiceFactory;
import ru.ip.server.host.MemoryInfo;
import ru.ip.server.utils.OSUtils;

public class NodeTelemetry {
    private final ServerStatus nodeStatus;
    private final Long ramTotal;
    private final Long ramAvailable;
    private final Long cpu;
    /**
     * The reference is final, but the map is public and mutable, so every holder of this object
     * shares and can change its entries.
     */
    public final Map<String, String> errorMessages = new HashMap<>();

    public NodeTelemetry(ServerStatus nodeStatus, Long ramTotal, Long ramAvailable, Long cpu) {
        this.nodeStatus = nodeStatus;
        this.ramTotal = ramTotal;
        this.ramAvailable = ramAvailable;
        this.cpu = cpu;
    }

    /**
     * Samples the local node at construction time: server status from ServerContext, memory from
     * the host info service, and CPU from OSUtils.
     */
    public NodeTelemetry() {
        nodeStatus = ServerContext.getInstance().getServerStatus();
        HostInfoService hostInfoService = HostInfoServiceFactory.getHostInfoService();
        MemoryInfo memoryInfo = hostInfoService.getMemoryInfo();
        ramAvailable = memoryInfo.getAvailable();
        ramTotal = memoryInfo.getTotal();
        cpu = OSUtils.getCPUUsage();
    }

    public Long getRamAvailable() {
        return ramAvailable;
    }

    public Long getCpu() {
        return cpu;
    }

    public ServerStatus getNodeStatus() {
        return nodeStatus;
    }

    public Long getRamTotal() {
        return ramTotal;
    }

    /**
     * Leaves out nodeStatus, so two samples that differ only in status print the same.
     */
    @Override
    public String toString() {
        return "NodeTelemetry{" +
                "ramTotal=" + ramTotal +
                ", ramAvailable=" + ramAvailable +
                ", cpu=" + cpu +
                ", errorMessages=" + errorMessages +
                '}';
    }

    /**
     * Reports zeros rather than nulls for RAM and CPU, so callers see numbers even for a node that
     * is offline.
     */
    public static NodeTelemetry getOfflineTelemetry() {
        return new NodeTelemetry(ServerStatus.OFFLINE, 0L, 0L, 0L);
    }
}
