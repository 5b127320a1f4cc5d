/*
 * Holds process-wide server state in a single lazily created instance: the Hibernate flag, server
 * status, start time and the list of cluster nodes. The constructor sets the defaults, records the
 * start time and then builds the node list from SystemProperties, so the nodes exist as soon as
 * getInstance first returns. Setters log each change before storing it. execClusterCommand passes
 * a command to each node in list order, and report and toString print the same state.
 */
package ru.ip.server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;

import ru.ip.server.cluster.ClusterCommandService;
import ru.ip.server.cluster.ClusterNode;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.CommonUtils;

// Контекст выполнения сервера
public class ServerContext {
    private static final Log log = Log.getLogger(ServerContext.class);

    private Boolean isHibernateUp;
    private ServerStatus serverStatus;
    private Long startedTimestamp;

    // Кластер
    private Boolean isClusterOn;
    private final List<ClusterNode> clusterNodes;

    private static ServerContext instance;

    private ServerContext() {
        isHibernateUp = false;
        serverStatus = ServerStatus.OFFLINE;
        isClusterOn = true;
        clusterNodes = new ArrayList<>();
        this.startedTimestamp = System.currentTimeMillis();

        initClusterSettings();
    }

    /**
     * Synchronized, so two threads making the first call at once still get one shared instance.
     */
    public static synchronized ServerContext getInstance() {
        if (instance == null) {
            instance = new ServerContext();
        }
        return instance;
    }

    public ServerStatus getServerStatus() {
        return serverStatus;
    }

    public void setServerStatus(ServerStatus serverStatus) {
        log.info("ServerStatus: " + serverStatus);
        this.serverStatus = serverStatus;
    }

    public Boolean isHibernateUp() {
        return isHibernateUp;
    }

    public void setHibernateUp(Boolean isHibernateOn) {
        log.warn("Set isHibernateUp=" + isHibernateOn);
        // A null argument goes through CommonUtils.nullSub with false as the substitute.
        this.isHibernateUp = CommonUtils.nullSub(isHibernateOn, false);
    }

    public static void printWildflyInfo() {
        Properties properties = System.getProperties();
        List<String> wildflyProperties = new ArrayList<>();

        // Each Properties entry prints as key=value, giving one line per system property in the
        // joined log text.
        for (Map.Entry<?, ?> property : properties.entrySet()) {
            wildflyProperties.add(property.toString());
        }

        log.INFO("WILDFLY SERVER CONTEXT");
        log.info("\n" + CommonUtils.join(wildflyProperties, "\n"));
    }

    public Long getStartedTimestamp() {
        return startedTimestamp;
    }

    public Long getUptimeSeconds() {
        // Integer division cuts off the fraction: 2999 ms since start gives 1, not 2.
        return (System.currentTimeMillis() - startedTimestamp) / 1000;
    }

    private void initClusterSettings() {
        String strClusterNodes = SystemProperties.getClusterNodes();
        // Commas are turned into semicolons before the split, so both separators work: "a,b;c"
        // gives the three addresses a, b and c.
        List<String> nodeAddressList =
                strClusterNodes != null
                        ? Arrays.asList(strClusterNodes.replace(",", ";").split(";"))
                        : new ArrayList<>();

        // With no addresses configured, the list gets one node built from the local address, so
        // getLocalNode and execClusterCommand still have a node to work on.
        if (CommonUtils.isEmpty(nodeAddressList)) {
            isClusterOn = true;
            clusterNodes.add(new ClusterNode(SystemProperties.getInstance().getClusterNodeLocalAddress()));
            return;
        }

        for (String nodeAddress : nodeAddressList) {
            isClusterOn = true;
            clusterNodes.add(new ClusterNode(nodeAddress));
        }
    }

    public List<ClusterNode> getClusterNodes() {
        return clusterNodes;
    }

    public Optional<ClusterNode> getLocalNode() {
        // Returns the first node in list order whose isLocalServer is true, or an empty Optional
        // when there is none.
        return clusterNodes.stream().filter(ClusterNode::isLocalServer).findFirst();
    }

    public Boolean isClusterOn() {
        return isClusterOn;
    }

    public void execClusterCommand(String clusterCommand) {
        if (isClusterOn && ClusterCommandService.isClusterSyncEnabled()) {
            // Nodes are called one after another; an exception from one node ends forEach, and the
            // nodes after it are not called.
            clusterNodes.forEach(n -> n.execCommand(clusterCommand));
        }
    }

    public void report() {
        log.INFO("ServerContext");
        log.info(this.toString());
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append("\nisHibernateUp       ").append(isHibernateUp).append("\n");
        sb.append("serverStatus:       ").append(serverStatus).append("\n");
        sb.append("startedTimestamp:   ").append(startedTimestamp).append("\n");

        // Node lines are added only while isClusterOn is true.
        if (isClusterOn) {
            sb.append("clusterNodes:        \n");
            for (ClusterNode node : clusterNodes) {
                sb.append("....................").append(node.toString()).append("\n");
            }
        }

        return sb.toString();
    }
}
