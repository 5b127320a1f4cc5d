/*
 * Provides static calendar arithmetic: adding or subtracting periods and whole work days under a
 * named working calendar, counting work days between two instants, testing whether a day or moment
 * is working, and trimming DateTimes to day, week and month bounds. Calendar-aware methods fetch
 * the CalendarDescription from the CacheManager cache by name and may turn a zone string into a
 * DateTimeZone. They then either delegate to CalendarEngine or walk day by day, where exception
 * events from CalendarEvent override the weekly schedule. A second group keeps calendar events and
 * entity records in step through CalendarEventMapping, and deletes event or calendar-day rows with
 * direct SQL. The rest builds DateTimes in the current user's time zone; every member is static
 * and the class keeps no mutable state.
 */
package ru.ip.server.utils;

import java.sql.Time;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;
import java.util.Optional;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Days;
import org.joda.time.Duration;
import org.joda.time.LocalDate;
import org.joda.time.LocalTime;
import org.joda.time.Period;

import ru.ip.server.Constants;
import ru.ip.server.EntityNameConstants;
import ru.ip.server.FieldNameConstants;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.calendar.CalendarDay;
import ru.ip.server.calendar.CalendarDescription;
import ru.ip.server.calendar.CalendarEngine;
import ru.ip.server.calendar.CalendarEvent;
import ru.ip.server.calendar.CalendarEventMapping;
import ru.ip.server.calendar.CalendarEventType;
import ru.ip.server.calendar.CalendarEvents;
import ru.ip.server.calendar.TimeZone;
import ru.ip.server.database.sql.DDLEngine;
import ru.ip.server.database.table.single.Workspace;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.message.MessageType;
import ru.ip.server.measureunit.TimeUnits;
import ru.ip.server.security.User;

@SuppressWarnings("ALL")

public class CalendarUtils {
    /**
     * Format template whose %s receives the calendar's display name; addWorkDays and
     * getNextWorkDay throw with it, and getWorkDays logs it as a warning.
     */
    public static final String NO_WORKING_DAYS_IN_CALENDAR = "В календаре %s нет рабочих дней.";
    /**
     * Cap on loop passes in addWorkDays and getWorkDays, about a century of one-day steps;
     * exceeding it throws ServerException instead of looping on.
     */
    public static final int MAX_ADDABLE_WORKING_DAYS = 36500;

    private CalendarUtils() {
        /* Private constructor */
    }

    /**
     * Used for the warnings in getWorkDays and beforeSaveSetCalendarEventMapping.
     */
    private static final Log log = Log.getLogger(CalendarUtils.class.getName());

    /**
     * The unit name is matched to a TimeUnits constant by CommonUtils.searchEnumItemByName, and
     * that constant turns the count into Period fields.
     */
    public static Period createPeriodByTimeUnit(String timeUnitString, int unitCount) {
        TimeUnits timeUnit = CommonUtils.searchEnumItemByName(TimeUnits.class, timeUnitString);
        return timeUnit.toPeriod(unitCount);
    }

    /**
     * With an empty calendar name the period is added as plain chronology arithmetic, so weekends
     * and holidays count; otherwise CalendarEngine built from the name does the addition.
     */
    public static DateTime addPeriod(String calendarName, DateTime dateTime, Period period) {
        if (CommonUtils.isEmpty(calendarName)) {
            return dateTime.plus(period);
        }
        CalendarEngine ce = new CalendarEngine(calendarName);
        return ce.plus(dateTime, period);
    }


    /**
     * Has no empty-name shortcut: the description is always fetched from the cache, and the engine
     * receives the resolved zone, which is null for a null or empty zone string.
     */
    public static DateTime addPeriod(String calendarName, String timeZoneIdOrName, DateTime dateTime, Period period) {
        CalendarDescription calendarDescription = CacheManager.getInstance().getCalendarDescription(calendarName);
        DateTimeZone dateTimeZone = getDateTimeZoneByZoneIrOfName(timeZoneIdOrName);
        CalendarEngine ce = new CalendarEngine(calendarDescription, dateTimeZone);
        return ce.plus(dateTime, period);
    }

    /**
     * по timeZoneIdOrName ищет соот-щий DateTimeZone
     */
    public static DateTimeZone getDateTimeZoneByZoneIrOfName(String timeZoneIdOrName) {
        // Null or empty input yields null, which callers pass on to CalendarEngine or treat as
        // keeping the DateTime's own zone.
        if (timeZoneIdOrName == null || timeZoneIdOrName.isEmpty()) {
            return null;
        }
        // The input is first used as a key for a cached TimeZone, whose short name becomes the
        // Joda ID. Any exception there falls back to reading the input itself as a Joda ID such as
        // "Europe/Moscow". A failure in that fallback escapes the method.
        try {
            TimeZone timeZone = CacheManager.getInstance().getTimeZone(timeZoneIdOrName);
            return DateTimeZone.forID(timeZone.getShortName());
        } catch (Exception e) {
            return DateTimeZone.forID(timeZoneIdOrName);
        }
    }

