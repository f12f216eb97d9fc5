// Stand-in for the project's app server (every ApiAskService call, the config, customer-online and QQ open API hosts), which can't be had; see AppServer.
package standin.appserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in, on loopback, for the project's app server, which can't be had: every call of
 * cn.com.jalranix.lib.api.ApiAskService, answered with the {stateCode, msg, data} JSON that the
 * lib.bean classes read. It also answers, on the same port, the hosts that the app now takes from
 * settings: the config host (SharedUtils.getConfigUrl: v1/project/config), the customer-online host
 * (SharedUtils.getCustomerConfigUrl: v1/qiyu/online) and Tencent's QQ host
 * (SharedUtils.getQQBaseUrl: user/get_user_info, oauth2.0/me); and v1/handle/record.
 * <ul>
 * <li>Notes, their messages, feedback and records are kept in memory per user ({@link Notes});
 * the "token" header names the user, an unknown or expired token gets state code 80003.</li>
 * <li>Sign-in is a plain stand-in ({@link Accounts}): a WeChat code or a QQ unionid is taken as
 * given; the "state" header of start and session must be the native stand-in's state
 * (stubs/native/app-lib.c) of the unionid and the "timestamp" header.</li>
 * <li>Billing answers unpaid: orders are made and looked up, but stay unpaid unless a test calls
 * {@link #markOrderPaid(long)}. Order status: 0 unpaid, {@link Accounts#PAID} paid; the order type
 * is the one the order was created with.</li>
 * <li>The app config grants no trial time (experienceTime 0) and points the app's URLs at this
 * server; the plain pages it names (customer service, payment, about) are served under page/.</li>
 * </ul>
 */
public class AppServer {
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final SimpleDateFormat DATE = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private static volatile AppServer current;

    private final HttpServer server;
    private final String baseUrl;
    private final Map<String, String> settings;
    final Accounts accounts = new Accounts(this);
    final Notes notes = new Notes();
    private boolean staffOnline;
    /** the last request on each path: its fields and its headers (names in lower case) */
    private final Map<String, Map<String, String>> lastRequests = new HashMap<>();

    private AppServer(HttpServer server, Map<String, String> settings) {
        this.server = server;
        this.baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        this.settings = settings;
    }

    /**
     * Starts the server on 127.0.0.1.
     *
     * @param port     the port, or 0 for a free one
     * @param settings app config values to set, by their path in ProjectConfigBean, e.g. the
     *                 storage stand-in's "editor.notemarkUrl", "editor.vfsFontsUr",
     *                 "share.defaultImgUrl", "version.logoUrl", "obs.aliOssImgStyle"... (an obs
     *                 block needs "obs.moderationConfidence", which the app unboxes); may be null
     */
    public static AppServer start(int port, Map<String, String> settings) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        AppServer app = new AppServer(http, settings == null ? new HashMap<String, String>() : settings);
        http.createContext("/", app::handle);
        http.start();
        current = app;
        return app;
    }

    /** Start command: {@code AppServer [port] [config.path=value ...]}; prints the base URL. */
    public static void main(String[] args) throws IOException {
        Map<String, String> settings = new HashMap<>();
        for (int i = 1; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            settings.put(args[i].substring(0, eq), args[i].substring(eq + 1));
        }
        System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 0, settings).baseUrl());
    }

    /** The URL every path is relative to; it ends in "/". */
    public String baseUrl() {
        return baseUrl;
    }

    public void stop() {
        server.stop(0);
    }

    /** The last request on this path (e.g. "v1/user/cn.com.jalranix.list/start"): its form and query
     *  fields and its headers (names in lower case), or null if none came. */
    public synchronized Map<String, String> lastRequest(String path) {
        return lastRequests.get(path);
    }

    /** Marks an order of the server started last as paid (with its VIP time); false if unknown. */
    public static boolean markOrderPaid(long orderId) {
        synchronized (current) {
            return current.accounts.markPaid(orderId);
        }
    }

    /**
     * What the server started last knows of an order, for tests: status, plan (keyId), source,
     * couponId (as the pay info call gave it) and lookups (v1/order/details calls); null if unknown.
     */
    public static Map<String, Object> order(long orderId) {
        synchronized (current) {
            return current.accounts.order(orderId);
        }
    }

    /** For tests: whether customer-service staff are on line (v1/qiyu/online) on the server started last. */
    public static void setStaffOnline(boolean online) {
        synchronized (current) {
            current.staffOnline = online;
        }
    }

    /** Id of the last order made on the server started last, 0 if none. */
    public static long lastOrderId() {
        synchronized (current) {
            return current.accounts.lastOrderId();
        }
    }

    /**
     * For tests: signs in a user of the server started last as a QQ login would make it (new if
     * unknown), with VIP time for the given seconds when more than 0; returns the UserBean JSON
     * that the login answer carries.
     */
    public static String signedInUser(String unionid, long vipSeconds) {
        synchronized (current) {
            return GSON.toJson(current.accounts.signedIn(unionid, vipSeconds));
        }
    }

    /** For tests: bars a user of the server started last (status 0), as the server's staff would. */
    public static void banUser(String unionid) {
        synchronized (current) {
            current.accounts.ban(unionid);
        }
    }

    /** For tests: the UserBean JSON that the server started last keeps for a user, null if none. */
    public static String user(String unionid) {
        synchronized (current) {
            Accounts.User u = current.accounts.byUnionid(unionid);
            return u == null ? null : GSON.toJson(u);
        }
    }

    static String date(long seconds) {
        synchronized (DATE) {
            return DATE.format(new Date(seconds * 1000));
        }
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    static Map<String, Object> ok(String msg, Object data) {
        return answer(0, msg, data);
    }

    static Map<String, Object> answer(int stateCode, String msg, Object data) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("stateCode", stateCode);
        m.put("msg", msg);
        if (data != null) {
            m.put("data", data);
        }
        return m;
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().substring(1);
            Map<String, String> p = new HashMap<>();
            parse(ex.getRequestURI().getRawQuery(), p);
            parse(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8), p);
            Object body;
            synchronized (this) {
                Map<String, String> seen = new HashMap<>(p);
                for (Map.Entry<String, List<String>> h : ex.getRequestHeaders().entrySet()) {
                    seen.put(h.getKey().toLowerCase(), h.getValue().get(0));
                }
                lastRequests.put(path, seen);
                body = route(path, p, ex.getRequestHeaders().getFirst("token"), ex.getRequestHeaders());
            }
            if (body == null) {
                send(ex, 404, "text/plain", "not found");
            } else if (body instanceof String) {
                String text = (String) body;
                send(ex, 200, text.startsWith("<") ? "text/html;charset=utf-8" : "text/plain;charset=utf-8", text);
            } else {
                send(ex, 200, "application/json;charset=utf-8", GSON.toJson(body));
            }
        } catch (RuntimeException e) {
            send(ex, 500, "text/plain", String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    private Object route(String path, Map<String, String> p, String token, Headers headers) {
        String[] s = path.split("/");
        // Calls on other hosts (config, customer service, QQ, records) and pages.
        switch (path) {
            case "v1/project/config":
                return ok("ok", config());
            case "v1/qiyu/online":
                // No staff is on line here unless a test says so.
                return ok("ok", map("code", 200, "message", "success",
                        "list", staffOnline ? Collections.singletonList(map("status", 1)) : new ArrayList<>()));
            case "v1/complaint/lists":
                return ok("ok", Notes.complaints());
            case "v1/handle/record":
                notes.record(p.get("types"));
                return ok("ok", null);
            case "user/get_user_info":
                return accounts.qqUserInfo(p);
            case "oauth2.0/me":
                return accounts.qqMe(p);
        }
        if (s[0].equals("page")) {
            return "<html><head><title>" + path + "</title></head><body>" + path
                    + ": local stand-in page (no payment or customer service here)</body></html>";
        }
        if (s.length == 4 && s[0].equals("v1") && s[2].matches("vip|coupon") && s[3].equals("lists")) {
            return s[2].equals("vip") ? accounts.vipLists() : accounts.couponLists();
        }
        if (s.length == 4 && path.startsWith("v1/user/") && !s[2].equals("auth")) {
            switch (s[3]) {
                case "start":
                    return accounts.start(p.get("unionid"), headers.getFirst("state"), headers.getFirst("timestamp"));
                case "login":
                    return accounts.login(p);
                case "session":
                    return accounts.session(p.get("unionid"), headers.getFirst("state"), headers.getFirst("timestamp"));
            }
            return null;
        }
        if (path.equals("v1/order/details")) {
            return accounts.orderDetails(Long.parseLong(p.get("id")));
        }
        if (s.length == 5 && s[0].equals("v1") && s[1].equals("pay") && s[4].equals("info")) {
            return accounts.payInfo(s[2], s[3], p);
        }
        if (!path.contains("/auth/")) {
            return null;
        }
        Accounts.User user = accounts.user(token);
        if (user == null) {
            return answer(80003, "登录已过期，请重新登录", null);
        }
        switch (path) {
            case "v1/user/auth/exit/login":
                return accounts.exit(token);
            case "v1/user/auth/withdraw":
                notes.removeUser(user.id);
                return accounts.withdraw(user);
            case "v1/user/auth/binding":
                return accounts.binding(user, p.get("mobile"));
            case "v1/user/auth/feedback":
                return notes.feedback(user.id, p);
            case "v1/coupon/auth/receive":
                return accounts.couponReceive(user, Long.parseLong(p.get("id")));
            case "v1/order/auth/create":
                return accounts.orderCreate(user, p);
        }
        return notes.route(path.substring(path.indexOf("/auth/") + 6), user.id, p);
    }

    /** ProjectConfigBean: this server's URLs, the given settings on top. */
    private JsonObject config() {
        Map<String, Object> customer = map("customerUrl", baseUrl + "page/customer", "cmsgUrl", baseUrl + "page/cmsg",
                "wxCustomerUrl", baseUrl + "page/wxcustomer", "qiyuPrefix", baseUrl + "page/");
        Map<String, Object> c = map("baseUrl", baseUrl, "baseWxPayUrl", baseUrl + "page/wxpay", "experienceTime", 0,
                "customer", customer,
                "editor", map("wordsNum", 50000, "picsNum", 50, "comPicsNum", 20),
                "wx", map("merchant", "standin-wx", "payWap", 1),
                "ali", map("merchants", "standin-ali"),
                "about", map("siteUrl", baseUrl + "page/site", "aboutUrl", baseUrl + "page/about"),
                "share", map("shareUrl", baseUrl + "page/share?code=", "openMp", 0));
        JsonObject json = GSON.toJsonTree(c).getAsJsonObject();
        for (Map.Entry<String, String> e : settings.entrySet()) {
            List<String> keys = Arrays.asList(e.getKey().split("\\."));
            JsonObject o = json;
            for (String k : keys.subList(0, keys.size() - 1)) {
                if (!o.has(k)) {
                    o.add(k, new JsonObject());
                }
                o = o.getAsJsonObject(k);
            }
            o.add(keys.get(keys.size() - 1), new JsonPrimitive(e.getValue()));
        }
        return json;
    }

    private static void parse(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) {
            return;
        }
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                into.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
            } catch (IOException | IllegalArgumentException ignored) {
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int code, String type, String text) throws IOException {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(b);
        }
    }

    /** The items from start, at most num of them. */
    static <T> List<T> page(List<T> items, int start, int num) {
        if (start >= items.size() || num <= 0) {
            return new ArrayList<>();
        }
        return new ArrayList<>(items.subList(Math.max(start, 0), Math.min(items.size(), Math.max(start, 0) + num)));
    }

    static int toInt(String s, int def) {
        try {
            return Integer.parseInt(s);
        } catch (Exception e) {
            return def;
        }
    }

    static long toLong(String s, long def) {
        try {
            return Long.parseLong(s);
        } catch (Exception e) {
            return def;
        }
    }

    static <T> List<T> reversed(List<T> l) {
        List<T> r = new ArrayList<>(l);
        Collections.reverse(r);
        return r;
    }
}
