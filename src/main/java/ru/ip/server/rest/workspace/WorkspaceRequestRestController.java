/*
 * Serves four JSON POST endpoints under /workspace_request: confirming a workspace request,
 * deploying it, completing a user's registration and checking a user confirmation code. Each
 * handler reads the confirmation code from the body's "code" key, loads the matching record (a
 * sys_workspace_request row or a user entity) and, except for the validate endpoint, updates it.
 * The workspace endpoints share validateWorkspaceRequest, which refuses requests that are already
 * DEPLOYED or SCHEDULED, so a request is expected to be confirmed and then deployed once. Every
 * handler catches any exception, logs it and answers with getErrorResponseMap plus an HTTP status
 * from getErrorStatusByMessageCode.
 */
package ru.ip.server.rest.workspace;

import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.collections4.MapUtils;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.FieldNameConstants;
import ru.ip.server.cache.CacheUpdater;
import ru.ip.server.common.SystemDataType;
import ru.ip.server.database.DatabaseUtils;
import ru.ip.server.database.sql.QueryWherePart;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.logging.Log;
import ru.ip.server.security.EmailStatus;
import ru.ip.server.security.SecurityUtils;
import ru.ip.server.security.UserStatus;
import ru.ip.server.support.saas.SAASActionClient;
import ru.ip.server.support.saas.SAASClientActionType;
import ru.ip.server.utils.AESUtils;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ExceptionUtils;
import ru.ip.server.utils.QueryUtils;
import ru.ip.server.utils.ValidationUtils;
import ru.ip.server.workspace.WorkspaceDeploymentUtils;
import ru.ip.server.workspace.WorkspaceRequestStatus;

@Path("/workspace_request")
public class WorkspaceRequestRestController {

    private static final Log log = Log.getLogger(WorkspaceRequestRestController.class.getName());

    /**
     * Key for the message code; both success and error response maps use it.
     */
    private static final String RESPONSE_MESSAGE_CODE_FIELD = "messageCode";

    private static final String RESPONSE_EMAIL_FIELD = "email";
    private static final String RESPONSE_STATUS_FIELD = "status";
    /**
     * Also the request-body key that every endpoint reads the confirmation code from.
     */
    private static final String RESPONSE_CODE_FIELD = "code";
    /**
     * These two keys are also read from the request body by deployWorkspace.
     */
    private static final String RESPONSE_WORKSPACE_NAME_FIELD = "workspaceDisplayName";
    private static final String RESPONSE_OWNER_NAME_FIELD = "ownerFullName";

    /**
     * These codes are used as ValidationException messages; getErrorStatusByMessageCode maps
     * ALREADY_DEPLOYED and SCHEDULED_DEPLOYMENT to 403 and everything else to 401.
     */
    private static final String MESSAGE_CODE_EMPTY_REQUEST = "EMPTY_REQUEST";
    private static final String MESSAGE_CODE_INVALID_CONFIRMATION_CODE = "INVALID_CONFIRMATION_CODE";
    private static final String MESSAGE_CODE_SUCCESS = "SUCCESS";
    private static final String MESSAGE_CODE_ALREADY_DEPLOYED = "ALREADY_DEPLOYED";
    private static final String MESSAGE_CODE_SCHEDULED_DEPLOYMENT = "SCHEDULED_DEPLOYMENT";

    /**
     * Field names on sys_workspace_request records, as opposed to the response keys above.
     */
    private static final String WS_REQUEST_EMAIL = "email";
    private static final String WS_REQUEST_STATUS = "status";
    private static final String WS_REQUEST_CONFIRMATION_CODE = "confirmationCode";
    private static final String WS_REQUEST_WORKSPACE_NAME_FIELD = "workspaceDisplayName";
    private static final String WS_REQUEST_OWNER_NAME_FIELD = "ownerFullName";

