/*
 * Base for schedules that fire at a fixed time of day. A subclass sets timeOfDay and supplies
 * getNextTimeWithoutCalendar; getNextTimeWithoutShift first checks that this time falls in some
 * working window of the calendar. It then keeps asking the subclass for later candidates until
 * isWorkingTime accepts one.
 */
package ru.ip.server.module.planning;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.LocalTime;

import ru.ip.server.calendar.CalendarDay;
import ru.ip.server.calendar.CalendarDescription;
import ru.ip.server.exception.ServerException;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.utils.CommonUtils;

public abstract class TimeOfDayPlanningService extends BasePlanningService {

    protected LocalTime timeOfDay;

    public LocalTime getTimeOfDay() {
        return timeOfDay;
    }

    /**
     * No shift is applied here, so a shift set through setShift has no effect unless a subclass
     * overrides this, as WorkingDailyPlanningService does.
     */
    @Override
    DateTime doShift(DateTime dateTime) {
        return dateTime;
    }

    @Override
    public DateTime getNextTimeWithoutShift(DateTime startDateTime) {
        // Failing here on a time that fits no working window stops the loop below from spinning up
        // to MAX_LOOPS for nothing.
        validateTimeOfDateWithCalendar();

        DateTime nextDateTime = getNextTimeWithoutCalendar(startDateTime);
        int cnt = 0;

        // ищем ближайшее время, попадающее в рабочее время календаря
        while (!isWorkingTime(nextDateTime)) {
            // The extra millisecond moves past the rejected candidate; without it a subclass given
            // exactly timeOfDay would return the same instant again.
            nextDateTime = nextDateTime.plusMillis(1);
            nextDateTime = getNextTimeWithoutCalendar(nextDateTime);
            cnt++;
            // Stops the search with a ServerException once more than MAX_LOOPS candidates have
            // been rejected.
            if (cnt > MAX_LOOPS) {
                throw new ServerException("Превышен максимальный лимит попыток вычисления след. даты генерации начиная с "
                        + startDateTime + " на основании календаря " + getCalendar().toString()
                        + " и расписанию " + this.toString());
            }
        }

        return nextDateTime;
    }

    private void validateTimeOfDateWithCalendar() {
        // Without a calendar there are no working windows to check against.
        if (getCalendar() == null)
            return;

        // проверяем попадает ли время суток в рабочий промежуток календаря
        for (CalendarDay calendarDay : getCalendar().getWeekDayMap().values()) {
            // One weekday entry whose window accepts the time is enough to pass.
            if (calendarDay.isInWorkTime(timeOfDay))
                return;
        }

        // время не попало ни в 1 рабочй день, тогда бросаем исключение
        throw new ValidationException(getExceptionText(timeOfDay, getCalendar()));
    }

    private String getExceptionText(LocalTime localTime, CalendarDescription calendarDescription) {
        List<String> days = new ArrayList<>();
        // The message lists every weekday entry with its type and hours, so the user can see which
        // window the time missed.
        calendarDescription.getWeekDayMap().values().forEach((calendarDay) -> {
            days.add(calendarDay.getDayOfWeek() + ": " + calendarDay.getDayType() + ", " +
                    calendarDay.getStartTime() + " - " + calendarDay.getEndTime());
        });

        return "Время суток " + localTime + " не попадает ни в один из дней рабочего графика " +
                "'" + calendarDescription.getDisplayName() + "': \n" + CommonUtils.join(days, "\n");
    }

}
