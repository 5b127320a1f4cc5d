/*
 * Records the first use of each ITSM module by a trial-mode workspace and reports it once to the
 * SaaS action service. Tracking runs only when a SaaS CRM URL is configured. Each workspace has
 * one row in the usage table, with one boolean column per module. trackTrialUsage sets the
 * module's flag, saves the row and only then calls sendUsageAction, which maps the field name to
 * an action type.
 */
package ru.ip.server.module.itsm;

import ru.ip.server.FieldNameConstants;
import ru.ip.server.SystemProperties;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.logging.Log;
import ru.ip.server.support.saas.SAASActionClient;
import ru.ip.server.support.saas.SAASClientActionType;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.ExceptionUtils;
import ru.ip.server.utils.QueryUtils;
import ru.ip.server.workspace.SAASUtils;

/**
 * Методы учета использования модулей ITSM в ознакомительном режиме.
 */
public class ITSMTrialUtils {

    private static final Log log = Log.getLogger(ITSMTrialUtils.class.getName());

    /**
     * The usage table and the names of its module columns; a module name passed to trackTrialUsage
     * is used directly as a column name.
     */
    public static final String SAAS_ITSM_USAGE_TABLE_NAME = "sys_saas_itsm_usage";
    public static final String SD_FIELD_NAME = "service_desk";
    public static final String IM_FIELD_NAME = "incident_mgmt";
    public static final String REF_FIELD_NAME = "ref_mgmt";
    public static final String CMS_FIELD_NAME = "cms_mgmt";

    private ITSMTrialUtils() {
    }

    public static boolean isTrackingModeOn() {
        return !CommonUtils.isEmpty(SystemProperties.getInstance().getSaasCRMUrl());
    }

    /**
     * Выставляет флаг использования в sys_saas_itsm_usage, если это ознакомительная версия и флаг еще не выставляли ранее.
     *
     * @param moduleFieldName поле модуля в sys_saas_itsm_usage
     */
    public static void trackTrialUsage(Integer workspaceId, String moduleFieldName) {

        // Leaves without touching the database when tracking is off or the workspace is not in
        // trial mode.
        if (!isTrackingModeOn() || !SAASUtils.isTrialMode(workspaceId)) {
            return;
        }

        try {
            EntityDTO saasUsage = QueryUtils.select().from(SAAS_ITSM_USAGE_TABLE_NAME).where("workspaceId=:_ws_id").bind("_ws_id", workspaceId).getRecord();
            // A workspace with no usage row yet gets a new one keyed by its id, created here and
            // saved below.
            if (saasUsage == null) {
                saasUsage = new EntityDTO(SAAS_ITSM_USAGE_TABLE_NAME);
                saasUsage.set(FieldNameConstants.WORKSPACE_ID, workspaceId);
            }

            // A missing or null column value counts as false, so a new row always proceeds to be
            // saved.
            boolean oldValue = saasUsage.getAsBooleanNullSub(moduleFieldName, false);
            // When the flag is already set, nothing is saved or sent, so each module is reported
            // at most once per workspace.
            if (oldValue) {
                return;
            }

            saasUsage.set(moduleFieldName, Boolean.TRUE);
            // The row is saved before the action is sent, so a failing save means no report is
            // sent. A failed send leaves the flag set, so that use is not reported again.
            saasUsage.doSave();

            sendUsageAction(workspaceId, moduleFieldName);
        } catch (Exception e) {
            log.error(String.format("Failed to track '%s' module usage: %s.", moduleFieldName, ExceptionUtils.getCauseMessage(e)));
        }

    }

    private static void sendUsageAction(Integer workspaceId, String moduleFieldName) {
        SAASClientActionType actionType = getActionTypeByModuleFieldName(moduleFieldName);
        // An unmapped field name still gets its flag saved, but no action is registered.
        if (actionType != null) {
            SAASActionClient.registerSAASClientAction(actionType, workspaceId, "By user " + ContextUtils.getCurrentUserLogin(), "ITSM_SAAS");
        }
    }

    private static SAASClientActionType getActionTypeByModuleFieldName(String moduleFieldName) {
        // Matching ignores case, and the service desk and incident management columns share one
        // action type.
        if (SD_FIELD_NAME.equalsIgnoreCase(moduleFieldName)) {
            return SAASClientActionType.FIRST_USE_INTERACTION;
        } else if (IM_FIELD_NAME.equalsIgnoreCase(moduleFieldName)) {
            return SAASClientActionType.FIRST_USE_INTERACTION;
        } else if (REF_FIELD_NAME.equalsIgnoreCase(moduleFieldName)) {
            return SAASClientActionType.FIRST_USE_DICT;
        } else if (CMS_FIELD_NAME.equalsIgnoreCase(moduleFieldName)) {
            return SAASClientActionType.FIRST_USE_CI;
        } else {
            return null;
        }
    }

}
