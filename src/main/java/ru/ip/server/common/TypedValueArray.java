/*
 * Holds a collection of values that CastUtils converts to one shared SystemDataType.
 */
package ru.ip.server.common;

import java.util.Collection;

import ru.ip.server.utils.CastUtils;

public class TypedValueArray extends TypedObject {

    private final Collection<?> values;

    /**
     * Accepts any object and has CastUtils turn it into a collection. It then delegates to the
     * collection constructor for the per-element conversion.
     */
    public TypedValueArray(SystemDataType dataType, Object value) {
        this(dataType, CastUtils.getObjectCollection(value));
    }

    public TypedValueArray(SystemDataType dataType, Collection<?> values) {
        super(dataType);
        this.values = CastUtils.toTypedBingingArray(values, dataType);
    }

    @Override
    public SystemDataType getDataType() {
        return dataType;
    }

    public Collection<? extends Object> getValues() {
        return values;
    }

    @Override
    public String toString() {
        return "TypedValueArray{" +
                "values=" + values +
                ", dataType=" + dataType +
                '}';
    }
}
