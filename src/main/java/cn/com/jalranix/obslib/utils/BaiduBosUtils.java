/*
 * Builds request headers for Baidu BOS calls that go through Retrofit rather than an SDK.
 * getAuthorizationHeaders sends a Unix-second timestamp together with a state value that
 * NativeUtils derives from it. getBosAuthorizationHeaders signs one request with bce-auth-v1. It
 * takes a canonical request built from the method, the encoded path, the sorted query and the
 * sorted signed headers. It hashes that request with HMAC-SHA256, using a key that is itself an
 * HMAC of the auth prefix. uriEncode and hmacSha256Hex are the shared steps.
 */
package cn.com.jalranix.obslib.utils;

import android.text.TextUtils;

import cn.com.jalranix.obslib.bean.BaiduBosBean;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SortedMap;
import java.util.TimeZone;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * 百度云BOS没有使用SDK，请求由Retrofit发出，这里生成所需的请求头（bce-auth-v1签名）。
 */
public class BaiduBosUtils {
    /**
     * 签名的有效时长（秒）
     */
    private static final int EXPIRATION_PERIOD = 1800;

    /**
     * 获取百度云BOS授权的请求Headers
     */
    public static Map<String, String> getAuthorizationHeaders() {
        Map<String, String> headers = new HashMap<>();
        // The same timestamp string is sent and signed natively.
        String timestamp = "" + System.currentTimeMillis() / 1000;
        headers.put("timestamp", timestamp);
        headers.put("sys", "android");
        headers.put("state", NativeUtils.getBaiduBosState(timestamp));
        return headers;
    }

