/*
 * Each request goes to handleStore when no BOS bucket was given, and to handleBos otherwise. Both
 * paths look up credentials in the map that StorageStandIn fills when it issues tokens, and act on
 * the in-memory bucket maps it keeps. Reads go through sendObject and objectHeaders, which derive
 * the ETag from an MD5 of the stored bytes. Appends hold the bucket map's monitor, so the length
 * check and the write of one append finish before another append on that bucket starts.
 */
package standin.storage;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the object stores' wire protocol, as the SDKs and obslib speak it (part of
 * {@link StorageStandIn}).
 * <p>
 * Plain HTTP port (bosBucket null), path-style /{bucket}/{key}, for Aliyun OSS (Authorization
 * "OSS ak:sig", x-oss-* headers) and Huawei OBS (V2 "AWS ak:sig" or "OBS ak:sig", x-amz-/x-obs-*):
 * PUT (put, or copy with x-oss/x-amz/x-obs-copy-source), POST ?append&amp;position=N (refused with
 * 409 PositionNotEqualToLength unless N is the object's length), POST ?delete (batch, XML), GET with
 * Range, HEAD (x-oss-/x-obs-next-append-position; 404 with x-obs-error-code NoSuchKey when absent),
 * DELETE. A request must carry an access key and security token this stand-in issued and that has not
 * expired (403 otherwise); GET without any credential is a public read, and a GET signed in its query
 * (OSSAccessKeyId, Expires, security-token) is a presigned read.
 * <p>
 * TLS port of one BOS bucket (bosBucket set), /{key} (the host names the bucket): POST ?fetch
 * (x-bce-fetch-source is fetched and stored), POST ?delete (JSON objects list, 200 with no body),
 * both signed "bce-auth-v1/{ak}/..." with x-bce-security-token; GET /{key} is a public read, also
 * under /img.todo.transfer/.
 */
class ObjectHandler {
    private static final Pattern XML_KEY = Pattern.compile("<Key>(.*?)</Key>", Pattern.DOTALL);

    private final StorageStandIn standIn;
    private final String bosBucket;

    ObjectHandler(StorageStandIn standIn, String bosBucket) {
        this.standIn = standIn;
        this.bosBucket = bosBucket;
    }

    HttpPort.Response handle(HttpPort.Request request) {
        return bosBucket == null ? handleStore(request) : handleBos(request);
    }

    // ---- OSS / OBS ----

    private HttpPort.Response handleStore(HttpPort.Request request) {
        String method = request.method;
        Map<String, String> query = query(request.query);
        String path = decode(request.path);
        int slash = path.indexOf('/', 1);
        String bucketName = slash < 0 ? path.substring(1) : path.substring(1, slash);
        String key = slash < 0 ? "" : path.substring(slash + 1);
        byte[] body = request.body;
        boolean oss = request.header("Authorization") != null ? request.header("Authorization").startsWith("OSS")
                : query.containsKey("OSSAccessKeyId");

        if (bucketName.isEmpty()) {
            return xmlError(400, "InvalidBucketName", "no bucket");
        }
        HttpPort.Response denied = authorize(request, query, oss);
        if (denied != null) {
            return denied;
        }
        // Buckets are created on first use, so any bucket name is accepted here, whereas OSS and
        // OBS answer NoSuchBucket for a bucket that does not exist.
        Map<String, StorageStandIn.StoredObject> bucket = standIn.bucket(bucketName);

        if (method.equals("POST") && query.containsKey("delete")) {
            Matcher matcher = XML_KEY.matcher(new String(body, StandardCharsets.UTF_8));
            StringBuilder deleted = new StringBuilder();
            while (matcher.find()) {
                String deleteKey = unescapeXml(matcher.group(1));
                bucket.remove(deleteKey);
                deleted.append("<Deleted><Key>").append(escapeXml(deleteKey)).append("</Key></Deleted>");
            }
            boolean quiet = new String(body, StandardCharsets.UTF_8).contains("<Quiet>true</Quiet>");
            return xml(200, "<DeleteResult>" + (quiet ? "" : deleted) + "</DeleteResult>");
        }
        if (key.isEmpty()) {
            return xmlError(400, "InvalidArgument", "no object key");
        }

        switch (method) {
            case "PUT": {
                String copySource = first(request, "x-oss-copy-source", "x-amz-copy-source", "x-obs-copy-source");
                if (copySource != null) {
                    String source = decode(copySource.startsWith("/") ? copySource.substring(1) : copySource);
                    int sourceSlash = source.indexOf('/');
                    StorageStandIn.StoredObject sourceObject = sourceSlash < 0 ? null
                            : standIn.bucket(source.substring(0, sourceSlash)).get(source.substring(sourceSlash + 1));
                    if (sourceObject == null) {
                        return xmlError(404, "NoSuchKey", "The specified key does not exist.");
                    }
                    StorageStandIn.StoredObject copy = new StorageStandIn.StoredObject(sourceObject.data.clone(),
                            sourceObject.contentType, false);
                    bucket.put(key, copy);
                    return xml(200, "<CopyObjectResult><LastModified>" + iso8601(copy.lastModified)
                            + "</LastModified><ETag>\"" + md5(copy.data) + "\"</ETag></CopyObjectResult>");
                }
                StorageStandIn.StoredObject put = new StorageStandIn.StoredObject(body, request.header("Content-Type"), false);
                bucket.put(key, put);
                return objectHeaders(new HttpPort.Response(200, null), put);
            }
            case "POST": {
                if (!query.containsKey("append")) {
                    return xmlError(400, "InvalidArgument", "unsupported POST");
                }
                long position = Long.parseLong(query.getOrDefault("position", "0"));
                StorageStandIn.StoredObject object;
                synchronized (bucket) {
                    object = bucket.get(key);
                    if (object != null && !object.appendable) {
                        return xmlError(409, "ObjectNotAppendable", "The object is not appendable.");
                    }
                    int length = object == null ? 0 : object.data.length;
                    if (position != length) {
                        return xmlError(409, "PositionNotEqualToLength", "Position is not equal to file length.")
                                .header("x-oss-next-append-position", String.valueOf(length))
                                .header("x-obs-next-append-position", String.valueOf(length));
                    }
                    byte[] data = new byte[length + body.length];
                    if (object != null) {
                        System.arraycopy(object.data, 0, data, 0, length);
                    }
                    System.arraycopy(body, 0, data, length, body.length);
                    object = new StorageStandIn.StoredObject(data,
                            object == null ? request.header("Content-Type") : object.contentType, true);
                    bucket.put(key, object);
                }
                return objectHeaders(new HttpPort.Response(200, null), object);
            }
            case "DELETE":
                bucket.remove(key);
                return new HttpPort.Response(204, null);
            case "HEAD":
            case "GET": {
                StorageStandIn.StoredObject object = bucket.get(key);
                if (object == null) {
                    return xmlError(404, "NoSuchKey", "The specified key does not exist.");
                }
                return sendObject(request, object);
            }
            default:
                return xmlError(405, "MethodNotAllowed", method);
        }
    }

    /**
     * Checks the access key and security token (header or presigned query): null when they are
     * accepted, else the 403 to send. Without any credential only GET (public read) passes.
     */
    private HttpPort.Response authorize(HttpPort.Request request, Map<String, String> query, boolean oss) {
        String authorization = request.header("Authorization");
        String accessKeyId;
        String securityToken;
        if (authorization != null) {
            int space = authorization.indexOf(' ');
            int colon = authorization.lastIndexOf(':');
            // Only the access key id between the first space and the last colon is taken, so "OSS
            // STS.ab:xyz" gives "STS.ab". The signature after the colon is never checked, unlike
            // OSS and OBS, which reject a request whose signature does not match.
            accessKeyId = space < 0 || colon < space ? "" : authorization.substring(space + 1, colon);
            securityToken = first(request, "x-oss-security-token", "x-amz-security-token", "x-obs-security-token");
        } else if (query.containsKey("OSSAccessKeyId")) {
            // A presigned read is checked only by access key, security token and Expires, in epoch
            // seconds against now(). The Signature query parameter is not read, unlike OSS, which
            // verifies it.
            accessKeyId = query.get("OSSAccessKeyId");
            securityToken = query.get("security-token");
            if (Long.parseLong(query.getOrDefault("Expires", "0")) < StorageStandIn.now()) {
                return xmlError(403, "AccessDenied", "Request has expired.");
            }
        } else if (request.method.equals("GET")) {
            return null;
        } else {
            return xmlError(403, "AccessDenied", "Anonymous access is forbidden for this operation.");
        }
        StorageStandIn.Credential credential = standIn.credentials.get(accessKeyId);
        if (credential == null) {
            return xmlError(403, "InvalidAccessKeyId", "The access key id you provided does not exist.");
        }
        if (!credential.securityToken.equals(securityToken)) {
            return xmlError(403, oss ? "InvalidSecurityToken" : "InvalidSecurity", "The security token is not valid.");
        }
        if (credential.expiration < StorageStandIn.now()) {
            return xmlError(403, oss ? "SecurityTokenExpired" : "AccessDenied", "The security token has expired.");
        }
        return null;
    }

    // ---- BOS ----

    private HttpPort.Response handleBos(HttpPort.Request request) {
        Map<String, String> query = query(request.query);
        String key = decode(request.path).substring(1);
        Map<String, StorageStandIn.StoredObject> bucket = standIn.bucket(bosBucket);

        if (request.method.equals("GET")) {
            if (key.startsWith("img.todo.transfer/")) {
                key = key.substring("img.todo.transfer/".length());
            }
            StorageStandIn.StoredObject object = bucket.get(key);
            if (object == null) {
                return bosError(404, "NoSuchKey", "The specified key does not exist.");
            }
            return sendObject(request, object);
        }
        if (!request.method.equals("POST")) {
            return bosError(405, "MethodNotAllowed", request.method);
        }
        // bce-auth-v1/{accessKeyId}/{timestamp}/{expire}/{signedHeaders}/{signature}
        String[] auth = String.valueOf(request.header("Authorization")).split("/");
        // Only the count of six fields, the "bce-auth-v1" prefix and the key id in auth[1] are
        // used. The signature in auth[5] is not checked, unlike BOS, which verifies it.
        StorageStandIn.Credential credential = auth.length == 6 && auth[0].equals("bce-auth-v1")
                ? standIn.credentials.get(auth[1]) : null;
        if (credential == null || !credential.securityToken.equals(request.header("x-bce-security-token"))) {
            return bosError(403, "AccessDenied", "Access denied.");
        }
        if (credential.expiration < StorageStandIn.now()) {
            return bosError(403, "RequestExpired", "The request has expired.");
        }
        if (query.containsKey("delete") && key.isEmpty()) {
            for (JsonElement element : JsonParser.parseString(new String(request.body, StandardCharsets.UTF_8))
                    .getAsJsonObject().getAsJsonArray("objects")) {
                bucket.remove(element.getAsJsonObject().get("key").getAsString());
            }
            return new HttpPort.Response(200, null);
        }
        if (query.containsKey("fetch") && !key.isEmpty()) {
            String source = request.header("x-bce-fetch-source");
            byte[] data;
            try {
                data = StorageStandIn.fetch(source);
            } catch (IOException | RuntimeException e) {
                return bosError(400, "FetchObjectFailed", "fetch " + source + ": " + e.getMessage());
            }
            bucket.put(key, new StorageStandIn.StoredObject(data, "image/webp", false));
            Map<String, Object> reply = new LinkedHashMap<>();
            reply.put("code", "success");
            reply.put("message", "success");
            reply.put("requestId", UUID.randomUUID().toString());
            return standIn.json(200, reply);
        }
        return bosError(400, "InvalidArgument", "unsupported request");
    }

    private HttpPort.Response bosError(int status, String code, String message) {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("code", code);
        reply.put("message", message);
        reply.put("requestId", UUID.randomUUID().toString());
        return standIn.json(status, reply);
    }

    // ---- common ----

    /** The object, or the bytes a "Range: bytes=a-b" header asks for (206). */
    private static HttpPort.Response sendObject(HttpPort.Request request, StorageStandIn.StoredObject object) {
        int size = object.data.length;
        String range = request.header("Range");
        if (request.method.equals("HEAD") || range == null || !range.startsWith("bytes=")) {
            return objectHeaders(new HttpPort.Response(200, object.data), object);
        }
        String[] bounds = range.substring("bytes=".length()).split("-", -1);
        int start = bounds[0].isEmpty() ? Math.max(0, size - Integer.parseInt(bounds[1])) : Integer.parseInt(bounds[0]);
        int end = bounds[0].isEmpty() || bounds[1].isEmpty() ? size - 1 : Math.min(Integer.parseInt(bounds[1]), size - 1);
        if (start >= size || start > end) {
            return xmlError(416, "InvalidRange", "The requested range cannot be satisfied.")
                    .header("content-range", "bytes */" + size);
        }
        byte[] part = new byte[end - start + 1];
        System.arraycopy(object.data, start, part, 0, part.length);
        return objectHeaders(new HttpPort.Response(206, part), object)
                .header("content-range", "bytes " + start + "-" + end + "/" + size);
    }

    private static HttpPort.Response objectHeaders(HttpPort.Response response, StorageStandIn.StoredObject object) {
        String type = object.appendable ? "Appendable" : "Normal";
        response.header("etag", "\"" + md5(object.data) + "\"")
                .header("last-modified", rfc1123(object.lastModified))
                .header("content-type", object.contentType == null ? "application/octet-stream" : object.contentType)
                .header("x-oss-request-id", UUID.randomUUID().toString())
                .header("x-obs-request-id", UUID.randomUUID().toString())
                .header("x-oss-object-type", type)
                .header("x-obs-object-type", type);
        if (object.appendable) {
            response.header("x-oss-next-append-position", String.valueOf(object.data.length))
                    .header("x-obs-next-append-position", String.valueOf(object.data.length));
        }
        return response;
    }

    /** OSS/OBS error: XML body, and the code in x-obs-error-code (what OBS sends for a HEAD). */
    private static HttpPort.Response xmlError(int status, String code, String message) {
        return xml(status, "<Error><Code>" + code + "</Code><Message>" + escapeXml(message)
                + "</Message><RequestId>" + UUID.randomUUID() + "</RequestId><HostId>127.0.0.1</HostId></Error>")
                .header("x-obs-error-code", code);
    }

    private static HttpPort.Response xml(int status, String xml) {
        return new HttpPort.Response(status, ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + xml).getBytes(StandardCharsets.UTF_8))
                .header("content-type", "application/xml");
    }

    static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new LinkedHashMap<>();
        if (rawQuery == null || rawQuery.isEmpty()) {
            return query;
        }
        for (String pair : rawQuery.split("&")) {
            int equals = pair.indexOf('=');
            query.put(decode(equals < 0 ? pair : pair.substring(0, equals)), equals < 0 ? "" : decode(pair.substring(equals + 1)));
        }
        return query;
    }

    /** Percent-decoding as in a URI ("+" stays "+"). */
    static String decode(String value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '%' && i + 2 < value.length()) {
                out.write(Integer.parseInt(value.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                byte[] bytes = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
                out.write(bytes, 0, bytes.length);
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static String first(HttpPort.Request request, String... names) {
        for (String name : names) {
            if (request.header(name) != null) {
                return request.header(name);
            }
        }
        return null;
    }

    private static String md5(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String rfc1123(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(new Date(millis));
    }

    private static String iso8601(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    private static String escapeXml(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String unescapeXml(String value) {
        return value.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
    }
}
