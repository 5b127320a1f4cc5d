/*
 * Batch response entry that carries only the data map passed to its constructor.
 */
package ru.ip.server.rest.v2.xapi.batch;

import java.util.Map;

public class SuccessItem extends BatchResponseItem {

    public SuccessItem(Map<String, Object> data) {
        this.data = data;
    }
}
