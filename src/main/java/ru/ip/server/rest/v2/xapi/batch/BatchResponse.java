package ru.ip.server.rest.v2.xapi.batch;

import java.util.ArrayList;
import java.util.List;

/**
 * Reply to a batch call: one item per input record, in input order. A failed record comes back as
 * an ErrorItem carrying its cause, a processed one as a SuccessItem.
 */
public class BatchResponse {

    /**
     * Starts empty and is only appended to, so items keep the order in which they were added.
     */
    private final List<BatchResponseItem> items = new ArrayList<>();

    public List<BatchResponseItem> getItems() {
        return items;
    }

    public void addBatchResponseItem(BatchResponseItem item) {
        items.add(item);
    }
}
