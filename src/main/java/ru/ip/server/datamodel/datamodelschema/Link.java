/*
 * One field-to-field link of the schema, held as five strings. The no-argument constructor and the
 * setters let Jackson fill it from JSON, skipping unknown properties. The five-argument
 * constructor builds a link in code.
 */
package ru.ip.server.datamodel.datamodelschema;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A lookup link of the data model schema: the field fromField of table fromTable refers to the
 * field toField of table toTable.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Link {

    private String name;

    private String fromTable;

    private String fromField;

    private String toTable;

    private String toField;

    /**
     * Jackson calls this to create the instance before it uses the setters; any property missing
     * from the JSON stays null.
     */
    public Link() {
    }

    /**
     * Sets all five values in one step without checks, so null or empty names are kept as given.
     */
    public Link(String name, String fromTable, String fromField, String toTable, String toField) {
        this.name = name;
        this.fromTable = fromTable;
        this.fromField = fromField;
        this.toTable = toTable;
        this.toField = toField;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFromTable() {
        return fromTable;
    }

    public void setFromTable(String fromTable) {
        this.fromTable = fromTable;
    }

    public String getFromField() {
        return fromField;
    }

    public void setFromField(String fromField) {
        this.fromField = fromField;
    }

    public String getToTable() {
        return toTable;
    }

    public void setToTable(String toTable) {
        this.toTable = toTable;
    }

    public String getToField() {
        return toField;
    }

    public void setToField(String toField) {
        this.toField = toField;
    }
}
