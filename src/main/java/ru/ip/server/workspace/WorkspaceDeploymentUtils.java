/*
 * Runs the SaaS workspace pipeline: it keeps a stock of reserved workspaces and hands them to
 * clients who asked for one. A reserved workspace is created with a placeholder owner whose email
 * is its short name plus RESERVED_DOMAIN, and generateReservedWorkspaces tops the stock of
 * AVAILABLE workspaces up to two. Requests in sys_workspace_request move from NEW to INVITED when
 * processNewRequest emails a confirmation code. They move from SCHEDULED to DEPLOYED when
 * processScheduledRequest takes an AVAILABLE workspace and rewrites its placeholder owner as the
 * client. Assignment marks the workspace IN_USE, so each scheduled request uses up one reserved
 * workspace until generateReservedWorkspaces refills the stock.
 */
package ru.ip.server.workspace;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.FieldNameConstants;
import ru.ip.server.cache.CacheUpdater;
import ru.ip.server.common.SystemDataType;
import ru.ip.server.database.DatabaseUtils;
import ru.ip.server.deamon.DaemonList;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.logging.Log;
import ru.ip.server.security.EmailStatus;
import ru.ip.server.security.SecurityUtils;
import ru.ip.server.security.UserRole;
import ru.ip.server.security.UserStatus;
import ru.ip.server.support.saas.SAASActionClient;
import ru.ip.server.support.saas.SAASClientActionType;
import ru.ip.server.utils.AESUtils;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ExceptionUtils;
import ru.ip.server.utils.NotificationUtils;
import ru.ip.server.utils.QueryUtils;
import ru.ip.server.utils.UserUtils;

public class WorkspaceDeploymentUtils {

    private static final Log log = Log.getLogger(WorkspaceDeploymentUtils.class.getName());

    /**
     * When workspace is reserved it has owner email with that suffix
     */
    public static final String RESERVED_DOMAIN = "@reserved.ip";

    /**
     * Template of the email with the confirmation code sent to the client for a new workspace request
     */
    public static final String INVITATION_NOTIFICATION_TEMPLATE = "9f628810-93a5-1b7d-3c02-fe5745d16f89";

    /**
     * How much reserved Workspaces need to have in stock
     */
    private static final Integer MIN_RESERVED_COUNT = 2;

    /**
     * Source tag sent with each SaaS client action registered in this class.
     */
    public static final String SAAS_ITSM_SOURCE = "ITSM_SAAS";

    /**
     * One shared SecureRandom supplies the bytes for the reserved owners' passwords.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private WorkspaceDeploymentUtils() {}

    private static String generateOwnerPassword() {
        // 24 random bytes encode to exactly 32 URL-safe Base64 characters with no padding.
        byte[] bytes = new byte[24];
        RANDOM.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /**
     * Create new reserved Workspace with a generated name and owner.
     * For get available Workspace use getAvailableWorkspace() and assignReservedWorkspace()
     */
    public static void createReservedWorkspace() {
        String shortName = generateWorkspaceName();
        // The RESERVED_DOMAIN suffix is what assignReservedWorkspace later checks to recognise a
        // placeholder owner.
        String ownerEmail = shortName + RESERVED_DOMAIN;
        String ownerPassword = generateOwnerPassword();

        createReservedWorkspace(shortName, ownerEmail, ownerPassword);

        log.info("Create workspace " + shortName + ": " + ownerEmail);
    }

    public static void createReservedWorkspace(String shortName, String ownerEmail, String ownerPassword) {

        // The owner must exist before the workspace, because createWorkspace takes its id. Only
        // then can the owner be linked back to the new workspace id and switched to REGISTERED
        // with a confirmed email.
        Integer ownerId = createWorkspaceOwner(ownerEmail, ownerPassword);
        Integer wsId = WorkspaceUtils.createWorkspace(shortName, shortName, ownerId, "ITSM", true);
        updateWorkspaceOwner(ownerId, wsId);

    }

    /**
     * Names are two letters followed by eight letters or digits, ten characters in all. A name
     * already used by a Workspace is drawn again with the same prefix, and once more than ten
     * redraws have been needed a ValidationException is thrown.
     */
    public static String generateWorkspaceName() {
        String alphabet = "qwertyuiopasdfghjklzxcvbnm1234567890";
        String prefix = CommonUtils.randString("qwertyuiopasdfghjklzxcvbnm", 2);
        int maxCount = 10;
        int k = 0;
        String workspaceName = prefix + CommonUtils.randString(alphabet, 8);
        while (QueryUtils.select().from("Workspace").whereShortName(workspaceName).getCount() > 0) {
            k++;
            workspaceName = prefix + CommonUtils.randString(alphabet, 8);
            if (k > maxCount) {
                throw new ValidationException("Can't generate workspace shortName");
            }
        }
        return workspaceName;
    }

