/*
 * Lifecycle hooks for workspace_user records, each mirroring an account in the main user table
 * that is matched by short name and workspace. Before insert an email is required unless the
 * status is UNREGISTERED, and duplicate emails are rejected both within this table and through
 * SAASUtils. After insert, and after an update that changes synced data, the linked user is
 * created if absent and its id is written back to userId. Deleting a workspace user deletes the
 * matching main user, and copyUserToWorkspaceUser copies data the other way over JOINT_FIELDS.
 */
package ru.ip.server.logic.system;

import java.util.HashMap;
import java.util.Map;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.FieldNameConstants;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.database.DatabaseUtils;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.LocalizedValidationException;
import ru.ip.server.logging.Log;
import ru.ip.server.security.UserStatus;
import ru.ip.server.security.UserSyncUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.QueryUtils;
import ru.ip.server.workspace.SAASUtils;

@SystemTableName(name = "workspace_user")
public class WorkspaceUserSystemLogic implements SystemLogicInterface {

    private static final Log log = Log.getLogger(WorkspaceUserSystemLogic.class.getName());

    public static final String USER_ID_FIELD = "userId";
    public static final String ROLE_ID_FIELD = "roleId";
    public static final String LOGIN_NAME_FIELD = "loginName";
    public static final String LOGIN_PASS_FIELD = "loginPass";
    public static final String FULL_NAME_FIELD = "fullName";
    public static final String EMAIL_FIELD = "email";
    public static final String TITLE_FIELD = "title";
    public static final String AUTH_TYPE_FIELD = "authType";
    public static final String START_DATE_FIELD = "startDate";
    public static final String FIRED_DATE_FIELD = "fired_date";
    public static final String STATUS_FIELD = "status";
    public static final String EMAIL_STATUS_FIELD = "emailStatus";
    public static final String TIME_ZONE_FIELD = "timeZone";
    public static final String ORG_UNIT_FIELD = "orgUnit";

    /**
     * Fields treated as the same data on a workspace user and on a main user;
     * copyUserToWorkspaceUser walks this list.
     */
    public static final String[] JOINT_FIELDS = {
            ROLE_ID_FIELD, LOGIN_NAME_FIELD, LOGIN_PASS_FIELD, FULL_NAME_FIELD, EMAIL_FIELD, TITLE_FIELD, ORG_UNIT_FIELD,
            AUTH_TYPE_FIELD, FieldNameConstants.SHORT_NAME, START_DATE_FIELD, FIRED_DATE_FIELD, FieldNameConstants.IS_ACTIVE,
            STATUS_FIELD,
            EMAIL_STATUS_FIELD, TIME_ZONE_FIELD
    };

    @Override
    public void beforeInsert(EntityDTO wsUserRecord) {
        final UserStatus userStatus = UserStatus.fromString(wsUserRecord.getAsString(STATUS_FIELD));
        final String email = wsUserRecord.getAsString(EMAIL_FIELD);
        if (!UserStatus.UNREGISTERED.equals(userStatus) && CommonUtils.isEmpty(email)) {
            throw new LocalizedValidationException("WorkspaceUserSystemLogic.emptyEmail");  // email обязателен для активных пользователей
        }
        // A null id means no record is excluded, since the record being inserted has no stored row
        // yet.
        checkEmailDuplicates(wsUserRecord.getEntityTypeId(), email, null);
        // The display name falls back to the full name only when none was given.
        wsUserRecord.setIfEmpty(FieldNameConstants.DISPLAY_NAME, wsUserRecord.getAsString(FULL_NAME_FIELD));

        SAASUtils.validateEmailDuplicates(ContextUtils.getWorkspaceId(), email);
    }

    @Override
    public void afterInsert(EntityDTO workspaceUserRecord) {
        createUserIfNotExistsAndSyncCurrentUser(workspaceUserRecord);
    }

    @Override
    public void beforeUpdate(EntityDTO wsUserRecord, EntityDTO oldWsUserRecord) {
        final EntityDTO systemUserDTO = UserSyncUtils.getUser(wsUserRecord.getShortName());
        if (!CommonUtils.isEmpty(systemUserDTO)) { // System user may not exist yet
            // Role and status rules are checked against the linked system user's id, so they apply
            // only after that user exists.
            UserSystemLogic.validateRoleChange(systemUserDTO.getId(), wsUserRecord, oldWsUserRecord);
            UserSystemLogic.validateStatusChange(systemUserDTO.getId(), wsUserRecord, oldWsUserRecord);
        }
        checkEmailDuplicates(wsUserRecord.getEntityTypeId(), wsUserRecord.getAsString(EMAIL_FIELD), wsUserRecord.getId());

    }

