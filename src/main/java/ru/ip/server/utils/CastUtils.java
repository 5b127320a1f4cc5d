package ru.ip.server.utils;

import java.math.BigDecimal;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

import ru.ip.server.Constants;
import ru.ip.server.common.SystemDataType;
import ru.ip.server.common.TypedValue;
import ru.ip.server.entity.EntityDTO;

/**
 * Conversions between the values that come from JSON, JDBC, Hibernate and scripts (String, Number,
 * Boolean stored as 0/1, Timestamp, Date, Joda DateTime) and the Java type of a field's
 * SystemDataType.
 * <p>
 * The value getters and toType return null for null and for a value they cannot convert, rather
 * than throwing. Strings are trimmed before they are read as numbers, and a comma is accepted as
 * the decimal separator ("0,99").
 */
public class CastUtils {

    /**
     * Plain decimal notation: an optional sign, digits, then optionally a point or comma and
     * digits; "42", "-7" and "1.5" qualify, "1e5", ".5" and "1 000" do not.
     */
    private static final Pattern NUMBER_CONTENT_PATTERN = Pattern.compile("[+-]?\\d+([.,]\\d+)?");
    private static final Pattern INTEGER_PATTERN = Pattern.compile("[+-]?\\d+");
    private static final Pattern ISO_DATE_WITH_SPACE_PATTERN = Pattern.compile("^\\d{4}-\\d{2}-\\d{2} .*");

    private static final DateTimeFormatter ISO_PARSER = ISODateTimeFormat.dateOptionalTimeParser();
    private static final DateTimeFormatter ISO_TIME_PARSER = ISODateTimeFormat.localTimeParser();
    private static final List<DateTimeFormatter> RU_PARSERS = Arrays.asList(
            DateTimeFormat.forPattern("dd.MM.yyyy HH:mm:ss"),
            DateTimeFormat.forPattern("dd.MM.yyyy HH:mm"),
            DateTimeFormat.forPattern("dd.MM.yyyy"));

    private CastUtils() {
    }

    /**
     * Converts a value to the Java type that fields of the given type hold, so that maps of field
     * values can go straight to Hibernate: INTEGER gives Integer, DOUBLE Double, BOOLEAN Boolean,
     * STRING and TEXT String, DATETIME Timestamp, DATE java.sql.Date (the day, time cut off), TIME
     * java.sql.Time. VIRTUAL and a null type leave the value as it is. A value that does not
     * convert gives null, e.g. toType("abc", INTEGER).
     */
    public static Object toType(Object value, SystemDataType dataType) {
        if (value == null || dataType == null) {
            return value;
        }
        switch (dataType) {
            case INTEGER:
                return getIntegerValue(value);
            case DOUBLE:
                return getDoubleValue(value);
            case BOOLEAN:
                return getBooleanValue(value);
            case STRING:
            case TEXT:
                return getStringValue(value);
            case DATETIME:
                return getTimestampValue(value);
            case DATE:
                return getDateValueWithoutTime(value);
            case TIME:
                return getTimeValue(value);
            default:
                return value;
        }
    }

    /**
     * Whether the value converts to the type: INTEGER takes whole numbers only ("1.5" does not
     * qualify), DOUBLE any number content, the others whatever toType converts. Null is of no
     * type.
     */
    public static boolean isType(Object value, SystemDataType dataType) {
        if (value == null) {
            return false;
        }
        if (dataType == SystemDataType.INTEGER) {
            return isInteger(value);
        }
        if (dataType == SystemDataType.DOUBLE) {
            return isNumberContent(value);
        }
        return toType(value, dataType) != null;
    }

    /**
     * Each element converted by {@link #toType}; null gives an empty list.
     */
    public static List<Object> toTypedArray(Collection<?> values, SystemDataType dataType) {
        if (values == null) {
            return new ArrayList<>();
        }
        return values.stream().map(v -> toType(v, dataType)).collect(Collectors.toList());
    }

