/*
 * Sends a PUT request with an optional body serialised to JSON, after applying query fields and
 * headers. The response is kept on the object and its body returned, with codes above 299 turned
 * into ServerException by getResponseBody.
 */
package ru.ip.server.utils.http;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;

import org.apache.http.client.fluent.Request;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;

import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.JSONUtils;

/**
 * Обертка запроса Put
 */
public class HttpPutRequest extends HttpRequest {

    /**
     * Object handed to JSONUtils; when null, the request goes out with no body and no added
     * Content-Type.
     */
    Object payload;

    /**
     * Конструктор
     * @param url адрес запроса
     */
    public HttpPutRequest(String url) {
        super(url);
    }

    /**
     * Установка значения тела запроса
     * @param payload значение
     */
    public void setPayload(Object payload) {
        this.payload = payload;
    }

    /**
     * Публикация запроса
     * @throws IOException в случае проблем сети
     */
    @Override public String execute() throws IOException, URISyntaxException {

        URIBuilder builder = new URIBuilder(this.url);

        if (!CommonUtils.isEmpty(queryFields)) queryFields.forEach(builder::setParameter);

        Request request = Request.Put(builder.build());

        if (!CommonUtils.isEmpty(headers)) headers.forEach(request::addHeader);

        if (payload != null) {
            // The JSON default is skipped only for a header keyed exactly "Content-Type"; another
            // spelling leaves both in the request.
            if (!hasHeader("Content-Type")) {
                request.addHeader("Content-Type", ContentType.APPLICATION_JSON.toString());
            }
            String requestJson = JSONUtils.toJsonString(payload);
            // Serialised at execute time, so changes to the payload object before execute are
            // included.
            request.body(new StringEntity(requestJson, StandardCharsets.UTF_8));
        }

        // Saved before the status check so callers can inspect the raw response after a failure.
        response = request.execute().returnResponse();

        return getResponseBody();
    }
}
