/*
 * Holds a single value that CastUtils converts to its declared SystemDataType at construction.
 */
package ru.ip.server.common;

import ru.ip.server.utils.CastUtils;

public class TypedValue extends TypedObject {

    private final Object value;

    public TypedValue(SystemDataType dataType, Object value) {
        super(dataType);
        this.value = CastUtils.toType(value, dataType);
    }

    public Object getValue() {
        return value;
    }

    /**
     * The type is inferred with SystemDataType.fromClass, so a value of an unmapped class gets a
     * null type. Null input gives both a null type and a null value.
     */
    public static TypedValue valueOf(Object value) {
        if(value == null) {
            return new TypedValue(null, null);
        }
        return new TypedValue(SystemDataType.fromClass(value.getClass()), value);
    }

    @Override
    public String toString() {
        return "TypedValue{" +
                "value=" + value +
                ", dataType=" + dataType +
                '}';
    }

}
