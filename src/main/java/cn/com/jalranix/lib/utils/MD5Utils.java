/*
 * Hashes text as UTF-8 bytes with MD5 and renders the digest as hex.
 */
package cn.com.jalranix.lib.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Utils {
    /**
     * 32位小写MD5（UTF-8）
     */
    public static String stringToMD5(String text){
        try {
            byte[] hash = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder();
            for (byte b : hash) {
                // b & 0xff gives 0-255 and %02x pads, so 16 bytes yield 32 characters; e.g. byte
                // -1 becomes "ff".
                builder.append(String.format("%02x", b & 0xff));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException e) {
            // MD5 is a required MessageDigest algorithm on Java platforms, so this is not expected
            // to run.
            throw new RuntimeException(e);
        }
    }
}
