/*
 * Session lifetimes in milliseconds, built from a day of 86400 seconds times 1000: web sessions
 * last 14 days, mobile and system sessions 3650 days.
 */
package ru.ip.server.security;

public class SessionConstants {

    private SessionConstants() {
    }

    public static final long SECONDS_IN_DAY = 24 * 60 * 60;

    public static final long WEB_USER_SESSION_LIFE = 14 * SECONDS_IN_DAY * 1000;

    public static final long MOBILE_USER_SESSION_LIFE = 10 * 365 * SECONDS_IN_DAY * 1000;

    public static final long SYSTEM_SESSION_LIFE = 10 * 365 * SECONDS_IN_DAY * 1000;

}
