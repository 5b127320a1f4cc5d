/*
 * Chooses how a password is verified. APPLICATION compares it with the user's stored BCrypt hash,
 * and LDAP passes the login name and password to LDAPAuthenticator. fromString matches constant
 * names case-insensitively, returns null for null or empty text and throws for unknown text.
 */
package ru.ip.server.security;

import org.mindrot.jbcrypt.BCrypt;

public enum AuthenticationType {

    APPLICATION {
        @Override
        public boolean authenticate(final User user, final String plainPassword) {
            return BCrypt.checkpw(plainPassword, user.getPasswordHash());
        }
    },
    LDAP {
        @Override
        public boolean authenticate(final User user, final String plainPassword) {
            LDAPAuthenticator ldapAuth = new LDAPAuthenticator();
            try {
                // Success means no exception was thrown; any exception is printed and counts as a
                // failed login.
                ldapAuth.authenticate(user.getLoginName(), plainPassword);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }
    };

    public abstract boolean authenticate(final User user, final String plainPassword);

    public static AuthenticationType fromString(final String text) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        for (AuthenticationType item : AuthenticationType.values()) {
            if (text.equalsIgnoreCase(item.name())) {
                return item;
            }
        }
        throw new IllegalArgumentException("No AuthenticationType with text " + text + " found");
    }
}