    /**
     * The Time's epoch milliseconds are used as a duration: a Time of 7,200,000 ms becomes a
     * Period of two hours, since Period(long) fills only hours, minutes, seconds and millis.
     */
    public static Timestamp addPeriod(String calendarName, Timestamp dateTime, Time time) {
        DateTime resultDateTime = addPeriod(calendarName, CastUtils.getDateTime(dateTime), new Period(time.getTime()));
        return CastUtils.getTimestampValue(resultDateTime);
    }

    /**
     * Same conversion as the overload above, with the calendar interpreted in the resolved zone.
     */
    public static Timestamp addPeriod(String calendarName, String timeZoneIdOrName, Timestamp dateTime, Time time) {
        DateTime resultDateTime = addPeriod(calendarName, timeZoneIdOrName, CastUtils.getDateTime(dateTime), new Period(time.getTime()));
        return CastUtils.getTimestampValue(resultDateTime);
    }

    /**
     * For callers that already hold a description and zone, so no cache lookup or zone resolution
     * happens.
     */
    public static DateTime plusPeriodByCalendar(CalendarDescription calendarDescription, DateTimeZone dateTimeZone, DateTime dateTime, Period period) {
        CalendarEngine ce = new CalendarEngine(calendarDescription, dateTimeZone);
        return ce.plus(dateTime, period);
    }

    /**
     * Calendar-aware difference between two instants, computed by CalendarEngine.delta without an
     * explicit zone.
     */
    public static Period getPeriod(String calendarName, DateTime stDateTime, DateTime enDateTime) {
        CalendarEngine ce = new CalendarEngine(calendarName);
        return ce.delta(stDateTime, enDateTime);
    }

    /**
     * Same as the overload above, but the engine works in the zone resolved from the string.
     */
    public static Period getPeriod(String calendarName, String timeZoneIdOrName, DateTime stDateTime, DateTime enDateTime) {
        DateTimeZone dateTimeZone = getDateTimeZoneByZoneIrOfName(timeZoneIdOrName);
        CalendarEngine ce = new CalendarEngine(calendarName, dateTimeZone);
        return ce.delta(stDateTime, enDateTime);
    }

    /**
     * Subtraction counterpart of plusPeriodByCalendar, with no zone passed to the engine.
     */
    public static DateTime minusPeriodByCalendar(CalendarDescription calendarDescription, DateTime dateTime, Period period) {
        CalendarEngine ce = new CalendarEngine(calendarDescription);
        return ce.minus(dateTime, period);
    }

    /**
     * The zone string is resolved first; an empty one gives the engine a null zone.
     */
    public static DateTime minusPeriodByCalendar(CalendarDescription calendarDescription, String timeZoneIdOrName, DateTime dateTime, Period period) {
        DateTimeZone dateTimeZone = getDateTimeZoneByZoneIrOfName(timeZoneIdOrName);
        CalendarEngine ce = new CalendarEngine(calendarDescription, dateTimeZone);
        return ce.minus(dateTime, period);
    }

    /**
     * Only a null name takes the plain-arithmetic path; an empty string still goes to the cache
     * lookup, unlike addPeriod, which tests for emptiness.
     */
    public static DateTime minusPeriod(String calendarName, DateTime dateTime, Period period) {
        if (calendarName == null) {
            return dateTime.minus(period);
        }
        return minusPeriodByCalendar(CacheManager.getInstance().getCalendarDescription(calendarName), dateTime, period);
    }

    public static DateTime minusPeriod(String calendarName, String timeZoneIdOrName, DateTime dateTime, Period period) {
        if (calendarName == null) {
            return dateTime.minus(period);
        }
        return minusPeriodByCalendar(CacheManager.getInstance().getCalendarDescription(calendarName), timeZoneIdOrName, dateTime, period);
    }

