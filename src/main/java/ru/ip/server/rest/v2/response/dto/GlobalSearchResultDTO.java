/*
 * Immutable value holder for one global search hit: a view and entity name, a record id, a title,
 * a score and a context string. All of them are set once in the constructor and exposed by
 * getters; nothing is computed or validated, so nulls pass through unchanged.
 */
package ru.ip.server.rest.v2.response.dto;

public class GlobalSearchResultDTO {
    private final String viewName;
    private final String entityName;
    private final Integer id;
    private final String title;

    private final Float score;
    private final String context;

    public GlobalSearchResultDTO(String viewName, String entityName, Integer id, String title, Float score, String context) {
        this.viewName = viewName;
        this.entityName = entityName;
        this.id = id;
        this.title = title;
        this.score = score;
        this.context = context;
    }

    public String getViewName() {
        return viewName;
    }

    public String getEntityName() {
        return entityName;
    }

    public Integer getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public Float getScore() {
        return score;
    }

    public String getContext() {
        return context;
    }
}
