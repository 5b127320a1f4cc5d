/*
 * Response for a dashboard in which metadata and access are both built directly from the given
 * DashboardDescription at construction. It extends BaseServerResponse directly, so it has no
 * origin display id.
 */
package ru.ip.server.rest.v2.response;

import ru.ip.server.report.DashboardDescription;
import ru.ip.server.rest.v2.meta.DashboardMetadata;
import ru.ip.server.rest.v2.meta.IMetadata;
import ru.ip.server.rest.v2.response.dto.AccessDTO;
import ru.ip.server.rest.v2.response.dto.DashboardAccessDTO;

public class DashboardResponse extends BaseServerResponse {

	IMetadata metadata;
    AccessDTO access;

    public DashboardResponse(DashboardDescription dashboardDescription) {
    	metadata = new DashboardMetadata(dashboardDescription);
    	access = new DashboardAccessDTO(dashboardDescription);
	}

    public IMetadata getMetadata() {
	return metadata;
    }

    public AccessDTO getAccess() {
	return access;
    }
   
}
