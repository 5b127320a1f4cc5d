/*
 * Lists the sources integration data can come from, file and http, each tied to the text form used
 * to look it up.
 */
package ru.ip.server.integration.v2.script;

import java.util.Arrays;
import java.util.Optional;

public enum IntegrationDataGetType {
    FILE("file"),
    HTTP("http");

    private final String name;

    IntegrationDataGetType(String name) {
        this.name = name;
    }

    /**
     * Matches that text ignoring case; null or unknown input gives an empty Optional.
     */
    public static Optional<IntegrationDataGetType> fromString(String inputType) {
        return Arrays.stream(IntegrationDataGetType.values())
                .filter(i -> i.getName().equalsIgnoreCase(inputType))
                .findAny();
    }

    public String getName() {
        return name;
    }
}
