/*
 * Encrypts and decrypts strings under a key derived from a seed, and hashes keys with HMAC under
 * the same derivation. The instance methods are thin wrappers over KeyDigester's static methods.
 * encrypt and encryptText do the same thing, as do the two decrypt methods, so text encrypted by
 * either one decrypts with either one.
 */
package kr.co.sysavan.sspatcher;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts saved values with a seed or key: AES-128/CBC/PKCS5 with the first 16 bytes of the
 * seed's SHA-256 as the key and a random IV put in front of the cipher text, all in Base64.
 */
public final class PropertyCrypto {
    public String encrypt(String seed, String s) throws Exception {
        return KeyDigester.encrypt(seed, s);
    }

    public String decrypt(String seed, String s) throws Exception {
        return KeyDigester.decrypt(seed, s);
    }

    public String encryptText(String key, String s) throws Exception {
        return KeyDigester.encrypt(key, s);
    }

    public String decryptText(String key, String s) throws Exception {
        return KeyDigester.decrypt(key, s);
    }

    public static final class KeyDigester {
        private KeyDigester() {
        }

        /** HMAC-SHA256 of key under seed, in Base64 with line breaks. */
        public static String digest(String seed, String key) throws Exception {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(aesKey(seed).getEncoded(), "HmacSHA256"));
            return Base64.encodeToString(mac.doFinal(key.getBytes(StandardCharsets.UTF_8)), Base64.DEFAULT);
        }

        /**
         * A fresh random IV is used on each call, so the same text encrypts differently every
         * time. For example, "hello" is 5 UTF-8 bytes, padded to one 16-byte block; with the
         * 16-byte IV in front that makes 32 bytes, or 44 Base64 characters.
         */
        public static String encrypt(String seed, String s) throws Exception {
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, aesKey(seed), new IvParameterSpec(iv));
            byte[] enc = cipher.doFinal(s.getBytes(StandardCharsets.UTF_8));
            // Copies the IV into a larger array, then appends the cipher text after it, giving IV
            // followed by cipher text.
            byte[] out = Arrays.copyOf(iv, iv.length + enc.length);
            System.arraycopy(enc, 0, out, iv.length, enc.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        }

        public static String decrypt(String seed, String s) throws Exception {
            // DEFAULT decoding also accepts the unwrapped output of encrypt. Input shorter than 16
            // bytes fails when the IV is built, and a different seed gives a different key, so
            // doFinal usually throws on bad padding.
            byte[] in = Base64.decode(s, Base64.DEFAULT);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, aesKey(seed), new IvParameterSpec(in, 0, 16));
            return new String(cipher.doFinal(in, 16, in.length - 16), StandardCharsets.UTF_8);
        }

        /**
         * SHA-256 gives 32 bytes; only the first 16 are kept, making an AES-128 key, and digest
         * reuses the same 16 bytes as its HMAC key.
         */
        private static SecretKeySpec aesKey(String seed) throws Exception {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(seed.getBytes(StandardCharsets.UTF_8));
            return new SecretKeySpec(hash, 0, 16, "AES");
        }
    }
}
