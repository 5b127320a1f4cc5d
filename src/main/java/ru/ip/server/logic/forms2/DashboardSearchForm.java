/*
 * Builds a dashboard's search form either from its stored JSON definition or from the
 * DASHBOARDFIELD rows linked to the dashboard. Section and widget handling are inherited from
 * SearchForm. resetFields adds active fields missing from the form and removes inactive ones.
 * refreshFields also removes field widgets whose row no longer exists, then adds active fields
 * that are missing.
 */
package ru.ip.server.logic.forms2;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import ru.ip.server.entity.EntityDTO;
import ru.ip.server.utils.QueryUtils;

public class DashboardSearchForm extends SearchForm {

    public DashboardSearchForm(String formJSON) {
        super(formJSON);
    }

    public DashboardSearchForm(EntityDTO dashboard) {
        // A non-empty stored searchFormDefinition takes precedence; the DASHBOARDFIELD table is
        // read only when none is stored.
        if(!dashboard.isFieldEmpty("searchFormDefinition")) {
            setContents(
                    dashboard.getAsString("searchFormDefinition")
            );
        } else {
            resetFields(dashboard.getId());
        }
    }

    @Override
    public String toString() {
        return "DashboardSearchForm{" +
                "sections=" + sections +
                '}';
    }

    @Override
    public void resetFields(Integer dashBoardId) {
        List<EntityDTO> eFieldList = QueryUtils.select()
                .from("DASHBOARDFIELD")
                .where("dashboardTypeId = " + dashBoardId)
                .getRecordList();

        for (EntityDTO eField : eFieldList) {
            String fieldName = eField.getAsString("fieldName");
            if (eField.isActive()) {
                if (!hasField(fieldName)) {
                    addField(eField);
                }
            } else {
                removeField(fieldName);
            }
        }
    }

    @Override
    public void refreshFields(Integer dashBoardId) {
        // Collectors.toMap throws IllegalStateException if two rows for this dashboard share a
        // fieldName.
        Map<String, EntityDTO> fieldNameToEntityMap =
                QueryUtils.select()
                .from("DASHBOARDFIELD")
                .where("dashboardTypeId = " + dashBoardId)
                .getRecordList()
                .stream()
                .collect(Collectors.toMap(field -> field.getAsString("fieldName"), Function.identity()));

        // First pass drops widgets whose name has no row for this dashboard or whose row is
        // inactive.
        extractFieldNames()
                .forEach(fieldName -> {
                    if (!fieldNameToEntityMap.containsKey(fieldName)) {
                        removeField(fieldName);
                    } else {
                        EntityDTO eField = fieldNameToEntityMap.get(fieldName);
                        if (!eField.isActive()) {
                            removeField(fieldName);
                        }
                    }
                });

        // Second pass adds active fields not yet present; toMap gives no ordering guarantee, so
        // new widgets may not follow the query's row order.
        fieldNameToEntityMap.forEach((name, entity) -> {
            if (entity.isActive() && !hasField(name)) {
                 addField(entity);
            }
        });
    }
}
