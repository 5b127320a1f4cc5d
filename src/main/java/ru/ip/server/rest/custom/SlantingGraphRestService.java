/*
 * Serves JSON under /custom for a slanting graph built around one working period record. Each
 * endpoint fills a response map, and any exception is caught and turned into an "error" entry,
 * with the HTTP status chosen by ExceptionUtils from the exception class. The graph path first
 * checks that tasks and request turnouts span at most 30 days, then loads the working period and
 * its request, and fills many keys from table queries and SlantingGraphRestServiceV2 helpers. Keys
 * added before a failure stay in the map next to "error". The redeployment path runs interpreted
 * library code with two task ids and answers 201 when it succeeds.
 */
package ru.ip.server.rest.custom;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.jboss.resteasy.annotations.GZIP;
import org.jboss.resteasy.annotations.cache.NoCache;
import org.joda.time.DateTime;

import ru.ip.server.ServerDTO;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.javainterpreter.JavaInterpreter;
import ru.ip.server.rest.data.ClientEntityDTO;
import ru.ip.server.utils.CalendarUtils;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ExceptionUtils;
import ru.ip.server.utils.QueryUtils;

@Path("/custom")
public class SlantingGraphRestService {

    /**
     * Upper bound, in days, on the span from the earliest start to the latest finish: a span of 30
     * passes and 31 is rejected.
     */
    private static final int MAX_TIME_FRAME_DAYS = 30;
    /**
     * Selects tasks whose parent is the given working period; the :_rec_id parameter is bound in
     * validateGraphTimeFrame.
     */
    private static final String TASKS_WHERE_QUERY = "parent_entitytype = 'working_period' and parent_entityid = :_rec_id";


    /**
     * Returns the full graph payload plus an "sps_location" entry for the same working period id.
     */
    @GET
    @GZIP
    @NoCache
    @Path("/slanting_grath/sps_location/{recordId}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getGraphTasksById(@PathParam("recordId") int recordId) {
        Map<String, Object> responseData = new HashMap<>();
        Response.Status status = Response.Status.OK;
        try {
            // If this throws, "sps_location" is never fetched, and the keys already added are
            // returned together with "error".
            getSlatingGraphResultList(responseData, recordId);
                responseData.put("sps_location", SlantingGraphRestServiceV2.getSpsLocationListData(recordId));
        } catch (Exception e) {
            ExceptionUtils.printStackTrace(e);
            responseData.put("error", ExceptionUtils.getCauseMessage(e));
            status = ExceptionUtils.getHttpStatusByExceptionClass(e);
        }
        // The status stays OK unless an exception replaced it with one chosen from its class.
        return Response.status(status).entity(responseData).build();
    }

    /**
     * Same payload as the sps_location endpoint but without that extra key.
     */
    @GET
    @GZIP
    @NoCache
    @Path("/slanting_grath/{recordId}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getGraphData(@PathParam("recordId") int recordId) {
        Map<String, Object> responseData = new HashMap<>();
        Response.Status status = Response.Status.OK;
        try {
            getSlatingGraphResultList(responseData, recordId);
        } catch (Exception e) {
            ExceptionUtils.printStackTrace(e);
            responseData.put("error", ExceptionUtils.getCauseMessage(e));
            status = ExceptionUtils.getHttpStatusByExceptionClass(e);
        }
        return Response.status(status).entity(responseData).build();
    }

    /**
     * Returns only the tasks list, with no time-frame check and no check that the working period
     * exists.
     */
    @GET
    @GZIP
    @NoCache
    @Path("/slanting_grath/{recordId}/tasks")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getTasksById(@PathParam("recordId") int recordId) {
        Map<String, Object> responseData = new HashMap<>();
        Response.Status status = Response.Status.OK;
        try {
            // Task entities come from the library-code helper and are converted to JSON maps in
            // their original order.
            responseData.put("tasks", convertEntityDtoListData(SlantingGraphRestServiceV2.getTasksDataFromClassLibraryCode(recordId)));
        } catch (Exception e) {
            ExceptionUtils.printStackTrace(e);
            responseData.put("error", ExceptionUtils.getCauseMessage(e));
            status = ExceptionUtils.getHttpStatusByExceptionClass(e);
        }
        return Response.status(status).entity(responseData).build();
    }

    @GET
    @GZIP
    @NoCache
    @Path("/slanting_grath/redeployment/{firstTaskId}/{secondTaskId}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getRedeploymentTask(@PathParam("firstTaskId") int firstTaskId, @PathParam("secondTaskId") int secondTaskId) {
        Map<String, Object> responseData = new HashMap<>();
        // Success or failure is decided inside callClassLibraryCode, which also writes the message
        // or error into the map.
        Response.Status status = callClassLibraryCode(responseData, firstTaskId, secondTaskId);
        return Response.status(status).entity(responseData).build();
    }

