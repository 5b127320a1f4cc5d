/*
 * Immutable hit from a text search: the entity type and id of the document, its relevance score,
 * and an optional context string.
 */
package ru.ip.server.search.text;

public class TextSearchResult {
    private final Integer docTypeId;
    private final Integer docId;
    private final Float score;
    /**
     * Stays null when the three-argument constructor is used.
     */
    private final String context;

    public TextSearchResult(Integer docTypeId, Integer docId, Float score) {
        this.docTypeId = docTypeId;
        this.docId = docId;
        this.score = score;
        this.context = null;
    }

    public TextSearchResult(Integer docTypeId, Integer docId, Float score, String context) {
        this.docTypeId = docTypeId;
        this.docId = docId;
        this.score = score;
        this.context = context;
    }

    public Integer getDocTypeId() {
        return docTypeId;
    }

    public Integer getDocId() {
        return docId;
    }

    public Float getScore() {
        return score;
    }

    public String getContext() {
        return context;
    }

    /**
     * The context is left out of the text.
     */
    @Override
    public String toString() {
        return "TextSearchResult{" +
                "docTypeId=" + docTypeId +
                ", docId=" + docId +
                ", score=" + score  +
                '}';
    }
}
