package ru.ip.server.access;

//Способ вычисления объекта доступа: по значению поля или по формуле
public enum AccessCalculationType {
    //Поле, значение которого определяет объект доступа
    FIELD,
    //Формула, вычисляющая объект доступа
    CODE;

    /**
     * Null input maps to null rather than an error; matching is case-insensitive on the constant
     * name, and any other text throws IllegalArgumentException.
     */
    public static AccessCalculationType fromString(String impName) {
        if (impName == null) {
            return null;
        }
        for (AccessCalculationType item : values()) {
            if (impName.equalsIgnoreCase(item.name())) {
                return item;
            }
        }
        throw new IllegalArgumentException("No AccessCalculationType with text " + impName + " found");
    }
}
