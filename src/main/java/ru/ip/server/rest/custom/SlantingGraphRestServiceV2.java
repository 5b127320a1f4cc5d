/*
 * Serves JSON data for a working period's slanting graph under /v2/custom. The main path loads the
 * working_period record and the request it points to, then fills one map with track tables
 * filtered by that request, requirement rows from SQL text produced by class-library code, and
 * header sections built by evaluating library code through JavaInterpreter. Each endpoint catches
 * any exception, adds its cause message under "error" and returns 400 for IllegalArgumentException
 * or 500 otherwise. Keys already put before the failure stay in the body. Library-code failures
 * inside getEntityDtoListFromCode do not fail the request: they become empty lists plus a context
 * message.
 */
package ru.ip.server.rest.custom;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.jboss.resteasy.annotations.GZIP;
import org.jboss.resteasy.annotations.cache.NoCache;

import ru.ip.server.ServerDTO;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.database.sql.QueryType;
import ru.ip.server.database.sql.SimpleQuery;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.javainterpreter.JavaInterpreter;
import ru.ip.server.presentation.DisplaySearchFields;
import ru.ip.server.rest.v2.Server2ClientConverter;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.ExceptionUtils;
import ru.ip.server.utils.QueryUtils;

/**
 * Holds no fields, so every call works only on the map it creates itself.
 */
@Path("/v2/custom")
public class SlantingGraphRestServiceV2 {

	/**
	 * Получение рабочего периода по id для построения графика + дислокация ССП
	 */
	@GET
	@GZIP
	@NoCache
	@Path("/slanting_graph/sps_location/{recordId}")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getDashboardSPSById(@PathParam("recordId") int recordId) {
		// Filled in place by getSlatingGraphResultList. On error it keeps whatever keys were added
		// before the exception, alongside "error".
		Map<String, Object> responseData = new HashMap<>();
		Status status = Status.OK;
		try {
			// Runs first, so a missing working period or request throws before sps_location is
			// built, and that key is then absent.
			getSlatingGraphResultList(responseData, recordId);
			responseData.put("sps_location", getSpsLocationListData(recordId));
		}  catch(Exception e) {
			ExceptionUtils.printStackTrace(e);
			responseData.put("error", ExceptionUtils.getCauseMessage(e));
			// Only the status changes here. The response is still built below with the partial map
			// as its entity.
			status = getHttpStatusByExceptionClass(e);
		}
		// The status stays OK unless the catch block replaced it.
		return Response.status(status).entity(responseData).build();
	}

	/**
	 * Получение рабочего периода по id для построения графика
	 */
	@GET
	@GZIP
	@NoCache
	@Path("/slanting_graph/{recordId}")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getDashboardById(@PathParam("recordId") int recordId) {
		Map<String, Object> responseData = new HashMap<>();
		Status status = Status.OK;
		try {
			getSlatingGraphResultList(responseData, recordId);
		}  catch(Exception e) {
			ExceptionUtils.printStackTrace(e);
			responseData.put("error", ExceptionUtils.getCauseMessage(e));
			status = getHttpStatusByExceptionClass(e);
		}
		return Response.status(status).entity(responseData).build();
	}

	/**
	 * Returns only the task list, without first checking that the working period exists. If the
	 * library code fails, "tasks" is an empty list and the status stays 200.
	 */
	@GET
	@GZIP
	@NoCache
	@Path("/slanting_graph/{recordId}/tasks")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getTasksById(@PathParam("recordId") int recordId) {
		Map<String, Object> responseData = new HashMap<>();
		Status status = Status.OK;
		try {
			responseData.put("tasks", getTasksData(recordId));
		}  catch(Exception e) {
			ExceptionUtils.printStackTrace(e);
			responseData.put("error", ExceptionUtils.getCauseMessage(e));
			status = getHttpStatusByExceptionClass(e);
		}
		return Response.status(status).entity(responseData).build();
	}

	@GET
	@GZIP
	@NoCache
	@Path("/slanting_graph/redeployment/{firstTaskId}/{secondTaskId}")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getRedeploymentTask(@PathParam("firstTaskId") int firstTaskId, @PathParam("secondTaskId") int secondTaskId) {
		// Delegates to the non-V2 service through a fresh instance on each call, so that service's
		// behaviour and status handling apply unchanged.
		return new SlantingGraphRestService().getRedeploymentTask(firstTaskId, secondTaskId);
	}

