package standin.storage;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in, on loopback, for the outside services behind obslib (none of them can be reached from
 * here):
 * <ul>
 * <li>the project's token service at SharedUtils.getServiceUrl (ObsAskService.aliStsToken,
 * baiduAuthorization, huaweicloudIAMToken), which checks the "state" header made by the native
 * stand-in (stubs/native/obs-lib.c) and issues credentials that point the app at this server,
 * and takes the handle records (ApiAskService.handleRecord, which HomeActivity sends to the same host);</li>
 * <li>Huawei IAM's security token call (v3.0/OS-CREDENTIAL/securitytokens);</li>
 * <li>Huawei Content Moderation V3 (text and image), as a plain stand-in: "block" when the text, or
 * the image fetched from its url, holds {@link #BLOCK_MARK}, otherwise "pass";</li>
 * <li>the object stores themselves: Aliyun OSS and Huawei OBS (path-style, as both SDKs speak to an
 * IPv4 endpoint) on the plain HTTP port, and Baidu BOS (bce-auth-v1, https only) on one TLS port per
 * bucket, since a BOS request names its bucket by host only. See {@link ObjectHandler}.</li>
 * </ul>
 * All ports are {@link HttpPort}s on 127.0.0.1.
 * Objects are kept in memory. BOS is served with the key in the PKCS12 key store named by the system
 * property standin.keystore (default target/standin/standin.p12, password "standin"), made at build
 * time by keytool; clients trust it through javax.net.ssl.trustStore.
 */
public class StorageStandIn {
    /** Moderation answers "block" for a text or an image that holds this mark. */
    public static final String BLOCK_MARK = "standin-block";
    /** SharedUtils.getNoteMarkUrl's default key; HomeActivity downloads it from the "data" bucket. */
    static final String NOTEMARK_KEY = "static/js/v1.0.0/notemark.min.js";

    final Map<String, Map<String, StoredObject>> buckets = new ConcurrentHashMap<>();
    /** issued access keys (OSS, OBS, BOS): key id -> credential */
    final Map<String, Credential> credentials = new ConcurrentHashMap<>();
    /** issued IAM tokens -> expiry (epoch seconds) */
    private final Map<String, Long> iamTokens = new ConcurrentHashMap<>();
    /** handle records received (ApiAskService.handleRecord): type -> count */
    private final Map<String, Integer> records = new ConcurrentHashMap<>();
    private final Gson gson = new Gson();
    private HttpPort server, bosImg, bosTransfer;
    private volatile long tokenLifetime = 2 * 60 * 60;

    static class StoredObject {
        byte[] data;
        String contentType;
        boolean appendable;
        long lastModified;

        StoredObject(byte[] data, String contentType, boolean appendable) {
            this.data = data;
            this.contentType = contentType;
            this.appendable = appendable;
            this.lastModified = System.currentTimeMillis();
        }
    }

    static class Credential {
        final String secret;
        final String securityToken;
        final long expiration;

        Credential(String secret, String securityToken, long expiration) {
            this.secret = secret;
            this.securityToken = securityToken;
            this.expiration = expiration;
        }
    }

    /**
     * Starts the stand-in on 127.0.0.1: the plain HTTP port (0 picks a free one) and two TLS ports
     * for BOS. The returned object names the URLs; {@link #serviceUrl()} is the value for
     * SharedUtils.setServiceUrl.
     */
    public static StorageStandIn start(int port) throws Exception {
        StorageStandIn standIn = new StorageStandIn();
        standIn.listen(port);
        return standIn;
    }

    public static void main(String[] args) throws Exception {
        StorageStandIn standIn = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("storage stand-in: service URL " + standIn.serviceUrl()
                + ", BOS img " + standIn.bosEndpoint("img") + ", BOS transfer " + standIn.bosEndpoint("transfer"));
        // serves until the process is stopped
        new java.util.concurrent.CountDownLatch(1).await();
    }

    private void listen(int port) throws Exception {
        ObjectHandler store = new ObjectHandler(this, null);
        server = new HttpPort(port, null, request -> {
            if (request.path.startsWith("/v1/obs/")) {
                return handleToken(request);
            } else if (request.path.startsWith("/iam/")) {
                return handleIam(request);
            } else if (request.path.startsWith("/moderation/")) {
                return handleModeration(request);
            } else if (request.path.equals("/v1/handle/record")) {
                return handleRecord(request);
            }
            return store.handle(request);
        });
        SSLContext ssl = loadSslContext();
        bosImg = new HttpPort(0, ssl, new ObjectHandler(this, "bos-img")::handle);
        bosTransfer = new HttpPort(0, ssl, new ObjectHandler(this, "bos-transfer")::handle);

        Path noteMark = Paths.get(System.getProperty("standin.basedir", "."), "stubs/storage/static/js/notemark.min.js");
        if (Files.isRegularFile(noteMark)) {
            bucket("data").put(NOTEMARK_KEY, new StoredObject(Files.readAllBytes(noteMark), "application/javascript", false));
        }
    }

    private static SSLContext loadSslContext() throws Exception {
        String path = System.getProperty("standin.keystore", System.getProperty("standin.basedir", ".") + "/target/standin/standin.p12");
        char[] password = System.getProperty("standin.keystore.password", "standin").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(path)) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        return ssl;
    }

    public void stop() {
        server.stop();
        bosImg.stop();
        bosTransfer.stop();
    }

    public int port() {
        return server.port();
    }

    /** Base URL of the token service (ends with "/"). */
    public String serviceUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    /** BOS end_point ("127.0.0.1:port") of "img" or "transfer". */
    public String bosEndpoint(String space) {
        return "127.0.0.1:" + ("img".equals(space) ? bosImg : bosTransfer).port();
    }

    /** Lifetime in seconds of the credentials issued from now on. */
    public void setTokenLifetime(long seconds) {
        tokenLifetime = seconds;
    }

    /** A stored object's bytes, or null. */
    public byte[] object(String bucket, String key) {
        StoredObject object = bucket(bucket).get(key);
        return object == null ? null : object.data;
    }

    /** Stores an object as an app's upload would have left it (appendable: made by appends). */
    public void putObject(String bucket, String key, byte[] data, boolean appendable) {
        bucket(bucket).put(key, new StoredObject(data, "application/octet-stream", appendable));
    }

    Map<String, StoredObject> bucket(String name) {
        return buckets.computeIfAbsent(name, n -> new ConcurrentHashMap<>());
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    /** The value the native stand-in returns for (tag, timestamp): FNV-1a 64 of "tag:timestamp". */
    static String state(String tag, String timestamp) {
        long hash = 0xcbf29ce484222325L;
        for (byte b : (tag + ":" + timestamp).getBytes(StandardCharsets.UTF_8)) {
            hash ^= (b & 0xff);
            hash *= 0x100000001b3L;
        }
        return String.format("%016x", hash);
    }

    private Map<String, Object> issue(String bucket) {
        String accessKeyId = "STS." + UUID.randomUUID().toString().replace("-", "");
        String secret = UUID.randomUUID().toString();
        String token = UUID.randomUUID().toString();
        long expiration = now() + tokenLifetime;
        credentials.put(accessKeyId, new Credential(secret, token, expiration));
        Map<String, Object> s = new LinkedHashMap<>();
        s.put("accessKeyId", accessKeyId);
        s.put("accessKeySecret", secret);
        s.put("securityToken", token);
        s.put("endpoint", "http://127.0.0.1:" + port());
        s.put("bucket", bucket);
        s.put("baseUrl", "http://127.0.0.1:" + port() + "/" + bucket + "/");
        s.put("tempExpireIn", 1800);
        s.put("expiration", expiration);
        return s;
    }

    /** Token service: GET v1/obs/{ali/sts, baidu/authorization, huawei/iam/token}. */
    private HttpPort.Response handleToken(HttpPort.Request request) {
        String path = request.path;
        Map<String, String> query = ObjectHandler.query(request.query);
        String timestamp = request.header("timestamp");
        String tag = path.endsWith("/ali/sts") ? "ali" : path.endsWith("/baidu/authorization") ? "bos"
                : path.endsWith("/huawei/iam/token") ? "huawei" : null;
        if (tag == null) {
            return json(404, error(404, "not found"));
        }
        if (timestamp == null || !"android".equals(request.header("sys"))
                || !state(tag, timestamp).equals(request.header("state"))) {
            return json(200, error(80001, "state not accepted"));
        }
        Map<String, Object> data = new LinkedHashMap<>();
        if (tag.equals("ali")) {
            for (String type : query.getOrDefault("types", "").split(",")) {
                if (type.equals("img") || type.equals("data") || type.equals("base64")) {
                    data.put(type, issue(type));
                }
            }
        } else if (tag.equals("bos")) {
            for (String type : query.getOrDefault("types", "").split(",")) {
                if (type.equals("img") || type.equals("transfer")) {
                    String accessKeyId = "bce-" + UUID.randomUUID().toString().replace("-", "");
                    Map<String, Object> b = new LinkedHashMap<>();
                    b.put("end_point", bosEndpoint(type));
                    // The app tells the two spaces' public images apart by "img.todo.transfer" in
                    // the URL, so the transfer space is read under that path.
                    b.put("img_base_url", "https://" + bosEndpoint(type) + (type.equals("transfer") ? "/img.todo.transfer/" : "/"));
                    b.put("access_key_id", accessKeyId);
                    b.put("secret_access_key", UUID.randomUUID().toString());
                    b.put("session_token", UUID.randomUUID().toString());
                    b.put("timestamp", now());
                    b.put("expire_in", tokenLifetime);
                    credentials.put(accessKeyId, new Credential((String) b.get("secret_access_key"),
                            (String) b.get("session_token"), now() + tokenLifetime));
                    data.put(type, b);
                }
            }
        } else {
            String token = "iam-" + UUID.randomUUID();
            long expiration = now() + tokenLifetime;
            iamTokens.put(token, expiration);
            String base = "http://127.0.0.1:" + port() + "/";
            data.put("token", token);
            data.put("endpoint", "http://127.0.0.1:" + port());
            data.put("iamBaseUrl", base + "iam/");
            data.put("moderationBaseUrl", base + "moderation/");
            data.put("projectId", "standin");
            data.put("expireIn", tokenLifetime);
            data.put("expiration", expiration);
            for (String bucket : new String[]{"backups", "history"}) {
                Map<String, Object> b = new LinkedHashMap<>();
                b.put("bucket", bucket);
                b.put("baseUrl", base + bucket + "/");
                data.put(bucket, b);
            }
        }
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("stateCode", 0);
        reply.put("msg", "ok");
        reply.put("data", data);
        return json(200, reply);
    }

    /** Token service: POST v1/handle/record, form field "types" (comma-separated), as HandleRecordBean reads. */
    private HttpPort.Response handleRecord(HttpPort.Request request) {
        String types = ObjectHandler.query(new String(request.body, StandardCharsets.UTF_8)).get("types");
        if (types == null || types.isEmpty()) {
            return json(200, error(60001, "types missing"));
        }
        for (String type : types.split(",")) {
            records.merge(type, 1, Integer::sum);
        }
        return json(200, error(0, "ok"));
    }

    /** How many handle records of this type were received. */
    public int records(String type) {
        return records.getOrDefault(type, 0);
    }

    private boolean iamTokenValid(HttpPort.Request request) {
        Long expiry = iamTokens.get(String.valueOf(request.header("X-Auth-Token")));
        return expiry != null && expiry > now();
    }

    /** Huawei IAM: POST iam/v3.0/OS-CREDENTIAL/securitytokens (201 with a credential). */
    private HttpPort.Response handleIam(HttpPort.Request request) {
        if (!request.path.equals("/iam/v3.0/OS-CREDENTIAL/securitytokens") || !"POST".equals(request.method)) {
            return json(404, huaweiError("404", "not found"));
        }
        JsonObject body = JsonParser.parseString(new String(request.body, StandardCharsets.UTF_8)).getAsJsonObject();
        if (!iamTokenValid(request)) {
            return json(401, huaweiError("401", "The request you have made requires authentication."));
        }
        // A request without duration_seconds gets 86400 seconds here, unlike Huawei IAM, which
        // defaults to 900 seconds (15 minutes).
        long duration = 86400;
        try {
            duration = body.getAsJsonObject("auth").getAsJsonObject("identity").getAsJsonObject("token")
                    .get("duration_seconds").getAsLong();
        } catch (RuntimeException e) {
            // no duration: the default
        }
        duration = Math.max(900, Math.min(86400, duration));
        String access = "OBS" + UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ROOT);
        String secret = UUID.randomUUID().toString();
        String securityToken = UUID.randomUUID().toString();
        long expiration = now() + duration;
        credentials.put(access, new Credential(secret, securityToken, expiration));
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'000Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        Map<String, Object> credential = new LinkedHashMap<>();
        credential.put("access", access);
        credential.put("secret", secret);
        credential.put("securitytoken", securityToken);
        credential.put("expires_at", format.format(new Date(expiration * 1000)));
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("credential", credential);
        return json(201, reply);
    }

    /** Huawei moderation V3: POST moderation/v3/{project}/moderation/{text,image}. */
    private HttpPort.Response handleModeration(HttpPort.Request request) {
        String path = request.path;
        JsonObject body = JsonParser.parseString(new String(request.body, StandardCharsets.UTF_8)).getAsJsonObject();
        if (!iamTokenValid(request)) {
            return json(401, huaweiError("APIGW.0301", "Incorrect IAM authentication information"));
        }
        Map<String, Object> result = new LinkedHashMap<>();
        Map<String, Object> detail = new LinkedHashMap<>();
        boolean block;
        if (path.endsWith("/moderation/text")) {
            String text = body.getAsJsonObject("data").get("text").getAsString();
            block = text.contains(BLOCK_MARK);
            result.put("label", block ? "ban" : "normal");
            if (block) {
                detail.put("label", "ban");
                detail.put("confidence", 0.99);
                List<Object> segments = new ArrayList<>();
                segments.add(java.util.Collections.singletonMap("segment", BLOCK_MARK));
                detail.put("segments", segments);
            }
        } else if (path.endsWith("/moderation/image")) {
            byte[] image;
            try {
                image = fetch(body.get("url").getAsString());
            } catch (IOException e) {
                return json(400, huaweiError("AIS.0005", "The service does not support the image url: " + e.getMessage()));
            }
            block = new String(image, StandardCharsets.ISO_8859_1).contains(BLOCK_MARK);
            String category = body.has("categories") && body.getAsJsonArray("categories").size() > 0
                    ? body.getAsJsonArray("categories").get(0).getAsString() : "porn";
            result.put("category", block ? category : "normal");
            if (block) {
                detail.put("category", category);
                detail.put("confidence", 0.99);
            }
        } else {
            return json(404, huaweiError("404", "not found"));
        }
        result.put("suggestion", block ? "block" : "pass");
        List<Object> details = new ArrayList<>();
        if (block) {
            detail.put("suggestion", "block");
            details.add(detail);
        }
        result.put("details", details);
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("request_id", UUID.randomUUID().toString());
        reply.put("result", result);
        return json(200, reply);
    }

    /** GETs a URL (an OSS presigned URL or any public one) and returns its body. */
    static byte[] fetch(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        try {
            if (connection.getResponseCode() / 100 != 2) {
                throw new IOException("HTTP " + connection.getResponseCode() + " from " + url);
            }
            try (InputStream in = connection.getInputStream()) {
                return in.readAllBytes();
            }
        } finally {
            connection.disconnect();
        }
    }

    private static Map<String, Object> error(int stateCode, String msg) {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("stateCode", stateCode);
        reply.put("msg", msg);
        return reply;
    }

    private static Map<String, Object> huaweiError(String code, String msg) {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("error_code", code);
        reply.put("error_msg", msg);
        return reply;
    }

    HttpPort.Response json(int status, Object body) {
        return new HttpPort.Response(status, gson.toJson(body).getBytes(StandardCharsets.UTF_8))
                .header("content-type", "application/json;charset=utf-8");
    }
}