    /**
     * The start day counts as the first candidate, and the result is midnight after the last
     * counted day. Example with a Monday-to-Friday schedule: one work day from Friday 15:00
     * returns Saturday 00:00. A zero or negative count skips the loop and returns the start day's
     * midnight.
     */
    public static DateTime addWorkDays(CalendarDescription calendarDescription, DateTimeZone dateTimeZone, DateTime startDateTime, Integer daysCount) {
        // The zone is applied before truncation, so day boundaries and weekdays are those of the
        // calendar's zone.
        DateTime dateTime = dateTimeZone != null ? startDateTime.withZone(dateTimeZone) : startDateTime;
        DateTime resDateTime = getDayStart(dateTime);
        int iCount = 0;
        boolean hasWorkingDays = false;
        CalendarEvents calendarEvents = CalendarEvents.getCalendarEvents(calendarDescription.getCalendarId());
        // Events ahead of the start are consumed strictly in list order. Only the current one is
        // tested, so an event matches only while it is the current one when the walk reaches it.
        List<CalendarEvent> eventList = calendarEvents.getForwardEvens(dateTime);
        CalendarEvent nextEvent = null;
        ListIterator<CalendarEvent> eventIterator = eventList.listIterator();
        if (eventIterator.hasNext()) {
            nextEvent = eventIterator.next();
        }
        while (daysCount > 0) {
            // After more than seven passes without meeting a working weekday, the weekly schedule
            // is taken to have none. Passes over events count too, and working events never set
            // the flag.
            if (iCount > 7 && !hasWorkingDays) {
                throw new IllegalArgumentException(String.format(NO_WORKING_DAYS_IN_CALENDAR, calendarDescription.getDisplayName()));
            }
            // A matching event is consumed whole in one pass rather than day by day.
            if (nextEvent != null && nextEvent.isInEvent(resDateTime)) {
                if (nextEvent.isWorkingTime()) {
                    Integer eventDays = nextEvent.getDaysCount();
                    // When the remaining count is below the event's length per CommonUtils.isLess,
                    // the answer falls inside the event: two days left in a five-day working event
                    // gives the current position plus two days. An equal count is subtracted to
                    // zero instead, and the result becomes the event's end.
                    if (CommonUtils.isLess(daysCount, eventDays)) {
                        return resDateTime.plusDays(daysCount);
                    }
                    daysCount -= eventDays;
                }
                // Non-working events are skipped outright, so their days never reduce the count;
                // the walk resumes at the event's end instant.
                resDateTime = nextEvent.getEnd();
                if (eventIterator.hasNext()) {
                    nextEvent = eventIterator.next();
                } else {
                    nextEvent = null;
                }
            } else {
                // The weekday is read before stepping, so the day credited is the one just left,
                // which is why the result lands on the following midnight.
                Integer dayOfWeek = resDateTime.getDayOfWeek();
                resDateTime = resDateTime.plusDays(1);
                if (calendarDescription.getDay(dayOfWeek).isWorkingDay()) {
                    daysCount--;
                    hasWorkingDays = true;
                }
            }
            iCount++;
            // Guards against runaway walks, for example a very large count or events that never
            // advance the position.
            if (CommonUtils.isMore(iCount, MAX_ADDABLE_WORKING_DAYS)) {
                throw new ServerException("В методе addWorkDays что-то пошло не так. Превышено максимальное кол-во итераций: " + MAX_ADDABLE_WORKING_DAYS);
            }
        }
        return resDateTime;
    }

    /**
     * Uses no zone conversion, so days are counted in the DateTime's own zone.
     */
    public static DateTime addWorkDays(CalendarDescription calendarDescription, DateTime dateTime, Integer daysCount) {
        return addWorkDays(calendarDescription, null, dateTime, daysCount);
    }

    /**
     * A calendar name is required here, unlike addPeriod, because work days have no meaning
     * without a schedule.
     */
    public static DateTime addWorkDays(String calendarName, DateTime dateTime, Integer daysCount) {
        if (CommonUtils.isEmpty(calendarName)) {
            throw new IllegalArgumentException("addWorkDays: Не передано имя календаря.");
        }
        return addWorkDays(CacheManager.getInstance().getCalendarDescription(calendarName), null, dateTime, daysCount);
    }

    /**
     * Same as the overload above, but days are counted in the zone resolved from the string.
     */
    public static DateTime addWorkDays(String calendarName, String timeZoneIdOrName, DateTime dateTime, Integer daysCount) {
        if (CommonUtils.isEmpty(calendarName)) {
            throw new IllegalArgumentException("addWorkDays: Не передано имя календаря.");
        }
        return addWorkDays(CacheManager.getInstance().getCalendarDescription(calendarName), getDateTimeZoneByZoneIrOfName(timeZoneIdOrName), dateTime, daysCount);
    }

    /**
     * Сравнение только по дате
     */
    public static Integer compareDate(DateTime dateTime1, DateTime dateTime2) {
        // Each value is converted to a date in its own zone, so two instants in different zones
        // can compare by different dates even when they are equal as instants.
        LocalDate ld1 = dateTime1.toLocalDate();
        LocalDate ld2 = dateTime2.toLocalDate();
        return ld1.compareTo(ld2);
    }

    /**
     * Сравнение по дате и времени
     */
    public static Integer compareDateTime(DateTime dateTime1, DateTime dateTime2) {
        return dateTime1.compareTo(dateTime2);
    }

