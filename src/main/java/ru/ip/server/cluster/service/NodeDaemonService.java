package ru.ip.server.cluster.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.http.HttpResponse;
import org.apache.http.client.fluent.Request;
import org.apache.http.util.EntityUtils;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.FieldNameConstants;
import ru.ip.server.SystemProperties;
import ru.ip.server.common.SystemDataType;
import ru.ip.server.deamon.DaemonList;
import ru.ip.server.deamon.DaemonThread;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ExceptionUtils;
import ru.ip.server.utils.JSONUtils;
import ru.ip.server.utils.QueryUtils;

/**
 * Сервис для работы с демонами кластера
 */
public class NodeDaemonService extends NodeService {
    private static final Log log = Log.getLogger(NodeDaemonService.class);

    /**
     * The key in the remote JSON response that holds the status or boolean outcome.
     */
    public static final String EXECUTION_RESULT_FIELD = "result";

    /**
     * These strings are the wire values returned by the status endpoint, and ClusterService
     * compares against them.
     */
    public static final String ACTIVE_STATE = "ACTIVE";
    public static final String INACTIVE_STATE = "INACTIVE";

    /**
     * Получить список локально запущенных демонов на данном сервере
     * @return список локально запущенных демонов на данном сервере
     */
    public List<String> getLocalRunningDaemons(){
        // Only JVM daemon threads whose names follow the DaemonThread naming scheme are counted.
        // If several threads share a name, their daemon code appears more than once.
        return Thread.getAllStackTraces().
                keySet().
                stream().
                filter(t -> t.isDaemon() && DaemonThread.isDaemonThreadName(t.getName())).
                map(t -> DaemonThread.getDaemonNameByThreadName(t.getName())).collect(Collectors.toList());
    }

    /**
     * Проверить, запущен ли указанный демон на локальном сервере
     * @param daemonShortName код сервиса демона
     * @return true, если демон запущен на локальном сервере, иначе false
     */
    public boolean hasLocalRunningDaemon(String daemonShortName){
        String threadName = DaemonThread.getThreadName(daemonShortName);
        // The name match ignores case and does not check isDaemon, unlike the list above.
        return Thread.getAllStackTraces().
                keySet().
                stream().
                anyMatch(t -> threadName.equalsIgnoreCase(t.getName()));
    }

    /**
     * Получить список демонов из конфигурационного файла(или всех активных из БД, если режим демонов включен)
     * @return список кодов демонов, настроенных для этого узла
     */
    public List<String> getLocalConfigDaemonNames(){
        // Daemon mode takes every active daemon except those flagged isParticularAppRun, and
        // ignores the node's own list.
        if(SystemProperties.isDaemonModeOn())
            return QueryUtils.
                    select().
                    from(EntityNameConstants.DEAMONINFO).
                    where("isActive=1 and (isParticularAppRun is null or isParticularAppRun = 0)").
                    getStringList(FieldNameConstants.SHORT_NAME);
        else if(!CommonUtils.isEmpty(SystemProperties.getNodeDaemons())){
            // Entries in the node list may be either deamonName or shortName; both columns are
            // matched, but shortName is always what is returned.
            List<String> localNames = CastUtils.toTypedBingingArray(SystemProperties.getNodeDaemons(), SystemDataType.STRING);
            return QueryUtils.
                    select().
                    from(EntityNameConstants.DEAMONINFO).
                    where("deamonName in (:_d_names) or shortName in (:_d_names)").
                    bind("_d_names", localNames).
                    getStringList(FieldNameConstants.SHORT_NAME);
        }
        // With no daemon mode and no node list, this node runs nothing, so every start request is
        // refused.
        return new ArrayList<>();
    }

    /**
     * Остановить указанный демон на этом узле кластера, если он запущен
     * @param daemonShortName код сервиса демона
     * @return true, если удалось остановить демона, иначе false
     */
    public boolean stopLocalIfRunning(String daemonShortName) {
        log.info("stopLocalIfRunning: Stop request for daemon with shortName " + daemonShortName);
        String threadName = DaemonThread.getThreadName(daemonShortName);
        // Every thread with the matching name is collected, so duplicates are all interrupted.
        List<Thread> daemonThreads = Thread.getAllStackTraces().
                keySet().
                stream().
                filter(t -> threadName.equalsIgnoreCase(t.getName())).
                collect(Collectors.toList());
        if(!CommonUtils.isEmpty(daemonThreads)) {
            daemonThreads.forEach(daemonThread -> {
                String threadInfo = "id: " + daemonThread.getId() +" (name: " + daemonThread.getName() + ", state: " + daemonThread.getState() + ")";
                log.info("stopLocalIfRunning: Found thread: " + threadInfo);
                // Interrupt only signals the thread. It stops only if the daemon checks for
                // interruption, so true means the request was sent, not that the thread has ended.
                daemonThread.interrupt();
                log.info("stopLocalIfRunning: Daemon thread: " + threadInfo + " has been interrupted by shortName " + daemonShortName);
            });
            return true;
        }
        log.warn("stopLocalIfRunning: Daemon with shortName " + daemonShortName + " not found!");
        return false;
    }