    /**
     * Marks a workspace request as CONFIRMED and answers with its email, status, code, workspace
     * name and owner name. A request that is already CONFIRMED can be confirmed again, because
     * validateWorkspaceRequest refuses only DEPLOYED and SCHEDULED ones.
     */
    @POST
    @Path("/confirmation")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Response requestConfirmation(Map<String, Object> fields) {

        try {

            // A null or empty body fails here with EMPTY_REQUEST, which becomes a 401 response.
            if (MapUtils.isEmpty(fields)) {
                throw new ValidationException(MESSAGE_CODE_EMPTY_REQUEST);
            }

            String confirmationCode = CastUtils.getStringValue(fields.get(RESPONSE_CODE_FIELD));

            // Unlike the user endpoints, this one also checks the code's format through
            // ValidationUtils before looking it up.
            if (confirmationCode == null || !ValidationUtils.validateConfirmationCode(confirmationCode)) {
                throw new ValidationException(MESSAGE_CODE_INVALID_CONFIRMATION_CODE);
            }

            // The lookup may return an empty record; validateWorkspaceRequest turns that into
            // INVALID_CONFIRMATION_CODE.
            EntityDTO workspaceRequest = getWorkspaceRequestByConfirmationCode(confirmationCode);
            validateWorkspaceRequest(workspaceRequest);

            // The status is stored before the SaaS action is registered, so a failure in that call
            // still leaves the request saved as CONFIRMED while the caller gets an error response.
            workspaceRequest.set(WS_REQUEST_STATUS, WorkspaceRequestStatus.CONFIRMED);
            DatabaseUtils.directUpdate(workspaceRequest);

            String ownerEmail = workspaceRequest.getAsString(WS_REQUEST_EMAIL);

            SAASActionClient.registerSAASClientAction(
                    SAASClientActionType.WS_REQUEST_CONFIRMED, ownerEmail, ownerEmail + " email confirmed", "ITSM_SAAS"
            );

            // Values are read back from the updated record, so the status field shows the name of
            // the CONFIRMED status.
            Map<String, String> response = new HashMap<>();
            response.put(RESPONSE_EMAIL_FIELD, ownerEmail);
            response.put(RESPONSE_STATUS_FIELD, workspaceRequest.getAsString(WS_REQUEST_STATUS));
            response.put(RESPONSE_CODE_FIELD, workspaceRequest.getAsString(WS_REQUEST_CONFIRMATION_CODE));
            response.put(RESPONSE_WORKSPACE_NAME_FIELD, workspaceRequest.getAsString(WS_REQUEST_WORKSPACE_NAME_FIELD));
            response.put(RESPONSE_OWNER_NAME_FIELD, workspaceRequest.getAsString(WS_REQUEST_OWNER_NAME_FIELD));

            return Response.status(Response.Status.OK).entity(response).build();

        } catch (Exception e) {

            // The message code drives both the HTTP status and the body. For example,
            // "ALREADY_DEPLOYED" gives 403, and any unexpected failure gives 401.
            String messageCode = ExceptionUtils.getCauseMessage(e);

            log.error("Failed process workspaceRequestConfirmation for " + fields + ": " + messageCode, e);

            return Response.status(getErrorStatusByMessageCode(messageCode)).entity(getErrorResponseMap(messageCode)).build();
        }
    }

    /**
     * Stores the owner and workspace names, then either assigns a free reserved workspace (status
     * DEPLOYED) or, if none is available, marks the request SCHEDULED and keeps the password
     * encrypted on the record.
     */
    @POST
    @Path("/deploy")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Response deployWorkspace(Map<String, Object> fields) {

        try {

            if (MapUtils.isEmpty(fields)) {
                throw new ValidationException(MESSAGE_CODE_EMPTY_REQUEST);
            }

            String confirmationCode = CastUtils.getStringValue(fields.get(RESPONSE_CODE_FIELD));
            String workspaceDisplayName = CastUtils.getStringValue(fields.get(RESPONSE_WORKSPACE_NAME_FIELD));
            String ownerFullName = CastUtils.getStringValue(fields.get(RESPONSE_OWNER_NAME_FIELD));
            // The plain password is never logged: the catch block logs the fields through
            // withoutPassword.
            String ownerPassword = CastUtils.getStringValue(fields.get("password"));

            // Each failed check throws with the given message. Only the first matches a
            // MESSAGE_CODE constant, but all of them end in 401.
            ValidationUtils.validateNotEmpty(confirmationCode, MESSAGE_CODE_INVALID_CONFIRMATION_CODE);
            ValidationUtils.validateNotEmpty(workspaceDisplayName, "empty workspaceName");
            ValidationUtils.validateNotEmpty(ownerFullName, "empty ownerFullName");
            ValidationUtils.validateNotEmpty(ownerPassword, "empty password");

            EntityDTO workspaceRequest = getWorkspaceRequestByConfirmationCode(confirmationCode);
            validateWorkspaceRequest(workspaceRequest);

            workspaceRequest.set(WS_REQUEST_OWNER_NAME_FIELD, ownerFullName);
            workspaceRequest.set(WS_REQUEST_WORKSPACE_NAME_FIELD, workspaceDisplayName);

            // The names are saved before the branch, so they stay stored even if workspace
            // assignment fails afterwards.
            DatabaseUtils.directUpdate(workspaceRequest);

            String email = workspaceRequest.getAsString(WS_REQUEST_EMAIL);
            EntityDTO availableWorkspace = WorkspaceDeploymentUtils.getAvailableWorkspace();

            // An empty result from getAvailableWorkspace sends the request down the scheduling
            // branch instead.
            if (!CommonUtils.isEmpty(availableWorkspace)) {

                WorkspaceDeploymentUtils.assignReservedWorkspace(
                        availableWorkspace,
                        workspaceDisplayName,
                        email,
                        ownerPassword,
                        CommonUtils.emptySub(ownerFullName, email)
                );

                // Links the request to the assigned workspace so the record shows which workspace
                // it received.
                workspaceRequest.set(FieldNameConstants.WORKSPACE_ID, availableWorkspace.getId());
                workspaceRequest.set(WS_REQUEST_STATUS, WorkspaceRequestStatus.DEPLOYED);

            } else {

                // The password is encrypted by AESUtils using the record's short name, the email
                // and an IV obtained from the email, and stored in the encryptedPassword field.
                workspaceRequest.set(WS_REQUEST_STATUS, WorkspaceRequestStatus.SCHEDULED);
                workspaceRequest.set("encryptedPassword", AESUtils.encrypt(
                        ownerPassword,
                        workspaceRequest.getShortName(), email, AESUtils.getIV(email))
                );

                SAASActionClient.registerSAASClientAction(
                        SAASClientActionType.WS_DEPLOYMENT_SCHEDULED, email, "Scheduled workspace deployment", "ITSM"
                );
            }

            // A second update persists the branch's changes: status plus workspace id, or status
            // plus encrypted password.
            DatabaseUtils.directUpdate(workspaceRequest);

            Map<String, String> responseMap = new HashMap<>();
            responseMap.put(RESPONSE_EMAIL_FIELD, email);
            responseMap.put(RESPONSE_STATUS_FIELD, workspaceRequest.getAsString(WS_REQUEST_STATUS));
            // Only this endpoint's success response includes messageCode SUCCESS.
            responseMap.put(RESPONSE_MESSAGE_CODE_FIELD, MESSAGE_CODE_SUCCESS);

            return Response.ok().entity(responseMap).build();

        } catch (Exception e) {

            String messageCode = ExceptionUtils.getCauseMessage(e);

            log.error("Failed process workspaceRegistration for " + withoutPassword(fields) + ": " + messageCode, e);

            return Response.status(getErrorStatusByMessageCode(messageCode)).entity(getErrorResponseMap(messageCode)).build();
        }
    }

