/*
 * Builds a one-section form listing the reports of a dashboard type, using the DASHBOARDREPORTNAME
 * of its DASHBOARDREPORT rows as field names. The constructor adds the active reports.
 * refreshFields re-reads the rows by type id and syncs the existing form. Invalid input raises
 * IllegalArgumentException.
 */
package ru.ip.server.logic.forms;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.QueryUtils;

@Produces(MediaType.APPLICATION_JSON)
public class DashboardReportFormDescription extends SectionFormDescription {
    
	private static Log log = Log.getLogger(DashboardReportFormDescription.class.getName());

	public final static String BASE_SECTION_NAME = "Отчеты";

    public DashboardReportFormDescription() {
    }

    public DashboardReportFormDescription(String jsonString) {
        super(jsonString);
    }

    /**
     * Rejects null and any record whose entity type is not DASHBOARDTYPE. The title comes from
     * displayName.
     */
    public DashboardReportFormDescription(EntityDTO dashboardType) {
        this.title = null;
        this.sectionList = new ArrayList<>();

        if(dashboardType==null) {
            throw new IllegalArgumentException("dashboardType is NULL");
        }

        if(!CommonUtils.isSame(dashboardType.getEntityTypeId(), EntityNameConstants.DASHBOARDTYPE)){
            throw new IllegalArgumentException("object " + dashboardType + " is not an DashboardType");
        }

        this.title = dashboardType.getAsString("displayName");

        List<EntityDTO> dashboardReportList = QueryUtils.select()
                .from(EntityNameConstants.DASHBOARDREPORT).where("DASHBOARDTYPEID=" + dashboardType.getAsString("DASHBOARDTYPEID")).getRecordList();

        for(EntityDTO dashboardReport : dashboardReportList){

            // Reports with a null isActive are treated as inactive and left off.
            Boolean isActive = CommonUtils.nullSub(dashboardReport.getAsBoolean("isActive"), false);
            if(isActive)
                addField(BASE_SECTION_NAME, dashboardReport.getAsString("DASHBOARDREPORTNAME"), 1);
        }
    }

    @Override
    public void addField(EntityDTO eField) {
        addField(BASE_SECTION_NAME, eField);
    }

    /**
     * Rows go to removeBrokenFields first. Then each inactive report is removed, and each active
     * report not yet present is added at the end of the base section. Present ones are left as
     * they are.
     */
    @Override
    public void refreshFields(Integer id) {
        List<EntityDTO> dashboardReportList = QueryUtils.select().from(EntityNameConstants.DASHBOARDREPORT).where("DASHBOARDTYPEID=" + id).getRecordList();
        removeBrokenFields(dashboardReportList);
        for (EntityDTO dashboardReport : dashboardReportList) {

            String reportName = dashboardReport.getAsString("DASHBOARDREPORTNAME");
            Boolean isActive = CommonUtils.nullSub(dashboardReport.getAsBoolean("isActive"), false);

            if(!isActive)
                removeField(dashboardReport);
            else{
                if(!hasField(reportName)) addField(BASE_SECTION_NAME, reportName, 1);
            }
        }
    }
}
