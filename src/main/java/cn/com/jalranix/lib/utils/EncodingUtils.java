/*
 * Converts strings to and from URI-component form by adjusting Java's form encoding.
 */
package cn.com.jalranix.lib.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * Same results as JavaScript's encodeURIComponent/decodeURIComponent.
 */
public class EncodingUtils {

    public static String encodeURIComponent(String s){
        try {
            // URLEncoder uses form encoding, turning spaces into "+" and escaping !'()~, so those
            // are mapped back; e.g. "a b!" becomes "a+b%21" then "a%20b!".
            return URLEncoder.encode(s, "UTF-8")
                    .replace("+", "%20")
                    .replace("%21", "!")
                    .replace("%27", "'")
                    .replace("%28", "(")
                    .replace("%29", ")")
                    .replace("%7E", "~");
        } catch (UnsupportedEncodingException e) {
            return s;
        }
    }

    // 解码失败时原样返回
    public static String decodeURIComponent(String s){
        try {
            // URLDecoder reads "+" as a space, so a raw "+" is escaped first to stay "+".
            return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }
}
