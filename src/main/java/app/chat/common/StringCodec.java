/*
 * Hashes text with MD5 and returns the digest as lower-case hex.
 */
package app.chat.common;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class StringCodec {
    /** The MD5 of the text as 32 lower-case hex digits. */
    public static String encode(String text) {
        try {
            // A null text is hashed as the four characters "null".
            byte[] digest = MessageDigest.getInstance("MD5").digest(String.valueOf(text).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Two digits per byte, so 16 digest bytes give 32 characters; a byte 0x0a becomes
                // "0a".
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so the checked exception is wrapped instead of
            // declared.
            throw new IllegalStateException(e);
        }
    }
}
