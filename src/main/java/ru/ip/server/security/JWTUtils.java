/*
 * Builds signed JWTs with a key derived from the database connection settings. isJWTString treats
 * any token not starting with "$" as a JWT and rejects null.
 */
package ru.ip.server.security;

import io.jsonwebtoken.JwtBuilder;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.security.Keys;

import java.sql.Timestamp;
import java.time.Instant;
import java.util.Date;
import java.util.Map;

import javax.crypto.SecretKey;

import ru.ip.server.SystemProperties;

public class JWTUtils {

    private static final Integer KEY_SIZE = 256;

    /**
     * Computed once when the class loads: the 256-character key string plus "_ipKey" gives at
     * least 262 bytes in the default charset, which is enough for Keys.hmacShaKeyFor to choose
     * HmacSHA512.
     */
    private static final SecretKey SECRET_KEY = Keys.hmacShaKeyFor((getTokenKey() + "_ipKey").getBytes());

    private JWTUtils() {
    }

    public static String getTokenKey() {
        String keyContents = (
                SystemProperties.getDbConnectionURL() + "_" +
                SystemProperties.getDbSystemSchema() + "_" +
                SystemProperties.getDbUserName() + "_").replace(" ", "");
        StringBuilder keyBuilder = new StringBuilder(keyContents);
        // Repeats the settings text until it reaches 256 characters, then cuts it there. For
        // 60-character contents the length grows 60, 120, 180, 240, 300, and substring keeps the
        // first 256.
        while (keyBuilder.length() < KEY_SIZE) {
            keyBuilder.append(keyContents);
        }
        return keyBuilder.substring(0, KEY_SIZE);
    }

    public static boolean isJWTString(String token) {
        if (token == null) {
            throw new IllegalArgumentException("Token can't be null");
        }
        return !token.startsWith("$");
    }

    public static String generateJWTString(String subject, Map<String, Object> claims, Timestamp expiration) {
        return generateJWTString(subject, claims, expiration, SECRET_KEY);
    }

    public static String generateJWTString(String subject, Map<String, Object> claims, Timestamp expiration, SecretKey secretKey) {
        final JwtBuilder jwtBuilder = Jwts.builder().setIssuer("ip-app").setSubject(subject);
        claims.forEach(jwtBuilder::claim);
        // issuedAt is the current instant, and the signing algorithm follows from the key passed
        // in.
        jwtBuilder.setIssuedAt(Date.from(Instant.now())).setExpiration(expiration).signWith(secretKey);
        return jwtBuilder.compact();
    }

}
