/*
 * List response for a catalog display that can also carry a nested JAX-RS Response with an item's
 * details and the index of the current item. Both start null and are set by callers.
 */
package ru.ip.server.rest.v2.response;

import javax.ws.rs.core.Response;

import ru.ip.server.presentation.DisplayDescription;

public class CatalogResponse extends ListRecordResponse {

    /**
     * Embeds a whole javax.ws.rs Response object inside this response rather than a plain value.
     */
    private Response detailsResponse;
    private Integer currentCatalogItem;

    public CatalogResponse(DisplayDescription displayDescription) {
        super(displayDescription);
    }

    public Response getDetailsResponse() {
        return detailsResponse;
    }

    public void setDetailsResponse(Response detailsResponse) {
        this.detailsResponse = detailsResponse;
    }

    public Integer getCurrentCatalogItem() {
        return currentCatalogItem;
    }

    public void setCurrentCatalogItem(Integer currentCatalogItem) {
        this.currentCatalogItem = currentCatalogItem;
    }

}
