/*
 * Pins the conversion rules of CastUtils, one worked example per assertion. Numbers are parsed
 * from strings, doubles and booleans. toType coerces values to the Java type for a SystemDataType,
 * and lists are joined with "@#@" or split on it or on commas. String binding values are
 * lower-cased.
 */
package ru.ip.server.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.Time;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collections;

import org.joda.time.DateTime;
import org.junit.Test;

import ru.ip.server.common.SystemDataType;
import ru.ip.server.common.TypedValue;

public class CastUtilsTest {

    @Test
    public void numbersFromStringsNumbersAndBooleans() {
        // Surrounding spaces are trimmed before parsing.
        assertEquals(Integer.valueOf(42), CastUtils.getIntegerValue(" 42 "));
        // Truncates instead of rounding: 1.9 gives 1.
        assertEquals(Integer.valueOf(1), CastUtils.getIntegerValue(1.9d));
        assertEquals(Integer.valueOf(1), CastUtils.getIntegerValue(true));
        assertEquals(Integer.valueOf(0), CastUtils.getIntegerValue(false));
        // Text that cannot be parsed gives null, not an exception, and so does the empty string.
        assertNull(CastUtils.getIntegerValue("abc"));
        assertNull(CastUtils.getIntegerValue(""));
        assertEquals(Long.valueOf(3638336L), CastUtils.getLongValue("3638336 "));
        // A comma is accepted as the decimal separator.
        assertEquals(Double.valueOf(0.99), CastUtils.getDoubleValue("0,99"));
        // Large doubles are written as plain digits, with no exponent and no trailing ".0".
        assertEquals("10000000000", CastUtils.getStringValue(1e10));

        assertTrue(CastUtils.isNumberContent("42"));
        assertTrue(CastUtils.isNumberContent("1.5"));
        assertFalse(CastUtils.isNumberContent("abc"));
        // Null gives false rather than an exception.
        assertFalse(CastUtils.isNumberContent(null));
        assertTrue(CastUtils.isInteger("42"));
        assertFalse(CastUtils.isInteger("1.5"));
        // "1.5" fails the INTEGER check but passes the DOUBLE check.
        assertFalse(CastUtils.isType("1.5", SystemDataType.INTEGER));
        assertTrue(CastUtils.isType("1.5", SystemDataType.DOUBLE));
    }

    @Test
    public void toTypeGivesTheJavaTypeHibernateMapsTheFieldTo() {
        // "1" and 0 map to a Boolean; "False" is matched regardless of case; unrecognised text
        // gives null.
        assertEquals(Boolean.TRUE, CastUtils.toType("1", SystemDataType.BOOLEAN));
        assertEquals(Boolean.FALSE, CastUtils.toType(0, SystemDataType.BOOLEAN));
        assertEquals(Boolean.FALSE, CastUtils.toType("False", SystemDataType.BOOLEAN));
        assertNull(CastUtils.toType("yes please", SystemDataType.BOOLEAN));
        // The result is a boxed Integer, so it equals 12.
        assertEquals(12, CastUtils.toType("12", SystemDataType.INTEGER));
        assertEquals("12", CastUtils.toType(12, SystemDataType.STRING));

        Timestamp expected = Timestamp.valueOf("2024-03-05 10:15:30");
        // Each of the next five forms gives the same Timestamp: text with milliseconds, ISO text
        // with a T, epoch milliseconds, a Joda DateTime, and CastUtils's own string form.
        assertEquals(expected, CastUtils.toType("2024-03-05 10:15:30.000", SystemDataType.DATETIME));
        assertEquals(expected, CastUtils.toType("2024-03-05T10:15:30", SystemDataType.DATETIME));
        assertEquals(expected, CastUtils.toType(expected.getTime(), SystemDataType.DATETIME));
        assertEquals(expected, CastUtils.toType(new DateTime(expected.getTime()), SystemDataType.DATETIME));
        assertEquals(expected, CastUtils.toType(CastUtils.getStringValue(expected), SystemDataType.DATETIME));
        // Unparsable dates give null.
        assertNull(CastUtils.toType("not a date", SystemDataType.DATETIME));

        // DATE drops the time: 18:40 is lost and only 2024-03-05 remains.
        Object date = CastUtils.toType("05.03.2024 18:40", SystemDataType.DATE);
        assertEquals(java.sql.Date.valueOf("2024-03-05"), date);
        // A date is written back as yyyy-MM-dd.
        assertEquals("2024-03-05", CastUtils.getStringValue(date));
        // Missing seconds are taken as 0.
        assertEquals(Time.valueOf("10:15:00"), CastUtils.toType("10:15", SystemDataType.TIME));
        // TIME keeps only the time of day from a full Timestamp.
        assertEquals(Time.valueOf("10:15:30"), CastUtils.toType(expected, SystemDataType.TIME));

        DateTime dateTime = CastUtils.getDateTime("2024-03-05");
        // A date-only string is read as midnight in the default time zone, like the DateTime
        // constructor used here.
        assertEquals(new DateTime(2024, 3, 5, 0, 0), dateTime);
    }

    @Test
    public void arraysComeAsListsOrJoinedStrings() {
        // The list separator "@#@" and commas with or without spaces both split.
        assertEquals(Arrays.asList(5, 7), CastUtils.getIntegerArray("5@#@7"));
        assertEquals(Arrays.asList(1, 2, 3), CastUtils.getIntegerArray("1, 2,3"));
        // When "@#@" is present, commas are not split: "a, b" stays one element.
        assertEquals(Arrays.asList("a, b", "c"), CastUtils.getStringArray("a, b@#@c"));
        // Null and empty both give an empty list, not null.
        assertEquals(Collections.emptyList(), CastUtils.getStringArray(null));
        assertEquals(Collections.emptyList(), CastUtils.getStringArray(""));
        // A single number is wrapped in a one-element list.
        assertEquals(Collections.singletonList(5), CastUtils.getIntegerArray(5));
        assertEquals("a@#@b", CastUtils.getStringValue(Arrays.asList("a", "b")));
        // Joining and splitting round-trip the list.
        assertEquals(Arrays.asList("a", "b"), CastUtils.getStringArray(CastUtils.getStringValue(Arrays.asList("a", "b"))));
    }

    /**
     * The where clause compares string fields as lower(column), so string bindings are lower-cased,
     * e.g. the session token in security.Session.
     */
    @Test
    public void stringBindingsAreLowerCasedLikeTheColumnsTheyMeet() {
        TypedValue token = CastUtils.toTypedBindingValue("eyJhbGciOiJIUzI1NiJ9.AbC", SystemDataType.STRING);
        // The whole value is lower-cased, and the data type stays STRING.
        assertEquals("eyjhbgcioijiuzi1nij9.abc", token.getValue());
        assertEquals(SystemDataType.STRING, token.getDataType());
        // Non-string types are converted, not lower-cased: "5" becomes the Integer 5.
        assertEquals(5, CastUtils.toTypedBindingValue("5", SystemDataType.INTEGER).getValue());
        // Lists are converted element by element; for INTEGER, a String and a Long both become
        // Integer.
        assertEquals(Arrays.asList("new", "in_use"),
                CastUtils.toTypedBingingArray(Arrays.asList("NEW", "In_Use"), SystemDataType.STRING));
        assertEquals(Arrays.asList(1, 2), CastUtils.toTypedBingingArray(Arrays.asList("1", 2L), SystemDataType.INTEGER));
    }
}
