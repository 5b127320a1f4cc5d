/*
 * Holds a dashboard's layout as a list of FormSection objects. The list is parsed from JSON or
 * written back with Jackson, or built from the dashboard's display relations. Display widgets
 * always go into the first section. When the list is empty, that section is first created under
 * the Russian dashboard-view name. hasField and removeField scan every section with
 * case-insensitive name matching, and resetFields uses them to add active displays and drop
 * inactive ones.
 */
package ru.ip.server.logic.forms2;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.TypeFactory;

import java.util.ArrayList;
import java.util.List;

import ru.ip.server.cache.CacheManager;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;
import ru.ip.server.logging.Log;
import ru.ip.server.presentation.DisplayDescription;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.QueryUtils;

public class DashboardForm implements DisplayFormInterface {
    private static final Log log = Log.getLogger(DashboardForm.class);

    /**
     * Field initializers run before either constructor body, so resetFields in the Integer
     * constructor starts from an empty list rather than null.
     */
    List<FormSection> sections = new ArrayList<FormSection>();

    public DashboardForm(String formJSON) {
        if(!CommonUtils.isEmpty(formJSON)) {
            try {
                ObjectMapper mapper = new ObjectMapper();
                // Jackson reads a JSON array into a List of FormSection; any parse failure is
                // rethrown as ServerException with the cause attached.
                sections = mapper.readValue(
                        formJSON,
                        TypeFactory.defaultInstance().constructCollectionType(List.class, FormSection.class)
                );
            } catch(Exception e) {
                throw new ServerException("Field to parse json", e);
            }
        } else {
            // Input that CommonUtils.isEmpty treats as empty gives an empty layout instead of an
            // error.
            sections = new ArrayList<FormSection>();
        }
    }

    public DashboardForm(Integer dashboardTypeId) {
        resetFields(dashboardTypeId);
    }

    public List<FormSection> getSections() {
        return sections;
    }

    public void setSections(List<FormSection> sections) {
        this.sections = sections;
    }

    @Override
    public void addField(EntityDTO eField) {
        // Dashboards hold displays, not entity fields, so callers must use the DisplayDescription
        // overload below.
        throw new ServerException("DashboardForm: Unsupported method addField(EntityDTO eField)");
    }

    public void addField(DisplayDescription dDescription) {
        FormSection section;
        // Placement ignores section names: with two sections present, a new display still lands in
        // the section at index 0.
        if(!CommonUtils.isEmpty(sections)) {
            section = sections.get(0);
        } else {
            // addFormSection returns any section already bearing this name (case-insensitive)
            // before creating one, so repeated calls never duplicate it.
            section = addFormSection(FormConstants.DASHBOARD_VIEW_SECTION_NAME_RU);
        }
        section.addWidget(dDescription);
    }

    @Override
    public void removeField(String fieldName) {
        // Every section is visited, so a name present in several sections is removed from all of
        // them.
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

    private FormSection findFormSection(String sectionName) {
        for (FormSection formSection : sections) {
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
        log.info("addFormSection " + sectionName);
        // The new section's order is its index at creation; for example, a third section gets
        // order 2.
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

    /*
     * Syncs the display widgets of this form with the dashboard's display relations
     */
    @Override
    public void resetFields(Integer dashboardTypeId) {
        // Each linked display id is resolved through the CacheManager cache before being synced.
        List<Integer> displayIds = QueryUtils.select("displayId")
                .from("DashboardDisplayRelation")
                .where("dashboardId="+dashboardTypeId)
                .getIntegerList();
        for(Integer displayId:displayIds) {
            DisplayDescription dDescription = CacheManager.getInstance().getDisplayDescription(displayId);
            String viewName = dDescription.getViewName();
            // Active displays are added only when absent, inactive ones are removed by view name,
            // and widgets with no relation row are left untouched.
            if (dDescription.isActive()) {
                if (!hasField(viewName)) {
                    addField(dDescription);
                }
            } else {
                removeField(viewName);
            }
        }
    }

    /**
     * Dashboards have no entity fields to refresh, so this does nothing.
     */
    @Override
    public void refreshFields(Integer entityTypeId) {

    }
}
