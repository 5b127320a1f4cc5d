/*
 * Turns arbitrary values into display strings using the patterns held in a DataFormatSettings.
 * There are two dispatch routes: formatValue(value, fs) chooses by the runtime class of the value,
 * and formatValue(value, dataType, fs) chooses by a declared SystemDataType. The overloads without
 * settings create the default user settings. Both routes first map the text true or false to Да or
 * Нет when boolean formatting is enabled, then delegate to the date, number or boolean helpers.
 * The date helpers fall back to the plain string form when conversion or formatting fails.
 */
package ru.ip.server.presentation;

import java.sql.Time;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.time.LocalDateTime;
import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import ru.ip.server.common.SystemDataType;
import ru.ip.server.utils.CastUtils;

public class DataFormatUtils {

    /**
     * Holds static helpers only; the constructor throws even if it is reached by reflection.
     */
    private DataFormatUtils(){
        throw new IllegalStateException("DataFormatUtils");
    }

    public static String formatDateTime(Object dateTimeVal, String pattern) {

        try{
            // A value that CastUtils cannot turn into a DateTime is returned in its string form
            // instead of raising an error.
            DateTime dateTime = CastUtils.getDateTime(dateTimeVal);
            if(dateTime == null)
            {
                return CastUtils.getStringValue(dateTimeVal);
            }
            DateTimeFormatter formatter = DateTimeFormat.forPattern(pattern);
            return formatter.print(dateTime);
        }catch (Exception e){
            return CastUtils.getStringValue(dateTimeVal);
        }
    }

    public static String formatLocalDateTime(LocalDateTime dateTime, String pattern) {

        try{
            java.time.format.DateTimeFormatter formatter =
                    java.time.format.DateTimeFormatter.ofPattern(pattern);
           // A null dateTime or a bad pattern throws inside the try and ends in the string
           // fallback below.
           return dateTime.format(formatter);
        }catch (Exception e){
            return CastUtils.getStringValue(dateTime);
        }
    }

    public static String formatDouble(Object value, String pattern) {
        return formatDouble(value, pattern, false);
    }

    public static String formatDouble(Object value, String pattern, boolean separateThousands) {
        // A new formatter is built on each call, since DecimalFormat instances are not safe to
        // share between threads.
        DecimalFormat myFormatter = new DecimalFormat(pattern);
        configureSeparateThousandsFormatter(myFormatter, separateThousands);
        return myFormatter.format(CastUtils.getDoubleValue(value));
    }

    public static String formatInteger(Object value, String pattern) {
        return formatInteger(value, pattern, false);
    }

    public static String formatInteger(Object value, String pattern, boolean separateThousands) {
        DecimalFormat myFormatter = new DecimalFormat(pattern);
        configureSeparateThousandsFormatter(myFormatter, separateThousands);
        // A value that cannot be converted gives null, which is rendered as an empty string.
        Integer iValue = CastUtils.getIntegerValue(value);
        if(iValue == null)
        {
            return "";
        }
       return myFormatter.format(iValue);
    }

    public static String formatValue(Object value) {

        if(value == null)
        {
            return "";
        }
        // Each call builds fresh default settings, so no settings object is shared between
        // callers.
        DataFormatSettings fs = DataFormatSettings.getDefaultUserFormatSettings();

        return formatValue(value, fs);
    }

    public static String formatValue(Object value, SystemDataType dataType) {

        if(value == null)
        {
            return "";
        }
        DataFormatSettings fs = DataFormatSettings.getDefaultUserFormatSettings();
        // With no declared type, the choice falls back to the runtime class of the value.
        if(dataType == null)
        {
            return formatValue(value, fs);
        }

        return formatValue(value, dataType, fs);
    }

