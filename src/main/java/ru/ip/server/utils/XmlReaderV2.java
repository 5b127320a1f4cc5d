/*
 * Reads XML from a byte stream with StAX and turns it into a tree of Element objects, either block
 * by block for repeated elements named rootName or as one whole document. The constructor moves to
 * the first rootName start tag. getNext and both getArrayElements methods read one such block
 * through the recursive getElement, then skip ahead to the next one. getData reads the first
 * element of any name and closes the reader. getElement sorts children by the last three recorded
 * StAX events, kept in fields shared across recursion and across calls, and passes an element's
 * attributes to the nested call through parentParams.
 */
package ru.ip.server.utils;

import static javax.xml.stream.XMLStreamConstants.CHARACTERS;
import static javax.xml.stream.XMLStreamConstants.COMMENT;
import static javax.xml.stream.XMLStreamConstants.END_DOCUMENT;
import static javax.xml.stream.XMLStreamConstants.END_ELEMENT;
import static javax.xml.stream.XMLStreamConstants.START_ELEMENT;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import ru.ip.server.exception.ServerException;
import ru.ip.server.integration.v2.elements.Element;
import ru.ip.server.integration.v2.elements.ListElement;
import ru.ip.server.integration.v2.elements.ObjectElement;
import ru.ip.server.integration.v2.elements.ValueElement;
import ru.ip.server.integration.v2.reader.IntegrationReader;
import ru.ip.server.logging.Log;

/**
 * Класс чтения XML данных
 */
public class XmlReaderV2 implements IntegrationReader {

    private static final Log log = Log.getLogger(XmlReaderV2.class.getName());

    private static final String XML_HAS_NEXT_ERROR_MESSAGE = "Не удалось узнать следующий элемент XML данных";
    private static final String XML_NEXT_ERROR_MESSAGE = "Не удалось получить следующий элемент XML данных";
    private static final String XML_CLOSE_ERROR_MESSAGE = "Не удалось закрыть XML данных";
    private static final String COULD_NOT_CREATE_READER_ERROR_MESSAGE = "Не удалось создать читателя данных XML по причине: ";

    /**
     * Константа тега параметров xml
     */
    public static final String $_XML_PARAMS = "$xml_params";

    /**
     * Тип событийного шага
     */
    private int twoStepEventType = 0;

    /**
     * Тип событийного шага
     */
    private int oneStepEventType = 0;

    /**
     * Тип событийного шага
     */
    private int currentStepEventType = 0;

    /**
     * Корневой элемент
     */
    private final String rootName;

    /**
     * Читатель XML данных
     */
    private final XMLStreamReader reader;

    /**
     * Счетчик
     */
    private int count;

    /**
     * Атрибуты родительского блока для вложенного чтения
     */
    private List<Element> parentParams;

    /**
     * Конструктор
     * @param rootName - корневой элемент
     * @param data - данные в виде потока байтов
     */
    public XmlReaderV2(String rootName, InputStream data) {
        this.rootName = rootName;

        XMLInputFactory xmlInputFactory = XMLInputFactory.newInstance();
        // With SUPPORT_DTD off the factory does not process a DOCTYPE, so entities declared there
        // are not expanded.
        xmlInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);

        try {
            reader = xmlInputFactory.createXMLStreamReader(data);
        } catch (XMLStreamException e) {
            log.error(COULD_NOT_CREATE_READER_ERROR_MESSAGE, e);
            throw new ServerException(COULD_NOT_CREATE_READER_ERROR_MESSAGE + e.getMessage());
        }

