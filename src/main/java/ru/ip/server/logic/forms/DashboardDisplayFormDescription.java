/*
 * Builds a one-section form for a dashboard type whose fields are the view names of its displays.
 * The dashboard constructor reads the active display ids linked through DashboardDisplayRelation.
 * It then fetches the viewname of each Display whose displaySettingsId is among them and adds each
 * name to the base section. refreshFields does nothing, so the form is not resynced after
 * creation.
 */
package ru.ip.server.logic.forms;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.database.sql.SQLUtils;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.QueryUtils;

@Produces(MediaType.APPLICATION_JSON)
public class DashboardDisplayFormDescription extends SectionFormDescription {

	private static Log log = Log.getLogger(DashboardDisplayFormDescription.class.getName());

	public final static String BASE_SECTION_NAME = "Представления";
	
	public DashboardDisplayFormDescription(){
	}
	
	public DashboardDisplayFormDescription(String jsonString) {
		super(jsonString);
	}
	
	/**
	 * Throws ServerException when the record is empty or its entity type is not DASHBOARDTYPE. The
	 * title comes from the record's displayName.
	 */
	public DashboardDisplayFormDescription(EntityDTO dashboardType){
		this.title = null;
		this.sectionList = new ArrayList<>();

		if(CommonUtils.isEmpty(dashboardType))
			throw new ServerException("DashboardType is NULL");

		if(!CommonUtils.isSame(dashboardType.getEntityTypeId(), EntityNameConstants.DASHBOARDTYPE))
			throw new ServerException("object " + dashboardType + " is not an DashboardType");
		
		this.title = dashboardType.getAsString("displayName");
		
		// Only relations with isActive=1 count. The ids found here filter the Display query below.
		List<Integer> relatedDisplayIds = QueryUtils.select("displayId").from("DashboardDisplayRelation").where("dashboardId=" + dashboardType.getKeyValue() + " and isActive=1").getIntegerList();

        List<String> viewNames = QueryUtils.select("viewname")
                .from("Display")
                .where(SQLUtils.in("displaySettingsId",relatedDisplayIds,Integer.class))
                .getStringList();
		log.info("viewNames: " + viewNames + ", ");

        // Every view name goes into the single base section.
        for(String fieldName : viewNames)
        	addField(BASE_SECTION_NAME, fieldName, 1);
	}

	/**
	 * Ignores any group on the field and always uses the base section.
	 */
	@Override
	public void addField(EntityDTO eField) {
		addField(BASE_SECTION_NAME, eField);
	}

	@Override
	public void refreshFields(Integer id) {
	}
}
