/*
 * Flattens a dashboard description into metadata ready to serialize: scalar properties, the
 * displays placed on the dashboard and its parameter fields. Each display relation is turned into
 * a map by toMapV2 and given the view type of the display it references, looked up through
 * CacheManager. Each dashboard field becomes a property map from RecordMetadata, keyed by field
 * name. Everything is computed once in the constructor, and the getters return the same maps that
 * were filled there.
 */
package ru.ip.server.rest.v2.meta;

import java.util.HashMap;
import java.util.Map;

import ru.ip.server.cache.CacheManager;
import ru.ip.server.presentation.DashboardDisplayRelation;
import ru.ip.server.report.DashboardDescription;
import ru.ip.server.report.DashboardField;
import ru.ip.server.utils.CastUtils;

public class DashboardMetadata implements IMetadata {

    private final Integer dashboardId;

    private final String displayName;

    private final String dashboardName;

    private final String shortName;

    private final String baseFormDefinition;

    private final String searchFormDefinition;

    private final String linkToObject;

    private final String displayNameTemplate;

    /**
     * Uses the same keys as the description's relation map; each value is the relation's v2 map
     * plus a "displayType" entry.
     */
    private final Map<String, Map<String, Object>> dashboardDisplays = new HashMap<>();

    /**
     * Keyed by field name, so a later field with the same name replaces an earlier one.
     */
    private final Map<String, Map<String, Object>> dashboardParamFields = new HashMap<>();

    public DashboardMetadata(DashboardDescription dashboardDescription) {

        this.dashboardId = dashboardDescription.getDashboardTypeId();
        this.displayName = dashboardDescription.getDisplayName();
        this.dashboardName = dashboardDescription.getDashboardName();
        this.shortName = dashboardDescription.getShortName();
        this.baseFormDefinition = dashboardDescription.getBaseFormDefinitionTmp();
        this.searchFormDefinition = dashboardDescription.getSearchFormDefinition();
        this.linkToObject = dashboardDescription.getLinkToObject();
        this.displayNameTemplate = dashboardDescription.getDisplayNameTemplate();

        for (Map.Entry<String, DashboardDisplayRelation> displayRelationEntry : dashboardDescription.getDisplayRelationMap().entrySet()) {
            Map<String, Object> values = displayRelationEntry.getValue().toMapV2();
            // The relation's map must carry the referenced display id under "displayId"; that id
            // selects the display whose view type is recorded.
            Integer displaySettingsId = CastUtils.getIntegerValue(values.get("displayId"));
            values.put("displayType", CacheManager.getInstance().getDisplayDescription(displaySettingsId).getViewType());
            dashboardDisplays.put(displayRelationEntry.getKey(), values);
        }

        // Values are iterated in the order the description's field map yields them.
        for (DashboardField dField : dashboardDescription.getFieldMap().values()) {
            dashboardParamFields.put(dField.getFieldName(), RecordMetadata.getDashboardFieldProperties(dField));
        }

    }

    public Integer getDashboardId() {
        return dashboardId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getDashboardName() {
        return dashboardName;
    }

    public String getShortName() {
        return shortName;
    }

    public String getBaseFormDefinition() {
        return baseFormDefinition;
    }

    public String getSearchFormDefinition() {
        return searchFormDefinition;
    }

    public String getLinkToObject() {
        return linkToObject;
    }

    public Map<String, Map<String, Object>> getDashboardDisplays() {
        return dashboardDisplays;
    }

    public Map<String, Map<String, Object>> getDashboardParamFields() {
        return dashboardParamFields;
    }

    public String getDisplayNameTemplate() {
        return displayNameTemplate;
    }
}
