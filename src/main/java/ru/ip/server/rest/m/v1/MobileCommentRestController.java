/*
 * Creates comments on records and replies to existing comments for mobile clients through
 * CommentUtils, answering with the new comment's shortName. createComment resolves the table's
 * entity type id from CacheManager and attaches the comment to the record with the given id. reply
 * works from the parent comment's shortName alone. Both endpoints log their failures and pass the
 * exception to buildErrorResponse.
 */
package ru.ip.server.rest.m.v1;

import java.util.Collections;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.jboss.resteasy.annotations.GZIP;
import org.jboss.resteasy.annotations.cache.NoCache;

import ru.ip.server.cache.CacheManager;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.CommentUtils;
import ru.ip.server.utils.ExceptionUtils;

@Path("/m/v1/")
public class MobileCommentRestController {

	private static final Log log = Log.getLogger(MobileCommentRestController.class.getName());
	
	@POST
	@GZIP @NoCache
	@Path("comment/{tableName}/{id}/create")
	@Produces("application/json") @Consumes("application/json")
	public Response createComment(@PathParam("tableName") String tableName, @PathParam("id") Integer id,
			Map<String, Object> fields) {
		
		try
		{
			// The table name from the path is used only to look up the entity type id passed to
			// CommentUtils.
			EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(tableName);
			EntityDTO commentDTO = CommentUtils.createComment(entityDescription.getEntityTypeId(), id, fields);
			
			// The success body is a single-entry map, for example {"shortName": "..."}.
			return Response.ok().entity(Collections.singletonMap("shortName", commentDTO.getShortName())).build();
		}
		catch (Exception e)
		{
			log.error("Failed create comment: " + ExceptionUtils.getCauseMessage(e), e);
			return buildErrorResponse(e);
		}
	}
	
	@POST
	@GZIP @NoCache
	@Path("comment/{shortName}/reply")
	@Produces("application/json") @Consumes("application/json")
	public Response reply(@PathParam("shortName") String shortName, Map<String, Object> fields) {
		
		try {
			EntityDTO commentDTO = CommentUtils.replyComment(shortName, fields);
			return Response.ok().entity(Collections.singletonMap("shortName", commentDTO.getShortName())).build();
		} catch (Exception e) {
			log.error("Failed create comment: " + ExceptionUtils.getCauseMessage(e), e);
			return buildErrorResponse(e);
		}
	}

	/**
	 * A ValidationException is answered with 400 and every other exception with 500, both with the
	 * body {"error": cause message}.
	 */
	Response buildErrorResponse(Exception e) {
		String exceptionMessage = ExceptionUtils.getCauseMessage(e);
		Status status = Status.INTERNAL_SERVER_ERROR;
		
		if (e instanceof ValidationException) {
			status = Status.BAD_REQUEST;
		}
		
		return Response.status(status).entity(Collections.singletonMap("error", exceptionMessage)).build();
	}
}
