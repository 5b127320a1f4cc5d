/*
 * Computes the next run instant for a schedule that fires at a fixed time of day on chosen
 * weekdays, but only when that date's occurrence of its weekday within the month (first, second,
 * up to fifth) is selected. The constructor drops nulls and duplicates, sorts and validates.
 * getNextTimeWithoutCalendar scans one Monday-based week at a time and recurses to the next Monday
 * until a selected weekday has a selected occurrence number.
 */
package ru.ip.server.module.planning;

import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalTime;

import ru.ip.server.exception.ValidationException;
import ru.ip.server.utils.CalendarUtils;
import ru.ip.server.utils.CommonUtils;

public class DayInWeekOfMonthPlanningService extends TimeOfDayPlanningService {

    /**
     * Joda weekday numbers, 1 = Monday to 7 = Sunday, sorted ascending so the first passing entry
     * is the earliest day in the week.
     */
    private final List<Integer> days;
    /**
     * Occurrence numbers within the month as given by Calendar.DAY_OF_WEEK_IN_MONTH; 5 can only
     * match days 29 to 31.
     */
    private final List<Integer> weeks;

    public DayInWeekOfMonthPlanningService(LocalTime timeOfDay, List<Integer> days, List<Integer> weeks) {
        this(DateTimeZone.getDefault(), timeOfDay, days, weeks);
    }

    public DayInWeekOfMonthPlanningService(DateTimeZone dateTimeZone, LocalTime timeOfDay, List<Integer> days, List<Integer> weeks) {
        this.dateTimeZone = dateTimeZone;
        this.timeOfDay = timeOfDay;
        this.days = CommonUtils.removeNullsAndDuplicates(days);
        this.weeks = CommonUtils.removeNullsAndDuplicates(weeks);
        Collections.sort(this.days);
        Collections.sort(this.weeks);
        validate();
    }

    public List<Integer> getDays() {
        return days;
    }

    public List<Integer> getWeeks() {
        return weeks;
    }

    @Override
    public void validate() {
        if (timeOfDay == null)
            throw new ValidationException(String.format("Укажите параметр %s для %s", "'Время дня' (timeOfDay)", getClass().getSimpleName()));
        if (CommonUtils.isEmpty(days))
            throw new ValidationException(String.format("Укажите параметр %s для %s", "'Дни' (days)", getClass().getSimpleName()));
        if (CommonUtils.isEmpty(weeks))
            throw new ValidationException(String.format("Укажите параметр %s для %s", "'Номера недель' (weeks)", getClass().getSimpleName()));
        for(Integer day: days) if(day > 7) throw new ValidationException("Некорректный номер дня недели: " + day);
        for(Integer week: weeks) if(week > 5) throw new ValidationException("Некорректный номер недели: " + week);
    }

    @Override
    public DateTime getNextTimeWithoutCalendar(DateTime startDateTime) {
        validate();
        LocalTime startTime = startDateTime.toLocalTime();
        DateTime calcDateTime = startDateTime;
        // Moving to the next day once the start time has passed timeOfDay keeps an already elapsed
        // slot from being returned; an equal time keeps today.
        if (startTime.isAfter(timeOfDay))
            calcDateTime = CalendarUtils.getDayStart(calcDateTime).plusDays(1);
        else
            calcDateTime = CalendarUtils.getDayStart(calcDateTime);
        int calcDay = calcDateTime.getDayOfWeek();
        for (int day : days) {
            // The date is taken within the current Monday-based week, so near a month boundary it
            // can belong to the neighbouring month and is counted there: a Monday the 31st gives
            // 5, while the Tuesday the 1st in the same week gives 1.
            int dayOfWeek = getDayOfWeekInMonth(calcDateTime.withDayOfWeek(day));
            if ((day >= calcDay) && weeks.contains(dayOfWeek)) {
                calcDateTime = calcDateTime.plusDays(day - calcDay);
                return calcDateTime.withTime(timeOfDay);
            }
        }
        // From Saturday (calcDay 6) this adds 2 days and lands on Monday's start, so each later
        // call begins a fresh full week.
        return getNextTimeWithoutCalendar(calcDateTime.plusDays(7 - calcDay + 1));
    }

    /**
     * Only year, month (zero-based) and day are set on the default Calendar, and the result is
     * (day of month - 1) / 7 + 1.
     */
    private static int getDayOfWeekInMonth(DateTime calcDateTime) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(calcDateTime.getYear(), calcDateTime.getMonthOfYear()-1, calcDateTime.getDayOfMonth());
        return calendar.get(Calendar.DAY_OF_WEEK_IN_MONTH);
    }

    @Override
    public String toString() {
        return "DayInWeekMonthlyPlanningService{" +
                "days=" + days +
                ", weeks=" + weeks +
                ", timeOfDay=" + timeOfDay +
                '}';
    }
}
