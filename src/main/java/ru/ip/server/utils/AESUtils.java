package ru.ip.server.utils;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-256 in CBC mode for secrets kept in tables (integration tokens, DKIM keys, passwords of
 * scheduled workspace requests). The key is derived from a password and a salt with
 * PBKDF2WithHmacSHA256; decrypt needs the same password, salt and IV that encrypt was given.
 */
public class AESUtils {

    private static final String CIPHER_ALGORITHM = "AES/CBC/PKCS5Padding";
    private static final String KEY_DERIVATION_ALGORITHM = "PBKDF2WithHmacSHA256";
    /**
     * The iteration count and key length are part of the stored data's format: changing either
     * derives a different key, and old values no longer decrypt.
     */
    private static final int KEY_DERIVATION_ITERATIONS = 65536;
    private static final int KEY_LENGTH_BITS = 256;
    /**
     * AES works on 16-byte blocks, so CBC needs a 16-byte IV whatever the key length.
     */
    private static final int IV_LENGTH_BYTES = 16;

    private AESUtils() {
    }

    /**
     * A 16-byte IV fixed by the seed (the first bytes of its SHA-256), so the same seed gives the
     * same IV when the value is decrypted later.
     */
    public static byte[] getIV(String seed) throws NoSuchAlgorithmException {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(seed.getBytes(StandardCharsets.UTF_8));
        return Arrays.copyOf(digest, IV_LENGTH_BYTES);
    }

    /**
     * @return the cipher text in Base64
     */
    public static String encrypt(String plainText, String password, String salt, byte[] iv) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
        cipher.init(Cipher.ENCRYPT_MODE, getKey(password, salt), new IvParameterSpec(iv));
        // UTF-8 both ways lets non-ASCII secrets round-trip; Base64 makes the bytes storable as
        // text.
        return Base64.getEncoder().encodeToString(cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * @param cipherText the Base64 text encrypt returned
     * @throws GeneralSecurityException when password, salt or IV differ from the ones used to
     *                                  encrypt (the padding check fails)
     */
    public static String decrypt(String cipherText, String password, String salt, byte[] iv) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
        cipher.init(Cipher.DECRYPT_MODE, getKey(password, salt), new IvParameterSpec(iv));
        // A wrong key usually fails the padding check and throws, but by chance it can yield
        // garbage text instead.
        return new String(cipher.doFinal(Base64.getDecoder().decode(cipherText)), StandardCharsets.UTF_8);
    }

    private static SecretKey getKey(String password, String salt) throws GeneralSecurityException {
        PBEKeySpec keySpec = new PBEKeySpec(password.toCharArray(), salt.getBytes(StandardCharsets.UTF_8),
                KEY_DERIVATION_ITERATIONS, KEY_LENGTH_BITS);
        // The raw 32 derived bytes are wrapped again as an AES key, since the PBKDF2 result is not
        // typed for AES.
        byte[] key = SecretKeyFactory.getInstance(KEY_DERIVATION_ALGORITHM).generateSecret(keySpec).getEncoded();
        return new SecretKeySpec(key, "AES");
    }
}
