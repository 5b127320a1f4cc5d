/*
 * Immutable description of one field of a schema table. The constructor sets all five values, and
 * the getters only return them, so an instance never changes once built.
 */
package ru.ip.server.datamodel.datamodelschema;

/**
 * A field of a data model schema table, as returned by the schema designer API.
 */
public class Field {

    private final Integer id;

    private final String name;

    private final String displayName;

    private final String type;

    /**
     * A Boolean, not a boolean, so null is passed on unchanged to callers of getIsUnique.
     */
    private final Boolean isUnique;

    public Field(Integer id, String name, String displayName, String type, Boolean isUnique) {
        this.id = id;
        this.name = name;
        this.displayName = displayName;
        this.type = type;
        this.isUnique = isUnique;
    }

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getType() {
        return type;
    }

    public Boolean getIsUnique() {
        return isUnique;
    }
}
