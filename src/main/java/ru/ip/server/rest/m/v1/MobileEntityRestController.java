/*
 * Serves read, create, update, delete and workflow-transition endpoints for mobile clients over
 * tables described in CacheManager. Each endpoint resolves the EntityDescription by table name,
 * and the write endpoints reject tables that are not of table source type. Request maps are
 * converted to an EntityDTO by Client2ServerConverter and run through an ExternalLogicEngine
 * button or transition. Results are wrapped by MobileResponseFactory and toSuccessResponse, and
 * any exception goes to toErrorResponse, which chooses the HTTP status by exception type.
 */
package ru.ip.server.rest.m.v1;

import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.apache.commons.collections4.MapUtils;
import org.jboss.resteasy.annotations.GZIP;
import org.jboss.resteasy.annotations.cache.NoCache;

import ru.ip.server.FieldNameConstants;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.AccessException;
import ru.ip.server.exception.NotFoundException;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.ExternalLogicEngine;
import ru.ip.server.rest.m.v1.response.BaseResponse;
import ru.ip.server.rest.m.v1.response.ErrorResponse;
import ru.ip.server.rest.m.v1.response.MobileResponseFactory;
import ru.ip.server.rest.m.v1.response.ResponseStatus;
import ru.ip.server.rest.m.v1.response.SingleRecordResponse;
import ru.ip.server.rest.v2.Client2ServerConverter;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.QueryUtils;

@Path("/m/v1/")
public class MobileEntityRestController {

	private static final Log log = Log.getLogger(MobileEntityRestController.class.getName());

	private static final String READ_ONLY_TABLE_EXCEPTION = "Table '%s' is on read only mode.";
	/**
	 * Format arguments are shortName first and then the table name.
	 */
	private static final String RECORD_NOT_FOUND_IN_TABLE = "Record with shortName='%s' not found in table %s";
	private static final String FAILED_CREATE_RECORD_IN_TABLE = "Failed to create record in table: %s";
	private static final String FAILED_UPDATE_RECORD_IN_TABLE = "Failed to update record in table: %s";
	private static final String FAILED_DELETE_RECORD_IN_TABLE = "Failed to delete record %s from table: %s";
	
	@GET
	@GZIP @NoCache
	@Path("entity/{tableName}/{shortName}")
	@Produces("application/json")
	public Response getRecordByShortName(@PathParam("tableName") String tableName, @PathParam("shortName") String shortName) {
		
		try {
			EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(tableName);
			
			// Here the engine is built from the table name, while the write endpoints build it
			// from the entity type id.
			ExternalLogicEngine externalEngine = new ExternalLogicEngine(tableName);
			// The engine's restrict query narrows the lookup, so a record excluded by that
			// restriction is reported as not found, exactly like a missing one.
			EntityDTO entityDTO = QueryUtils.select().from(entityDescription)
				.whereShortName(shortName)
				.andWhere(externalEngine.getRestrictQuery())
				.getRecord();

			if (CommonUtils.isEmpty(entityDTO)) {
				throw new NotFoundException(String.format(RECORD_NOT_FOUND_IN_TABLE, shortName, tableName));
			}

			// Display processing runs only once the record is known to exist, and before the
			// response is built from it.
			externalEngine.processDisplay(entityDTO);

			SingleRecordResponse singleRecordResponse = MobileResponseFactory.createSingleResponse(entityDTO,
					entityDescription);

			return toSuccessResponse(singleRecordResponse);
		}
		catch (Exception e) {
			log.error("Failed to get RecordById", e);
			return toErrorResponse(e);
		}
	}
	
	@POST
	@GZIP @NoCache
	@Path("entity/{tableName}/create")
	@Produces("application/json") @Consumes("application/json")
	public Response createEntity(@PathParam("tableName") String tableName, Map<String, Object> fields) {

		try {
			// A null or empty body is rejected with 400 before any table lookup.
			validateRequestFields(fields);
			EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(tableName);
			
			// Only descriptions of table source type accept writes; any other type gets 400 with
			// the read-only message.
			if (!entityDescription.isTableSourceType()) {
				throw new IllegalArgumentException(String.format(READ_ONLY_TABLE_EXCEPTION, tableName));
			}

			// Only a non-null key value is rejected; for example {"id": null} passes this check
			// when the key field is named id.
			if (fields.get(entityDescription.getKeyFieldName()) != null) {
				throw new IllegalArgumentException("ID field (" + entityDescription.getKeyFieldName() + ") value can't be set by external system. Please remove field '" + entityDescription.getKeyFieldName() + "' from json or use /entity/" + tableName + "/update method for update instead of create." );
			}

			ExternalLogicEngine externalEngine = new ExternalLogicEngine(entityDescription.getEntityTypeId());
			EntityDTO entityDTO = Client2ServerConverter.toEntityDTO(entityDescription, fields);
			// The response is built from the record returned by the create button, so values set
			// by that logic reach the client.
			EntityDTO processedRecord = externalEngine.processButton(ExternalLogicEngine.CREATE_BUTTON_ID, entityDTO);

			SingleRecordResponse singleRecordResponse = MobileResponseFactory.createSingleResponse(processedRecord,
					entityDescription);
			
			return toSuccessResponse(singleRecordResponse);
		}
		catch (Exception e) {
			log.error(String.format(FAILED_CREATE_RECORD_IN_TABLE, tableName), e);
			return toErrorResponse(e);
		}
	}