    @Override
    public void afterUpdate(EntityDTO wsUser, EntityDTO oldWsUser) {
        // Syncing happens when the record is active or already linked through userId, and only if
        // the synced fields changed; an unregistered, unlinked user is left alone.
        if ((isActiveUser(wsUser) || Boolean.FALSE.equals(wsUser.isFieldEmpty(USER_ID_FIELD))) &&
                UserSyncUtils.isChanged(wsUser, oldWsUser)) {
            createUserIfNotExistsAndSyncCurrentUser(wsUser);
            UserSyncUtils.syncWorkspaceUserToUser(wsUser);
        }
    }

    @Override
    public void afterDelete(EntityDTO entityRecord) {
        final EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(entityRecord.getEntityTypeId());
        final String shortName = entityRecord.getShortName();
        // The lookup is limited to the workspace that owns this workspace_user entity type, so a
        // user with the same short name elsewhere is not touched.
        final EntityDTO mainUser = QueryUtils.select()
                .from(EntityNameConstants.USER)
                .whereShortName(shortName).andWhere("workspaceId=:_ws_id")
                .bind("_ws_id", entityDescription.getWorkspaceId())
                .getRecord();
        if (mainUser != null) {
            mainUser.doDelete();
        }
    }

    /**
     * Checks whether the record has a user status that isn't "Unregistered".
     * @param wsUser Workspace user record.
     * @return true if provided workspace_user DTO has a non-unregistered status.
     */
    public static boolean isActiveUser(EntityDTO wsUser) {
        // An empty status counts as not active, as does UNREGISTERED.
        return (!wsUser.isFieldEmpty(STATUS_FIELD)
                && !UserStatus.UNREGISTERED.equals(UserStatus.fromString(wsUser.getAsString(STATUS_FIELD))));
    }


    private void createUserIfNotExistsAndSyncCurrentUser(EntityDTO workspaceUserRecord) {
        final Integer userId = UserSyncUtils.createUserIfNotExistsByWorkspaceUser(workspaceUserRecord);
        // A null id leaves the record unchanged and skips the database write.
        if (userId != null) {
            workspaceUserRecord.set(USER_ID_FIELD, userId);
            // The id is set after the save has happened, so the record is written again to store
            // it.
            DatabaseUtils.directUpdate(workspaceUserRecord);
        }
    }

    /**
     * Updates Workspace account with an user account.
     * @param user user DTO
     * @param workspaceUser Workspace account to be updated
     */
    public static void copyUserToWorkspaceUser(EntityDTO user, EntityDTO workspaceUser) {
        for (String jointField : JOINT_FIELDS) {
            workspaceUser.set(jointField, user.get(jointField));
        }
        workspaceUser.set(USER_ID_FIELD, user.getId());
        // Sets roleId again from the integer reading of the user's role, replacing the raw value
        // copied in the loop.
        workspaceUser.set(ROLE_ID_FIELD, user.getAsInteger(ROLE_ID_FIELD));
    }

    public static void checkEmailDuplicates(Integer wsUserEntityTypeId, String email, Integer wsUserId) {
        // Null or empty emails skip the check, so blank emails may repeat freely.
        if (email == null || email.isEmpty()) {
            return;
        }
        final EntityDescription wsUserEntityDescription = CacheManager.getInstance().getEntityDescription(wsUserEntityTypeId);
        String checkQuery = "email=:_eml";
        Map<String, Object> bindings = new HashMap<>();
        bindings.put("_eml", email);
        if (wsUserId != null) {
            // On update the record's own row is excluded by its key field; without this, re-saving
            // a user with an unchanged email would count itself and fail.
            checkQuery += " and " + wsUserEntityDescription.getKeyFieldName() + "<>:_ws_u_id";
            bindings.put("_ws_u_id", wsUserId);
        }
        final Integer duplicatesCnt = QueryUtils.select().from(wsUserEntityDescription)
                .where(checkQuery)
                .bind(bindings)
                .getCount();
        // Any match, even one, rejects the email; the check through SAASUtils runs only after the
        // local table shows no duplicate.
        if (duplicatesCnt > 0) {
            throw new LocalizedValidationException("WorkspaceUserSystemLogic.duplicateEmail", email);
        }
        SAASUtils.validateEmailDuplicates(wsUserEntityDescription.getWorkspaceId(), email);
    }

}
