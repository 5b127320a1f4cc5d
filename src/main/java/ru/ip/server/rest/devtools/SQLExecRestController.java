/*
 * Exposes a POST endpoint that runs a caller-supplied SQL select with paging and returns its rows
 * as string maps, plus a total row count, as JSON. execSql validates the body, clamps the page
 * size, and runs the query through QueryUtils. It runs a second count query only when the page
 * alone cannot tell the total. Any exception is logged and turned into a JSON error body:
 * validation failures map to 400 and everything else to 500.
 */
package ru.ip.server.rest.devtools;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.jboss.resteasy.annotations.GZIP;
import org.jboss.resteasy.annotations.cache.NoCache;

import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.logging.Log;
import ru.ip.server.presentation.DataFormatUtils;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ExceptionUtils;
import ru.ip.server.utils.QueryUtils;
import ru.ip.server.utils.ValidationUtils;

@Path("/sqlexec")
public class SQLExecRestController {

	/**
	 * Page size used when count is absent; larger requests are cut to MAX_COUNT, so a count of
	 * 1000 fetches 500 rows.
	 */
	private static final int DEFAULT_COUNT = 100;
	private static final int MAX_COUNT = 500;

	private static final Log log = Log.getLogger(SQLExecRestController.class);

	@POST
	@GZIP
	@NoCache
	@Path("/select")
	@Produces(MediaType.APPLICATION_JSON)
	public Response execSql(SQLQueryRequest sqlQueryRequest) {
		try {
			ValidationUtils.validateNotEmpty(sqlQueryRequest, "Please provide request body");

			Integer startRow = Optional.ofNullable(sqlQueryRequest.getStartRow()).orElse(0);
			int count = Optional.ofNullable(sqlQueryRequest.getCount()).orElse(DEFAULT_COUNT);
			// Clamping happens before the positivity check, so a zero or negative count is not
			// raised to a valid value and still fails the check below.
			count = Math.min(count, MAX_COUNT);
			ValidationUtils.validateNotEmpty(sqlQueryRequest.getQuery(), "Please provide 'query' field");
			ValidationUtils.validateTrue(count > 0, "count can't be 0");

			List<EntityDTO> resultList = QueryUtils.selectSql(sqlQueryRequest.getQuery())
					.limitWithOffset(startRow, count).getRecordList();
			int resultCount = CommonUtils.size(resultList);
			// A short page gives the total without another query: startRow 40, count 100 and 7
			// rows give 47, and an empty page at startRow 0 gives 0. A full page, or an empty page
			// past the first row, falls back to the count query.
			int totalCount = resultCount < count && (resultCount > 0 || startRow == 0) ? startRow + resultCount
					: getTotalCount(sqlQueryRequest.getQuery());

			SQLQueryResponse queryResponse = new SQLQueryResponse();
			queryResponse.setContents(resultList.stream().map(e -> castValuesToString(e.getFieldList()))
					.collect(Collectors.toList()));

			queryResponse.setTotalCount(totalCount);

			return Response.ok().entity(queryResponse).build();
		} catch (Exception e) {
			String query = sqlQueryRequest != null ? sqlQueryRequest.getQuery() : null;
			log.error("Failed execute sql query: " + query + ": " + ExceptionUtils.getCauseMessage(e));
			return createErrorResponse(e);
		}
	}

	/**
	 * Wraps the original query as a derived table and counts its rows, passing 30 as the timeout.
	 * Any failure is logged and reported as -1, so the request itself still succeeds.
	 */
	private Integer getTotalCount(String sqlQuery) {
		try {
			String countQuery = "select count(*) from (" + sqlQuery + ") as _query_alias";
			return CastUtils.getIntegerValue(QueryUtils.selectSql(countQuery).timeout(30).getSingleObject());
		} catch (Exception e) {
			log.error(String.format("Failed calculated totalCount for sqlQuery:%n%s%nCause: %s", sqlQuery,
					ExceptionUtils.getCauseMessage(e)), e);
			return -1;
		}
	}

	private Response createErrorResponse(Exception exception) {
		Map<String, Object> result = new HashMap<>();
		result.put("error", ExceptionUtils.getCauseMessage(exception));
		return Response.status(getStatusByExceptionClass(exception)).entity(result).build();
	}

	private Status getStatusByExceptionClass(Exception exception) {
		if (exception instanceof ValidationException) {
			return Status.BAD_REQUEST;
		}
		return Status.INTERNAL_SERVER_ERROR;
	}

	/**
	 * LinkedHashMap keeps the column order of the source row map.
	 */
	private Map<String, String> castValuesToString(Map<String, Object> map) {
		Map<String, String> resultMap = new LinkedHashMap<>();
		map.forEach((k, v) -> resultMap.put(k, toString(v)));
		return resultMap;
	}

	/**
	 * Timestamps get a fixed date-time pattern with milliseconds and zone offset; nulls stay null
	 * rather than becoming the text "null".
	 */
	private String toString(Object value) {
		if (value == null) {
			return null;
		} else if (value instanceof Timestamp) {
			return DataFormatUtils.formatDateTime(value, "yyyy-MM-dd'T'HH:mm:ss.SSSZ");
		} else {
			return CastUtils.getStringValue(value);
		}
	}

}
