/*
 * Handles a JSON POST to /model/run that starts a model calculation on this server and tracks it
 * in an external_application_exec_log record. The record is built from the cached entity
 * description and inserted with status RUNNING, this node's endpoint as destination and the
 * request's remote address as source. It is then set to SUCCESS or FAILED and updated once the run
 * call returns or throws. Failures come back as an error response instead of propagating.
 */
package ru.ip.server.external;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import ru.ip.server.ServerContext;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.cluster.ClusterNode;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;
import ru.ip.server.logging.Log;
import ru.ip.server.rest.v2.ApiV2RestController;
import ru.ip.server.rest.v2.request.RunModelRequest;
import ru.ip.server.utils.AnyLogicUtils;

@Path("/model")
public class ModelRestController implements ApiV2RestController {
    /**
     * Sub-path joined to the class-level /model, giving POST /model/run.
     */
    public final static String RUN_MODEL_PATH = "/run";
    private final static Log log = Log.getLogger(ModelRestController.class);

    @POST
    @Path(ModelRestController.RUN_MODEL_PATH)
    @Consumes("application/json")
    @Produces("application/json")
    public Response runModel(RunModelRequest request) {
        // запись о модели в журнале внешних запусков
        EntityDTO externalExecLog = new EntityDTO(CacheManager.getInstance()
            .getEntityDescription("external_application_exec_log"));

        Response errorResponse = null;
        try {
            // The endpoint address is resolved first; if the local node is absent, the
            // ServerException goes to the catch below and the run is reported as FAILED.
            String localAddress = ((ClusterNode) ServerContext.getInstance().getLocalNode()
                    .orElseThrow(() -> new ServerException("Не удалось получить адрес текущего сервера.")))
                    .getEndpointAddress();

            externalExecLog.set("status", "RUNNING");
            externalExecLog.set("destinationNode", localAddress);
            externalExecLog.set("sourceNode", request.getRemoteAddress());
            // The record is inserted before the model starts, so it exists with RUNNING for the
            // whole run.
            externalExecLog.doInsert();

            log.info(String.format(
                    "[%s] Выполнен запрос на расчёт модели %s с сервера %s на сервер %s",
                    externalExecLog.getShortName(), request.getModelName(), request.getRemoteAddress(),
                    localAddress)
            );

            // выполняем запрос на расчёт модели
            AnyLogicUtils.runModel(request);

            log.info(String.format("[%s] Модель '%s' запущена", externalExecLog.getShortName(), request.getModelName()));

            externalExecLog.set("status", "SUCCESS");
        } catch (Exception e) {
            // The response built from the exception is returned to the caller after the log status
            // is updated.
            log.info(String.format("Ошибка запуска модели '%s': %s", request.getModelName(), e));
            errorResponse = toErrorResponse(e);
            externalExecLog.set("status", "FAILED");
        }
        // Runs on both paths and persists whichever final status was set above.
        externalExecLog.doUpdate();

        // A null errorResponse means the try block finished, so the caller gets an empty 200 OK.
        return errorResponse != null ? errorResponse : Response.ok().build();
    }
}
