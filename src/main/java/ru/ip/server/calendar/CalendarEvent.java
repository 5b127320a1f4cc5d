package ru.ip.server.calendar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.Interval;
import org.joda.time.Period;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.FieldNameConstants;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;
import ru.ip.server.utils.AccessUtils;
import ru.ip.server.utils.CalendarUtils;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.QueryUtils;

/**
 * Класс события календаря.
 * Строится по записи EntityDTO, переданной при создании объекта события, либо по заданным параметрам.
 * Отдельно взятое событие может представлять из себя
 * - событие с датой/временем начала и конца события;
 * - событие на весь день (начало и конец не заданы).
 */
public class CalendarEvent {

    // запросы для получения списка событий.
    public static final String EVTYPE_QUERY = "EVENTTYPE in (:ev_types)";
    public static final String CAL_BACK_FRAME_QUERY = "calendarId=:cal_id and STARTTIME<:st_time and isActive=1";
    public static final String CAL_BACK_FRAME_QUERY_WITH_EVTYPE = "calendarId=:cal_id and STARTTIME<:st_time and isActive=1 and " + EVTYPE_QUERY;
    public static final String CAL_FORWARD_FRAME_QUERY = "calendarId=:cal_id and ENDTIME>:st_time and isActive=1";
    public static final String CAL_FORWARD_FRAME_QUERY_WITH_EVTYPE = "calendarId=:cal_id and ENDTIME>:st_time and isActive=1 and " + EVTYPE_QUERY;
    /**
     * Matches events that contain the moment: binding st_time and en_time to the same value gives
     * STARTTIME <= t < ENDTIME, the half-open rule that Interval.contains also uses.
     */
    public static final String CAL_INTERNAL_TIME_FRAME_QUERY = "calendarId=:cal_id and ENDTIME>:en_time and STARTTIME<=:st_time and isActive=1";
    public static final String CAL_INTERNAL_TIME_FRAME_QUERY_WITH_EVTYPE = CAL_INTERNAL_TIME_FRAME_QUERY + " and " + EVTYPE_QUERY;
    /**
     * The three OR branches match an event covering the frame start, one lying wholly inside the
     * frame, or one covering the frame end; each STARTTIME bound is inclusive, and an event ending
     * exactly at st_time is excluded.
     */
    public static final String TIME_FRAME_QUERY = "(ENDTIME>:st_time AND STARTTIME<=:st_time OR ENDTIME<=:en_time AND STARTTIME>=:st_time OR ENDTIME>:en_time AND STARTTIME<=:en_time) AND isActive=1 and workspaceId IN (:ws_ids)";
    /**
     * Same overlap test as TIME_FRAME_QUERY, limited to one calendar, including events that list
     * it in relatedCalendarIds.
     */
    public static final String CAL_TIME_FRAME_QUERY = "(calendarId=:cal_id OR relatedCalendarIds=:cal_id) and (ENDTIME>:st_time AND STARTTIME<=:st_time OR ENDTIME<=:en_time AND STARTTIME>=:st_time OR ENDTIME>:en_time AND STARTTIME<=:en_time) AND isActive=1 and workspaceId IN (:ws_ids)";
    public static final String CAL_TIME_FRAME_QUERY_WITH_EVTYPE = "(calendarId=:cal_id OR relatedCalendarIds=:cal_id) and (ENDTIME>:st_time AND STARTTIME<=:st_time OR ENDTIME<=:en_time AND STARTTIME>=:st_time OR ENDTIME>:en_time AND STARTTIME<=:en_time) AND isActive=1 and workspaceId IN (:ws_ids) and " + EVTYPE_QUERY;

    /**
     * setContents reads only these columns, so any new field it reads has to be added here as
     * well.
     */
    private static final List<String> CALENDAR_EVENT_SELECT_FIELDS = Arrays.asList(
            "calendarId", "dayType", "eventType", "startTime", "endTime", "repeatType", FieldNameConstants.DISPLAY_NAME, FieldNameConstants.WORKSPACE_ID
    );

