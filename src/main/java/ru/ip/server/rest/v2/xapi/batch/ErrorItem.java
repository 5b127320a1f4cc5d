/*
 * Batch response entry that carries the data map plus a cause string, both set once by its
 * constructor and exposed through getters.
 */
package ru.ip.server.rest.v2.xapi.batch;

import java.util.Map;

public class ErrorItem extends BatchResponseItem{

    String cause;

    public ErrorItem(Map<String, Object> data, String cause) {
        this.data = data;
        this.cause = cause;
    }

    public String getCause() {
        return cause;
    }
}
