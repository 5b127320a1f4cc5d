/*
 * Node holding an ordered list of child elements, kept as the list passed in.
 */
package ru.ip.server.integration.v2.elements;

import java.util.List;
import java.util.Optional;

public class ListElement extends Element {

    private final List<Element> listElements;

    public ListElement(String name, String data, List<Element> listElements) {
        super(name, data);
        this.listElements = listElements;
    }

    public List<Element> getListElements() {
        return listElements;
    }

    /**
     * Name lookup never descends into a list, so values inside list items cannot be found by name
     * from above; callers walk getListElements instead.
     */
    @Override
    public Optional<Element> getElementByName(String name) {
        return Optional.empty();
    }

    /**
     * Only this accessor yields the node; the other two stay empty.
     */
    @Override
    public Optional<ListElement> getListElement() {
        return Optional.of(this);
    }

    @Override
    public Optional<ObjectElement> getObjectElement() {
        return Optional.empty();
    }

    @Override
    public Optional<ValueElement> getValueElement() {
        return Optional.empty();
    }

    @Override
    public String toString() {
        return super.toString() + "ListElement{" +
                "listElements=" + listElements +
                "} ";
    }
}