    /**
     * 生成BOS请求的Headers：Authorization、x-bce-date、Host、x-bce-security-token及传入的x-bce-*头。
     * The canonical URI is "/" + objectKey with no bucket in it, so end_point must be the bucket's
     * own host. objectKey "/" signs the root path.
     */
    public static Map<String, String> getBosAuthorizationHeaders(BaiduBosBean bean, String objectKey, String httpMethod, SortedMap<String, String> xBceHeaders, Map<String, String> params) {
        Map<String, String> headers = new HashMap<>();
        // Without credentials no signature is possible, so the caller gets an empty map and the
        // request goes out unauthorised.
        if (bean == null) return headers;
        // A new formatter on each call, because SimpleDateFormat is not thread-safe. It is pinned
        // to UTC and Locale.US so the date signed and the x-bce-date header match the server's
        // format exactly.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        String bceDate = dateFormat.format(new Date());

        // Signed headers: host and every x-bce-* header, keys lower-cased and sorted.
        SortedMap<String, String> signHeaders = new TreeMap<>();
        signHeaders.put("host", bean.getEnd_point());
        signHeaders.put("x-bce-date", bceDate);
        // The same empty check is repeated at the send step, so the security token is signed
        // exactly when it is sent.
        if (!TextUtils.isEmpty(bean.getSession_token())) {
            signHeaders.put("x-bce-security-token", bean.getSession_token());
        }
        if (xBceHeaders != null) {
            for (String key : xBceHeaders.keySet()) {
                // For signing, keys are trimmed and lower-cased; a duplicate that differs only in
                // case overwrites the earlier entry. The TreeMap keeps the keys in sorted order.
                signHeaders.put(key.trim().toLowerCase(Locale.US), xBceHeaders.get(key));
            }
        }
        StringBuilder canonicalHeaders = new StringBuilder();
        StringBuilder signedHeaders = new StringBuilder();
        for (String key : signHeaders.keySet()) {
            // The separator goes before every entry except the first, so there is no trailing
            // newline or semicolon. With only host and x-bce-date, signedHeaders becomes
            // "host;x-bce-date".
            if (canonicalHeaders.length() > 0) {
                canonicalHeaders.append("\n");
                signedHeaders.append(";");
            }
            // Both the name and the trimmed value are percent-encoded with "/" escaped, for
            // example "x-bce-date:" followed by the date with each ":" written as "%3A".
            canonicalHeaders.append(uriEncode(key, true)).append(":").append(uriEncode(signHeaders.get(key).trim(), true));
            signedHeaders.append(key);
        }

        List<String> queries = new ArrayList<>();
        if (params != null) {
            for (String key : params.keySet()) {
                // The authorization query parameter is never part of what it signs, whatever its
                // case.
                if (key.equalsIgnoreCase("authorization")) continue;
                // A null value signs as an empty one, so the entry becomes "key=".
                String value = params.get(key) == null ? "" : params.get(key);
                queries.add(uriEncode(key, true) + "=" + uriEncode(value, true));
            }
        }
        // Sorts the whole encoded "key=value" strings, after encoding, as the canonical query
        // requires.
        Collections.sort(queries);
        String canonicalQuery = TextUtils.join("&", queries);

        // A leading slash is added only when it is missing. "/" is kept unescaped in the path, so
        // "a b/c.png" becomes "/a%20b/c.png".
        String canonicalUri = objectKey.startsWith("/") ? objectKey : "/" + objectKey;
        canonicalUri = uriEncode(canonicalUri, false);

        // Shape: bce-auth-v1/{ak}/{date}/1800. The same prefix opens the Authorization value.
        String authStringPrefix = "bce-auth-v1/" + bean.getAccess_key_id() + "/" + bceDate + "/" + EXPIRATION_PERIOD;
        String canonicalRequest = httpMethod.toUpperCase(Locale.US) + "\n" + canonicalUri + "\n" + canonicalQuery + "\n" + canonicalHeaders;
        // Two-step HMAC: the secret key signs the prefix, and the lowercase hex result is then
        // used as the key that signs the canonical request. If either step fails, it yields "",
        // which produces a wrong signature rather than an exception.
        String signingKey = hmacSha256Hex(bean.getSecret_access_key(), authStringPrefix);
        String signature = hmacSha256Hex(signingKey, canonicalRequest);

        // The Authorization value is the prefix, the ";"-joined signed header names and the
        // 64-character hex signature, joined by "/".
        headers.put("Authorization", authStringPrefix + "/" + signedHeaders + "/" + signature);
        headers.put("Host", bean.getEnd_point());
        headers.put("x-bce-date", bceDate);
        if (!TextUtils.isEmpty(bean.getSession_token())) {
            headers.put("x-bce-security-token", bean.getSession_token());
        }
        if (xBceHeaders != null) {
            // Copies the caller's x-bce-* headers under their original keys, while the signed
            // copies were lower-cased.
            headers.putAll(xBceHeaders);
        }
        return headers;
    }

    /**
     * RFC 3986 encoding: unreserved characters stay, every other byte becomes %XX. With
     * encodeSlash false, "/" stays as well (for the path).
     */
    private static String uriEncode(String value, boolean encodeSlash) {
        StringBuilder builder = new StringBuilder();
        // Works on UTF-8 bytes, so each byte of a multi-byte character becomes its own %XX.
        for (byte b : value.getBytes(StandardCharsets.UTF_8)) {
            // The mask turns a negative byte into 0-255, so bytes of non-ASCII characters never
            // match the ASCII ranges.
            char c = (char) (b & 0xff);
            if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')
                    || c == '-' || c == '_' || c == '.' || c == '~' || (c == '/' && !encodeSlash)) {
                builder.append(c);
            } else {
                // Uppercase hex in two digits: a space becomes %20 and "=" becomes %3D.
                builder.append(String.format("%%%02X", b & 0xff));
            }
        }
        return builder.toString();
    }

    /**
     * Returns the lowercase hex HMAC-SHA256 of data under key, 64 characters long, or "" if the
     * Mac cannot be created or used.
     */
    private static String hmacSha256Hex(String key, String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            byte[] bytes = mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder();
            for (byte b : bytes) {
                // "%02x" pads to two digits, so a byte 0x0a is written as "0a" and the length
                // stays fixed.
                builder.append(String.format("%02x", b & 0xff));
            }
            return builder.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }
}
