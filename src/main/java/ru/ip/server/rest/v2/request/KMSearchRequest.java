package ru.ip.server.rest.v2.request;

import java.util.List;

/**
 * Knowledge base search: a text phrase and/or a list of tags; either may be empty.
 */
public class KMSearchRequest {
    private String searchPhrase;
    /**
     * No defaults are set, so either field stays null when the client leaves it out; callers must
     * handle null as well as empty.
     */
    private List<String> tags;

    public KMSearchRequest() {
    }

    public String getSearchPhrase() {
        return searchPhrase;
    }

    public void setSearchPhrase(String searchPhrase) {
        this.searchPhrase = searchPhrase;
    }

    public List<String> getTags() {
        return tags;
    }

    public void setTags(List<String> tags) {
        this.tags = tags;
    }
}
