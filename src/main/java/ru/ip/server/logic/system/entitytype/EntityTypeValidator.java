/*
 * Contract for checking that an entity type's field definitions agree with the database columns
 * behind them. It also holds a shared rule deciding whether a system data type fits a given SQL
 * type name. Implementations call isCompatibleTypes for each field and build their reports from
 * the two message templates.
 */
package ru.ip.server.logic.system.entitytype;

import java.util.Arrays;
import java.util.List;

import ru.ip.server.common.SystemDataType;
import ru.ip.server.datasource.EntityDescription;

public interface EntityTypeValidator {

    String FAILED_IDENTIFY_SQL_TYPES = "Не удалось определить типы колонок для таблицы %s";
    /**
     * Placeholders in order: system type, field name, table name, entity field id, SQL type.
     */
    String SQL_TYPE_MISMATCH = "Тип данных %s для поля '%s' таблицы %s (entityFieldId=%s) НЕ совпадает с типом данных sql: %s";

    void validateBasicFields();

    void validateFieldSystemAndSqlTypes(EntityDescription entityDescription);

    /**
     * Returns true as soon as any branch accepts the pair, so one SQL type can admit several
     * system types: 'numeric' accepts INTEGER, DOUBLE and BOOLEAN through the first branch, and
     * 'text' accepts both STRING and TEXT. A null on either side gives false.
     */
    default boolean isCompatibleTypes(SystemDataType systemDataType, String sqlType) {
        if (systemDataType == null || sqlType == null) {
            return false;
        }
        List<SystemDataType> systemDatatTypesToIntegers = Arrays.asList(SystemDataType.INTEGER, SystemDataType.DOUBLE, SystemDataType.BOOLEAN);
        List<SystemDataType> systemDatatTypesToDoubles = Arrays.asList(SystemDataType.DOUBLE, SystemDataType.INTEGER);
        List<SystemDataType> systemDatatTypesToStrings = Arrays.asList(SystemDataType.STRING);
        List<SystemDataType> systemDatatTypesToTexts = Arrays.asList(SystemDataType.TEXT);
        List<SystemDataType> systemDatatTypesToDateTimes = Arrays.asList(SystemDataType.DATE, SystemDataType.DATETIME);
        List<SystemDataType> systemDatatTypesToTimes = Arrays.asList(SystemDataType.TIME);
        // Exact names are compared ignoring case, but the contains checks are case-sensitive. So
        // 'timestamp without time zone' with DATETIME passes on the timestamp branch, while an
        // upper-case 'TIMESTAMP' falls through every branch to false.
        if (("integer".equalsIgnoreCase(sqlType) || "bigint".equalsIgnoreCase(sqlType) || "numeric".equalsIgnoreCase(sqlType))
                && systemDatatTypesToIntegers.contains(systemDataType)) {
            return true;
        } else if ((sqlType.contains("double") || "numeric".equalsIgnoreCase(sqlType))
                && systemDatatTypesToDoubles.contains(systemDataType)) {
            return true;
        } else if ((sqlType.contains("character varying") || "text".equalsIgnoreCase(sqlType))
                && systemDatatTypesToStrings.contains(systemDataType)) {
            return true;
        } else if ("text".equalsIgnoreCase(sqlType) && systemDatatTypesToTexts.contains(systemDataType)) {
            return true;
        } else if ((sqlType.contains("timestamp") || "date".equalsIgnoreCase(sqlType))
                && systemDatatTypesToDateTimes.contains(systemDataType)) {
            return true;
        } else if (sqlType.contains("time") && systemDatatTypesToTimes.contains(systemDataType)) {
            return true;
        }
        return false;
    }
}
