/*
 * Schedules runs at a fixed time of day on working days of a calendar, stepping by daysCount
 * working days once the start time has passed timeOfDay. Every constructor funnels into the
 * four-argument one, where a calendar name is first resolved through CacheManager; that
 * constructor sets the fields and validates. It also overrides doShift, so a shift set on the
 * service moves the date by plain time units or by calendar units, and then pins the time back to
 * timeOfDay.
 */
package ru.ip.server.module.planning;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalTime;

import ru.ip.server.cache.CacheManager;
import ru.ip.server.calendar.CalendarDescription;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.utils.CalendarUtils;

public class WorkingDailyPlanningService extends TimeOfDayPlanningService {

    /**
     * Количество рабочих дней
     */
    private final Integer daysCount;

    public WorkingDailyPlanningService(String calendarName,
                                       LocalTime timeOfDay,
                                       Integer daysCount) {
        this(DateTimeZone.getDefault(), calendarName, timeOfDay, daysCount);
    }

    public WorkingDailyPlanningService(DateTimeZone dateTimeZone,
                                       String calendarName,
                                       LocalTime timeOfDay,
                                       Integer daysCount) {
        this(dateTimeZone,
                CacheManager.getInstance().getCalendarDescription(calendarName),
                timeOfDay,
                daysCount);
    }

    public WorkingDailyPlanningService(CalendarDescription calendarDescription,
                                       LocalTime timeOfDay,
                                       Integer daysCount) {
        this(DateTimeZone.getDefault(), calendarDescription, timeOfDay, daysCount);
    }

    public WorkingDailyPlanningService(DateTimeZone dateTimeZone,
                                       CalendarDescription calendarDescription,
                                       LocalTime timeOfDay,
                                       Integer daysCount) {
        this.dateTimeZone = dateTimeZone;
        this.calendarDescription = calendarDescription;
        this.timeOfDay = timeOfDay;
        this.daysCount = daysCount;

        // Validation runs in the constructor so a missing timeOfDay or daysCount fails when the
        // service is built rather than on first use.
        validate();
    }

    @Override
    public void validate() {
        if (timeOfDay == null) {
            throw new ValidationException(String.format(PROVIDE_PARAMETER_FOR_REPEAT_TYPE,
                    "'Время дня' (timeOfDay)",
                    getClass().getSimpleName()));
        }

        if (daysCount == null) {
            throw new ValidationException(String.format(PROVIDE_PARAMETER_FOR_REPEAT_TYPE,
                    "'Кол-во единиц'",
                    getClass().getSimpleName()));
        }
    }

    @Override
    DateTime doShift(DateTime dateTime) {
        // A shift counts only when both the unit and the count have been set; otherwise the date
        // is returned unchanged.
        if (shiftTimeUnit == null || shiftUnitCount == null) {
            return dateTime;
        }

        DateTime shiftedDateTime;

        // With no calendar the unit is added as plain time; with one, CalendarUtils adds the
        // period by the calendar in dateTimeZone.
        if (calendarDescription == null) {
            // применяем сдвиг
            shiftedDateTime = shiftTimeUnit.plusInterval(dateTime, shiftUnitCount);
        } else {
            // применяем сдвиг по рабочему календарю
            shiftedDateTime = CalendarUtils.plusPeriodByCalendar(
                    calendarDescription,
                    dateTimeZone,
                    dateTime,
                    shiftTimeUnit.toPeriod(shiftUnitCount));
        }

        // выставляем указанное время
        return shiftedDateTime.withTime(timeOfDay);
    }

    @Override
    public DateTime getNextTimeWithoutCalendar(DateTime startDateTime) {
        validate();

        // On a non-working day the next working day at timeOfDay is returned directly, and
        // daysCount is not applied.
        if (!CalendarUtils.isWorkingDay(calendarDescription, startDateTime)) {
            DateTime nextWorkDay = CalendarUtils.getNextWorkDay(calendarDescription, startDateTime);
            return nextWorkDay.withTime(timeOfDay);
        }

        LocalTime startTime = startDateTime.toLocalTime();
        // With timeOfDay 09:00 and a working-day start, 08:30 gives 09:00 that same day, while
        // 10:00 goes through addWorkDays with daysCount. Because getNextTimeWithoutShift adds one
        // millisecond after a rejected run, a retry always takes this branch.
        if (startTime.isAfter(timeOfDay)) {
            DateTime nextWorkDay = CalendarUtils.addWorkDays(
                    calendarDescription,
                    null,
                    startDateTime,
                    daysCount);
            return nextWorkDay.withTime(timeOfDay);
        }

        return startDateTime.withTime(timeOfDay);
    }

    @Override
    public String toString() {
        return "DailyPlanningService{" +
                "timeOfDay=" + timeOfDay +
                '}';
    }

}