    /**
     * Runs a library expression that creates a relocation task from two tasks and reports CREATED
     * on success. Failures keep the exception-derived status and an error text that lists both
     * ids; for ids 5 and 7 the list reads "5 ,7".
     */
    public Response.Status callClassLibraryCode(Map<String, Object> responseData, int firstTaskId, int secondTaskId) {
        Response.Status status = Response.Status.CREATED;
        // The identifiers firstTaskId and secondTaskId in this expression are resolved from the
        // ServerDTO bindings set just below, so the names must match.
        String codeToEval = "Lib.IntersectionOfTasks.createRelocationTask(firstTaskId, secondTaskId)";
        ServerDTO serverDTO = new ServerDTO();
        serverDTO.set("firstTaskId", firstTaskId);
        serverDTO.set("secondTaskId", secondTaskId);
        try {
            // No result variable name is passed, so only success or failure of the evaluation
            // matters here.
            JavaInterpreter.evalBase(codeToEval, serverDTO, null);
            responseData.put("message", "Создан наряд на передислокацию");
        } catch (Exception e) {
            ExceptionUtils.printStackTrace(e);
            responseData.put("error", "Выполнение кода: " + codeToEval + " привело к ошибке, при объединении нарядов : "
                    + Stream.of(firstTaskId, secondTaskId).map(String::valueOf).collect(Collectors.joining(" ,"))
                    + " -> объединение не выполнено. Ошибка: " + ExceptionUtils.getCauseMessage(e));
            status = ExceptionUtils.getHttpStatusByExceptionClass(e);
        }
        return status;
    }


    /**
     * The where fragment is passed to QueryUtils as raw SQL text, so callers build it by string
     * concatenation.
     */
    private List<Map<String, Object>> getListData(String tableName, String whereQuery) {
        List<EntityDTO> itemList = QueryUtils.getRecordList(tableName, whereQuery);
        return convertEntityDtoListData(itemList);
    }

    private List<Map<String, Object>> convertEntityDtoListData(List<EntityDTO> data) {
        List<Map<String, Object>> resultList = new ArrayList<>();
        // Each entity becomes one JSON map through ClientEntityDTO, keeping the list order.
        data.forEach(item -> resultList.add(ClientEntityDTO.fromEntityDTO(item).getJson()));
        return resultList;
    }

    /**
     * Validation runs before the working period lookup, so an id with no tasks or turnouts can
     * fail with a time-frame ValidationException before the not-found check is reached.
     */
    private void getSlatingGraphResultList(Map<String, Object> responseData, int recordId) {
        validateGraphTimeFrame(recordId);
        final EntityDTO workingPeriod = QueryUtils.getRecordById("working_period", recordId);
        if (CommonUtils.isEmpty(workingPeriod)) {
            // "Период времени с id=999 не найден"
            throw new IllegalArgumentException("Период времени с id=" + recordId + " не найден");
        }
        responseData.put("working_period", ClientEntityDTO.fromEntityDTO(workingPeriod).getJson());
        responseData.put("tasks", convertEntityDtoListData(SlantingGraphRestServiceV2.getTasksDataFromClassLibraryCode(recordId)));
        EntityDTO request = null;
        Integer requestId = null;
        // The request is loaded and checked only when the working period refers to one; otherwise
        // requestId and request stay null for the steps below.
        if (workingPeriod.get("request") != null) {
            requestId = workingPeriod.getAsInteger("request");
            request = QueryUtils.getRecordById("request", requestId);
            if (CommonUtils.isEmpty(request)) {
                // "Запрос в период времени с id=999 не найден"
                throw new IllegalArgumentException("Запрос в период времени с id=" + workingPeriod.getEntityTypeId() + " не найден");
            }
        }
        responseData.put("request", ClientEntityDTO.fromEntityDTO(request).getJson());
        // Each track table is filtered by the request id; requestId 42 gives the fragment
        // "request=42".
        responseData.put("track_topology", getListData("track_topology", "request=" + requestId));
        responseData.put("track_situation", getListData("track_situation", "request=" + requestId));
        responseData.put("track_point_object", getListData("track_point_object", "request=" + requestId));
        responseData.put("track_constructions", getListData("track_constructions", "request=" + requestId));
        responseData.put("track_grading", getListData("track_grading", "request=" + requestId));
        responseData.put("track_sep_layer", getListData("track_sep_layer", "request=" + requestId));
        responseData.put("track_ballast_depth", getListData("track_ballast_depth", "request=" + requestId));
        responseData.put("track_turnout", getListData("track_turnout", "request=" + requestId));
        // These requirement helpers take the working period id, while unusual_kms below takes the
        // request id.
        responseData.put("personal_daily_requirements", SlantingGraphRestServiceV2.getPersonalDailyRequirement(recordId));
        responseData.put("machine_daily_requirements", SlantingGraphRestServiceV2.getMachineDailyRequirement(recordId));
        responseData.put("summary_requirements", SlantingGraphRestServiceV2.getSummaryRequirement(recordId));
        responseData.put("unusual_kms", SlantingGraphRestServiceV2.getUnusualKms(requestId));
        responseData.put("request_turnout_to_working_periods", SlantingGraphRestServiceV2.getRequestTurnoutWorkingPeriod(recordId));
        responseData.put("wp_m_req", SlantingGraphRestServiceV2.getFilteredWPMachineRequirements(recordId));
        responseData.put("head_data", SlantingGraphRestServiceV2.getHeadData(recordId));
    }