    private Integer calendarId;
    private Integer id;
    private Boolean isAllDay = false; // флаг: событие является событием на весь день
    private DayType dayType; // фиксирует тип события: рабочий, нерабочий день
    private CalendarEventType eventType;
    private DateTime start, end; // начало и конец события
    private Interval interval; // интервал между датой/временем начала и окончания.
    private String title; // заголовок события
    private String description; // описание

    /**
     * правило повторяемости события календаря (поле repeatType).
     */
    private String recurrenceRule;

    public CalendarEvent(Integer eventId) {
        EntityDTO calendarEvent = QueryUtils.select(CALENDAR_EVENT_SELECT_FIELDS).from(EntityNameConstants.CALENDAREVENT).whereId(eventId).getRecord();
        // An absent record raises ServerException instead of producing an event with empty fields.
        if (CommonUtils.isEmpty(calendarEvent))
            throw new ServerException("CalendarEvent with ID " + eventId + " not found.");
        setContents(calendarEvent);
    }

    public CalendarEvent(EntityDTO calendarEvent) {
        setContents(calendarEvent);
    }

    /**
     * Создание 'чистого' события, не взятого напрямую из БД
     */
    public CalendarEvent(Integer calendarId, CalendarEventType eventType, DayType dateType, String title, DateTime statDateTime, DateTime endDateTime) {
        this.calendarId = calendarId;
        this.eventType = eventType;
        this.dayType = dateType;
        this.title = title;
        this.description = title;
        this.start = statDateTime;
        this.end = endDateTime;
        // Unlike setContents, this constructor never sets isAllDay, so it stays false even when
        // both times are null, and id stays null.
        this.interval = new Interval(start, end);
    }

    private void setContents(EntityDTO calendarEvent) {
        this.calendarId = calendarEvent.getAsInteger("calendarId");
        this.id = calendarEvent.getKeyValue();
        this.dayType = DayType.fromString(calendarEvent.getAsString("dayType"));
        this.eventType = CalendarEventType.fromString(calendarEvent.getAsString("eventType"));
        this.start = CastUtils.getDateTime(calendarEvent.getAsTimestamp("startTime"));
        this.end = CastUtils.getDateTime(calendarEvent.getAsTimestamp("endTime"));

        // If only one of start and end is null, the event is not all-day and the Interval is built
        // with the null side, which Joda treats as the current instant.
        if (start == null && end == null) { // событие на весь день, если не заданы ни начало, ни конец
            this.isAllDay = true;
            // All-day events keep no interval, so getPeriod returns null and isInEvent always
            // returns false for them.
            this.interval = null; // событие на весь день, не хранится интервал.
        } else {
            this.isAllDay = false;
            this.interval = new Interval(start, end);
        }
        this.title = calendarEvent.getAsString(FieldNameConstants.DISPLAY_NAME);
        // The description is always a copy of the display name; there is no separate description
        // field among the selected columns.
        this.description = this.title;
        this.recurrenceRule = calendarEvent.getAsString("repeatType");
    }

    public Integer getId() {
        return id;
    }

    public Boolean getIsAllDay() {
        return isAllDay;
    }

    public DateTime getStart() {
        return start;
    }

    public DateTime getEnd() {
        return end;
    }

    public String getTitle() {
        return title;
    }

    public Interval getInterval() {
        return interval;
    }

    public Period getPeriod() {
        if (interval != null)
            return interval.toPeriod();
        return null;
    }

    public String getDescription() {
        return description;
    }

    public String getRecurrenceRule() {
        return recurrenceRule;
    }

    public CalendarEventType getEventType() {
        return eventType;
    }

    public DayType getDayType() {
        return dayType;
    }

    /**
     * Определяет, рабочий или нерабочий день содержит событие
     *
     * @return true - рабочий день
     */
    public Boolean isWorkingTime() {
        // A day counts as working only through an EXCEPTION event marked WORKING; any other
        // combination, including a null type, returns false.
        return eventType == CalendarEventType.EXCEPTION && dayType == DayType.WORKING; // Это рабочий день, только если событие - исключение и дата относится к рабочим.
    }

    public Boolean isInEvent(DateTime dateTime) {
        if (interval == null) // у события на весь день нет интервала.
            return false;
        return interval.contains(dateTime);
    }

