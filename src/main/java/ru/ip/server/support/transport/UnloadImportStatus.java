/*
 * States of an unload import, from running to its outcomes.
 */
package ru.ip.server.support.transport;

public enum UnloadImportStatus {
    IN_PROGRESS,
    SUCCESS,
    WITH_ERRORS,
    FAILED;
}
