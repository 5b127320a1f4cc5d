/*
 * Request body for the RSM tree endpoint, carrying the ids that the tree builder is told to
 * expand.
 */
package ru.ip.server.rest.rsm;

import java.util.List;

public class RSMTreeRequest {

    private List<String> expandRsmIds;

    public RSMTreeRequest() {
    }

    /**
     * Stores the given list as is, without copying it.
     */
    public RSMTreeRequest(List<String> expandItems) {
        expandRsmIds = expandItems;
    }

    public List<String> getExpandRsmIds() {
        return expandRsmIds;
    }

    public void setExpandRsmIds(List<String> expandRsmIds) {
        this.expandRsmIds = expandRsmIds;
    }
}
