package ru.ip.server.rest.v2.request;

import java.util.List;

/**
 * Full-text search: the phrase and, optionally, the tables to search in.
 */
public class TextSearchRequest {
    private String searchPhrase;
    /**
     * No default is set, so this stays null when the client omits it.
     */
    private List<String> tableNames;

    public String getSearchPhrase() {
        return searchPhrase;
    }

    public void setSearchPhrase(String searchPhrase) {
        this.searchPhrase = searchPhrase;
    }

    public List<String> getTableNames() {
        return tableNames;
    }

    public void setTableNames(List<String> tableNames) {
        this.tableNames = tableNames;
    }
}