    /**
     * Запустить указанный демон на этом узле кластера, если он настроен на запуск
     * @param daemonShortName код сервиса демона
     * @return  true, если удалось запустить демона, иначе false
     */
    public boolean startLocalIfConfigured(String daemonShortName) {
        log.info("startLocalIfConfigured: Start request for daemon with shortName " + daemonShortName);
        // The configuration check comes first, so a node never starts a daemon that it is not
        // assigned.
        boolean isConfigured = getLocalConfigDaemonNames().stream().anyMatch(daemonShortName::equalsIgnoreCase);
        if(!isConfigured) {
            log.warn("startLocalIfConfigured: Daemon with shortName " + daemonShortName + " not configured on current node.");
            return false;
        }
        // A second start while the thread is alive is refused, which prevents duplicate threads.
        boolean isRunning = hasLocalRunningDaemon(daemonShortName);
        if(isRunning) {
            log.warn("startLocalIfConfigured: Daemon with shortName " + daemonShortName + " already running!");
            return false;
        }
        EntityDTO daemonInfo = QueryUtils.
                select().
                from("deamonInfo").
                whereShortName(daemonShortName).
                getRecord();
        // The record is read again after the config check, since the list above holds only short
        // names.
        if (CommonUtils.isEmpty(daemonInfo))
            throw new ValidationException(String.format("DaemonInfo with name %s not found", daemonShortName));
        DaemonList.startDaemonThread(daemonInfo);
        log.info("Daemon with shortName " + daemonShortName + " has been started!");
        return true;
    }

    /**
     * Получить с удаленного сервера список запущенных на нем демонов
     * @param endpointAddress адрес другого сервера
     * @return список запущенных на нем демонов
     */
    public List<String> getRemoteRunningDaemons(String endpointAddress){
        try {
            // Any failure, including a status of 300 or higher, a timeout or bad JSON, gives an
            // empty list. Callers therefore see "nothing running" for an unreachable node.
            String requestURI = "http://" + endpointAddress + CLUSTER_NODE_LOCAL_URI + "/daemons/running";
            Request request = Request.Get(requestURI).addHeader("Content-Type", "application/json").connectTimeout(CONNECTION_TIMEOUT);
            HttpResponse response = request.execute().returnResponse();
            if (response.getStatusLine().getStatusCode() > 299) {
                throw new ServerException(String.format(FAILED_TO_CONNECT_MESSAGE_WITH_STATUS_CODE, "getRunningDaemons", endpointAddress, response.getStatusLine().getStatusCode()));
            }
            return JSONUtils.json2List(EntityUtils.toString(response.getEntity())).
                    stream().
                    map(CastUtils::getStringValue).
                    collect(Collectors.toList());
        } catch (Exception e){
            log.error(String.format(FAILED_TO_CONNECT_MESSAGE_WITH_EXCEPTION, "getRunningDaemons", endpointAddress, ExceptionUtils.getCauseMessage(e)));
            return new ArrayList<>();
        }
    }

