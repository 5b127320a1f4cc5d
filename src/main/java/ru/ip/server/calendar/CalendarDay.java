package ru.ip.server.calendar;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.joda.time.LocalTime;
import org.joda.time.Period;

import ru.ip.server.entity.EntityDTO;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ExceptionUtils;
import ru.ip.server.utils.QueryUtils;

/**
 * Класс рабочего дня календаря
 *
 */
public class CalendarDay {

    private static final Log log = Log.getLogger(CalendarDay.class);

    /**
     * Идентификатор дня календаря
     */
    private Integer calendarDayId;
    /**
     * День недели
     */
    private Integer dayOfWeek;
    /**
     * Короткое название дня
     */
    private String shortName;
    /**
     * Свободное (длинное) описание
     */
    private String displayName;
    /**
     * Тип рабочего дня
     */
    private DayType dayType;
    /**
     * Время начала рабочего дня (если тип дня 'WORKING')
     */
    @JsonIgnore
    private LocalTime startTime;
    /**
     * Время начала рабочего дня в формате строки
     */
    private String startTimeStr;
    /**
     * Время окончания рабочего дня (если тип дня 'WORKING')
     */
    @JsonIgnore
    private LocalTime endTime;
    /**
     * Время окончания рабочего дня в формате строки
     */
    private String endTimeStr;
    @JsonIgnore
    private Period period;
    /**
     * Весь день считается рабочим (и период целиком)
     */
    private Boolean isAllDay = false;
    /**
     * Перерывы рабочего дня
     */
    private List<CalendarDayBreak> dayBreaks = new ArrayList<>();

    /**
     * Закрытый конструктор календарного дня
     */
    private CalendarDay() {
    }

    /**
     * Разгернутый конструктор календарного дня
     *
     * @param dayOfWeek  день недели (1 - 7)
     * @param dayType    тип дня
     * @param startTime  время начала дня
     * @param endTime    время окончания дня
     * @param dayBreaks  перерывы (паузы) в работе в течение дня
     */
    public CalendarDay(Integer dayOfWeek, DayType dayType, LocalTime startTime, LocalTime endTime,
                       List<CalendarDayBreak> dayBreaks) {
        this.dayOfWeek = dayOfWeek;
        this.dayType = dayType;
        this.startTime = startTime;
        this.endTime = endTime;
        // The list is stored as passed, so later changes by the caller show up here, but the
        // period is not recomputed. A null list makes calcPeriod throw for a working day.
        this.dayBreaks = dayBreaks;
        calcPeriod();
    }

    /**
     * Определить период работы
     */
    private void calcPeriod() {
        // Any type other than WORKING contributes a zero period to the week total.
        if (dayType != DayType.WORKING) {
            period = Period.ZERO;
            return;
        }

        // isAllDay is never set to true by the shown code, so this branch runs only if the field
        // is changed elsewhere.
        if (isAllDay) {
            period = CalendarDescription.ONE_DAY;
        } else {
            // A working day that is not all-day needs both times, so a working record without them
            // makes construction throw.
            if (CommonUtils.isEmpty(startTime) || CommonUtils.isEmpty(endTime)) {
                throw new IllegalArgumentException("CalendarDay: startTime and endTime can't be null");
            }

            // Every break's length is taken off the start-to-end span, and a break outside that
            // span is still taken off. For example, 09:00-18:00 with a 13:00-14:00 break gives 8
            // hours.
            Period dayBreaksPeriod = dayBreaks.stream().map(CalendarDayBreak::getPeriod).reduce(Period.ZERO, Period::plus);
            // The span is measured forward from startTime to endTime. When endTime is earlier than
            // startTime, as in a day that crosses midnight, the span wraps past midnight.
            Period workSpan = endTime.isBefore(startTime)
                    ? new Period(endTime.getMillisOfDay() - startTime.getMillisOfDay() + DateTimeConstants.MILLIS_PER_DAY)
                    : new Period(startTime, endTime);
            period = workSpan.minus(dayBreaksPeriod);
        }
    }

