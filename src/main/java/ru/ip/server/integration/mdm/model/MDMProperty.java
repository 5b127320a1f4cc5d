/*
 * Carries one property received for an item: its id, name, textual type, value kind, plain value
 * and an optional reference to another MDM record. The id is trimmed whenever it is set, while
 * every other field is stored as given.
 */
package ru.ip.server.integration.mdm.model;

/**
 * Контейнер для получаемых свойств
 *
 */
public class MDMProperty {

    private String propertyId;
    private String propertyName;
    /**
     * This free-text type is separate from propertyValueType below, which uses the
     * PropertyValueType enum.
     */
    private String propertyType;
    private PropertyValueType propertyValueType;
    private String propertySimpleValue;

    private MDMReference reference;

    public MDMProperty() {

    }

    /**
     * A null id is left null instead of being trimmed, which avoids a NullPointerException. " 42 "
     * is stored as "42".
     */
    public MDMProperty(String propertyId, String propertyName, String propertyType, PropertyValueType propertyValueType, String propertySimpleValue, MDMReference reference) {
        if (propertyId != null) {
            this.propertyId = propertyId.trim();
        }
        this.propertyName = propertyName;
        this.propertyType = propertyType;
        this.propertyValueType = propertyValueType;
        this.propertySimpleValue = propertySimpleValue;
        this.reference = reference;
    }

    public String getPropertyId() {
        return propertyId;
    }

    /**
     * Resets the id to null first, so passing null clears a previous value rather than keeping it.
     */
    public void setPropertyId(String propertyId) {
        this.propertyId = null;
        if (propertyId != null) {
            this.propertyId = propertyId.trim();
        }
    }

    public String getPropertyName() {
        return propertyName;
    }

    public void setPropertyName(String propertyName) {
        this.propertyName = propertyName;
    }

    public PropertyValueType getPropertyValueType() {
        return propertyValueType;
    }

    /**
     * Sets the value kind, not the textual propertyType, despite the parameter name.
     */
    public void setPropertyValueType(PropertyValueType propertyType) {
        this.propertyValueType = propertyType;
    }

    public String getPropertySimpleValue() {
        return propertySimpleValue;
    }

    public void setPropertySimpleValue(String propertySimpleValue) {
        this.propertySimpleValue = propertySimpleValue;
    }

    public MDMReference getReference() {
        return reference;
    }

    public void setReference(MDMReference reference) {
        this.reference = reference;
    }

    public String getPropertyType() {
        return propertyType;
    }

    public void setPropertyType(String propertyType) {
        this.propertyType = propertyType;
    }

    @Override
    public String toString() {
        return "MDMProperty [propertyId=" + propertyId + ", propertyName=" + propertyName + ", propertyType=" + propertyType + ", propertyValueType=" + propertyValueType + ", propertySimpleValue=" + propertySimpleValue + ", reference=" + reference + "]";
    }

}
