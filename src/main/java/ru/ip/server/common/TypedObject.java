/*
 * Base for values tagged with a SystemDataType; subclasses set the final field once, through the
 * constructor.
 */
package ru.ip.server.common;

public abstract class TypedObject {

    final SystemDataType dataType;

    protected TypedObject(SystemDataType dataType) {
        this.dataType = dataType;
    }

    public SystemDataType getDataType() {
        return dataType;
    }

}
