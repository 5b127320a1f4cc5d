package ru.ip.server.security;

import javax.ws.rs.core.Response.Status;

/**
 * Outcome of AuthService.login: the HTTP status and media type of the answer, its entity (a
 * message or the response map) and, on success, the token value.
 */
public class AuthResult {
    private final Status responseStatus;
    private final String mediaType;
    /**
     * Object because it is either a message or the response map; mediaType tells how it is to be
     * written.
     */
    private final Object entity;
    /**
     * Null whenever the three-argument constructor is used, which is how failed logins are built.
     */
    private final String tokenValue;

    /**
     * A result without a token, as every failed login gives.
     */
    public AuthResult(Status responseStatus, String mediaType, Object entity) {
        this(responseStatus, mediaType, entity, null);
    }

    public AuthResult(Status responseStatus, String mediaType, Object entity, String tokenValue) {
        this.responseStatus = responseStatus;
        this.mediaType = mediaType;
        this.entity = entity;
        this.tokenValue = tokenValue;
    }

    public Status getResponseStatus() {
        return responseStatus;
    }

    public String getMediaType() {
        return mediaType;
    }

    public Object getEntity() {
        return entity;
    }

    public String getTokenValue() {
        return tokenValue;
    }
}
