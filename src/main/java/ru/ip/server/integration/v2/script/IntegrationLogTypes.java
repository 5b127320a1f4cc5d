/*
 * Lists the severity levels attached to integration log entries, each carrying its uppercase label
 * text.
 */
package ru.ip.server.integration.v2.script;

public enum IntegrationLogTypes {
    INFO("INFO"),
    ERROR("ERROR"),
    WARNING("WARNING");

    private final String name;

    IntegrationLogTypes(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