    /**
     * Completes a user's registration for a known confirmation code by storing the full name and
     * password, marking the user REGISTERED with a CONFIRMED email, and replacing the code.
     */
    @POST
    @Path("/user/confirmation")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Response processUserConfirmation(Map<String, Object> fields) {
        try {
            // This only checks that the code is present, not its format, and it rejects a null
            // body, which makes the fields.get calls below safe.
            String confirmationCode = getConfirmationCode(fields);
            String fullName = CastUtils.getStringValue(fields.get("fullName"));
            String password = CastUtils.getStringValue(fields.get("password"));

            if (CommonUtils.isEmpty(fullName)) {
                throw new ValidationException("Please provide Full Name");
            }

            if (CommonUtils.isEmpty(password)) {
                throw new ValidationException("Please provide a password");
            }

            EntityDTO userDTO = getUserByConfirmationCodeOrThrowException(confirmationCode);
            userDTO.set("fullName", fullName);
            // The password is set exactly as it was received.
            userDTO.set("loginPass", password);
            userDTO.set("status", UserStatus.REGISTERED.getName());
            userDTO.set("emailStatus", EmailStatus.CONFIRMED.getName());
            // Replacing the code means a later call with the old code no longer finds this user
            // and fails with INVALID_CONFIRMATION_CODE.
            userDTO.set("confirmationCode", SecurityUtils.generateConfirmationCode());

            userDTO.doUpdate();

            Map<String, Object> responseMap = new HashMap<>();
            responseMap.put("status", "SUCCESS");
            responseMap.put("email", userDTO.getAsString("email"));
            responseMap.put("user_status", userDTO.getAsString("status"));
            responseMap.put("user_email_status", userDTO.getAsString("emailStatus"));

            // Runs only after a successful update; a failure above skips the cache invalidation.
            CacheUpdater.invalidateAccessCache();

            return Response.ok().entity(responseMap).build();
        } catch (Exception e) {
            String messageCode = ExceptionUtils.getCauseMessage(e);
            log.error("Failed processUserConfirmation for " + withoutPassword(fields) + ": " + messageCode, e);
            return Response.status(getErrorStatusByMessageCode(messageCode)).entity(getErrorResponseMap(messageCode)).build();
        }
    }

    /**
     * Only checks that some user has this confirmation code; nothing is modified.
     */
    @POST
    @Path("/user/validate/confirmation")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Response validateUserConfirmation(Map<String, Object> fields) {
        try {
            String confirmationCode = getConfirmationCode(fields);

            getUserByConfirmationCodeOrThrowException(confirmationCode);
            Map<String, Object> responseMap = new HashMap<>();
            responseMap.put("status", "SUCCESS");

            return Response.ok().entity(responseMap).build();
        } catch (Exception e) {
            String messageCode = ExceptionUtils.getCauseMessage(e);
            log.error("Failed validateUserConfirmation for " + fields + ": " + messageCode, e);
            return Response.status(getErrorStatusByMessageCode(messageCode)).entity(getErrorResponseMap(messageCode)).build();
        }
    }

