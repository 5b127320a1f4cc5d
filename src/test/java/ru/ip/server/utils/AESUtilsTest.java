/*
 * Checks AES round trips: text encrypted with a password, a salt and an IV decrypts back with the
 * same three. The IV is derived from a string in a repeatable way.
 */
package ru.ip.server.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.security.GeneralSecurityException;

import org.junit.Test;

public class AESUtilsTest {

    @Test
    public void decryptWithTheSamePasswordSaltAndIvGivesThePlainTextBack() throws Exception {
        byte[] iv = AESUtils.getIV("owner@example.com");
        // The same input gives the same IV, so decryption can derive it again instead of storing
        // it.
        assertArrayEquals(iv, AESUtils.getIV("owner@example.com"));
        // 16 bytes is the AES block size.
        assertEquals(16, iv.length);

        String plain = "Пароль-1 secret";
        String encrypted = AESUtils.encrypt(plain, "ws_request_7", "owner@example.com", iv);
        assertNotEquals(plain, encrypted);
        assertEquals(plain, AESUtils.decrypt(encrypted, "ws_request_7", "owner@example.com", iv));

        try {
            // Only the salt differs, which changes the derived key; the result either throws or
            // differs from the plain text.
            String wrong = AESUtils.decrypt(encrypted, "ws_request_7", "other salt", iv);
            assertNotEquals(plain, wrong);
        } catch (GeneralSecurityException expected) {
            // a wrong key is normally caught by the padding check
        }
    }
}
