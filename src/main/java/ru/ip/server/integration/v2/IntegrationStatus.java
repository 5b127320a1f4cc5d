/*
 * Overall outcome of an integration run; toString returns text equal to the constant name, so
 * PARTIAL prints as PARTIAL.
 */
package ru.ip.server.integration.v2;

public enum IntegrationStatus {
    SUCCESS("SUCCESS"),
    PARTIAL("PARTIAL"),
    ERROR("ERROR");

    private final String name;

    private IntegrationStatus(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