    public static Integer compareWithoutMills(DateTime dateTime1, DateTime dateTime2) {
        // Zeroing the milliseconds makes instants within the same second equal: 10:00:00.100
        // against 10:00:00.900 gives 0, and 10:00:00.999 against 10:00:01.000 gives -1.
        return dateTime1.withMillisOfSecond(0).compareTo(dateTime2.withMillisOfSecond(0));
    }

    public static int comparePeriod(Period p1, Period p2) {
        // Periods with months or days have no fixed length, so both are measured from one shared
        // anchor, the current moment. The result can depend on today: from mid-January one month
        // is 31 days and beats 30 days, while from mid-April the two compare equal.
        DateTime dt = new DateTime();
        Duration d1 = p1.toDurationFrom(dt);
        Duration d2 = p2.toDurationFrom(dt);
        return d1.compareTo(d2);
    }

    public static DateTime getDayEnd(DateTime dateTime) {
        // Last millisecond of the same local day, in the DateTime's own zone.
        return dateTime.withHourOfDay(23).withMinuteOfHour(59).withSecondOfMinute(59).withMillisOfSecond(999);
    }

    public static Integer getDaysBetween(DateTime dateTime1, DateTime dateTime2) {
        // Both values are truncated to the start of their day, so only dates count: Monday 23:59
        // to Tuesday 00:01 gives 1, and reversed arguments give a negative value.
        return Days.daysBetween(dateTime1.withTimeAtStartOfDay(), dateTime2.withTimeAtStartOfDay()).getDays();
    }

    public static DateTime getDayStart(DateTime dateTime) {
        // Midnight is set field by field in the DateTime's own zone, keeping that zone.
        return dateTime.withHourOfDay(0).withMinuteOfHour(0).withSecondOfMinute(0).withMillisOfSecond(0);
    }

    /**
     * Returns the input day's midnight when that day is working, otherwise the first later working
     * day. An exception event on the input day decides first: a working one returns at once, and a
     * non-working one moves the search to the event's end.
     */
    public static DateTime getNextWorkDay(CalendarDescription calendarDescription, final DateTime inpDateTime) {
        DateTime crrDateTime = getDayStart(inpDateTime);
        int iCount = 0;
        CalendarEvent cEvent = CalendarEvent.getCalendarEventOnDay(calendarDescription.getCalendarId(), crrDateTime, CalendarEventType.getExceptionTypes());
        if (cEvent != null) {
            if (cEvent.isWorkingTime()) {
                return crrDateTime;
            }
            crrDateTime = cEvent.getEnd();
        }
        // Each step calls isWorkingDay, which looks up that day's own exception event, so later
        // events are also respected. A hundred steps without success throws the no-working-days
        // error.
        while (!isWorkingDay(calendarDescription, crrDateTime)) {
            crrDateTime = crrDateTime.plusDays(1);
            if (++iCount > 100) {
                throw new IllegalArgumentException(String.format(NO_WORKING_DAYS_IN_CALENDAR, calendarDescription.getDisplayName()));
            }
        }
        return crrDateTime;
    }

    public static DateTime getNextWorkDay(String calendarName, final DateTime inpDateTime) {
        return getNextWorkDay(CacheManager.getInstance().getCalendarDescription(calendarName), inpDateTime);
    }

    /**
     * Mirror of getNextWorkDay that walks backwards: a non-working event on the input day moves
     * the search to the event's start, and the loop then steps one day back at a time, with the
     * same hundred-step limit.
     */
    public static DateTime getPrevWorkDay(String calendarName, final DateTime inpDateTime) {
        DateTime crrDateTime = getDayStart(inpDateTime);
        int iCount = 0;
        CalendarDescription cDescription = CacheManager.getInstance().getCalendarDescription(calendarName);
        CalendarEvent cEvent = CalendarEvent.getCalendarEventOnDay(cDescription.getCalendarId(), crrDateTime, CalendarEventType.getExceptionTypes());
        if (cEvent != null) {
            if (cEvent.isWorkingTime()) {
                return crrDateTime;
            }
            crrDateTime = cEvent.getStart();
        }
        while (!isWorkingDay(cDescription, crrDateTime)) {
            crrDateTime = crrDateTime.minusDays(1);
            if (++iCount > 100) {
                throw new IllegalArgumentException(String.format("В календаре %s нет рабочих дней.", cDescription.getDisplayName()));
            }
        }
        return crrDateTime;
    }

    public static DateTime getWeekEnd(DateTime dateTime) {
        // Joda weekdays run from Monday = 1 to Sunday = 7, so adding 7 minus the weekday reaches
        // Sunday: Wednesday (3) plus 4 days gives Sunday 23:59:59.999.
        return getDayEnd(dateTime.plusDays(7 - dateTime.getDayOfWeek()));
    }

    public static DateTime getWeekStart(DateTime dateTime) {
        // Subtracting weekday minus one reaches Monday: Wednesday minus 2 days gives Monday 00:00.
        return getDayStart(dateTime.minusDays(dateTime.getDayOfWeek() - 1));
    }

