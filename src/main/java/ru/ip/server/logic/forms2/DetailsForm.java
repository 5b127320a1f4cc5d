/*
 * Holds an entity's details layout as a list of FormSection objects. The list is parsed from JSON
 * or written back with Jackson, or built from the ENTITYFIELD rows of an entity type. Each field
 * goes to the section named by its defaultGroup; that section is created on first use and appended
 * with its index as its order. resetFields and safeAddField only place fields that are active and
 * visible. refreshFields only removes field widgets, leaving display and other widget types in
 * place.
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

import ru.ip.server.EntityNameConstants;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.QueryUtils;

public class DetailsForm implements DisplayFormInterface {
    private static final Log log = Log.getLogger(DetailsForm.class);

    /**
     * Field initializers run before the Integer constructor calls resetFields, so the sync starts
     * from an empty list rather than null.
     */
    List<FormSection> sections = new ArrayList<FormSection>();

    public DetailsForm(String formJSON) {
        if(!CommonUtils.isEmpty(formJSON)) {
            try {
                ObjectMapper mapper = new ObjectMapper();
                sections = mapper.readValue(
                        formJSON,
                        TypeFactory.defaultInstance().constructCollectionType(List.class, FormSection.class)
                );
            } catch(Exception e) {
                // The raw JSON is included in the message so the failing definition can be
                // inspected.
                throw new ServerException("Failed to parse json:\n" + formJSON, e);
            }
        } else {
            sections = new ArrayList<FormSection>();
        }
    }

    public DetailsForm(Integer entityTypeId) {
        resetFields(entityTypeId);
    }

    public List<FormSection> getSections() {
        return sections;
    }

    public void setSections(List<FormSection> sections) {
        this.sections = sections;
    }

    /**
     * Adds only when the field is active, isVisible is true (read with false as the substitute),
     * and no section already has a widget of that name.
     */
    public void safeAddField(EntityDTO eField) {
        if (eField.isActive() &&
                eField.getAsBooleanNullSub("isVisible", false) &&
                !hasField(eField.getAsString("fieldName"))
        ) {
            addField(eField);
        }
    }

    @Override
    public void addField(EntityDTO eField) {
        // Section lookup ignores case, so groups "Overview" and "overview" share one section; a
        // null defaultGroup matches only a section whose name is null.
        String sectionName = eField.getAsString("defaultGroup");
        FormSection section = findFormSection(sectionName);
        if (section == null) {
            section = addFormSection(sectionName);
        }
        // FormSection.addWidget skips a name already in this section only; checking other sections
        // is left to the caller, as safeAddField and resetFields do with hasField.
        section.addWidget(eField);
    }

    @Override
    public void removeField(String fieldName) {
        for(FormSection section : sections) {
            section.removeWidget(fieldName);
        }
    }

    @Override
    public Boolean hasField(String fieldName) {
        for(FormSection fs : sections) {
            if(fs.hasWidget(fieldName)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toJson() {
        try {
            ObjectMapper mapper = new ObjectMapper();
            return mapper.writeValueAsString(sections);
        } catch (Exception e) {
            throw new ServerException("Failed to generate json", e);
        }
    }

    private Set<String> extractFieldNames() {
        // Only FIELD widgets are collected, and the set collapses names repeated across sections.
        return sections.stream()
                .flatMap((s) -> s.getWidgets().stream()
                        .filter((wgt) -> FormWidgetType.FIELD.equals(wgt.getType()))
                        .map(FormWidget::getName)
                ).collect(Collectors.toSet());
    }

    private FormSection findFormSection(String sectionName) {
        for (FormSection formSection : sections) {
            // A null section name equals only a null search name, which avoids calling
            // equalsIgnoreCase on null.
            if (formSection.getName() == null ? sectionName == null : formSection.getName().equalsIgnoreCase(sectionName)) {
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
        log.info("addFormSection " + sectionName);
        // The new section's order is its index at creation; for example, with two sections present
        // it gets order 2.
        section = new FormSection(sectionName, sections.size());
        sections.add(section);
        return section;
    }

    @Override
    public String toString() {
        return "DetailsForm [" + "\n" +
                "sections=" + "\n" +
                "	" + CommonUtils.join(sections, "\n	") + "\n" +
                ']';
    }

    @Override
    public void refreshFields(Integer entityTypeId) {
        // Collectors.toMap throws IllegalStateException if two rows of this entity type share a
        // fieldName.
        Map<String, EntityDTO> fieldNameToEntityMap = QueryUtils.select()
                .from(EntityNameConstants.ENTITYFIELD)
                .where("entityTypeId=" + entityTypeId)
                .getRecordList()
                .stream()
                .collect(Collectors.toMap(field -> field.getAsString("fieldName"), Function.identity()));

        // Removes a field widget when its name has no row, or the row is inactive or not visible;
        // nothing is added here.
        extractFieldNames()
                .forEach(fieldName -> {
                    if (!fieldNameToEntityMap.containsKey(fieldName)) {
                        removeField(fieldName);
                    } else {
                        EntityDTO eField = fieldNameToEntityMap.get(fieldName);
                        if (!eField.isActive() || !eField.getAsBooleanNullSub("isVisible", false)) {
                            removeField(fieldName);
                        }
                    }
                });
    }

    @Override
    public void resetFields(Integer entityTypeId) {
        List<EntityDTO> eFields = QueryUtils.select()
            .from(EntityNameConstants.ENTITYFIELD)
            .where("entityTypeId=" + entityTypeId)
            .getRecordList();

        for (EntityDTO eField : eFields) {
            String fieldName = eField.getAsString("fieldName");
            // Any field that is inactive or hidden is removed, so a field made invisible
            // disappears on the next reset, while rows missing entirely leave their widgets in
            // place.
            if (eField.isActive() && eField.getAsBooleanNullSub("isVisible", false)) {
                if (!hasField(fieldName)) {
                    addField(eField);
                }
            } else {
                removeField(fieldName);
            }
        }
    }
}
