/*
 * Returns the input unchanged when it is null or fully matches the compiled pattern; otherwise
 * removes every match of the caller's regex.
 */
package ru.ip.server.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NamingUtils {
    private NamingUtils() {
    }

    public static String removeUnsupportedChars(String inputString, String unsupportedRegex) {
        if (inputString != null) {
            Pattern fieldNamePattern = Pattern.compile("^[a-zA-Z_][a-zA-Z0-9_]{0,30}$ ");
            Matcher matcher = fieldNamePattern.matcher(inputString);
            // matches() needs the whole string to fit, including the pattern's final space.
            if (!matcher.matches()) {
                inputString = inputString.replaceAll(unsupportedRegex, "");
            }
        }
        return inputString;
    }
}
