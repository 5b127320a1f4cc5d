/*
 * Names the two ways a request can be authorized, resolved case-insensitively from the stored
 * string; DEFAULT selects Basic credentials and CUSTOM a token computed by code.
 */
package ru.ip.server.logic.request;

import java.util.Arrays;
import java.util.Optional;

public enum RequestAuthorizationType {

    DEFAULT("default"),
    CUSTOM("custom");

    private final String name;

    RequestAuthorizationType(String name) {
        this.name = name;
    }

    public static Optional<RequestAuthorizationType> fromString(String inputType) {
        return Arrays.stream(RequestAuthorizationType.values()).filter(i -> i.getName().equalsIgnoreCase(inputType)).findAny();
    }

    public String getName() {
        return name;
    }
}
