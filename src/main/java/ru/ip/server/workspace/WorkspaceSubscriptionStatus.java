package ru.ip.server.workspace;

import ru.ip.server.utils.CommonUtils;

/**
 * Trial mode is the INACTIVE status.
 */
@SuppressWarnings("unused")
public enum WorkspaceSubscriptionStatus {

    /**
     * false on creation or User License is not linked to workspace
     * true when User License is linked to workspace
     */
    INACTIVE,
    /**
     * true when subscription is paid and active
     */
    ACTIVE,
    /**
     * false when payment of auto renewal is late
     */
    UNPAID,
    /**
     * default status
     * full sync status (temporary value)
     */
    UNKNOWN;

    /**
     * Null or empty input gives null rather than an exception.
     */
    public static WorkspaceSubscriptionStatus fromString(String name) {
        if (name == null || name.isEmpty())
            return null;
        return CommonUtils.searchEnumItemByName(WorkspaceSubscriptionStatus.class, name);
    }

    @Override
    public String toString() {
        // Lower-case names are used wherever these values are turned into text.
        return name().toLowerCase();
    }
}
