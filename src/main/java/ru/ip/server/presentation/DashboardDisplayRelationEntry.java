/*
 * Holds one mapping from a dashboard field to a display's search field, read from an entity
 * record, and exports it as a map in two key styles. setContents copies the record key and
 * columns, passing both field names through CommonUtils.toSystemCase so that they share one
 * casing. The calculation type text is parsed into DSRFieldCalculationtType. toMap and toMapV2
 * write the same four values and differ only in key names.
 */
package ru.ip.server.presentation;

import java.util.HashMap;
import java.util.Map;

import ru.ip.server.entity.EntityDTO;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.CommonUtils;

public class DashboardDisplayRelationEntry {
    private static final Log log = Log.getLogger( DashboardDisplayRelationEntry.class.getName() );

    private Integer relationEntryId;
    private Integer relationId;
    private Integer dashboardId;
    private Integer displayId;
    private String dashboardFieldName;
    private String searchFieldName;
    private String shortName;
    private String defaultValue;
    private String dependFieldCalculation;
    private DSRFieldCalculationtType dependFieldCalculationType;

    public DashboardDisplayRelationEntry(EntityDTO record)
    {
        setContents(record);
    }

    /**
     * Public, so calling it again overwrites every field read here from the new record.
     */
    public void setContents(EntityDTO record)
    {
        relationEntryId = record.getKeyValue();
        displayId = record.getAsInteger("displayId");
        dashboardId = record.getAsInteger("dashboardId");
        // The normalised value is the key under which the owning relation stores this entry.
        dashboardFieldName = CommonUtils.toSystemCase(record.getAsString("dashboardFieldName"));
        searchFieldName = CommonUtils.toSystemCase(record.getAsString("searchFieldName"));
        shortName = record.getAsString("shortName");
        defaultValue = record.getAsString("defaultValue");
        dependFieldCalculation = record.getAsString("dependfieldcalculation");
        // A null column leaves the type null, while unrecognised text throws
        // IllegalArgumentException out of setContents and so out of the constructor.
        dependFieldCalculationType = DSRFieldCalculationtType.fromString(record.getAsString("dependfieldcalculationtype"));

    }


    public Integer getRelationEntryId() {
        return relationEntryId;
    }

    public Integer getRelationId() {
        return relationId;
    }

    public Integer getDashboardId() {
        return dashboardId;
    }

    public Integer getDisplayId() {
        return displayId;
    }

    public String getDashboardFieldName() {
        return dashboardFieldName;
    }

    public String getSearchFieldName() {
        return searchFieldName;
    }

    public String getShortName() {
        return shortName;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public String getDependFieldCalculation() {
        return dependFieldCalculation;
    }

    public DSRFieldCalculationtType getDependFieldCalculationType() {
        return dependFieldCalculationType;
    }

    /**
     * The calculation type is written as null when it is missing.
     */
    public Map<String, Object> toMap()
    {
        Map<String, Object> map = new HashMap<>();

        map.put("dashboard_field", dashboardFieldName);
        // This key is spelled the same in both map styles.
        map.put("searchField", searchFieldName);
        map.put("calculation_type", dependFieldCalculationType != null ? dependFieldCalculationType.getName() : null);
        map.put("defaultValue", getDefaultValue());
        return map;
    }

    /**
     * Camel-case counterpart of toMap, with identical values and the same null handling for the
     * calculation type.
     */
    public Map<String, Object> toMapV2()
    {
        Map<String, Object> map = new HashMap<>();

        map.put("dashboardField", dashboardFieldName);
        map.put("searchField", searchFieldName);
        map.put("calculationType", dependFieldCalculationType != null ? dependFieldCalculationType.getName() : null);
        // The default value is the raw stored string, without the case normalisation applied to
        // the field names.
        map.put("defaultValue", getDefaultValue());
        return map;
    }

}
