/*
 * Display metadata for calendar views, adding the calendar's id, names and week-day map, a
 * time-scale flag, the mapped related entity types and a search form definition. When built from a
 * display description, it loads the calendar by the display's calendar id through a new
 * CalendarDescription. When built directly from a calendar description, it sets only the calendar
 * properties, and every base display field keeps its default.
 */
package ru.ip.server.rest.v2.meta;

import java.util.List;
import java.util.Map;

import ru.ip.server.calendar.CalendarDay;
import ru.ip.server.calendar.CalendarDescription;
import ru.ip.server.calendar.CalendarEventMapping;
import ru.ip.server.presentation.DisplayDescription;

public class CalendarDisplayMetadata extends DisplayMetadata{

    private Integer calendarId;

    private String calendarShortName;

    private String calendarDisplayName;

    private String searchFormDefinition;

    private Map<Integer, CalendarDay> weekDays;

    private List<Map<String, Object>> relatedEntityTypes;

    private Boolean disableCalendarTimeScale;


    /**
     * Leaves every field of this class null.
     */
    CalendarDisplayMetadata() {
    }

    /**
     * The base constructor runs first with the given mode, but the calendar-specific fields below
     * are filled in any mode, unlike the base search fields, which only FULL fills.
     */
    public CalendarDisplayMetadata(DisplayDescription displayDescription, DisplayMetadataMode metadataMode) {
        super(displayDescription, metadataMode);

        CalendarDescription calendarDescription = new CalendarDescription(displayDescription.getCalendarId());
        setCalendarProperties(calendarDescription);
        disableCalendarTimeScale = displayDescription.isDisableCalendarTimeScale();
        relatedEntityTypes = CalendarEventMapping.getMappedEntityTypeInfo(displayDescription);
        searchFormDefinition = displayDescription.getSearchFormDefinitionTmp();
    }

    public CalendarDisplayMetadata(CalendarDescription calendarDescription) {
        setCalendarProperties(calendarDescription);
    }

    /**
     * Shared by both public constructors, so the calendar fields are filled the same way from
     * either source.
     */
    private void setCalendarProperties(CalendarDescription calendarDescription) {
        this.calendarId = calendarDescription.getCalendarId();
        this.weekDays = calendarDescription.getWeekDayMap();
        this.calendarShortName = calendarDescription.getShortName();
        this.calendarDisplayName = calendarDescription.getDisplayName();
    }

    public Integer getCalendarId() {
        return calendarId;
    }

    public String getCalendarShortName() {
        return calendarShortName;
    }

    public String getCalendarDisplayName() {
        return calendarDisplayName;
    }

    public Map<Integer, CalendarDay> getWeekDays() {
        return weekDays;
    }

    public List<Map<String, Object>> getRelatedEntityTypes() {
        return relatedEntityTypes;
    }

    public String getSearchFormDefinition() {
        return searchFormDefinition;
    }

    public Boolean getDisableCalendarTimeScale() {
        return disableCalendarTimeScale;
    }

}