	@POST
	@GZIP @NoCache
	@Path("entity/{tableName}/{shortName}/update")
	@Produces("application/json") @Consumes("application/json")
	public Response updateEntity(@PathParam("tableName") String tableName, @PathParam("shortName") String shortName, Map<String, Object> fields) {

		try {
			validateRequestFields(fields);
			
			// containsKey only requires the key to be present, so an explicit null value for the
			// updated time still passes.
			if (!fields.containsKey(FieldNameConstants.UPDATED_TIME)) {
				throw new IllegalArgumentException("Please provide '" + FieldNameConstants.UPDATED_TIME  + "' field in request body");
			}

			EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(tableName);
			
			if (!entityDescription.isTableSourceType()) {
				throw new IllegalArgumentException(
						String.format(READ_ONLY_TABLE_EXCEPTION, entityDescription.getTableName()));
			}

			// The shortName from the path identifies the record being updated, and the converter
			// receives it alongside the fields.
			EntityDTO entityDTO = Client2ServerConverter.toEntityDTO(entityDescription, fields, shortName);
			ExternalLogicEngine externalEngine = new ExternalLogicEngine(entityDescription.getEntityTypeId());
			EntityDTO processedRecord = externalEngine.processButton(ExternalLogicEngine.UPDATE_BUTTON_ID, entityDTO);

			SingleRecordResponse singleRecordResponse = MobileResponseFactory.createSingleResponse(processedRecord,
					entityDescription);
			
			return toSuccessResponse(singleRecordResponse);
		}
		catch (Exception e) {
			log.error(String.format(FAILED_UPDATE_RECORD_IN_TABLE, tableName), e);
			return toErrorResponse(e);
		}
	}

	@POST
	@GZIP @NoCache
	@Path("entity/{tableName}/{shortName}/delete")
	@Produces("application/json") @Consumes("application/json")
	public Response deleteEntity(@PathParam("tableName") String tableName, @PathParam("shortName") String shortName) {

		try {
			EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(tableName);
			// The stored record is loaded first, so a missing record gives 404 even on a read-only
			// table, and the read-only 400 applies only to records that exist.
			EntityDTO entityDTO = QueryUtils.getRecordByShortName(entityDescription, shortName);
			
			if (CommonUtils.isEmpty(entityDTO)) {
				throw new NotFoundException(String.format(RECORD_NOT_FOUND_IN_TABLE, shortName, tableName));
			}

			if (!entityDescription.isTableSourceType()) {
				throw new IllegalArgumentException(
						String.format(READ_ONLY_TABLE_EXCEPTION, entityDescription.getTableName()));
			}

			ExternalLogicEngine externalEngine = new ExternalLogicEngine(entityDescription.getEntityTypeId());
			externalEngine.processButton(ExternalLogicEngine.DELETE_BUTTON_ID, entityDTO);
			
			// Success is reported with an empty SingleRecordResponse, which toSuccessResponse
			// stamps with the SUCCESS status.
			return toSuccessResponse(new SingleRecordResponse());
		}
		catch (Exception e) {
			log.error(String.format(FAILED_DELETE_RECORD_IN_TABLE, shortName, tableName), e);

			return toErrorResponse(e);
		}
	}
	
	@POST
	@GZIP @NoCache
	@Path("entity/{tableName}/{shortName}/transition/{transitionName}")
	@Produces("application/json") @Consumes("application/json")
	public Response processTransition(@PathParam("tableName") String tableName, @PathParam("shortName") String shortName,
			@PathParam("transitionName") String transitionName, Map<String, Object> fields) {
		
		try {
			
			EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(tableName);
			// The body is converted before the read-only check and without validateRequestFields,
			// so conversion errors surface before the read-only message.
			EntityDTO entityDTO = Client2ServerConverter.toEntityDTO(entityDescription, fields, shortName);
			
			if (!entityDescription.isTableSourceType()) {
				throw new IllegalArgumentException(
						String.format(READ_ONLY_TABLE_EXCEPTION, entityDescription.getTableName()));
			}
			
			ExternalLogicEngine externalEngine = new ExternalLogicEngine(entityDescription.getEntityTypeId());
			
			externalEngine.processTransition(transitionName, entityDTO);
			
			// The DTO's field list is returned directly, without the status and context messages
			// that toSuccessResponse adds, and failures here are not logged.
			return Response.ok(entityDTO.getFieldList()).build();
		} catch (Exception e) {
			return toErrorResponse(e);
		}
	}

	/**
	 * MapUtils.isEmpty is true for both a null map and an empty map.
	 */
	private void validateRequestFields(Map<String, Object> fields) {
		if (MapUtils.isEmpty(fields)) {
			throw new IllegalArgumentException("Please provide request body");
		}
	}
	
	/**
	 * Sets SUCCESS and the context messages on the response, then wraps it in a 200.
	 */
	public Response toSuccessResponse(BaseResponse response) {
		response.setStatus(ResponseStatus.SUCCESS);
		response.setContextMessages();
		return Response.ok(response).build();
	}
	
	/**
	 * The session info is logged before the response is built. The instanceof checks run in order
	 * and the first match wins: IllegalArgumentException gives 400, NotFoundException 404,
	 * AccessException 403, and anything else 500.
	 */
	private Response toErrorResponse(Exception e) {
		ContextUtils.logSessionInfo();
		ErrorResponse baseResponse = new ErrorResponse(e);
		
		Status responseStatus = Status.INTERNAL_SERVER_ERROR;
		if (e instanceof IllegalArgumentException) {
			responseStatus = Status.BAD_REQUEST;
		} else if (e instanceof NotFoundException) {
			responseStatus = Status.NOT_FOUND;
		} else if (e instanceof AccessException) {
			responseStatus = Status.FORBIDDEN;
		}
		
		return Response.status(responseStatus).entity(baseResponse).build();
	}
}
