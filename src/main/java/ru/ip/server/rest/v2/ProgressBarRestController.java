/*
 * Reports and controls the progress of long-running jobs recorded in the work_schedule_status
 * table, keyed by entity type (the table name) and entity id. getProgress reads that row; when
 * there is none, it answers with a NOT_STARTED row at zero progress, so the client gets the same
 * four fields either way. stopProgress changes nothing: it logs that the command was ignored and
 * returns the current progress. killProcess first requires that the row exists and names this
 * cluster node as its host. It then stops the model for request and working_period jobs,
 * interrupts the progress record and returns the refreshed progress through getProgress.
 */
package ru.ip.server.rest.v2;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.jboss.resteasy.annotations.GZIP;
import org.jboss.resteasy.annotations.cache.NoCache;

import ru.ip.server.SystemProperties;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.logging.Log;
import ru.ip.server.rest.v2.response.SingleObjectResponse;
import ru.ip.server.utils.AnyLogicUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.QueryUtils;
import ru.ip.server.utils.WorkScheduleStatusUtils;

/**
 * Загрузка данных для прогрессбар
 */
@Path("/v2/progress")
public class ProgressBarRestController implements ApiV2RestController {

    private static final Log log = Log.getLogger(ProgressBarRestController.class);

    @GET
    @GZIP
    @NoCache
    @Path("/get/{tableName}/{entityId}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getProgress(@PathParam("tableName") String tableName,
                                       @PathParam("entityId") int entityId) {
        try {
            // The keys t_name and e_id must match the named parameters in the where clause below.
            Map<String, Object> bindingMap = new HashMap<>();
            bindingMap.put("t_name", tableName);
            bindingMap.put("e_id", entityId);

            // Only these four columns are read, and they are the same keys the fallback map below
            // fills in.
            EntityDTO entityDTO = QueryUtils.select(Arrays.asList("entitytype", "entityid", "status", "progress"))
                    .from("work_schedule_status")
                    .where("entitytype=:t_name and entityid=:e_id")
                    .bind(bindingMap)
                    .getRecord();

            SingleObjectResponse singleObjectResponse = new SingleObjectResponse();
            if (!CommonUtils.isEmpty(entityDTO)) {
                singleObjectResponse.setContents(entityDTO.getFieldList());
            }
            else {
                //Вернуть ответ, заточенный под таблицу
                Map<String, Object> notFoundMap = new HashMap<>();
                // For example, GET /get/request/42 with no stored row returns entitytype=request,
                // entityid=42, status=NOT_STARTED and progress=0.
                notFoundMap.put("entitytype", tableName);
                notFoundMap.put("entityid", entityId);
                notFoundMap.put("status", "NOT_STARTED");
                notFoundMap.put("progress", 0);

                singleObjectResponse.setContents(notFoundMap);
            }

            return toSuccessResponse(singleObjectResponse);

        } catch (Exception e) {
            // Unlike the other handlers, failures here go back as an error response without being
            // logged.
            return toErrorResponse(e);
        }
    }

    @GET
    @GZIP
    @NoCache
    @Path("/stop/{tableName}/{entityId}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response stopProgress(@PathParam("tableName") String tableName,
                                 @PathParam("entityId") int entityId) {

        Map<String, Object> bindingMap = new HashMap<>();
        bindingMap.put("tname", tableName);
        bindingMap.put("eid", entityId);

        // The process tag, for example "request:42", is used only in the log text.
        String processTag = tableName + ":" + entityId;

        // Nothing is stopped; the caller simply receives the current progress.
        log.warn("STOP ExtApp command has been IGNORED: processTag=" + processTag);

        return getProgress(tableName, entityId);
    }


    @GET
    @GZIP
    @NoCache
    @Path("/kill/{tableName}/{entityId}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response killProcess(@PathParam("tableName") String tableName,
                                       @PathParam("entityId") int entityId) {
        // This method has no try/catch, so the ValidationExceptions below leave the method instead
        // of going through toErrorResponse.
        Map<String, Object> bindingMap = new HashMap<>();
        bindingMap.put("tname", tableName);
        bindingMap.put("eid", entityId);

        String processTag = tableName + ":" + entityId;

        // No column list is given here, and the row is read for its threadId and hostName values.
        EntityDTO progress = QueryUtils.select()
                .from("work_schedule_status")
                .where("entitytype=:tname and entityid=:eid")
                .bind(bindingMap)
                .getRecord();

        // A kill request for a job with no status row is rejected.
        if (CommonUtils.isEmpty(progress)) {
            throw new ValidationException("Progress for processTag=" + processTag);
        }

        log.warn("KILL ExtApp command has been received: thread=" + progress.getAsLong("threadId") + ", processTag=" + processTag);

        String runningHostName = progress.getAsString("hostName");
        // Without a recorded host, the code cannot tell whether the job runs on this node, so it
        // refuses.
        if (runningHostName == null || runningHostName.isEmpty()) {
            throw new ValidationException("Unknown running hostname, can't kill process for processTag=" + processTag);
        }
        // The host comparison ignores case; a job running on another node is refused, so the kill
        // must reach the node that runs it.
        if (!runningHostName.equalsIgnoreCase(SystemProperties.getInstance().getClusterNodeLocalAddress())) {
            log.warn("Ignore killProcess for " + processTag +" is running on another host: " + runningHostName);
            throw new ValidationException("Ignore killProcess for " + processTag + ". Process is running on another host: " + runningHostName);
        }

        // The table-name check ignores case, and only these two job types have a model stopped
        // before the interrupt.
        if ("request".equalsIgnoreCase(tableName)
                || "working_period".equalsIgnoreCase(tableName)) {
            AnyLogicUtils.stopModel(tableName, entityId);
        }

        // The interrupt is applied for every table name that got this far, not only the two above.
        WorkScheduleStatusUtils.interruptProgress(tableName, entityId);

        // The progress is read again after the interrupt, so the response shows the state it left
        // behind.
        return getProgress(tableName, entityId);
    }
}
