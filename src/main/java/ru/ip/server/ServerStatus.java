/*
 * Enumerates the five states a server can report.
 */
package ru.ip.server;

// Статус сервера
public enum ServerStatus {
    ONLINE,
    OFFLINE,
    STARTING,
    STOPPING,
    UNKNOWN
}
