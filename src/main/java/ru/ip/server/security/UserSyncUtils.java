/*
 * Keeps a global user record and its per-workspace workspace_user record in step by copying a
 * fixed list of shared fields between them. The two records are paired by short name, and the
 * workspace_user entity type is resolved per workspace through the cache manager. Each sync copies
 * one way through syncFields and saves only if a field differed. When the target record is
 * missing, syncing from a workspace user creates the user, while syncing from a user only logs an
 * error.
 */
package ru.ip.server.security;

import ru.ip.server.Constants;
import ru.ip.server.EntityNameConstants;
import ru.ip.server.FieldNameConstants;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.database.DatabaseUtils;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.system.WorkspaceUserSystemLogic;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ExceptionUtils;
import ru.ip.server.utils.QueryUtils;

public class UserSyncUtils {
    private static final Log log = Log.getLogger(UserSyncUtils.class.getName());

    private UserSyncUtils() {
    }

    /**
     * isChanged compares exactly these fields and syncFields copies them, so a field added here is
     * synced in both directions.
     */
    public static final String[] JOINT_FIELDS = {
            "roleId",
            "loginName",
            "loginPass",
            "fullName",
            "email",
            "title",
            "orgUnit",
            "authType",
            FieldNameConstants.SHORT_NAME,
            "startDate",
            "fired_date",
            FieldNameConstants.IS_ACTIVE,
            "status",
            "emailStatus",
            "timeZone"
    };

    public static EntityDTO getUser(String shortName) {
        if (shortName == null) return null;
        return QueryUtils.getRecordByShortName(EntityNameConstants.USER, shortName);
    }

    /**
     * Matches the workspace_user record by short name, not by user id, and returns null for a null
     * short name.
     */
    public static EntityDTO getWorkspaceUserByUserId(Integer workspaceId, String shortName) {
        if (shortName == null) return null;
        Integer workspaceUserEntityTypeId = getWorkspaceUserEntityTypeId(workspaceId);
        return QueryUtils.getRecordByShortName(workspaceUserEntityTypeId, shortName);
    }

    /**
     * Returns true at the first shared field that isSame reports as different. Both records must
     * be non-null.
     */
    public static boolean isChanged(EntityDTO currentItemDTO, EntityDTO oldItemDTO) {
        for (String jointField : JOINT_FIELDS) {
            if (!CommonUtils.isSame(currentItemDTO.get(jointField), oldItemDTO.get(jointField))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null only when isActiveUser reports FALSE explicitly. Otherwise it returns the id of
     * the user with the same short name, inserting one first if none exists. That new user gets
     * all of the workspace user's fields and a fresh confirmation code.
     */
    public static Integer createUserIfNotExistsByWorkspaceUser(EntityDTO wsUser) {
        if (Boolean.FALSE.equals(WorkspaceUserSystemLogic.isActiveUser(wsUser))) {
            return null;
        }
        EntityDTO userDTO = getUser(wsUser.getShortName());
        if (userDTO == null || CommonUtils.isEmpty(userDTO)) {
            userDTO = new EntityDTO(EntityNameConstants.USER, wsUser.getFieldList());
            userDTO.set("confirmationCode", SecurityUtils.generateConfirmationCode());
            userDTO.doInsert();
        }
        return userDTO.getId();
    }

    public static Integer getWorkspaceUserEntityTypeId(Integer workspaceId) {
        return CacheManager.getInstance().getEntityTypeId(workspaceId, "workspace_user");
    }

    /**
     * Skips users with no workspace id, users in the system workspace, and users whose
     * workspace_user already exists. The new record gets the shared fields plus userId and is
     * written with directInsert. Any failure is logged, not thrown.
     */
    public static void createWorkspaceUserIfNotExistsByUser(EntityDTO user) {
        Integer workspaceId = user.getAsInteger(FieldNameConstants.WORKSPACE_ID);
        if (workspaceId == null || Constants.SYSTEM_WORKSPACE_ID.equals(workspaceId)) {
            return;
        }
        try {
            Integer workspaceUserEntityTypeId = getWorkspaceUserEntityTypeId(workspaceId);
            EntityDTO wsUser = getWorkspaceUserByUserId(workspaceId, user.getShortName());
            if (!CommonUtils.isEmpty(wsUser)) return;
            wsUser = new EntityDTO(workspaceUserEntityTypeId);
            syncFields(user, wsUser);
            wsUser.set("userId", user.getId());
            DatabaseUtils.directInsert(wsUser);
        } catch (Exception e) {
            log.error("Failed create WORKSPACE_USER by user: " + ExceptionUtils.getCauseMessage(e));
        }
    }

    /**
     * Throws on an empty argument. If no user has this short name, one is created and no field
     * sync follows. Otherwise the user is updated only if a shared field changed.
     */
    public static void syncWorkspaceUserToUser(EntityDTO wsUser) {
        if (CommonUtils.isEmpty(wsUser)) {
            throw new IllegalArgumentException("wsUser can't be null");
        }
        EntityDTO user = getUser(wsUser.getShortName());
        if (CommonUtils.isEmpty(user)) {
            createUserIfNotExistsByWorkspaceUser(wsUser);
            return;
        }
        if (syncFields(wsUser, user)) {
            user.doUpdate();
        }
    }

    /**
     * Only an empty user argument reaches the caller as an exception. A missing workspace_user and
     * any update failure are thrown inside the try and end up logged.
     */
    public static void syncUserToWorkspaceUser(EntityDTO user) {
        if (CommonUtils.isEmpty(user)) {
            throw new IllegalArgumentException("user can't be null");
        }
        try {
            Integer workspaceUserEntityTypeId = CacheManager.getInstance()
                    .getEntityTypeId(user.getAsInteger(FieldNameConstants.WORKSPACE_ID), "workspace_user");
            EntityDTO wsUser = QueryUtils.select()
                    .from(workspaceUserEntityTypeId)
                    .whereShortName(user.getShortName())
                    .getRecord();
            if (CommonUtils.isEmpty(wsUser)) {
                throw new IllegalArgumentException("wsUser can't be null");
            }
            if (syncFields(user, wsUser)) {
                wsUser.doUpdate();
            }
        } catch (Exception e) {
            log.error("Failed update related workspaceUser: " + ExceptionUtils.getCauseMessage(e));
        }
    }

    /**
     * Changes toEntity only in memory, so callers must persist it when this returns true.
     */
    private static boolean syncFields(EntityDTO fromEntity, EntityDTO toEntity) {
        boolean isChanged = false;
        for (String jointField : JOINT_FIELDS) {
            if (Boolean.FALSE.equals(CommonUtils.isSame(toEntity.get(jointField), fromEntity.get(jointField)))) {
                toEntity.set(jointField, fromEntity.get(jointField));
                isChanged = true;
            }
        }
        return isChanged;
    }

}