	/**
	 * Fills responseData in a fixed order. It throws IllegalArgumentException, and so produces a
	 * 400, when the working period is missing or its request reference points to no record.
	 */
	private void getSlatingGraphResultList(Map<String, Object> responseData, int recordId) {
		EntityDescription wpEntityDescription = CacheManager.getInstance().getEntityDescription("working_period");
		EntityDTO workingPeriod = QueryUtils.select().from(wpEntityDescription).whereId(recordId).getRecord();
		if (CommonUtils.isEmpty(workingPeriod)) {
			// Thrown before any key is put, so the 400 body for a missing period carries only
			// "error".
			throw new IllegalArgumentException("Период времени с id=" + recordId + " не найден");
		}
		responseData.put("working_period", Server2ClientConverter.toSlantingGraphClientDTO(workingPeriod, wpEntityDescription, false));

		// Puts the same tasks payload that getTasksById returns, with subtasks attached to each
		// task.
		responseData.put("tasks", getTasksData(recordId));
		EntityDTO request = null;
		Integer requestId = null;

		// The request is optional. When the period has none, request and requestId stay null, and
		// that null is passed on to the converter and into the filter strings below.
		if (workingPeriod.get("request") != null) {
			requestId = workingPeriod.getAsInteger("request");
			request = QueryUtils.getRecordById("request", requestId);
			if (CommonUtils.isEmpty(request)) {
				throw new IllegalArgumentException("Запрос в период времени с id=" + recordId + " не найден");
			}
		}
		// Looked up even when request is null, since the converter is always called for the
		// "request" key.
		EntityDescription rqEntityDescription = CacheManager.getInstance().getEntityDescription("request");
		responseData.put("request", Server2ClientConverter.toSlantingGraphClientDTO(request, rqEntityDescription, false));
		//Секции дороги
		responseData.put("track_topology", getListData("track_topology", "request=" + requestId));
		//Ситуация пути
		responseData.put("track_situation", getListData("track_situation", "request=" + requestId));
		//Точечные объекты
		responseData.put("track_point_object", getListData("track_point_object", "request=" + requestId));
		//Сооружения пути
		responseData.put("track_constructions", getListData("track_constructions", "request=" + requestId));
		//Земляное полотно
		responseData.put("track_grading", getListData("track_grading", "request=" + requestId));
		//Разделительный слой
		responseData.put("track_sep_layer", getListData("track_sep_layer", "request=" + requestId));
		//Глубина балластной призмы
		responseData.put("track_ballast_depth", getListData("track_ballast_depth", "request=" + requestId));
		//Стрелочные переводы
		responseData.put("track_turnout", getListData("track_turnout", "request=" + requestId));
		//Потребность в персонале в рабочий день
		responseData.put("personal_daily_requirements", getPersonalDailyRequirement(recordId));
		//Потребность в технике в рабочий день
		responseData.put("machine_daily_requirements", getMachineDailyRequirement(recordId));
		//Суммарная потребность в персонале и технике в рабочий день
		responseData.put("summary_requirements", getSummaryRequirement(recordId));
		//Необычные км
		responseData.put("unusual_kms", getUnusualKms(requestId));
		//Стрелки с периодами выделения на работы
		responseData.put("request_turnout_to_working_periods", getRequestTurnoutWorkingPeriod(recordId));
		//Требования к выделяемой технике
		responseData.put("wp_m_req", getFilteredWPMachineRequirements(recordId));
		//Параметры в шапке графика
		responseData.put("head_data", getHeadData(recordId));
	}

	/**
	 * The where text is used as given, e.g. "request=12" or "task=7". Each row is read with
	 * DEFAULT_DISPLAY and converted like the other graph DTOs. No rows give an empty list.
	 */
	private static List<Map<String, Object>> getListData(String tableName, String whereQuery) {
		EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(tableName);
		List<EntityDTO> itemList = QueryUtils.select().from(entityDescription).where(whereQuery).getRecordList(QueryType.DEFAULT_DISPLAY);
		List<Map<String, Object>> resultList = new ArrayList<>();
		itemList.forEach(item -> resultList.add(Server2ClientConverter.toSlantingGraphClientDTO(item, entityDescription, false)));
		return resultList;
	}

	/**
	 * Takes the task rows from library code, converts each one, then attaches its own "subtasks"
	 * list. For example, a task whose taskid is 7 gets the subtask rows matching "task=7".
	 */
	public static List<Map<String, Object>> getTasksData(Integer recordId) {
		EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription("task");
		List<EntityDTO> itemList = getTasksDataFromClassLibraryCode(recordId);
		List<Map<String, Object>> resultList = new ArrayList<>();
		itemList.forEach(item -> {
			Map<String, Object> itemFields = Server2ClientConverter.toSlantingGraphClientDTO(item, entityDescription, false);
			itemFields.put("subtasks", getListData("subtask", "task=" + item.getAsInteger("taskid")));
			resultList.add(itemFields);
		});
		return resultList;
	}

