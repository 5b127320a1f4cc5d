package ru.ip.server.datamodel.datamodelschema;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * Data model schema as stored in datamodelschema.definition (JSON): the tables of the schema and
 * the links between their fields. Properties the server does not use, such as layout data of the
 * designer, are ignored when reading.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Schema {

    /**
     * Both lists start empty, so JSON without the property gives an empty list. An explicit JSON
     * null is passed to the setter and stored as null.
     */
    private List<Table> tables = new ArrayList<>();

    private List<Link> links = new ArrayList<>();

    public List<Table> getTables() {
        return tables;
    }

    public void setTables(List<Table> tables) {
        this.tables = tables;
    }

    public List<Link> getLinks() {
        return links;
    }

    public void setLinks(List<Link> links) {
        this.links = links;
    }
}
