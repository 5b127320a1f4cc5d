/*
 * Exposes ExternalAppManager over REST under /cluster/externalapps in two tiers. The /local
 * endpoints answer for this node only and are the ones other nodes call. The /running and
 * /stop/{taskId} endpoints fan out across the cluster through the manager. Keeping the tiers apart
 * stops a remote call from fanning out again.
 */
package ru.ip.server.external;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import ru.ip.server.logging.Log;
import ru.ip.server.rest.v2.ApiV2RestController;

@Path("/cluster/externalapps")
public class ExternalAppManagerRestController implements ApiV2RestController {

    public static final String RUNNING_PATH = "/running";
    public static final String STOP_PATH = "/stop/";
    /**
     * ExternalAppManager concatenates these local paths into the URLs it builds, so changing them
     * changes both sides.
     */
    public static final String LOCAL_RUNNING_PATH = "/local" + RUNNING_PATH;
    public static final String LOCAL_STOP_PATH = "/local" + STOP_PATH;

    private static final Log log = Log.getLogger(ExternalAppManagerRestController.class);

    @GET
    @Path(ExternalAppManagerRestController.LOCAL_RUNNING_PATH)
    @Produces(MediaType.APPLICATION_JSON)
    public Response getLocalRunningTaskIds() {
        return Response.ok(ExternalAppManager.getInstance().getRunningTaskIds()).build();
    }

    @GET
    @Path(ExternalAppManagerRestController.LOCAL_STOP_PATH + "{taskId}")
    public Response stopLocalTask(@PathParam("taskId") String taskId) {
        log.warn("STOP ExternalApp with taskId request received");
        // A missing task still returns 200 with an empty body, so a cluster-wide stop reaching
        // nodes without the task does not report failures.
        if (!ExternalAppManager.getInstance().hasRunningApp(taskId)) {
            log.info("ExternalApp with taskId=" + taskId + " not found.");
            return Response.ok().build();
        }
        ExternalAppManager.getInstance().stopApp(taskId);
        String infoMsg = "ExternalApp with taskId=" + taskId + " has been STOPPED";
        log.info(infoMsg);
        return Response.ok(infoMsg).build();
    }

    @GET
    @Path(ExternalAppManagerRestController.RUNNING_PATH)
    @Produces(MediaType.APPLICATION_JSON)
    public Response getRunningTaskIds() {
        return Response.ok(ExternalAppManager.getInstance().getClusterRunningTaskIds()).build();
    }

    @GET
    @Path(ExternalAppManagerRestController.STOP_PATH + "{taskId}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response stopTask(@PathParam("taskId") String taskId) {
        ExternalAppManager.getInstance().stopClusterRunningTask(taskId);
        return Response.ok("ExternalApp with taskId=" + taskId + " has been STOPPED").build();
    }
}
