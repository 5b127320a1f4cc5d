/*
 * Plans a run every day at a fixed time of day in the given zone, or in the JVM default zone if
 * none is given. The constructor and each next-time call check that a time of day is set.
 */
package ru.ip.server.module.planning;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalTime;

import ru.ip.server.exception.ValidationException;

/**
 * Планирование ежедневного запуска в заданное время дня.
 */

public class DailyPlanningService extends TimeOfDayPlanningService {

    public DailyPlanningService(LocalTime timeOfDay) {
        this(DateTimeZone.getDefault(), timeOfDay);
    }

    public DailyPlanningService(DateTimeZone dateTimeZone, LocalTime timeOfDay) {
        this.dateTimeZone = dateTimeZone;
        this.timeOfDay = timeOfDay;
        validate();
    }

    @Override
    public void validate() {
        if (timeOfDay == null) {
            throw new ValidationException(String.format("Укажите параметр %s для %s", "'Время дня' (timeOfDay)", getClass().getSimpleName()));
        }
    }

    @Override
    public DateTime getNextTimeWithoutCalendar(DateTime startDateTime) {
        // Throws a ValidationException whenever timeOfDay is null at call time, not only at
        // construction.
        validate();

        // Время в бегущем дне.
        LocalTime startTime = startDateTime.toLocalTime();

        // Only a start strictly after the time of day moves to the next day. With timeOfDay 09:00,
        // a start of 09:00:00.000 returns 09:00 today, while 09:00:01 returns 09:00 tomorrow.
        if (startTime.isAfter(timeOfDay)) {
            return startDateTime
                    .plusDays(1)
                    .withTime(timeOfDay);
        } else {
            return startDateTime
                    .withTime(timeOfDay);
        }
    }

    @Override
    public String toString() {
        return "DailyPlanningService{" +
                "timeOfDay=" + timeOfDay +
                '}';
    }
}
