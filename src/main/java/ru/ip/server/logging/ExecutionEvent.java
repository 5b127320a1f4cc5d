/*
 * Holds one START or STOP marker for a piece of code, with the code's class name, id and record
 * tag and the time the marker was made. Instances can only be built inside this package, which the
 * factory does, and toString joins the fields with "^".
 */
package ru.ip.server.logging;

import java.sql.Timestamp;

public class ExecutionEvent {

    static final String START_TYPE = "START";
    static final String STOP_TYPE = "STOP";

    private final String eventType;

    private final String codeClass;

    private final Object codeId;

    private final String recordTag;

    private final Timestamp eventTime;

    ExecutionEvent(String eventType, String codeClass, Object codeId, String recordTag) {
        this.eventType = eventType;
        this.codeClass = codeClass;
        this.codeId = codeId;
        this.recordTag = recordTag;
        // The time is taken when the object is built, so it is the moment the factory call ran.
        this.eventTime = new Timestamp(System.currentTimeMillis());
    }

    public String getEventType() {
        return eventType;
    }

    public String getCodeClass() {
        return codeClass;
    }

    public Object getCodeId() {
        return codeId;
    }

    public String getRecordTag() {
        return recordTag;
    }

    public Timestamp getEventTime() {
        return eventTime;
    }

    @Override
    public String toString() {
        String sepChar = "^";
        // Fields print in the order type, class, id, tag, time, and null fields print as "null".
        return eventType + sepChar + codeClass + sepChar + codeId + sepChar + recordTag + sepChar + eventTime;
    }
}
