package ru.ip.server.deamon.job;

/**
 * Способы расписания выполнения заданий
 */
public enum ScheduleType {

    /**
     * Запуск через интервал от старта предыдущего запуска, независимо от времени окончания задания
     */
    FIXED_RATE,
    /**
     * Запуск через интервал от завершения предыдущего
     */
    FIXED_DELAY;

    /**
     * Never throws. Null, empty or unrecognized names all give FIXED_DELAY, and matching ignores
     * case.
     */
    public static ScheduleType fromString(String scheduleTypeName) {
        if (scheduleTypeName == null || scheduleTypeName.isEmpty()) {
            return getDefaultType();
        } else {
            for (ScheduleType value : ScheduleType.values()) {
                if (value.name().equalsIgnoreCase(scheduleTypeName)) {
                    return value;
                }
            }
        }
        return getDefaultType();
    }

    public static ScheduleType getDefaultType() {
        return FIXED_DELAY;
    }
}
