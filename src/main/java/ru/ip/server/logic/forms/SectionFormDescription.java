/*
 * Base for forms made of named sections, each a FormSection holding fields; title, subtitle and
 * sectionList are the JSON-serialized state. Section lookups match names case-insensitively, and
 * addField creates a missing section on demand, numbering it after the existing ones. Field-level
 * operations such as removal, renaming, lookup, broken-field pruning and lowercasing are delegated
 * to every section or only to the sections whose name matches.
 */
package ru.ip.server.logic.forms;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.Produces;

import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.CommonUtils;

@Produces("application/json")
public abstract class SectionFormDescription implements FormDescriptionInterface {
    private static final String ADD_NEW_SECTION_MESSAGE = "Section %s not found. Adding new section.";
	private static final Log log = Log.getLogger(SectionFormDescription.class.getName());
	
	@JsonProperty("title")
	protected String title;
	@JsonProperty("subtitle")
	protected String subtitle;
	@JsonProperty("sectionList")
	protected List<FormSection> sectionList = new ArrayList<>();

	public SectionFormDescription() {
	}
	
	public SectionFormDescription(String jsonString) {
		initByJsonString(jsonString);
	}
	
	/**
	 * The text is parsed as DetailsFormDescription whatever the runtime subclass, and its three
	 * properties are copied onto this instance. A null sectionList becomes an empty list so later
	 * loops need no null check, and any failure is rethrown as ServerException.
	 */
	public void initByJsonString(String jsonString) {
		try {
			ObjectMapper mapper = new ObjectMapper();
			SectionFormDescription dfd = mapper.readValue(jsonString, DetailsFormDescription.class);
			title = dfd.getTitle();
			subtitle = dfd.getSubtitle();
			sectionList = dfd.getSectionList();
			if (sectionList == null) {
				sectionList = new ArrayList<>();
			}
		} catch (Exception e) {
			throw new ServerException("Failed to parse json", e);
		}
	}

	/**
	 * Every section whose name matches receives the field, so duplicate section names each get a
	 * copy. When none matches, a new section is appended with position size + 1, e.g. 3 when two
	 * sections are present.
	 */
	public void addField(String sectionName, EntityDTO eField) {
		boolean sectionFound = false;
		if (sectionList == null) {
			sectionList = new ArrayList<>();
		}
		for (FormSection section : sectionList) {
			if (section != null && CommonUtils.equalsIgnoreCase(section.getSectionName(), sectionName)) {
				sectionFound = true;
				section.addField(eField);
			}
		}
		if (!sectionFound) {
			log.info(String.format(ADD_NEW_SECTION_MESSAGE, sectionName));
			FormSection section = new FormSection(sectionName, sectionList.size() + 1);
			section.addField(eField);
			sectionList.add(section);
		}
	}

	/**
	 * Same search-or-create rule as the EntityDTO variant, but the section is given a bare name
	 * and width instead of a DTO.
	 */
	public void addField(String sectionName, String fieldName, Integer fieldWidth) {
		boolean sectionFound = false;
		if (sectionList == null) {
			sectionList = new ArrayList<>();
		}
		for (FormSection section : sectionList) {
			if (section != null && CommonUtils.equalsIgnoreCase(section.getSectionName(), sectionName)) {
				sectionFound = true;
				section.addField(fieldName, fieldWidth);
			}
		}
		if (!sectionFound) {
			log.info(String.format(ADD_NEW_SECTION_MESSAGE, sectionName));
			FormSection section = new FormSection(sectionName, sectionList.size() + 1);
			section.addField(fieldName, fieldWidth);
			sectionList.add(section);
		}
	}

	@Override
	public void removeField(EntityDTO eField) {
		if (sectionList == null)
			return;
		for (FormSection section : sectionList) {
			section.removeField(eField);
		}
	}

	public void removeFieldFromSection(String fieldName, String sectionName) {
		if (sectionName == null)
			return;
		if (sectionList == null)
			return;
		for (FormSection section : sectionList) {
			if (CommonUtils.equalsIgnoreCase(section.getSectionName(), sectionName))
				section.removeField(fieldName);
		}
	}

	/**
	 * Applies the rename in every section; replaceFieldInSection limits it to sections matching
	 * sectionName, and a null sectionName there does nothing.
	 */
	public void replaceField(String fromFieldName, String toFieldName) {
		if (sectionList == null)
			return;
		for (FormSection section : sectionList) {
			section.replaceField(fromFieldName, toFieldName);
		}
	}

	public void replaceFieldInSection(String sectionName, String fromFieldName, String toFieldName) {
		if (sectionName == null)
			return;
		if (sectionList == null)
			return;
		for (FormSection section : sectionList) {
			if (CommonUtils.equalsIgnoreCase(section.getSectionName(), sectionName))
				section.replaceField(fromFieldName, toFieldName);
		}
	}

	/**
	 * True as soon as any section holds the field; a null or empty list answers false.
	 */
	@Override
	public Boolean hasField(String fieldName) {
		if (sectionList == null || sectionList.isEmpty())
			return false;
		for (FormSection section : sectionList) {
			if (section.hasField(fieldName)) {
				return true;
			}
		}
		return false;
	}

	public Boolean hasFieldOnSection(String fieldName, String sectionName) {
		if (sectionName == null)
			return false;
		if (sectionList == null)
			return false;
		for (FormSection section : sectionList) {
			if (CommonUtils.equalsIgnoreCase(section.getSectionName(), sectionName) && section.hasField(fieldName)) {
				return true;
			}
		}
		return false;
	}

	public String getTitle() {
		return title;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public List<FormSection> getSectionList() {
		return sectionList;
	}

	@Override
	public String toJson() {
		try {
			ObjectMapper mapper = new ObjectMapper();
			return mapper.writeValueAsString(this);
		} catch (JsonProcessingException e) {
			throw new ServerException("Faeild to generate json", e);

		}
	}

	@Override
	public String toString() {
		return "DetailsFormDescription [title=" + title + ", subtitle=" + subtitle + ", sectionList=" + sectionList + "]";
	}

	/**
	 * Returns the name of the first section, in list order, that holds the field, or null if none
	 * does.
	 */
	public String getSectionName(String fieldName) {
		if (sectionList == null)
			return null;
		for (FormSection section : sectionList) {
			if (section.hasField(fieldName))
				return section.getSectionName();
		}
		return null;
	}

	/**
	 * Names are collected once, and each non-null section prunes the fields absent from that list;
	 * with a null section list nothing is done.
	 */
	@Override
	public void removeBrokenFields(List<EntityDTO> normalFields) {
		List<String> normalFieldNames = new ArrayList<>();
		if (sectionList == null)
			return;
		for (EntityDTO eField : normalFields) {
			normalFieldNames.add(eField.getAsString("fieldName"));
		}
		for (FormSection section : sectionList) {
			if (section != null)
				section.removeBrokenFields(normalFieldNames);
		}
	}
	
	public void setTitle(String newTitle) {
		this.title = newTitle;
	}

	public void convertFieldNamesToLowerCase() {
		for (FormSection section : sectionList) {
			if (section != null) {
				section.convertFieldNamesToLowerCase();
			}
		}
	}		
}
