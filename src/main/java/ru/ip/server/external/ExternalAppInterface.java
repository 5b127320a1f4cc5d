/*
 * Contract for an external application: its ExternalAppType and whether it is currently running.
 */
package ru.ip.server.external;

public interface ExternalAppInterface {
    ExternalAppType getAppType();

    Boolean isRunning();
}