    /**
     * Creates the placeholder owner as UNREGISTERED with an unconfirmed email and a fresh
     * confirmation code, using the email as the full name and giving it the workspace-owner role.
     */
    private static Integer createWorkspaceOwner(String rndUserName, String rndPassword) {
        Map<String, Object> fields = new HashMap<>();
        fields.put("email", rndUserName);
        fields.put("emailstatus", EmailStatus.UNCONFIRMED);
        fields.put("confirmationcode", SecurityUtils.generateConfirmationCode());
        fields.put("status", UserStatus.UNREGISTERED);
        fields.put("loginPass", rndPassword);
        fields.put("fullName", rndUserName);
        fields.put("roleId", UserUtils.getRoleIdByShortName(UserRole.WORKSPACE_OWNER.getName()));

        return UserUtils.createUser(fields);
    }

    private static void updateWorkspaceOwner(Integer userId, Integer workspaceId) {
        EntityDTO ownerDTO = QueryUtils.getRecordById(EntityNameConstants.USER, userId);
        // Throws if the user can't be found between creation and linking. Otherwise one update
        // sets the owner role, REGISTERED status, confirmed email and workspace id.
        if (CommonUtils.isEmpty(ownerDTO)) {
            throw new ValidationException("User with id=" + userId + " not found");
        }
        ownerDTO.set("roleId", UserUtils.getRoleIdByShortName(UserRole.WORKSPACE_OWNER.getName()));
        ownerDTO.set("status", UserStatus.REGISTERED.getName());
        ownerDTO.set("emailStatus", EmailStatus.CONFIRMED.getName());
        ownerDTO.set(FieldNameConstants.WORKSPACE_ID, workspaceId);

        ownerDTO.doUpdate();
    }

    public static void assignReservedWorkspace(String workspaceDisplayName,
                                               String ownerEmail, String ownerPassword, String ownerFullName) {
        // Takes whatever getAvailableWorkspace returns and passes it to the full overload.
        EntityDTO availableWorkspace = getAvailableWorkspace();
        assignReservedWorkspace(availableWorkspace, workspaceDisplayName, ownerEmail, ownerPassword, ownerFullName);
    }

    public static void assignReservedWorkspace(EntityDTO availableWorkspace, String workspaceDisplayName,
                                               String ownerEmail, String ownerPassword, String ownerFullName) {
        // ownerFullName goes through CommonUtils.emptySub with the owner email as the substitute.
        ownerFullName = CommonUtils.emptySub(ownerFullName, ownerEmail);

        EntityDTO workspaceOwner = QueryUtils.getRecordById(EntityNameConstants.USER,
                availableWorkspace.getAsInteger("manager"));
        if (CommonUtils.isEmpty(workspaceOwner)) {
            throw new ValidationException("Workspace Owner with id=" +
                    availableWorkspace.getAsInteger("manager") + " not found");
        }

        final String oldOwnerEmail = workspaceOwner.getAsString("email");
        // Refuses any owner whose email lacks RESERVED_DOMAIN. Once assigned, the owner carries
        // the client's email, so the same workspace won't pass this check a second time.
        if (oldOwnerEmail == null || !oldOwnerEmail.endsWith(RESERVED_DOMAIN)) {
            throw new ValidationException("Workspace Owner with id=" +
                    availableWorkspace.getAsInteger("manager") + " is not a reserved user: " + oldOwnerEmail);
        }

        // The client's email becomes both email and login name, and the client's password replaces
        // the generated one.
        workspaceOwner.set("email", ownerEmail);
        workspaceOwner.set("loginName", ownerEmail);

        workspaceOwner.set("fullName", ownerFullName);
        workspaceOwner.set("loginPass", ownerPassword);

        workspaceOwner.set("roleId", UserUtils.getRoleIdByShortName(UserRole.WORKSPACE_OWNER.getName()));
        workspaceOwner.set(FieldNameConstants.WORKSPACE_ID, availableWorkspace.getId());
        workspaceOwner.set("emailStatus", EmailStatus.CONFIRMED.getName());
        workspaceOwner.set("status", UserStatus.REGISTERED.getName());
        workspaceOwner.doUpdate();

        availableWorkspace.set(FieldNameConstants.DISPLAY_NAME, workspaceDisplayName);
        // Setting IN_USE takes the workspace out of later getAvailableWorkspace and
        // generateReservedWorkspaces results.
        availableWorkspace.set("deploymentStatus", WorkspaceDeploymentStatus.IN_USE);
        availableWorkspace.doUpdate();

        WorkspaceUtils.addWelcomePublication(availableWorkspace.getId());

        Map<String, Object> clientActionData = new HashMap<>();
        clientActionData.put("fullname", ownerFullName);
        clientActionData.put("comment", "Workspace deployed with id=" + availableWorkspace.getId());
        clientActionData.put("workspace", availableWorkspace.getId());

        // Registers a WS_DEPLOYED client action for the new owner, with the full name and
        // workspace id as data.
        SAASActionClient.registerSAASClientAction(SAASClientActionType.WS_DEPLOYED, ownerEmail,
                WorkspaceDeploymentUtils.SAAS_ITSM_SOURCE, clientActionData);

        // Caches are invalidated only after the owner, the workspace and the welcome publication
        // are written, and the workspace daemons are started last.
        CacheUpdater.invalidateAllCaches();
        DaemonList.startWorkspaceDaemons(availableWorkspace.getId());
    }

