/*
 * Describes a field validated by a regular expression. It adds the format's regex to the default
 * format values.
 */
package ru.ip.server.rest.v2.meta.fieldformat;

import ru.ip.server.logic.fieldformat.FieldFormat;

public class RegexFormatMetadata extends DefaultFormatMetadata {
    private final String regex;

    public RegexFormatMetadata(FieldFormat aFieldFormat) {
        super(aFieldFormat);
        regex = aFieldFormat.getRegex();
    }

    public String getRegex() {
        return regex;
    }
}
