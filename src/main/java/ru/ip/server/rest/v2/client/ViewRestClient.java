/*
 * Sends POST requests to another server's v2 view endpoint to trigger display buttons, and hands
 * the raw HTTP response back to the caller. Each instance fixes the base URL and the X-AUTH token
 * when it is constructed. Both request methods build the path from the display id or name and the
 * button id, send the body as UTF-8 JSON produced by JSONUtils, and run synchronously through the
 * Apache fluent client. The external variant also puts this server's own endpoint address into the
 * body.
 */
package ru.ip.server.rest.v2.client;

import java.io.IOException;
import java.net.URISyntaxException;

import org.apache.http.HttpResponse;
import org.apache.http.client.fluent.Request;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;

import ru.ip.server.ServerContext;
import ru.ip.server.exception.ServerException;
import ru.ip.server.rest.v2.request.ExternalButtonRequest;
import ru.ip.server.rest.v2.request.SingleRecordRequest;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.JSONUtils;

public class ViewRestClient {

    /**
     * The host, and any port, fills %s exactly as given; the trailing slash lets the display
     * segment be appended directly.
     */
    private final static String API_URL_TEMPLATE = "http://%s/json/v2/view/";

    private final String baseApiUrl;

    private final String token;

    /**
     * The token is read from ContextUtils once, here, and reused for every request this instance
     * sends.
     */
    public ViewRestClient(String url) {
        this.baseApiUrl = String.format(API_URL_TEMPLATE,  url);
        this.token = ContextUtils.getToken();
    }

    public ViewRestClient(String url, String token) {
        this.baseApiUrl = String.format(API_URL_TEMPLATE,  url);
        this.token = token;
    }

    public HttpResponse processButton(String displayIdOrName, Integer buttonId,
                                      SingleRecordRequest singleRecordRequest)
            throws URISyntaxException, IOException{
        // displayIdOrName is concatenated without encoding, so characters that are invalid in a
        // URI make URIBuilder throw URISyntaxException before anything is sent.
        URIBuilder builder = new URIBuilder(baseApiUrl + displayIdOrName + "/process/" + buttonId);
        Request request = Request.Post(builder.build());
        request.addHeader("Content-Type", ContentType.APPLICATION_JSON.toString());
        request.addHeader("X-AUTH", token);

        String requestJson = JSONUtils.toJsonString(singleRecordRequest);
        request.body(new StringEntity(requestJson, "UTF-8"));

        // returnResponse does not throw on error status codes, so callers must check the status
        // line themselves; only transport failures surface as IOException.
        return request.execute().returnResponse();
    }

    public HttpResponse processExternalButton(String displayIdOrName, Integer buttonId,
                                              SingleRecordRequest singleRecordRequest)
            throws URISyntaxException, IOException{
        URIBuilder builder = new URIBuilder(baseApiUrl + displayIdOrName + "/process/external/" + buttonId);
        Request request = Request.Post(builder.build());
        request.addHeader("Content-Type", ContentType.APPLICATION_JSON.toString());
        request.addHeader("X-AUTH", token);
        // Without a local node in ServerContext, this throws ServerException before any request is
        // sent, so the remote side always receives an address to reply to.
        String responseUrl = ServerContext.getInstance().getLocalNode()
                .orElseThrow(() -> new ServerException("Невозможно получить адрес локального экземпляра сервера"))
                .getEndpointAddress();
        // ExternalButtonRequest wraps the caller's record request together with that reply
        // address.
        String requestJson = JSONUtils.toJsonString(new ExternalButtonRequest(responseUrl, singleRecordRequest));
        request.body(new StringEntity(requestJson, "UTF-8"));

        return request.execute().returnResponse();
    }


}
