/*
 * Contract for iterating over input elements with hasNext and getNext, and for getting array
 * elements either by an int argument or as one list element.
 */
package ru.ip.server.integration.v2.reader;

import java.util.List;

import ru.ip.server.integration.v2.elements.Element;
import ru.ip.server.integration.v2.elements.ListElement;

public interface IntegrationReader {

    boolean hasNext();
    Element getNext();
    List<Element> getArrayElements(int i);
    ListElement getArrayElements();

}