    /**
     * Values for an IN binding. String values are lower-cased like the string columns the where
     * clause compares them with (lower(column)), so matching ignores case; other types are
     * converted by {@link #toTypedArray}.
     */
    @SuppressWarnings("rawtypes")
    public static List toTypedBingingArray(Collection<?> values, SystemDataType dataType) {
        if (isLowerCasedInQueries(dataType)) {
            if (values == null) {
                return new ArrayList<>();
            }
            return values.stream()
                    .map(v -> CommonUtils.toSystemCase(getStringValue(v)))
                    .collect(Collectors.toList());
        }
        return toTypedArray(values, dataType);
    }

    /**
     * A single binding that carries its type. A STRING or TEXT value is lower-cased, because the
     * where clause compares string fields through lower(column): binding "AbC" as is would never
     * match the row. Other values are converted by {@link #toType}.
     */
    public static TypedValue toTypedBindingValue(Object value, SystemDataType dataType) {
        if (isLowerCasedInQueries(dataType)) {
            return new TypedValue(dataType, CommonUtils.toSystemCase(getStringValue(value)));
        }
        return new TypedValue(dataType, value);
    }

    private static boolean isLowerCasedInQueries(SystemDataType dataType) {
        return dataType == SystemDataType.STRING || dataType == SystemDataType.TEXT;
    }

