/*
 * Describes a combobox field by turning the format's localized lookup map into a list of encoded
 * strings. Each string holds one entry's key and value.
 */
package ru.ip.server.rest.v2.meta.fieldformat;

import java.util.ArrayList;
import java.util.List;

import ru.ip.server.logic.fieldformat.FieldFormat;

public class ComboboxFormatMetadata extends DefaultFormatMetadata {
    private final List<String> lookupList = new ArrayList<>();

    public ComboboxFormatMetadata(FieldFormat aFieldFormat) {
        super(aFieldFormat);
        // Each map entry becomes "key$>$>$value", so key "1" with value "Open" gives "1$>$>$Open".
        // List order follows the map's iteration order, and an empty map leaves the list empty.
        aFieldFormat.getLocalizedLookupMap().forEach((k, v) -> lookupList.add(k + "$>$>$" + v));
    }

    public List<String> getLookupList() {
        return lookupList;
    }
}
