package ru.ip.server.utils;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.entity.EntityDTO;

/**
 * Dashboard Type Utils
 */
public class DashboardTypeUtils {

    private DashboardTypeUtils() {
        // private
    }

    /**
     * Update the dashboard type record after it was saved
     *
     * @param dashboardTypeId dashboardType id
     */
    public static void afterSaveDashboardType(Integer dashboardTypeId) {
        EntityDTO dashboardType = QueryUtils.getRecordById(EntityNameConstants.DASHBOARDTYPE, dashboardTypeId);
        if (dashboardType != null) {
            dashboardType.doUpdate();
        }
    }

    /**
     * Update dashboard forms when dashboard display relation added
     *
     * @param ddr dashboard display relation
     */
    public static void afterAddDashboardDisplayRelation(EntityDTO ddr) {
        FormUtils.updateDashboardDisplayForm(ddr.getAsInteger("dashboardId"));
    }

    /**
     * Update dashboard forms when dashboard display relation updated
     *
     * @param ddr dashboard display relation
     */
    public static void afterUpdateDashboardDisplayRelation(EntityDTO ddr) {
        FormUtils.updateDashboardDisplayForm(ddr.getAsInteger("dashboardId"));
    }
}
