/*
 * Endpoints under the noauth path that create sd_requirement records and increase their like
 * counter. create fills a missing displayName or description from the other, reduces the name to
 * one line of bounded length and validates the initiator fields. It then inserts the record under
 * a system context and returns its id. like loads a record by id, adds one to likeCount and
 * returns the new count. Both endpoints log failures and map ValidationException to 400 and other
 * errors to 500.
 */
package ru.ip.server.rest.custom;

import java.util.Collections;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.jboss.resteasy.annotations.cache.NoCache;

import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.logging.Log;
import ru.ip.server.security.SessionContextHolder;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ExceptionUtils;
import ru.ip.server.utils.QueryUtils;
import ru.ip.server.utils.ValidationUtils;

@Path("/noauth/sd_requirement")
public class SDRequirementRestController {

    public static final String DEFAULT_DISPLAY_NAME = "Запрос с portal.example";
    private static final Log log = Log.getLogger(SDRequirementRestController.class.getName());

    public static final Integer IP_TEAM_WS_ID = 113;
    public static final String SD_REQ_TABLE_NAME = "sd_requirement";

    @POST
    @NoCache
    @Path("/create")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Response create(Map<String, Object> requestData) {
        try {

            String displayName = CastUtils.getStringValue(requestData.get("displayName"));
            String description = CastUtils.getStringValue(requestData.get("description"));
            String initiatorFullName = CastUtils.getStringValue(requestData.get("initiatorFullName"));
            String initiatorEmail = CastUtils.getStringValue(requestData.get("initiatorEmail"));

            // Text is copied only when exactly one of the two is present. For example, a
            // description "Pump broken\nsince Monday" with no displayName sets both to that text
            // before the name is shortened.
            if (CommonUtils.isEmpty(displayName) && !CommonUtils.isEmpty(description)) {
                displayName = description;
            } else if (!CommonUtils.isEmpty(displayName) && CommonUtils.isEmpty(description)) {
                description = displayName;
            }

            // This runs after the copying, so a request with only a description takes its name
            // from the description text. With neither field given, the name falls back to
            // DEFAULT_DISPLAY_NAME.
            displayName = getDisplayNameByText(displayName);


            ValidationUtils.validateNotEmpty(initiatorFullName, "Please provide initiatorFullName field");
            ValidationUtils.validateNotEmpty(initiatorEmail, "Please provide initiatorEmail field");

            if (CommonUtils.isEmpty(displayName) && CommonUtils.isEmpty(description)) {
                throw new ValidationException("Please provide description or displayName field");
            }
            if (!ValidationUtils.validateEmailAddress(initiatorEmail)) {
                throw new ValidationException("Invalid initiatorEmail field value");
            }

            // Validation happens before the system context is set, so a rejected request returns
            // without changing the session context.
            SessionContextHolder.setSystemContext(IP_TEAM_WS_ID);

            EntityDTO sdReq = new EntityDTO(SD_REQ_TABLE_NAME);
            sdReq.set("displayName", displayName);
            sdReq.set("description", description);
            sdReq.set("initiatorFullName", initiatorFullName);
            sdReq.set("initiatorEmail", initiatorEmail);
            // plannedFinish is converted to a timestamp and stored as planned_finish; type is
            // copied unconverted, and likeCount starts at 0.
            sdReq.set("planned_finish", CastUtils.getTimestampValue(requestData.get("plannedFinish")));
            sdReq.set("type", requestData.get("type"));
            sdReq.set("likeCount", 0);
            sdReq.doInsert();
            return Response.ok().entity(Collections.singletonMap("id", sdReq.getId())).build();

        } catch (Exception e) {
            log.error("Failed create sd_requirement: " + ExceptionUtils.getCauseMessage(e), e);
            return getErrorResponse(e);
        }
    }

    @POST
    @NoCache
    @Path("/like/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Response like(@PathParam("id") Integer id, Map<String, Object> requestData) {
        try {
            SessionContextHolder.setSystemContext(IP_TEAM_WS_ID);

            EntityDTO sdReq = QueryUtils.getRecordById(SD_REQ_TABLE_NAME, id);
            // An unknown id is reported as a ValidationException and so gets 400.
            if (CommonUtils.isEmpty(sdReq)) {
                throw new ValidationException("Record with id=" + id + " not fund.");
            }

            // The stored count, read with 0 passed to emptySub as the fallback, is increased by
            // one and written back. For example, a stored 4 becomes 5.
            int newCount = CommonUtils.emptySub(sdReq.getAsInteger("likeCount"), 0) + 1;
            sdReq.set("likeCount", newCount);
            sdReq.doUpdate();
            return Response.ok().entity(Collections.singletonMap("likeCount", newCount)).build();

        } catch (Exception e) {
            log.error("Failed like sd_requirement with id= " + id + ": " + ExceptionUtils.getCauseMessage(e), e);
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


    /**
     * Newlines become spaces and the text is cut to its first 225 characters, so a 300-character
     * text gives a 225-character name and a 224-character text stays whole. Null or empty input
     * returns DEFAULT_DISPLAY_NAME.
     */
    public String getDisplayNameByText(String inpText) {
        if (inpText == null || inpText.isEmpty()) {
            return DEFAULT_DISPLAY_NAME;
        }
        String singleLineText = inpText.replace("\n", " ");
        return singleLineText.length() < 225 ? singleLineText : singleLineText.substring(0, 225);
    }
}
