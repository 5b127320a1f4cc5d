/*
 * Builds a search form with a single section, named by SEARCH_SECTION_NAME, that holds the
 * searchable fields of one entity type, and keeps it in step with the entity-field table through
 * refreshFields. Sections, JSON parsing and field lookup come from SectionFormDescription.
 */
package ru.ip.server.logic.forms;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.Produces;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.FormUtils;
import ru.ip.server.utils.QueryUtils;

@Produces("application/json")
public class SearchFormDescription extends SectionFormDescription {
	private static Log log = Log.getLogger(SearchFormDescription.class.getName());
    public static final String SEARCH_SECTION_NAME = "Условия поиска";
    public static final String BASE_CONDITION_SEARCH = "isVirtual=0";
	
	
	public SearchFormDescription() {

	}
	
	public SearchFormDescription(String jsonString) {
		super(jsonString);
	}

	/**
	 * Rejects a null argument, or a DTO whose getEntityTypeId() is not 1, with
	 * IllegalArgumentException rather than the ServerException used by the list form. Fields come
	 * back sorted by name, and a flag that is missing counts as false.
	 */
	public SearchFormDescription(EntityDTO entityType) {
		this.title = null;
		this.sectionList = new ArrayList<>();
		if (entityType == null) {
			throw new IllegalArgumentException("entityType is NULL");
		} else {
			if (entityType.getEntityTypeId().intValue() != 1)
				throw new IllegalArgumentException("object " + entityType + " is not an entityType");
		}
		this.title = entityType.getAsString("displayName");
		List<EntityDTO> entityFieldList = QueryUtils.select().from(EntityNameConstants.ENTITYFIELD).where("entityTypeId=" + entityType.getAsString("entityTypeId")
						+ " and " + BASE_CONDITION_SEARCH).getRecordList();
		entityFieldList = FormUtils.sortFieldListByFieldName(entityFieldList);
		for (EntityDTO eField : entityFieldList) {
			Boolean isSearchable = CommonUtils.nullSub(eField.getAsBoolean("isSearchable"), false);
			Boolean isActive = CommonUtils.nullSub(eField.getAsBoolean("isActive"), false);
			Boolean isVisible = CommonUtils.nullSub(eField.getAsBoolean("isVisible"), false);
			if (isActive && isVisible && isSearchable)
				addField(SEARCH_SECTION_NAME, eField);
		}
	}
	
	@Override
	public void addField(EntityDTO eField) {
		addField(SEARCH_SECTION_NAME, eField);
	}

	/**
	 * Fields gone from the non-virtual query are removed first. Of the rest, those that are
	 * active, visible and searchable are added if absent, and any that fails a flag is removed, so
	 * clearing isSearchable takes a field off the form.
	 */
	@Override
	public void refreshFields(Integer id) {
		List<EntityDTO> entityFieldList = QueryUtils.select().from(EntityNameConstants.ENTITYFIELD).where("entityTypeId=" + id
						+ " and " + BASE_CONDITION_SEARCH).getRecordList();
		removeBrokenFields(entityFieldList);
		for (EntityDTO entityField : entityFieldList) {
			String fieldName = entityField.getAsString("fieldName");
			Boolean isSearchable = CommonUtils.nullSub(entityField.getAsBoolean("isSearchable"), false);
			Boolean isActive = CommonUtils.nullSub(entityField.getAsBoolean("isActive"), false);
			Boolean isVisible = CommonUtils.nullSub(entityField.getAsBoolean("isVisible"), false);
			if (isActive && isVisible && isSearchable) {
				if (!hasField(fieldName)) {
					addField(entityField);
				}
			} else {
				removeField(entityField);
			}
		}
	}

}
