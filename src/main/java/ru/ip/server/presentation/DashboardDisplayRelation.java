/*
 * Builds one link between a dashboard and a display from an entity record, and renders it as maps
 * for clients. Construction reads the record's ids and short name, takes the view name from the
 * cached display description, then queries the active mapping entries for this relation and stores
 * each one by its dashboard field name. The two map methods differ only in key naming: toMap uses
 * the older keys and each entry's toMap, while toMapV2 uses camel-case keys and each entry's
 * toMapV2.
 */
package ru.ip.server.presentation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.ip.server.cache.CacheManager;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.QueryUtils;

public class DashboardDisplayRelation {

    private static final Log log = Log.getLogger( DashboardDisplayRelation.class.getName() );

    private Integer dashboardDisplayRelationId;
    private Integer dashboardId;
    private Integer displayId;
    private String viewName;
    private String shortName;
    /**
     * Keyed by the case-normalised dashboard field name; if two active entries share a name, the
     * one read later replaces the earlier.
     */
    private Map<String, DashboardDisplayRelationEntry> fieldMapping = new HashMap<>();



    public DashboardDisplayRelation(EntityDTO record)
    {
        setContents(record);
    }

    private void setContents(EntityDTO record)
    {
        // The relation id must be assigned before the entry query below, which binds it as the
        // parent id.
        dashboardDisplayRelationId = record.getKeyValue();
        dashboardId = record.getAsInteger("dashboardId");
        displayId = record.getAsInteger("displayId");
        shortName = record.getAsString("shortName");

        // A missing cache entry makes construction fail with a NullPointerException, because the
        // description is used without a null check.
        DisplayDescription dDescription = CacheManager.getInstance().getDisplayDescription(displayId);
        viewName = dDescription.getViewName();

        // Only entries of this relation that are flagged isActive=1 are loaded; inactive rows
        // never reach fieldMapping.
        List<EntityDTO> mapList = QueryUtils.select().from("DashboardDisplayRelationEntry")
                .where("dashboardDisplayRelationid=:_rel_id and isActive=1").bind("_rel_id", dashboardDisplayRelationId)
                .getRecordList();
        for (EntityDTO mapEntry : mapList) {
            DashboardDisplayRelationEntry ddre = new DashboardDisplayRelationEntry(mapEntry);
            fieldMapping.put(ddre.getDashboardFieldName(), ddre);
        }

    }


    public Integer getDashboardDisplayRelationId() {
        return dashboardDisplayRelationId;
    }

    public Integer getDashboardId() {
        return dashboardId;
    }

    public Integer getDisplayId() {
        return displayId;
    }

    public String getViewName() {
        return viewName;
    }

    public String getShortName() {
        return shortName;
    }

    public Map<String, Object> toMap()
    {
        Map<String, Object> map = new HashMap<>();
        // Display name and template are looked up in the cache on every call rather than stored at
        // construction.
        DisplayDescription dd = CacheManager.getInstance().getDisplayDescription(this.getDisplayId());
        map.put("dashboard_id", dashboardId);
        map.put("display_Id", displayId);
        map.put("view_display_name", dd.getDisplayName());
        map.put("view_display_name_template", dd.getDisplayNameTemplate());
        List<Map<String, Object>> fieldMappingList = new ArrayList<>();
        // List order follows HashMap iteration, so clients get no stable field order.
        for (DashboardDisplayRelationEntry dsre : fieldMapping.values()) {
            fieldMappingList.add(dsre.toMap());
        }
        map.put("fields_mapping", fieldMappingList);
        return map;
    }

    public Map<String, Object> toMapV2()
    {
        Map<String, Object> map = new HashMap<>();
        DisplayDescription dd = CacheManager.getInstance().getDisplayDescription(this.getDisplayId());
        map.put("dashboardId", dashboardId);
        map.put("displayId", displayId);
        map.put("viewDisplayName", dd.getDisplayName());
        map.put("viewDisplayNameTemplate", dd.getDisplayNameTemplate());
        List<Map<String, Object>> fieldMappingList = new ArrayList<>();
        for (DashboardDisplayRelationEntry dsre : fieldMapping.values()) {
            fieldMappingList.add(dsre.toMapV2());
        }
        map.put("fieldsMapping", fieldMappingList);
        return map;
    }

}
