package ru.ip.server.access;

public enum AccessGroupType {
    // В этой группе доступа список пользователей определяется таблицей accessgroupuser
    STATIC("STATIC"),
    // Список пользователей, входящих в группу доступа, определяется запросом
    QUERY("QUERY"),
    // Вычисляемая группа доступа
    CALCULATION("CALCULATION");

    private final String name;

    AccessGroupType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Matches case-insensitively on the stored code; a null argument throws NullPointerException
     * rather than returning null.
     */
    public static AccessGroupType fromString(String impName) {
        for (AccessGroupType item : values()) {
            if (impName.equalsIgnoreCase(item.name)) {
                return item;
            }
        }
        throw new IllegalArgumentException("No AccessGroupType with text " + impName + " found");
    }

}
