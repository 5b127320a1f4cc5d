/*
 * Maps each SystemDataType to the Hibernate type name and Java class name used for it, held in one
 * unmodifiable map built by the static initializer. The two lookups index that map. VIRTUAL has no
 * entry, so getHibernateType or getJavaType with VIRTUAL or null gets null from the map and throws
 * NullPointerException.
 */
package ru.ip.server.common;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Тип поля - Hibernate тип - Java Object тип
 */

public class DataTypeMap {
    private static final Map<SystemDataType, HibernateJavaMapping> SYSTEM_TYPE_MAPPING;

    static {
        SYSTEM_TYPE_MAPPING = getDataTypeMap();
    }

    private DataTypeMap() {}

    /**
     * Builds a fresh unmodifiable map on every call; the static field holds the one made at class
     * load. BOOLEAN is stored as an Integer through NumericBooleanType, and TEXT as a String
     * through TextType.
     */
    public static Map<SystemDataType, HibernateJavaMapping> getDataTypeMap() {
        Map<SystemDataType, HibernateJavaMapping> tempMap = new HashMap<SystemDataType, HibernateJavaMapping>();
        tempMap.put(SystemDataType.BOOLEAN, new HibernateJavaMapping("org.hibernate.type.NumericBooleanType", "java.lang.Integer"));
        tempMap.put(SystemDataType.STRING, new HibernateJavaMapping("java.lang.String"));
        tempMap.put(SystemDataType.INTEGER, new HibernateJavaMapping("java.lang.Integer"));
        tempMap.put(SystemDataType.DOUBLE, new HibernateJavaMapping("java.lang.Double"));
        tempMap.put(SystemDataType.DATE, new HibernateJavaMapping("java.util.Date"));
        tempMap.put(SystemDataType.DATETIME, new HibernateJavaMapping("java.sql.Timestamp"));
        tempMap.put(SystemDataType.TIME, new HibernateJavaMapping("java.sql.Time"));
        tempMap.put(SystemDataType.TEXT, new HibernateJavaMapping("org.hibernate.type.TextType", "java.lang.String"));
        return Collections.unmodifiableMap(tempMap);
    }


    public static String getHibernateType(SystemDataType sdt) {
        return SYSTEM_TYPE_MAPPING.get(sdt).getHibernateType();
    }

    public static String getJavaType(SystemDataType sdt) {
        return SYSTEM_TYPE_MAPPING.get(sdt).getJavaType();
    }

}