    /**
     * This overwrites every field and recomputes the period and the string times. It throws for a
     * working day with a missing start or end time.
     */
    public void setContents(Integer calendarDayId, Integer dayOfWeek, String shortName, String displayName,
                            DayType dayType, LocalTime startTime, LocalTime endTime, List<CalendarDayBreak> breaks) {
        this.calendarDayId = calendarDayId;
        this.dayOfWeek = dayOfWeek;
        this.shortName = shortName;
        this.displayName = displayName;
        this.dayType = dayType;
        this.startTime = startTime;
        this.endTime = endTime;
        this.dayBreaks = breaks;
        calcPeriod();
        // The string forms are refreshed only here. The public constructor leaves them null.
        startTimeStr = CastUtils.getStringValue(this.startTime);
        endTimeStr = CastUtils.getStringValue(this.endTime);
    }

    /**
     * Конструктор календарного дня на основе записи сущности
     *
     * @param cDay  запись сущности Календарный день
     */
    CalendarDay(EntityDTO cDay) {
        setContents(cDay);
    }

    /**
     * Заполнить поля календарного дня на основе записи сущности
     *
     * @param cDay  запись сущности Календарный день
     */
    private void setContents(EntityDTO cDay) {
        // If loading the breaks fails, the day is built with no breaks and only a logged error, so
        // its period counts the full start-to-end span.
        List<CalendarDayBreak> breaks = new ArrayList<>();
        try {
            breaks = QueryUtils.select().from("calendardaybreak").where("calendarDayId=:_c_day_id")
                    .bind("_c_day_id", cDay.getId()).getRecordList()
                    .stream()
                    .map(br -> new CalendarDayBreak(
                            CastUtils.getLocalTime(br.get("startTime")),
                            CastUtils.getLocalTime(br.get("endTime"))))
                    .collect(Collectors.toList());
        } catch (Exception e) {
            log.error("Failed initialize CalendarDayBreak for calendarDayId=" + cDay.getId()
                    + ": " + ExceptionUtils.getCauseMessage(e));
        }

        setContents(cDay.getKeyValue(), cDay.getAsInteger("dayOfWeek"),
                cDay.getAsString("shortName"), cDay.getAsString("displayName"),
                DayType.fromString(cDay.getAsString("dayType")),
                CastUtils.getLocalTime(cDay.getAsTime("startTime")),
                CastUtils.getLocalTime(cDay.getAsTime("endTime")),
                breaks
        );
    }

    public Integer getCalendarDayId() {
        return calendarDayId;
    }

