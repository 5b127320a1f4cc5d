/*
 * Lists the field data types the server knows, each carrying its upper-case name, and converts to
 * them from a type name or a Java class.
 */
package ru.ip.server.common;

import java.sql.Time;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.Date;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.joda.time.LocalTime;

public enum SystemDataType {
    INTEGER ("INTEGER"),
    DOUBLE ("DOUBLE"),
    BOOLEAN ("BOOLEAN"),
    STRING ("STRING"),
    DATETIME ("DATETIME"),
    DATE ("DATE"),
    TIME ("TIME"),
    TEXT ("TEXT"),
    VIRTUAL ("VIRTUAL");

    private final String dataType;

    SystemDataType(String sysFieldType) {

        this.dataType = sysFieldType;
    }

    public String getDataType() {
        return dataType;
    }

    /**
     * Matching ignores case because the input is upper-cased first, so "integer" returns INTEGER.
     * A null or unknown name throws IllegalArgumentException listing all valid names.
     */
    public static SystemDataType fromString(String typeName) {
        if (typeName != null) {
            typeName = typeName.toUpperCase();
            for (SystemDataType systemFieldType : SystemDataType.values()) {
                if (typeName.equals(systemFieldType.getDataType())) {
                    return systemFieldType;
                }
            }
        }
        throw new IllegalArgumentException(
                "No SystemDataType with text " + typeName + " found. Try one of: " +
                        Arrays.stream(SystemDataType.values()).map(SystemDataType::getDataType).collect(Collectors.joining(", ")));
    }

    /**
     * The order of checks matters: Integer is tested before the general Number case, so Integer
     * maps to INTEGER while Long or BigDecimal fall through to DOUBLE. Class checks use ==, so a
     * subclass such as java.sql.Date does not match Date. Any unmatched class returns null.
     */
    public static SystemDataType fromClass(Class clazz) {
        if (Integer.class == clazz) {
            return INTEGER;
        } else if (String.class == clazz) {
            return STRING;
        } else if (Number.class.isAssignableFrom(clazz)) {
            return DOUBLE;
        } else if (Timestamp.class == clazz || DateTime.class == clazz || LocalDateTime.class == clazz || ZonedDateTime.class == clazz) {
            return DATETIME;
        } else if (Date.class == clazz) {
            return DATE;
        } else if (Time.class == clazz || LocalTime.class == clazz) {
            return TIME;
        } else if (Boolean.class == clazz) {
            return BOOLEAN;
        }
        return null;
    }
}
