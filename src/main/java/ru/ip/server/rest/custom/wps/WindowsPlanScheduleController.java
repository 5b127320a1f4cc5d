/*
 * Serves a POST endpoint that gathers several result sets for a planning schedule in one JSON
 * response. For each WindowsPlanScheduleDataEnum constant it builds an interpreter expression,
 * evaluates it to obtain an SQL query string, runs that query with the request's year, month and
 * branch bindings, and stores the rows under the constant's parameter name. A failure for one
 * parameter records its message in a shared errors map under that name and does not stop the rest.
 * Only an exception escaping the whole loop sets a non-OK status.
 */
package ru.ip.server.rest.custom.wps;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.jboss.resteasy.annotations.GZIP;
import org.jboss.resteasy.annotations.cache.NoCache;

import ru.ip.server.ServerDTO;
import ru.ip.server.javainterpreter.JavaInterpreter;
import ru.ip.server.rest.data.ClientEntityDTO;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.ExceptionUtils;
import ru.ip.server.utils.QueryUtils;

@Path("/v2/custom")
public class WindowsPlanScheduleController {
	
    private static final String CLASS_LIBRARY_CODE = "Lib.WPSDataProducer";
    private static final String CODE_RETURN_PARAM = "data";
    /**
     * Formats to an assignment such as data = Lib.WPSDataProducer.getTasksQuery(), which leaves
     * the query text in the interpreter variable named by CODE_RETURN_PARAM.
     */
    private static final String CODE_PATTERN = "%s = %s.%s";
    private static final String ERROR_PARAM_NAME = "errors";
    private static final String NON_PARAM_ERROR = "nonParamError";

	@POST
	@GZIP
	@NoCache
	@Path("/windows_plan_schedule")
	@Produces({MediaType.APPLICATION_JSON})
	public Response getWPSData(WindowsPlanScheduleRequest requestBody) {
		
		Map<String, Object> responseData = new HashMap<String, Object>();
		Map<String, Object> errorsParam = new HashMap<String, Object>();
		Status status = Status.OK;
		
		try {
			
			// Fills responseData and errorsParam in place, so a partial result is still returned
			// when some parameters fail.
			this.getDataFromCode(responseData, errorsParam, requestBody);
			
		} catch (Exception e) {
			ExceptionUtils.printStackTrace(e);
			errorsParam.put(NON_PARAM_ERROR, ExceptionUtils.getCauseMessage(e));
			// Status is chosen only here; per-parameter failures leave it OK and appear only in
			// the errors map.
			status = this.getHttpStatusByExceptionClass(e);
		}
		
		// The errors key is added only when at least one message exists.
		if (errorsParam.isEmpty() == false) {
			responseData.put(ERROR_PARAM_NAME, errorsParam);
		}
		
		return Response.status(status).entity(responseData).build();
	}
	
	private void getDataFromCode(Map<String, Object> responseData, Map<String, Object> errorsParam, WindowsPlanScheduleRequest requestBody) {
		
		for (WindowsPlanScheduleDataEnum param : WindowsPlanScheduleDataEnum.values()) {
			
			try {
				
				ServerDTO serverDTO = new ServerDTO();
				String code = this.buildParamCode(param);
				// Evaluates the assignment, reads back the variable data and converts it to a
				// string, which is then run as SQL.
				String query = CastUtils.getStringValue(JavaInterpreter.evalBase(code, serverDTO, CODE_RETURN_PARAM));
				
				// Each record is converted through ClientEntityDTO into a field map before being
				// listed.
				List<Map<String, Object>> paramValue = QueryUtils
						.selectSql(query)
						.bind(requestBody.getBindings())
						.getRecordList()
						.stream()
						.map(item -> ClientEntityDTO.fromEntityDTO(item).getJson())
                        .collect(Collectors.toList());
				
				responseData.put(param.getParamName(), paramValue);
				
			} catch (Exception e) {
				ExceptionUtils.printStackTrace(e);
				errorsParam.put(param.getParamName(), ExceptionUtils.getCauseMessage(e));
			}
		}
    }
	
	private String buildParamCode(WindowsPlanScheduleDataEnum param) {
		return String.format(CODE_PATTERN, CODE_RETURN_PARAM, CLASS_LIBRARY_CODE, param.getMethod());
	}

	/**
	 * IllegalArgumentException maps to 400; any other exception maps to 500.
	 */
	private Status getHttpStatusByExceptionClass(Exception e) {
		if (e instanceof IllegalArgumentException) {
			return Status.BAD_REQUEST;
		} else {
			return Status.INTERNAL_SERVER_ERROR;
		}
	}

}
