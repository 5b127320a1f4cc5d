package ru.ip.server.utils;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

/**
 * Reading RSA keys kept as text, such as the DKIM signing key of a workspace integration.
 */
public class RSAUtils {

    private RSAUtils() {
    }

    /**
     * Reads a PKCS#8 private key, either PEM ("-----BEGIN PRIVATE KEY-----" ... "-----END PRIVATE
     * KEY-----") or its bare Base64 body; line breaks and spaces are ignored.
     */
    public static RSAPrivateKey readRSAPrivateKeyFromString(String key) throws GeneralSecurityException {
        String base64 = key
                .replace("-----BEGIN PRIVATE KEY-----", "")
                .replace("-----END PRIVATE KEY-----", "")
                .replaceAll("\\s", "");
        PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(Base64.getDecoder().decode(base64));
        return (RSAPrivateKey) KeyFactory.getInstance("RSA").generatePrivate(keySpec);
    }
}
