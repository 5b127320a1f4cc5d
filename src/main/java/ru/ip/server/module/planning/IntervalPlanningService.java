/*
 * Schedules runs at a fixed interval of a named time unit, stepping forward from the given instant
 * rather than at set times of day. getNextTimeWithoutShift repeats that plain step until
 * isWorkingTime accepts the candidate. doShift separately offsets a result by the inherited shift
 * settings, counting through the calendar description when one is set.
 */
package ru.ip.server.module.planning;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

import ru.ip.server.exception.ServerException;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.measureunit.TimeUnits;
import ru.ip.server.utils.CalendarUtils;
import ru.ip.server.utils.CommonUtils;

public class IntervalPlanningService extends BasePlanningService {

    private final TimeUnits timeUnit;
    private final Integer unitCount;

    public IntervalPlanningService(String timeUnitString, Integer unitCount) {
        this(DateTimeZone.getDefault(), timeUnitString, unitCount);
    }

    public IntervalPlanningService(DateTimeZone dateTimeZone, String timeUnitString, Integer unitCount) {
        this.dateTimeZone = dateTimeZone;
        addStartTimeToNextTimesList = true;
        // The unit is looked up once by name; validate then requires both timeUnit and unitCount
        // to be non-null.
        this.timeUnit = CommonUtils.searchEnumItemByName(TimeUnits.class, timeUnitString);
        this.unitCount = unitCount;
        validate();
    }

    @Override
    public void validate() {
        if (timeUnit == null || unitCount == null)
            throw new ValidationException(String.format("Укажите параметр %s для %s", "интервал ('Ед изменения' и 'Кол-во единиц')", getClass().getSimpleName()));
    }

    @Override
    DateTime doShift(DateTime dateTime) {
        // Without both shift settings the instant passes through unchanged; with a calendar
        // description the shift is added as a period counted by that calendar, otherwise as a
        // plain interval.
        if (shiftTimeUnit == null || shiftUnitCount == null) return dateTime;
        else {
            if (calendarDescription == null)
                return shiftTimeUnit.plusInterval(dateTime, shiftUnitCount);
            else return CalendarUtils.plusPeriodByCalendar(calendarDescription, dateTimeZone, dateTime, shiftTimeUnit.toPeriod(shiftUnitCount));
        }
    }

    @Override
    public DateTime getNextTimeWithoutCalendar(DateTime startDateTime) {
        validate();
        return timeUnit.plusInterval(startDateTime, unitCount);
    }

    // Пропускаем интервалы, попадающие на нерабочее время, не более MAX_LOOPS раз
    @Override
    public DateTime getNextTimeWithoutShift(DateTime startDateTime) {
        validate();
        // Each retry steps from the last rejected candidate, so candidates stay on the grid start
        // plus n intervals: with 2 hours from 08:00 they are 10:00, 12:00, 14:00 and so on until
        // one is working time.
        DateTime nextDateTime = getNextTimeWithoutCalendar(startDateTime);
        int cnt = 0;
        while (!isWorkingTime(nextDateTime)) {
            nextDateTime = getNextTimeWithoutCalendar(nextDateTime);
            cnt++;
            // The counter is checked after each step, so the first candidate plus MAX_LOOPS
            // retries are tested before the exception is thrown.
            if (cnt > MAX_LOOPS) throw new ServerException("Превышен максимальный лимит попыток вычисления след. даты генерации начиная с " + startDateTime + " на основании календаря " + getCalendar().toString() + " и расписанию " + toString());
        }
        return nextDateTime;
    }

    @Override
    public String toString() {
        return "IntervalPlanningService{" +
                "timeUnit=" + timeUnit +
                ", unitCount=" + unitCount +
                '}';
    }

}