        // Stops on the first start tag named rootName, or at the end of the stream if there is
        // none; with a null rootName nothing is skipped and hasNext always returns false.
        while (isHasNext() && Objects.nonNull(rootName) && !(reader.isStartElement() && reader.getLocalName().equals(rootName))) {
            next();
        }
    }

    /**
     * Проверяет наличие блоков в данных
     * @return - признак наличия блоков
     */
    @Override
    public boolean hasNext() {
        // True while events remain, the document end is not reached and the reader is not on the
        // closing tag of rootName.
        boolean has = reader.getEventType() != END_DOCUMENT &&
                isHasNext() && Objects.nonNull(rootName) && !(reader.isEndElement() && reader.getLocalName().equals(rootName));

        // Closes the reader as soon as no block is left, unless it already stands on END_DOCUMENT.
        if (!has && reader.getEventType() != END_DOCUMENT) close();

        return has;
    }

    /**
     * Получение следующего блока
     * @return - блок данных
     */
    @Override
    public Element getNext() {

        while (reader.isStartElement() && !reader.getLocalName().equals(rootName)) next();

        // count is pre-incremented and shared with getArrayElements, so blocks are numbered 1, 2,
        // 3 across all calls on this instance.
        Element element = getElement(rootName, ++count);

        // Leaves the reader on the next rootName start tag, where the next call expects it; after
        // the last block this runs on to END_DOCUMENT.
        while (isHasNext() && Objects.nonNull(rootName) && !(reader.isStartElement() && reader.getLocalName().equals(rootName))) {
            next();
        }

        return element;
    }

    /**
     * Получение списка блоков, оборачивая в список родительского объекта
     * @return - список блоков
     */
    @Override
    public ListElement getArrayElements() {
        List<Element> elements = new ArrayList<>();

        // Uses the stream's own hasNext rather than hasNext(), so the reader is not closed here;
        // each pass reads at most one block.
        while (isHasNext()) {
            elements.addAll(getArrayElements(1));
        }

        return new ListElement(rootName, "", elements);
    }

    /**
     * Получение списка блоков
     * @param numOfElements - количество получаемых блоков
     * @return - список блоков
     */
    @Override
    public List<Element> getArrayElements(int numOfElements) {

        while (reader.isStartElement() && !reader.getLocalName().equals(rootName)) next();

        List<Element> elements = new ArrayList<>();
        // Stops early when the stream runs out, so fewer than numOfElements blocks may come back;
        // zero or a negative count gives an empty list.
        for (int i = 0; i < numOfElements && isHasNext(); i++) {
            elements.add(getElement(rootName, ++count));

            while (isHasNext() && Objects.nonNull(rootName) && !(reader.isStartElement() && reader.getLocalName().equals(rootName))) {
                next();
            }
        }

        return elements;
    }

    /**
     * Получение данных XML
     * @return - данные в виде общего элемента
     */
    public Element getData() {

        String firstTagName = null;
        // Advances until the first start tag of any name; rootName plays no part here.
        while (Objects.isNull(firstTagName)) {
            System.out.println(reader.getEventType());
            if (reader.isStartElement()) firstTagName = reader.getLocalName();
            else next();
        }

        // Read without a sequence number, so an ObjectElement result carries a null count.
        Element element = getElement(firstTagName);

        // The reader is closed after this one element, so no other read can follow getData.
        close();

        return element;
    }

    /**
     * Получение Object-элемента
     * @param elementNameTag - имя блока
     * @return - общий элемент
     */
    private Element getElement(String elementNameTag) { return getElement(elementNameTag, null); }

    /**
     * Получение Object-элемента
     * @param elementNameTag - имя блока
     * @param count - число полученных элементов
     * @return - общий элемент
     */
    private Element getElement(String elementNameTag, Integer count) {
        // At a top-level call the reader is on the element's own start tag. At a nested call it is
        // on the element's first child, while elementNameTag still names the element whose closing
        // tag ends the loop.
        String currentNameTag = reader.getLocalName();
        String currentContent = null;
        List<Element> currentParams = readParams();

        // Attributes passed down through parentParams belong to the element being read, so they
        // win over those of the tag under the reader; the field is cleared at once so only this
        // call uses them.
        List<Element> params = new ArrayList<>(Objects.nonNull(parentParams) ? parentParams : currentParams);
        parentParams = null;

        while (!(reader.isEndElement() && elementNameTag.equals(reader.getLocalName()))) {

            // The three step fields hold the last recorded events, oldest first; whitespace-only
            // text and comments never enter them.
            int next = next();

            if (!reader.isWhiteSpace() && next != COMMENT) {

                if (reader.isCharacters() && currentStepEventType == CHARACTERS) {

                    // A text split into several CHARACTERS events is joined here without shifting
                    // the history, so the START, CHARACTERS, END pattern still matches.
                    currentContent += reader.getText();

                } else {
                    if (reader.isCharacters()) currentContent = reader.getText();

                    moveEvents(next);

                    // Two start tags in a row mean the earlier tag has children. Its attributes go
                    // to parentParams, and a nested call reads up to its closing tag: <order
                    // id="1"><item>... yields an element named order whose attribute block holds
                    // id.
                    if (isObjectElementSequence()) {

                        parentParams = currentParams;
                        params.add(getElement(currentNameTag));

                    } else if (isValueElementSequence()) {
                        // START, CHARACTERS, END is a text element and START, END an empty one
                        // with null content; both become a ValueElement under the last recorded
                        // tag name, without that tag's attributes.
                        params.add(getValueObject(currentNameTag, currentContent));

                    } else {
                        // Any other start tag, such as a sibling after a closing tag, only records
                        // its name and attributes and clears the content; the next events decide
                        // its kind.
                        if (reader.isStartElement()) {
                            currentNameTag = reader.getLocalName();
                            currentContent = null;
                            currentParams = readParams();
                        }
                    }
                }
            }
        }

        // Attribute blocks are left out of the name count. One distinct name gives a ListElement,
        // so <items><item>1</item><item>2</item></items> is a list, and so is an element with a
        // single child. Zero or several names give an ObjectElement carrying count.
        return params.stream()
                .map(Element::getName)
                .filter(name -> !name.equals($_XML_PARAMS))
                .distinct()
                .count() == 1 ? new ListElement(elementNameTag, "", params) : new ObjectElement(elementNameTag, params, "", count);
    }

    /**
     * Чтение атрибутов текущего тега
     * @return - список с блоком атрибутов или пустой список
     */
    private List<Element> readParams() {
        List<Element> params = new ArrayList<>();
        if (reader.getAttributeCount() > 0) {
            // All attributes of the current tag go into one $xml_params ObjectElement; names come
            // from QName.toString, so a namespaced attribute has its namespace URI in braces
            // before the local name.
            params.add(new ObjectElement($_XML_PARAMS,
                    IntStream.range(0, reader.getAttributeCount())
                            .mapToObj(i -> new ValueElement(reader.getAttributeName(i).toString(), null, reader.getAttributeValue(i)))
                            .collect(Collectors.toList()), null, null));
        }
        return params;
    }

    /**
     * Соберать общий объект из событий
     * @param currentNameTag - имя блока
     * @param currentContent - содержимое блока
     * @return - общий объект
     */
    private ValueElement getValueObject(String currentNameTag, String currentContent) {
        return new ValueElement(currentNameTag, "", currentContent);
    }

    /**
     * Проверка соответствия последовательности для блока object
     * @return - признак соответствия
     */
    private boolean isObjectElementSequence() {
        return oneStepEventType == START_ELEMENT && currentStepEventType == START_ELEMENT;
    }

    /**
     * Проверка соответствия последовательности для блока value
     * @return - признак соответствия
     */
    private boolean isValueElementSequence() {
        return (twoStepEventType == START_ELEMENT && oneStepEventType == CHARACTERS && currentStepEventType == END_ELEMENT) ||
                (oneStepEventType == START_ELEMENT && currentStepEventType == END_ELEMENT);
    }

    /**
     * Переносит сдвиг
     * @param newEvent - тип нового события
     */
    private void moveEvents(int newEvent) {
        // Called only for events that are not whitespace, not comments and not a continuation of a
        // text run.
        twoStepEventType = oneStepEventType;
        oneStepEventType = currentStepEventType;
        currentStepEventType = newEvent;
    }

    /**
     * Узнает следующий элемент
     * @return - Признак наличия следующего элемента
     */
    private boolean isHasNext()  {
        try {
            // Stream errors are logged and rethrown as unchecked ServerException with a fixed
            // message; next and close follow the same rule.
            return reader.hasNext();

        } catch (XMLStreamException e) {
            log.error(XML_HAS_NEXT_ERROR_MESSAGE, e);
            throw new ServerException(XML_HAS_NEXT_ERROR_MESSAGE);
        }
    }

    /**
     * Переходит на следующий блок данных
     * @return - event следующего блока
     */
    private int next()  {
        try {
            return reader.next();

        } catch (XMLStreamException e) {
            log.error(XML_NEXT_ERROR_MESSAGE, e);
            throw new ServerException(XML_NEXT_ERROR_MESSAGE);
        }
    }

    /**
     * Закрывает читатель данных XML
     */
    private void close() {
        try {
            reader.close();

        } catch (XMLStreamException e) {
            log.error(XML_CLOSE_ERROR_MESSAGE, e);
            throw new ServerException(XML_CLOSE_ERROR_MESSAGE);
        }
    }
}
