/*
 * REST endpoint that returns four datasets for the repair plan report, each filtered by the same
 * list of working period ids. getRepairPlanData validates the body and then calls the four private
 * loaders one after another. Each loader gets its SQL text by evaluating a Lib.RepairPlanQueries
 * call in JavaInterpreter, binds the ids as workingperiodids, and turns every record into a JSON
 * map through ClientEntityDTO. Any exception is caught, logged and reported as an error entry
 * together with an HTTP status.
 */
package ru.ip.server.rest.custom;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.jboss.resteasy.annotations.GZIP;
import org.jboss.resteasy.annotations.cache.NoCache;

import ru.ip.server.ServerDTO;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;
import ru.ip.server.javainterpreter.JavaInterpreter;
import ru.ip.server.logging.ExecutionTimer;
import ru.ip.server.rest.data.ClientEntityDTO;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ExceptionUtils;
import ru.ip.server.utils.QueryUtils;

@Path("/custom")
public class RepairPlanRestService {

    /**
     * Метод предназначен для выгрузки данных для отчета "План ремонтных работ"
     * @param postBody входящие параметры
     * @return данные в формате JSON
     */
    @POST
    @Path("/repair_plan")
    @Produces(MediaType.APPLICATION_JSON)
    @GZIP
    @NoCache
    public Response getRepairPlanData(Map<String,Object> postBody) {
        Map<String,Object> responseData = new HashMap<>();
        // Only the catch block changes the status from OK, so the same response map is returned on
        // success and on failure.
        Status status = Status.OK;
        try {
            if(CommonUtils.isEmpty(postBody) ){
                throw new ServerException("postBody cant be null");
            }
            // The ids are read as a list of integers by CastUtils, and an empty list is rejected
            // the same way as a missing key.
            List<Integer> workingPeriodIds = CastUtils.getIntegerArray(postBody.get("workingPeriodIds"));
            if(CommonUtils.isEmpty(workingPeriodIds)) {
                throw new ServerException("workingPeriodIds cant be null");
            }
            // The timer starts only after validation passes, and each labelled stop comes after
            // the loader whose result key it shares.
            ExecutionTimer executionTimer = new ExecutionTimer(RepairPlanRestService.class, "getRepairPlanData");

            // получение данных по требованиям, связанным с периодами
            responseData.put("requestData", getRequestData(workingPeriodIds));
            executionTimer.stop("requestData");

            // получение агрегирующих данных по требованиям, связанным с периодами
            responseData.put("requestAggregates", getRequestAggregates(workingPeriodIds));
            executionTimer.stop("requestAggregates");

            // получение данных по правилам отклонений
            responseData.put("turnoutData", getTurnoutData(workingPeriodIds));
            executionTimer.stop("turnoutData");

            // получение данных по машинам по связанным периодам
            responseData.put("trackMachinesData", getTrackMachines(workingPeriodIds));
            executionTimer.stop("trackMachinesData");

            executionTimer.stop();
        } catch (Exception e) {
            ExceptionUtils.printStackTrace(e);
            // On failure the map may already hold datasets from loaders that finished before the
            // exception; they are returned next to the error message.
            responseData.put("error", ExceptionUtils.getCauseMessage(e));
            status = getHttpStatusByExceptionClass(e);
        }
        return Response.status(status).entity(responseData).build();
    }

    /**
     * Only IllegalArgumentException and its subclasses map to 400 Bad Request; any other exception
     * maps to 500.
     */
    private Status getHttpStatusByExceptionClass(Exception e) {
        if(e instanceof IllegalArgumentException)
            return Response.Status.BAD_REQUEST;
        return Response.Status.INTERNAL_SERVER_ERROR;
    }

    private List<Map<String,Object>> getRequestAggregates(List<Integer> workingPeriodIds){
        // The query text comes from evaluating a script that assigns
        // Lib.RepairPlanQueries.getRequestAggregatesQuery() to clQuery. evalBase is given that
        // variable name, and its value is converted to the SQL string.
        String sqlQuery = CastUtils.getStringValue(JavaInterpreter.evalBase("String clQuery = Lib.RepairPlanQueries.getRequestAggregatesQuery()", new ServerDTO(), "clQuery"));

        // The whole id list is bound to the single named parameter workingperiodids, so the query
        // has to accept a collection at that parameter.
        List<EntityDTO> itemList = QueryUtils.selectSql(sqlQuery)
                .bind("workingperiodids", workingPeriodIds)
                .getRecordList();

        List<Map<String, Object>> resultList = new ArrayList<>();

        // Records are converted in query order, each into its ClientEntityDTO JSON map; when there
        // are no rows the result is an empty list.
        itemList.forEach(
                item -> resultList.add(ClientEntityDTO.fromEntityDTO(item).getJson())
        );

        return resultList;
    }

    /**
     * Follows the same steps as getRequestAggregates, with getRequestDataQuery as the query
     * source.
     */
    private List<Map<String,Object>> getRequestData(List<Integer> workingPeriodIds){
        String sqlQuery = CastUtils.getStringValue(JavaInterpreter.evalBase("String clQuery = Lib.RepairPlanQueries.getRequestDataQuery()", new ServerDTO(), "clQuery"));

        List<EntityDTO> itemList = QueryUtils.selectSql(sqlQuery)
                .bind("workingperiodids", workingPeriodIds)
                .getRecordList();

        List<Map<String, Object>> resultList = new ArrayList<>();

        itemList.forEach(
                item -> resultList.add(ClientEntityDTO.fromEntityDTO(item).getJson())
        );

        return resultList;
    }

    /**
     * Same pattern, with getTurnoutDataQuery as the query source.
     */
    private List<Map<String,Object>> getTurnoutData(List<Integer> workingPeriodIds){
        String sqlQuery = CastUtils.getStringValue(JavaInterpreter.evalBase("String clQuery = Lib.RepairPlanQueries.getTurnoutDataQuery()", new ServerDTO(), "clQuery"));

        List<EntityDTO> itemList = QueryUtils.selectSql(sqlQuery)
                .bind("workingperiodids", workingPeriodIds)
                .getRecordList();

        List<Map<String, Object>> resultList = new ArrayList<>();

        itemList.forEach(
                item -> resultList.add(ClientEntityDTO.fromEntityDTO(item).getJson())
        );

        return resultList;
    }

    /**
     * Same pattern, with getTrackMachinesQuery as the query source.
     */
    private List<Map<String,Object>> getTrackMachines(List<Integer> workingPeriodIds){
        String sqlQuery = CastUtils.getStringValue(JavaInterpreter.evalBase("String clQuery = Lib.RepairPlanQueries.getTrackMachinesQuery()", new ServerDTO(), "clQuery"));

        List<EntityDTO> itemList = QueryUtils.selectSql(sqlQuery)
                .bind("workingperiodids", workingPeriodIds)
                .getRecordList();

        List<Map<String, Object>> resultList = new ArrayList<>();

        itemList.forEach(
                item -> resultList.add(ClientEntityDTO.fromEntityDTO(item).getJson())
        );

        return resultList;
    }

}
