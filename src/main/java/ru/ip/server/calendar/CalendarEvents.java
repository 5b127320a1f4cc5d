/*
 * Holds one calendar's events in the order given and answers which of them lie ahead of or behind
 * a moment. getCalendarEvents loads the calendar's active events whose type is an exception type,
 * sorted by start time, and wraps them. The constructor records the earliest start and latest end,
 * which only toString reports, and the two filters read the shared list without changing it.
 */
package ru.ip.server.calendar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.joda.time.DateTime;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.common.SystemDataType;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.QueryUtils;

public class CalendarEvents {

    /**
     * Built once when the class loads: the exception event types as strings, read-only, bound into
     * the type filter of getCalendarEvents.
     */
    private static final List<String> SYSTEM_EVENT_TYPES = Collections.unmodifiableList(
            CastUtils.toTypedBingingArray(CalendarEventType.getExceptionTypes(), SystemDataType.STRING));

    private final Integer calendarId;

    private final List<CalendarEvent> events;

    private DateTime minStartTime;

    private DateTime maxEndTime;

    public CalendarEvents(Integer calendarId, List<CalendarEvent> events) {
        this.calendarId = calendarId;
        this.events = events;
        for (CalendarEvent event : events) {
            // The compare that follows swaps in this event's start whenever it is earlier, so
            // after the loop the field holds the earliest start; with no events both bounds stay
            // null.
            minStartTime = CommonUtils.emptySub(minStartTime, event.getStart());
            if (minStartTime.compareTo(event.getStart()) > 0) {
                minStartTime = event.getStart();
            }
            // Keeps the latest end seen, so for events 09:00–10:00 and 08:00–11:00 the bounds end
            // up 08:00 and 11:00.
            maxEndTime = CommonUtils.emptySub(maxEndTime, event.getEnd());
            if (maxEndTime.compareTo(event.getEnd()) < 0) {
                maxEndTime = event.getEnd();
            }
        }
    }

    public Integer getCalendarId() {
        return calendarId;
    }

    public List<CalendarEvent> getEvents() {
        return events;
    }

    public boolean isEmpty() {
        return CommonUtils.isEmpty(events);
    }

    /**
     * Keeps events that isInEvent reports as covering the moment, or that start strictly after it,
     * in list order; with start 10:30 an 11:00 event passes by the second test.
     */
    public List<CalendarEvent> getForwardEvens(DateTime startDateTime) {
        if (isEmpty()) {
            return new ArrayList<>();
        }

        List<CalendarEvent> resultEvents = new ArrayList<>();
        for (CalendarEvent event : getEvents()) {
            if (event.isInEvent(startDateTime) || startDateTime.compareTo(event.getStart()) < 0) {
                resultEvents.add(event);
            }
        }
        return resultEvents;
    }

    /**
     * Keeps events covering the moment or ending strictly before it, then reverses them, so for a
     * list in ascending start order the events nearest the moment come first.
     */
    public List<CalendarEvent> getBackwardEvens(DateTime fromDateTime) {
        if (isEmpty()) {
            return new ArrayList<>();
        }

        List<CalendarEvent> resultEvents = new ArrayList<>();
        for (CalendarEvent event : getEvents()) {
            if (event.isInEvent(fromDateTime) || fromDateTime.compareTo(event.getEnd()) > 0) {
                resultEvents.add(event);
            }
        }
        Collections.reverse(resultEvents);
        return resultEvents;
    }

    public static CalendarEvents getCalendarEvents(Integer calendarId) {
        List<EntityDTO> eventDTOs = QueryUtils.select()
                .from(EntityNameConstants.CALENDAREVENT)
                .where("calendarId = :_c_id and isActive=1 and eventType in (:_ev_types)")
                .bind("_c_id", calendarId)
                .bind("_ev_types", SYSTEM_EVENT_TYPES)
                .orderBy("startTime asc")
                .getRecordList();
        List<CalendarEvent> eventList = eventDTOs.stream()
                .map(CalendarEvent::new)
                .collect(Collectors.toList());
        return new CalendarEvents(calendarId, eventList);
    }

    @Override
    public String toString() {
        return "CalendarEvents{" + "\n" +
                "calendarId=" + calendarId +  ",\n" +
                "events:\n" + CommonUtils.join(events, "\n") + ",\n" +
                "minStartTime=" + minStartTime +  ",\n" +
                "maxEndTime=" + maxEndTime + "\n" +
                '}';
    }
}
