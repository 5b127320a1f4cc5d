/*
 * Enforces per-workspace user limits under a SaaS license. The base-user limit comes from the
 * workspace's user_count field. The portal-user limit is that number times a rate set by the
 * tariff: 10 for ITSM_SAAS_BASE, 15 for any other. Usage is counted in the database as users whose
 * status is REGISTERED, INVITED or PREREGISTERED, leaving out the login names of the workspace's
 * daemon accounts. validateSaasLicenseLimits and checkInvitationAvailability compare that usage
 * with the limit, while validateEmailDuplicates and isTrialMode are further SaaS checks that read
 * users and the workspace cache.
 */
package ru.ip.server.workspace;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import ru.ip.server.Constants;
import ru.ip.server.EntityNameConstants;
import ru.ip.server.FieldNameConstants;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.common.SystemDataType;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.LocalizedValidationException;
import ru.ip.server.logging.Log;
import ru.ip.server.security.LicenseManager;
import ru.ip.server.security.LicenseModule;
import ru.ip.server.security.Role;
import ru.ip.server.security.UserStatus;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ExceptionUtils;
import ru.ip.server.utils.QueryUtils;

public class SAASUtils {

    private static final Log log = Log.getLogger(SAASUtils.class.getName());

    private SAASUtils() {}

    /**
     * Валидация превышения кол-ва доступных лицензий в рамках workspace
     */
    public static void validateSaasLicenseLimits(EntityDTO currentUserOrWorkspaceUserDTO) {
        // Outside a SaaS license no limit applies, so the method returns before reading anything.
        if (!LicenseManager.isIsSaasLicense()) {
            return;
        }

        final Integer roleId = currentUserOrWorkspaceUserDTO.getAsInteger("roleId");
        // The workspace is found two ways: a user record carries it in its workspace field, while
        // a record from the workspace_user table takes it from its cached entity description. Any
        // other record leaves it null.
        Integer workspaceId = null;
        if (EntityNameConstants.USER.equals(currentUserOrWorkspaceUserDTO.getEntityTypeId())) {
            workspaceId = currentUserOrWorkspaceUserDTO.getAsInteger(FieldNameConstants.WORKSPACE_ID);
        } else if ("workspace_user".equalsIgnoreCase(currentUserOrWorkspaceUserDTO.getTableName())) {
            EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(currentUserOrWorkspaceUserDTO.getEntityTypeId());
            workspaceId = entityDescription.getWorkspaceId();
        }

        // With no role, no workspace or the system workspace there is nothing to limit, so the
        // check passes.
        if (roleId == null || workspaceId == null || Constants.SYSTEM_WORKSPACE_ID.equals(workspaceId)) {
            return;
        }

        Role role = CacheManager.getInstance().getRole(roleId);
        // The role decides which pool is checked: portal-only roles count against the portal
        // limit, other roles against the base limit.
        boolean isPortalAccessOnly = role.isPortalAccessOnly();
        Integer licensedCount = getWorkspaceLicensedUserCount(workspaceId, isPortalAccessOnly);
        EntityDTO workspace = QueryUtils.getRecordById("Workspace", workspaceId);
        Integer allowedCount = getWorkspaceUserLimit(workspace, isPortalAccessOnly);

        // Throws once the counted users already reach the limit: with a limit of 5 and 5 counted
        // users the check fails, and with 4 it passes.
        if (licensedCount >= allowedCount) {
            final String messageTemplate = isPortalAccessOnly ?
                    "SAASUtils.validateSaasLicenseLimits.maxPortalUsersExceeded" :
                    "SAASUtils.validateSaasLicenseLimits.maxBaseUsersExceeded";
            throw new LocalizedValidationException(messageTemplate);
        }
    }

    /**
     * Checks only the portal pool and returns true while counted portal users stay below the
     * portal limit.
     */
    public static Boolean checkInvitationAvailability(EntityDTO workspaceDTO) {
        final Integer allowedCount = getWorkspaceUserLimit(workspaceDTO, true);
        final Integer licensedCount = getWorkspaceLicensedUserCount(workspaceDTO.getId(), true);
        return licensedCount < allowedCount;
    }

    public static Integer getWorkspaceUserLimit(EntityDTO workspaceDTO, boolean isPortalUsers) {
        // user_count goes through CommonUtils.emptySub with WorkspaceUtils.DEFAULT_USER_COUNT as
        // the substitute.
        final Integer allowedUserCount = CommonUtils.emptySub(workspaceDTO.getAsInteger("user_count"), WorkspaceUtils.DEFAULT_USER_COUNT);
        // For portal users the count is scaled by the tariff rate: user_count 5 on ITSM_SAAS_BASE
        // gives 5 * 10 = 50, and on another tariff 75.
        if (isPortalUsers) {
            return allowedUserCount * getPortalUserRate(workspaceDTO);
        } else {
            return allowedUserCount;
        }
    }

    public static Integer getPortalLicenseCount(Integer userCount, LicenseModule licenseModule) {
        return userCount * getPortalUserRate(licenseModule);
    }

    public static Integer getTotalLicenseCount(Integer userCount, LicenseModule licenseModule) {
        // Adds base and portal licenses: 5 users on ITSM_SAAS_BASE give 5 + 50 = 55.
        return userCount + getPortalLicenseCount(userCount, licenseModule);
    }

