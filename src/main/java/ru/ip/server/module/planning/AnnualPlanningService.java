/*
 * Plans runs of a yearly schedule at a fixed time of day. The run days come either as a
 * month-to-days map or as strings parsed by yearDays2daysByMonth. Optional end-of-year days can be
 * added, counted back from the year's length. getAllDays turns all of these into a sorted,
 * duplicate-free list of day-of-year numbers for one year. getNextTimeWithoutCalendar scans that
 * list from the search day and moves to the next year when nothing is left. Every constructor
 * funnels into the five-argument one, which stores the values and validates.
 */
package ru.ip.server.module.planning;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalTime;

import ru.ip.server.exception.ValidationException;
import ru.ip.server.utils.CalendarUtils;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;

/**
 * Планирование запуска ежегодных задач.
 * Дни года задаются в формате ДД.ММ или ДД/ММ (либо списками дней по месяцам),
 * дополнительно можно указать запуск в конце года.
 */
public class AnnualPlanningService extends TimeOfDayPlanningService {

    /**
     * Keys are month numbers and values are the days of that month; duplicate days are allowed
     * here and removed in getAllDays.
     */
    private final Map<Integer, List<Integer>> yearDaysByMonth;
    private final Boolean onLastDay;
    /**
     * Offsets back from the year's length, used only when onLastDay is set; an empty list means
     * the last day itself.
     */
    private final List<Integer> lastDays;

    public AnnualPlanningService(LocalTime timeOfDay, Map<Integer, List<Integer>> yearDaysByMonth) {
        this(DateTimeZone.getDefault(), timeOfDay, yearDaysByMonth, false, new ArrayList<>());
    }

    public AnnualPlanningService(DateTimeZone dateTimeZone, LocalTime timeOfDay, Map<Integer, List<Integer>> yearDaysByMonth) {
        this(dateTimeZone, timeOfDay, yearDaysByMonth, false, new ArrayList<>());
    }

    public AnnualPlanningService(LocalTime timeOfDay, Map<Integer, List<Integer>> yearDaysByMonth, Boolean onLastDay, List<Integer> lastDays) {
        this(DateTimeZone.getDefault(), timeOfDay, yearDaysByMonth, onLastDay, lastDays);
    }

    /**
     * The shorter constructors default to the JVM default zone, no end-of-year runs and an empty
     * lastDays list.
     */
    public AnnualPlanningService(DateTimeZone dateTimeZone, LocalTime timeOfDay, Map<Integer, List<Integer>> yearDaysByMonth, Boolean onLastDay, List<Integer> lastDays) {
        this.dateTimeZone = dateTimeZone;
        this.timeOfDay = timeOfDay;
        this.yearDaysByMonth = yearDaysByMonth;
        this.onLastDay = onLastDay;
        this.lastDays = lastDays;
        validate();
    }

    public AnnualPlanningService(LocalTime timeOfDay, List<String> yearDays, Boolean onLastDay, List<Integer> lastDays) {
        this(DateTimeZone.getDefault(), timeOfDay, yearDays, onLastDay, lastDays);
    }

    public AnnualPlanningService(DateTimeZone dateTimeZone, LocalTime timeOfDay, List<String> yearDays, Boolean onLastDay, List<Integer> lastDays) {
        this(dateTimeZone, timeOfDay, yearDays2daysByMonth(yearDays), onLastDay, lastDays);
    }

    public AnnualPlanningService(LocalTime timeOfDay, List<String> yearDays) {
        this(DateTimeZone.getDefault(), timeOfDay, yearDays);
    }

    public AnnualPlanningService(DateTimeZone dateTimeZone, LocalTime timeOfDay, List<String> yearDays) {
        this(dateTimeZone, timeOfDay, yearDays, false, new ArrayList<>());
    }

    /**
     * Парсим список дней и месяцев.
     */
    public static Map<Integer, List<Integer>> yearDays2daysByMonth(List<String> yearDays) {
        Map<Integer, List<Integer>> daysByMonth = new LinkedHashMap<>();
        yearDays.stream()
                .filter(Objects::nonNull)
                .forEach(yearDay -> {
                    // Splits on either '.' or '/', so "05.03" and "05/03" both give day 5 of month
                    // 3. Anything other than exactly two parts, such as "05.03.2020", is rejected.
                    String[] parts = yearDay.split("[/.]");
                    if (parts.length != 2) {
                        throw new ValidationException("Некорректный день месяца '" + yearDay + "'. Используйте формат ДД.ММ или ДД/ММ.");
                    }
                    Integer day = CastUtils.getIntegerValue(parts[0]);
                    Integer month = CastUtils.getIntegerValue(parts[1]);

                    // Months keep the order in which they are first seen, and days are appended in
                    // input order.
                    if (daysByMonth.containsKey(month)) {
                        daysByMonth.get(month).add(day);
                    } else {
                        List<Integer> mDays = new ArrayList<>();
                        mDays.add(day);
                        daysByMonth.put(month, mDays);
                    }
                });
        return daysByMonth;
    }

