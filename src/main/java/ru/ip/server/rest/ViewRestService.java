/*
 * Static helpers choosing which display view to open for an entity and turning filter or search
 * maps into query conditions. getDisplayViewName runs the entity's details or list script in the
 * JavaInterpreter and reads its viewName result; null means no computed name. The two query
 * helpers fall back to the always-true condition "1=1" when there is nothing to filter.
 */
package ru.ip.server.rest;

import java.util.Map;

import org.apache.commons.collections4.MapUtils;

import ru.ip.server.ServerDTO;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.datasource.SourceType;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.javainterpreter.JavaInterpreter;
import ru.ip.server.presentation.DisplayDescription;
import ru.ip.server.presentation.DisplayDescriptionHelper;
import ru.ip.server.presentation.ViewType;
import ru.ip.server.presentation.ViewUsageType;
import ru.ip.server.rest.filters.JsonFilterBuilder;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.ContextUtils;

/**
 * Not meant to be instantiated; all members are static.
 */
public class ViewRestService {

    private ViewRestService() {
    }

    public static String getDisplayViewName(DisplayDescription currentDisplayDescription, EntityDescription eDescription,
                                            ViewType viewType, EntityDTO entityDTO) {


        // The environment flag "direct" switches computed view names off entirely.
        if (ContextUtils.getBooleanEnvVar("direct", false)) {
            return null;
        }

        // A record counts as new only for table-backed entities whose id is still null.
        boolean isNewRecord = SourceType.TABLE.equals(eDescription.getSourceType()) && (entityDTO.getId() == null);
        boolean isUserUsageType = ViewUsageType.USER.equals(currentDisplayDescription.getViewUsageType());

        if (ViewType.isSingleRecordType(viewType)) {
            if (eDescription.getDetailsDisplayCalculation() == null) {
                return null;
            }

            // An existing record already shown in a user view of the same kind keeps that view, so
            // null is returned without running the script.
            if (!isNewRecord && isUserUsageType && ViewType.isSingleRecordType(currentDisplayDescription.getViewType())) {
                // an existing record already shown in a user view of the same kind keeps that view
                return null;
            }

            // The details script sees the record's fields plus viewType, and its result is read
            // from the variable viewName.
            ServerDTO serverDTO = new ServerDTO(entityDTO);
            serverDTO.set("viewType", viewType.getName());
            Object viewName =
                    JavaInterpreter.evalBase(eDescription.getDetailsDisplayCalculation(), serverDTO, "viewName");
            return CastUtils.getStringValue(viewName);
        }
        else if (ViewType.isListType(viewType)) {
            if (eDescription.getListDisplayCalculation() == null) {
                return null;
            }
            if (!isNewRecord && isUserUsageType && ViewType.isListType(currentDisplayDescription.getViewType())) {
                // an existing record already shown in a user view of the same kind keeps that view
                return null;
            }

            // The list script gets no record data, only the requested viewType.
            ServerDTO serverDTO = new ServerDTO();
            serverDTO.set("viewType", viewType.getName());
            Object viewName =
                    JavaInterpreter.evalBase(eDescription.getListDisplayCalculation(), serverDTO, "viewName");
            return CastUtils.getStringValue(viewName);
        }
        else {
            return null;
        }
    }

    public static String getQueryByFilterMap(EntityDescription eDescription, Map<String, Object> filterFieldMap) {
        if (filterFieldMap == null || MapUtils.isEmpty(filterFieldMap)) {
            // The always-true condition lets callers append it to a WHERE clause without a special
            // case for no filter.
            return "1=1";
        }
        return JsonFilterBuilder.getFilter(eDescription, filterFieldMap).toQueryPart();
    }

    public static String getQueryBySearchMap(DisplayDescription dDescription, Map<String, Object> queryFieldMap) {
        if (queryFieldMap == null || MapUtils.isEmpty(queryFieldMap)) {
            return "1=1";
        }
        // Search maps go through the display description, unlike filter maps, which use the entity
        // description.
        return DisplayDescriptionHelper.getFilterQuery(dDescription, queryFieldMap);
    }
}
