package ru.ip.server.cluster.service;

import static ru.ip.server.cluster.service.NodeDaemonService.ACTIVE_STATE;
import static ru.ip.server.cluster.service.NodeDaemonService.INACTIVE_STATE;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.ip.server.ServerContext;
import ru.ip.server.cluster.ClusterNode;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.utils.QueryUtils;

/**
 * Сервис для работы с отдельностоящими демонами кластера
 */
public class ClusterService {
    /**
     * All cluster calls go through this one instance, which holds no per-request state.
     */
    private final NodeDaemonService nodeDaemonService = new NodeDaemonService();

    /**
     * Вернуть список запущенных демонов с адресами серверов кластера
     * @return карта, в которой ключ - это endpoint сервера кластера, значение - это список демонов, запущенных на сервере
     */
    public Map<String, List<String>> getClusterRunningDaemons(){
        // Keyed by endpoint, so two nodes with the same address would leave only the last one's
        // list.
        Map<String, List<String>> nodeRunningDaemons = new HashMap<>();
        // The local node is also queried over HTTP here. An unreachable node maps to an empty
        // list, not an error.
        ServerContext.getInstance().getClusterNodes()
                .forEach(node ->
                        nodeRunningDaemons.put(node.getEndpointAddress(),
                                nodeDaemonService.getRemoteRunningDaemons(node.getEndpointAddress()))
                );
        return nodeRunningDaemons;
    }

    /**
     * Проверить, используется ли демон с указанным кодом в кластере,
     * @return ACTIVE, если хоть один из серверов кластера обслуживает демон, иначе INACTIVE
     */
    public String checkClusterDaemon(String daemonShortName){
        // Unknown codes are rejected before any node is contacted, so a bad name fails with
        // ValidationException rather than INACTIVE.
        checkDaemonShortNameExists(daemonShortName);
        for(ClusterNode clusterNode : ServerContext.getInstance().getClusterNodes()){
            String status = nodeDaemonService.checkRemoteDaemon(clusterNode.getEndpointAddress(), daemonShortName);
            // The first node reporting ACTIVE ends the loop, so later nodes are not queried.
            // Errors and unreachable nodes count as INACTIVE.
            if(ACTIVE_STATE.equals(status))
                return ACTIVE_STATE;
        }
        return INACTIVE_STATE;
    }

    /**
     * Остановить демона кластера,
     * @return true, если хоть на одном из серверов кластера была попытка остановки демона
     */
    public boolean stopClusterDaemon(String daemonShortName){
        // The name is validated first, so the remote calls only ever receive a code that exists in
        // the database.
        checkDaemonShortNameExists(daemonShortName);
        for(ClusterNode clusterNode : ServerContext.getInstance().getClusterNodes()){
            boolean result = nodeDaemonService.stopRemoteDaemon(clusterNode.getEndpointAddress(), daemonShortName);
            // The loop stops at the first node that accepts the stop, so the daemon is stopped on
            // at most one node per call.
            if(result)
                return true;
        }
        return false;
    }

    /**
     * Запустить демона кластера,
     * @return true, если хоть на одном из серверов кластера была попытка запуска демона
     */
    public boolean startClusterDaemon(String daemonShortName){
        // The same validation as stop, done before any remote request.
        checkDaemonShortNameExists(daemonShortName);
        for(ClusterNode clusterNode : ServerContext.getInstance().getClusterNodes()){
            boolean result = nodeDaemonService.startRemoteDaemon(clusterNode.getEndpointAddress(), daemonShortName);
            // Stops at the first node that starts it; nodes where it is not configured or already
            // running answer false and are skipped.
            if(result)
                return true;
        }
        return false;
    }

    /**
     * Проверить, что указанный демон с shortName существует в БД
     * @param daemonShortName код демона
     */
    private void checkDaemonShortNameExists(String daemonShortName) {
        // The lookup uses the entity name spelled "deamonInfo", matching the table name used
        // elsewhere.
        EntityDTO daemonInfo = QueryUtils.getRecordByShortName("deamonInfo", daemonShortName);
        if (daemonInfo == null)
            throw new ValidationException("DaemonInfo with shortName=" + daemonShortName + " not found");
    }
}
