package ru.ip.server.module.planning;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

import ru.ip.server.cache.CacheManager;
import ru.ip.server.calendar.CalendarDescription;
import ru.ip.server.exception.ServerException;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.measureunit.TimeUnits;
import ru.ip.server.utils.CalendarUtils;
import ru.ip.server.utils.CommonUtils;

/**
 * Базовый класс для сервисов планирования.
 */
public abstract class BasePlanningService implements PlanningService {

    /**
     * Зона расчета запусков.
     */
    protected DateTimeZone dateTimeZone;
    /**
     * Календарь, в котором искать даты следующего автоматического запуска задачи.
     * (В календаре будет учтено время и рабочие дни).
     */
    protected CalendarDescription calendarDescription;
    /**
     * Шаг сдвига запуска на нерабочее время:
     * - единица времени;
     * - кол-во единиц.
     */
    protected TimeUnits shiftTimeUnit;
    /**
     * Must be set together with shiftTimeUnit; setShift rejects setting only one of them.
     */
    protected Integer shiftUnitCount;
    /**
     * Добавить ли стартовую дату в выдачу метода getNextTimeList.
     */
    protected boolean addStartTimeToNextTimesList = false;

    public DateTimeZone getDateTimeZone() {
        return dateTimeZone;
    }

    public CalendarDescription getCalendar() {
        return calendarDescription;
    }

    public String getCalendarName() {
        return calendarDescription != null ? calendarDescription.getShortName() : null;
    }

    @Override
    public void setCalendar(String calendarName) {
        // An empty name clears the calendar, so every time then counts as working time.
        if (CommonUtils.isEmpty(calendarName)) {
            calendarDescription = null;
            return;
        }

        calendarDescription = CacheManager.getInstance().getCalendarDescription(calendarName);
    }

    public void setCalendar(CalendarDescription calendarDescription) {
        this.calendarDescription = calendarDescription;
    }

    /**
     * Определяем шаг сдвига при попадании на нерабочее время, когда необходимо учитывать задачу автоматизации по календарю.
     */
    @Override
    public void setShift(String timeUnitStr, Integer unitCount) {
        if (timeUnitStr == null) {
            return;
        }
        setShift(CommonUtils.searchEnumItemByName(TimeUnits.class, timeUnitStr), unitCount);
    }

    /**
     * @param planningTimeUnit единица времени, например, сутки или минуты.
     * @param unitCount        количество единиц.
     */
    public void setShift(TimeUnits planningTimeUnit, Integer unitCount) {
        // Both null means no change. Exactly one null is an error, so the unit and the count are
        // always set together.
        if (planningTimeUnit == null && unitCount == null) {
            return;
        }
        if (planningTimeUnit != null && unitCount != null) {
            this.shiftTimeUnit = planningTimeUnit;
            this.shiftUnitCount = unitCount;
            return;
        }
        throw new ValidationException("Для определения смещения необходимо задать единицу измерения и кол-во единиц. "
                + "Единица измерения: " + planningTimeUnit
                + ", кол-во единиц:" + unitCount);
    }

    /**
     * Проверка времени по календарю.
     *
     * @param dateTime анализируемое время.
     * @return true, если время попадает в рабочее время по календарю или календарь не задан.
     */
    boolean isWorkingTime(DateTime dateTime) {
        if (calendarDescription == null) {
            return true;
        }
        return CalendarUtils.isWorkingTime(calendarDescription, dateTime);
    }

    /**
     * Сдвиг даты запуска на рабочее время.
     * Используется в getNextTime и getNextTimeList.
     *
     * @param dateTime дата/время первого или очередного запуска
     */
    abstract DateTime doShift(DateTime dateTime);

    /**
     * Время очередного запуска без учета календаря.
     */
    abstract DateTime getNextTimeWithoutCalendar(DateTime startDateTime);

    /**
     * Время очередного запуска без сдвига.
     */
    abstract DateTime getNextTimeWithoutShift(DateTime startDateTime);

