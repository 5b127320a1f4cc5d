/*
 * Extends the combobox metadata with a single string that encodes the format's lookup-with-icon
 * map. This is added alongside the plain lookup list built by the parent.
 */
package ru.ip.server.rest.v2.meta.fieldformat;

import java.util.stream.Collectors;

import ru.ip.server.logic.fieldformat.FieldFormat;

public class ComboboxWithIconFormatMetadata extends ComboboxFormatMetadata {
    private final String lookupWithIcon;

    public ComboboxWithIconFormatMetadata(FieldFormat aFieldFormat) {
        super(aFieldFormat);
        // Entries are encoded as "key$>$>$value" and joined with "@#@". So {"a"→"x", "b"→"y"}
        // gives "a$>$>$x@#@b$>$>$y", and an empty map gives "".
        lookupWithIcon = aFieldFormat.getLookupMapWithIcon().entrySet().stream().map(e -> e.getKey() + "$>$>$" + e.getValue()).collect(Collectors.joining("@#@"));
    }

    public String getLookupWithIcon() {
        return lookupWithIcon;
    }
}
