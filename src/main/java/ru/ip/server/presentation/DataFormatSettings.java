/*
 * Carries the patterns and flags used to format values for display, and is obtained through static
 * factories because the per-user constructor always throws. The default user settings use
 * day-first dates and four fraction digits. The server settings use year-first dates with
 * milliseconds and keep booleans as plain text. The validation and custom factories start from the
 * user defaults and override single fields, and formatValue passes the instance to
 * DataFormatUtils, which picks a pattern per value type.
 */
package ru.ip.server.presentation;

import java.util.Optional;

import ru.ip.server.exception.ServerException;

public class DataFormatSettings {

    private String dateTimeFormat;
    private String dateFormat;
    private String timeFormat;
    private String doubleFormat;
    private String integerFormat;
    /**
     * When true, DataFormatUtils renders boolean-like values as Да or Нет.
     */
    private Boolean formatBoolean = true;
    /**
     * When true, DataFormatUtils groups integer and double digits in threes with a space; only
     * getCustomFormatSettings changes it.
     */
    private Boolean separateThousands = false;

    private DataFormatSettings(){
    }

    public DataFormatSettings(Integer userId) {
        //TODO - user formats
        throw new ServerException("Implement DataFormatSettings for userId!!!!");
    }

    /**
     * получить настройки формата даты для парсинга полей
     */
    public static DataFormatSettings getDateValidationFormatSettings(){
        DataFormatSettings fs = getDefaultUserFormatSettings();
        // Only the date-time pattern is overridden, and it has no seconds field.
        fs.dateTimeFormat = "dd/MM/yyyy HH:mm";
        return fs;
    }

    /**
     * get custom format settings based on user defaults
     *
     * @param separateThousands - разделять ли тысячи
     * @param decimalPlaces - количество отделяемых знаков после запятой
     */
    public static DataFormatSettings getCustomFormatSettings(Boolean separateThousands, Integer decimalPlaces) {
        DataFormatSettings customFS = getDefaultUserFormatSettings();
        // A null argument keeps the default false.
        customFS.separateThousands = Optional.ofNullable(separateThousands).orElse(customFS.separateThousands);
        // Examples: 2 gives ".00", 0 or a negative number gives "#" with no fraction, and null
        // keeps ".0000".
        customFS.doubleFormat = Optional.ofNullable(decimalPlaces).map(places -> {
            if (places < 1) return "#";
            StringBuilder sb = new StringBuilder(".");
            for (int i = 0; i < places; i++ ) sb.append("0");
            return sb.toString();
        }).orElse(customFS.doubleFormat);
        return customFS;
    }

    public static DataFormatSettings getDefaultUserFormatSettings(){
        DataFormatSettings fs = new DataFormatSettings();
        fs.dateTimeFormat = "dd/MM/yyyy HH:mm:ss";
        fs.dateFormat = "dd/MM/yyyy";
        fs.timeFormat = "HH:mm:ss";
        // ".0000" always prints four fraction digits and no leading zero, so 0.5 becomes ".5000".
        fs.doubleFormat = ".0000";
        fs.integerFormat = "#";
        fs.formatBoolean = true;
        return fs;
    }

    public static DataFormatSettings getServerFormatSettings(){
        DataFormatSettings fs = new DataFormatSettings();
        fs.dateTimeFormat = "yyyy-MM-dd HH:mm:ss.SSS";
        fs.dateFormat = "yyyy-MM-dd";
        fs.timeFormat = "HH:mm:ss";
        fs.doubleFormat = ".0000";
        fs.integerFormat = "#";
        // With this false, booleans and "true"/"false" text are printed as they are rather than as
        // Да/Нет.
        fs.formatBoolean = false;
        return fs;
    }

    public String getDateTimeFormat() {
        return dateTimeFormat;
    }

    public String getDateFormat() {
        return dateFormat;
    }

    public String getTimeFormat() {
        return timeFormat;
    }

    public String getDoubleFormat() {
        return doubleFormat;
    }

    public String getIntegerFormat() {
        return integerFormat;
    }

    public String formatValue(Object value){
        return DataFormatUtils.formatValue(value, this);
    }

    public Boolean formatBoolean() {
        return formatBoolean;
    }

    public Boolean getSeparateThousands() {
        return separateThousands;
    }

}
