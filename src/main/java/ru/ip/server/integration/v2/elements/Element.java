/*
 * Base of a parsed data tree where each node has a name, its raw data text and an optional
 * position; subclasses hold a scalar, a list or named children, and callers narrow a node through
 * the three Optional accessors instead of casting.
 */
package ru.ip.server.integration.v2.elements;

import java.util.Objects;
import java.util.Optional;

public abstract class Element {
    private final String name;
    private final String data;
    private final Integer order;

    public Element(String name, String data) {
        this.name = name;
        this.data = data;
        this.order = null;
    }

    public Element(String name, String data, Integer order) {
        this.name = name;
        this.data = data;
        this.order = order;
    }

    public abstract Optional<Element> getElementByName(String name);

    public String getName() {
        return name;
    }

    public String getData() {
        return data;
    }

    public Optional<Integer> getOrder() {
        return Optional.ofNullable(order);
    }

    /**
     * A node without a name counts as the root of the tree.
     */
    public boolean isRoot() {
        return Objects.isNull(name);
    }

    public abstract Optional<ListElement> getListElement();

    public abstract Optional<ObjectElement> getObjectElement();

    public abstract Optional<ValueElement> getValueElement();

    @Override
    public String toString() {
        return "Element{" +
                "name='" + name + '\'' +
                '}';
    }
}
