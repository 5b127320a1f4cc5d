/*
 * Holds one access-map record as values read by EntityAccess. It records whom the entry targets
 * (an object type with an id and short name, or a calculation), five action flags each with an
 * optional condition, and how a calculated target is resolved. All fields are final and are copied
 * from the DTO once in the constructor.
 */
package ru.ip.server.access;

import ru.ip.server.FieldNameConstants;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.utils.CommonUtils;

public class EntityAccessEntry {
    private final Integer accessMapId;
    private final Integer entityTypeId;
    private final Integer workspaceId;
    private final AccessObjectType accessObjectType;
    private final Integer accessEntityId;
    private final String accessEntitySn;
    private final String accessCalculation;
    private final Boolean canSelect;
    private final Boolean canCreate;
    private final Boolean canUpdate;
    private final Boolean canDelete;
    private final Boolean canCancel;
    private final String canSelectCondition;
    private final String canCreateCondition;
    private final String canUpdateCondition;
    private final String canDeleteCondition;
    private final String canCancelCondition;
    private final AccessCalculationType calculationType;
    private final String fieldName;

    /**
     * Reads values by their DTO field names: the object type comes from entityName, the target id
     * from entityId and the short name from entitySN.
     */
    public EntityAccessEntry(EntityDTO accessMapDTO) {
        this.accessMapId = accessMapDTO.getId();
        this.entityTypeId = accessMapDTO.getAsInteger("entityTypeId");
        this.workspaceId = accessMapDTO.getAsInteger(FieldNameConstants.WORKSPACE_ID);
        this.accessObjectType = AccessObjectType.fromString(accessMapDTO.getAsString("entityName"));
        this.accessEntityId = accessMapDTO.getAsInteger("entityId");
        this.accessEntitySn = accessMapDTO.getAsString("entitySN");
        this.accessCalculation = accessMapDTO.getAsString("accessCalculation");
        // A missing flag becomes false, so EntityAccess can unbox every flag without a null check.
        this.canSelect = accessMapDTO.getAsBooleanNullSub("canSelect", false);
        this.canCreate = accessMapDTO.getAsBooleanNullSub("canCreate", false);
        this.canUpdate = accessMapDTO.getAsBooleanNullSub("canUpdate", false);
        this.canDelete = accessMapDTO.getAsBooleanNullSub("canDelete", false);
        this.canCancel = accessMapDTO.getAsBooleanNullSub("canCancel", false);
        //Условия назначения
        this.canSelectCondition = accessMapDTO.getAsString("canSelectCondition");
        this.canCreateCondition = accessMapDTO.getAsString("canCreateCondition");
        this.canUpdateCondition = accessMapDTO.getAsString("canUpdateCondition");
        this.canDeleteCondition = accessMapDTO.getAsString("canDeleteCondition");
        this.canCancelCondition = accessMapDTO.getAsString("canCancelCondition");
        // When no calculation type is given, CODE is used, so such entries resolve their target by
        // running the calculation.
        this.calculationType = CommonUtils.emptySub(AccessCalculationType.fromString(accessMapDTO.getAsString("calculationType")), AccessCalculationType.CODE);
        this.fieldName = accessMapDTO.getAsString("fieldName");
    }

    public Integer getAccessMapId() {
        return accessMapId;
    }

    public Integer getEntityTypeId() {
        return entityTypeId;
    }

    public Integer getWorkspaceId() {
        return workspaceId;
    }

    public AccessObjectType getAccessObjectType() {
        return accessObjectType;
    }

    public Integer getAccessEntityId() {
        return accessEntityId;
    }

    public String getAccessEntitySn() {
        return accessEntitySn;
    }

    public String getAccessCalculation() {
        return accessCalculation;
    }

    public Boolean getCanSelect() {
        return canSelect;
    }

    public Boolean getCanCreate() {
        return canCreate;
    }

    public Boolean getCanUpdate() {
        return canUpdate;
    }

    public Boolean getCanDelete() {
        return canDelete;
    }

    public Boolean getCanCancel() {
        return canCancel;
    }

    public String getCanSelectCondition() {
        return canSelectCondition;
    }

    public String getCanCreateCondition() {
        return canCreateCondition;
    }

    public String getCanUpdateCondition() {
        return canUpdateCondition;
    }

    public String getCanDeleteCondition() {
        return canDeleteCondition;
    }

    public String getCanCancelCondition() {
        return canCancelCondition;
    }

    public AccessCalculationType getCalculationType() {
        return calculationType;
    }

    public String getFieldName() {
        return fieldName;
    }

    /**
     * Gives a label such as 'EntityAccessMap#42' for map id 42; it is passed with each calculation
     * to AccessCalculationUtils.
     */
    public String getAccessSettingsInfo() {
        return "EntityAccessMap#" + accessMapId;
    }
}
