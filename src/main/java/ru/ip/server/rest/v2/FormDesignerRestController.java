/*
 * Exposes one POST endpoint that finds a Display record by id or name, writes the form designer's
 * base form definition into its temporary field and saves it with doUpdate. On success it answers
 * with a JSON info message and on a missing record with 404 and an error message. On an exception
 * it returns only a status chosen by ExceptionUtils from the exception class.
 */
package ru.ip.server.rest.v2;

import java.util.Collections;
import java.util.Optional;

import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.jboss.resteasy.annotations.GZIP;
import org.jboss.resteasy.annotations.cache.NoCache;

import ru.ip.server.entity.EntityDTO;
import ru.ip.server.logging.Log;
import ru.ip.server.rest.v2.request.FormDesignerUpdateRequest;
import ru.ip.server.utils.ExceptionUtils;
import ru.ip.server.utils.QueryUtils;

@Path("/api/v2/formdesigner")
public class FormDesignerRestController {

    private static final Log log = Log.getLogger(FormDesignerRestController.class);

    @POST
    @GZIP
    @NoCache
    @Path("/update/{displayId}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response updateDisplayById(@PathParam("displayId") String displayId,
                                 FormDesignerUpdateRequest request) {
        try {
            // A null lookup result counts as no record and leads to the 404 branch.
            Optional<EntityDTO> display = Optional.ofNullable(QueryUtils.getRecordByIdOrName("Display", displayId));
            if (display.isPresent()) {
                EntityDTO entity = display.get();
                entity.set("baseFormDefinitionTmp", request.getBaseFormDefinition());
                // The value goes only into baseFormDefinitionTmp, and doUpdate persists the
                // changed record.
                entity.doUpdate();

                String info = "Настройки отображения с id "+displayId+" обновлены.";
                log.info(info);
                return Response.status(Response.Status.OK).entity(Collections.singletonMap("info", info)).build();
            } else {
                String error = "Настроек отображения с id "+displayId+" не существует.";
                log.error(error);
                return Response.status(Response.Status.NOT_FOUND).entity(Collections.singletonMap("error", error)).build();
            }
        } catch (Exception e) {
            ExceptionUtils.printStackTrace(e);
            // The failure response carries no body, only the mapped status.
            return Response.status(ExceptionUtils.getHttpStatusByExceptionClass(e)).build();
        }
    }

}
