package ru.ip.server.utils;

import com.ibm.icu.text.RuleBasedNumberFormat;

import java.util.Locale;

/**
 * Data format utils
 */
public class DataFormatUtils {

    private DataFormatUtils() {
        // private
    }

    /**
     * Convert number to string
     *
     * @param number number
     * @return number as string
     */
    public static String numberToString(Object number) {
        RuleBasedNumberFormat nf = new RuleBasedNumberFormat(Locale.forLanguageTag("ru"), RuleBasedNumberFormat.SPELLOUT);
        return nf.format(number);
    }

}
