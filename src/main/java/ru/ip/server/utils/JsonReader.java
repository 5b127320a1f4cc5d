/*
 * Turns a JSON stream into a tree of Element objects, either all at once through getData or one
 * array entry at a time through hasNext, getNext and the getArrayElements methods. Each object or
 * array is first read whole as a tree and turned back into text. A separate sub-parser then walks
 * that text, so the main parser only ever moves from one value to the next. getObject and getArray
 * call each other for nested values, and getPrimitiveElement turns scalars into ValueElement with
 * a name:value fragment. The main parser and the running count are shared by the iteration
 * methods, and the parser only moves forward, so the reader can be consumed once.
 */
package ru.ip.server.utils;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.ip.server.exception.ServerException;
import ru.ip.server.integration.v2.elements.Element;
import ru.ip.server.integration.v2.elements.ListElement;
import ru.ip.server.integration.v2.elements.ObjectElement;
import ru.ip.server.integration.v2.elements.ValueElement;
import ru.ip.server.integration.v2.reader.IntegrationReader;
import ru.ip.server.logging.Log;

public class JsonReader implements IntegrationReader {
    /**
     * Placed by the constructor on the first token; each getObject or getArray leaves it on the
     * token after the value it read, which is what hasNext inspects.
     */
    private final JsonParser parser;
    /**
     * Running element index used by getNext and both getArrayElements; it starts at 0, so getNext
     * numbers the first object 1.
     */
    private int count;

    private final static Log log = Log.getLogger(JsonReader.class.getName());

    private static final String COULD_NOT_STOP_READ_DATA_ERROR_MESSAGE = "Не удалось закрыть чтение данных JSON";
    private static final String COULD_NOT_READ_CURRENT_NAME_ERROR_MESSAGE = "Не удалось получить имя параметра json : ";
    private static final String COULD_NOT_READ_DATA_ERROR_MESSAGE = "Не удалось прочитать данные : ";
    private static final String COULD_NOT_CREATE_JSON_READER_ERROR_MESSAGE = "Не удалось создать читатель данных JSON";
    private static final String COULD_NOT_READ_VALUE_ERROR_MESSAGE = "Не удалось прочитать значение параметра : ";

    /**
     * Конструктор
     * @param data входной поток данных
     */
    public JsonReader(InputStream data) {
        parser = createParser(data);
        ObjectMapper mapper = new ObjectMapper();
        // The codec is required by readValueAsTree, which every object and array read goes
        // through.
        parser.setCodec(mapper);
        // Moves onto the first token, e.g. START_ARRAY for a list of records, so hasNext and
        // getData can inspect currentToken at once.
        getNextToken(parser);
    }

    /**
     * Проверяем, есть ли следующий элемент
     * @return является или нет объектом или массивом текущий узел
     */
    private boolean hasNext(JsonParser parser) {
        // True only for an open parser sitting on START_OBJECT or START_ARRAY; a scalar or
        // END_ARRAY ends the iteration.
        boolean has = !parser.isClosed()
                && !parser.currentToken().equals(JsonToken.END_ARRAY)
                && parser.currentToken().isStructStart();
        // Once nothing more is found the parser is closed, so later calls see isClosed and return
        // false without touching tokens.
        if (!has && !parser.isClosed()) {
            close(parser);
        }
        return has;
    }
    @Override
    public boolean hasNext() {
        // Steps inside a top-level array once, so its entries, not the array itself, become the
        // items; afterwards the current token is an entry or END_ARRAY.
        if(JsonToken.START_ARRAY.equals(parser.currentToken()))
            getNextToken(parser);
        return hasNext(parser);
    }

    @Override
    public Element getNext() {
        // Pre-increment gives the first object index 1; getObject requires START_OBJECT and leaves
        // the parser on the next entry's start, ready for the next hasNext.
        return getObject(parser, ++count);
    }