    /**
     * States which are counts as active licensed:
     *
     * @see UserStatus#REGISTERED
     * @see UserStatus#INVITED
     * @see UserStatus#PREREGISTERED
     */
    public static List<UserStatus> getLicensedUserStates() {
        // The list is unmodifiable, so callers can't change the set of counted states.
        return Collections.unmodifiableList(Arrays.asList(UserStatus.REGISTERED, UserStatus.INVITED, UserStatus.PREREGISTERED));
    }

    /**
     * Counts workspace users who hold a counted status, are not daemon accounts, and whose role's
     * portal-only flag matches isPortalUsers, bound as 1 or 0. Status names are lower-cased and
     * compared with lower(u.status), so the case of stored statuses does not matter.
     */
    public static Integer getWorkspaceLicensedUserCount(Integer workspaceId, boolean isPortalUsers) {
        // Daemon accounts are the short names of deamonInfo records in the workspace, and they are
        // excluded by login name.
        final List<String> daemonShortNames = QueryUtils.select().from("deamonInfo").where("workspaceId=:_ws_id")
                .bind("_ws_id", workspaceId).getShortNames();

        final List<String> activeStatuses = getLicensedUserStates()
                .stream().map(us -> CommonUtils.toLowerCase(us.getName())).collect(Collectors.toList());

        // в subselect отфильтровываем c Portal Acess Only true/false,
        // если стоит нужный признак(isPortalUsers) берем кол-во юзеров в лицензию со специфичной стоимостью
        // и используем параметр _portal  в main select  на уровне фильтра по таблице users
        final String selectSql = "select count(1) from system.ipuser u where u.workspace_id=:_ws_id " +
                "and lower(u.status) in (:_active_st) and u.login_name not in (:_d_names)" +
                " and u.role_id in " +
                "(select r.role_id from system.iprole r where r.is_portal_access_only=:_portal)";

        return QueryUtils.selectSql(selectSql).bind("_ws_id", workspaceId)
                .bind("_active_st", activeStatuses)
                .bind("_d_names", daemonShortNames, SystemDataType.STRING)
                .bind("_portal", isPortalUsers ? 1 : 0)
                .getCount();
    }

    /**
     * Counts base and portal users together through the entity query layer rather than raw SQL.
     * Statuses are converted with CommonUtils.toSystemCase instead of being compared ignoring
     * case.
     */
    public static Integer getWorkspaceLicensedUserCount(Integer workspaceId) {
        final List<String> daemonShortNames = QueryUtils.select().from("deamonInfo").where("workspaceId=:_ws_id")
                .bind("_ws_id", workspaceId).getShortNames();

        final List<String> activeStatuses = getLicensedUserStates()
                .stream().map(us -> CommonUtils.toSystemCase(us.getName())).collect(Collectors.toList());

        return QueryUtils.select().from(EntityNameConstants.USER).where("workspaceId=:_ws_id " +
                "and status in (:_st_list) and loginName not in (:_d_names)").bind("_ws_id", workspaceId)
                .bind("_st_list", activeStatuses)
                .bind("_d_names", daemonShortNames, SystemDataType.STRING)
                .getCount();
    }

    public static void validateEmailDuplicates(final Integer invWorkspaceId, final String invEmail) {
        if (!LicenseManager.isIsSaasLicense()) {
            return;
        }

        // The invited address is matched against both email and loginName of existing users.
        EntityDTO userDTO = QueryUtils.select().from(EntityNameConstants.USER)
                .where("(email = :_eml or loginName = :_eml)").bind("_eml", invEmail).getRecord();
        if (userDTO == null || userDTO.isEmpty()) {
            return;
        }

        // An existing user in the same workspace is accepted, and only one in a different
        // workspace raises the error.
        if (!CommonUtils.isSame(invWorkspaceId, userDTO.getAsInteger(FieldNameConstants.WORKSPACE_ID))) {
            throw new LocalizedValidationException("SAASUtils.validateInvitationEmail.userAlreadyRegistered", invEmail);
        }
    }

    /**
     * A workspace counts as trial while its cached subscription status is INACTIVE, compared
     * ignoring case. A null id or a workspace missing from the cache gives false.
     */
    public static boolean isTrialMode(Integer workspaceId) {

        return Optional.ofNullable(workspaceId)
                .map(wsId -> CacheManager.getInstance().getWorkspace(wsId))
                .map(ws -> WorkspaceSubscriptionStatus.INACTIVE.name().equalsIgnoreCase(ws.getStatus()))
                .orElse(false);
    }

    public static int getPortalUserRate(EntityDTO workspaceDTO) {
        // The base module is set before the try, so a missing tariff_name, or one
        // LicenseModule.fromString can't parse, leaves the base rate. The parse error is only
        // logged.
        LicenseModule licenseModule = LicenseModule.ITSM_SAAS_BASE;
        try {
            licenseModule = Optional.ofNullable(workspaceDTO.getAsString("tariff_name")).map(LicenseModule::fromString)
                    .orElse(LicenseModule.ITSM_SAAS_BASE);
        } catch (Exception e) {
            log.warn("Failed read LicenseModule: " + ExceptionUtils.getCauseMessage(e));
        }
        return getPortalUserRate(licenseModule);
    }

    public static int getPortalUserRate(LicenseModule licenseModule) {
        // ITSM_SAAS_BASE gives ten portal users per licensed user, and any other module, including
        // null, gives fifteen.
        return LicenseModule.ITSM_SAAS_BASE.equals(licenseModule) ? 10 : 15;
    }
}
