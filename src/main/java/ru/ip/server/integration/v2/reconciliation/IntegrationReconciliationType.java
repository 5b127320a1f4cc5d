/*
 * Names the two reconciliation types, QUERY and FIELD, and maps a configured string to one of
 * them.
 */
package ru.ip.server.integration.v2.reconciliation;

import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;

public enum IntegrationReconciliationType {

    QUERY("QUERY"),
    FIELD("FIELD");

    private final String name;

    IntegrationReconciliationType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Lookup ignores case, so "field" gives FIELD; null or any other string yields an empty
     * Optional.
     */
    public static Optional<IntegrationReconciliationType> fromString(String inpName) {
        return Objects.isNull(inpName)
                ? Optional.empty() : Arrays.stream(IntegrationReconciliationType.values()).filter(t -> t.name.equalsIgnoreCase(inpName)).findAny();
    }
}
