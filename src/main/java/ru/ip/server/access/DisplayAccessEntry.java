/*
 * Holds one display access map record, copying its id, display id, access object type, target
 * short name and calculation text into final fields at construction. The type is parsed from the
 * accessObject field by case-insensitive name matching. Unknown text fails construction with
 * IllegalArgumentException, and null text fails with NullPointerException.
 */
package ru.ip.server.access;

import ru.ip.server.entity.EntityDTO;

public class DisplayAccessEntry {
    private final Integer id;
    private final Integer displayId;
    private final AccessObjectType accessObjectType;
    private final String accessObjectSn;
    private final String accessCalculation;

    public DisplayAccessEntry(EntityDTO displayAccessMapDTO) {
        this.id = displayAccessMapDTO.getId();
        this.displayId = displayAccessMapDTO.getAsInteger("displayId");
        this.accessObjectType = AccessObjectType.fromString(displayAccessMapDTO.getAsString("accessObject"));
        this.accessObjectSn = displayAccessMapDTO.getAsString("accessObjectSn");
        this.accessCalculation = displayAccessMapDTO.getAsString("accessCalculation");
    }

    public Integer getId() {
        return id;
    }

    public Integer getDisplayId() {
        return displayId;
    }

    public AccessObjectType getAccessObjectType() {
        return accessObjectType;
    }

    public String getAccessObjectSn() {
        return accessObjectSn;
    }

    public String getAccessCalculation() {
        return accessCalculation;
    }
}
