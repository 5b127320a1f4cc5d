/*
 * Applies the rules for records in the USER table. Before a save it enforces SaaS license limits,
 * configured unique fields, a default status, login-name format and password setting. Updates are
 * also checked against the old record for role and status changes that would affect a workspace
 * owner or the license count. After an update it clears access caches and sessions as needed and
 * syncs the coupled workspace_user record. After a delete it ends the user's sessions and deletes
 * that record. The static validators and isAssignedWorkspaceOwner are public and do not depend on
 * instance state.
 */
package ru.ip.server.logic.system;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import ru.ip.server.SystemProperties;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.cache.CacheUpdater;
import ru.ip.server.cache.EntityDescriptionCache;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.logic.message.MessageType;
import ru.ip.server.security.Role;
import ru.ip.server.security.SecurityUtils;
import ru.ip.server.security.SessionContextHolder;
import ru.ip.server.security.SessionManager;
import ru.ip.server.security.UserStatus;
import ru.ip.server.security.UserSyncUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.QueryUtils;
import ru.ip.server.utils.UserUtils;
import ru.ip.server.utils.ValidationUtils;
import ru.ip.server.workspace.SAASUtils;

@SystemTableName(name = "USER")
public class UserSystemLogic implements SystemLogicInterface {

    public static final String USER_ID_FIELD = "userId";
    public static final String EMAIL_FIELD = "email";
    public static final String FULL_NAME_FIELD = "fullName";
    public static final String ROLE_ID_FIELD = "roleId";
    public static final String STATUS_FIELD = "status";
    public static final String EMAIL_STATUS_FIELD = "emailStatus";
    public static final String CONFIRMATION_CODE_FIELD = "confirmationCode";

    public static final String LOGIN_NAME_FIELD = "loginName";
    public static final String PASSWORD_FIELD = "loginPass";

    public static final String AUTH_TYPE_FIELD = "authType";
    public static final String PASSWORD_EXPIRATION_DATE_FIELD = "passwordExpirationDate";
    public static final String LAST_ACTIVITY_FIELD = "lastActivity";
    public static final String FAILED_LOGIN_ATTEMPTS_FIELD = "failedLoginAttempts";
    public static final String UNLOCK_TIME_FIELD = "unlockTime";
    public static final String LOGIN_PASS_RESET_COUNT_FIELD = "LOGINPASSRESETCOUNT";
    public static final String ACCESS_EXPIRED_DATE_FIELD = "access_expired_date";
    public static final String IS_MANUAL_FIELD = "isManual";
    public static final String TIME_ZONE_FIELD = "timeZone";
    public static final String LOCALIZATION_FIELD = "localization";
    public static final String AVATAR_FILE_FIELD = "AVATAR_FILE";

    @Override
    public void beforeInsert(EntityDTO userDTO) {
        // License limits are checked before the uniqueness checks, so an over-limit insert is
        // rejected before any uniqueness query runs.
        SAASUtils.validateSaasLicenseLimits(userDTO);
        uniqueUserFieldsValidation(userDTO);
        beforeSaveBase(userDTO);
        // The password is handed to SecurityUtils only when one was supplied; a user may be
        // created without one.
        if (!userDTO.isFieldEmpty(PASSWORD_FIELD)) {
            SecurityUtils.setUserPassword(userDTO, userDTO.getAsString(PASSWORD_FIELD));
        }
    }

    @Override
    public void afterInsert(EntityDTO userDTO) {
        UserSyncUtils.createWorkspaceUserIfNotExistsByUser(userDTO);
    }

    @Override
    public void beforeUpdate(EntityDTO userDTO, EntityDTO oldRecord) {
        // Role and status checks compare against the stored record and run before any field of the
        // new record is defaulted or changed.
        validateRoleChange(userDTO.getId(), userDTO, oldRecord);
        validateStatusChange(userDTO.getId(), userDTO, oldRecord);
        uniqueUserFieldsValidation(userDTO);
        beforeSaveBase(userDTO);
        String crrPasswordHash = userDTO.getAsString(PASSWORD_FIELD);
        String oldPasswordHash = oldRecord.getAsString(PASSWORD_FIELD);
        // The password is set again only when isSame reports false. An unchanged value, such as
        // the stored one sent back by the client, is left as it is, and a null result from isSame
        // also skips it.
        if (Boolean.FALSE.equals(CommonUtils.isSame(crrPasswordHash, oldPasswordHash))) {
            SecurityUtils.setUserPassword(userDTO, crrPasswordHash);
        }
    }

