package ru.ip.server.access;

public enum AccessObjectType {
    //ВАЖНО: Строковые коды должны совпадать
    /** Пользователь */
    USER("User"),

    /** Группа доступа */
    ACCESS_GROUP("AccessGroup"),

    /** Пользователь, вычисляемый через формулу */
    CALCULATED_USER("CALCULATEDUSER"),

    /** Группа доступа, вычисляемая через формулу */
    CALCULATED_ACCESS_GROUP("CALCULATEDACCESSGROUP");


    private final String name;

    AccessObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Codes are matched case-insensitively against stored records, so renaming one breaks parsing
     * of existing rows; null input throws NullPointerException.
     */
    public static AccessObjectType fromString(String impName) {
        for (AccessObjectType accessType : values()) {
            if (impName.equalsIgnoreCase(accessType.name)) {
                return accessType;
            }
        }
        throw new IllegalArgumentException("No EntityAccessType with text " + impName + " found");
    }
}