    public static DateTime getMonthStart(DateTime dateTime) {
        return getDayStart(dateTime.withDayOfMonth(1));
    }

    public static DateTime getMonthEnd(DateTime dateTime) {
        // Start of the next month minus one millisecond is the last instant of this month; in a
        // leap-year February that is the 29th at 23:59:59.999.
        return getMonthStart(dateTime).plusMonths(1).minusMillis(1);
    }

    /**
     * Counts working days from the start date up to but excluding the end date, and negates the
     * count when the arguments are reversed. Under a Monday-to-Friday schedule, Monday to
     * Wednesday gives 2. Unlike addWorkDays, a schedule with no working weekday is logged and
     * yields 0 instead of throwing.
     */
    public static Integer getWorkDays(String calendarName, DateTime stDateTime, DateTime fnDateTime) {
        if (stDateTime.isAfter(fnDateTime)) {
            return -getWorkDays(calendarName, fnDateTime, stDateTime);
        }
        DateTime cDateTime = stDateTime;
        CalendarDescription cDescription = CacheManager.getInstance().getCalendarDescription(calendarName);
        // Only exception-type events within the range are fetched, and they are consumed in list
        // order, as in addWorkDays.
        List<CalendarEvent> eventList = CalendarEvent.getCalendarEventList(cDescription.getCalendarId(), stDateTime, fnDateTime,
                CalendarEventType.getExceptionTypes());
        CalendarEvent nextEvent = null;
        ListIterator<CalendarEvent> eventIterator = eventList.listIterator();
        if (eventIterator.hasNext()) {
            nextEvent = eventIterator.next();
        }
        Integer resWorkDays = 0;
        int iCount = 0;
        boolean hasWorkDays = false;
        // The loop compares dates only, so the start's time of day plays no part, and plusDays
        // keeps that time on every step.
        while (compareDate(cDateTime, fnDateTime) < 0) {
            if (iCount > 7 && !hasWorkDays) {
                log.warn(String.format(NO_WORKING_DAYS_IN_CALENDAR, cDescription.getDisplayName()));
                return 0;
            }
            if (nextEvent != null && nextEvent.isInEvent(cDateTime)) {
                if (nextEvent.isWorkingTime()) {
                    // A working event that runs past the end date is cut off there, and the
                    // remaining days to the end are added without consulting the schedule.
                    if (compareDate(nextEvent.getEnd(), fnDateTime) > 0) {
                        return resWorkDays + getDaysBetween(cDateTime, fnDateTime);
                    }
                    // A working event that ends within the range adds its full length, even for
                    // days that the weekly schedule would treat as off.
                    resWorkDays += nextEvent.getDaysCount();
                }
                cDateTime = nextEvent.getEnd();
                if (eventIterator.hasNext()) {
                    nextEvent = eventIterator.next();
                } else {
                    nextEvent = null;
                }
            } else {
                // Runs only when no event covers the day, so the day at an event's end is judged
                // in the next pass, by its own event if one starts there.
                Integer dayOfWeek = cDateTime.getDayOfWeek();
                cDateTime = cDateTime.plusDays(1);
                if (cDescription.getDay(dayOfWeek).isWorkingDay()) {
                    resWorkDays += 1;
                    hasWorkDays = true;
                }
            }
            iCount++;
            // Same runaway guard as in addWorkDays.
            if (CommonUtils.isMore(iCount, MAX_ADDABLE_WORKING_DAYS)) {
                throw new ServerException("В методе getWorkDays что-то пошло не так. Превышено максимальное кол-во итерраций: " + MAX_ADDABLE_WORKING_DAYS);
            }
        }
        return resWorkDays;
    }


    /**
     * Проверка рабочего дня
     * @param calendarShortName - краткое имя календаря из БД
     * @param dateTime - дата для проверки
     * @return true - если рабочий день, иначе false
     */
    public static Boolean isWorkingDay(String calendarShortName, DateTime dateTime) {
        CalendarDescription cDescription = CacheManager.getInstance().getCalendarDescription(calendarShortName);
        return isWorkingDay(cDescription, dateTime);
    }

    /**
     * Finds the exception event recorded for that day, if any, and lets the three-argument
     * overload decide.
     */
    public static Boolean isWorkingDay(CalendarDescription cDescription, DateTime dateTime) {
        CalendarEvent cEvent = CalendarEvent.getCalendarEventOnDay(cDescription.getCalendarId(), dateTime,
                CalendarEventType.getExceptionTypes());
        return isWorkingDay(cDescription, dateTime, cEvent);
    }