	/**
	 * The library expression reads the recordId variable that getEntityDtoListFromCode sets on the
	 * ServerDTO.
	 */
	public static List<EntityDTO> getTasksDataFromClassLibraryCode(Integer recordId) {
		return getEntityDtoListFromCode("task", "Lib.SlantingGraphUtils.getTasksData(recordId)", recordId);
	}

	public static List<Map<String, Object>> getPersonalDailyRequirement(Integer recordId) {
		// Fetches the SQL text from library code on every call. The :reqid placeholder receives
		// the working-period id passed in. Errors from evalBase or the query are not caught here,
		// so they reach the endpoint's catch and usually give a 500.
		final String QUERY = CastUtils.getStringValue(JavaInterpreter.evalBase("String clQuery = Lib.SlantingGraphQueries.getPersonalDailyRequirementQuery()", new ServerDTO(), "clQuery"));
		List<EntityDTO> itemList = QueryUtils.selectSql(QUERY).bind("reqid", recordId).getRecordList();
		List<Map<String, Object>> resultList = new ArrayList<>();
		itemList.forEach(item -> resultList.add(item.getFieldList()));
		return resultList;
	}

	/**
	 * Same steps as getPersonalDailyRequirement, using the summary query and the same reqid
	 * binding.
	 */
	public static List<Map<String, Object>> getSummaryRequirement(Integer recordId) {
		final String QUERY = CastUtils.getStringValue(JavaInterpreter.evalBase("String clQuery = Lib.SlantingGraphQueries.getSummaryRequirementQuery()", new ServerDTO(), "clQuery"));
		List<EntityDTO> itemList = QueryUtils.selectSql(QUERY).bind("reqid", recordId).getRecordList();
		List<Map<String, Object>> resultList = new ArrayList<>();
		itemList.forEach(item -> resultList.add(item.getFieldList()));
		return resultList;
	}

	/**
	 * Same steps again, with the machine query. Each row is returned as its raw field map, without
	 * conversion.
	 */
	static List<Map<String, Object>> getMachineDailyRequirement(Integer recordId) {
		final String QUERY = CastUtils.getStringValue(JavaInterpreter.evalBase("String clQuery = Lib.SlantingGraphQueries.getMachineDailyRequirementQuery()", new ServerDTO(), "clQuery"));
		List<EntityDTO> itemList = QueryUtils.selectSql(QUERY).bind("reqid", recordId).getRecordList();
		List<Map<String, Object>> resultList = new ArrayList<>();
		itemList.forEach(item -> resultList.add(item.getFieldList()));
		return resultList;
	}
	/**
	 * Selects only km and pk_count, and binds the request id rather than the working-period id
	 * used by the neighbouring queries.
	 */
	static List<Map<String, Object>> getUnusualKms(Integer requestId) {
		List<EntityDTO> itemList = QueryUtils.select(Arrays.asList("km","pk_count")).from("unusual_km").where("request=:reqid").bind("reqid", requestId).getRecordList();
		List<Map<String, Object>> resultList = new ArrayList<>();
		itemList.forEach(item -> resultList.add(item.getFieldList()));
		return resultList;
	}

	/**
	 * This library query uses the placeholder name recid instead of reqid.
	 */
	static List<Map<String, Object>> getRequestTurnoutWorkingPeriod(Integer recordId) {
		final String QUERY = CastUtils.getStringValue(JavaInterpreter.evalBase("String clQuery = Lib.SlantingGraphQueries.getRequestTurnoutWorkingPeriodQuery()", new ServerDTO(), "clQuery"));
		List<EntityDTO> itemList = QueryUtils.selectSql(QUERY).bind("recid", recordId).getRecordList();
		return itemList.stream().map(EntityDTO::getFieldList).collect(Collectors.toList());
	}

	/**
	 * Требования к выделяемой технике за исключением "Хоппер-дозаторы", "Платформы УСО",
	 * "Платформы универсальные","Вагоны для сопровождения техники"
	 */
	static List<Map<String, Object>> getFilteredWPMachineRequirements(Integer recordId) {

		// The working period is matched through DisplaySearchFields with working_periodid, and the
		// machine-type exclusion is added as a where clause. Rows come back as raw field maps.
		SimpleQuery wp_m_req = QueryUtils.select().from("wp_m_req");
		HashMap<String, Object> map = new HashMap<>();
		map.put("working_periodid", recordId);
		wp_m_req.setDisplayData(new DisplaySearchFields(map));
		wp_m_req.where("machine_type NOT IN ('Хоппер-дозаторы', 'Платформы УСО', 'Платформы универсальные', 'Вагоны для сопровождения техники')");

		return wp_m_req.getRecordList().stream().map(EntityDTO::getFieldList).collect(Collectors.toList());
	}

