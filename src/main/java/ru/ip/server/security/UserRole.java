/*
 * Lists three user roles with their names; fromString matches ignoring case, so "administrator"
 * gives ADMINISTRATOR, while null or unknown text gives null.
 */
package ru.ip.server.security;

public enum UserRole {
    ADMINISTRATOR("ADMINISTRATOR"),
    USER("USER"),
    WORKSPACE_OWNER("WORKSPACE_OWNER");

    private final String roleName;

    UserRole(String shortName) {
        this.roleName = shortName;
    }

    public String getName() {
        return roleName;
    }

    public static UserRole fromString(String text) {
        if (text != null) {
            for (UserRole userRole : UserRole.values()) {
                if (text.equalsIgnoreCase(userRole.roleName)) {
                    return userRole;
                }
            }
        }
        return null;
    }
}
