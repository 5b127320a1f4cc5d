/*
 * Lists the kinds of login-history events, each carrying the readable text returned by getName,
 * such as failed login (locked user).
 */
package ru.ip.server.security;

public enum LoginHistoryEventType {
    LOGIN("login"),
    LOGOUT("logout"),
    FAILED_WRONG_PASSWORD("failed login (wrong password)"),
    FAILED_LOCKED_USER("failed login (locked user)"),
    FAILED_INACTIVE_USER("failed login (inactive user)"),
    FAILED_ACCESS_EXPIRED("failed login (access expired)"),;

    private String name;

    LoginHistoryEventType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
