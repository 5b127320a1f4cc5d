/*
 * Node with child parameters that searches its own subtree for a value node by name.
 */
package ru.ip.server.integration.v2.elements;

import java.util.List;
import java.util.Optional;

public class ObjectElement extends Element {
    private final List<Element> params;

    /**
     * The count argument is stored as the node's order.
     */
    public ObjectElement(String name, List<Element> params, String data, Integer count) {
        super(name, data, count);
        this.params = params;
    }

    public List<Element> getParams() {
        return params;
    }

    @Override
    public Optional<Element> getElementByName(String name) {
        // First pass: a direct value child with the name wins; findAny leaves it unspecified which
        // one is returned if several share the name.
        Optional<Element> any = params.stream()
                .filter(e -> e.getValueElement().isPresent())
                .filter(element -> element.getName().equals(name))
                .findAny();
        if (!any.isPresent()) {
            // Second pass: recurse into object children in list order and return the first hit, so
            // an earlier branch beats later ones and list children are skipped. Example: params [a
            // value, b object holding x]; searching x misses in pass one and is found through b.
            return params.stream()
                    .filter(e -> e.getObjectElement().isPresent())
                    .map(element -> element.getObjectElement().get().getElementByName(name))
                    .filter(Optional::isPresent)
                    .map(Optional::get)
                    .findFirst();
        }
        return any;
    }

    @Override
    public Optional<ListElement> getListElement() {
        return Optional.empty();
    }

    @Override
    public Optional<ObjectElement> getObjectElement() {
        return Optional.of(this);
    }

    @Override
    public Optional<ValueElement> getValueElement() {
        return Optional.empty();
    }

    @Override
    public String toString() {
        return super.toString() + "ObjectElement{" +
                "params=" + params +
                "} ";
    }
}
