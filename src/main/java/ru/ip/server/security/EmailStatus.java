/*
 * Maps email confirmation states to the text stored in the database, which equals each constant's
 * name. fromString matches that text case-insensitively, returns null for null input and throws
 * IllegalArgumentException for unrecognized text.
 */
package ru.ip.server.security;

public enum EmailStatus {

    UNCONFIRMED("UNCONFIRMED"),
    CONFIRMED("CONFIRMED");

    private final String sqlName;

    EmailStatus(final String sqlName) {
        this.sqlName = sqlName;
    }

    public String getName() {
        return sqlName;
    }

    public static EmailStatus fromString(final String text) {
        if (text != null) {
            for (EmailStatus emailStatus : EmailStatus.values()) {
                if (text.equalsIgnoreCase(emailStatus.sqlName)) {
                    return emailStatus;
                }
            }
            throw new IllegalArgumentException("No EmailStatus with text " + text + " found");
        }
        return null;
    }
}
