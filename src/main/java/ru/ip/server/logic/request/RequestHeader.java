/*
 * Holds one extra header row read from a header record: its name, its value and the request it
 * belongs to. RequestProperty selects the rows whose request field matches its id or short name
 * and adds each name-value pair to the built request.
 */
package ru.ip.server.logic.request;

import ru.ip.server.entity.EntityDTO;

public class RequestHeader {

    public static final String HEADER_NAME_FIELD = "header_name";
    public static final String HEADER_VALUE_FIELD = "header_value";
    public static final String REQUEST_FIELD = "request";
    private final String name;
    private final String value;
    private final String requestShortName;

    public RequestHeader(EntityDTO headerRecord) {
        this.name = headerRecord.getAsString(HEADER_NAME_FIELD);
        this.value = headerRecord.getAsString(HEADER_VALUE_FIELD);
        this.requestShortName = headerRecord.getAsString(REQUEST_FIELD);
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public String getRequestShortName() {
        return requestShortName;
    }
}
