/*
 * Serves workflow data over JAX-RS under /workflows: active abstract step templates, one workflow
 * looked up through CacheManager, and a PUT that stores a new DEFINITION on a workflow record.
 * Reads go straight to QueryUtils or the cache. The write goes through ExternalLogicEngine as the
 * session user and then scans the messages ContextUtils collected. Failures become responses
 * instead of exceptions: the list call returns an empty list, and the other two answer 404 with a
 * text body.
 */
package ru.ip.server.rest;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.NotFoundException;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.ExternalLogicEngine;
import ru.ip.server.logic.message.Message;
import ru.ip.server.logic.message.MessageType;
import ru.ip.server.security.SessionContextHolder;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.ExceptionUtils;
import ru.ip.server.utils.QueryUtils;

@Path("/workflows")
public class WorkflowRestService {

    /**
     * Format template whose single %s receives the workflow id string from the request path.
     */
    private static final String WORKFLOW_NOT_FOUND = "Жизненный цикл %s не найден или у вас нет прав на работу с ним.";

    private static final Log log = Log.getLogger(WorkflowRestService.class.getName());

    public WorkflowRestService() {

    }

    @GET
    @Path("/templates")
    @Produces({MediaType.APPLICATION_JSON})
    public List<Map<String, Object>> getWorkflowStepTemplates() {
        try {

            List<Map<String, Object>> results = new LinkedList<>();

            List<EntityDTO> stepList = QueryUtils.select().
                    from(EntityNameConstants.WORKFLOWSTEP)
                    .where("isActive=1 and isAbstract=1").getRecordList();

            for (EntityDTO step : stepList) {
                // Each step is cut down to its id and display name, so a template reaches the
                // client as an object with just those two keys.
                Map<String, Object> fieldMap = new HashMap<>();

                fieldMap.put("workflowStepId", step.getAsInteger("workflowStepId"));
                fieldMap.put("displayName", step.getAsString("displayName"));

                results.add(fieldMap);
            }

            return results;

        } catch (Exception e) {
            // The cause is logged; the client still receives an empty list.
            log.error(ExceptionUtils.getCauseMessage(e), e);
            return new LinkedList<>();
        }
    }

    @GET
    @Path("/{workflowId}")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getWorkflowById(@PathParam("workflowId") String id) {

        try {
            // The raw path string goes to the cache unparsed, and any exception from the lookup
            // becomes a 404 with the formatted not-found text.
            return Response.status(Response.Status.OK).
                    entity(CacheManager.getInstance().getWorkflowByIdOrName(id)).
                    build();
        } catch (Exception e) {
            ExceptionUtils.getCauseMessage(e);
            return Response.status(Response.Status.NOT_FOUND).
                    entity(String.format(WORKFLOW_NOT_FOUND, id)).
                    build();
        }
    }

    @PUT
    @Path("/{workflowId}/definition")
    @Consumes({MediaType.APPLICATION_JSON})
    public Response saveWorkflowDataById(Map<String, Object> fields, @PathParam("workflowId") String stringWorkflowId) {
        try {

            // A non-numeric path value throws NumberFormatException here, which the last catch
            // turns into a 404 carrying the cause message.
            Integer workflowId = Integer.parseInt(stringWorkflowId);
            // The engine is bound to the workflow entity type and the current session user, so the
            // load and update below run under that user.
            ExternalLogicEngine externalEngine = new ExternalLogicEngine(EntityNameConstants.WORKFLOW, SessionContextHolder.getUserId());
            EntityDTO entityDTO = externalEngine.getEntity(workflowId);

            if (entityDTO == null) {
                return Response.status(Response.Status.NOT_FOUND).
                        entity(String.format(WORKFLOW_NOT_FOUND, stringWorkflowId)).
                        build();
            }

            // The body must hold a DEFINITION key whose value is stored via toString; a missing
            // key throws NullPointerException and ends in the generic 404 branch.
            String definitionStr = fields.get("DEFINITION").toString();
            entityDTO.set("DEFINITION", definitionStr);

            externalEngine.updateEntity(entityDTO);

            // Messages recorded during updateEntity are scanned in order, and the first ERROR ends
            // the request with a 404 whose body is that message; only when none is an error does
            // the call answer 200 with no body.
            for (Message message : Objects.requireNonNull(ContextUtils.getMessages())) {
                if (message.getType() == MessageType.ERROR) {
                    return Response.status(Response.Status.NOT_FOUND).
                            entity(message.getMessage()).
                            build();
                }
            }

            return Response.status(Response.Status.OK).build();
        } catch (NotFoundException notFoundException) {
            return Response.status(Response.Status.NOT_FOUND).
                    entity(String.format(WORKFLOW_NOT_FOUND, stringWorkflowId)).
                    build();
        } catch (Exception e) {
            log.error(ExceptionUtils.getCauseMessage(e), e);
            return Response.status(Response.Status.NOT_FOUND).
                    entity(ExceptionUtils.getCauseMessage(e)).
                    build();
        }
    }
}
