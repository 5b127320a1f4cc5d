package ru.ip.server.utils.http;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

import ru.ip.server.exception.ServerException;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.HttpRequestUtils;

/**
 * Обертка Http запроса.
 */
public abstract class HttpRequest {

    private static final Log log = Log.getLogger(HttpRequest.class);

    String url;

    /**
     * Both maps hold one value per name. Adding the same name again overwrites the earlier value.
     */
    Map<String,String> headers = new HashMap<>();
    Map<String,String> queryFields = new HashMap<>();
    /**
     * Stays null until execute runs. Calling getResultHttpCode before that throws
     * NullPointerException.
     */
    HttpResponse response;

    String errorMessage;

    /**
     * Конструктор
     * @param url адрес запроса
     */
    HttpRequest(String url) {
        this.url = url;
    }

    /**
     * Добавить заголовок
     * @param name наименование
     * @param value значение
     */
    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    /**
     * Добавить поле параметра запроса
     * @param name наименование
     * @param value значение
     */
    public void addQueryField(String name, String value) { queryFields.put(name, value); }

    /**
     * Установить параметры авторизации Basic
     * @param login логин пользователя
     * @param password пароль пользователя
     */
    public void setAuthorization(String login, String password) {
        // Stores a Basic credential as a normal header, so a later addHeader("Authorization", ...)
        // replaces it.
        addHeader("Authorization", HttpRequestUtils.getBasicAuthorizationHeader(login, password));
    }

    /**
     * Получить результирующий код ответа
     * @return результирующий код ответа
     */
    public int getResultHttpCode() {
        return response.getStatusLine().getStatusCode();
    }

    /**
     * Получить результирующий ответ
     * @return результирующий ответ
     */
    public HttpResponse getResultHttpResponse() {
        return response;
    }

    /**
     * Получить обработанное сообщение об ошибке
     * @return сообщение об ошибке
     */
    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Проверка кода ответа сервера
     * @throws IOException в случае некорректного кода ответ
     */
    void validateResponseHttpCode() throws IOException {
        int code = response.getStatusLine().getStatusCode();

        // Any status of 300 or above is treated as an error, including redirects that were not
        // followed.
        if (code > 299) {
            // Reads the error body into errorMessage before throwing, so it stays available
            // through getErrorMessage.
            errorMessage = EntityUtils.toString(response.getEntity());
            // only header names are logged, values may hold credentials
            log.warn("RESPONSE CODE: " + code + ", requestedUrl:" + url + "\n" + "headers=" + headers.keySet() + "\n"
                    + "queryFields=" + queryFields + "\n" + "errorMessage: " + errorMessage);
            // ServerException is thrown here instead of IOException. Callers receive it through
            // the IOException-declaring methods.
            throw new ServerException("Bad response code: " + code + ", " + errorMessage);
        }
    }

    /**
     * Получение тела ответа сервера
     * @return тело ответа
     * @throws IOException в случае не корректного ответа сервера
     */
    String getResponseBody() throws IOException {
        validateResponseHttpCode();
        // The body is read only after the status check, so on error it is consumed once, into
        // errorMessage.
        if (response.getEntity() == null) {
            return null;
        }
        return EntityUtils.toString(response.getEntity());
    }

    /**
     * Признак получения ответа от запроса
     * @return true, если есть ответ, false - если ответ отсутствует
     */
    public boolean isResponseExists() {
        return Objects.nonNull(response);
    }

    /**
     * Проверка наличия заголовка
     * @param headerName наименование заголовка
     * @return true, если заголовок есть, false - если отсутствует
     */
    public boolean hasHeader(String headerName) {
        // Header name matching is exact and case-sensitive.
        return headers.containsKey(headerName);
    }

    /**
     * Публикация запроса
     * @throws IOException в случае проблем сети
     */
    public abstract String execute() throws IOException, URISyntaxException;
}
