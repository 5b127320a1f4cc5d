/*
 * Holds one pause inside a working day as an immutable pair of local times, with the span between
 * them computed once in the constructor. It can be built from two LocalTime values, from two
 * "HH:mm:ss" strings, or from one "start-end" string. CalendarDay sums the stored periods and asks
 * isInBreakTime whether a moment falls in a pause.
 */
package ru.ip.server.calendar;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import org.joda.time.LocalTime;
import org.joda.time.Period;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import ru.ip.server.rest.config.LocalTimeJsonSerializer;
import ru.ip.server.utils.CommonUtils;

/**
 * Класс паузы рабочего времени в рамках дня (например, перерыв на обед).
 */
public class CalendarDayBreak {

    /**
     * Filled by String.format with the rejected text, for both malformed-interval failures in the
     * single-string constructor.
     */
    private static final String BAD_FORMAT_MESSAGE = "Incorrect format of intervalDefinition='%s' of calendarDayBreak";

    /**
     * Both bounds go to JSON through the project's LocalTime serializer, while the period is left
     * out of JSON.
     */
    @JsonSerialize(using = LocalTimeJsonSerializer.class)
    private final LocalTime startTime;
    @JsonSerialize(using = LocalTimeJsonSerializer.class)
    private final LocalTime endTime;
    @JsonIgnore
    private final Period period;

    public CalendarDayBreak(LocalTime startTime, LocalTime endTime) {
        this.startTime = startTime;
        this.endTime = endTime;
        // Precomputed so getPeriod does no work, e.g. 12:00 to 13:00 gives one hour.
        period = new Period(this.startTime, this.endTime);
    }

    public CalendarDayBreak(String startTimeStr, String endTimeStr) {
        // Seconds are required, so "12:00" fails to parse and Joda throws
        // IllegalArgumentException.
        DateTimeFormatter formatter = DateTimeFormat.forPattern("HH:mm:ss");
        startTime = formatter.parseLocalTime(startTimeStr);
        endTime = formatter.parseLocalTime(endTimeStr);
        period = new Period(startTime, endTime);
    }

    public CalendarDayBreak(String intervalDefinition) {
        if (intervalDefinition != null && intervalDefinition.contains("-")) {
            // Spaces are stripped first, so "12:00:00 - 13:00:00" splits into exactly two parts; a
            // second dash or nothing after the dash gives another length and is rejected below.
            String[] intervalBorders = intervalDefinition.replace(" ", "").split("-");
            if (intervalBorders.length != 2) {
                throw new IllegalArgumentException(String.format(BAD_FORMAT_MESSAGE, intervalDefinition));
            }
            DateTimeFormatter formatter = DateTimeFormat.forPattern("HH:mm:ss");
            startTime = formatter.parseLocalTime(intervalBorders[0]);
            endTime = formatter.parseLocalTime(intervalBorders[1]);
            period = new Period(startTime, endTime);
        } else {
            // Null text and text without any dash end here.
            throw new IllegalArgumentException(String.format(BAD_FORMAT_MESSAGE, intervalDefinition));
        }
    }

    /**
     * Получить временное значение, обозначающее начало паузы
     */
    public LocalTime getStartTime() {
        return startTime;
    }

    /**
     * Получить временное значение, обозначающее конец паузы
     */
    public LocalTime getEndTime() {
        return endTime;
    }

    /**
     * Получить период времени между startTime и endTime для текущей паузы
     */
    public Period getPeriod() {
        return period;
    }

    /**
     * Проверить, попадает ли localTime во временной интервал паузы (границы включаются)
     */
    public boolean isInBreakTime(LocalTime localTime) {
        // For a break from 23:00 to 01:00 the else branch applies: 23:30 and 00:30 are inside,
        // 12:00 is not.
        if (CommonUtils.isLess(startTime, endTime)) {
            // Both ends count as inside, so 13:00 still belongs to a 12:00-13:00 break, unlike
            // CalendarDay.isInWorkTime, which excludes its end.
            return CommonUtils.isLessOrEqual(startTime, localTime) && CommonUtils.isLessOrEqual(localTime, endTime);
        } else {
            // если endTime МЕНЬШЕ startTime, то это разрешение на переход границы суток
            return CommonUtils.isLessOrEqual(localTime, endTime) || CommonUtils.isLessOrEqual(startTime, localTime);
        }
    }

    public String getId() {
        return startTime + " - " + endTime;
    }

    @Override
    public String toString() {
        return "CalendarDayBreak [" + startTime + " - " + endTime + ", period=" + period + ']';
    }
}
