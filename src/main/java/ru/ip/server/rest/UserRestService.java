/*
 * Serves the account endpoints: login, registration, email confirmation, password restore and
 * change, session lookup and logout. Each handler reads a JSON map keyed by the public field-name
 * constants, finds the USER record through QueryUtils (often via getUserByEmailOrName), then
 * updates or inserts it or sends a notification. Shared state is the AuthService and
 * LocalizationService instances and a prebuilt 401 response reused by login and changePassword.
 * The expected order is that checkemail or customerregistration creates an UNREGISTERED,
 * UNCONFIRMED user with a confirmation code, confirmation marks the email CONFIRMED, and
 * restore_password sets the password and status REGISTERED and replaces the code. Most failures
 * are turned into status codes here rather than thrown to the container.
 */
package ru.ip.server.rest;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.NewCookie;
import javax.ws.rs.core.Response;

import ru.ip.server.Constants;
import ru.ip.server.EntityNameConstants;
import ru.ip.server.VersionInfo;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.LocalizedValidationException;
import ru.ip.server.localization.LocalizationService;
import ru.ip.server.logging.Log;
import ru.ip.server.security.AuthResult;
import ru.ip.server.security.AuthService;
import ru.ip.server.security.EmailStatus;
import ru.ip.server.security.SecurityUtils;
import ru.ip.server.security.Session;
import ru.ip.server.security.TokenType;
import ru.ip.server.security.User;
import ru.ip.server.security.UserStatus;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.ExceptionUtils;
import ru.ip.server.utils.NotificationUtils;
import ru.ip.server.utils.QueryUtils;
import ru.ip.server.utils.UserUtils;
import ru.ip.server.utils.ValidationUtils;

@Path("/")
public class UserRestService {

    /**
     * Keys read from request maps and written into response maps; the two status keys are the ones
     * getUserStatuses and builtConfirmationResponse fill.
     */
    public static final String EMAIL_FORM_FIELD          = "email";
    public static final String USER_FORM_FIELD           = "user";
    public static final String PASSWORD_FORM_FIELD       = "password";
    public static final String OLD_PASSWORD_FORM_FIELD   = "oldPassword";
    public static final String NEW_PASSWORD_FORM_FIELD   = "newPassword";
    public static final String CODE_FORM_FIELD           = "code";
    public static final String EMAIL_STATUS_FORM_FIELD   = "emailStatus";
    public static final String USER_STATUS_FORM_FIELD    = "userStatus";
    public static final String MESSAGE_CODE_FIELD        = "messageCode";
    public static final String WORKSPACE_NAME_FIELD      = "workspace_name";

    private static final Log log = Log.getLogger(UserRestService.class.getName());


    /**
     * Built once and returned by login and changePassword for a missing user, a wrong password and
     * any exception, so the client cannot tell these cases apart.
     */
    private static final Response WRONG_USR_PWD_RESPONSE = Response.status(Response.Status.UNAUTHORIZED).type(
            MediaType.TEXT_PLAIN).entity("Неверное имя пользователя или пароль").build();

    /**
     * Each resource instance holds its own AuthService; login and logout delegate to it.
     */
    AuthService authService = new AuthService();
    LocalizationService localizationService = LocalizationService.getInstance();

    @POST
    @Path("/login")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Response login(Map<String, Object> fields, @Context HttpServletRequest servletRequest) {
        try {
            String userName = CastUtils.getStringValue(fields.get(USER_FORM_FIELD));
            // Only the email is lowercased; the user name is passed on as sent, and either value
            // may be null.
            String email = CommonUtils.toLowerCase(CastUtils.getStringValue(fields.get(EMAIL_FORM_FIELD)));
            String plainPassword = CastUtils.getStringValue(fields.get(PASSWORD_FORM_FIELD));

            // The client address handed to AuthService is the X-Forwarded-For header, with the
            // connection's remote address as the substitute.
            String ipAddress = CommonUtils.emptySub(servletRequest.getHeader("X-Forwarded-For"),
                    servletRequest.getRemoteAddr());
            AuthResult authResult = authService.login(userName, email, plainPassword, TokenType.WEB, ipAddress);
            // Only a successful login sets cookies; any other status from AuthService goes back
            // unchanged with its own media type and entity.
            if (authResult.getResponseStatus() == Response.Status.OK) {
                NewCookie securityToken = new NewCookie("security_token", authResult.getTokenValue());
                // The version cookie has no path, domain or comment, a max age of 86400 seconds
                // (one day) and the secure flag off.
                NewCookie appVersion = new NewCookie("app_version", VersionInfo.getShortVersion(),
                        null, null, null, 86400, false);

                return Response.status(authResult.getResponseStatus()).type(authResult.getMediaType())
                        .header("Access-Control-Allow-Credentials", true)
                        .cookie(securityToken, appVersion)
                        .entity(authResult.getEntity())
                        .build();
            }

            return Response.status(authResult.getResponseStatus()).type(authResult.getMediaType()).entity(authResult.getEntity())
                    .build();
        }
        catch (Exception e) {
            ExceptionUtils.printStackTrace(e);
            log.error("login Exception: " + ExceptionUtils.getCauseMessage(e));
        }

        // Reached only when an exception was caught above.
        return WRONG_USR_PWD_RESPONSE;
    }