    @Override
    public DateTime getNextTime(DateTime startDateTime) {
        DateTime zonedDateTime = getZonedDateTime(startDateTime);

        // The input is first converted to the service's zone, so the time of day is worked out in
        // that zone and not in the caller's zone.
        return doShift(getNextTimeWithoutShift(zonedDateTime));
    }

    private DateTime getZonedDateTime(DateTime startDateTime) {
        return dateTimeZone != null ? startDateTime.withZone(dateTimeZone) : startDateTime;
    }

    /**
     * Выполняет расчет указанного количества следующих запусков.
     */
    @Override
    public List<DateTime> getNextTimeList(DateTime startDateTime, int cnt) {
        if (startDateTime == null) {
            throw new ValidationException("Укажите дату начала генерации.");
        }

        List<DateTime> nextTimes = new ArrayList<>();
        DateTime calcDateTime = getZonedDateTime(startDateTime);

        // Each next search starts 1 ms after the previous result, so the same time is not returned
        // again. The shift is applied only after the whole list is built, so shifted times do not
        // affect the ones that follow.
        for (int i = 0; i < cnt; i++) {
            calcDateTime = getNextTimeWithoutShift(calcDateTime);
            nextTimes.add(calcDateTime);
            calcDateTime = calcDateTime.plusMillis(1);
        }

        return nextTimes.stream()
                .map(this::doShift)
                .collect(Collectors.toList());
    }

    /**
     * Выполняет расчет списка запусков, между указанными границами.
     * Число итераций ограничено MAX_LOOPS.
     *
     * @param startDateTime дата/время начала периода, с которого искать дату следующего запуска
     * @param endDateTime   дата/время завершения периода, до которой искать дату следующего запуска
     * @return список дат в интервале от startDateTime до endDateTime включительно.
     */
    @Override
    public List<DateTime> getNextTimeList(DateTime startDateTime, DateTime endDateTime) {
        if (startDateTime == null) {
            throw new ValidationException("Укажите дату начала генерации.");
        }
        if (endDateTime == null) {
            throw new ValidationException("Укажите дату окончания генерации.");
        }
        if (startDateTime.isAfter(endDateTime)) {
            throw new ValidationException("Дата окончания генерации должна быть после даты начала.");
        }

        startDateTime = getZonedDateTime(startDateTime);
        endDateTime = getZonedDateTime(endDateTime);

        List<DateTime> nextTimes = new ArrayList<>();
        if (addStartTimeToNextTimesList) {
            nextTimes.add(startDateTime);
        }
        DateTime calcDateTime = startDateTime;
        int cnt = 0;
        // compareTo < 1 means the loop continues while calcDateTime is not after endDateTime.
        while (calcDateTime.compareTo(endDateTime) < 1) {
            calcDateTime = getNextTimeWithoutShift(calcDateTime);
            // На первой итерации сдвиг не выполняется.
            if (cnt > 0) {
                // В calcDateTime выставляем смещение от расчетного времени.
                calcDateTime = doShift(calcDateTime);
            }
            // Значение, равное endDateTime, добавляется после цикла.
            if (calcDateTime.isBefore(endDateTime)) {
                nextTimes.add(calcDateTime);
            }
            // Moves past the current result so the next search finds a later time.
            calcDateTime = calcDateTime.plusMillis(1);
            cnt++;

            // Guards against endless loops when a configuration never moves past endDateTime.
            if (cnt == MAX_LOOPS) {
                throw new ServerException("getNextTimeList: Too many loops "
                        + "between dates " + startDateTime + " - " + endDateTime + ". "
                        + "Config: " + this.toString());
            }
        }

        // Когда попали точно на время endDateTime
        if (CalendarUtils.compareWithoutMills(calcDateTime, endDateTime) == 0) {
            nextTimes.add(calcDateTime);
        }

        // Milliseconds are cleared, including the +1 ms added in the loop, so results line up on
        // whole seconds.
        return nextTimes.stream()
                .map(dateTime -> dateTime.withMillisOfSecond(0))
                .collect(Collectors.toList());
    }

}