    @Override
    public List<Element> getArrayElements(int numOfElements) {
        if(hasNext()){
            if(parser.currentToken().equals(JsonToken.START_ARRAY))
                getNextToken(parser);
            List<Element> objects = new ArrayList<>();
            // A positive numOfElements caps the batch, while zero or a negative number reads until
            // hasNext fails; e.g. 3 with five entries left returns three objects and leaves the
            // parser on the fourth entry's START_OBJECT.
            for (int i = 0; (numOfElements > 0 && i< numOfElements && hasNext()) || (numOfElements <1 && hasNext()); i++) {
                // Post-increment: each object gets the count before it grows, so after two getNext
                // calls the next batch starts at index 2.
                objects.add(getObject(parser, count++));
            }
            return objects;
        } else
            return Collections.emptyList();
    }

    //catch selected json to List<Element>
    @Override
    public ListElement getArrayElements() {
        // Reads the whole current value as text and then closes the main parser, so nothing after
        // this value can be read and hasNext returns false afterwards.
        String json = readValueAsTree(parser);
        close(parser);
        // The sub-parser starts on the value's first token; for an array the next lines step
        // inside it so each START_OBJECT entry becomes an ObjectElement.
        JsonParser arrayParser = createSubParser(json);
        if(hasNext(arrayParser)) {
            if (arrayParser.currentToken().equals(JsonToken.START_ARRAY))
                getNextToken(arrayParser);
            List<Element> objects = new ArrayList<>();
            while (hasNext(arrayParser)) {
                objects.add(getObject(arrayParser, ++count));
            }
            // The raw JSON text is kept alongside the parsed entries under the fixed name
            // root_array.
            return new ListElement("root_array", json, objects);
        } else
            return new ListElement("root_array", json, Collections.emptyList());
    }

    /**
     * Получение объекта или массива из файла json
     * @return сформиованный объект
     */
    public Element getData(){
        // A root object gets a null index; a stream whose first token is a scalar throws.
        if (parser.currentToken().equals(JsonToken.START_OBJECT))
            return getObject(parser, null);
        else if (parser.currentToken().equals(JsonToken.START_ARRAY))
            return getArray(parser);
        else
            throw new ServerException("Некорректная структура json файла или неправильный вызов метода getData");
    }

    /**
     * Получение массива данных json
     * @param parser экземпляр парсера
     * @return массив данных json
     */
    private Element getArray(JsonParser parser) {
        if (parser.currentToken().equals(JsonToken.START_ARRAY)) {
            // Read before the array is consumed: the field name for an array inside an object,
            // null at the root.
            String name = getCurrentName(parser);
            // Consumes the whole array from the outer parser, which is left on its END_ARRAY.
            String json = readValueAsTree(parser);
            JsonParser arrayParser = createSubParser(json);
            // The sub-parser already stands on START_ARRAY, so this moves to the first entry, or
            // to END_ARRAY for an empty array.
            JsonToken token = getNextToken(arrayParser);
            List<Element> elements = new ArrayList<>();
            int arrayCount = 0;
            // Object entries are numbered from 1 within this array, independent of the reader's
            // count. getObject already moves the sub-parser past an entry, so only currentToken is
            // read; a scalar needs an explicit step. A nested array reaches getPrimitiveElement
            // and throws.
            while (!token.equals(JsonToken.END_ARRAY)){
                if (token.equals(JsonToken.START_OBJECT)) {
                    elements.add(getObject(arrayParser, ++arrayCount));
                    token = arrayParser.currentToken();
                } else {
                    elements.add(getPrimitiveElement(arrayParser));
                    token = getNextToken(arrayParser);
                }
            }
            // Moves the outer parser past END_ARRAY to the next field name, entry or closing token
            // of the enclosing value.
            getNextToken(parser);
            return new ListElement(name, json, elements);
        }
        else
            throw new ServerException("Неправильный вызов метода getArray()");
    }

