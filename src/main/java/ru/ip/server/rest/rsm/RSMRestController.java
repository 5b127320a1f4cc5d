/*
 * Serves the RSM tree for one record as JSON with two POST endpoints that share the same shape.
 * Each endpoint resolves a CI type id from the table name, builds an RSMTreeService for that type
 * and record, and returns its relations and items under the keys "relations" and "items". On any
 * exception, the map instead holds an "error" message. The HTTP status then comes from
 * ExceptionUtils for that exception class, so a failure never escapes as an unhandled error.
 */
package ru.ip.server.rest.rsm;

import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.jboss.resteasy.annotations.GZIP;
import org.jboss.resteasy.annotations.cache.NoCache;

import ru.ip.server.cache.CacheManager;
import ru.ip.server.logging.Log;
import ru.ip.server.module.cms.RSMTreeService;
import ru.ip.server.module.cms.model.CIType;
import ru.ip.server.utils.ExceptionUtils;

@Path("/modules/rsm")
public class RSMRestController {

    private static final Log log = Log.getLogger(RSMRestController.class);

    @POST
    @GZIP
    @NoCache
    @Path("/get_tree/{tableName}/{recordId}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getTree(@PathParam(value = "tableName") String tableName, @PathParam(value = "recordId") int recordId, RSMTreeRequest rsmTreeRequest) {
        Map<String, Object> responseData = new HashMap<>();
        // The status stays OK unless the catch block replaces it. Some entries may already be in
        // the map when a failure happens, and they are returned next to "error".
        Response.Status status = Response.Status.OK;
        try {
            Integer ciTypeId = CIType.getCiTypeIdByInternalNames(tableName, recordId);
            RSMTreeService rsmTreeService = new RSMTreeService(ciTypeId, recordId);
            rsmTreeService.setExpandRsmIds(rsmTreeRequest.getExpandRsmIds());
            rsmTreeService.buildTree(2);
            responseData.put("relations", rsmTreeService.getRelations());
            responseData.put("items", rsmTreeService.getCIItems());
        } catch (Exception e) {
            ExceptionUtils.printStackTrace(e);
            responseData.put("error", ExceptionUtils.getCauseMessage(e));
            status = ExceptionUtils.getHttpStatusByExceptionClass(e);
        }
        return Response.status(status)
            .entity(responseData)
            .build();
    }

    @POST
    @GZIP
    @NoCache
    @Path("/get_children/{tableName}/{recordId}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getChildren(@PathParam(value = "tableName") String tableName, @PathParam(value = "recordId") int recordId) {
        Map<String, Object> responseData = new HashMap<>();
        Response.Status status = Response.Status.OK;
        try {
            Integer ciTypeId = CacheManager.getInstance().getEntityIdByShortName("citype", tableName);
            RSMTreeService rsmTreeService = new RSMTreeService(ciTypeId, recordId);
            rsmTreeService.buildChildren();
            responseData.put("relations", rsmTreeService.getRelations());
            responseData.put("items", rsmTreeService.getCIItems());
        } catch (Exception e) {
            ExceptionUtils.printStackTrace(e);
            responseData.put("error", ExceptionUtils.getCauseMessage(e));
            status = ExceptionUtils.getHttpStatusByExceptionClass(e);
        }
        return Response.status(status)
            .entity(responseData)
            .build();
    }


}