    /**
     * Computes the graph's time window as the union of the task window and the request-turnout
     * window. It throws ValidationException when neither source gives both bounds, or when the
     * window is longer than MAX_TIME_FRAME_DAYS.
     */
    public void validateGraphTimeFrame(Integer workingPeriodId) {
        DateTime minStartTime = null, maxFinishTime = null, tasksMinStartTime = null, tasksMaxFinishTime = null, turnoutMinStartTime = null, turnoutMaxFinishTime = null;
        // A min/max aggregate over the working period's tasks; the columns are null when no tasks
        // match.
        EntityDTO tasksTimeFrame = QueryUtils.selectSql(
                "select min(planned_start) min_start, max(planned_finish) max_finish from v_task where " + TASKS_WHERE_QUERY
        ).bind("_rec_id", workingPeriodId).getRecord();
        if (!CommonUtils.isEmpty(tasksTimeFrame)) {
            tasksMinStartTime = tasksTimeFrame.getDateTime("min_start");
            tasksMaxFinishTime = tasksTimeFrame.getDateTime("max_finish");
        }
        // The base turnout query text is produced by interpreted library code, and the value of
        // its clQuery variable is read back as a string.
        String requestTurnoutBaseQuery = CastUtils.getStringValue(
                JavaInterpreter.evalBase(
                        "String clQuery = Lib.SlantingGraphQueries.getRequestTurnoutWorkingPeriodQuery()",
                        new ServerDTO(),
                        "clQuery"
                )
        );
        // Wraps the base query as a subquery, so it must expose planned_start and planned_finish
        // columns and accept the recid parameter bound below.
        String requestTurnoutFrameQuery = "select min(_bq.planned_start) min_start, max(_bq.planned_finish) max_finish from (" +
                requestTurnoutBaseQuery +
                ") _bq";
        EntityDTO requestTurnoutFrame = QueryUtils.selectSql(requestTurnoutFrameQuery).bind("recid", workingPeriodId).getRecord();
        if (!CommonUtils.isEmpty(requestTurnoutFrame)) {
            turnoutMinStartTime = requestTurnoutFrame.getDateTime("min_start");
            turnoutMaxFinishTime = requestTurnoutFrame.getDateTime("max_finish");
        }
        // When both sources have a start, the earlier one wins; otherwise emptySub receives both
        // values, at least one of them null.
        if (tasksMinStartTime != null && turnoutMinStartTime != null)
            minStartTime = tasksMinStartTime.isBefore(turnoutMinStartTime) ? tasksMinStartTime : turnoutMinStartTime;
        else
            minStartTime = CommonUtils.emptySub(tasksMinStartTime, turnoutMinStartTime);

        // When both sources have a finish, the later one wins; otherwise emptySub decides in the
        // same way.
        if (tasksMaxFinishTime != null && turnoutMaxFinishTime != null)
            maxFinishTime = tasksMaxFinishTime.isAfter(turnoutMaxFinishTime) ? tasksMaxFinishTime : turnoutMaxFinishTime;
        else
            maxFinishTime = CommonUtils.emptySub(tasksMaxFinishTime, turnoutMaxFinishTime);

        // Reached when no usable start or finish came from either query.
        if (minStartTime == null || maxFinishTime == null) {
            // "Временные границы не определены для %recid%"
            throw new ValidationException("Временные границы не определены для " + workingPeriodId);
        }
        // If getDaysBetween gives 31 for the window, the check below throws; a result of 30 or
        // less lets the graph load.
        int daysBetween = CalendarUtils.getDaysBetween(minStartTime, maxFinishTime).intValue();
        if (daysBetween > MAX_TIME_FRAME_DAYS) {
            throw new ValidationException("Временной интервал графика (" + daysBetween + " дн.) превышает максимальный ("
                    + MAX_TIME_FRAME_DAYS + " дн.) для " + workingPeriodId);
        }
    }
}
