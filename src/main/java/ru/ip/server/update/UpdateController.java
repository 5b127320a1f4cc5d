package ru.ip.server.update;

import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.jboss.resteasy.annotations.cache.NoCache;

import ru.ip.server.logging.Log;
import ru.ip.server.rest.v2.ApiV2RestController;
import ru.ip.server.rest.v2.response.BaseServerResponse;

/**
 * HTTP trigger of the platform update: applies the data loads of the new versions found in the
 * update folder (see UpdateService).
 */
@Path("/update")
public class UpdateController implements ApiV2RestController {

    private static final Log log = Log.getLogger(UpdateController.class);

    @POST
    @NoCache
    @Path("/start")
    @Produces(MediaType.APPLICATION_JSON)
    public Response update() {
        try {
            log.info("Platform update started");
            UpdateService.update();
            log.info("Platform update finished");
            return toSuccessResponse(new BaseServerResponse());
        } catch (Exception e) {
            log.error("Platform update failed", e);
            return toErrorResponse(e);
        }
    }
}
