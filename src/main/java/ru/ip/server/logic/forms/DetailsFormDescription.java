/*
 * Builds a details form for an entity type from its ENTITYFIELD rows. Fields are sorted by name,
 * and each active, visible one is placed in the section named by its defaultGroup. While scanning,
 * it also picks a subtitle: among the candidate names, the one with the lowest priority number
 * wins. refreshFields re-reads the rows for a type id, removes inactive or hidden fields and adds
 * new ones.
 */
package ru.ip.server.logic.forms;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.FieldNameConstants;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.FormUtils;
import ru.ip.server.utils.QueryUtils;

@Produces(MediaType.APPLICATION_JSON)
public class DetailsFormDescription extends SectionFormDescription {

	private static Log log = Log.getLogger(DetailsFormDescription.class.getName());

	/**
	 * Always-true condition appended to the field queries.
	 */
	public final static String BASE_CONDITION_DETAILS = "1=1"; 
	
	public DetailsFormDescription(){
	}
	
	public DetailsFormDescription(String jsonString) {
		super(jsonString);
	}

	public DetailsFormDescription(EntityDTO entityType){
		this.title = null;
		this.subtitle = null;
		this.sectionList = new ArrayList<>();

		if(entityType == null)
			throw new IllegalArgumentException("entityType is NULL");

		// The record must carry entity type id 1 to be accepted.
		if(entityType.getEntityTypeId().intValue()!= 1)
			throw new IllegalArgumentException("object " + entityType + " is not and entityType");

		// lower value means higher priority when picking the subtitle field
		Map<String,Integer> subTitleMap = new HashMap<>();
		subTitleMap.put(CommonUtils.toSystemCase(FieldNameConstants.DISPLAY_NAME),1);
		subTitleMap.put(CommonUtils.toSystemCase(FieldNameConstants.SHORT_NAME),4);
		subTitleMap.put(CommonUtils.toSystemCase("title"),3);
		subTitleMap.put(CommonUtils.toSystemCase("name"),5);
		// The table-specific name, such as tableName plus "name", ranks second after displayName.
		subTitleMap.put(CommonUtils.toSystemCase(entityType.getAsString("tableName")+"name"),2);

		this.title = entityType.getAsString("displayName");
		
		List<EntityDTO> entityFieldList = QueryUtils.select()
				.from(EntityNameConstants.ENTITYFIELD)
				.where("entityTypeId=" + entityType.getAsString("entityTypeId") + " and " + BASE_CONDITION_DETAILS)
				.getRecordList();
		entityFieldList = FormUtils.sortFieldListByFieldName(entityFieldList);

		for(EntityDTO eField : entityFieldList){
		
			String fieldName = CommonUtils.toSystemCase(eField.getAsString("fieldName"));

			Boolean isActive = CommonUtils.nullSub(eField.getAsBoolean("isActive"), false);			
			Boolean isVisible = CommonUtils.nullSub(eField.getAsBoolean("isVisible"), false);			

			if(isActive && isVisible){
				// Field names are compared after toSystemCase, matching the keys above. Example:
				// if "title" (3) is met first and "ordername" (2) later, 2 < 3, so "ordername"
				// becomes the subtitle.
				if(subTitleMap.containsKey(fieldName)){
					if(this.subtitle == null) this.subtitle = fieldName;
					else {
						Integer pr1 = subTitleMap.get(fieldName);
						Integer pr2 = subTitleMap.get(this.subtitle);
						
						if(pr1 < pr2) this.subtitle = fieldName;
					}
				}
		        // Subtitle candidates are added like any other field; choosing one does not keep
		        // it off the form.
		        addField(eField);
			}
		}
	}

	@Override
	public void addField(EntityDTO eField) {
		addField(
				eField.getAsString("defaultGroup"),
				eField);
	}

	/**
	 * getSectionName returning null means the field is not on the form yet, so only those are
	 * added. Fields already placed keep their section.
	 */
	@Override
	public void refreshFields(Integer entityTypeId) {
		List<EntityDTO> entityFieldList = QueryUtils.select().from(EntityNameConstants.ENTITYFIELD)
				.where("entityTypeId=" + entityTypeId + " and " + BASE_CONDITION_DETAILS).getRecordList();
		removeBrokenFields(entityFieldList);
		for (EntityDTO entityField : entityFieldList) {
			
			Boolean isVisible = entityField.getAsBooleanNullSub("isVisible", false);
			String sectionName = getSectionName(entityField.getAsString("fieldName"));

			if(!entityField.isActive() || !isVisible)
				removeField(entityField);
			else{
				if(sectionName == null) addField(entityField);
			}
		}
	}
}
