/*
 * JAX-RS endpoints that other cluster nodes call to read or stop the Java executions of this node
 * alone; JavaExecUtils builds its request URLs from these path constants.
 */
package ru.ip.server.support.javaexec;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/cluster/javaexec")
public class JavaExecRestController {

    public final static String LOCAL_RUNNING_PATH = "/local/running";
    /**
     * Ends with a slash so the execution id can be appended directly, as in "/local/stop/42".
     */
    public final static String LOCAL_STOP_PATH = "/local/stop/";

    @GET
    @Path(LOCAL_RUNNING_PATH)
    @Produces(MediaType.APPLICATION_JSON)
    public Response getLocalRunningIds() {
        return Response.ok(JavaExecCache.getInstance().getRunningIds()).build();
    }

    @GET
    @Path(LOCAL_STOP_PATH + "{javaExecId}")
    public Response stopLocal(@PathParam("javaExecId") Integer javaExecId) {
        JavaExecUtils.stopLocalJavaExec(javaExecId);
        return Response.ok().build();
    }

}