    @Override
    public void afterUpdate(EntityDTO userDTO, EntityDTO oldRecord) {
        UserStatus newUserStatus = UserStatus.fromString(userDTO.getAsString(STATUS_FIELD));
        UserStatus oldUserStatus = UserStatus.fromString(oldRecord.getAsString(STATUS_FIELD));
        // This is true only on a transition into DEACTIVATED. For example, ACTIVE to DEACTIVATED
        // gives true, while DEACTIVATED to DEACTIVATED gives false.
        boolean isDisabled = newUserStatus != oldUserStatus && newUserStatus == UserStatus.DEACTIVATED;
        boolean isRoleChanged = !CommonUtils.isSame(userDTO.getAsInteger(ROLE_ID_FIELD), oldRecord.getAsInteger(ROLE_ID_FIELD));
        boolean isCurrentUserChanged = CommonUtils.isSame(userDTO.getId(), ContextUtils.getCurrentUserId());
        if (isRoleChanged) {
            // Any role change, whoever it belongs to, clears the whole access cache.
            CacheUpdater.invalidateAccessCache();
        }
        // Sessions end when the user is deactivated or when users change their own role. Changing
        // another user's role leaves that user's sessions open.
        if (isDisabled || (isRoleChanged && isCurrentUserChanged)) {
            //invalidate only user sessions
            SessionManager.invalidateSessionByUserId(userDTO.getId());
            if (isRoleChanged) {
                // The message tells the current user to log in again so the new role takes effect.
                ContextUtils.addMessage("Роль была успешно изменена. Для продолжения работы необходимо выполнить повторный вход в систему.", MessageType.INFO);
            }
        }
        // Sync runs only when UserSyncUtils detects a change in the fields it compares.
        if (UserSyncUtils.isChanged(userDTO, oldRecord)) {
            UserSyncUtils.syncUserToWorkspaceUser(userDTO);
        }
    }

    @Override
    public void afterDelete(EntityDTO userDTO) {
        // Sessions are looked up by the record's key value, and the coupled workspace_user is
        // deleted afterwards.
        SessionManager.invalidateSessionByUserId(userDTO.getKeyValue());
        deleteCoupledWorkspaceUserIfExists(userDTO);
    }

    private void beforeSaveBase(EntityDTO userDTO) {
        // An empty status becomes PREREGISTERED on both insert and update. A status already set is
        // never overwritten.
        userDTO.setIfEmpty(STATUS_FIELD, UserStatus.PREREGISTERED);
        if (!userDTO.isFieldEmpty(LOGIN_NAME_FIELD)) {
            UserUtils.validateLoginName(userDTO.getAsString(LOGIN_NAME_FIELD));
        }
    }

    private void uniqueUserFieldsValidation(EntityDTO userDTO) {
        // The field list comes from system properties. When it is null, no uniqueness check runs.
        String[] accountUniqueFields = SystemProperties.getAccountUniqueFields();
        if (Objects.nonNull(accountUniqueFields)) {
            String tableName = userDTO.getTableName();
            Integer id = userDTO.getId();
            for (String field : accountUniqueFields) {
                // The record's id is passed along with each field's value; it is null when the
                // record has none yet.
                ValidationUtils.checkUniqueFieldValue(tableName, field, userDTO.getAsString(field), Objects.nonNull(id) ? id : null);
            }
        }
    }

    private void deleteCoupledWorkspaceUserIfExists(EntityDTO userDTO) {
        findCoupledWorkspaceUserIfExists(userDTO)
                .ifPresent(EntityDTO::doDelete);
    }