    /**
     * Расчитывает, сколько дней продолжается событие
     *
     * @return число дней между началом и концом события.
     */
    public Integer getDaysCount() {
        // For all-day events start and end are null, so the result depends on how CalendarUtils
        // treats nulls.
        return CalendarUtils.getDaysBetween(start, end);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("CalendarEvent [");
        // dayType comes from DayType.fromString; if that yields null, this line throws a
        // NullPointerException.
        sb.append("eventId: ").append(id).append(", ").append(dayType.getName());
        if (isAllDay)
            sb.append(", ").append("ALL DAY");
        else sb.append(", ").append(start).append(" - ").append(end);
        if (interval != null)
            sb.append(", period: ").append(interval.toPeriod());
        if (!CommonUtils.isEmpty(recurrenceRule))
            sb.append(", recurrenceRule: ").append(recurrenceRule);
        sb.append(", title: ").append(title);
        sb.append("]");
        return sb.toString();
    }

    /**
     * Получает событие по заданной дате.
     * Не работает с повторяющимися событиями. Событие выбирается по принадлежности его интервала с заданным временем.
     */
    public static CalendarEvent getCalendarEventOnDay(Integer calendarId, DateTime dateTime, List<String> eventTypes) {
        Map<String, Object> bindings = new HashMap<String, Object>();
        bindings.put("cal_id", calendarId);
        bindings.put("st_time", CastUtils.getTimestampValue(dateTime));
        bindings.put("en_time", CastUtils.getTimestampValue(dateTime));
        // Same text as CAL_INTERNAL_TIME_FRAME_QUERY; EVTYPE_QUERY is appended only when types are
        // given, so ev_types is bound only then.
        String query = "calendarId=:cal_id and ENDTIME>:en_time and STARTTIME<=:st_time and isActive=1";
        if (!CommonUtils.isEmpty(eventTypes)) {
            query += " and " + EVTYPE_QUERY;
            bindings.put("ev_types", eventTypes);
        }

        // getRecord returns a single record even if several events overlap the moment; the choice
        // among them is not ordered here.
        EntityDTO cEventDTO = QueryUtils.select(CALENDAR_EVENT_SELECT_FIELDS).from(EntityNameConstants.CALENDAREVENT).where(query).bind(bindings).getRecord();
        if (!CommonUtils.isEmpty(cEventDTO))
            return new CalendarEvent(cEventDTO);
        return null;
    }

    public static List<CalendarEvent> getCalendarEventList(Integer calendarId, DateTime startDateTime, DateTime endDateTime, List<String> eventTypes) {
        Map<String, Object> bindings = new HashMap<String, Object>();
        bindings.put("cal_id", calendarId);
        bindings.put("st_time", CastUtils.getTimestampValue(startDateTime));
        bindings.put("en_time", CastUtils.getTimestampValue(endDateTime));
        // Restricts the list to the workspaces the current user may access; the two calendar-only
        // query variants lack this filter.
        bindings.put("ws_ids", AccessUtils.getAllowedWorkspaceIds());

        String query = CAL_TIME_FRAME_QUERY;
        if (!CommonUtils.isEmpty(eventTypes)) {
            query = CAL_TIME_FRAME_QUERY_WITH_EVTYPE;
            bindings.put("ev_types", eventTypes);
        }

        return getCalendarEventList(query, bindings);
    }

    public static List<CalendarEvent> getCalendarEventList(String query, Map<String, Object> bindings) {
        return getCalendarEventList(query, bindings, "startTime");
    }

    public static List<CalendarEvent> getCalendarEventList(String whereQuery, Map<String, Object> bindings, String orderByQuery) {
        // A null ordering falls back to startTime, so results come earliest first by default.
        orderByQuery = CommonUtils.nullSub(orderByQuery, "startTime");
        List<CalendarEvent> eventList = new ArrayList<CalendarEvent>();
        List<EntityDTO> calEventDTOList = QueryUtils.select(CALENDAR_EVENT_SELECT_FIELDS).from(EntityNameConstants.CALENDAREVENT).where(whereQuery).bind(bindings).orderBy(orderByQuery).getRecordList();
        for (EntityDTO calEvent : calEventDTOList) {
            eventList.add(new CalendarEvent(calEvent));
        }
        return eventList;
    }

}