    @POST
    @Path("/customerregistration")
    @Produces(MediaType.TEXT_PLAIN)
    @Consumes(MediaType.APPLICATION_JSON)
    public Response customerRegistration(Map<String, Object> fields, @Context HttpServletRequest servletRequest) {
        try {
            // These server-side values replace anything the client sent under the same keys, so a
            // new account always starts unconfirmed and unregistered with a fresh code.
            fields.put("emailstatus", EmailStatus.UNCONFIRMED);
            fields.put("confirmationcode", SecurityUtils.generateConfirmationCode());
            fields.put("status", UserStatus.UNREGISTERED);

            UserUtils.createUser(fields);
            // Success answers 201 with no body; any failure in createUser answers 401 carrying the
            // exception message.
            return Response.status(Response.Status.CREATED).type(MediaType.TEXT_PLAIN).build();
        }
        catch (Exception e) {
            ExceptionUtils.getCauseMessage(e);
            return Response.status(Response.Status.UNAUTHORIZED).type(MediaType.TEXT_PLAIN).entity(e.getMessage()).build();
        }
    }

    @POST
    @Path("/askforconfirmation")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response askForConfirmation(Map<String, Object> fields, @Context HttpServletRequest servletRequest) {
        // Every validation failure below shares this bare 401, which gives no reason.
        final Response unauthorized = Response.status(Response.Status.UNAUTHORIZED).build();
        if (fields.get(EMAIL_FORM_FIELD) == null) {
            return unauthorized;
        }

        String email = fields.get(EMAIL_FORM_FIELD).toString();
        if (!ValidationUtils.validateEmailAddress(email)) {
            return unauthorized;
        }

        // The email is passed as both arguments, so it is matched against the email and the login
        // name columns.
        EntityDTO eUser = getUserByEmailOrName(email, email);
        if (eUser == null) {
            return unauthorized;
        }

        EmailStatus emailStatus = EmailStatus.fromString(eUser.getAsString("emailStatus"));
        // An already confirmed account gets 304 and no mail is sent.
        if (emailStatus == EmailStatus.CONFIRMED) {
            return Response.status(Response.Status.NOT_MODIFIED).build();
        }

        try {
            User user = new User(eUser);
            // A user with no workspace is treated as belonging to the system workspace.
            Integer userWsId = CommonUtils.nullSub(user.getWorkspaceId(), Constants.SYSTEM_WORKSPACE_ID);

            // System-workspace users and workspace owners are sent the confirmation template;
            // members of any other workspace are sent the invitation template instead.
            if (CommonUtils.isSame(userWsId, Constants.SYSTEM_WORKSPACE_ID) || user.isWorkspaceOwnerRole()) {
                NotificationUtils.sendNotification(eUser.getKeyValue(), NotificationUtils.NEW_CONFIRMATION_TEMPLATE_ID, eUser, eUser);
            }
            else {
                NotificationUtils.sendNotification(eUser.getKeyValue(), NotificationUtils.USER_INVITATION_TEMPLATE_ID, eUser, eUser);
            }
        }
        catch (Exception e) {
            ExceptionUtils.getCauseMessage(e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
        }

        return Response.ok().build();
    }

    @POST
    @Path("/confirmation")
    @Produces(MediaType.APPLICATION_JSON)
    public Response confirmation(Map<String, Object> fields, @Context HttpServletRequest servletRequest) {
        Response unauthorized = Response.status(Response.Status.UNAUTHORIZED).build();
        // A missing code answers 401 before any lookup.
        if (fields.get(CODE_FORM_FIELD) == null) {
            return unauthorized;
        }

        String confirmationCode = fields.get(CODE_FORM_FIELD).toString();

        if (confirmationCode != null) {
            // it is a confirmation flow

            if (!ValidationUtils.validateConfirmationCode(confirmationCode)) {
                return unauthorized;
            }

            // The confirmation code alone identifies the user record.
            EntityDTO user = QueryUtils.select().from("USER")
                    .where("confirmationCode = :_code")
                    .bind("_code", confirmationCode)
                    .getRecord();

            if (user == null) {
                return unauthorized;
            }

            Map<String, String> response = new HashMap<>();
            try {
                EmailStatus emailStatus = EmailStatus.fromString(user.getAsString("emailStatus"));
                // A repeated confirmation is idempotent: it answers 200 with the current statuses
                // and writes nothing, while the first one updates the record and answers 201.
                if (emailStatus == EmailStatus.CONFIRMED) {
                    // user already confirmed
                    builtConfirmationResponse(user, response);
                    return Response.status(Response.Status.OK).entity(response).build();
                }
                // first confirmation
                user.set("emailStatus", EmailStatus.CONFIRMED);
                user.doUpdate();
                builtConfirmationResponse(user, response);
                return Response.status(Response.Status.CREATED).entity(response).build();
            }
            catch (Exception e) {
                // The error entity carries the cause message under the key "error".
                response.put("error", ExceptionUtils.getCauseMessage(e));
                return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(response).build();
            }
        }

        return unauthorized;
    }

    /**
     * Copies email, emailStatus and status as raw strings under the public keys, unlike
     * getUserStatuses, which normalises them through the enums.
     */
    private void builtConfirmationResponse(EntityDTO user, Map<String, String> response) {
        response.put(UserRestService.EMAIL_FORM_FIELD, user.getAsString("email"));
        response.put(UserRestService.EMAIL_STATUS_FORM_FIELD, user.getAsString("emailStatus"));
        response.put(UserRestService.USER_STATUS_FORM_FIELD, user.getAsString("status"));
    }


    @POST
    @Path("/auth/get/session")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getSession(Map<String, Object> tokenMap) {
        String token = CastUtils.getStringValue(tokenMap.get("token"));

        Map<String, Object> resultMap = new HashMap<>();

        try {
            // Any exception while resolving the session or its user, of whatever kind, answers a
            // bodiless 401.
            Session session = SecurityUtils.getSessionByToken(token);
            User user = UserUtils.getUser(session.getUserId());
            // The result mixes session data (token, expiry, address, activity, workspace) with
            // profile data of the owning user.
            resultMap.put("token", session.getToken());
            resultMap.put("userId", session.getUserId());
            resultMap.put("loginName", user.getLoginName());
            resultMap.put("fullName", user.getFullName());
            resultMap.put("email", user.getEmail());
            resultMap.put("roleId", user.getRoleId());
            resultMap.put("timeZone", user.getTimeZoneName());
            resultMap.put("localization", user.getLocalization());
            resultMap.put("expiration", session.getExpiration());
            resultMap.put("ipAddress", session.getIpAddress());
            resultMap.put("lastActivity", session.getLastActivity());
            resultMap.put("workspaceId", session.getWorkspaceId());
            return Response.ok().entity(resultMap).build();
        }
        catch (Exception e) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }
    }

