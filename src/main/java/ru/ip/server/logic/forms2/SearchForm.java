/*
 * Keeps a search form as a list of FormSection objects, stored as a JSON array through Jackson.
 * Fields are kept in step with a display's DisplaySearchField records: resetFields adds active,
 * visible fields that have no widget and removes inactive or hidden ones, and refreshFields also
 * drops widgets whose record no longer exists. New fields go into the section named by
 * LocalizationUtils.getSearchFormSectionName(), which is appended when no section has that name
 * ignoring case. A form with no sections serializes to an empty string, which setContents reads
 * back as an empty list.
 */
package ru.ip.server.logic.forms2;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.TypeFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;
import ru.ip.server.localization.LocalizationUtils;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.QueryUtils;

public class SearchForm implements DisplayFormInterface {

	private static final Log log = Log.getLogger(SearchForm.class);
	
	/**
	 * Starts as an empty list, so a form made with the protected constructor can take fields at
	 * once.
	 */
	List<FormSection> sections = new ArrayList<FormSection>();
	
	
	public SearchForm(String formJSON) {
		setContents(formJSON);
	}

	protected SearchForm() {
	}

	public SearchForm(EntityDTO display) {
		// A stored searchFormDefinitionTmp takes precedence; only without it is the form built
		// from the display's search field records.
		if (!display.isFieldEmpty("searchFormDefinitionTmp")) {
			setContents(display.getAsString("searchFormDefinitionTmp"));
		} else {
			resetFields(display.getId());
		}
	}

	@SuppressWarnings("unchecked")
	protected void setContents(String formJson) {
		// On a parse failure the error is only logged and sections keeps its earlier value; a null
		// or empty string resets it to an empty list.
		if (!CommonUtils.isEmpty(formJson)) {

			try {
				ObjectMapper mapper = new ObjectMapper();
				sections = mapper.readValue(formJson,
						TypeFactory.defaultInstance().constructCollectionType(List.class,
							FormSection.class));
			} catch (Exception e) {
				log.error("Failed to parse SearchForm definition: \n" + formJson + "\n");
			}

		} else {
			sections = new ArrayList<FormSection>();
		}
	}

	private void setContents(Integer displayId) {
		
	}

	public List<FormSection> getSections() {
		return sections;
	}

	public void setSections(List<FormSection> sections) {
		this.sections = sections;
	}

	@Override
	public void addField(EntityDTO eField) {
		FormSection section = findFormSection(LocalizationUtils.getSearchFormSectionName());
		if (section == null) {
			section = addFormSection(LocalizationUtils.getSearchFormSectionName());
		}

		section.addWidget(eField);
	}

	@Override
	public void removeField(String fieldName) {
		// Every section is asked to remove the name, so a field placed in more than one section
		// goes from all of them.
		for (FormSection section : sections) {
			section.removeWidget(fieldName);
		}
	}

	@Override
	public Boolean hasField(String fieldName) {
		for (FormSection fs : sections) {
			if (fs.hasWidget(fieldName)) {
				return true;
			}
		}
		
		return false;
	}

	@Override
	public String toJson() {
		try {
			// An empty form gives "" rather than "[]", and setContents turns "" back into an empty
			// list.
			if (sections.isEmpty()) {
				return "";
			}
			
			ObjectMapper mapper = new ObjectMapper();
			return mapper.writeValueAsString(sections);
		} catch (Exception e) {
			throw new ServerException("Faield to generate jsoin", e);
		}
	}

	private FormSection findFormSection(String sectionName) {
		for (FormSection formSection : sections) {
			// Returns the first section whose name matches ignoring case.
			if (formSection.getName().equalsIgnoreCase(sectionName)) {
				return formSection;
			}
		}
		return null;
	}

	private FormSection addFormSection(String sectionName) {
		FormSection section = findFormSection(sectionName);
		if (section != null) {
			return section;
		}
		// Passes the current section count, so the third section is created with 2.
		section = new FormSection(sectionName, sections.size());
		sections.add(section);
		return section;
	}

	@Override
	public String toString() {
		return "SearchForm [\nsections=\n\t" + CommonUtils.join(sections, "\n\t") + "\n]";
	}

	@Override
	public void resetFields(Integer displayId) {
		// Records with no matching widget are handled, but widgets with no record are left alone;
		// refreshFields removes those.
		List<EntityDTO> eFieldList = QueryUtils.select().from("DisplaySearchField")
				.where("displaySettingsId=" + displayId).getRecordList();
		
		for (EntityDTO eField : eFieldList) {
			String fieldName = eField.getAsString("fieldName");
			if (eField.isActive() && eField.getAsBooleanNullSub("isVisible", false)) {
				if (!hasField(fieldName)) {
					addField(eField);
				}
			} else {
				removeField(fieldName);
			}
		}
	}

	protected Set<String> extractFieldNames() {
		// Widget names from all sections in one set, so a name used in several sections appears
		// once.
		return sections.stream()
						.flatMap(section -> section.getWidgets().stream()
												.map(FormWidget::getName))
						.collect(Collectors.toSet());
	}

	@Override
	public void refreshFields(Integer displayId) {
		/*
		 * fieldName -> Entity
		 * */
		Map<String, EntityDTO> fieldNameToEntityMap = QueryUtils
										.select()
											.from("DisplaySearchField")
											.where("displaySettingsId=" + displayId)
										.getRecordList().stream()
										.collect(Collectors.toMap(field -> field.getAsString("fieldName"),
																Function.identity()));
		// The names are collected into a separate set first, so removeField can change the
		// sections' widgets while this loop runs.
		extractFieldNames()
			.forEach(fieldName -> {
				// remove fields that are missing, inactive or hidden
				if (!fieldNameToEntityMap.containsKey(fieldName)) {
					removeField(fieldName);
				} else {
					EntityDTO eField = fieldNameToEntityMap.get(fieldName);
					if (!(eField.isActive() && eField.getAsBooleanNullSub("isVisible", false))) {
						removeField(fieldName);
					}
				}
			});
		
		// Widgets are added in this map's iteration order, which Collectors.toMap leaves
		// unspecified.
		fieldNameToEntityMap.forEach((name, entity) -> {
			if (entity.isActive() && entity.getAsBooleanNullSub("isVisible", false)
					&& !hasField(name)) {
				addField(entity);
			}
		});
	}
}
