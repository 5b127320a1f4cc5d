/*
 * Computes the next run at a fixed time of day on chosen weekdays. Days are compared with Joda
 * getDayOfWeek, where Monday is 1 and Sunday 7. The constructor cleans and sorts the days and
 * validates, and getNextTimeWithoutCalendar walks forward to the first chosen day at or after the
 * start, rolling into the next week when needed.
 */
package ru.ip.server.module.planning;

import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalTime;

import ru.ip.server.exception.ValidationException;
import ru.ip.server.utils.CalendarUtils;
import ru.ip.server.utils.CommonUtils;

public class WeeklyPlanningService extends TimeOfDayPlanningService {

    /**
     * Дни недели
     */
    private final List<Integer> days;

    public WeeklyPlanningService(LocalTime timeOfDay, List<Integer> days) {
        this(DateTimeZone.getDefault(), timeOfDay, days);
    }

    public WeeklyPlanningService(DateTimeZone dateTimeZone,
                                 LocalTime timeOfDay,
                                 List<Integer> days) {
        this.dateTimeZone = dateTimeZone;

        this.timeOfDay = timeOfDay;
        // Nulls and duplicates are dropped and the list sorted ascending, so the loop below can
        // take the first day not earlier than the current one.
        this.days = CommonUtils.removeNullsAndDuplicates(days);
        Collections.sort(this.days);

        validate();
    }


    public List<Integer> getDays() {
        return days;
    }

    @Override
    public void validate() {
        if (timeOfDay == null) {
            throw new ValidationException(String.format(PROVIDE_PARAMETER_FOR_REPEAT_TYPE,
                    "'Время дня' (timeOfDay)",
                    getClass().getSimpleName()));
        }

        if (CommonUtils.isEmpty(days)) {
            throw new ValidationException(String.format(PROVIDE_PARAMETER_FOR_REPEAT_TYPE,
                    "'Дни' (days)",
                    getClass().getSimpleName()));
        }

        for (Integer day : days) {
            // Only the upper bound is checked here.
            if (day > 7)
                throw new ValidationException("Некорректный номер дня недели: " + day);
        }
    }

    @Override
    public DateTime getNextTimeWithoutCalendar(DateTime startDateTime) {
        validate();
        LocalTime startTime = startDateTime.toLocalTime();

        DateTime calcDateTime = startDateTime;

        // A start exactly at timeOfDay is not after it, so that day can still be chosen.
        if (startTime.isAfter(timeOfDay)) {
            // время старта генерации позже времени дня, т-е. в след.день
            // + 1 день
            calcDateTime = CalendarUtils.getDayStart(calcDateTime).plusDays(1);
        } else {
            // время старта генерации не позже времени дня, т-е. в текущем дне
            calcDateTime = CalendarUtils.getDayStart(calcDateTime);
        }

        int calcDay = calcDateTime.getDayOfWeek();

        // Example: timeOfDay 10:00, days [2,5], start Wednesday 11:00; 11:00 is after 10:00 so
        // calcDay is Thursday (4), day 2 is skipped and day 5 gives Friday 10:00.
        for (int day : days) {
            if (day < calcDay) {
                continue;
            }

            calcDateTime = calcDateTime.plusDays(day - calcDay);
            return calcDateTime.withTime(timeOfDay);
        }

        // на этой неделе подходящих дней нет - переходим к началу следующей
        return getNextTimeWithoutCalendar(calcDateTime.plusDays(7 - calcDay + 1));
    }

    @Override
    public String toString() {
        return "WeeklyPlanningService{" +
                "timeOfDay=" + timeOfDay +
                ", days=" + days +
                '}';
    }

}
