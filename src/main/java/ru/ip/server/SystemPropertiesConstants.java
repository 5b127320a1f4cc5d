/*
 * Package-private defaults and bounds; session timeouts are in seconds: two hours default, twenty
 * minutes minimum, one year maximum.
 */
package ru.ip.server;

// Константы
public class SystemPropertiesConstants {
    private SystemPropertiesConstants() {
    }

    static final Integer DB_QUERY_TIMEOUT_DEFAULT = 600;
    static final Long DB_INACTIVE_SESSION_TIMEOUT_DEFAULT = 60 * 60 * 2L;       // 2 часа
    static final Long DB_INACTIVE_SESSION_TIMEOUT_MIN_VALUE = 60 * 20L;         // 20 минут
    static final Long DB_INACTIVE_SESSION_TIMEOUT_MAX_VALUE = 60 * 60 * 24 * 365L;   // 1 год
}
