/*
 * Endpoint under the noauth path that records an action for a SaaS client and creates or updates
 * the client row first. createAction sets a system context and looks up the client by normalised
 * email, or else by workspace id. If no client is found it inserts one from the request fields;
 * otherwise it fills the existing client's empty fields. It then inserts an action row linked to
 * the client id. Validation failures return 400 and other exceptions return 500, each with an
 * errorMessage body.
 */
package ru.ip.server.rest.custom;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.jboss.resteasy.annotations.cache.NoCache;

import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.security.SessionContextHolder;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ExceptionUtils;
import ru.ip.server.utils.QueryUtils;
import ru.ip.server.utils.ValidationUtils;

@Path("/noauth/saas_client")
public class SAASClientRestController {

    public static final Integer IP_TEAM_WS_ID = 113;
    public static final String SAAS_CLIENT_TABLE_NAME = "saas_client";
    public static final String SAAS_CLIENT_ACTION_TABLE_NAME = "saas_client_action";

    @POST
    @NoCache
    @Path("/action/create")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Response createAction(Map<String, Object> actionData) {
        try {
            // The system context for the fixed workspace id is set before any query, because the
            // lookups and inserts below run under it.
            SessionContextHolder.setSystemContext(IP_TEAM_WS_ID);

            // The email is passed through toSystemCase and then trimmed, so the lookup and the
            // stored value use the same spelling.
            String email = CommonUtils.trim(CommonUtils.toSystemCase(CastUtils.getStringValue(actionData.get("email"))));
            Integer workspaceId = CastUtils.getIntegerValue(actionData.get("workspace"));
            // A workspace id alone is enough, even when the email is missing or invalid; the
            // request fails only when both are unusable.
            if (workspaceId == null && (CommonUtils.isEmpty(email) || !ValidationUtils.validateEmailAddress(email))) {
                throw new ValidationException("Please provide workspace or email");
            }
            // orElse evaluates getClientByWorkspaceId eagerly, so the workspace query runs even
            // when an email is given. Its result is used only when the email lookup returns null.
            EntityDTO saasClient = Optional.ofNullable(email)
                    .map(this::getClientByOwnerEmail)
                    .orElse( getClientByWorkspaceId(workspaceId) );

            Integer saasClientId;
            if (CommonUtils.isEmpty(saasClient)) {
                saasClientId = createClient(email, actionData);
            } else {
                saasClientId = saasClient.getId();
                updateClient(saasClient, actionData);
            }
            createClientAction(saasClientId, actionData);

            return Response.ok().build();

        } catch (Exception e) {
            return getErrorResponse(e);
        }
    }

    Response getErrorResponse(Exception exception) {
        Status status = Status.INTERNAL_SERVER_ERROR;
        if (exception instanceof ValidationException) {
            status = Status.BAD_REQUEST;
        }
        String messageCode = ExceptionUtils.getCauseMessage(exception);
        return Response.status(status).entity(Collections.singletonMap("errorMessage", messageCode)).build();
    }

    EntityDTO getClientByOwnerEmail(String email) {
        if (CommonUtils.isEmpty(email)) {
            return null;
        }
        return QueryUtils.select().from(SAAS_CLIENT_TABLE_NAME).where("email=:_email").bind("_email", email).getRecord();
    }

    EntityDTO getClientByWorkspaceId(Integer workspaceId) {
        if (workspaceId == null) {
            return null;
        }
        return QueryUtils.select().from(SAAS_CLIENT_TABLE_NAME).where("workspace=:_ws_id").bind("_ws_id", workspaceId).getRecord();
    }

    Integer createClient(String email, Map<String, Object> actionData) {
        EntityDTO saasClient = new EntityDTO(SAAS_CLIENT_TABLE_NAME);
        // setAll copies every request key onto the new client, and the normalised email then
        // replaces the raw one.
        saasClient.setAll(actionData);
        saasClient.set("email", email);
        saasClient.doInsert();
        return saasClient.getId();
    }

    Integer createClientAction(Integer saasClientId, Map<String, Object> actionData) {
        EntityDTO clientAction = new EntityDTO(SAAS_CLIENT_ACTION_TABLE_NAME);
        clientAction.setAll(actionData);
        clientAction.set("saas_client_id", saasClientId);
        // The check comes after the client was inserted or updated, so a missing actionType
        // returns 400 after that client write has already run.
        if (clientAction.isFieldEmpty("actionType")) {
            throw new ValidationException("Please provide 'actionType' field");
        }
        clientAction.doInsert();
        return clientAction.getId();
    }

    void updateClient(EntityDTO clientInfo, Map<String, Object> actionData) {
        if (CommonUtils.isEmpty(clientInfo)) {
            return;
        }
        List<String> updateFieldNames = Arrays.asList("fullname", "company", "phone", "workspace", "isworkspaceowner", "title", "orgunit");
        updateFieldNames.forEach(fieldName -> {
            Object fieldValue = actionData.get(fieldName);
            // Only non-empty request values are applied, and setIfEmpty keeps any value the client
            // already has, so existing data is kept as it is.
            if (!CommonUtils.isEmpty(fieldValue)) {
                clientInfo.setIfEmpty(fieldName, fieldValue);
            }
        });
        clientInfo.doUpdate();
    }

}