    public static Boolean isWorkingDay(CalendarDescription cDescription, DateTime dateTime, CalendarEvent cEvent) {
        // An event overrides the weekly schedule only when the instant lies inside it; otherwise
        // the answer comes from the ISO weekday's CalendarDay.
        if (cEvent != null && cEvent.isInEvent(dateTime)) {
            return cEvent.isWorkingTime();
        }
        CalendarDay cDay = cDescription.getDay(dateTime.getDayOfWeek());
        return cDay.isWorkingDay();
    }

    /**
     * Проверяет на рабочее время для той же даты
     *
     * @param cDescription календарь
     * @param dateTime      дата
     * @return true — если да
     */
    public static boolean isWorkingTime(CalendarDescription cDescription, DateTime dateTime) {
        // Same event lookup as isWorkingDay, but the answer depends on the time of day as well.
        CalendarEvent cEvent = CalendarEvent.getCalendarEventOnDay(cDescription.getCalendarId(), dateTime, CalendarEventType.getExceptionTypes());
        return isWorkingTime(cDescription, dateTime, cEvent);
    }

    /**
     * Проверяет на рабочее время для той же даты
     *
     * @param cDescription календарь
     * @param dateTime      дата
     * @return true — если да
     */
    public static boolean isWorkingTime(CalendarDescription cDescription, DateTime dateTime, CalendarEvent cEvent) {
        // Outside an event, the local time in the DateTime's zone is checked against that
        // weekday's working hours.
        if (cEvent != null && cEvent.isInEvent(dateTime)) {
            return cEvent.isWorkingTime();
        }
        CalendarDay cDay = cDescription.getDay(dateTime.getDayOfWeek());
        return cDay.isInWorkTime(dateTime.toLocalTime());
    }

    public static void removeEntityFromCalendar(EntityDTO entityDTO) {
        // Removes every ipcalendarevent row tied to the record's entity type and key value,
        // running the statement in the system workspace.
        String deleteSql = "DELETE FROM ipcalendarevent WHERE ENTITYTYPE_ID=" + entityDTO.getEntityTypeId() +
                " AND ENTITY_ID=" + entityDTO.getKeyValue();
        DDLEngine.executeCommand(Constants.SYSTEM_WORKSPACE_ID, deleteSql);
    }

    /**
     * Событие не связано с записью - создаем запись в конкретной сущности по маппингу
     */
    public static void createRecordByEvent(EntityDTO event) {
        // Applies only to an event bound to no record (both entityTypeId and entityId empty) whose
        // eventType is set and, once lowercased, is not an exception type.
        if (event.isFieldEmpty("entityTypeId") && event.isFieldEmpty("entityId")
                && Boolean.FALSE.equals(event.isFieldEmpty("eventType"))
                && Boolean.FALSE.equals(CalendarEventType.getExceptionTypes().contains(event.getAsString("eventType").toLowerCase()))) {
            // Finds the active mapping for this event type among workspaces allowed for calendars;
            // getRecord yields the matching record, if any.
            EntityDTO cemDTO = QueryUtils.select()
                    .from(EntityNameConstants.CALENDAREVENTMAPPING)
                    .where("eventType=:evtype and workspaceId in (:_ws_ids) and isActive=1")
                    .bind("evtype", event.getAsString("eventType"))
                    .bind("_ws_ids", CalendarEventMapping.getAllowedCalendarWorkspaceIds())
                    .getRecord();
            // When a mapping is found, it builds the target record from the event. Otherwise a
            // warning is added to the user-facing context messages and nothing is thrown.
            if (!CommonUtils.isEmpty(cemDTO)) {
                CalendarEventMapping cem = new CalendarEventMapping(cemDTO);
                cem.createRecordByEvent(event);
            } else {
                ContextUtils.addMessage("Настройки меппинга не найдены для события '" + event.getAsString("eventType") + "' и рабочего пространства " + ContextUtils.getWorkspaceId(), MessageType.WARNING);
            }
        }
    }

    /**
     * Добавлена, изменена, удалена сущность - надо синхронозировать с событием календаря
     */
    public static void syncRecordWithEvent(EntityDTO entityDTO) {
        // Empty DTOs and records of the history and comment tables are never synchronised.
        if (CommonUtils.isEmpty(entityDTO) || "history".equalsIgnoreCase(entityDTO.getTableName()) || EntityNameConstants.COMMENT_NAME.equalsIgnoreCase(entityDTO.getTableName())) {
            return;
        }
        // The mapping is cached per entity type; a record is synced only when a non-empty mapping
        // exists.
        CalendarEventMapping cem = CacheManager.getInstance().getCalendarEventMapping(entityDTO.getEntityTypeId());
        if (cem != null && !cem.isEmpty()) {
            cem.syncRecordWithEvent(entityDTO);
        }
    }

