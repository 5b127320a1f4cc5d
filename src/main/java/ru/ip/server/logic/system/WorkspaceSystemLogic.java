/*
 * Lifecycle hooks for Workspace records that fill defaults, validate the owner and guard tariff
 * changes before saves, and initialize the workspace once it is active. Inserts and updates share
 * beforeSave; updates also reject short-name changes and then run the record-level tariff check.
 * That check reads tariff name and user count from both records and hands changed values to the
 * typed overload. The typed overload does nothing unless LicenseManager reports a SaaS license,
 * and it compares the requested counts against the users SAASUtils reports as licensed in the
 * workspace.
 */
package ru.ip.server.logic.system;

import java.util.Optional;

import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.LocalizedValidationException;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.localization.LocalizationService;
import ru.ip.server.security.LicenseManager;
import ru.ip.server.security.LicenseModule;
import ru.ip.server.security.User;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.UserUtils;
import ru.ip.server.workspace.SAASUtils;
import ru.ip.server.workspace.WorkspaceDeploymentStatus;
import ru.ip.server.workspace.WorkspaceUtils;

@SystemTableName(name = "Workspace")
public class WorkspaceSystemLogic implements SystemLogicInterface {

    public static final String USER_COUNT_FIELD = "user_count";
    public static final String PORTAL_USER_COUNT_FIELD = "portal_user_count";
    public static final String TARIFF_NAME_FIELD = "tariff_name";
    public static final String STATUS_FIELD = "status";
    public static final String MANAGER_FIELD = "manager";
    public static final String DEPLOYMENT_STATUS = "deploymentStatus";

    @Override
    public void beforeInsert(EntityDTO workspace) {
        beforeSave(workspace);
    }

    @Override
    public void afterInsert(EntityDTO workspace) {
        // Initialization runs here only for records created already active; records activated
        // later are handled in afterUpdate.
        if (workspace.isActive()) {
            WorkspaceUtils.initWorkspace(workspace.getKeyValue());
        }
    }

    @Override
    public void beforeUpdate(EntityDTO newRecord, EntityDTO oldRecord) {
        // The comparison runs before beforeSave, so a changed short name is rejected before any
        // defaults are written or tariff rules are checked.
        if (!CommonUtils.isSame(newRecord.getShortName(), oldRecord.getShortName())) {
            throw new ValidationException("Changing the short name is not allowed.");
        }
        beforeSave(newRecord);
        validateTariffSettingsChange(newRecord, oldRecord);
    }

    @Override
    public void afterUpdate(EntityDTO entityRecord, EntityDTO oldRecord) {
        // Initialization fires only on the inactive-to-active transition, so saving an already
        // active workspace does not initialize it again.
        if (!oldRecord.isActive() && entityRecord.isActive()) {
            WorkspaceUtils.initWorkspace(entityRecord.getKeyValue());
        }
    }

    private void beforeSave(EntityDTO entityRecord) {
        // Defaults must be set before the portal count is derived, because the multiplication
        // reads user_count and the rate lookup receives the whole record.
        entityRecord.setIfEmpty(USER_COUNT_FIELD, WorkspaceUtils.DEFAULT_USER_COUNT);
        entityRecord.setIfEmpty(TARIFF_NAME_FIELD, LicenseModule.ITSM_SAAS_ADVANCED.getModuleName());
        // The portal count is always recomputed, overwriting any supplied value; for example 10
        // users with a portal rate of 3 store 30.
        entityRecord.set(PORTAL_USER_COUNT_FIELD, entityRecord.getAsInteger(USER_COUNT_FIELD) * SAASUtils.getPortalUserRate(entityRecord));

        // The owner checks run only when deploymentStatus names the IN_USE item; any other or
        // unknown status skips them.
        final WorkspaceDeploymentStatus deploymentStatus = CommonUtils.searchEnumItemByName(WorkspaceDeploymentStatus.class, entityRecord.getAsString(DEPLOYMENT_STATUS));
        if (WorkspaceDeploymentStatus.IN_USE.equals(deploymentStatus)) {
            final Integer ownerId = entityRecord.getAsInteger(MANAGER_FIELD);
            if (ownerId == null) {
                throw new ValidationException("Укажите владельца пространства.");
            }
            final User user = UserUtils.getUser(ownerId);
            // The owner must belong to this workspace, be in an active user status and hold the
            // workspace-owner role, checked in that order.
            if (!CommonUtils.isSame(entityRecord.getId(), user.getWorkspaceId())) {
                throw new ValidationException("Пользователь зарегистрирован в другом пространстве.");
            }
            if (!UserUtils.isActiveUserStatus(user.getUserStatus())) {
                throw new ValidationException("Владелец пространства находится в неактивном статусе.");
            }
            if (!user.isWorkspaceOwnerRole()) {
                throw new ValidationException("Пользователь " + user.getFullName() + " не обладает необходимой ролью.");
            }
        }
    }

