/*
 * Helpers for external-button logic. One picks the cluster node to run an external application on,
 * using node telemetry. The other starts button logic locally and records the run in an
 * execution-log entity. That task goes into RunningAppsCache under the log record's short name, so
 * ExternalAppManager can list and stop it like tasks started by runApp.
 */
package ru.ip.server.external;

import java.util.Comparator;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.ws.rs.core.UriInfo;

import ru.ip.server.ServerStatus;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.cluster.model.NodeTelemetry;
import ru.ip.server.cluster.service.NodeTelemetryService;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.logging.Log;
import ru.ip.server.rest.v2.ViewRestController;
import ru.ip.server.rest.v2.request.ExternalButtonRequest;
import ru.ip.server.threadpool.ExternalButtonTask;
import ru.ip.server.threadpool.ThreadPoolUtils;
import ru.ip.server.utils.CommonUtils;

public class ExternalAppsUtils {

    private static final Log log = Log.getLogger(ExternalAppsUtils.class.getName());

    private ExternalAppsUtils() {
    }

    /**
     * The entity supplies the allowed node list (applicationNodes) and the memory threshold
     * (memoryExecLimit).
     */
    public static String findExternalServer(EntityDTO externalApplication) {
        NodeTelemetryService nodeTelemetryService = new NodeTelemetryService();
        if (CommonUtils.isEmpty(externalApplication)) {
            throw new ValidationException("Несуществующий тип внешнего приложения: " + externalApplication.getShortName());
        }
        // Keeps only telemetry entries whose key appears in applicationNodes and whose status is
        // ONLINE.
        Map<String, NodeTelemetry> applicationNodes = nodeTelemetryService.getClusterTelemetry().entrySet().stream()
                .filter(entry -> externalApplication.getStringArray("applicationNodes").contains(entry.getKey()))
                .filter(entry -> ServerStatus.ONLINE.equals(entry.getValue().getNodeStatus()))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        log.INFO(String.format("Доступные для выполнения экземпляры приложения c количеством доступной памяти [%s]",
                applicationNodes.entrySet().stream().map(e -> e.getKey() + " ram = " + e.getValue().getRamAvailable()).collect(Collectors.joining(", "))));
        // Picks the node with the most ramAvailable; an empty candidate map throws
        // ServerException.
        Map.Entry<String, NodeTelemetry> maxMemoryNode = applicationNodes.entrySet().stream()
                .max(Comparator.comparingLong(entry -> entry.getValue().getRamAvailable()))
                .orElseThrow(() -> new ServerException("Нет подходящих работающих нод для выполнения операции"));
        log.INFO("Экземпляр приложения с самым большим объёмом памяти: " + maxMemoryNode.getKey());
        // The check is inclusive. With nodes A=2048 and B=4096 and a limit of 3000, B is returned;
        // with a limit of 5000 the call throws even though B is the best candidate.
        if (maxMemoryNode.getValue().getRamAvailable() >= externalApplication.getAsInteger("memoryExecLimit")) {
            return maxMemoryNode.getKey();
        }
        throw new ServerException("Невозможно запустить выполнение задачи сейчас, недостаточно оперативной памяти.");
    }

    /**
     * Inserts a RUNNING exec-log record before starting, so the task is built with an already
     * persisted record. destinationNode is this request's URI authority (host and port), and
     * sourceNode is the node that sent the request.
     */
    public static void runExternalButtonLogic(UriInfo uriInfo, String displayIdOrName, int buttonId, ExternalButtonRequest externalButtonRequest, ViewRestController viewRestController) throws InterruptedException {
        EntityDTO externalExecLog = new EntityDTO(CacheManager.getInstance().getEntityDescription("external_application_exec_log"));
        externalExecLog.set("status", "RUNNING");
        externalExecLog.set("destinationNode", uriInfo.getRequestUri().getAuthority());
        externalExecLog.set("sourceNode", externalButtonRequest.getRemoteNodeAddress());
        externalExecLog.doInsert();
        ExternalButtonTask task = new ExternalButtonTask(viewRestController, displayIdOrName, buttonId, externalButtonRequest.getSingleRecordRequest(), externalExecLog);
        // Same pattern as ExternalAppManager.runApp but without a memory check: one dedicated
        // thread, shutdown right after execute, and registration in RunningAppsCache so stopApp
        // can interrupt the task by the record's short name.
        ThreadPoolExecutor executor = ThreadPoolUtils.createThreadPool(1);
        executor.execute(task);
        executor.shutdown();
        RunningAppsCache.getInstance().put(externalExecLog.getShortName(), executor);
        // Если логика кнопки не помечена как асинхронная, значит нужно дождаться окончания исполнения логики
        if (!CacheManager.getInstance().getButton(buttonId).getAsync()) {
            log.INFO(externalExecLog.getShortName() + " Ожидается выполнение логики кнопки " + buttonId);
            // Blocks for up to 3 hours, then shutdownNow interrupts the task if it is still
            // running.
            executor.awaitTermination(3, TimeUnit.HOURS);
            executor.shutdownNow();
            log.INFO(externalExecLog.getShortName() + " Выполнена логика кнопки " + buttonId + " формируется ответ");
        }
    }
}
