/*
 * Describes a time window on one calendar and fetches the calendar events overlapping it. The
 * constructors copy the calendar's id, short name, weekday map and allowed event types from a
 * CalendarDescription and fix the window, defaulting to the current week or filling in a missing
 * bound. getEventList and getExceptionList run the same overlap test on the window, split by
 * whether the event type is an exception type, while the template and the static getTimeFrameQuery
 * build a similar test as text.
 */
package ru.ip.server.calendar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.text.StringSubstitutor;
import org.joda.time.DateTime;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.utils.AccessUtils;
import ru.ip.server.utils.CalendarUtils;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.QueryUtils;

public class CalendarFrame {
    /**
     * Four alternatives, each an AND pair because AND binds tighter than OR: starts inside the
     * frame, lies wholly inside, covers the whole frame, or ends inside; with no outer
     * parentheses, adding further AND conditions needs wrapping.
     */
    public static final String TIME_FRAME_QUERY_TEMPLATE = "{startFieldName} > {frameStartBindingVar} and {startFieldName}<= {frameEndBindingVar}" +
            " OR {startFieldName} > {frameStartBindingVar} and {endFieldName} < {frameEndBindingVar}" +
            " OR {startFieldName} <= {frameStartBindingVar} and {endFieldName} >= {frameEndBindingVar}" +
            " OR {endFieldName}> {frameStartBindingVar} and {endFieldName} < {frameEndBindingVar}";

    private Integer calendarId;
    private String calendarName;
    private DateTime startDateTime;
    private DateTime endDateTime;
    private Map<Integer, CalendarDay> weekDayMap;
    List<String> allowedEventTypes = new ArrayList<>();

    public CalendarFrame(CalendarDescription calendarDescription) {
        // This form spans the week containing the current time, with both bounds from
        // CalendarUtils.
        DateTime currentDateTime = new DateTime();
        setContents(calendarDescription, CalendarUtils.getWeekStart(currentDateTime), CalendarUtils.getWeekEnd(currentDateTime));
    }

    public CalendarFrame(CalendarDescription calendarDescription, DateTime startDateTime, DateTime endDateTime) {
        setContents(calendarDescription, startDateTime, endDateTime);
    }

    private void setContents(CalendarDescription calendarDescription, DateTime startDateTime, DateTime endDateTime) {
        // The start is defaulted first so that a missing end is counted from the defaulted start.
        if (startDateTime == null) {
            startDateTime = DateTime.now();
        }
        // A null end becomes one month after the start.
        if (endDateTime == null) {
            endDateTime = startDateTime.plusMonths(1);
        }
        this.calendarId = calendarDescription.getCalendarId();
        this.calendarName = calendarDescription.getShortName();
        this.weekDayMap = calendarDescription.getWeekDayMap();
        this.startDateTime = startDateTime;
        this.endDateTime = endDateTime;
        // Replaces the empty list the field is initialised with.
        this.allowedEventTypes = calendarDescription.getAllowedEventTypes();
    }

    public Integer getCalendarId() {
        return calendarId;
    }

    public String getCalendarName() {
        return calendarName;
    }

    public DateTime getStartDateTime() {
        return  startDateTime;
    }

    public DateTime getEndDateTime() {
        return  endDateTime;
    }

    public Map<Integer, CalendarDay> getWeekDayMap() {
        return weekDayMap;
    }

    @Deprecated
    public String getTimeFrameQuery() {
        // The dates are inlined as quoted literals on the startTime and endTime columns rather
        // than bound.
        String startDateTimeStr = CastUtils.getStringValue(startDateTime);
        String endDateTimeStr = CastUtils.getStringValue(endDateTime);
        return getTimeFrameQuery("startTime", "endTime", "'" + startDateTimeStr + "'", "'" + endDateTimeStr + "'");
    }

    public List<EntityDTO> getEventList() {
        // The outer parentheses keep the three overlap branches together so the trailing filters
        // apply to each; for a frame 10:00–12:00, events 09:00–10:30, 10:30–11:00 and 11:30–13:00
        // match the first, second and third branch.
        String eventWhereQuery = "(ENDTIME>:st_time AND STARTTIME<=:st_time OR ENDTIME<:en_time AND STARTTIME>=:st_time OR ENDTIME>:en_time AND STARTTIME<=:en_time)" +
                " AND isActive=1 and workspaceId IN (:ws_ids) and not EVENTTYPE in (:ev_types)";
        Map<String, Object> bindings = new HashMap<>();
        bindings.put("st_time", CastUtils.getTimestampValue(startDateTime));
        bindings.put("en_time", CastUtils.getTimestampValue(endDateTime));
        bindings.put("ws_ids", AccessUtils.getAllowedWorkspaceIds());
        // Exception-type events are excluded here; getExceptionList returns them instead.
        bindings.put("ev_types", CalendarEventType.getExceptionTypes());
        return QueryUtils
                .select()
                .from(EntityNameConstants.CALENDAREVENT)
                .where(eventWhereQuery)
                .bind(bindings)
                .getRecordList();
    }

    public List<EntityDTO> getExceptionList() {
        // Same window and workspace filter as getEventList with the type test inverted.
        String eventWhereQuery = "(ENDTIME>:st_time AND STARTTIME<=:st_time OR ENDTIME<:en_time AND STARTTIME>=:st_time OR ENDTIME>:en_time AND STARTTIME<=:en_time)" +
                " AND isActive=1 and workspaceId IN (:ws_ids) and EVENTTYPE in (:ev_types)";
        Map<String, Object> bindings = new HashMap<>();
        bindings.put("st_time", CastUtils.getTimestampValue(startDateTime));
        bindings.put("en_time", CastUtils.getTimestampValue(endDateTime));
        bindings.put("ws_ids", AccessUtils.getAllowedWorkspaceIds());
        bindings.put("ev_types", CalendarEventType.getExceptionTypes());
        return QueryUtils
                .select()
                .from(EntityNameConstants.CALENDAREVENT)
                .where(eventWhereQuery)
                .bind(bindings)
                .getRecordList();
    }

    /**
     * Fills the brace placeholders through StringSubstitutor; ("startTime", "endTime", ":s", ":e")
     * gives "startTime > :s and startTime<= :e OR ...", and the last two arguments may be binding
     * names or quoted literals.
     */
    public static String getTimeFrameQuery(String startFieldName, String endFieldName,
                                           String startDateOrBindingVar, String endDateOrBindingVar) {
        Map<String, String> subsMap = new HashMap<>();
        subsMap.put("startFieldName", startFieldName);
        subsMap.put("endFieldName", endFieldName);
        subsMap.put("frameStartBindingVar", startDateOrBindingVar);
        subsMap.put("frameEndBindingVar", endDateOrBindingVar);
        return StringSubstitutor.replace(TIME_FRAME_QUERY_TEMPLATE, subsMap, "{", "}");
    }


    @Override
    public String toString() {
        return "CalendarFrame [calendarId=" + calendarId + ", calendarName=" + calendarName + ", startDateTime="
                + startDateTime + ", endDateTime=" + endDateTime + ", weekDayMap=" + weekDayMap + "]";
    }
}
