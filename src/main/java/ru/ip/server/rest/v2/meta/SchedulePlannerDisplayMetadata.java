/*
 * Builds the description a client gets for a schedule planner display out of a DisplayDescription,
 * on top of the calendar data the superclass sets up. The constructor always copies two values:
 * the calendar start date, converted to a Timestamp by CastUtils, and the default time scale. Only
 * in FULL mode does it also copy the grouping fields and the Gantt edit flags. In that mode it
 * also copies the names of the fields that hold dates, series, day type, predecessors, lags,
 * detail display id, color and per-item edit rights, resolves event type display names through
 * CacheManager and attaches the entity. In any other mode those values stay null, and the getters
 * hand back what the constructor stored.
 */
package ru.ip.server.rest.v2.meta;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import ru.ip.server.cache.CacheManager;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.logging.Log;
import ru.ip.server.measureunit.TimeUnits;
import ru.ip.server.presentation.DisplayDescription;
import ru.ip.server.rest.data.PresentationUtils;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;

public class SchedulePlannerDisplayMetadata extends CalendarDisplayMetadata {

    private static final Log log = Log.getLogger(SchedulePlannerDisplayMetadata.class);

    /**
     * Set in every metadata mode, like defaultTimeScale; the remaining fields below are filled
     * only in FULL mode.
     */
    private Timestamp calendarStartDate;
    private TimeUnits defaultTimeScale;
    private List<String> groupByFields;
    private Boolean canCreateItem;
    private Boolean canEdit;
    private Boolean canEditItemDates;
    private Boolean canEditItemInterval;
    private Boolean canEditLevel;
    private List<String> eventTypes;
    private String startDateField;
    private String endDateField;
    private String seriesField;
    private String dayTypeField;
    private String predecessorsField;
    private String predecessorLagsField;
    private String detailDisplayIdField;
    private String colorField;
    private String canEditItemField;
    private String canEditDatesField;

    /**
     * Leaves every field of this class null and runs the superclass no-argument constructor, so no
     * DisplayDescription is read.
     */
    SchedulePlannerDisplayMetadata(){

    }

    public SchedulePlannerDisplayMetadata(DisplayDescription displayDescription, DisplayMetadataMode metadataMode) {
        super(displayDescription, metadataMode);
        this.calendarStartDate = CastUtils.getTimestampValue(displayDescription.getCalendarStartDate());
        this.defaultTimeScale = displayDescription.getDefaultTimeScale();

        if (metadataMode == DisplayMetadataMode.FULL) {
            this.groupByFields = displayDescription.getSystemGroupByFields();
            this.canCreateItem = displayDescription.getGanttCanCreateItem();
            this.canEdit = displayDescription.getGanttCanEdit();
            this.canEditItemDates = displayDescription.getGanttCanEditItemDates();
            this.canEditItemInterval = displayDescription.getGanttCanEditItemInterval();
            this.canEditLevel = displayDescription.getGanttCanEditLevel();
            this.seriesField = displayDescription.getSeriesField();
            this.startDateField = displayDescription.getStartDateField();
            this.endDateField = displayDescription.getEndDateField();
            this.dayTypeField = displayDescription.getDayTypeField();
            this.predecessorsField = displayDescription.getPredecessorsField();
            this.predecessorLagsField = displayDescription.getPredecessorLagsField();
            this.detailDisplayIdField = displayDescription.getDetailsDisplayIdField();
            this.colorField = displayDescription.getSeriesColorField();
            this.canEditItemField = displayDescription.getCanEditItemField();
            this.canEditDatesField = displayDescription.getCanEditDatesField();

            // Created before the lookup so that a FULL-mode result holds an empty list, not null,
            // when the description lists no event types.
            this.eventTypes = new ArrayList<>();
            if (!CommonUtils.isEmpty(displayDescription.getGanttEventTypeList())) {
                // Each name is looked up on its own. Any exception while finding the display or
                // its entity is logged with the parent display id, and only that name is dropped.
                // For names A, B, C where B fails, the list holds entries for A and C in that
                // order.
                displayDescription.getGanttEventTypeList().forEach(displayName -> {
                    try {
                        DisplayDescription evDisplayDescription = CacheManager.getInstance().getDisplayDescription(displayName);
                        EntityDescription evEntityDescription = CacheManager.getInstance().getEntityDescription(evDisplayDescription.getEntityTypeId());
                        // Each entry combines the display name with the localized name of that
                        // display's entity, in the form PresentationUtils.appendDisplayValue
                        // produces.
                        this.eventTypes.add(PresentationUtils.appendDisplayValue(displayName, evEntityDescription.getLocalizedDisplayName()));
                    } catch (Exception e) {
                        SchedulePlannerDisplayMetadata.log.error("DisplayDescription with displayName='" + displayName + "' or related EntityDescription not found." +
                                " See GanttEventTypeList for displayDescription with id=" + displayDescription.getDisplayId());
                    }
                });
            }

            // The entity and key field are attached only when the description names an entity
            // type; otherwise setEntity is skipped.
            if (displayDescription.getEntityTypeId() != null){
                setEntity(CacheManager.getInstance().getEntityDescription(displayDescription.getEntityTypeId()), displayDescription.getKeyField());
            }
        }
    }

    public Timestamp getCalendarStartDate() {
        return calendarStartDate;
    }

    public List<String> getGroupByFields() {
        return groupByFields;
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

    public TimeUnits getDefaultTimeScale() {
        return defaultTimeScale;
    }

    public String getStartDateField() {
        return startDateField;
    }

    public String getEndDateField() {
        return endDateField;
    }

    public String getSeriesField() {
        return seriesField;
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
}
