/*
 * Exposes a POST endpoint for global text search that passes the request to
 * GlobalSearchDataService and wraps its result with toSuccessResponse. Any exception is logged
 * with its cause message and turned into a response by the inherited toErrorResponse.
 */
package ru.ip.server.rest.v2;

import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.jboss.resteasy.annotations.GZIP;
import org.jboss.resteasy.annotations.cache.NoCache;

import ru.ip.server.logging.Log;
import ru.ip.server.rest.v2.request.GlobalSearchRequest;
import ru.ip.server.rest.v2.service.GlobalSearchDataService;
import ru.ip.server.utils.ExceptionUtils;

@Path("/v2/global_text_search")
public class GlobalSearchRestController implements ApiV2RestController {

    private static final Log log = Log.getLogger(GlobalSearchRestController.class);
    /**
     * Package-private and created together with the controller, so each controller instance uses
     * its own service instance.
     */
    GlobalSearchDataService globalSearchDataService = new GlobalSearchDataService();

    @POST
    @GZIP
    @NoCache
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/search")
    public Response getSearch(GlobalSearchRequest globalSearchRequest) {
        try {
            return toSuccessResponse(globalSearchDataService.getData(globalSearchRequest));
        } catch (Exception e) {
            log.error("Failed process globalSearch request: " + ExceptionUtils.getCauseMessage(e), e);
            return toErrorResponse(e);
        }
    }
}
