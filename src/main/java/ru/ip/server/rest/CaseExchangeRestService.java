/*
 * Serves entity records over a REST API under /xapi: reading one record or a filtered list,
 * creating, updating and deleting. Each handler resolves an EntityDescription through the
 * CacheManager singleton and builds an ExternalLogicEngine for that entity type. Reads go through
 * getEntity or getEntityList, and writes go through processButton with a create, update or delete
 * button id. Records are turned into JSON by RestClientUtils. Failures become HTTP 500 responses;
 * the list and create/update paths attach the ContextUtils message list, while the single-record
 * read and delete do not.
 */
package ru.ip.server.rest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

import org.jboss.resteasy.annotations.GZIP;
import org.jboss.resteasy.annotations.cache.NoCache;

import ru.ip.server.cache.CacheManager;
import ru.ip.server.database.sql.QueryType;
import ru.ip.server.database.sql.SimpleQuery;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.ExternalLogicEngine;
import ru.ip.server.logic.message.Message;
import ru.ip.server.logic.message.MessageType;
import ru.ip.server.rest.client.RestClientUtils;
import ru.ip.server.rest.data.ClientEntityDTO;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.ExceptionUtils;
import ru.ip.server.utils.QueryUtils;

@Deprecated
@Path("/xapi")
public class CaseExchangeRestService {
	private static final Log log = Log.getLogger(CaseExchangeRestService.class.getName());

	@GET
	@GZIP
    @NoCache
    @Path ("entity/{tableName: [a-zA-Z\\_]+}/rows/{id}")
    @Produces("application/json")
    public Response getRecordById (@PathParam("tableName") String tableName, @PathParam("id") String stringId) {
    	log.info("tableName: " + tableName + ", stringId: " + stringId);
    	try {
    		// A non-numeric id such as "abc" makes parseInt throw; the catch below turns that into
    		// a 500.
    		Integer id = Integer.parseInt(stringId);
    		ExternalLogicEngine externalEngine = new ExternalLogicEngine(tableName);
			EntityDTO entityDTO = externalEngine.getEntity(id);

			// The engine can report problems through the shared ContextUtils message list instead
			// of throwing, so the first ERROR message found becomes the 500 body; messages of
			// other types are ignored.
			for (Message message : ContextUtils.getMessages()) {
				if (message.getType() == MessageType.ERROR) {
					return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(message.getMessage()).build();
				}
			}
			return Response.ok(RestClientUtils.mapToJson(entityDTO.getFieldList())).build();
		}
    	catch (Exception e) {
    		log.error("Failed to get RecordById", e);
    		// This response has no body; the exception detail only reaches the log.
    		return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
		}
    }


	@GET
	@GZIP
    @NoCache
    @Path ("entity/{tableName: [a-zA-Z\\_]+}")
    @Produces("application/json")
    public Response getRecordList (

    		@PathParam("tableName") String tableName, 
    		@QueryParam("search") String searchString) {
    	
		try {
			// The path regex admits only letters and underscores as the table name, so a value
			// like "orders_2" never reaches this lookup.
			EntityDescription eDescription = CacheManager.getInstance().getEntityDescription(tableName);			
			return getRecordList(eDescription, searchString, null);
		}
    	catch (Exception e) {
    		ExceptionUtils.printStackTrace(e);
    		ContextUtils.addMessage(e);
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(ContextUtils.getMessages()).build();
    	}
    }
	
	/**
	 * Public overload for callers that already hold a description; orderByFields is applied only
	 * when non-empty, so null or "" leaves the query unordered.
	 */
	public Response getRecordList (EntityDescription eDescription, String searchString, String orderByFields) {
		try {
			ExternalLogicEngine externalEngine = new ExternalLogicEngine(eDescription.getEntityTypeId());
			// The raw search string is turned into a bound where part for this entity rather than
			// concatenated into the query text.
			SimpleQuery searchQuery = QueryUtils.select().from(eDescription).where(QueryUtils.toBoundWherePart(eDescription, searchString));
			if (!CommonUtils.isEmpty(orderByFields)) {
				searchQuery.orderBy(orderByFields);
			}
			List<EntityDTO> recordList = externalEngine.getEntityList(searchQuery, QueryType.DEFAULT);
			// Each record is first serialized to its own JSON string; listToJson then joins them
			// into the response array, so an empty result still yields a 200 with whatever
			// listToJson makes of an empty list.
			List<String> jsonList = new ArrayList<String>();
			for (EntityDTO recordDTO : recordList) {
				jsonList.add(RestClientUtils.mapToJson(recordDTO.getFieldList()));
			}
			RestClientUtils.toJsonString(jsonList);
			return Response.ok(RestClientUtils.listToJson(jsonList)).build();
		}
		catch (Exception e) {
			ExceptionUtils.printStackTrace(e);
			ContextUtils.addMessage(e);
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(ContextUtils.getMessages()).build();
		}
	}