    public String getShortName() {
        return shortName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public DayType getDayType() {
        return dayType;
    }

    public LocalTime getStartTime() {
        return startTime;
    }

    public LocalTime getEndTime() {
        return endTime;
    }

    public Period getPeriod() {
        return period;
    }

    public Integer getDayOfWeek() {
        return dayOfWeek;
    }

    public Boolean isAllDay() {
        return isAllDay;
    }

    public List<CalendarDayBreak> getDayBreaks() {
        return dayBreaks;
    }

    public Boolean isWorkingDay() {
        return dayType == DayType.WORKING;
    }

    /**
     * Проверить, попадает ли pointOfTime в время работы дня (startTime и endTime).
     */
    public Boolean isInWorkTime(DateTime pointOfTime) {
        return isInWorkTime(pointOfTime.toLocalTime());
    }

    /**
     * Проверить, попадает ли localTime в время работы дня (startTime и endTime).
     */
    public Boolean isInWorkTime(LocalTime localTime) {
        // A null start or end time always means "not in work time", even for a working day.
        if (dayType == DayType.NONWORKING || startTime == null || endTime == null) return false;

        // если endTime больше startTime, то обычная проверка вхождения
        if (CommonUtils.isLess(startTime, endTime)) {
            // The start is inclusive and the end is exclusive, so 18:00 is outside a 09:00-18:00
            // day.
            return CommonUtils.isLessOrEqual(startTime, localTime) && CommonUtils.isLess(localTime, endTime);
        } else {
            // если endTime МЕНЬШЕ startTime, то это разрешение на переход границы суток
            return CommonUtils.isLess(localTime, endTime) || CommonUtils.isLessOrEqual(startTime, localTime);
        }
    }

    /**
     * Проверить, находится ли localTime ДО начала работы дня (startTime).
     */
    public Boolean isBeforeStart(LocalTime localTime) {
        if (startTime == null || endTime == null)
            return false;
        // No midnight wrap is taken into account here: with 22:00-06:00, 05:00 counts as before
        // the start.
        return CommonUtils.isLess(localTime, startTime);
    }

    /**
     * Проверить, находится ли localTime ПОСЛЕ окончания работы дня (endTime).
     */
    public Boolean isAfterEnd(LocalTime localTime) {
        if (startTime == null || endTime == null)
            return false;
        // The end is inclusive, which matches the exclusive end in isInWorkTime.
        return CommonUtils.isLessOrEqual(endTime, localTime);
    }

    public String getStartTimeStr() {
        return startTimeStr;
    }

    public String getEndTimeStr() {
        return endTimeStr;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("CalDay [");
        // This throws a NullPointerException if dayType is null.
        sb.append(dayOfWeek).append(", ").append(dayType.getName());
        if (isAllDay) {
            sb.append(": ALL DAY");
        } else if (dayType == DayType.WORKING) {
            sb.append(": ").append(startTime).append(" - ").append(endTime);
        }
        sb.append("]");
        return sb.toString();
    }

    /**
     * Найти перерыв, которому принадлежит временная точка localTime.<br>
     * Если такой перерыв не находится, то возвращается <code>null</code>
     *
     * @param localTime временная точка
     * @return перерыв, которому принадлежит точка <code>localTime</code> (границы перерыва включаются)
     */
    public CalendarDayBreak getBreak(LocalTime localTime) {
        // The breaks are checked in list order and the first match wins, including a shared
        // boundary such as 13:00 for 12:00-13:00 and 13:00-14:00.
        if (CommonUtils.isEmpty(dayBreaks)) return null;
        for (CalendarDayBreak dayBreak : dayBreaks) {
            if (dayBreak.isInBreakTime(localTime)) return dayBreak;
        }
        return null;
    }

    /**
     * Проверить, попадает ли временная точка localTime во временные отрезки перерывов.
     *
     * @param localTime временная точка
     * @return true - временная точка принадлежит хотя бы одному из перерывов, false - нет
     */
    public boolean isInBreakTime(LocalTime localTime) {
        if (CommonUtils.isEmpty(dayBreaks)) return false;
        for (CalendarDayBreak dayBreak : dayBreaks) {
            if (dayBreak.isInBreakTime(localTime)) return true;
        }
        return false;
    }

    /**
     * <br>Рассчитать общий период времени, попавший в перерывы до указанного времени (включительно, если перерыв уже начался)</br>
     * <br> например:</br>
     * <pre>
     * time = 16:00, перерывы 12:00-13:00, 15:00-16:00 --> период в перерывах = [2ч.]
     * time = 15:30, перерывы 12:00-13:00, 15:00-16:00 --> период в перерывах = [1ч. 30мин.]
     * time = 15:00, перерывы 12:00-13:00, 15:00-16:00 --> период в перерывах = [1ч.]
     * time = 14:30, перерывы 12:00-13:00, 15:00-16:00 --> период в перерывах = [1ч.]
     * </pre>
     *
     * @param localTime локальное время
     * @return период времени, попавший в перерывы до указанного времени (включительно, если перерыв уже начался)
     */
    public Period getPastBreaksPeriod(LocalTime localTime) {
        Period breaksPeriod = Period.ZERO;
        if (CommonUtils.isEmpty(dayBreaks)) return breaksPeriod;

        for (CalendarDayBreak dayBreak : dayBreaks) {
            // The end time itself falls into the second branch: at 13:00 with 12:00-13:00 the
            // result is the same full hour. A break that crosses midnight is not handled.
            if (localTime.isAfter(dayBreak.getEndTime())) {
                breaksPeriod = breaksPeriod.plus(dayBreak.getPeriod());
            } else if (dayBreak.isInBreakTime(localTime)) {
                // At 15:30 with a 15:00-16:00 break, this adds 30 minutes.
                breaksPeriod = breaksPeriod.plus(new Period(dayBreak.getStartTime(), localTime));
            }
        }
        return breaksPeriod;
    }

}
