/*
 * Static factory for ExecutionEvent markers: start makes START events and end makes STOP events.
 * Each takes either a plain record tag or an EntityDTO, whose tag comes from EntityDTO.getTag.
 */
package ru.ip.server.logging;

import ru.ip.server.entity.EntityDTO;

public class ExecutionEventFactory {

    /**
     * The private constructor stops instantiation, so only the static methods are used.
     */
    private ExecutionEventFactory() {}

    public static ExecutionEvent start(String codeClass, Object codeId, EntityDTO entityDTO) {
        return new ExecutionEvent(ExecutionEvent.START_TYPE, codeClass, codeId, EntityDTO.getTag(entityDTO));
    }

    public static ExecutionEvent start(String codeClass, Object codeId, String recordTag) {
        return new ExecutionEvent(ExecutionEvent.START_TYPE, codeClass, codeId, recordTag);
    }

    public static ExecutionEvent end(String codeClass, Object codeId, EntityDTO entityDTO) {
        return new ExecutionEvent(ExecutionEvent.STOP_TYPE, codeClass, codeId, EntityDTO.getTag(entityDTO));
    }

    public static ExecutionEvent end(String codeClass, Object codeId, String recordTag) {
        return new ExecutionEvent(ExecutionEvent.STOP_TYPE, codeClass, codeId, recordTag);
    }

}
