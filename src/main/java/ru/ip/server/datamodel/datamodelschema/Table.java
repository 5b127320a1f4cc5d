package ru.ip.server.datamodel.datamodelschema;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A table of the data model schema, named by the table name of its entity type.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Table {

    /**
     * The name is the only property read. Everything else about the table is ignored.
     */
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