    /**
     * Returns one workspace whose deploymentStatus is AVAILABLE. processScheduledRequests tests
     * the result with CommonUtils.isEmpty before using it.
     */
    public static EntityDTO getAvailableWorkspace() {
        return QueryUtils.select().from("Workspace").where("deploymentStatus=:_d_s")
                .bind("_d_s", CastUtils.toTypedBindingValue(WorkspaceDeploymentStatus.AVAILABLE, SystemDataType.STRING))
                .getRecord();
    }

    public static void generateReservedWorkspaces() {
        Integer currentReservedCount = QueryUtils.select().from("Workspace").where("deploymentStatus=:_d_s")
                .bind("_d_s", CastUtils.toTypedBindingValue(WorkspaceDeploymentStatus.AVAILABLE,
                        SystemDataType.STRING))
                .getCount();
        // Creates only the shortfall: 0 available gives 2 new workspaces, 1 gives one, and 2 or
        // more gives none.
        int toGenerate = MIN_RESERVED_COUNT - currentReservedCount;
        if (toGenerate > 0) {
            for (int i = 0; i < toGenerate; i++) {
                createReservedWorkspace();
            }
        }
    }

    public static void processNewRequests() {
        // Errors while loading the NEW requests are logged here. Errors on a single request are
        // caught inside processNewRequest, so one failure does not stop the rest.
        try {
            List<EntityDTO> requests = QueryUtils.select().from("sys_workspace_request").where("status=:_st")
                    .bind("_st", CastUtils.toTypedBindingValue(WorkspaceRequestStatus.NEW, SystemDataType.STRING))
                    .getRecordList();
            requests.forEach(WorkspaceDeploymentUtils::processNewRequest);
        } catch (Exception e) {
            log.error("Failed process processNewRequests: " + ExceptionUtils.getCauseMessage(e), e);
        }
    }

    public static void processNewRequest(EntityDTO workspaceRequest) {
        try {
            WorkspaceRequestStatus requestStatus = CommonUtils.searchEnumItemByName(WorkspaceRequestStatus.class,
                    workspaceRequest.getAsString("status"));
            // Rejects a request passed in any other status, for callers that bypass
            // processNewRequests.
            if (!WorkspaceRequestStatus.NEW.equals(requestStatus)) {
                throw new ValidationException("Request is not a " + WorkspaceRequestStatus.NEW);
            }

            final String confirmationCode = SecurityUtils.generateConfirmationCode();
            final String email = workspaceRequest.getAsString("email");
            final EntityDTO userDTO = QueryUtils.select().from(EntityNameConstants.USER)
                    .where("email=:_email").bind("_email", email).getRecord();

            if (!CommonUtils.isEmpty(userDTO)) {
                final UserStatus userStatus = UserStatus.fromString(userDTO.getAsString("status"));
                // If the email already belongs to a REGISTERED user, the request is marked IGNORED
                // and stored with a code. The user is then mailed the email_already_registered
                // notification instead of an invitation.
                if (userStatus == UserStatus.REGISTERED) {
                    workspaceRequest.set("status", WorkspaceRequestStatus.IGNORED);
                    workspaceRequest.set("confirmationCode", confirmationCode);
                    workspaceRequest.doUpdate();
                    NotificationUtils.sendEmail(Collections.singletonList(email), new ArrayList<>(),
                            "email_already_registered", userDTO, userDTO);
                    return;
                } else {
                    // delete previous user unregistered
                    userDTO.doDelete();
                }
            }

            // delete previous:
            disablePreviousAwaitingRequests(email);

            // The invitation email's data holds only the confirmation code.
            EntityDTO notificationDTO = new EntityDTO();
            notificationDTO.set("confirmationCode", confirmationCode);
            NotificationUtils.sendEmail(Collections.singletonList(email), new ArrayList<>(),
                    WorkspaceDeploymentUtils.INVITATION_NOTIFICATION_TEMPLATE, notificationDTO, notificationDTO);

            // The code mailed out is the one stored on the request, and the update is written
            // through DatabaseUtils.directUpdate.
            workspaceRequest.set("confirmationCode", confirmationCode);
            workspaceRequest.set("status", WorkspaceRequestStatus.INVITED);
            DatabaseUtils.directUpdate(workspaceRequest);

            // Registers a WS_REQUEST_CREATED client action only after the invitation is sent and
            // the request is stored.
            SAASActionClient.registerSAASClientAction(SAASClientActionType.WS_REQUEST_CREATED, email,
                    "Created workspace request for " + email,
                    WorkspaceDeploymentUtils.SAAS_ITSM_SOURCE);
        } catch (Exception e) {
            // Failures are logged, not rethrown. A request that fails before its status is written
            // stays NEW and is selected again by the next processNewRequests run.
            log.error("Failed processNewRequest with id=" + workspaceRequest.getId() +
                    ": " + ExceptionUtils.getCauseMessage(e), e);
        }
    }