    /**
     * Массовая синхронизация записей
     */
    public static void syncRecordsWithEvents(String tableName, List<EntityDTO> recordList) {
        // A null table name is rejected, while an empty list returns before any cache lookup.
        if (tableName == null) {
            throw new IllegalArgumentException("tableName can't be null");
        }
        if (CommonUtils.isEmpty(recordList)) {
            return;
        }
        // The entity type is resolved from the table name in the current context workspace. Unlike
        // syncRecordWithEvent, the mapping must also be active.
        Integer entityTypeId = CacheManager.getInstance().getEntityTypeId(ContextUtils.getWorkspaceId(), tableName);
        CalendarEventMapping calendarEventMapping = CacheManager.getInstance().getCalendarEventMapping(entityTypeId);
        if (calendarEventMapping == null || calendarEventMapping.isEmpty() || !calendarEventMapping.isActive()) {
            return;
        }
        // Records are synced one at a time, in list order, through the same mapping.
        for (EntityDTO entityDTO : recordList) {
            calendarEventMapping.syncRecordWithEvent(entityDTO);
        }
    }

    /**
     * Событие создано или обновлено - надо обновить запись
     */
    public static void syncEventWithRecord(EntityDTO event, final EntityDTO oldevent) {
        if (CommonUtils.isEmpty(event)) {
            return;
        }
        // The event's entityTypeId names the source entity; events without one leave no record to
        // update.
        Integer sourceEntityTypeId = event.getAsInteger("entityTypeId");
        if (sourceEntityTypeId != null) {
            CalendarEventMapping cem = CacheManager.getInstance().getCalendarEventMapping(sourceEntityTypeId);
            if (!cem.isEmpty()) {
                // Both the new and the previous state of the event go to the mapping, which
                // decides what to write back.
                cem.syncEventWithRecord(event, oldevent);
            }
        }
    }

    /**
     * Удалить события, связанные с сущностью
     */
    public static void deleteCalendarEvents(Integer entityTypeId, Integer entityId) {
        // No deletion happens for the calendar-event entity type itself.
        if (EntityNameConstants.CALENDAREVENT.equals(entityTypeId)) {
            return;
        }
        CalendarEventMapping cem = CacheManager.getInstance().getCalendarEventMapping(entityTypeId);
        // Linked events are deleted only when a non-empty mapping exists for the entity type.
        if (!cem.isEmpty()) {
            QueryUtils.deleteRecords("calendarevent", "entityTypeId=" + entityTypeId + " and entityId=" + entityId);
        }
    }

    /**
     * A null id does nothing; otherwise every day row of that calendar is removed from the system
     * schema in the system workspace.
     */
    static void deleteCalendarDays(Integer calendarId) {
        if (calendarId == null) {
            return;
        }
        String deleteSql = "DELETE FROM system.ipcalendarday WHERE CALENDAR_ID=" + calendarId;
        DDLEngine.executeCommand(Constants.SYSTEM_WORKSPACE_ID, deleteSql);
    }

    public static DateTime setLocalTime(DateTime dateTime, LocalTime localTime) {
        // Keeps the date in the DateTime's own zone and replaces the whole time of day with the
        // LocalTime's fields, down to milliseconds.
        DateTime sDateTime = CalendarUtils.getDayStart(dateTime);
        return sDateTime
                .withHourOfDay(localTime.getHourOfDay())
                .withMinuteOfHour(localTime.getMinuteOfHour())
                .withSecondOfMinute(localTime.getSecondOfMinute())
                .withMillisOfSecond(localTime.getMillisOfSecond());
    }

    public static String getCalendarNameById(Integer calendarId) {
        if (calendarId != null) {
            // Reads only the short-name column; a null id or a missing calendar yields null.
            EntityDTO calendar = QueryUtils.select(FieldNameConstants.SHORT_NAME).from(EntityNameConstants.CALENDAR).whereId(calendarId).getRecord();
            if (!CommonUtils.isEmpty(calendar)) {
                calendar.setReadOnly();
                return calendar.getAsString(FieldNameConstants.SHORT_NAME);
            }
        }
        return null;
    }