    /**
     * Checks if the new subscription type and number of baseUsers is correct and can be applied.
     * @param newRecord New Workspace details
     * @param oldRecord Old Workspace details
     * @throws ValidationException if new parameters are incorrect
     */
    public static void validateTariffSettingsChange(EntityDTO newRecord, EntityDTO oldRecord) {
        if (!LicenseManager.isIsSaasLicense()) {
            return;
        }
        final String newType = newRecord.getAsString(TARIFF_NAME_FIELD);
        final String oldType = oldRecord.getAsString(TARIFF_NAME_FIELD);
        final Integer newUserCount = newRecord.getAsInteger(USER_COUNT_FIELD);
        final Integer oldUserCount = oldRecord.getAsInteger(USER_COUNT_FIELD);
        if (newType == null) {
            throw new ValidationException("Unknown subscriptionType");
        }
        if (newUserCount == null) {
            throw new ValidationException("Please provide new userCount");
        }
        // A change counts only against a non-null old value, so a record with no previous tariff
        // and no previous count skips the deeper check; tariff names are compared
        // case-insensitively.
        if ((!newType.equalsIgnoreCase(oldType) && (oldType != null)) || (!newUserCount.equals(oldUserCount) && (oldUserCount != null)))    {
            final LicenseModule newModule = LicenseModule.fromString(newType);
            final LicenseModule oldModule = LicenseModule.fromString(oldType);
            validateTariffSettingsChange(newRecord.getId(), oldModule, oldUserCount, newModule, newUserCount);
        }
    }

    /**
     * Checks if the new subscription type and number of baseUsers is correct and can be applied.
     * @param workspaceId Workspace ID
     * @param currentPlan Current workspace subscription type
     * @param oldUserCount Old base license count
     * @param newPlan Upcoming subscription type
     * @param newUserCount New base license count
     * @throws ValidationException if new parameters are incorrect
     */
    public static void validateTariffSettingsChange(Integer workspaceId, LicenseModule currentPlan, Integer oldUserCount, LicenseModule newPlan, Integer newUserCount) {
        if (!LicenseManager.isIsSaasLicense()) {
            return;
        }
        if (newPlan == null) {
            throw new ValidationException("Please provide new plan");
        }
        // Zero and negative counts are rejected along with null, so any count reaching the
        // comparisons below is at least 1.
        if (newUserCount == null || newUserCount < 1) {
            throw new ValidationException("Illegal newUserCount value: " + newUserCount);
        }
        if ((!newPlan.equals(currentPlan) && (currentPlan != null)) || (!newUserCount.equals(oldUserCount) && (oldUserCount != null))) {
            // Lowering the base count is blocked while more users are licensed than the new count
            // allows; for example going from 10 to 5 with 7 licensed users throws with an excess
            // of 2.
            if (newUserCount < oldUserCount) {
                final Integer currentUserCount = SAASUtils.getWorkspaceLicensedUserCount(workspaceId, false);
                if (currentUserCount > newUserCount) {
                    throw new LocalizedValidationException("WorkspaceSystemLogic.baseUserCountDowngrade.userLimitExceeded", currentUserCount - newUserCount);
                }
            }
            // Totals combine the base count with what the plan adds, so a plan change can shrink
            // capacity even when the base count stays the same.
            final Integer newTotalLicenseCount = SAASUtils.getTotalLicenseCount(newUserCount, newPlan);
            final Integer oldTotalLicenseCount = SAASUtils.getTotalLicenseCount(oldUserCount, currentPlan);
            if (newTotalLicenseCount < oldTotalLicenseCount) {
                final Integer currentLicensedCount = SAASUtils.getWorkspaceLicensedUserCount(workspaceId);
                if (currentLicensedCount > newTotalLicenseCount) {
                    // When the plan itself changes, the error names both plans, with UNKNOWN
                    // standing in for a missing current plan; otherwise the error reports the
                    // portal shortfall for the same plan.
                    if (!newPlan.equals(currentPlan)) {
                        throw new LocalizedValidationException("WorkspaceSystemLogic.tariffDowngrade.userLimitExceeded",
                                LocalizationService.getInstance().getLocalizedSystemMessage(newPlan.getModuleName()),
                                LocalizationService.getInstance().getLocalizedSystemMessage(Optional.ofNullable(currentPlan).map(LicenseModule::getModuleName).orElse(LicenseModule.UNKNOWN.getModuleName())),
                                currentLicensedCount - newTotalLicenseCount);
                    }
                    final Integer newPortalLicenseCount = SAASUtils.getPortalLicenseCount(newUserCount, newPlan);
                    final Integer currentPortalLicenseCount = SAASUtils.getWorkspaceLicensedUserCount(workspaceId, true);
                    throw new LocalizedValidationException("WorkspaceSystemLogic.baseUserCountDowngrade.userPortalLimitExceeded", newUserCount, newPlan.getModuleName(), currentPortalLicenseCount - newPortalLicenseCount);
                }
            }
        }
    }
}
