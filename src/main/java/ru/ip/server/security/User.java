/*
 * Wraps a USER entity record as an EntityDTO with typed getters over its fields. A user is loaded
 * by id, wrapped from an existing record, built in memory as the system user, or found by login
 * name as a daemon user. Role, navigation menu and access group answers come from CacheManager;
 * the group and role helpers log any exception and return false, an empty list or null instead of
 * throwing. On a daemon thread a daemon user is treated as having the ADMINISTRATOR role.
 */
package ru.ip.server.security;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.joda.time.DateTimeZone;

import ru.ip.server.Constants;
import ru.ip.server.EntityNameConstants;
import ru.ip.server.FieldNameConstants;
import ru.ip.server.access.AccessGroup;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.ExceptionUtils;
import ru.ip.server.utils.QueryUtils;
import ru.ip.server.utils.UserUtils;

public class User extends EntityDTO {

    public static final String SYSTEM_USER_NAME = "system";
    private static final Log log = Log.getLogger(User.class.getName());

    /**
     * Used by getSystemUser, which sets each field by hand.
     */
    private User() {
    }

    public User(Integer userId) {
        // Linked and calculated fields are skipped, so the user holds only its stored fields.
        this(QueryUtils.select()
                .from(EntityNameConstants.USER)
                .whereId(userId)
                .skipLinkedFields(true)
                .skipCalculatedFields(true)
                .getRecord());
    }

    public User(EntityDTO userDTO) {
        super(userDTO.getEntityTypeId(), userDTO.getFieldList());
    }

    public Integer getUserId() {
        return getId();
    }

    public String getLoginName() {
        return getAsString("loginName");
    }

    public String getFullName() {
        return getAsString("fullName");
    }

    public String getEmail() {
        return getAsString("email");
    }

    public Integer getAvatarId() {
        return getAsInteger("AVATAR_FILE");
    }

    public Integer getRoleId() {
        return getAsInteger("roleId");
    }

    public String getSignature() {
        // E.g. login "admin" with id 5 gives "admin (5)".
        return getLoginName() + " (" + getId() + ")";
    }

    public Integer getNavMenuId() {
        // Looks the role up in the cache by roleId on each call.
        return CacheManager.getInstance().getRole(getRoleId()).getNavMenuId();
    }

    @Override
    public Integer getWorkspaceId() {
        return getAsInteger(FieldNameConstants.WORKSPACE_ID);
    }

    public String getPasswordHash() {
        return getAsString("loginPass");
    }

    public DateTimeZone getTimeZone() {
        // With no timeZone field the JVM default zone is used; a name Joda does not know makes
        // DateTimeZone.forID throw IllegalArgumentException.
        return Optional.ofNullable(getTimeZoneName())
                .map(DateTimeZone::forID)
                .orElse(DateTimeZone.getDefault());
    }

    public String getTimeZoneName() {
        return getAsString("timeZone");
    }

    public String getLocalization() {
        return getAsString("localization");
    }

    public Timestamp getPasswordExpirationDate() {
        return getAsTimestamp("passwordExpirationDate");
    }

    public Timestamp getLastActivity() {
        return getAsTimestamp("lastActivity");
    }

    public Integer getPasswordResetCount() {
        return getAsInteger("LOGINPASSRESETCOUNT");
    }

    public Timestamp getUnlockTime() {
        return getAsTimestamp("unlockTime");
    }

    public Integer getFailedLoginAttempts() {
        return getAsInteger("failedLoginAttempts");
    }

    public AuthenticationType getAuthenticationType() {
        return AuthenticationType.fromString(getAsString("authType"));
    }

    public Timestamp getAccessExpirationDate() {
        return getAsTimestamp("access_expired_date");
    }

    /**
     * Проверка, входит ли в группу
     *
     * @param accessGroupIdOrName внутренний код (int) или строковый код
     * @return true\false
     */
    public Boolean isInAccessGroup(Object accessGroupIdOrName) {
        // Any exception, including one from the group lookup, is logged and answered with false,
        // so a failed lookup reads as not a member.
        try {
            AccessGroup accessGroup = CacheManager.getInstance().getAccessGroup(accessGroupIdOrName);
            return accessGroup.hasUser(getId());
        } catch (Exception e) {
            log.error(String.format("isInAccessGroup: Failed to check membership of user %s in access group %s: %s", getLoginName(), accessGroupIdOrName, ExceptionUtils.getCauseMessage(e)), e);
            return false;
        }
    }

    public UserStatus getUserStatus() {
        return UserStatus.fromString(getAsString("status"));
    }

    public EmailStatus getEmailStatus() {
        return EmailStatus.fromString(getAsString("emailStatus"));
    }

    public boolean isWorkspaceOwnerRole() {
        // A user without a roleId is never a workspace owner.
        if (getRoleId() == null) return false;
        return UserUtils.isWorkspaceOwnerRoleId(getRoleId());
    }

    public static User getSystemUser(Integer workspaceId) {
        User user = new User();
        // Fields come from constants rather than a database row; the roleId is that of the
        // ADMINISTRATOR role found in the role cache by name.
        user.set("userId", Constants.SYSTEM_USER_ID);
        user.set("loginName", SYSTEM_USER_NAME);
        user.set("fullName", SYSTEM_USER_NAME);
        user.set("roleId", CacheManager.getInstance().getRoleByIdOrName(UserRole.ADMINISTRATOR.getName()).getRoleId());
        user.set(FieldNameConstants.WORKSPACE_ID, workspaceId);
        return user;
    }

    public static User getDaemonUser(String userName) {
        EntityDTO userDTO = QueryUtils.select()
                .from(EntityNameConstants.USER)
                .where("loginName=:_l_name")
                .bind("_l_name", userName)
                .getRecord();
        // Returns null when no user has this login name.
        return Optional.ofNullable(userDTO).map(User::new).orElse(null);
    }

    @Override
    public String toString() {
        return "User [userId=" + getId() + ", loginName=" + getLoginName() + ", fullName=" + getFullName() + ", roleId=" + getRoleId() + "]";
    }

    public List<Integer> getUserGroups() {
        // On failure logs and returns an empty list, so callers see the user in no groups.
        try {
            return CacheManager.getInstance().getUserAccessGroupIds(getId());
        } catch (Exception e) {
            ExceptionUtils.getCauseMessage(e);
            log.error("isInAccessGroup ошибка при проверке вхождения пользователя " + getLoginName() + ExceptionUtils.getCauseMessage(e));
            return new ArrayList<>();
        }
    }

    public String getRoleShortName() {
        // On failure logs and returns null.
        try {
            return getRole().getShortName();
        } catch (Exception e) {
            ExceptionUtils.getCauseMessage(e);
            log.error("Ошибка при проверке роли пользователя " + getLoginName() + ExceptionUtils.getCauseMessage(e), e);
            return null;
        }
    }

    /**
     * @return true, если пользователя можно считать демоном
     */
    public boolean isDaemonUser() {
        // Считаем, что это "демон" тогда и только тогда, когда этот поток является демоном, и пользователь тоже является демоном
        return Thread.currentThread().isDaemon() && UserUtils.isDaemonUser(this);
    }

    private Role getRole() {
        // A daemon user on a daemon thread gets the ADMINISTRATOR role whatever its roleId, so
        // getRoleShortName reports that role's short name.
        if (isDaemonUser()) return CacheManager.getInstance().getRoleByIdOrName(UserRole.ADMINISTRATOR.getName());
        return CacheManager.getInstance().getRole(getRoleId());
    }
}