	/**
	 * Goes through the error-tolerant path, so a failure in the library code yields an empty
	 * sps_location list rather than an error response.
	 */
	public static List<Map<String, Object>> getSpsLocationListData(Integer recordId) {
		return  getDataFromCode("sps_location", "Lib.SlantingGraphUtils.getSPSLocationByWP(recordId)", recordId);
	}

	/**
	 * LinkedHashMap keeps the seven sections in the order they are added. A section whose code
	 * fails is still present as an empty list.
	 */
	static Map<String, Object> getHeadData(Integer recordId) {
		Map<String, Object> headData = new LinkedHashMap<>();
		collectDataFromCode("track_topology", "Lib.SlantingGraphUtils.getWPTrackTopologyData(recordId)", recordId, headData);
		collectDataFromCode("track_sep_layer", "Lib.SlantingGraphUtils.getWPTrackSepLayerData(recordId)", recordId, headData);
		collectDataFromCode("track_uploading_place", "Lib.SlantingGraphUtils.getWPTrackUploadingPlace(recordId)", recordId, headData);
		collectDataFromCode("cuvett_cleaning", "Lib.SlantingGraphUtils.getWPCuvettCleaningData(recordId)", recordId, headData);
		collectDataFromCode("track_sep_layer_by_km", "Lib.SlantingGraphUtils.getWPTrackSepLayerByKm(recordId)", recordId, headData);
		collectDataFromCode("track_ballast", "Lib.SlantingGraphUtils.getWPTrackBallastByKm(recordId)", recordId, headData);
		collectDataFromCode("track_rail_distance", "Lib.SlantingGraphUtils.getWPTrackRailDistanceByKm(recordId)", recordId, headData);
		return headData;
	}

	/**
	 * The field name serves both as the map key and as the label in the error message.
	 */
	private static void collectDataFromCode(String fieldName, String code, Integer recordId, Map<String, Object> data) {
		data.put(fieldName, getDataFromCode(fieldName, code, recordId));
	}

	/**
	 * Unlike getListData(String, String), this returns each record's raw field map without the
	 * slanting-graph conversion.
	 */
	private static List<Map<String, Object>> getDataFromCode(String fieldName, String code, Integer recordId) {
		return getListData(getEntityDtoListFromCode(fieldName, code, recordId));
	}

	/**
	 * Выполняет код библиотеки классов; при ошибке выводит сообщение и возвращает пустой список.
	 */
	private static List<EntityDTO> getEntityDtoListFromCode(String fieldName, String code, Integer recordId) {
		// The expression refers to recordId, which is set here, and its result is assigned to
		// recordList, which evalBase reads back. For example, the code text
		// "Lib.SlantingGraphUtils.getTasksData(recordId)" becomes "recordList =
		// Lib.SlantingGraphUtils.getTasksData(recordId)".
		ServerDTO serverDTO = new ServerDTO();
		serverDTO.set("recordId", recordId);
		try {
			// The cast sits inside the try, so a result that is not a List is caught like any
			// other failure.
			return (List<EntityDTO>) JavaInterpreter.evalBase("recordList = " + code, serverDTO, "recordList");
		} catch(Exception e) {
			ExceptionUtils.printStackTrace(e);
			ContextUtils.addMessage("Выполнение кода: " + code + " привело к ошибке, данные для поля "
					+ fieldName + " не сформированы. Ошибка: " + ExceptionUtils.getCauseMessage(e));
			// The returned list cannot be modified. Callers here only iterate or stream it.
			return Collections.emptyList();
		}
	}

	/**
	 * Overload taking ready records rather than a table name. Each record maps to its field map,
	 * in the same order.
	 */
	private static List<Map<String, Object>> getListData(List<EntityDTO> data) {
		return data.stream().map(EntityDTO::getFieldList).collect(Collectors.toList());
	}

	/**
	 * Получить http-статус по типу исключения.
	 * 500 - внутренняя ошибка сервиса,
	 * 400 - некорректный запрос
	 */
	private Status getHttpStatusByExceptionClass(Exception e) {
		// Subclasses of IllegalArgumentException, such as NumberFormatException, also map to 400.
		if(e instanceof IllegalArgumentException) {
			return Status.BAD_REQUEST;
		} else {
			return Status.INTERNAL_SERVER_ERROR;
		}
	}
}
