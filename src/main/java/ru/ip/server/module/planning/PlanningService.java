package ru.ip.server.module.planning;

import java.util.List;

import org.joda.time.DateTime;

public interface PlanningService {

    /**
     * Validation messages shown to users; PROVIDE_PARAMETER_FOR_REPEAT_TYPE takes the parameter
     * name, then the service class name.
     */
    String PROVIDE_START_DATETIME = "Укажите дату начала генерации.";
    String PROVIDE_END_DATETIME = "Укажите дату окончания генерации.";
    String START_END_DATES_MISMATCH = "Дата окончания генерации должна быть после даты начала.";
    String PROVIDE_PARAMETER_FOR_REPEAT_TYPE = "Укажите параметр %s для %s";
    /**
     * Upper bound on retry iterations when searching for the next time, so a calendar with no
     * matching working time fails instead of looping forever.
     */
    Integer MAX_LOOPS = 1000;

    /**
     * Валидация
     */
    void validate();

    /**
     * Задать календарь
     *
     * @param calendarName имя календаря
     */
    void setCalendar(String calendarName);

    /**
     * Задать сдвиг даты начала генерации
     *
     * @param shiftTimeUnit       единица времени: день, месяц, год
     * @param shiftUnitCount      количество единиц времени
     */
    void setShift(String shiftTimeUnit, Integer shiftUnitCount);

    /**
     * Получить nextDateTime
     *
     * @param startDateTime дата начала (для которой вычисляется nextDateTime)
     * @return nextDateTime
     */
    DateTime getNextTime(DateTime startDateTime);

    /**
     * Получить список nextDateTime
     *
     * @param startDateTime дата начала генерации расписаний (для которой вычисляется nextDateTime)
     * @param count         количество расписаний для генерации
     * @return список nextDateTime
     */
    List<DateTime> getNextTimeList(DateTime startDateTime, int count);

    /**
     * Получить список nextDateTime между начальной и конечной датой генерации
     *
     * @param start дата начала (для которой вычисляется nextDateTime)
     * @param end   дата конца (для которой вычисляется nextDateTime)
     * @return список nextDateTime
     */
    List<DateTime> getNextTimeList(DateTime start, DateTime end);
}
