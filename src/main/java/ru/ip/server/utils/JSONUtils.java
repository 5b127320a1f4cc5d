/*
 * Converts between JSON text and Java maps, lists and objects, creating a new Jackson ObjectMapper
 * per call, and can pull one nested object or array out of a document by field name. Failures are
 * handled per method: json2Map logs them and returns an empty map, json2List lets IOException
 * through, and the others wrap the error in ServerException.
 */
package ru.ip.server.utils;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import ru.ip.server.exception.ServerException;
import ru.ip.server.logging.Log;

public class JSONUtils {

    private static final Log log = Log.getLogger(JSONUtils.class.getName());

    private JSONUtils() {
    }

    public static Optional<String> getNodeElementsFromString(String data, String paramName) throws IOException {
        JsonFactory factory = new JsonFactory();
        try (JsonParser parser = factory.createParser(data)) {
            ObjectMapper mapper = new ObjectMapper();
            parser.setCodec(mapper);
            // Tokens are read in a streaming scan at every nesting depth; the loop ends once the
            // parser closes at end of input.
            while (true) {
                parser.nextToken();
                if (parser.isClosed()) {
                    return Optional.empty();
                }
                // The name must match and the value must start an object or array, so a scalar
                // field with that name is skipped. For {"a":1,"b":{"c":2}} and "b" the result is
                // {"c":2}.
                if (Objects.nonNull(parser.getCurrentName())
                        && Boolean.TRUE.equals(parser.getCurrentName().equals(paramName))
                        && Boolean.TRUE.equals(parser.currentToken().isStructStart()))
                    return Optional.ofNullable(parser.readValueAsTree().toString());
            }
        }
    }

    public static String toJsonString(Object object) {
        try {
            ObjectMapper objectMapper = new ObjectMapper();
            return objectMapper.writeValueAsString(object);
        } catch (Exception e) {
            throw new ServerException(e);
        }
    }

    public static String map2json(Map<?, ?> map) {
        try {
            ObjectMapper objectMapper = new ObjectMapper();
            return objectMapper.writeValueAsString(map);
        } catch (JsonProcessingException e) {
            throw ServerException.wrap2ServerException(e);
        }
    }

    public static Map json2Map(String jsonString) {

        if ((jsonString == null) || ("".equals(jsonString))) {
            return new HashMap<>();
        }

        // Jackson would read the literal text null as a null map, so it returns an empty map like
        // blank input.
        if ("null".equals(jsonString)) {
            return new HashMap<>();
        }

        Map<String, Object> map = new HashMap<>();

        ObjectMapper mapper = new ObjectMapper();

        try {
            map = mapper.readValue(jsonString,
                new TypeReference<Map<String, Object>>() {
                });
        } catch (Exception e) {
            log.error("Parse error with message = " + e.getMessage() + ", in json = " + jsonString);
        }
        return map;
    }

    public static Object json2ClassInstance(String jsonString, final Class clazz) {

        ObjectMapper mapper = new ObjectMapper();
        try {
            Object obj = mapper.readValue(jsonString, clazz);
            return obj;
        } catch (Exception e) {
            log.error("Parse error with message = " + e.getMessage() + ", in json = " + jsonString);
            throw new ServerException(e);
        }
    }

    public static List<Object> json2List(String jsonString) throws IOException {
        ObjectMapper mapper = new ObjectMapper();
        // Elements keep Jackson's default untyped forms, such as maps for objects and lists for
        // arrays.
        return mapper.readValue(jsonString, List.class);
    }

}
