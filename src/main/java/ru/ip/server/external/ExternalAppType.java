/*
 * Lists the external applications, each with the name used to look it up, whether runApp returns
 * without waiting (isAsync), and the memory amount checked before launch.
 */
package ru.ip.server.external;

public enum ExternalAppType {
    LIBRE_OFFICE("libreoffice", false, 300L),
    ANY_LOGIC_MODEL_SLATING_GRAPH("slatinggraph", true, 512L),
    ANY_LOGIC_MODEL_SLATING_GRAPH_BY_REQUEST("slatinggraphbyrequest", true, 1024L),
    ANY_LOGIC_MODEL_SLATING_GRAPH_W_24("slatinggraphw24", true, 1024L);

    private final String appName;
    private final Boolean isAsync;
    private final Long requestedMemoryMb;

    ExternalAppType(String appType, Boolean isAsync, Long requestedMemoryMb) {
        this.appName = appType;
        this.isAsync = isAsync;
        this.requestedMemoryMb = requestedMemoryMb;
    }

    public String getAppName() {
        return appName;
    }

    public Boolean getIsAsync() {
        return isAsync;
    }

    public Long getRequestedMemoryMb() {
        return requestedMemoryMb;
    }

    /**
     * Matches case-insensitively on appName, not on the constant name. "SlatingGraph" yields
     * ANY_LOGIC_MODEL_SLATING_GRAPH, while "LIBRE_OFFICE" or null throw IllegalArgumentException.
     */
    public static ExternalAppType fromString(String typeName) {
        if (typeName != null) {
            typeName = typeName.toUpperCase();
            for (ExternalAppType item : ExternalAppType.values()) {
                if (typeName.equalsIgnoreCase(item.appName)) {
                    return item;
                }
            }
        }
        throw new IllegalArgumentException("No ExternalAppType with name " + typeName + " found. Use");
    }
}