    @Override
    public void validate() {
        if (timeOfDay == null) {
            throw new ValidationException(String.format("Укажите параметр %s для %s", "'Время дня' (timeOfDay)", getClass().getSimpleName()));
        }
        // The day set is checked against the current year only. A schedule whose only day is 29.02
        // therefore fails validation in a non-leap year.
        if (CommonUtils.isEmpty(getAllDays(DateTime.now()))) {
            throw new ValidationException(String.format("Укажите параметр %s для %s", "'Дни года' или флаг 'Конец периода'", getClass().getSimpleName()));
        }
    }

    @Override
    public DateTime getNextTimeWithoutCalendar(DateTime startDateTime) {
        // Время в бегущем дне.
        LocalTime startTime = startDateTime.toLocalTime();

        // Вычисляем первую дату, с которой начнется поиск.
        final DateTime calcDateTime;
        // Once today's time of day has passed, the search starts at the beginning of tomorrow;
        // otherwise today still counts.
        if (startTime.isAfter(timeOfDay)) {
            calcDateTime = CalendarUtils.getDayStart(startDateTime).plusDays(1);
        } else {
            calcDateTime = CalendarUtils.getDayStart(startDateTime);
        }

        int calcDay = calcDateTime.getDayOfYear();
        // The days are sorted, so the first day not before calcDay is the nearest one. For
        // example, with calcDay 100 and days [50, 120], day 120 is chosen and the result is
        // calcDateTime plus 20 days at timeOfDay.
        for (int day : getAllDays(calcDateTime)) {
            // Пропускаем день меньше текущей даты.
            if (day < calcDay) {
                continue;
            }
            return calcDateTime
                    .plusDays(day - calcDay)
                    .withTime(timeOfDay);
        }

        // Переходим на начало следующего года.
        int daysInYear = CalendarUtils.getDaysOfYear(calcDateTime.getYear());
        // Jumps to 1 January of the next year and searches again. For example, calcDay 360 in a
        // 365-day year adds 6 days.
        return getNextTimeWithoutCalendar(calcDateTime.plusDays(daysInYear - calcDay + 1));
    }

    /**
     * Получает все дни года, на которые следует запускать автоматизацию для указанного года.
     * (Из даты берется только год).
     */
    private List<Integer> getAllDays(final DateTime dateTime) {
        List<Integer> allDays = new ArrayList<>();
        for (Map.Entry<Integer, List<Integer>> entry : yearDaysByMonth.entrySet()) {
            for (Integer d : entry.getValue()) {
                // A day that does not exist in the given year, such as 29.02 in a non-leap year,
                // is skipped for that year.
                if (entry.getKey() == 2 && d == 29 && !dateTime.year().isLeap()) {
                    continue;
                }
                // The year comes from the argument. A day that does not exist in its month, such
                // as 31.04, makes the Joda DateTime constructor throw.
                DateTime day = new DateTime(
                        dateTime.getYear(),
                        entry.getKey(), d, 0, 0, 1);
                allDays.add(day.getDayOfYear());
            }
        }

        if (onLastDay) {
            // With a 365-day year and lastDays [0, 2], this adds days 365 and 363; with lastDays
            // empty, it adds only day 365.
            Integer periodDaysCount = CalendarUtils.getDaysOfYear(dateTime.getYear());
            if (CommonUtils.isEmpty(lastDays)) {
                allDays.add(periodDaysCount);
            } else {
                for (Integer lastDay : lastDays) {
                    allDays.add(periodDaysCount - lastDay);
                }
            }
        }

        // The same day reached by a date and by an end-of-year offset appears only once.
        return allDays.stream().distinct()
                .filter(Objects::nonNull)
                .sorted()
                .collect(Collectors.toList());
    }

    @Override
    public String toString() {
        // Also appears in the loop-limit error message of getNextTimeList.
        return "AnnualPlanningService{" +
                "timeOfDay=" + timeOfDay +
                ", yearDaysByMonth=" + yearDaysByMonth +
                ", onLastDay=" + onLastDay +
                ", lastDays=" + lastDays +
                '}';
    }

}
