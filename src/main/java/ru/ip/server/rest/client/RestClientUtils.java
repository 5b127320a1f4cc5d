/*
 * Static helpers that move data between Java objects, JSON text and URL-style strings for the REST
 * clients. Jackson writes general objects, Gson handles lists, and a hand-built writer turns flat
 * maps into JSON. JSONUtils parses JSON into maps, and encodedJsonToMap URL-decodes its input
 * before parsing it. The class holds no state beyond its logger and cannot be instantiated.
 */
package ru.ip.server.rest.client;

import com.fasterxml.jackson.core.io.JsonStringEncoder;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Joiner;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.ip.server.logging.Log;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ExceptionUtils;
import ru.ip.server.utils.JSONUtils;

public class RestClientUtils {
    private static final Log log = Log.getLogger(RestClientUtils.class.getName());

    public static String toJsonString(Object value) throws IOException {
        // Values that CommonUtils.isEmpty treats as empty produce an empty string, not JSON text
        // such as {} or null.
        if (CommonUtils.isEmpty(value)) {
            return "";
        }
        return new ObjectMapper().writeValueAsString(value);
    }

	/**
	 * Hand-built JSON: values are escaped by Jackson's string encoder, keys are written as given,
	 * and non-number, non-boolean values go through getStringValue, so nested maps or lists are
	 * not written as JSON structures.
	 */
	@Deprecated
    public static String mapToJson(Map<String, Object> fieldList) {

        // Example: entries count=3, done=true, note=null, name=a"b give
        // {"count":3,"done":true,"note":null,"name":"a\"b"}, in the map's iteration order.
        StringBuilder sbFields = new StringBuilder("{");

        for (Map.Entry<String, Object> entry : fieldList.entrySet()) {

            // A length above 1 means an entry already follows the opening brace, so commas go only
            // between entries.
            if (sbFields.length() > 1) {
                sbFields.append(",");
            }
            sbFields.append("\"").append(entry.getKey()).append("\":");

            Object field = entry.getValue();
            if (field == null) {
                sbFields.append("null");
            } else if (field instanceof Number || field instanceof Boolean) {
                sbFields.append(field.toString());
            } else {
                sbFields.append("\"").append(JsonStringEncoder.getInstance().quoteAsString(CastUtils.getStringValue(field))).append("\"");
            }
        }

        return sbFields.append("}").toString();
    }

    public static Map jsonToMap(String jsonString) throws IOException {
        return JSONUtils.json2Map(jsonString);
    }

    public static String toQueryString(Map map) {
        // Joins entries as key=value pairs separated by &, so {a=1, b=2} gives a=1&b=2, with
        // neither side URL-encoded.
        return Joiner.on("&")
                .withKeyValueSeparator("=")
                .join(map);
    }

    private RestClientUtils() {
    }

    public static String listToJson(List objectList) {
        return new Gson().toJson(objectList);
    }

    public static String listToJson(String listTag, List objectList) {
        return new Gson().toJson(objectList);
    }

    public static List<Object> jsonToListOfString(Object jsonString) {

        Type listType = new TypeToken<List<String>>() {
        }.getType();
        // The argument's toString is parsed as a JSON array of strings.
        return new Gson().fromJson(jsonString.toString(), listType);

    }

    public static Map<String, Object> encodedJsonToMap(String encodedString) {
        // Null or empty input yields a new empty map, as does any failure below.
        if (encodedString == null || "".equals(encodedString)) {
            return new HashMap<>();
        }

        // escape stray '%' and '+' so URLDecoder keeps them literally
        String normalizedEncodedString = encodedString.replaceAll("%(?![0-9a-fA-F]{2})", "%25");
        // Example: "50%+x" becomes "50%25%2Bx", which decodes back to "50%+x"; valid sequences
        // such as %22 are left for the decoder.
        normalizedEncodedString = normalizedEncodedString.replaceAll("\\+", "%2B");

        try {
            if (log.isTraceEnabled()) {
                log.info("encodedJsonToMap: source data: " + encodedString);
            }

            String jsonString = URLDecoder.decode(normalizedEncodedString, "UTF-8");

            return jsonToMap(jsonString);
        } catch (Exception e) {
            // The error is logged with both the source and the normalized string and then
            // swallowed, so callers get an empty map just as for empty input.
            log.warn("Error parsing string '" + encodedString + "'\n" +
                    "normalizedEncodedString:" + normalizedEncodedString);
            ExceptionUtils.printStackTrace(e);
            return new HashMap<>();
        }
    }
}
