/*
 * Loads one link between a parent display and a dependent display from a "DisplayRelation" record,
 * either by id or from a record already fetched, and collects that link's active
 * "DisplayRelationEntry" rows as field mappings. Building the object looks up the dependent
 * display's name and view type through the CacheManager singleton, so that display has to be known
 * to the cache at construction time. The entries then turn a parent record into a filter on the
 * dependent display: each entry yields one equality condition, and the conditions are joined with
 * " and ". Fields marked JsonIgnore are left out of Jackson's JSON output.
 */
package ru.ip.server.presentation;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import ru.ip.server.cache.CacheManager;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.QueryUtils;

public class DisplayRelation {

    @JsonIgnore
    private Integer displayRelationId;
    private Integer parentDisplayId;
    private Integer parentFieldFormatId;
    private Integer dependDisplayId;
    private String relatedDisplayName;
    private ViewType dependDisplayType;
    private String parentField;
    private Boolean isExpandableListItems;

    @JsonIgnore
    private Boolean isActive;
    @JsonIgnore
    private String shortName;
    @JsonIgnore
    private String displayName;
    @JsonIgnore
    private Integer workspaceId;

    /**
     * Starts empty and is filled only by setContents; getFieldsMapping returns this same list, so
     * anything a caller adds to it also changes getParentFields and the generated query.
     */
    private List<DisplayRelationEntry> fieldsMapping = new ArrayList<DisplayRelationEntry>();

    public DisplayRelation(Integer displaySettingsRelationId) {
        setContents(QueryUtils.getRecordById("DisplayRelation", displaySettingsRelationId));
    }

    public DisplayRelation(EntityDTO dsrDTO) {
        setContents(dsrDTO);
    }

    private void setContents(EntityDTO record) {
        // Rejects a null or empty record with a ServerException before any column is read; the id
        // constructor passes whatever getRecordById returned straight into this check.
        if (CommonUtils.isEmpty(record)) {
            throw new ServerException(
                    "DisplaySettingsRelation EntityDTO is NULL");
        }
        displayRelationId = record.getKeyValue();
        parentDisplayId = record.getAsInteger("parentDisplaySettingsId");
        parentFieldFormatId = record.getAsInteger("parentFieldFormatId");
        dependDisplayId = record.getAsInteger("dependDisplaySettingsId");
        relatedDisplayName = CacheManager.getInstance().getDisplayDescriptionByIdOrName(dependDisplayId).getViewName();

        // System-cased in the same way as the entry field names and the search field keys, so
        // names compare equal however the database spelled them.
        parentField = CommonUtils.toSystemCase(record.getAsString("parentField"));
        // A missing isExpandableListItems value is stored as false rather than null.
        isExpandableListItems = record.getAsBooleanNullSub("isExpandableListItems", false);
        isActive = record.isActive();
        shortName = record.getAsString("shortName");
        displayName = record.getAsString("displayName");
        workspaceId = record.getAsInteger("workspaceId");
        dependDisplayType = CacheManager.getInstance().getDisplayDescription(dependDisplayId).getViewType();

        // Only active entries of this relation are loaded, matched on the record's key value
        // through a bound parameter; there is no ordering clause, so the order of conditions in
        // getDependQueryByEntryList follows the order the query returns the rows.
        List<EntityDTO> entryList =
                QueryUtils.select().from("DisplayRelationEntry")
                        .where("isActive=1 and displaySettingsRelationId=:dsrelid")
                        .bind("dsrelid", displayRelationId)
                        .getRecordList();

        for (EntityDTO entry : entryList) {
            DisplayRelationEntry rEntry = new DisplayRelationEntry(entry);
            fieldsMapping.add(rEntry);
        }
    }

    public Integer getDisplayRelationId() {
        return displayRelationId;
    }

    public Integer getParentDisplayId() {
        return parentDisplayId;
    }

    public Integer getDependDisplayId() {
        return dependDisplayId;
    }

    public String getRelatedDisplayName() {
        return relatedDisplayName;
    }

    public ViewType getDependDisplayType() {
        return dependDisplayType;
    }

    public String getParentField() {
        return parentField;
    }

    public Boolean getIsExpandableListItems() {
        return isExpandableListItems;
    }

    public Boolean getIsActive() {
        return isActive;
    }

    public String getShortName() {
        return shortName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Integer getWorkspaceId() {
        return workspaceId;
    }

    public Integer getParentFieldFormatId() {
        return parentFieldFormatId;
    }

    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("parent_display_settings_id", parentDisplayId);
        map.put("parent_field", parentField);
        map.put("depend_display_settings_id", dependDisplayId);
        // Unlike DisplayRelationEntry.toMap, this puts the view type's name string in the map
        // rather than the enum itself.
        map.put("depend_display_settings_type", dependDisplayType.getName());

        List<Map<String, Object>> fieldMappingList = new ArrayList<Map<String, Object>>();
        for (DisplayRelationEntry dsre : fieldsMapping) {
            fieldMappingList.add(dsre.toMap());
        }
        map.put("fields_mapping", fieldMappingList);

        return map;
    }

    public List<DisplayRelationEntry> getFieldsMapping() {
        return fieldsMapping;
    }

    /**
     * Возвратит список полей родительского дисплея
     */
    @JsonIgnore
    public List<String> getParentFields() {
        // Entry order is kept, and one name is produced per entry, so two entries reading the same
        // parent field give that name twice.
        return fieldsMapping.stream().map(DisplayRelationEntry::getParentFieldName).collect(Collectors.toList());
    }

    /**
     * Builds a where-clause fragment from the parent record: with two entries the result is "<part
     * of entry 1> and <part of entry 2>"; with no entries StringUtils.join returns an empty
     * string, so there is no filter at all.
     */
    public String getDependQueryByEntryList(EntityDTO parentEntityDTO) {
        List<String> queryParts = new ArrayList<>();
        for (DisplayRelationEntry e : fieldsMapping) {
            queryParts.add(e.getDependQueryPart(parentEntityDTO));
        }
        return StringUtils.join(queryParts, " and ");
    }

    @Override
    public String toString() {
        // Entries are joined with newlines, so the printed form covers several lines once there is
        // more than one entry.
        return "DisplaySettingsRelation [Id=" + displayRelationId + ", parentDisplayId=" + parentDisplayId
                + ", dependDisplayId=" + dependDisplayId + ", parentField=" + parentField + ", isActive=" + isActive
                + ", shortName=" + shortName + ", displayName=" + displayName + ", workspaceId=" + workspaceId
                + ", entryMap=" + CommonUtils.join(fieldsMapping, "\n") + "]";
    }

}
