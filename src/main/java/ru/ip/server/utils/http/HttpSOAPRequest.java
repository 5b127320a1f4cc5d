/*
 * Sends a SOAP message as a POST carrying an XML payload supplied as a ready string. Unlike the
 * other request types it ignores queryFields. The response body is returned through
 * getResponseBody, which throws ServerException for codes above 299.
 */
package ru.ip.server.utils.http;

import java.io.IOException;
import java.net.URISyntaxException;

import org.apache.http.client.fluent.Request;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;

import ru.ip.server.utils.CommonUtils;

/**
 * Обертка запроса Post
 */
public class HttpSOAPRequest extends HttpRequest {

    /**
     * Raw XML text sent unchanged; null sends no body.
     */
    String payload;

    /**
     * Конструктор
     * @param url адрес запроса
     */
    public HttpSOAPRequest(String url) {
        super(url);
    }

    /**
     * Установка значения тела запроса
     * @param payload значение
     */
    public void setPayload(String payload) {
        this.payload = payload;
    }

    /**
     * Публикация запроса
     * @throws IOException в случае проблем сети
     */
    @Override public String execute() throws IOException, URISyntaxException {

        // Only url is used; fields added with addQueryField never reach this request.
        URIBuilder builder = new URIBuilder(this.url);

        Request request = Request.Post(builder.build());

        if (!CommonUtils.isEmpty(headers)) headers.forEach(request::addHeader);

        if (payload != null) {
            if (!hasHeader("Content-Type")) {
                // text/xml is the default when no header keyed exactly "Content-Type" was set.
                request.addHeader("Content-Type", ContentType.TEXT_XML.toString());
            }
            request.body(new StringEntity(payload, "UTF-8"));
        }

        // Stored first, so the code and raw response stay readable when validation throws.
        response = request.execute().returnResponse();

        return getResponseBody();
    }
}
