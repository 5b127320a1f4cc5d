/*
 * Body of a lookup data request. It holds the text typed so far and the paging for the matching
 * rows.
 */
package ru.ip.server.rest.v2.request;

public class LookupDataRequestPayload {
    /**
     * Partial text to match. It may be null when the client sends none.
     */
    private String wordPart;
    private Paging paging;

    public LookupDataRequestPayload() {
    }

    public String getWordPart() {
        return wordPart;
    }

    public void setWordPart(String wordPart) {
        this.wordPart = wordPart;
    }

    public Paging getPaging() {
        return paging;
    }

    public void setPaging(Paging paging) {
        this.paging = paging;
    }
}
