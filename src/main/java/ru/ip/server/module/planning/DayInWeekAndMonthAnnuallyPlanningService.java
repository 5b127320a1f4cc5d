/*
 * Computes the next run instant for a schedule that fires at a fixed time of day on chosen
 * weekdays. A day counts only when both its occurrence number within its month and the month
 * itself are selected. The constructor drops nulls and duplicates, sorts and validates the three
 * lists. getNextTimeWithoutCalendar then scans one Monday-to-Sunday week at a time, testing each
 * selected weekday against its occurrence number and month, and recurses into the following week
 * until a day passes all three tests.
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

public class DayInWeekAndMonthAnnuallyPlanningService extends TimeOfDayPlanningService {

    /**
     * Joda weekday numbers, 1 = Monday to 7 = Sunday, as taken by withDayOfWeek; kept in ascending
     * order so the scan returns the earliest matching day of a week.
     */
    private final List<Integer> days;
    /**
     * Occurrence numbers of a weekday within its month, as returned by
     * Calendar.DAY_OF_WEEK_IN_MONTH; 5 can only match days 29 to 31.
     */
    private final List<Integer> weeks;
    /**
     * Months numbered 1 to 12, compared with the result of getMonth.
     */
    private final List<Integer> months;

    public DayInWeekAndMonthAnnuallyPlanningService(LocalTime timeOfDay, List<Integer> days, List<Integer> weeks, List<Integer> months) {
        this(DateTimeZone.getDefault(), timeOfDay, days, weeks, months);
    }

    public DayInWeekAndMonthAnnuallyPlanningService(DateTimeZone dateTimeZone, LocalTime timeOfDay, List<Integer> days, List<Integer> weeks, List<Integer> months) {
        this.dateTimeZone = dateTimeZone;
        this.timeOfDay = timeOfDay;
        this.days = CommonUtils.removeNullsAndDuplicates(days);
        this.weeks = CommonUtils.removeNullsAndDuplicates(weeks);
        this.months = CommonUtils.removeNullsAndDuplicates(months);
        // The order matters because the scan returns the first day in list order that passes, so
        // ascending order gives the earliest date in the week.
        Collections.sort(this.days);
        Collections.sort(this.weeks);
        Collections.sort(this.months);
        validate();
    }

    public List<Integer> getDays() {
        return days;
    }

    public List<Integer> getWeeks() {
        return weeks;
    }

    public List<Integer> getMonths() {
        return months;
    }

    @Override
    public void validate() {
        if (timeOfDay == null)
            throw new ValidationException(String.format("Укажите параметр %s для %s", "'Время дня' (timeOfDay)", getClass().getSimpleName()));
        if (CommonUtils.isEmpty(days))
            throw new ValidationException(String.format("Укажите параметр %s для %s", "'Дни' (days)", getClass().getSimpleName()));
        if (CommonUtils.isEmpty(weeks))
            throw new ValidationException(String.format("Укажите параметр %s для %s", "'Номера недель' (week)", getClass().getSimpleName()));
        if (CommonUtils.isEmpty(months))
            throw new ValidationException(String.format("Укажите параметр %s для %s", "'Месяцы' (months)", getClass().getSimpleName()));
        for(Integer day: days) if(day > 7) throw new ValidationException("Некорректный номер дня недели: " + day);
        for(Integer week: weeks) if(week > 5) throw new ValidationException("Некорректный номер недели: " + week);
        for(Integer month: months) if(month > 12) throw new ValidationException("Некорректный номер месяца: " + month);
    }

    @Override
    public DateTime getNextTimeWithoutCalendar(DateTime startDateTime) {
        validate();
        LocalTime startTime = startDateTime.toLocalTime();
        DateTime calcDateTime = startDateTime;
        // A start later than timeOfDay on the same clock day can't fire today, so the search
        // begins at the next day's start; a start exactly at timeOfDay can return that same
        // instant.
        if (startTime.isAfter(timeOfDay))
            calcDateTime = CalendarUtils.getDayStart(calcDateTime).plusDays(1);
        else
            calcDateTime = CalendarUtils.getDayStart(calcDateTime);
        // Only selected weekdays at or after this one in the current week are eligible.
        int calcDay = calcDateTime.getDayOfWeek();
        for (int day : days) {
            // withDayOfWeek stays in the same Monday-based week, so the tested date can lie in the
            // previous or next month, and both the occurrence number and the month come from that
            // date; Wednesday the 15th gives (15 - 1) / 7 + 1 = 3.
            int dayOfWeek = getDayOfWeekInMonth(calcDateTime.withDayOfWeek(day));
            int month = getMonth(calcDateTime.withDayOfWeek(day));
            if ((day >= calcDay) && weeks.contains(dayOfWeek) && months.contains(month)) {
                calcDateTime = calcDateTime.plusDays(day - calcDay);
                return calcDateTime.withTime(timeOfDay);
            }
        }
        // No day matched this week, so jump to the next Monday: from Wednesday (calcDay 3) the
        // shift is 7 - 3 + 1 = 5 days, and that Monday's start is never after timeOfDay, so the
        // next call checks the whole week.
        return getNextTimeWithoutCalendar(calcDateTime.plusDays(7 - calcDay + 1));
    }

    /**
     * Reads the occurrence through the default java.util.Calendar, which takes a zero-based month
     * and uses only the day of month for this field: days 1-7 give 1, days 8-14 give 2 and days
     * 29-31 give 5.
     */
    private static int getDayOfWeekInMonth(DateTime calcDateTime) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(calcDateTime.getYear(), calcDateTime.getMonthOfYear()-1, calcDateTime.getDayOfMonth());
        return calendar.get(Calendar.DAY_OF_WEEK_IN_MONTH);
    }

    /**
     * Adds 1 to Calendar's zero-based MONTH, so January yields 1 and matches the 1 to 12 numbering
     * in months.
     */
    private static int getMonth(DateTime calcDateTime) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(calcDateTime.getYear(), calcDateTime.getMonthOfYear()-1, calcDateTime.getDayOfMonth());
        return calendar.get(Calendar.MONTH) + 1;
    }

    @Override
    public String toString() {
        return "DayInWeekAndMonthAnnuallyPlanningService{" +
                "days=" + days +
                ", weeks=" + weeks +
                ", months=" + months +
                ", timeOfDay=" + timeOfDay +
                '}';
    }
}