    /**
     * Returns empty when the user's workspace has no workspace_user description. Otherwise it
     * looks up the workspace_user row whose userId equals this user's key value.
     */
    private Optional<EntityDTO> findCoupledWorkspaceUserIfExists(EntityDTO userDTO) {
        Integer userWorkspaceId = userDTO.getWorkspaceId();

        return EntityDescriptionCache.getInstance().findEntityDescription(userWorkspaceId, "workspace_user")
                .map(description -> {
                    Integer currentWorkspaceId = SessionContextHolder.getWorkspaceId();
                    // the user belongs to another workspace: switch context temporarily and restore it afterwards
                    if (Objects.nonNull(userWorkspaceId) && Objects.nonNull(currentWorkspaceId) && !currentWorkspaceId.equals(userWorkspaceId)) {
                        // The token and environment map are saved before the switch so the
                        // caller's context can be rebuilt afterwards.
                        String token = SessionContextHolder.getContext().getToken();
                        Map<String, Object> map = SessionContextHolder.getContext().getMap();
                        SessionContextHolder.setSystemContext(userWorkspaceId);
                        EntityDTO wsUser = QueryUtils.getRecord("workspace_user", USER_ID_FIELD + '=' + userDTO.getKeyValue());
                        // Restoring takes three steps: the system context for the original
                        // workspace, then the token-based context if there was a token, then each
                        // saved environment variable.
                        SessionContextHolder.setSystemContext(currentWorkspaceId);
                        if (token != null) {
                            SessionContextHolder.setContext(token);
                        }
                        map.forEach((key, value) -> SessionContextHolder.getContext().addEnvironmentVar(key, value));
                        return Optional.ofNullable(wsUser);
                    }
                    return Optional.ofNullable(QueryUtils.getRecord("workspace_user", USER_ID_FIELD + '=' + userDTO.getKeyValue()));
                })
                .orElse(Optional.empty());
    }

    /**
     * Applies only to users whose status counts toward the license. It does nothing when the role
     * is unchanged or there was no previous role.
     */
    public static void validateRoleChange(Integer userId, EntityDTO newEntity, EntityDTO oldEntity) {
        UserStatus userStatus = UserStatus.fromString(newEntity.getAsString(UserSystemLogic.STATUS_FIELD));
        if (!SAASUtils.getLicensedUserStates().contains(userStatus)) return;

        Integer newRoleId = newEntity.getAsInteger(UserSystemLogic.ROLE_ID_FIELD);
        Integer oldRoleId = oldEntity.getAsInteger(UserSystemLogic.ROLE_ID_FIELD);
        if (CommonUtils.isSame(oldRoleId, newRoleId) || Objects.isNull(oldRoleId)) return;

        // A user who holds the owner role and is the manager of a Workspace row cannot have that
        // role changed.
        if (UserUtils.isWorkspaceOwnerRoleId(oldRoleId) && isAssignedWorkspaceOwner(userId)) {
            throw new ValidationException("Роль пользователя не может быть изменена, т.к. пользователь является владельцем пространства.");
        }
        Role oldRole = CacheManager.getInstance().getRole(oldRoleId);
        Role newRole = CacheManager.getInstance().getRole(newRoleId);
        // Switching between a portal-only role and a full role changes how the user counts toward
        // the license, so the limits are checked again.
        if (!CommonUtils.isSame(oldRole.isPortalAccessOnly(), newRole.isPortalAccessOnly())) {
            //Условие на случай изменения роли с обычной на роль только с портальным доступом
            SAASUtils.validateSaasLicenseLimits(newEntity);
        }
    }

    /**
     * Does nothing when the status is unchanged or the old record has no role.
     */
    public static void validateStatusChange(Integer userId, EntityDTO newEntity, EntityDTO oldEntity) {
        UserStatus newUserStatus = UserStatus.fromString(newEntity.getAsString(UserSystemLogic.STATUS_FIELD));
        UserStatus oldUserStatus = UserStatus.fromString(oldEntity.getAsString(UserSystemLogic.STATUS_FIELD));
        Integer oldRoleId = oldEntity.getAsInteger(UserSystemLogic.ROLE_ID_FIELD);
        if (newUserStatus.equals(oldUserStatus) || Objects.isNull(oldRoleId)) return;

        // A status change for a user who is the assigned owner of a workspace is blocked when the
        // new status is not active.
        if (!UserUtils.isActiveUserStatus(newUserStatus) && UserUtils.isWorkspaceOwnerRoleId(oldRoleId) && isAssignedWorkspaceOwner(userId)) {
            throw new ValidationException("Роль пользователя не может быть изменена, т.к. пользователь является владельцем пространства.");
        }
        // Only a move from an inactive status to an active one rechecks license limits;
        // deactivation never does.
        if (!UserUtils.isActiveUserStatus(oldUserStatus) && UserUtils.isActiveUserStatus(newUserStatus)) {
            SAASUtils.validateSaasLicenseLimits(newEntity);
        }
    }

    /**
     * Counts Workspace rows whose manager equals the given user id, which is passed as a bound
     * parameter. Any count above zero means the user is an owner.
     */
    public static boolean isAssignedWorkspaceOwner(Integer userId) {
        return QueryUtils
                .select().from("Workspace")
                .where("manager=:_usr_id").bind("_usr_id", userId)
                .getCount().intValue()
                > 0;
    }
}