    public static String formatValue(Object value, DataFormatSettings fs) {

        if(value == null)
        {
            return "";
        }
        // Checked before any type test, so both the string "TRUE" and Boolean.TRUE become Да.
        if (fs.formatBoolean()) {
            if ("true".equalsIgnoreCase(value.toString())) {
                return "Да";
            }
            if ("false".equalsIgnoreCase(value.toString())) {
                return "Нет";
            }
        }

        if (value instanceof Integer || value instanceof Short) {
            return DataFormatUtils.formatInteger(value, fs.getIntegerFormat(), fs.getSeparateThousands());
        }
        // Timestamp and Time extend java.util.Date, so they are tested before the Date branch;
        // otherwise they would get the date-only pattern.
        if (value instanceof Timestamp || value instanceof DateTime) {
            return DataFormatUtils.formatDateTime(value, fs.getDateTimeFormat());
        }
        if (value instanceof Time) {
            return DataFormatUtils.formatDateTime(value, fs.getTimeFormat());
        }
        // Catches plain java.util.Date and java.sql.Date, which are shown as a date only.
        if (value instanceof Date) {
            return DataFormatUtils.formatDateTime(value, fs.getDateFormat());
        }
        // Only Double is matched here; Long, Float and BigDecimal fall through to the plain string
        // form.
        if (value instanceof Double) {
            return DataFormatUtils.formatDouble(value, fs.getDoubleFormat(), fs.getSeparateThousands());
        }

        if(value instanceof Boolean && fs.formatBoolean()){
            return ((Boolean) value) ? "Да" : "Нет";
        }

        return CastUtils.getStringValue(value);
    }

    public static String formatValue(Object value, SystemDataType dataType, DataFormatSettings fs) {

        if(value == null)
        {
            return "";
        }
        if (fs.formatBoolean()) {
            if ("true".equalsIgnoreCase(value.toString())) {
                return "Да";
            }
            if ("false".equalsIgnoreCase(value.toString())) {
                return "Нет";
            }
        }

        // This route calls the two-argument number helpers, so thousands grouping is never applied
        // here.
        if (dataType == SystemDataType.INTEGER) {
            return DataFormatUtils.formatInteger(value, fs.getIntegerFormat());
        }
        else if (dataType == SystemDataType.DATETIME) {
            return DataFormatUtils.formatDateTime(value, fs.getDateTimeFormat());
        }
        else if (dataType == SystemDataType.TIME) {
            return DataFormatUtils.formatDateTime(value, fs.getTimeFormat());
        }
        else if (dataType == SystemDataType.DATE) {
            return DataFormatUtils.formatDateTime(value, fs.getDateFormat());
        }
        else if (dataType == SystemDataType.DOUBLE) {
            return DataFormatUtils.formatDouble(value, fs.getDoubleFormat());
        }
        else if (dataType == SystemDataType.BOOLEAN) {

            // With boolean formatting off, BOOLEAN falls through to the plain string form.
            if(fs.formatBoolean()) {
                return formatBoolean(value);
            }
        }

        return CastUtils.getStringValue(value);
    }

    public static String formatBoolean(Object value) {

        if (value == null) {
            return "";
        }
        if ("true".equalsIgnoreCase(value.toString())) {
            return "Да";
        }
        if ("false".equalsIgnoreCase(value.toString())) {
            return "Нет";
        }

        // Inputs other than the text true or false, such as the number 1, are decided by
        // CastUtils.getBooleanValue.
        return CastUtils.getBooleanValue(value) ? "Да" : "Нет";
    }

    /**
     * Does nothing when false, so the pattern's own grouping behaviour stays in force.
     */
    private static void configureSeparateThousandsFormatter(DecimalFormat myFormatter, boolean separateThousands) {
        if (separateThousands) {
            // Uses the default locale's symbols with the grouping separator replaced by a space;
            // for example, 1234567 with the pattern "#" prints as "1 234 567".
            DecimalFormatSymbols symbols = new DecimalFormatSymbols();
            symbols.setGroupingSeparator(' ');
            myFormatter.setDecimalFormatSymbols(symbols);
            myFormatter.setGroupingSize(3);
            myFormatter.setGroupingUsed(true);
        }
    }
}
