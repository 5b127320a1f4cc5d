/*
 * Priority levels, each with a fixed numeric code from 1 (HIGH) to 4.
 */
package ru.ip.server.module.itsm;

/**
 * Код приоритета.
 */
public enum PriorityCode {

    HIGH(1),
    MEDIUM(2),
    LOW(3),
    FOUR(4);

    private int code;

    PriorityCode(int inpCode) {
        this.code = inpCode;
    }

    public int getCode() {
        return code;
    }
}
