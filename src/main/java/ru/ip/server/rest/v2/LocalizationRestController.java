/*
 * Provides two GET endpoints under a noauth path. One lists language codes read from the
 * short-name column of the localization table; the other returns the static web message map for
 * one code, taken from LocalizationService.
 */
package ru.ip.server.rest.v2;

import java.util.List;
import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import ru.ip.server.FieldNameConstants;
import ru.ip.server.localization.LocalizationService;
import ru.ip.server.utils.QueryUtils;

@Path("/noauth/localization")
@SuppressWarnings("unused")
public class LocalizationRestController {

    @GET
    @Path("/codes/")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getAvailableLocalizations() {
        try {
            List<String> langCodes = QueryUtils.select().from("localization").getStringList(FieldNameConstants.SHORT_NAME);
            return Response.ok(langCodes).build();
        } catch (Exception e) {
            // Any failure gives a 500 with a fixed text message, and the exception itself is
            // neither logged nor returned.
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity("Failed get available lang codes").build();
        }
    }

    @GET
    @Path("/static/{localizationCode}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getAllLocalizedMessages(@PathParam("localizationCode") String localizationCode) {
        // There is no try block here, so exceptions from the service propagate to the framework.
        Map<String, String> localizationMap = LocalizationService.getInstance().getWebStatic(localizationCode);
        return Response.ok(localizationMap).entity(localizationMap).build();
    }

}
