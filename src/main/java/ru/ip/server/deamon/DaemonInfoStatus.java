/*
 * Two liveness values that daemon threads write into a daemon record's status.
 */
package ru.ip.server.deamon;

public enum DaemonInfoStatus {
    UP, DOWN
}
