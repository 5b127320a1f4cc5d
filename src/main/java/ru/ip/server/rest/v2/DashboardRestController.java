/*
 * Returns a dashboard description as JSON for GET /v2/dashboard/{dashboardIdOrName}. The path
 * value is treated either as a numeric id or as a name looked up within the caller's workspace,
 * and the result is read from CacheManager and wrapped in a DashboardResponse.
 */
package ru.ip.server.rest.v2;

import static ru.ip.server.utils.CastUtils.getIntegerValue;
import static ru.ip.server.utils.CastUtils.isNumberContent;
import static ru.ip.server.utils.ContextUtils.getWorkspaceId;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.jboss.resteasy.annotations.GZIP;
import org.jboss.resteasy.annotations.cache.NoCache;

import ru.ip.server.cache.CacheManager;
import ru.ip.server.report.DashboardDescription;
import ru.ip.server.rest.v2.response.DashboardResponse;

@Path("/v2/dashboard")
public class DashboardRestController implements ApiV2RestController {

    @GET
    @GZIP
    @NoCache
    @Path("/{dashboardIdOrName}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getDashboardByName(@PathParam("dashboardIdOrName") String dashboardIdOrName) {
        try {
            DashboardDescription dashboardDescription;
            // A value such as "42" is treated as an id, while "sales" is looked up by name
            // together with the current workspace id, so the same name can resolve differently in
            // different workspaces.
            if (isNumberContent(dashboardIdOrName)) {
                dashboardDescription = CacheManager.getInstance().getDashboardDescription(getIntegerValue(dashboardIdOrName));
            } else {
                dashboardDescription = CacheManager.getInstance().getDashboardDescription(getWorkspaceId(), dashboardIdOrName);
            }
            DashboardResponse dashboardResponse = new DashboardResponse(dashboardDescription);
            return toSuccessResponse(dashboardResponse);
        } catch (Exception e) {
            // Any failure, including a cache lookup that throws, becomes an error response, and
            // this handler does not print the stack trace.
            return toErrorResponse(e);
        }
    }

}