    /**
     * Returns the "code" value from the body. It throws EMPTY_REQUEST for a null or empty map and
     * INVALID_CONFIRMATION_CODE for a missing or empty code.
     */
    private String getConfirmationCode(Map<String, Object> fields) {
        if (MapUtils.isEmpty(fields)) {
            throw new ValidationException(MESSAGE_CODE_EMPTY_REQUEST);
        }

        String confirmationCode = CastUtils.getStringValue(fields.get(RESPONSE_CODE_FIELD));

        if (confirmationCode == null || confirmationCode.isEmpty()) {
            throw new ValidationException(MESSAGE_CODE_INVALID_CONFIRMATION_CODE);
        }

        return confirmationCode;
    }

    /**
     * getRecord returning null means no user has this code, which is reported as
     * INVALID_CONFIRMATION_CODE.
     */
    private EntityDTO getUserByConfirmationCodeOrThrowException(String confirmationCode) {
        EntityDTO userDTO = QueryUtils.select()
                .from(EntityNameConstants.USER)
                .where("confirmationCode=:_code")
                .bind("_code", confirmationCode)
                .getRecord();

        if (userDTO == null) {
            throw new ValidationException(MESSAGE_CODE_INVALID_CONFIRMATION_CODE);
        }
        return userDTO;
    }

    /**
     * Returns 403 for a request already deployed or scheduled, and 401 for every other code,
     * including empty-request, validation and unexpected errors.
     */
    private static Response.Status getErrorStatusByMessageCode(String messageCode) {
        if (MESSAGE_CODE_ALREADY_DEPLOYED.equals(messageCode) || MESSAGE_CODE_SCHEDULED_DEPLOYMENT.equals(messageCode)) {
            return Response.Status.FORBIDDEN;
        }

        return Response.Status.UNAUTHORIZED;
    }

    /**
     * Throws for an empty record and for DEPLOYED or SCHEDULED statuses. Any other status, such as
     * CONFIRMED, passes.
     */
    private void validateWorkspaceRequest(EntityDTO workspaceRequest) {
        if (CommonUtils.isEmpty(workspaceRequest)) {
            throw new ValidationException(MESSAGE_CODE_INVALID_CONFIRMATION_CODE);
        }

        WorkspaceRequestStatus requestStatus = CommonUtils.searchEnumItemByName(
                WorkspaceRequestStatus.class, workspaceRequest.getAsString(WS_REQUEST_STATUS)
        );

        if (WorkspaceRequestStatus.DEPLOYED.equals(requestStatus)) {
            throw new ValidationException(MESSAGE_CODE_ALREADY_DEPLOYED);
        } else if (WorkspaceRequestStatus.SCHEDULED.equals(requestStatus)) {
            throw new ValidationException(MESSAGE_CODE_SCHEDULED_DEPLOYMENT);
        }
    }

    /**
     * Public and static, so callers outside this class can build the same error body. The status
     * value is the name of WorkspaceRequestStatus.ERROR.
     */
    public static Map<String, String> getErrorResponseMap(String messageCode) {
        Map<String, String> responseMap = new HashMap<>();
        responseMap.put(RESPONSE_STATUS_FIELD, WorkspaceRequestStatus.ERROR.name());
        responseMap.put(RESPONSE_MESSAGE_CODE_FIELD, messageCode);

        return responseMap;
    }

    // copy of the request fields without the password, for logging
    private static Map<String, Object> withoutPassword(Map<String, Object> fields) {
        // A null body stays null, so the log message shows "null".
        if (fields == null) {
            return null;
        }
        // The copy keeps the caller's map intact, so removing the password affects only what is
        // logged.
        Map<String, Object> copy = new HashMap<>(fields);
        copy.remove("password");
        return copy;
    }

    /**
     * Loads the sys_workspace_request row for the code, binding it as a typed STRING value. It
     * throws only for a null or empty code; when no row matches, the caller gets whatever
     * getRecord returns.
     */
    private static EntityDTO getWorkspaceRequestByConfirmationCode(String confirmationCode) {
        if (confirmationCode == null || confirmationCode.isEmpty()) {
            throw new ValidationException(MESSAGE_CODE_INVALID_CONFIRMATION_CODE);
        }

        QueryWherePart wherePart = new QueryWherePart(
                "confirmationCode=:_c_code", "_c_code",
                CastUtils.toTypedBindingValue(confirmationCode, SystemDataType.STRING)
        );

        return QueryUtils.select()
                .from("sys_workspace_request")
                .where(wherePart)
                .getRecord();
    }
}