    /**
     * Получение объекта json
     * @param parser экземпляр парсера
     * @param count индекс элемента в массиве
     * @return объект json
     */
    private ObjectElement getObject(JsonParser parser, Integer count) {
        if(parser.currentToken().equals(JsonToken.START_OBJECT)) {
            // Consumes the object from the outer parser, leaving it on its END_OBJECT.
            String json = readValueAsTree(parser);
            JsonParser objectParser = createSubParser(json);
            // The first FIELD_NAME, or END_OBJECT for {}, which skips the loop and yields an
            // object with no params.
            JsonToken token = getNextToken(objectParser);
            boolean openedObject = !token.equals(JsonToken.END_OBJECT);
            // Read from the outer parser while it sits on END_OBJECT, where Jackson reports the
            // enclosing field's name: the object's key in its parent, null at the root.
            String name = getCurrentName(parser);
            List<Element> params = new ArrayList<>();
            while (openedObject){
                // From a FIELD_NAME this step lands on its value; after a scalar it lands on the
                // next FIELD_NAME, which the check below steps over, or on END_OBJECT.
                token = getNextToken(objectParser);
                if(token.equals(JsonToken.FIELD_NAME))
                    token = getNextToken(objectParser);
                // Nested values are handled by recursion, which also advances the sub-parser past
                // them; nested objects reuse this object's index, nested arrays number their own
                // entries.
                if(token.isStructStart()){
                    if(token.equals(JsonToken.START_OBJECT)) {
                        params.add(getObject(objectParser, count));
                    } else if(token.equals(JsonToken.START_ARRAY)){
                        params.add(getArray(objectParser));
                    }
                    token = objectParser.getCurrentToken();
                    // Another field follows, so the loop restarts and its first step moves from
                    // this name to its value.
                    if(token.equals(JsonToken.FIELD_NAME))
                        continue;
                }
                // The sub-parser holds only this object, so its END_OBJECT ends the walk.
                if(token.equals(JsonToken.END_OBJECT)){
                    openedObject = false;
                    getNextToken(objectParser);
                } else if(!objectParser.isClosed()) {
                    // The current token is a scalar value here; e.g. "age": 42 adds a ValueElement
                    // named age.
                    params.add(getPrimitiveElement(objectParser));
                }
            }
            // Advances the outer parser past END_OBJECT to the next entry, field name or closing
            // token; hasNext and getNext rely on this.
            getNextToken(parser);
            return new ObjectElement(name, params, json, count);
        } else
            throw new ServerException("Неправильный вызов метода getObject()");
    }

    /**
     * Метод для получения значений указанного узла
     * @param parser экземпляр парсера
     * @return значение узла
     */
    private Element getPrimitiveElement(JsonParser parser) {
        JsonToken token = parser.currentToken();
        // Each case builds a ValueElement from the field name, a "name":value fragment and the
        // typed value; e.g. "age": 42 gives "age":42 and the Long 42, while "price": 1.50 is read
        // as the double 1.5, so its fragment reads "price":1.5.
        switch (token){
            case VALUE_NULL:
                return new ValueElement(getCurrentName(parser),
                        "\"" + getCurrentName(parser) + "\":null", null);
            case VALUE_FALSE:
                return new ValueElement(getCurrentName(parser),
                        "\"" + getCurrentName(parser) + "\":false", false);
            case VALUE_TRUE:
                return new ValueElement(getCurrentName(parser),
                        "\"" + getCurrentName(parser) + "\":true", true);
            case VALUE_NUMBER_INT:
                return new ValueElement(getCurrentName(parser),
                        "\"" + getCurrentName(parser) + "\":" + getValueAsLong(parser), getValueAsLong(parser));
            case VALUE_NUMBER_FLOAT:
                return new ValueElement(getCurrentName(parser),
                        "\"" + getCurrentName(parser) + "\":" + getValueAsDouble(parser), getValueAsDouble(parser));
            case VALUE_STRING:
                return new ValueElement(getCurrentName(parser),
                        "\"" + getCurrentName(parser) + "\":\"" + getValueAsString(parser) + "\"", getValueAsString(parser));
            default:
                // START_OBJECT, START_ARRAY and any other non-scalar token end here.
                throw new ServerException("Неподдерживаемый формат значения параметра при чтении json: " + token);
        }
    }

    /**
     * Like the other wrappers below, logs the IOException and rethrows it as an unchecked
     * ServerException carrying its message, so callers need no try blocks.
     */
    private double getValueAsDouble(JsonParser parser) {
        try {
            return parser.getValueAsDouble();
        } catch (IOException e) {
            log.error(COULD_NOT_READ_VALUE_ERROR_MESSAGE, e);
            throw new ServerException(COULD_NOT_READ_VALUE_ERROR_MESSAGE + e.getMessage());
        }
    }

