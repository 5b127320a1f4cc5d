/*
 * Builds a one-section form of dashboard parameters from the DASHBOARDFIELD rows of a dashboard
 * type. The constructor adds the fieldName of each active row. refreshFields re-reads those rows
 * by type id and brings the existing form into line. All fields live in the base section.
 */
package ru.ip.server.logic.forms;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.QueryUtils;

@Produces(MediaType.APPLICATION_JSON)
public class DashboardParamFormDescription extends SectionFormDescription {

	private static Log log = Log.getLogger(DashboardParamFormDescription.class.getName());

	public final static String BASE_SECTION_NAME = "Параметры";
	
	public DashboardParamFormDescription(){
	}
	
	public DashboardParamFormDescription(String jsonString) {
		super(jsonString);
	}

	public DashboardParamFormDescription(EntityDTO dashboardType){
		this.title = null;
		this.sectionList = new ArrayList<>();

		if(dashboardType == null)
			throw new ServerException("dashboardType is NULL");

		// Recognises a dashboard type by case-insensitive table name rather than entity type id.
		if(!"DASHBOARDTYPE".equalsIgnoreCase(dashboardType.getTableName()))
			throw new ServerException("object " + dashboardType.getTag() + " is not an DashboardType");
		
		this.title = dashboardType.getAsString("displayName");

		List<EntityDTO> dashboardFieldList = QueryUtils.select()
				.from("DASHBOARDFIELD").where("DASHBOARDTYPEID=" + dashboardType.getAsString("DASHBOARDTYPEID")).getRecordList();

		for(EntityDTO dashboardField : dashboardFieldList){
		
			// A null isActive counts as inactive, so the field is skipped.
			Boolean isActive = CommonUtils.nullSub(dashboardField.getAsBoolean("isActive"), false);			
	        if(isActive)
	        	addField(BASE_SECTION_NAME, dashboardField.getAsString("fieldName"), 1);
		}
	}
	
	@Override
	public void addField(EntityDTO eField) {
		addField(BASE_SECTION_NAME, eField);
	}

	/**
	 * Passes the full row list to removeBrokenFields first. After that, inactive rows are removed
	 * and active rows missing from the form are appended. Fields already on the form keep their
	 * place.
	 */
	@Override
	public void refreshFields(Integer id) {
		List<EntityDTO> fieldDTOList = QueryUtils.select().from("DASHBOARDFIELD").where("DASHBOARDTYPEID=" + id).getRecordList();
		removeBrokenFields(fieldDTOList);
		for (EntityDTO fieldDTO : fieldDTOList) {
			
			String fieldName = fieldDTO.getAsString("fieldName");
			Boolean isActive = CommonUtils.nullSub(fieldDTO.getAsBoolean("isActive"), false);
			
			if(!isActive)
				removeField(fieldDTO);
			else{
				if(!hasField(fieldName)) addField(BASE_SECTION_NAME, fieldName, 1);
			}
		}
	}
}