    @POST
    @GZIP
    @NoCache
    @Path ("entity/{entityTypeId: \\d+}/create")
    @Produces("application/json")
    public Response createEntity (@PathParam("entityTypeId") int entityTypeId, Map<String, Object> fields) {
    	// Numeric and name routes are told apart by their path patterns, so "entity/12/create"
    	// lands here and "entity/orders/create" on the overload; null id leaves the key to
    	// whatever the body supplies.
    	return processButton(CacheManager.getInstance().getEntityDescription(Integer.valueOf(entityTypeId)), ExternalLogicEngine.CREATE_BUTTON_ID, fields, null);
    }

    @POST
    @GZIP
    @NoCache
    @Path ("entity/{tableName: [a-zA-Z\\_]+}/create")
    @Produces("application/json")
    public Response createEntity (@PathParam("tableName") String tableName, Map<String, Object> fields) {
    	return processButton(CacheManager.getInstance().getEntityDescription(tableName), ExternalLogicEngine.CREATE_BUTTON_ID, fields, null);
    }
    
	@PUT
	@GZIP
    @NoCache
    @Path ("entity/{entityTypeId: \\d+}/row/{id}")
    @Produces("application/json")
    public Response updateEntity (@PathParam("entityTypeId") int entityTypeId, @PathParam("id") Integer id, Map<String, Object> fields) {
    	return processButton(CacheManager.getInstance().getEntityDescription(Integer.valueOf(entityTypeId)), ExternalLogicEngine.UPDATE_BUTTON_ID, fields, id);
    }

	@PUT
	@GZIP
    @NoCache
    @Path ("entity/{tableName: [a-zA-Z\\_]+}/row/{id}")
    @Produces("application/json")
    public Response updateEntity (@PathParam("tableName") String tableName, @PathParam("id") Integer id, Map<String, Object> fields) {
    	return processButton(CacheManager.getInstance().getEntityDescription(tableName), ExternalLogicEngine.UPDATE_BUTTON_ID, fields, id);
    }
    
    /**
     * Common write path: the JSON body map becomes an EntityDTO through ClientEntityDTO, the
     * button logic runs on it, and the resulting key is returned as a plain string body, for
     * example "42" for a newly created record.
     */
    private Response processButton (EntityDescription eDescription, Integer buttonId, Map<String, Object> fields, Integer id) {
		try {
			ExternalLogicEngine externalEngine = new ExternalLogicEngine(eDescription.getEntityTypeId());
			EntityDTO requestEntityDTO = ClientEntityDTO.fromFieldMap(eDescription, fields).toEntityDTO();			
			if (id != null) {
				// Set after conversion so the id from the URL overrides any key field sent in the
				// body.
				requestEntityDTO.set(eDescription.getKeyFieldName(), id);
			}
			EntityDTO responseEntityDTO = externalEngine.processButton(buttonId, requestEntityDTO);
			return Response.ok(CastUtils.getStringValue(responseEntityDTO.getKeyValue())).build();
		}
		catch (Exception e) {
			ExceptionUtils.printStackTrace(e);
			ContextUtils.addMessage(e);
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(ContextUtils.getMessages()).build();
		}
    }
    
	@POST
	@GZIP
	@NoCache
	@Path("entity/{tableName: [a-zA-Z\\_]+}/delete/{recordId}")
	@Produces("application/json")
	@Consumes("application/json")
	public Response deleteEntity(
			@PathParam("tableName") String tableName,
			@PathParam("recordId") Integer recordId) {
		try {
			EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(tableName);
			ExternalLogicEngine externalEngine = new ExternalLogicEngine(entityDescription.getEntityTypeId());

			// The stored record is loaded first so the delete button logic receives the full
			// entity rather than only its id.
			EntityDTO entityDTO = externalEngine.getEntity(recordId);
			externalEngine.processButton(ExternalLogicEngine.DELETE_BUTTON_ID, entityDTO);
			return Response.ok().build();
		} catch (Exception e) {
			log.error("Failed to delete record in table: " + tableName, e);
			// Unlike the other write handlers, the error body here is the exception's cause
			// message, not the ContextUtils message list.
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(ExceptionUtils.getCauseMessage(e)).build();
		}
	}

}
