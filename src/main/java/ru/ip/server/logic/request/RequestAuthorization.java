/*
 * Loads an authorization record by its short name and turns it into one HTTP header on an outgoing
 * request. The constructor reads all fields once and fails early on a missing record or unknown
 * type. setHeaderParams then writes the header named by the record, whose value is either a Basic
 * credential built from login and password or a token produced by running the record's stored Java
 * code.
 */
package ru.ip.server.logic.request;

import java.util.Objects;

import ru.ip.server.ServerDTO;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.javainterpreter.JavaInterpreter;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.HttpRequestUtils;
import ru.ip.server.utils.QueryUtils;
import ru.ip.server.utils.http.HttpRequest;

public class RequestAuthorization {

    private final static String NOT_EXISTED_AUTHORIZATION_SHORT_NAME_ERROR_MESSAGE = "Способ авторизации интеграций c внутренним именем '%s' не найден.";
    /**
     * Name of the variable the token code must assign; its value after evaluation becomes the
     * header value.
     */
    public static final String TOKEN_JAVA_CODE_RETURN_VAR = "token";
    private final RequestAuthorizationType authorizationType;
    private final String shortName;
    private final String authorizationLogin;
    private final String authorizationPassword;
    private final String authorizationHeader;
    private final String displayName;
    private final String tokenJavaCode;

    /**
     * Конструктор класса
     *
     * @param shortName код способа авторизации
     */
    public RequestAuthorization(String shortName) {
        // The lookup runs first, so a missing short name throws before any field is read.
        EntityDTO entity = getIntegrationAuthorizationDto(shortName);
        this.shortName = shortName;
        // An unknown type name stops construction with IllegalArgumentException, so a built
        // instance always holds DEFAULT or CUSTOM.
        this.authorizationType = getAuthorizationTypeOrElseThrow(entity.getAsString("authorizationType"));
        this.authorizationLogin = entity.getAsString("authorizationLogin");
        this.authorizationPassword = entity.getAsString("authorizationPassword");
        this.authorizationHeader = entity.getAsString("authorizationHeader");
        this.displayName = entity.getAsString("displayName");
        this.tokenJavaCode = entity.getAsString("tokenJavaCode");
    }

    public void setHeaderParams(HttpRequest request) {
        request.addHeader(authorizationHeader, getHeaderValue());
    }

    private String getHeaderValue() {
        if (authorizationType == RequestAuthorizationType.CUSTOM) {
            // The token code is evaluated anew each time a header is set; nothing caches the
            // result.
            return getToken();
        }
        // Any type other than CUSTOM, which with the current enum means DEFAULT, gets Basic
        // authentication.
        return HttpRequestUtils.getBasicAuthorizationHeader(authorizationLogin, authorizationPassword);
    }

    public String getShortName() {
        return shortName;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * Получение токена для авторизации
     *
     * @return значение токена
     */
    private String getToken() {
        if (tokenJavaCode.isEmpty()) {
            throw new ValidationException(String.format("Код получения токена авторизации '%s' пуст.", getShortName()));
        }
        // The code runs against a fresh ServerDTO, and the value left in the "token" variable is
        // read back; a null result is rejected below instead of being sent.
        Object data = JavaInterpreter.evalBase(tokenJavaCode, new ServerDTO(), TOKEN_JAVA_CODE_RETURN_VAR);
        if (Objects.isNull(data)) {
            throw new ValidationException(String.format("Результат исполнения кода получения токена авторизации '%s' пуст.", getShortName()));
        }
        return CastUtils.getStringValue(data);
    }

    private RequestAuthorizationType getAuthorizationTypeOrElseThrow(String nameOfType) {
        return RequestAuthorizationType.fromString(nameOfType).orElseThrow(() -> new IllegalArgumentException("Неизвестный способ авторизации"));
    }

    private EntityDTO getIntegrationAuthorizationDto(String shortName) {
        EntityDTO authorizationRecord = QueryUtils.getRecordByShortName("RequestAuthorization", shortName);
        // Boolean.TRUE.equals treats a null result from isEmpty as not empty.
        if (Boolean.TRUE.equals(CommonUtils.isEmpty(authorizationRecord))) {
            throw new IllegalArgumentException(String.format(NOT_EXISTED_AUTHORIZATION_SHORT_NAME_ERROR_MESSAGE, shortName));
        }
        return authorizationRecord;
    }
}
