/*
 * Holds the parameters of an external-API record list call, each null until its setter runs;
 * search and order stay raw strings, so their syntax is up to the code that builds the query.
 */
package ru.ip.server.rest.v2.xapi;

import java.util.List;

import ru.ip.server.rest.v2.request.Paging;

/**
 * Record list request of the external API: the fields to return, a where condition, an order
 * clause and paging.
 */
public class RecordListRequest {
    private List<String> selectFields;
    private String search;
    private String order;
    private Paging paging;

    public List<String> getSelectFields() {
        return selectFields;
    }

    public void setSelectFields(List<String> selectFields) {
        this.selectFields = selectFields;
    }

    public String getSearch() {
        return search;
    }

    public void setSearch(String search) {
        this.search = search;
    }

    public String getOrder() {
        return order;
    }

    public void setOrder(String order) {
        this.order = order;
    }

    public Paging getPaging() {
        return paging;
    }

    public void setPaging(Paging paging) {
        this.paging = paging;
    }

    /**
     * Search and order are wrapped in quotes, so an empty string reads differently from null;
     * paging is printed through its own toString, or as null.
     */
    @Override
    public String toString() {
        return "RecordListRequest{" +
                "selectFields=" + selectFields +
                ", search='" + search + '\'' +
                ", order='" + order + '\'' +
                ", paging=" + paging +
                '}';
    }
}
