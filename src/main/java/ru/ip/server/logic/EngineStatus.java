/*
 * The two engine outcomes, each with the lowercase string that getStatus returns.
 */
package ru.ip.server.logic;

public enum EngineStatus {
    SUCCESS("success"),
    ERROR("error");

    private final String status;

    EngineStatus(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
