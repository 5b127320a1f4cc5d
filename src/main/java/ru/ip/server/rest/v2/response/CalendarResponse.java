package ru.ip.server.rest.v2.response;

import java.util.List;
import java.util.Map;

/**
 * Events of one calendar in a time frame; the calendar metadata is set through setMetadata.
 */
public class CalendarResponse extends CommonRecordResponse {

    /**
     * Each event is a plain field-name-to-value map; null until setEvents is called.
     */
    private List<Map<String, Object>> events;

    public CalendarResponse() {
    }

    public List<Map<String, Object>> getEvents() {
        return events;
    }

    public void setEvents(List<Map<String, Object>> events) {
        this.events = events;
    }
}
