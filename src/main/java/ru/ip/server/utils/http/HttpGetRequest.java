/*
 * Sends a GET request: the url gets the query fields, the headers are attached, and the response
 * is stored in the shared field before its body is returned.
 */
package ru.ip.server.utils.http;

import java.io.IOException;
import java.net.URISyntaxException;

import org.apache.http.client.fluent.Request;
import org.apache.http.client.utils.URIBuilder;

import ru.ip.server.utils.CommonUtils;

/**
 * Обертка запроса Get
 */
public class HttpGetRequest extends HttpRequest {
    public HttpGetRequest(String url) {
        super(url);
    }

    /**
     * Публикация запроса
     * @throws IOException в случае проблем сети
     */
    @Override
    public String execute() throws IOException, URISyntaxException {

        URIBuilder builder = new URIBuilder(this.url);

        if (!CommonUtils.isEmpty(queryFields)) {
            // setParameter replaces any parameter of the same name already present in url.
            queryFields.forEach(builder::setParameter);
        }

        Request request = Request.Get(builder.build());

        if (!CommonUtils.isEmpty(headers)) {
            headers.forEach(request::addHeader);
        }

        // Stored before validation, so getResultHttpCode still works when getResponseBody throws
        // for a code above 299.
        response = request.execute().returnResponse();

        return getResponseBody();
    }
}
