/*
 * Reads a stored HTTP request definition by id or short name, substitutes caller parameters into
 * its URL and body, and assembles an HttpRequest from it. The constructor resolves the method,
 * optional authorization, body and header rows up front, so buildRequest only combines them.
 * buildRequest can be called repeatedly, though custom tokens are evaluated again each time. Field
 * order in the constructor matters, since later helpers read fields already set.
 */
package ru.ip.server.logic.request;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import ru.ip.server.FieldNameConstants;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.QueryUtils;
import ru.ip.server.utils.http.HttpRequest;

public class RequestProperty {

    private static final String RECORD_NOT_FOUND_TEXT = "Запись в таблице запроса('%s') не найдена по id/shortName('%s')";
    private static final String INCORRECT_JSON_BODY = "Некорректный json в теле запроса '%s' с идентификаторами (%d/%s)";
    public static final String IS_AUTHORIZATION_FIELD = "isAuthorization";
    public static final String URL_FIELD = "url";
    public static final String REQUEST_AUTHORIZATION_FIELD = "requestAuthorization";
    public static final String HTTP_METHOD_FIELD = "httpMethod";
    public static final String BODY_FIELD = "body";
    private final Integer id;
    private final String shortName;
    private final String displayName;
    private final Boolean isAuthorization;
    private final String url;
    private final RequestAuthorization requestAuthorization;
    private final HTTPMethodEnum httpMethod;
    private final String body;
    private final List<RequestHeader> headers;

    public RequestProperty(String idOrShortName) {
        this(idOrShortName, Collections.emptyMap());
    }

    /**
     * Основной конструктор класса
     *
     * @param idOrShortName идентификатор или код запроса.
     */
    public RequestProperty(String idOrShortName, Map<String, Object> params) {
        EntityDTO requestRecord = getRequestRecord(idOrShortName);
        this.id = requestRecord.getKeyValue();
        this.shortName = requestRecord.getShortName();
        this.displayName = requestRecord.getAsString(FieldNameConstants.DISPLAY_NAME);
        // For example, with params {"id": 5} the URL ".../orders/@ID" becomes ".../orders/5".
        this.url = enrichStringByParams(requestRecord.getAsString(URL_FIELD), params);
        this.isAuthorization = requestRecord.getAsBooleanNullSub(IS_AUTHORIZATION_FIELD, false);
        // Must follow the isAuthorization assignment, because setRequestAuthorization reads that
        // field; with authorization off no authorization record is loaded and the field stays
        // null.
        this.requestAuthorization = setRequestAuthorization(requestRecord.getAsString(REQUEST_AUTHORIZATION_FIELD));
        this.httpMethod = setHttpMethod(requestRecord.getAsString(HTTP_METHOD_FIELD));
        // Must follow the httpMethod assignment, since setBody reads it.
        this.body = setBody(requestRecord.getAsString(BODY_FIELD), params);
        this.headers = getHeaders(idOrShortName);
    }

    public HttpRequest buildRequest() {
        HttpRequest request = this.httpMethod.getRequest(this.url);
        // The authorization header goes on before the record's own headers are added below.
        if (Boolean.TRUE.equals(isAuthorization)) {
            requestAuthorization.setHeaderParams(request);
        }
        if (Boolean.FALSE.equals(CommonUtils.isEmpty(this.body))) {
            try {
                this.httpMethod.setPayload(request, this.body);
            } catch (IOException e) {
                // The parse error is replaced by a message naming the request by display name, id
                // and short name.
                throw new ValidationException(String.format(INCORRECT_JSON_BODY, this.displayName, this.id, this.shortName));
            }
        }
        this.headers.forEach(h -> request.addHeader(h.getName(), h.getValue()));
        return request;
    }

    private RequestAuthorization setRequestAuthorization(String requestAuthorizationFromRecord) {
        return Boolean.TRUE.equals(isAuthorization) ? new RequestAuthorization(requestAuthorizationFromRecord) : null;
    }

    private HTTPMethodEnum setHttpMethod(String httpMethodFromRecord) {
        // A missing or unrecognised method name falls back to GET.
        return HTTPMethodEnum.fromString(httpMethodFromRecord).orElse(HTTPMethodEnum.GET);
    }

    private String setBody(String bodyFromRecord, Map<String, Object> params) {
        // A GET body is dropped even if the record holds one, and an empty body becomes null.
        if (httpMethod.equals(HTTPMethodEnum.GET) || Boolean.TRUE.equals(CommonUtils.isEmpty(bodyFromRecord))) {
            return null;
        }
        return enrichStringByParams(bodyFromRecord, params);
    }

    private String enrichStringByParams(String bodyFromRecord, Map<String, Object> params) {
        for(Map.Entry<String, Object> entry: params.entrySet()) {
            // Each key matches case-insensitively after "@" and only up to a word boundary, so
            // with key "id" the text "@ID" is replaced but "@idx" is not; the value's toString is
            // inserted literally, so "$" or "\" in it are not read as group references.
            bodyFromRecord = bodyFromRecord.replaceAll("(?i)@"+Pattern.quote(entry.getKey())+"\\b", Matcher.quoteReplacement(entry.getValue().toString()));
        }
        return bodyFromRecord;
    }

    private static EntityDTO getRequestRecord(String idOrShortName) {
        EntityDTO requestRecord = QueryUtils.getRecordByIdOrName("HttpRequest", idOrShortName);
        if (Boolean.TRUE.equals(CommonUtils.isEmpty(requestRecord))) {
            throw new ValidationException(String.format(RECORD_NOT_FOUND_TEXT, "HttpRequest", idOrShortName));
        }
        return requestRecord;
    }

    private static List<RequestHeader> getHeaders(String idOrShortName) {
        // single quotes are doubled so the value stays inside the SQL string literal
        String escapedIdOrShortName = String.valueOf(idOrShortName).replace("'", "''");
        // Header rows are matched against the same text the caller passed, which may be an id or a
        // short name.
        return QueryUtils.getRecordList("HttpHeader", RequestHeader.REQUEST_FIELD + " = '" + escapedIdOrShortName + "'").stream().map(RequestHeader::new).collect(Collectors.toList());
    }
}