    /**
     * Получить с удаленного сервера информацию о статусе демона
     * @param endpointAddress адрес другого сервера
     * @param daemonShortName код сервиса проверяемого демона
     * @return состояние работы демона на другом сервере: ACTIVE, если демон запущен, иначе INACTIVE
     */
    public String checkRemoteDaemon(String endpointAddress, String daemonShortName){
        // An empty code is answered locally as INACTIVE, with no request sent.
        if(daemonShortName == null || daemonShortName.isEmpty())
            return INACTIVE_STATE;
        try {
            String requestURI = "http://" + endpointAddress + CLUSTER_NODE_LOCAL_URI + "/daemons/status/" + daemonShortName;
            Request request = Request.Get(requestURI).addHeader("Content-Type", "application/json").connectTimeout(CONNECTION_TIMEOUT);
            HttpResponse response = request.execute().returnResponse();
            if (response.getStatusLine().getStatusCode() > 299) {
                throw new ServerException(String.format(FAILED_TO_CONNECT_MESSAGE_WITH_STATUS_CODE, "checkRemoteDaemon", endpointAddress, response.getStatusLine().getStatusCode()));
            }
            Map<String, String> responseMap = JSONUtils.json2Map(EntityUtils.toString(response.getEntity()));
            // Whatever the remote returns is passed through unchecked, and a missing field yields
            // whatever getStringValue gives for null.
            return CastUtils.getStringValue(responseMap.get(EXECUTION_RESULT_FIELD));
        } catch (Exception e){
            log.error(String.format(FAILED_TO_CONNECT_MESSAGE_WITH_EXCEPTION, "checkRemoteDaemon", endpointAddress, ExceptionUtils.getCauseMessage(e)));
            return INACTIVE_STATE;
        }
    }

    /**
     * Отправить запрос на удаленный сервер с указанием остановить указанный демон,
     * @param endpointAddress адрес другого сервера
     * @param daemonShortName код сервиса останавливаемого демона
     * @return результат запроса на остановку демона
     */
    public boolean stopRemoteDaemon(String endpointAddress, String daemonShortName) {
        // An empty or null code never produces a request.
        if(daemonShortName == null || daemonShortName.isEmpty())
            return false;
        log.info("stopRemoteDaemon: sending request to " + endpointAddress + " to stop daemonShortName " + daemonShortName);
        try {
            // The stop is sent as a GET with the code in the path; the code is not URL-encoded
            // here.
            String requestURI = "http://" + endpointAddress + CLUSTER_NODE_LOCAL_URI + "/daemons/stop/" + daemonShortName;
            Request request = Request.Get(requestURI).addHeader("Content-Type", "application/json").connectTimeout(CONNECTION_TIMEOUT);
            HttpResponse response = request.execute().returnResponse();
            if (response.getStatusLine().getStatusCode() > 299) {
                throw new ServerException(String.format(FAILED_TO_CONNECT_MESSAGE_WITH_STATUS_CODE, "stopRemoteDaemon", endpointAddress, response.getStatusLine().getStatusCode()));
            }
            Map<String, String> responseMap = JSONUtils.json2Map(EntityUtils.toString(response.getEntity()));
            // The remote "result" boolean becomes the return value. Any error is treated as false,
            // so callers move on to the next node.
            return CastUtils.getBooleanValue(responseMap.get(EXECUTION_RESULT_FIELD));
        } catch (Exception e){
            log.error(String.format(FAILED_TO_CONNECT_MESSAGE_WITH_EXCEPTION, "stopRemoteDaemon", endpointAddress, ExceptionUtils.getCauseMessage(e)));
            return false;
        }
    }

    /**
     * Отправить запрос на удаленный сервер с указанием запустить указанный демон
     * @param endpointAddress адрес другого сервера
     * @param daemonShortName код сервиса запускаемого демона
     * @return результат запроса на запуск демона
     */
    public boolean startRemoteDaemon(String endpointAddress, String daemonShortName) {
        // The same guard as stop, to avoid a request with an empty path segment.
        if(daemonShortName == null || daemonShortName.isEmpty())
            return false;
        try {
            String requestURI = "http://" + endpointAddress + CLUSTER_NODE_LOCAL_URI + "/daemons/start/" + daemonShortName;
            Request request = Request.Get(requestURI).addHeader("Content-Type", "application/json").connectTimeout(CONNECTION_TIMEOUT);
            HttpResponse response = request.execute().returnResponse();
            if (response.getStatusLine().getStatusCode() > 299) {
                throw new ServerException(String.format(FAILED_TO_CONNECT_MESSAGE_WITH_STATUS_CODE, "startRemoteDaemon", endpointAddress, response.getStatusLine().getStatusCode()));
            }
            Map<String, String> responseMap = JSONUtils.json2Map(EntityUtils.toString(response.getEntity()));
            // False covers both "not configured or already running" on the remote and a
            // communication failure.
            return CastUtils.getBooleanValue(responseMap.get(EXECUTION_RESULT_FIELD));
        } catch (Exception e){
            log.error(String.format(FAILED_TO_CONNECT_MESSAGE_WITH_EXCEPTION, "startRemoteDaemon", endpointAddress, ExceptionUtils.getCauseMessage(e)));
            return false;
        }
    }

}
