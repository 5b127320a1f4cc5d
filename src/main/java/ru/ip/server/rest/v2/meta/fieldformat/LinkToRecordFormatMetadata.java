/*
 * Describes a field rendered as a link to a record. Beyond the default format values, it adds
 * whether the link opens in a new tab.
 */
package ru.ip.server.rest.v2.meta.fieldformat;

import ru.ip.server.logic.fieldformat.FieldFormat;

public class LinkToRecordFormatMetadata extends DefaultFormatMetadata {

    /**
     * Copied as is from the format, so it may be null.
     */
    Boolean inNewTab;

    public LinkToRecordFormatMetadata(FieldFormat aFieldFormat) {
        super(aFieldFormat);
        inNewTab = aFieldFormat.getInNewTab();
    }

    public Boolean getInNewTab() {
        return inNewTab;
    }
}
