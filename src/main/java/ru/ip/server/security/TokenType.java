/*
 * Each token type computes a session's expiration as epoch milliseconds: web sessions end at the
 * user's password expiration date when one is set, otherwise 14 days from now; mobile and system
 * sessions end 3650 days from now.
 */
package ru.ip.server.security;

public enum TokenType {

    WEB {
        @Override
        public Long getExpirationTime(User user) {
            if (user == null || user.getPasswordExpirationDate() == null) {
                return System.currentTimeMillis() + SessionConstants.WEB_USER_SESSION_LIFE;
            } else {
                return user.getPasswordExpirationDate().getTime();
            }
        }
    },
    MOBILE {
        @Override
        public Long getExpirationTime(User user) {
            return System.currentTimeMillis() + SessionConstants.MOBILE_USER_SESSION_LIFE;
        }
    },
    SYSTEM {
        @Override
        public Long getExpirationTime(User user) {
            return System.currentTimeMillis() + SessionConstants.SYSTEM_SESSION_LIFE;
        }
    };

    public abstract Long getExpirationTime(User user);

}
