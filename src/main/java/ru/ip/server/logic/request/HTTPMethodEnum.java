/*
 * Maps a case-insensitive method name from a request record to a constant that builds the matching
 * HttpRequest subtype for a URL and then fills its body. RequestProperty resolves the constant
 * with fromString, calls getRequest, then setPayload on the same constant, so each constant only
 * fills requests of its own subtype.
 */
package ru.ip.server.logic.request;

import java.io.IOException;
import java.util.Arrays;
import java.util.Optional;

import ru.ip.server.utils.JSONUtils;
import ru.ip.server.utils.http.HttpGetRequest;
import ru.ip.server.utils.http.HttpPostRequest;
import ru.ip.server.utils.http.HttpRequest;
import ru.ip.server.utils.http.HttpSOAPRequest;

public enum HTTPMethodEnum {

    GET("get") {
        @Override
        public HttpRequest getRequest(String url) {
            return new HttpGetRequest(url);
        }
    },
    POST("post") {
        @Override
        public HttpRequest getRequest(String url) {
            return new HttpPostRequest(url);
        }
    },
    SOAP("soap") {
        @Override
        public HttpRequest getRequest(String url) {
            return new HttpSOAPRequest(url);
        }
    };

    private final String name;

    HTTPMethodEnum(String name) {
        this.name = name;
    }

    /**
     * Compares ignoring case, so "POST" and "post" both give POST; a null or unknown name gives an
     * empty Optional.
     */
    public static Optional<HTTPMethodEnum> fromString(String inputType) {
        return Arrays.stream(HTTPMethodEnum.values()).filter(i -> i.getName().equalsIgnoreCase(inputType)).findAny();
    }

    public abstract HttpRequest getRequest(String url);

    public String getName() {
        return name;
    }

    /**
     * GET has no case, so a GET request never gets a body; the instanceof checks let a request of
     * another subtype pass through unchanged.
     */
    public void setPayload(HttpRequest request, String payload) throws IOException {
        switch (this) {
            case POST:
                if (request instanceof HttpPostRequest) {
                    // A payload beginning with "[" is parsed as a JSON array into a list, anything
                    // else as a JSON object into a map; an IOException from parsing goes to the
                    // caller.
                    if (payload.startsWith("[")) {
                        ((HttpPostRequest) request).setPayload(JSONUtils.json2List(payload));
                    } else {
                        ((HttpPostRequest) request).setPayload(JSONUtils.json2Map(payload));
                    }
                }
                break;
            case SOAP:
                if (request instanceof HttpSOAPRequest) {
                    ((HttpSOAPRequest) request).setPayload(payload);
                }
                break;
        }
    }
}
