/*
 * Leaf node carrying a single converted value alongside its raw data text.
 */
package ru.ip.server.integration.v2.elements;

import java.util.Optional;

public class ValueElement extends Element {
    private final Object value;

    public ValueElement(String name, String data, Object value) {
        super(name, data);
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    /**
     * A leaf matches a lookup only by its own name, so calling getElementByName on a leaf behaves
     * like a name check.
     */
    @Override
    public Optional<Element> getElementByName(String name) {
        return getName().equals(name) ? Optional.of(this) : Optional.empty();
    }

    @Override
    public Optional<ListElement> getListElement() {
        return Optional.empty();
    }

    @Override
    public Optional<ObjectElement> getObjectElement() {
        return Optional.empty();
    }

    /**
     * Narrowing to a value succeeds only for this node type.
     */
    @Override
    public Optional<ValueElement> getValueElement() {
        return Optional.of(this);
    }

    @Override
    public String toString() {
        return super.toString() + "ValueElement{" +
                "value=" + value +
                "} ";
    }
}