    /**
     * Numbers give their plain decimal form ("3.0", never "1.0E10"), Timestamps and other dates
     * "yyyy-MM-dd HH:mm:ss.SSS", java.sql.Date "yyyy-MM-dd", Time "HH:mm:ss", collections and
     * arrays their elements joined by "@#@" (the form array fields are read in), anything else
     * its toString.
     */
    public static String getStringValue(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof String) {
            return (String) value;
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        if (value instanceof Double || value instanceof Float) {
            double d = ((Number) value).doubleValue();
            return Double.isFinite(d) ? BigDecimal.valueOf(d).toPlainString() : String.valueOf(d);
        }
        if (value instanceof Time) {
            return new DateTime(value).toString(Constants.SERVER_TIME_FORMAT);
        }
        if (value instanceof java.sql.Date) {
            return new DateTime(value).toString(Constants.SERVER_DATE_FORMAT);
        }
        if (value instanceof Date) {
            return new DateTime(value).toString(Constants.SERVER_DATETIME_FORMAT);
        }
        if (value instanceof DateTime) {
            return ((DateTime) value).toString(Constants.SERVER_DATETIME_FORMAT);
        }
        if (value instanceof LocalTime) {
            return ((LocalTime) value).toString(Constants.SERVER_TIME_FORMAT);
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).stream().map(CastUtils::getStringValue)
                    .collect(Collectors.joining(Constants.ARRAY_JOIN_CHAR));
        }
        if (value instanceof Object[]) {
            return getStringValue(Arrays.asList((Object[]) value));
        }
        return value.toString();
    }

    /**
     * Numbers are truncated ("1.9" and 1.9 give 1), Boolean gives 1 or 0.
     */
    public static Integer getIntegerValue(Object value) {
        if (value instanceof Integer) {
            return (Integer) value;
        }
        BigDecimal number = toBigDecimal(value);
        return number == null ? null : number.intValue();
    }

    public static Long getLongValue(Object value) {
        if (value instanceof Long) {
            return (Long) value;
        }
        BigDecimal number = toBigDecimal(value);
        return number == null ? null : number.longValue();
    }

    public static Double getDoubleValue(Object value) {
        if (value instanceof Double) {
            return (Double) value;
        }
        BigDecimal number = toBigDecimal(value);
        return number == null ? null : number.doubleValue();
    }

    public static Float getFloat(Object value) {
        Double d = getDoubleValue(value);
        return d == null ? null : d.floatValue();
    }

    private static BigDecimal toBigDecimal(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Boolean) {
            return Boolean.TRUE.equals(value) ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (value instanceof Number) {
            if (value instanceof Double || value instanceof Float) {
                double d = ((Number) value).doubleValue();
                return Double.isFinite(d) ? BigDecimal.valueOf(d) : null;
            }
            return new BigDecimal(value.toString());
        }
        if (value instanceof String) {
            String s = ((String) value).trim();
            if (!NUMBER_CONTENT_PATTERN.matcher(s).matches()) {
                return null;
            }
            return new BigDecimal(s.replace(',', '.'));
        }
        return null;
    }

    /**
     * Boolean as it is; a number is true unless 0; the strings "true"/"false" in any case and
     * "1"/"0". Anything else gives null.
     */
    public static Boolean getBooleanValue(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue() != 0;
        }
        String s = value.toString().trim();
        if ("true".equalsIgnoreCase(s) || "1".equals(s)) {
            return true;
        }
        if ("false".equalsIgnoreCase(s) || "0".equals(s)) {
            return false;
        }
        return null;
    }

    /**
     * A number (Number or a string such as "42" or "-1,5") in plain decimal notation; null,
     * booleans and other objects are not.
     */
    public static Boolean isNumberContent(Object value) {
        if (value == null || value instanceof Boolean) {
            return false;
        }
        if (value instanceof Number) {
            return toBigDecimal(value) != null;
        }
        return NUMBER_CONTENT_PATTERN.matcher(value.toString().trim()).matches();
    }

    /**
     * A whole number that fits an Integer: 42, "42", "-7"; not "1.5" nor 1.5.
     */
    public static Boolean isInteger(Object value) {
        if (value == null || value instanceof Boolean) {
            return false;
        }
        String s = value instanceof Number ? getStringValue(value) : value.toString().trim();
        if (!INTEGER_PATTERN.matcher(s).matches()) {
            return false;
        }
        try {
            Integer.parseInt(s.startsWith("+") ? s.substring(1) : s);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Dates, Joda DateTime, LocalDateTime and ZonedDateTime as the instant they hold; a number is epoch milliseconds (the form
     * dates go to the client in); a string is read as ISO ("2024-03-05", "2024-03-05 10:15:00.000",
     * "2024-03-05T10:15:00+03:00"), as "dd.MM.yyyy[ HH:mm[:ss]]" or as epoch milliseconds. A
     * string without an offset is taken in the server's time zone.
     */
    public static DateTime getDateTime(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof DateTime) {
            return (DateTime) value;
        }
        if (value instanceof Date) {
            return new DateTime(((Date) value).getTime());
        }
        if (value instanceof LocalDateTime) {
            return new DateTime(Timestamp.valueOf((LocalDateTime) value).getTime());
        }
        if (value instanceof ZonedDateTime) {
            return new DateTime(((ZonedDateTime) value).toInstant().toEpochMilli());
        }
        if (value instanceof Number) {
            return new DateTime(((Number) value).longValue());
        }
        if (value instanceof String) {
            return parseDateTime(((String) value).trim());
        }
        return null;
    }

    private static DateTime parseDateTime(String s) {
        if (s.isEmpty()) {
            return null;
        }
        if (INTEGER_PATTERN.matcher(s).matches()) {
            return new DateTime(Long.parseLong(s));
        }
        String iso = ISO_DATE_WITH_SPACE_PATTERN.matcher(s).matches() ? s.replaceFirst(" ", "T") : s;
        try {
            return ISO_PARSER.parseDateTime(iso);
        } catch (IllegalArgumentException e) {
            // not ISO, try the Russian forms below
        }
        for (DateTimeFormatter parser : RU_PARSERS) {
            try {
                return parser.parseDateTime(s);
            } catch (IllegalArgumentException e) {
                // try the next form
            }
        }
        return null;
    }

    /**
     * The value's instant shown in the given zone (an id such as "Europe/Moscow"); a null zone
     * means the server's zone.
     */
    public static DateTime getDateTimeWithTimeZone(Object value, String timeZone) {
        DateTime dateTime = getDateTime(value);
        if (dateTime == null) {
            return null;
        }
        return dateTime.withZone(timeZone == null ? DateTimeZone.getDefault() : DateTimeZone.forID(timeZone));
    }

    /**
     * The value's instant shown in the current user's time zone.
     */
    public static DateTime getDateTimeWithUserTimeZone(Object value) {
        DateTime dateTime = getDateTime(value);
        return dateTime == null ? null : CalendarUtils.toCurrentUserTimeZone(dateTime);
    }

    /**
     * A Timestamp is returned as it is (nanoseconds kept); any other value is read as in
     * {@link #getDateTime}.
     */
    public static Timestamp getTimestampValue(Object value) {
        if (value instanceof Timestamp) {
            return (Timestamp) value;
        }
        DateTime dateTime = getDateTime(value);
        return dateTime == null ? null : new Timestamp(dateTime.getMillis());
    }

    public static Date getDateTimeValue(Object value) {
        return getTimestampValue(value);
    }

    /**
     * The day of the value at 00:00 in the server's time zone.
     */
    public static java.sql.Date getDateValueWithoutTime(Object value) {
        DateTime dateTime = getDateTime(value);
        return dateTime == null ? null : new java.sql.Date(dateTime.withTimeAtStartOfDay().getMillis());
    }

    /**
     * The time of day of the value (seconds kept, milliseconds dropped); strings may also be
     * "HH:mm" or "HH:mm:ss".
     */
    public static Time getTimeValue(Object value) {
        LocalTime localTime = getLocalTime(value);
        if (localTime == null) {
            return null;
        }
        return Time.valueOf(java.time.LocalTime.of(localTime.getHourOfDay(), localTime.getMinuteOfHour(),
                localTime.getSecondOfMinute()));
    }

    public static LocalTime getLocalTime(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof LocalTime) {
            return (LocalTime) value;
        }
        if (value instanceof String) {
            String s = ((String) value).trim();
            try {
                return ISO_TIME_PARSER.parseLocalTime(s);
            } catch (IllegalArgumentException e) {
                // not a bare time, read it as a date and time below
            }
        }
        DateTime dateTime = getDateTime(value);
        return dateTime == null ? null : dateTime.toLocalTime();
    }

    /**
     * A collection or array as a list; a string holding "@#@" (the form array fields come from
     * the database in) is split on it, any other string on commas with the items trimmed ("1, 2"
     * gives "1" and "2"); an empty string gives an empty list and any other single value a list
     * of one. Null gives an empty list.
     */
    public static Collection<Object> getObjectCollection(Object value) {
        if (value == null) {
            return new ArrayList<>();
        }
        if (value instanceof Collection) {
            return new ArrayList<>((Collection<?>) value);
        }
        if (value instanceof Object[]) {
            return new ArrayList<>(Arrays.asList((Object[]) value));
        }
        if (value instanceof String) {
            return new ArrayList<>(splitArrayString((String) value));
        }
        return new ArrayList<>(Collections.singletonList(value));
    }

    private static List<String> splitArrayString(String s) {
        if (s.isEmpty()) {
            return new ArrayList<>();
        }
        if (s.contains(Constants.ARRAY_JOIN_CHAR)) {
            return new ArrayList<>(Arrays.asList(s.split(Pattern.quote(Constants.ARRAY_JOIN_CHAR), -1)));
        }
        return Arrays.stream(s.split(",", -1)).map(String::trim).collect(Collectors.toList());
    }

    /**
     * The items of {@link #getObjectCollection} as strings.
     */
    public static List<String> getStringArray(Object value) {
        return getObjectCollection(value).stream().map(CastUtils::getStringValue).collect(Collectors.toList());
    }

    /**
     * The items of {@link #getObjectCollection} as integers; an item that is not a number gives
     * null.
     */
    public static List<Integer> getIntegerArray(Object value) {
        return getObjectCollection(value).stream().map(CastUtils::getIntegerValue).collect(Collectors.toList());
    }

    /**
     * Pairs names with values by position, keeping the order of the names; a name without a value
     * maps to null.
     */
    public static Map<String, Object> toMap(List<String> names, Object[] values) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < names.size(); i++) {
            map.put(names.get(i), values != null && i < values.length ? values[i] : null);
        }
        return map;
    }

    /**
     * An EntityDTO as it is; a map becomes an EntityDTO without an entity description.
     */
    @SuppressWarnings("unchecked")
    public static EntityDTO toEntityDTO(Object value) {
        if (value == null || value instanceof EntityDTO) {
            return (EntityDTO) value;
        }
        if (value instanceof Map) {
            return new EntityDTO((Map<String, Object>) value);
        }
        throw new IllegalArgumentException("Cannot convert " + value.getClass().getName() + " to EntityDTO");
    }

    /**
     * The field maps of the records, in order.
     */
    public static List<Map<String, Object>> entityListFields2ListMap(List<EntityDTO> records) {
        if (records == null) {
            return new ArrayList<>();
        }
        return records.stream().map(EntityDTO::getFieldList).collect(Collectors.toList());
    }
}
