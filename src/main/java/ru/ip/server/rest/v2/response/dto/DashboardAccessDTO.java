/*
 * Dashboard access sets only the form-editing flag, from the dashboard's workspace; create,
 * update, delete and buttons stay null.
 */
package ru.ip.server.rest.v2.response.dto;

import ru.ip.server.report.DashboardDescription;

public class DashboardAccessDTO extends AccessDTO {
    public DashboardAccessDTO(DashboardDescription dashboardDescription) {
        super();
        calculateCanEditFormsFlag(dashboardDescription.getWorkspaceId());
    }
}
