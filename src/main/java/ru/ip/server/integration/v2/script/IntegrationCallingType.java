/*
 * Lists the calling types an integration recognises, manual and schedule, each tied to the text
 * form used to look it up.
 */
package ru.ip.server.integration.v2.script;

import java.util.Arrays;
import java.util.Optional;

public enum IntegrationCallingType {
    MANUAL("manual"),
    SCHEDULE("schedule");

    private final String name;

    IntegrationCallingType(String name) {
        this.name = name;
    }

    /**
     * Matches that text ignoring case; unknown or null input gives an empty Optional.
     */
    public static Optional<IntegrationCallingType> fromString(String inputType) {
        return Arrays.stream(IntegrationCallingType.values())
                .filter(i -> i.getName().equalsIgnoreCase(inputType))
                .findAny();
    }

    public String getName() {
        return name;
    }
}
