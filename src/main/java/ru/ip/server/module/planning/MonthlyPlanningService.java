/*
 * Computes the next run instant for a schedule that fires at a fixed time of day on chosen days of
 * the month, optionally also on the month's last day or a number of days before it. getAllDays
 * merges the fixed days with the end-of-month days for one particular month.
 * getNextTimeWithoutCalendar walks that sorted list from the current day, and when nothing in the
 * month is left it moves to the first of the next month and rebuilds the list.
 */
package ru.ip.server.module.planning;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalTime;

import ru.ip.server.exception.ValidationException;
import ru.ip.server.utils.CalendarUtils;
import ru.ip.server.utils.CommonUtils;

public class MonthlyPlanningService extends TimeOfDayPlanningService {

    private final List<Integer> days;
    /**
     * When true, getAllDays adds end-of-month days to the fixed days.
     */
    private final Boolean onLastDay;
    /**
     * Offsets counted back from the month's last day; an empty list means the last day itself.
     */
    private final List<Integer> lastDays;

    public MonthlyPlanningService(LocalTime timeOfDay, List<Integer> days) {
        this(DateTimeZone.getDefault(), timeOfDay, days);
    }

    public MonthlyPlanningService(DateTimeZone dateTimeZone, LocalTime timeOfDay, List<Integer> days) {
        this(dateTimeZone, timeOfDay, days, false, new ArrayList<>());
    }

    public MonthlyPlanningService(LocalTime timeOfDay, List<Integer> days, Boolean onLastDay, List<Integer> lastDays) {
        this(DateTimeZone.getDefault(), timeOfDay, days, onLastDay, lastDays);
    }

    public MonthlyPlanningService(DateTimeZone dateTimeZone, LocalTime timeOfDay, List<Integer> days, Boolean onLastDay, List<Integer> lastDays) {
        this.dateTimeZone = dateTimeZone;
        this.timeOfDay = timeOfDay;
        this.days = days;
        this.onLastDay = onLastDay;
        this.lastDays = lastDays;
        validate();
    }

    public List<Integer> getDays() {
        return days;
    }

    public Boolean getOnLastDay() {
        return onLastDay;
    }

    public List<Integer> getLastDays() {
        return lastDays;
    }

    @Override
    public void validate() {
        if (timeOfDay == null)
            throw new ValidationException(String.format("Укажите параметр %s для %s", "'Время дня' (timeOfDay)", getClass().getSimpleName()));
        // The list is built for the current month only to test emptiness, which happens only when
        // days holds no non-null value and onLastDay is false.
        if (CommonUtils.isEmpty(getAllDays(DateTime.now())))
            throw new ValidationException(String.format("Укажите параметр %s для %s", "'Дни месяца' (days) или флаг 'Конец периода' (onLastDay)", getClass().getSimpleName()));
        for (Integer day : days) if (day > 31) throw new ValidationException("Некорректный номер дня месяца: " + day);
        if (!CommonUtils.isEmpty(lastDays))
            for (Integer day : lastDays)
                if (day > 27) throw new ValidationException("Некорректный номер для до конца месяца: " + day);
    }

    @Override
    public DateTime getNextTimeWithoutCalendar(DateTime startDateTime) {
        LocalTime startTime = startDateTime.toLocalTime();
        DateTime calcDateTime = startDateTime;
        if (startTime.isAfter(timeOfDay))
            calcDateTime = CalendarUtils.getDayStart(calcDateTime).plusDays(1);
        else
            calcDateTime = CalendarUtils.getDayStart(calcDateTime);
        // A start later than timeOfDay has already moved this to the next day, so an elapsed slot
        // today is skipped.
        int calcDay = calcDateTime.getDayOfMonth();
        // The list is rebuilt from calcDateTime's month, so end-of-month entries follow that
        // month's length.
        for (int day : getAllDays(calcDateTime)) {
            if (day < calcDay) continue;   //нужно до конца месяца проехать
            // A day number larger than the month, such as 31 in April, is skipped for this month.
            if (day > calcDateTime.dayOfMonth().getMaximumValue()) break;
            calcDateTime = calcDateTime.plusDays(day - calcDay);
            return calcDateTime.withTime(timeOfDay);
        }
        // Example: from the 20th of a 30-day month this adds 30 - 20 + 1 = 11 days, and the
        // recursive call then scans from day 1.
        int daysInMonth = CalendarUtils.getDaysOfMonth(calcDateTime.getYear(), calcDateTime.getMonthOfYear());  //переходим к первому дню следующего месяца
        return getNextTimeWithoutCalendar(calcDateTime.plusDays(daysInMonth - calcDay + 1));
    }

    /**
     * Merges fixed days with end-of-month days for dateTime's month, then removes duplicates and
     * nulls and sorts ascending: days [5, 30] with onLastDay true and lastDays [0, 2] in a 30-day
     * April gives 5, 30, 30, 28, then [5, 28, 30].
     */
    private List<Integer> getAllDays(final DateTime dateTime) {
        List<Integer> allDays = new ArrayList<>(days);
        if (onLastDay) {
            Integer periodDaysCount = CalendarUtils.getDaysOfMonth(dateTime.getYear(), dateTime.getMonthOfYear());
            if (CommonUtils.isEmpty(lastDays)) allDays.add(periodDaysCount);
            else for (Integer lastDay : lastDays) allDays.add(periodDaysCount - lastDay);
        }
        return allDays.stream()
                .distinct()
                .filter(Objects::nonNull)
                .sorted()
                .collect(Collectors.toList());
    }

    @Override
    public String toString() {
        return "MonthlyPlanningService{" +
                "timeOfDay=" + timeOfDay +
                ", days=" + days +
                ", onLastDay=" + onLastDay +
                ", lastDays=" + lastDays +
                '}';
    }
}