    private String getValueAsString(JsonParser parser) {
        try {
            return parser.getValueAsString();
        } catch (IOException e) {
            log.error(COULD_NOT_READ_VALUE_ERROR_MESSAGE, e);
            throw new ServerException(COULD_NOT_READ_VALUE_ERROR_MESSAGE + e.getMessage());
        }
    }

    private long getValueAsLong(JsonParser parser) {
        try {
            return parser.getValueAsLong();
        } catch (IOException e) {
            log.error(COULD_NOT_READ_VALUE_ERROR_MESSAGE, e);
            throw new ServerException(COULD_NOT_READ_VALUE_ERROR_MESSAGE + e.getMessage());
        }
    }

    /**
     * Получение значения JSON
     * @param parser экземпляр парсера
     * @return данные, прочитанные из json
     */
    private String readValueAsTree(JsonParser parser) {
        try {
            // The tree is written back as compact JSON text; this needs the codec set on the
            // parser and consumes the current value up to its closing token.
            return parser.readValueAsTree().toString();
        } catch (IOException e) {
            log.error(COULD_NOT_READ_DATA_ERROR_MESSAGE, e);
            throw new ServerException(COULD_NOT_READ_DATA_ERROR_MESSAGE + e.getMessage());
        }
    }

    /**
     * Создание парсера файла
     * @param data входной поток данных
     * @return созданный парсер файла
     */
    private JsonParser createParser(InputStream data) {
        // The stream parser reads lazily, token by token, as the reader advances.
        JsonFactory factory = new JsonFactory();
        try {
            return factory.createParser(data);
        } catch (IOException e) {
            log.error(COULD_NOT_CREATE_JSON_READER_ERROR_MESSAGE, e);
            throw new ServerException(COULD_NOT_CREATE_JSON_READER_ERROR_MESSAGE + e.getMessage());
        }
    }

    /**
     * A parser over the given JSON text, with a codec, at its first token.
     */
    private JsonParser createSubParser(String json) {
        JsonParser subParser = createParser(json);
        // Each sub-parser needs its own codec, since nested getObject and getArray calls run
        // readValueAsTree on it.
        subParser.setCodec(new ObjectMapper());
        getNextToken(subParser);
        return subParser;
    }

    /**
     * Создание парсера файла
     * @param data строковые данные
     * @return созданный парсер файла
     */
    private JsonParser createParser(String data) {
        JsonFactory factory = new JsonFactory();
        try {
            return factory.createParser(data);
        } catch (IOException e) {
            log.error(COULD_NOT_CREATE_JSON_READER_ERROR_MESSAGE, e);
            throw new ServerException(COULD_NOT_CREATE_JSON_READER_ERROR_MESSAGE + e.getMessage());
        }
    }

    /**
     * Получение следующего токена
     * @param parser экземпляр парсера
     * @return следующий токен
     */
    private JsonToken getNextToken(JsonParser parser) {
        try {
            // Returns null once the input is exhausted, e.g. after a sub-parser's last END_OBJECT.
            return parser.nextToken();
        } catch (IOException e) {
            log.error(COULD_NOT_READ_DATA_ERROR_MESSAGE, e);
            throw new ServerException(COULD_NOT_READ_DATA_ERROR_MESSAGE + e.getMessage());
        }
    }

    /**
     * Получение текущего имени параметра парсера
     * @param parser экземпляр парсера
     * @return текущее имя параметра парсера
     */
    private String getCurrentName(JsonParser parser){
        try {
            // For a field value this is the preceding field name; for array entries and root
            // values it is null.
            return parser.getCurrentName();
        } catch (IOException e) {
            log.error(COULD_NOT_READ_CURRENT_NAME_ERROR_MESSAGE, e);
            throw new ServerException(COULD_NOT_READ_CURRENT_NAME_ERROR_MESSAGE + e.getMessage());
        }
    }

    private void close(JsonParser parser) {
        try {
            parser.close();
        } catch (IOException e) {
            log.error(COULD_NOT_STOP_READ_DATA_ERROR_MESSAGE, e);
            // Unlike the other wrappers, the message omits the cause's text; the cause appears
            // only in the log.
            throw new ServerException(COULD_NOT_STOP_READ_DATA_ERROR_MESSAGE);
        }
    }
}