    @GET
    @Path("/checkemail")
    @Produces(MediaType.APPLICATION_JSON)
    public Response checkEmail(@QueryParam(EMAIL_FORM_FIELD) String email) {

        // Every answer carries a "status" word and a messageCode for the client to localise.
        Map<String, String> responseMap = new HashMap<>();

        try {
            String inpEmail = CastUtils.getStringValue(email);

            // An empty or malformed address answers 400 with messageCode invalid_email_address and
            // touches no data.
            if (CommonUtils.isEmpty(inpEmail) || !ValidationUtils.validateEmailAddress(inpEmail)) {
                log.error(String.format("Invalid email address: %s", inpEmail));
                responseMap.put("status", "ERROR");
                responseMap.put(MESSAGE_CODE_FIELD, "invalid_email_address");
                return Response.status(Response.Status.BAD_REQUEST).entity(responseMap).build();
            }

            inpEmail = CommonUtils.toLowerCase(inpEmail);
            // The match is case-insensitive on both sides; linked and calculated fields are
            // skipped because only the status fields are read.
            EntityDTO user = QueryUtils.select().from(EntityNameConstants.USER)
                    .where("lower(email)=lower(:_inp_email)").bind("_inp_email", inpEmail).skipLinkedFields(true)
                    .skipCalculatedFields(true).getRecord();

            // An unknown email is registered on the spot, with the email also used as login name.
            if (user == null) {
                log.info(String.format("Register new email %s", inpEmail));

                EntityDTO newUser = new EntityDTO(EntityNameConstants.USER);
                newUser.set("email", inpEmail);
                newUser.set("loginName", inpEmail);
                newUser.set("status", UserStatus.UNREGISTERED);
                newUser.set("confirmationCode", SecurityUtils.generateConfirmationCode());
                newUser.set("emailStatus", EmailStatus.UNCONFIRMED);
                // The insert comes before the notification so the new record has a key value to
                // address it with.
                newUser.doInsert();

                NotificationUtils.sendNotification(newUser.getKeyValue(), NotificationUtils.NEW_USER_TEMPLATE_ID, newUser,
                        newUser);
                responseMap.put("status", "CREATED");
                responseMap.put(MESSAGE_CODE_FIELD, "user_created");
                responseMap.putAll(getUserStatuses(newUser));

            }
            else {
                log.info(String.format("User with email %s already exists", inpEmail));
                responseMap.put("status", "ALREADY_EXISTS");
                responseMap.put(MESSAGE_CODE_FIELD, "user_already_exists");
                responseMap.putAll(getUserStatuses(user));
            }

            // Both outcomes answer 200; the client tells them apart by status CREATED versus
            // ALREADY_EXISTS.
            return Response.status(Response.Status.OK).entity(responseMap).build();
        }
        catch (Exception e) {
            // Logs the raw query parameter, since the normalised value belongs to the try block.
            log.error(String.format("Failed to register new user with email %s", email));
            ExceptionUtils.printFilteredStackTrace(e);
        }

        // Reached only after an exception, answering 500 with messageCode internal_error.
        responseMap.put("status", "ERROR");
        responseMap.put(MESSAGE_CODE_FIELD, "internal_error");
        return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(responseMap).build();

    }


