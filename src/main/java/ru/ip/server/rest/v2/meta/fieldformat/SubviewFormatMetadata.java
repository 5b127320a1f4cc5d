/*
 * Describes a subview field using only the linked view values resolved by the parent, with nothing
 * added.
 */
package ru.ip.server.rest.v2.meta.fieldformat;

import ru.ip.server.logic.fieldformat.FieldFormat;

public class SubviewFormatMetadata extends LinkedViewFormatMetadata {
    public SubviewFormatMetadata(FieldFormat aFieldFormat) {
        super(aFieldFormat);
    }
}
