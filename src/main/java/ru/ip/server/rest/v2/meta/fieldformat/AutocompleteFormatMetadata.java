/*
 * Carries what a client needs to render an autocomplete field: the lookup entity's type id and
 * name, the lookup field and its display field, and the add, drill-down and search flags, all
 * copied once from the FieldFormat. The linked display id comes first from the parent's resolution
 * of a lookup view name. If that gives nothing, a fallback fills it in. Every value is fixed after
 * construction and read through getters.
 */
package ru.ip.server.rest.v2.meta.fieldformat;

import ru.ip.server.logic.fieldformat.FieldFormat;
import ru.ip.server.presentation.ViewType;
import ru.ip.server.utils.SystemUtils;

public class AutocompleteFormatMetadata extends LinkedViewFormatMetadata {
    private final Integer linkedEntityTypeId;
    private final String linkedEntityName;
    private final String lookupField;
    private final String lookupFieldDisplay;

    private final Boolean canAdd;
    private final Boolean canDrillDown;
    private final Boolean isSearchable;

    public AutocompleteFormatMetadata(FieldFormat aFieldFormat) {
        super(aFieldFormat);
        linkedEntityTypeId = aFieldFormat.getLookupEntityTypeId();
        linkedEntityName = aFieldFormat.getLookupEntity();
        lookupField = aFieldFormat.getLookupField();
        lookupFieldDisplay = aFieldFormat.getLookupFieldDisplay();
        canAdd = aFieldFormat.getCanAdd();
        canDrillDown = aFieldFormat.getCanDrillDown();
        isSearchable = aFieldFormat.getSearchable();
        // The parent constructor has already run, so linkedDisplayId is null here only when the
        // lookup view name was empty. In that case the DETAILS display settings of the lookup
        // entity type supply the id.
        if (linkedDisplayId == null) {
            linkedDisplayId = SystemUtils.getDisplaySettingsIdByEntityTypeId(aFieldFormat.getLookupEntityTypeId(), ViewType.DETAILS);
        }
    }

    public Integer getLinkedEntityTypeId() {
        return linkedEntityTypeId;
    }

    public String getLinkedEntityName() {
        return linkedEntityName;
    }

    public String getLookupField() {
        return lookupField;
    }

    public String getLookupFieldDisplay() {
        return lookupFieldDisplay;
    }

    /**
     * Returns the id that the parent resolved from the view name, or the DETAILS fallback set in
     * the constructor.
     */
    @Override
    public Integer getLinkedDisplayId() {
        return linkedDisplayId;
    }

    public Boolean getCanAdd() {
        return canAdd;
    }

    public Boolean getCanDrillDown() {
        return canDrillDown;
    }

    public Boolean getSearchable() {
        return isSearchable;
    }
}