    @POST
    @Path("/restore_password_request")
    @Produces(MediaType.TEXT_PLAIN)
    @Consumes(MediaType.APPLICATION_JSON)
    public Response restorePasswordRequest(Map<String, Object> fields, @Context HttpServletRequest servletRequest) {
        try {
            String email = CastUtils.getStringValue(fields.get(EMAIL_FORM_FIELD));
            String userName = CastUtils.getStringValue(fields.get(USER_FORM_FIELD));

            // When both are sent the email is used and the user name ignored.
            EntityDTO user = getUserByEmailOrName(email, userName);
            // Not finding the user throws a localized exception so the catch below answers 401
            // with its message.
            if (user == null || CommonUtils.isEmpty(user)) {
                throw new LocalizedValidationException("UserRestService.notFound");
            }

            SecurityUtils.processResotrePasswordRequest(user);
            return Response.ok().entity(localizationService.getLocalizedSystemMessage("UserRestService.passwordRestoreEmailSent"))
                    .build();
        }
        catch (Exception e) {
            ExceptionUtils.printStackTrace(e);
            // The error is also queued as a context message besides being returned as the body.
            ContextUtils.addMessage(e);
            return Response.status(Response.Status.UNAUTHORIZED).entity(ExceptionUtils.getCauseMessage(e)).build();
        }
    }

    @POST
    @Path("/restore_password")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Response restorePassword(Map<String, Object> fields, @Context HttpServletRequest servletRequest) {

        Response unauthorized =
                Response.status(Response.Status.UNAUTHORIZED).entity("Смена пароля невозможна, попробуйте запросить письмо с снова.")
                        .build();

        // Objects.toString with a null default keeps absent keys null instead of producing the
        // text "null".
        String newPassword = Objects.toString(fields.get(PASSWORD_FORM_FIELD), null);
        String confirmationCode = Objects.toString(fields.get(CODE_FORM_FIELD), null);

        // A missing or malformed code skips the whole flow and answers 400 with the
        // confirmationCodeRequired message.
        if (confirmationCode != null && ValidationUtils.validateConfirmationCode(confirmationCode)) {
            // it is a restore password flow

            if (newPassword == null) {
                return Response.status(Response.Status.BAD_REQUEST).type(MediaType.TEXT_PLAIN)
                        .entity(localizationService.getLocalizedSystemMessage("UserRestService.newPasswordRequired")).build();
            }

            EntityDTO user = QueryUtils.select().from(EntityNameConstants.USER)
                    .where("confirmationCode = :_code")
                    .bind("_code", confirmationCode)
                    .getRecord();
            if (user == null || CommonUtils.isEmpty(user)) {
                // An unknown code answers 401 with the fixed Russian text above.
                return unauthorized;
            }

            // Restoring also completes registration and confirms the email.
            user.set("loginPass", newPassword);
            user.set("status", UserStatus.REGISTERED.getName());
            user.set("emailStatus", EmailStatus.CONFIRMED);
            // The code is replaced, so a second request with the same code finds no user and gets
            // 401.
            user.set("confirmationCode", SecurityUtils.generateConfirmationCode());

            try {
                user.doUpdate();
            }
            catch (Exception e) {
                ExceptionUtils.getCauseMessage(e);
                return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
            }

            // Answers the normalised user and email statuses of the updated record.
            return Response.status(Response.Status.OK).entity(getUserStatuses(user)).build();
        }

        return Response.status(Response.Status.BAD_REQUEST).type(MediaType.TEXT_PLAIN)
                .entity(localizationService.getLocalizedSystemMessage("UserRestService.confirmationCodeRequired")).build();
    }