    /**
     * Runs only for calendar-event-mapping DTOs. Missing data deactivates the mapping by setting
     * isActive to false, but processing still continues.
     */
    public static void beforeSaveSetCalendarEventMapping(EntityDTO calendarEventMappingDTO) {
        if (!CommonUtils.isSame(calendarEventMappingDTO.getEntityTypeId(), EntityNameConstants.CALENDAREVENTMAPPING)) {
            return;
        }
        Integer entityTypeId = calendarEventMappingDTO.getAsInteger("entityTypeId");
        if (entityTypeId == null) {
            log.warn("EntityTypeId is NULL");
            calendarEventMappingDTO.set("isActive", false);
        }
        //Заполнение рабочего пространства на основе entityTypeId и проверка рабочего пространства календаря
        EntityDescription eDescription = CacheManager.getInstance().getEntityDescription(entityTypeId);
        // The workspace is always taken from the entity type's description and then read back from
        // the DTO for the checks below.
        calendarEventMappingDTO.set("workspaceId", eDescription.getWorkspaceId());
        Integer workspaceId = calendarEventMappingDTO.getAsInteger("workspaceId");
        if (workspaceId == null) {
            log.warn("Workspace is NULL for EntityType withId: " + entityTypeId);
            calendarEventMappingDTO.set("isActive", false);
        }
        Integer srcCalendarId = calendarEventMappingDTO.getAsInteger("calendarId");
        // A calendar from another workspace is replaced with the calendar id held by the mapping's
        // workspace.
        if (srcCalendarId != null) {
            CalendarDescription cd = new CalendarDescription(srcCalendarId);
            if (!CommonUtils.isSame(cd.getWorkspaceId(), workspaceId)) {
                Workspace workspace = CacheManager.getInstance().getWorkspace(workspaceId);
                calendarEventMappingDTO.set("calendarId", workspace.getCalendarId());
            }
        }
    }

    public static DateTime getServerDateTime() {
        // Current instant in the JVM default zone.
        return new DateTime(new Date());
    }

    public static int getDaysOfMonth(int year, int month) {
        // The 14th at noon exists in every month, so only the month's own range matters: month 2
        // of a leap year gives 29. A month outside 1 to 12 makes Joda throw.
        DateTime dateTime = new DateTime(year, month, 14, 12, 0, 0, 0);
        return dateTime.dayOfMonth().getMaximumValue();
    }

    public static int getDaysOfYear(int year) {
        // Returns 366 for leap years and 365 otherwise.
        DateTime dateTime = new DateTime(year, 1, 14, 12, 0, 0, 0);
        return dateTime.dayOfYear().getMaximumValue();
    }

    /**
     * Получить часовой пояс пользователя
     */
    public static DateTimeZone getUserTimeZone(Integer userId) {
        return UserUtils.getUserTimeZone(userId);
    }

    /**
     * Получить часовой пояс текущего пользователя
     */
    public static DateTimeZone getCurrentUserTimeZone() {
        // Falls back to the JVM default zone when there is no current user or the user's zone is
        // null.
        return Optional.ofNullable(ContextUtils.getCurrentUser()).map(User::getTimeZone).orElse(DateTimeZone.getDefault());
    }

    /**
     * Конвертация переданной даты в часовой пояс текущего пользователя
     */
    public static DateTime toCurrentUserTimeZone(DateTime dateTime) {
        // Same instant, with its fields shown in the user's zone.
        return dateTime.withZone(getCurrentUserTimeZone());
    }

    /**
     * Текущее время, привязанное к часовому поясу текущего пользователя
     */
    public static DateTime createCurrentUserDateTime() {
        return toCurrentUserTimeZone(DateTime.now());
    }

    /**
     * Создание даты с часовым поясом текущего пользователя
     */
    public static DateTime createCurrentUserDateTime(int year, int monthOfYear, int dayOfMonth, int hourOfDay, int minuteOfHour, int secondOfMinute) {
        // The fields are read as wall-clock time in the user's zone, with milliseconds set to
        // zero.
        return new DateTime(year, monthOfYear, dayOfMonth, hourOfDay, minuteOfHour, secondOfMinute, getCurrentUserTimeZone());
    }

    /**
     * Создание даты с часовым поясом текущего пользователя
     */
    public static DateTime createCurrentUserDateTime(int year, int monthOfYear, int dayOfMonth, int hourOfDay, int minuteOfHour) {
        // Seconds and milliseconds are zero.
        return new DateTime(year, monthOfYear, dayOfMonth, hourOfDay, minuteOfHour, 0, getCurrentUserTimeZone());
    }

    /**
     * Создание даты с часовым поясом текущего пользователя
     */
    public static DateTime createCurrentUserDateTime(int year, int monthOfYear, int dayOfMonth, int hourOfDay) {
        // Minutes, seconds and milliseconds are zero.
        return new DateTime(year, monthOfYear, dayOfMonth, hourOfDay, 0, 0, getCurrentUserTimeZone());
    }

    /**
     * Установка нового часового пояса, сохраняя локальные поля
     * Если null то возврашает переданный dateTime
     */
    public static DateTime changeTimeZoneRetainFields(final DateTime dateTime, final DateTimeZone dateTimeZone) {
        // A null DateTime is rejected, and a null zone returns the input unchanged.
        if (dateTime == null) {
            throw new ValidationException("changeTimeZoneRetainFields: dateTime can't be null");
        }
        if (dateTimeZone == null) {
            return dateTime;
        }
        // Keeps the wall-clock fields and changes the instant: 10:00 in UTC moved to a UTC+3 zone
        // becomes 10:00 there, which is three hours earlier as an instant.
        return dateTime.withZoneRetainFields(dateTimeZone);
    }
}