    /**
     * Deletes every earlier request for the email that is still INVITED or CONFIRMED. The request
     * being processed is NEW and so is kept. Status names are converted with
     * CommonUtils.toSystemCase before binding.
     */
    private static void disablePreviousAwaitingRequests(String email) {
        final List<String> awaitingStatuses = Stream.of(WorkspaceRequestStatus.INVITED, WorkspaceRequestStatus.CONFIRMED)
                .map(st -> CommonUtils.toSystemCase(st.name())).collect(Collectors.toList());
        List<EntityDTO> prevRequests = QueryUtils.select().from("sys_workspace_request")
                .where("email=:_eml and status in (:_awaiting_statuses)")
                .bind("_eml", email).bind("_awaiting_statuses", awaitingStatuses)
                .getRecordList();
        prevRequests.forEach(EntityDTO::doDelete);
    }

    public static void processScheduledRequests() {
        List<EntityDTO> requests = QueryUtils.select().from("sys_workspace_request").where("status=:_st")
                .bind("_st", CastUtils.toTypedBindingValue(WorkspaceRequestStatus.SCHEDULED, SystemDataType.STRING))
                .getRecordList();
        // Each SCHEDULED request asks for a fresh AVAILABLE workspace, since the one before it
        // became IN_USE on assignment.
        for (EntityDTO request : requests) {
            final EntityDTO availableWorkspace = getAvailableWorkspace();
            // When no workspace is left the loop stops, and the remaining requests stay SCHEDULED
            // for the next run.
            if (CommonUtils.isEmpty(availableWorkspace)) {
                log.warn("NO MORE AVAILABLE WORKSPACES NOW. Reschedule to try next time.");
                break;
            }
            // If a request fails before its workspace is assigned, that workspace stays AVAILABLE
            // and the next request receives it.
            processScheduledRequest(request, availableWorkspace);
        }
    }

    public static void processScheduledRequest(EntityDTO workspaceRequest, EntityDTO availableWorkspace) {
        try {
            WorkspaceRequestStatus requestStatus = CommonUtils.searchEnumItemByName(WorkspaceRequestStatus.class,
                    workspaceRequest.getAsString("status"));
            // Rejects a request passed in any other status. As in processNewRequest, failures are
            // logged, and a request that fails before its status is written stays SCHEDULED.
            if (!WorkspaceRequestStatus.SCHEDULED.equals(requestStatus)) {
                throw new ValidationException("Request is not a " + WorkspaceRequestStatus.SCHEDULED);
            }

            final String email = workspaceRequest.getAsString("email");
            final String ownerFullName = workspaceRequest.getAsString("ownerFullName");
            final String workspaceDisplayName = workspaceRequest.getAsString("workspaceDisplayName");
            // The stored password is decrypted with the request's short name, the email and an IV
            // derived from the email, so these must match the values used when it was encrypted.
            final String password = AESUtils.decrypt(workspaceRequest.getAsString("encryptedPassword"),
                    workspaceRequest.getShortName(), email, AESUtils.getIV(email));

            assignReservedWorkspace(availableWorkspace, workspaceDisplayName, email, password, ownerFullName);

            // The request records DEPLOYED and the assigned workspace id only after the assignment
            // has finished, written through DatabaseUtils.directUpdate.
            workspaceRequest.set("status", WorkspaceRequestStatus.DEPLOYED);
            workspaceRequest.set(FieldNameConstants.WORKSPACE_ID, availableWorkspace.getId());
            DatabaseUtils.directUpdate(workspaceRequest);
        } catch (Exception e) {
            log.error("Failed processScheduledRequest with id=" + workspaceRequest.getId() +
                    ": " + ExceptionUtils.getCauseMessage(e), e);
        }
    }
}
