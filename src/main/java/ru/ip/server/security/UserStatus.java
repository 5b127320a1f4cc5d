/*
 * Enumerates user account states, each holding the text stored for it in SQL, and maps stored text
 * back to a constant ignoring case.
 */
package ru.ip.server.security;

public enum UserStatus
{
    UNREGISTERED("UNREGISTERED"),
    PREREGISTERED("PREREGISTERED"),
    REGISTERED("REGISTERED"), // Зарегистрированный пользователь
    INVITED("INVITED"),
    DEACTIVATED("DEACTIVATED");

    private final String sqlName;

    UserStatus(String sqlName)
    {
        this.sqlName = sqlName;
    }

    public String getName()
    {
        return sqlName;
    }

    /**
     * Null text yields null, but non-null text matching no stored name throws
     * IllegalArgumentException.
     */
    public static UserStatus fromString(String text) {
        if (text != null) {
          for (UserStatus userStatus : UserStatus.values()) {
            if (text.equalsIgnoreCase(userStatus.sqlName)) {
              return userStatus;
            }
          }
          throw new IllegalArgumentException("No UserStatus with text " + text + " found");
        }
        return null;
      }
}
