/*
 * Loads a calendar record and its week-day records through QueryUtils and keeps the days in a map
 * keyed by day of week, with the calendar's time zone, allowed event types and total weekly
 * working period. The id and short-name constructors look up one record, throw
 * IllegalArgumentException when none exists, then fill the fields in setContents; the third
 * constructor stores only the given name, map and zone.
 */
package ru.ip.server.calendar;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.joda.time.DateTimeZone;
import org.joda.time.Period;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.QueryUtils;

/**
 * Класс логического представления календаря.
 *
 */
public class CalendarDescription {

    /**
     * Periods held only in the hours field: 168 hours for a week and 24 for a day; CalendarDay
     * uses ONE_DAY as the period of an all-day working day.
     */
    public static final Period ZERO     = Period.ZERO;
    public static final Period ONE_WEEK = new Period(168, 0, 0, 0);
    public static final Period ONE_DAY  = new Period(24,  0,  0, 0);

    /**
     * Идентификация календаря в системе
     */
    private Integer calendarId;
    /**
     * Короткое имя
     */
    private String shortName;
    /**
     * Свободное (длинное) описание
     */
    private String displayName;
    /**
     * Идентификатор типа сущности записи
     */
    private Integer entityTypeId;
    /**
     * Идентификация рабочего пространства
     */
    private Integer workspaceId;
    /**
     * Разрешенные типы событий в рамках календаря
     */
    private List<String> allowedEventTypes = new ArrayList<>();
    /**
     * Рабочий период недели
     */
    private Period weekWorkPeriod;
    /**
     * Рабочие дни недели
     */
    private Map<Integer, CalendarDay> weekDayMap = new TreeMap<>();
    /**
     * Временная зона
     */
    private DateTimeZone timeZone;

    /**
     * Создание контекста календаря на основе идентификатора
     *
     * @param calendarId  идентификатор Календаря
     */
    public CalendarDescription(Integer calendarId) {
        // An empty result here means no calendar has that id.
        EntityDTO calendar = QueryUtils.select().from(EntityNameConstants.CALENDAR).whereId(calendarId).getRecord();
        if (CommonUtils.isEmpty(calendar)) {
            throw new IllegalArgumentException("Calendar with id " + calendarId + " not found.");
        }
        setContents(calendar);
    }

    /**
     * Создание контекста календаря на основе короткого названия
     *
     * @param shortName  короткое название календаря
     */
    public CalendarDescription(String shortName) {
        EntityDTO calendar = QueryUtils.select().from(EntityNameConstants.CALENDAR)
                .where("shortName=:shortname").bind("shortname", shortName).getRecord();
        if (CommonUtils.isEmpty(calendar)) {
            throw new IllegalArgumentException("Calendar with name '" + shortName + "' not found.");
        }
        setContents(calendar);
    }

    /**
     * Конструктор для инициализации Календаря из готовых данных
     */
    public CalendarDescription(String shortName, Map<Integer, CalendarDay> weekDayMap, DateTimeZone timeZone) {
        // Calendar id, display name, entity type, workspace and weekly period stay null here, and
        // allowedEventTypes stays an empty list.
        this.shortName = shortName;
        this.weekDayMap = weekDayMap;
        this.timeZone = timeZone;
    }

    /**
     * Заполнить поля календаря на основе записи сущности
     *
     * @param calendar  запись сущности Календарь
     */
    private void setContents(EntityDTO calendar) {
        calendarId = calendar.getKeyValue();
        entityTypeId = calendar.getEntityTypeId();
        workspaceId = calendar.getAsInteger("workspaceId");
        shortName = calendar.getAsString("shortName");
        displayName = calendar.getAsString("displayName");
        allowedEventTypes = calendar.getStringArray("ALLOWEDEVENTTYPES");

        // Дни недели

        List<EntityDTO> cDayList = QueryUtils.select()
                .from(EntityNameConstants.CALENDARDAY)
                .where("calendarId=:calendarid").bind("calendarid", calendar.getKeyValue())
                .orderBy("dayOfWeek").getRecordList();

        // Each CalendarDay built here runs its own query for that day's breaks; if that query
        // fails, the error is logged and the day gets no breaks.
        for (EntityDTO cDay : cDayList) {
            CalendarDay calendarDay = new CalendarDay(cDay);
            // The TreeMap keeps days sorted by number; a second record with the same day of week
            // replaces the first in the map.
            weekDayMap.put(calendarDay.getDayOfWeek(), calendarDay);

            // Starts from null, so a calendar with no day records leaves the weekly period null;
            // otherwise days are summed, e.g. five days of 09:00-18:00 with a one-hour break plus
            // two non-working days of zero give 40 hours.
            if (weekWorkPeriod == null) {
                weekWorkPeriod = calendarDay.getPeriod();
            } else {
                weekWorkPeriod = weekWorkPeriod.plus(calendarDay.getPeriod());
            }
        }

        // An unknown zone id makes DateTimeZone.forID throw IllegalArgumentException; an empty
        // field falls back to the JVM default zone.
        if (!calendar.isFieldEmpty("timeZone")) {
            timeZone = DateTimeZone.forID(calendar.getAsString("timeZone"));
        } else {
            // default timeZone
            timeZone = DateTimeZone.getDefault();
        }
    }

    /**
     * Запросить определение календарного дня недели
     *
     * @param dayOfWeek  день недели (1 - 7)
     * @return CalendarDay
     */
    public CalendarDay getDay(Integer dayOfWeek) {
        // Returns null for a day number that has no record.
        return weekDayMap.get(dayOfWeek);
    }

    /**
     * Получить рабочий период недели
     *
     * @return Period
     */
    public Period getWeekWorkPeriod() {
        return weekWorkPeriod;
    }

    public String getShortName() {
        return shortName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Integer getEntityTypeId() {
        return entityTypeId;
    }

    public Map<Integer, CalendarDay> getWeekDayMap() {
        // Returns the stored map itself, so changes made through it are seen by getDay.
        return weekDayMap;
    }

    public Integer getCalendarId() {
        return calendarId;
    }

    public Integer getWorkspaceId() {
        return workspaceId;
    }

    public List<String> getAllowedEventTypes() {
        return allowedEventTypes;
    }

    public DateTimeZone getTimeZone() {
        return timeZone;
    }

    @Override
    public String toString() {
        // Each day prints as its map entry, key=CalDay [...], one per line.
        return "Calendar [id=" + calendarId + " shortName=" + shortName
                + ", displayName=" + displayName + ", allowedEventTypes=" + allowedEventTypes
                + ", weekDays:\n" + CommonUtils.join(weekDayMap.entrySet(), "\n") + "\n]";
    }

}