    @POST
    @Path("/change_password")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response changePassword(Map<String, Object> fields, @Context HttpServletRequest servletRequest) {
        try {
            String userName = CastUtils.getStringValue(fields.get(USER_FORM_FIELD));
            String email = CommonUtils.toLowerCase(CastUtils.getStringValue(fields.get(EMAIL_FORM_FIELD)));
            String oldPassword = CastUtils.getStringValue(fields.get(OLD_PASSWORD_FORM_FIELD));
            String newPassword = CastUtils.getStringValue(fields.get(NEW_PASSWORD_FORM_FIELD));

            // Checks run in order: old password present, new password present, the two differ;
            // each failure answers 400 before any lookup.
            if (oldPassword == null) {
                return Response.status(Response.Status.BAD_REQUEST).type(MediaType.TEXT_PLAIN)
                        .entity(localizationService.getLocalizedSystemMessage("UserRestService.oldPasswordRequired")).build();
            }

            if (newPassword == null) {
                return Response.status(Response.Status.BAD_REQUEST).type(MediaType.TEXT_PLAIN)
                        .entity(localizationService.getLocalizedSystemMessage("UserRestService.newPasswordRequired")).build();
            }

            if (newPassword.equals(oldPassword)) {
                return Response.status(Response.Status.BAD_REQUEST).type(MediaType.TEXT_PLAIN)
                        .entity("Новое значение пароля не должно совпадать со старым").build();
            }

            // The email takes priority over the user name, as in restorePasswordRequest.
            EntityDTO userDTO = getUserByEmailOrName(email, userName);

            if (userDTO == null || CommonUtils.isEmpty(userDTO)) {
                // Logs only the user name, which is null when the caller sent just an email.
                log.warn("changePassword: User " + userName + " not found");
                return WRONG_USR_PWD_RESPONSE;
            }

            User user = new User(userDTO);

            // A wrong old password falls through to the generic 401 at the end.
            if (SecurityUtils.checkPassword(user, oldPassword)) {
                user.set("loginPass", newPassword);

                user.doUpdate();
                return Response.status(Response.Status.OK).type(MediaType.TEXT_PLAIN)
                        .entity(localizationService.getLocalizedSystemMessage("UserRestService.passwordChanged")).build();
            }
        }
        catch (Exception e) {
            ExceptionUtils.printStackTrace(e);
            log.error("login Exception: " + ExceptionUtils.getCauseMessage(e));
        }

        return WRONG_USR_PWD_RESPONSE;
    }

    @POST
    @Path("/logout")
    @Produces(MediaType.APPLICATION_JSON)
    public Response logout(Map<String, Object> fields, @Context HttpServletRequest servletRequest) {
        try {
            // Takes nothing from the request body; a failure answers 304 rather than an error.
            authService.logout();
            return Response.ok().build();
        }
        catch (Exception e) {
            ExceptionUtils.getCauseMessage(e);
            return Response.notModified().build();
        }
    }


    /**
     * A null user yields an empty map; otherwise both statuses are parsed into their enums and
     * written back by name under the public status keys.
     */
    public static Map<String, String> getUserStatuses(EntityDTO user) {
        Map<String, String> statuses = new HashMap<>();
        if (user != null) {
            UserStatus userStatus = UserStatus.fromString(user.getAsString("status"));
            EmailStatus emailStatus = EmailStatus.fromString(user.getAsString("emailStatus"));
            statuses.put(USER_STATUS_FORM_FIELD, userStatus.getName());
            statuses.put(EMAIL_STATUS_FORM_FIELD, emailStatus.getName());
        }
        return statuses;
    }

    /**
     * Email wins over user name when both are given; when both are null the method returns null
     * without running a query.
     */
    private EntityDTO getUserByEmailOrName(String email, String userName) {
        String userIdentifier = CommonUtils.nullSub(email, userName);
        if (userIdentifier == null) {
            return null;
        }

        // The single identifier is compared with both the email and the login name columns.
        return QueryUtils.select().from(EntityNameConstants.USER).where("email=:uname or loginname=:uname").bind("uname", userIdentifier)
                .getRecord();
    }
}
