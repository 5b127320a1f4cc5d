/*
 * Describes a Gantt display for API clients on top of the calendar metadata it extends. The
 * constructor first lets CalendarDisplayMetadata fill the shared fields. Then, in FULL mode only,
 * it copies the Gantt permission flags, event types, the date, dependency, color, permission and
 * hierarchy field names, the first system order-by field and the entity description from the
 * DisplayDescription. In SIMPLE mode every Gantt-specific field stays null, and the getters only
 * return the stored values.
 */
package ru.ip.server.rest.v2.meta;

import java.util.List;

import ru.ip.server.cache.CacheManager;
import ru.ip.server.presentation.DisplayDescription;
import ru.ip.server.utils.CommonUtils;

public class GanttDisplayMetadata extends CalendarDisplayMetadata {

    /**
     * Display-wide permission flags; null when the metadata was built in SIMPLE mode.
     */
    private Boolean canCreateItem;
    private Boolean canEdit;
    private Boolean canEditItemDates;
    private Boolean canEditItemInterval;
    private Boolean canEditLevel;
    private List<String> eventTypes;
    /**
     * Strings copied from the DisplayDescription's field settings, not per-item values.
     */
    private String startDateField;
    private String endDateField;
    private String dayTypeField;
    private String predecessorsField;
    private String predecessorLagsField;
    private String detailDisplayIdField;
    private String colorField;
    private String canEditItemField;
    private String canEditDatesField;
    private String canEditRelationsField;
    private String canEditLevelField;
    private String hierarchyField;
    private String orderByField;

    /**
     * Package-private, and leaves every Gantt field null.
     */
    GanttDisplayMetadata() {
        super();
    }

    public GanttDisplayMetadata(DisplayDescription displayDescription, DisplayMetadataMode metadataMode) {
        super(displayDescription, metadataMode);
        // Both the Gantt fields and the entity are filled only in FULL mode.
        if (metadataMode == DisplayMetadataMode.FULL) {
            canCreateItem = displayDescription.getGanttCanCreateItem();
            canEdit = displayDescription.getGanttCanEdit();
            canEditItemDates = displayDescription.getGanttCanEditItemDates();
            canEditItemInterval = displayDescription.getGanttCanEditItemInterval();
            canEditLevel = displayDescription.getGanttCanEditLevel();
            eventTypes = displayDescription.getGanttEventTypeList();
            startDateField = displayDescription.getStartDateField();
            endDateField = displayDescription.getEndDateField();
            dayTypeField = displayDescription.getDayTypeField();
            predecessorsField = displayDescription.getPredecessorsField();
            predecessorLagsField = displayDescription.getPredecessorLagsField();
            detailDisplayIdField = displayDescription.getDetailsDisplayIdField();
            colorField = displayDescription.getSeriesColorField();
            canEditItemField = displayDescription.getCanEditItemField();
            canEditDatesField = displayDescription.getCanEditDatesField();
            canEditRelationsField = displayDescription.getCanEditRelationsField();
            canEditLevelField = displayDescription.getCanEditLevelField();
            hierarchyField = displayDescription.getHierarchyField();
            // Only the first system order-by field is kept; for example, system fields [startDate,
            // name] give orderByField startDate. When CommonUtils.isEmpty reports the list empty,
            // orderByField stays null.
            if (!CommonUtils.isEmpty(displayDescription.getSystemOrderByFields()))
                orderByField = displayDescription.getSystemOrderByFields().get(0);
            // The entity is attached only when the display has an entity type id; otherwise
            // setEntity is not called.
            if (displayDescription.getEntityTypeId() != null)
                setEntity(CacheManager.getInstance().getEntityDescription(displayDescription.getEntityTypeId()), displayDescription.getKeyField());
        }
    }

    public Boolean getCanCreateItem() {
        return canCreateItem;
    }

    public Boolean getCanEdit() {
        return canEdit;
    }

    public Boolean getCanEditItemDates() {
        return canEditItemDates;
    }

    public Boolean getCanEditItemInterval() {
        return canEditItemInterval;
    }

    public Boolean getCanEditLevel() {
        return canEditLevel;
    }

    public List<String> getEventTypes() {
        return eventTypes;
    }

    public String getStartDateField() {
        return startDateField;
    }

    public String getEndDateField() {
        return endDateField;
    }

    public String getDayTypeField() {
        return dayTypeField;
    }

    public String getPredecessorsField() {
        return predecessorsField;
    }

    public String getPredecessorLagsField() {
        return predecessorLagsField;
    }

    public String getDetailDisplayIdField() {
        return detailDisplayIdField;
    }

    public String getColorField() {
        return colorField;
    }

    public String getCanEditItemField() {
        return canEditItemField;
    }

    public String getCanEditDatesField() {
        return canEditDatesField;
    }

    public String getCanEditRelationsField() {
        return canEditRelationsField;
    }

    public String getCanEditLevelField() {
        return canEditLevelField;
    }

    public String getHierarchyField() {
        return hierarchyField;
    }

    /**
     * Returns a single field name, unlike the list kept by ListDisplayMetadata.
     */
    public String getOrderByField() {
        return orderByField;
    }
}
