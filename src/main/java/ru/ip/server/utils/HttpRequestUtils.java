/*
 * Sends GET and POST requests through the Apache HttpClient fluent API and returns the response
 * body as a string. Any status above 299 raises a ServerException carrying the status and body.
 * Each GET overload ends in the query-map version and each POST overload in the header-map
 * version, and both read the body through getResponseBody. The remaining helpers inspect an
 * already received HttpResponse or build query parameters and Basic authorization headers.
 */
package ru.ip.server.utils;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.core.UriBuilder;

import org.apache.http.HttpResponse;
import org.apache.http.client.fluent.Request;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;

import ru.ip.server.exception.ServerException;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.request.RequestProperty;

public class HttpRequestUtils {
    private static final Log log = Log.getLogger(HttpRequestUtils.class);

    private HttpRequestUtils() {
    }

    public static String doGetRequest(String urlToRead) throws IOException, URISyntaxException {
        // An empty map means the URI is requested exactly as given.
        return doGetRequest(urlToRead, new HashMap<>());
    }

    public static String doGetRequest(String baseURI, Map<String, String> queryMap)
            throws IOException, URISyntaxException {

        log.info("Sending GET Request baseURI='" + baseURI + "' queryMap=" + queryMap);

        URIBuilder builder = new URIBuilder(baseURI);
        if ((queryMap != null) && (!queryMap.isEmpty())) {
            // setParameter replaces a parameter of the same name already present in baseURI
            // instead of adding a second one.
            queryMap.forEach(builder::setParameter);
        }

        HttpResponse response = Request.Get(builder.build())
                .execute()
                .returnResponse();

        return getResponseBody(response);
    }

    /**
     * Unlike the GET path, this writes to a JAX-RS UriBuilder, whose queryParam appends values; a
     * null map is ignored.
     */
    public static void appendQueryMap(UriBuilder ub, Map<String, Object> queryMap) {
        if (queryMap == null) {
            return;
        }

        for (Map.Entry<String, Object> queryEntry : queryMap.entrySet()) {
            ub.queryParam(queryEntry.getKey(), queryEntry.getValue());
        }

    }

    public static String doPostRequest(String baseURI, String userName, String password, String requestBody)
            throws IOException {

        Map<String, String> headers = new HashMap<>();

        // The Authorization header is added only when a user name is given; the password is joined
        // as is.
        if (userName != null) {
            headers.put("Authorization", getBasicAuthorizationHeader(userName, password));
        }
        return doPostRequest(baseURI, headers, requestBody);
    }

    public static String doPostRequest(String baseURI, Map<String, String> headers, String requestBody)
            throws IOException {

        Request request = Request.Post(baseURI);

        if ((headers != null) && (!headers.isEmpty())) {
            headers.forEach(request::addHeader);
        }

        // The body is always sent as UTF-8 text.
        request.body(new StringEntity(requestBody, StandardCharsets.UTF_8));
        HttpResponse response = request.execute().returnResponse();

        return getResponseBody(response);
    }

    public static String getBasicAuthorizationHeader(String login, String password) {
        // Encodes login:password with the platform default charset; for login "u" and password "p"
        // the result is "Basic dTpw".
        return "Basic " + Base64.getEncoder().encodeToString((login + ":" + password).getBytes());
    }

    private static String getResponseBody(HttpResponse response) throws IOException {
        int statusCode = response.getStatusLine().getStatusCode();

        // Statuses up to 299, including 1xx, count as success; any higher status that reaches here
        // is thrown together with the body text.
        if (statusCode > 299) {
            throw new ServerException(statusCode + " - " + EntityUtils.toString(response.getEntity()));
        }

        return EntityUtils.toString(response.getEntity());
    }

    public static boolean isSuccessHttpCode(HttpResponse response) {
        return (response.getStatusLine().getStatusCode() <= 299);
    }

    public static void validateHttpCode(HttpResponse response) {
        if (!isSuccessHttpCode(response)) {
            try {
                // The IOException catch covers failures while reading the error body and replaces
                // the message with a generic one.
                throw new ServerException(EntityUtils.toString(response.getEntity()) +
                        " (httpStatusCode: " + response.getStatusLine().getStatusCode() + ")");
            } catch (IOException ioException) {
                ioException.printStackTrace();
                throw new ServerException("Failed to process bad response");
            }
        }
    }

    public static String getResponseEntityAsString(HttpResponse response) throws IOException {
        return EntityUtils.toString(response.getEntity());
    }

    public static Map<String, Object> getResponseEntityAsMap(HttpResponse response) throws IOException {
        // Uses json2Map's rules: an empty, "null" or unparsable body gives an empty map instead of
        // an exception.
        return JSONUtils.json2Map(getResponseEntityAsString(response));
    }

    public static String executeRequest(String idOrShortName, Map<String, Object> params)
            throws IOException, URISyntaxException {
        log.info(String.format("Формируется запрос с уникальным идентификатором '%s'", idOrShortName));
        return new RequestProperty(idOrShortName, params).buildRequest().execute();
    }

}
