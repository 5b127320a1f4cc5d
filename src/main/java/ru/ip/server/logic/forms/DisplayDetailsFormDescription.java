/*
 * Builds the form for a Display record. If the record holds a saved baseformdefinition, that JSON
 * is used as is. Otherwise the form is built from the active, visible ENTITYFIELD rows of the
 * display's entity type, sorted by name. displayId and entityTypeId stay out of the JSON output.
 * refreshFields, with or without an id, resyncs the fields against the current entityTypeId.
 */
package ru.ip.server.logic.forms;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.FormUtils;
import ru.ip.server.utils.QueryUtils;

@JsonIgnoreProperties({"displayId", "entityTypeId"})
@Produces(MediaType.APPLICATION_JSON)
public class DisplayDetailsFormDescription extends SectionFormDescription {

	private static Log log = Log.getLogger(DisplayDetailsFormDescription.class.getName());
	// Kept out of serialized JSON by the class annotation.
	private Integer displayId;
	private Integer entityTypeId;

	public DisplayDetailsFormDescription(){
	}

	public DisplayDetailsFormDescription(String jsonString) {
		super(jsonString);
	}

	public DisplayDetailsFormDescription(EntityDTO displaySettings) {
		if (displaySettings == null)
			throw new IllegalArgumentException("displaySettings is NULL");

		if (!"Display".equalsIgnoreCase(displaySettings.getTableName()))
			throw new IllegalArgumentException("object Display is not an entityType");

		this.displayId = displaySettings.getKeyValue();
		this.entityTypeId = displaySettings.getAsInteger("entityTypeId");
		// A saved definition takes precedence: title and fields come from it, and no field query
		// is run.
		if (!displaySettings.isFieldEmpty("baseformdefinition")) {
			initByJsonString(displaySettings.getAsString("baseformdefinition"));
		} else {
			// Uses displayName when displayNameTemplate is empty.
			this.title = CommonUtils.emptySub(displaySettings.getAsString("displayNameTemplate"), displaySettings.getAsString("displayName"));

			List<EntityDTO> fieldList = QueryUtils.select().from(EntityNameConstants.ENTITYFIELD).where(getFieldsQuery()).getRecordList();
			fieldList = FormUtils.sortFieldListByFieldName(fieldList);

			for (EntityDTO eField : fieldList)
				if (eField.isActive() && eField.getAsBooleanNullSub("isVisible", false)) {
					addField(eField);
				}
		}
	}

	public Integer getDisplayId() {
		return displayId;
	}

	public Integer getEntityTypeId() {
		return entityTypeId;
	}

	// Filter shared by the constructor and refreshFields; it depends on the current entityTypeId.
	private String getFieldsQuery() {
		return "entityTypeId=" + entityTypeId;
	}

	@Override
	public void addField(EntityDTO eField) {
		addField(
				eField.getAsString("defaultGroup"),
				eField);
	}

	// Overwrites the stored entityTypeId, so this resync and later getEntityTypeId calls use the
	// new id.
	@Override
	public void refreshFields(Integer entityTypeId) {
		this.entityTypeId = entityTypeId;
		refreshFields();
	}

	// Removes fields that are inactive or whose isVisible is false or null. It adds active,
	// visible fields not yet in any section, under their defaultGroup.
	public void refreshFields() {
		List<EntityDTO> entityFieldList = QueryUtils.select().from(EntityNameConstants.ENTITYFIELD).where(getFieldsQuery()).getRecordList();
		removeBrokenFields(entityFieldList);
		for (EntityDTO entityField : entityFieldList) {

			Boolean isVisible = entityField.getAsBooleanNullSub("isVisible", false);
			String sectionName = getSectionName(entityField.getAsString("fieldName"));

			if (!entityField.isActive() || !isVisible) {
				removeField(entityField);
			} else {
				if (sectionName == null) {
					addField(entityField);
				}
			}
		}
	}

}
