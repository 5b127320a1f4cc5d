/*
 * Describes a subgrid field. It adds the lookup entity's type id and name to the linked view
 * values. Unlike the autocomplete metadata, it has no fallback for the display id, which stays
 * null when no lookup view name is given.
 */
package ru.ip.server.rest.v2.meta.fieldformat;

import ru.ip.server.logic.fieldformat.FieldFormat;

public class SubgridFormatMetadata extends LinkedViewFormatMetadata {
    private final Integer linkedEntityTypeId;
    private final String linkedEntityName;

    public SubgridFormatMetadata(FieldFormat aFieldFormat) {
        super(aFieldFormat);
        linkedEntityTypeId = aFieldFormat.getLookupEntityTypeId();
        linkedEntityName = aFieldFormat.getLookupEntity();
    }

    public Integer getLinkedEntityTypeId() {
        return linkedEntityTypeId;
    }

    public String getLinkedEntityName() {
        return linkedEntityName;
    }
}
