/*
 * Response for a global search: the hits and the searchable table names are set through their
 * setters after construction, and the constructor that takes a display description passes it on to
 * the parent.
 */
package ru.ip.server.rest.v2.response;

import java.util.List;

import ru.ip.server.presentation.DisplayDescription;
import ru.ip.server.rest.v2.response.dto.GlobalSearchResultDTO;

/**
 * Global search hits, plus the tables that can be searched, each as "tableName$>$>$localized
 * name".
 */
public class GlobalSearchResponse extends CommonRecordResponse {

    private List<GlobalSearchResultDTO> contents;
    private List<String> tableNames;

    /**
     * Leaves contents and tableNames null until their setters run.
     */
    public GlobalSearchResponse() {
    }

    public GlobalSearchResponse(DisplayDescription displayDescription) {
        super(displayDescription);
    }

    public List<GlobalSearchResultDTO> getContents() {
        return contents;
    }

    public void setContents(List<GlobalSearchResultDTO> contents) {
        this.contents = contents;
    }

    public List<String> getTableNames() {
        return tableNames;
    }

    public void setTableNames(List<String> tableNames) {
        this.tableNames = tableNames;
    }
}
