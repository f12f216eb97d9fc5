// Stand-in for the project's app server (every ApiAskService call, the config, customer-online and QQ open API hosts), which can't be had; see AppServer.
package standin.appserver;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static standin.appserver.AppServer.answer;
import static standin.appserver.AppServer.map;
import static standin.appserver.AppServer.now;
import static standin.appserver.AppServer.ok;

/**
 * Part of the app server stand-in ({@link AppServer}): users and sign-in, the QQ open API's user
 * info and unionid calls, and billing (VIP plans, coupons, orders, pay info), which answers unpaid.
 */
final class Accounts {
    /** Order status of a paid order (OrderConfig.PAYED); a new order is 0, unpaid. */
    static final int PAID = 1;
    private static final long TOKEN_LIFE = 30 * 24 * 3600L;

    /** The UserBean JSON. */
    static final class User {
        long id;
        String unionid;
        String nickname;
        String token;
        long expireTime;
        String createTime;
        int status = 1;
        int type;
        boolean isQuit;
        Info userInfo = new Info();
        Binding userBinding = new Binding();
        Vip userVip;
    }

    static final class Info {
        String imgUrl = "";
    }

    static final class Binding {
        String mobile = "";
        String email = "";
    }

    static final class Vip {
        int vipId;
        long endTime;
        int record;
    }

    /** The VipBean JSON. */
    static final class Plan {
        int id;
        int auto;
        long vaildTime;
        float price;
        float oPrice;
        String unit;

        Plan(int id, long days, float price, float oPrice, String unit) {
            this.id = id;
            this.vaildTime = days * 24 * 3600;
            this.price = price;
            this.oPrice = oPrice;
            this.unit = unit;
        }
    }

    private static final class Order {
        long id;
        String no;
        int type;
        int status;
        transient User user;
        transient Plan plan;
        transient long couponId;
        transient String source;
        transient int lookups;
    }

    private static final List<Plan> PLANS = new ArrayList<>();
    private static final List<Map<String, Object>> COUPONS = new ArrayList<>();

    static {
        PLANS.add(new Plan(1, 30, 12f, 18f, "月"));
        PLANS.add(new Plan(2, 90, 30f, 54f, "季"));
        PLANS.add(new Plan(3, 365, 88f, 216f, "年"));
        COUPONS.add(map("id", 1L, "type", 1, "faceVal", 5f, "fullVal", 0f, "vaildTime", 7 * 24 * 3600L));
    }

    private final AppServer app;
    private final Map<String, User> users = new HashMap<>();
    /** Every token handed out and not yet given up, to its user; each lapses at its own time. */
    private final Map<String, User> tokens = new HashMap<>();
    private final Map<String, Long> tokenEnds = new HashMap<>();
    private final Map<String, Long> receivedCoupons = new HashMap<>();
    private final Map<Long, Order> orders = new HashMap<>();
    private long seq;

    Accounts(AppServer app) {
        this.app = app;
    }

    User user(String token) {
        User u = token == null ? null : tokens.get(token);
        return u != null && tokenEnds.get(token) > now() ? u : null;
    }

    private User signIn(User u) {
        u.token = UUID.randomUUID().toString().replace("-", "");
        u.expireTime = now() + TOKEN_LIFE;
        tokens.put(u.token, u);
        tokenEnds.put(u.token, u.expireTime);
        return u;
    }

    Object start(String unionid, String state, String timestamp) {
        if (unionid == null || unionid.isEmpty()) {
            return ok("ok", null);
        }
        return session(unionid, state, timestamp);
    }

    Object session(String unionid, String state, String timestamp) {
        if (unionid == null || !state(unionid, timestamp).equals(state)) {
            return answer(80002, "签名错误", null);
        }
        User u = users.get(unionid);
        if (u == null) {
            return answer(80001, "用户不存在，请重新登录", null);
        }
        return ok("登录成功", signIn(u));
    }

    Object login(Map<String, String> p) {
        String unionid;
        int type;
        if ("wx".equals(p.get("way")) && notEmpty(p.get("code"))) {
            // The code stands for the WeChat account it came from.
            unionid = "wx_" + p.get("code");
            type = 1;
        } else if ("qq".equals(p.get("way")) && notEmpty(p.get("unionid"))) {
            unionid = p.get("unionid");
            type = 2;
        } else {
            return answer(10001, "授权失败", null);
        }
        User u = users.get(unionid);
        if (u == null) {
            u = new User();
            u.id = ++seq;
            u.unionid = unionid;
            u.type = type;
            u.createTime = AppServer.date(now());
            u.nickname = (type == 1 ? "微信用户" : "QQ用户") + u.id;
            users.put(unionid, u);
        }
        if (notEmpty(p.get("nickname"))) {
            u.nickname = p.get("nickname");
        }
        if (notEmpty(p.get("imgUrl"))) {
            u.userInfo.imgUrl = p.get("imgUrl");
        }
        return ok("登录成功", signIn(u));
    }

    User signedIn(String unionid, long vipSeconds) {
        Map<String, String> p = new HashMap<>();
        p.put("way", "qq");
        p.put("unionid", unionid);
        login(p);
        User u = users.get(unionid);
        if (vipSeconds > 0) {
            u.userVip = new Vip();
            u.userVip.vipId = PLANS.get(0).id;
            u.userVip.endTime = now() + vipSeconds;
        }
        return u;
    }

    /**
     * The state that the native stand-in (stubs/native/app-lib.c) makes of a unionid and a
     * timestamp: FNV-1a 64-bit of "app:unionid:timestamp", 16 lower-case hex digits.
     */
    static String state(String unionid, String timestamp) {
        long hash = 0xcbf29ce484222325L;
        for (byte b : ("app:" + unionid + ":" + timestamp).getBytes(StandardCharsets.UTF_8)) {
            hash = (hash ^ (b & 0xff)) * 0x100000001b3L;
        }
        return String.format("%016x", hash);
    }

    User byUnionid(String unionid) {
        return users.get(unionid);
    }

    void ban(String unionid) {
        users.get(unionid).status = 0;
    }

    Object exit(String token) {
        tokens.remove(token);
        tokenEnds.remove(token);
        return ok("退出成功", null);
    }

    Object withdraw(User u) {
        users.remove(u.unionid);
        Iterator<Map.Entry<String, User>> it = tokens.entrySet().iterator();
        while (it.hasNext()) {
            if (it.next().getValue() == u) {
                it.remove();
            }
        }
        return ok("注销成功", null);
    }

    /** The app sends a mobile number or, from its e-mail screen, an address in the same field. */
    Object binding(User u, String value) {
        if (!notEmpty(value)) {
            return answer(10002, "请输入手机号", null);
        }
        if (value.contains("@")) {
            u.userBinding.email = value;
        } else {
            u.userBinding.mobile = value;
        }
        return ok("绑定成功", u.userBinding);
    }

    /** QQ open API user/get_user_info. */
    Object qqUserInfo(Map<String, String> p) {
        // Any non-empty access_token and openid pass this check, unlike the QQ open API, which
        // also rejects a token that is invalid or does not belong to that openid.
        if (!notEmpty(p.get("access_token")) || !notEmpty(p.get("openid"))) {
            return map("ret", 100030, "msg", "access_token or openid missing");
        }
        String openid = p.get("openid");
        // The nickname is built from the openid's last four characters (the whole openid if it is
        // shorter), and the picture and profile fields are empty; QQ instead returns the account's
        // own profile.
        return map("ret", 0, "msg", "", "nickname", "QQ用户" + openid.substring(Math.max(0, openid.length() - 4)),
                "figureurl_1", "", "figureurl_2", "", "year", "", "gender", "", "province", "", "city", "");
    }

    /** QQ open API oauth2.0/me, JSONP as QQ sends it. */
    Object qqMe(Map<String, String> p) {
        // Here only a missing token or openid gets this error, whereas QQ also gives it for a
        // token that is invalid or expired.
        if (!notEmpty(p.get("access_token")) || !notEmpty(p.get("openid"))) {
            return "callback( " + AppServer.GSON.toJson(map("error", 100016, "error_description", "access token check failed")) + " );";
        }
        // The openid is echoed back from the request, not derived from the access token as QQ's
        // oauth2.0/me does. With unionid=1, the unionid is just the openid prefixed with UID_, not
        // QQ's id for the user across the developer's apps.
        Map<String, Object> me = map("client_id", p.get("appid"), "openid", p.get("openid"));
        if ("1".equals(p.get("unionid"))) {
            me.put("unionid", "UID_" + p.get("openid"));
        }
        return "callback( " + AppServer.GSON.toJson(me) + " );";
    }

    Object vipLists() {
        return ok("ok", PLANS);
    }

    Object couponLists() {
        return ok("ok", COUPONS);
    }

    Object couponReceive(User u, long couponId) {
        for (Map<String, Object> c : COUPONS) {
            if (c.get("id").equals(couponId)) {
                String key = u.id + ":" + couponId;
                if (!receivedCoupons.containsKey(key)) {
                    receivedCoupons.put(key, ++seq);
                }
                return ok("领取成功", map("id", receivedCoupons.get(key)));
            }
        }
        return answer(70001, "优惠券不存在", null);
    }

    Object orderCreate(User u, Map<String, String> p) {
        int keyId = AppServer.toInt(p.get("keyId"), 0);
        for (Plan plan : PLANS) {
            if (plan.id == keyId) {
                Order o = new Order();
                o.id = ++seq;
                o.no = "SO" + now() + o.id;
                o.type = AppServer.toInt(p.get("type"), 0);
                o.user = u;
                o.plan = plan;
                o.source = p.get("source");
                orders.put(o.id, o);
                return ok("ok", o);
            }
        }
        return answer(70002, "套餐不存在", null);
    }

    /** Pay info for an order: a page that says the order is unpaid, or a WeChat APP request. */
    Object payInfo(String way, String merchant, Map<String, String> p) {
        Order o = null;
        for (Order each : orders.values()) {
            if (each.no.equals(p.get("no"))) {
                o = each;
            }
        }
        if (o == null) {
            return answer(70003, "订单不存在", null);
        }
        if (o.status == PAID) {
            return answer(70004, "订单已支付", null);
        }
        o.couponId = AppServer.toLong(p.get("couponId"), 0);
        if ("wx".equals(way) && "APP".equals(p.get("tradeType"))) {
            return ok("ok", map("prepayid", "standin" + o.no, "partnerid", merchant, "packageValue", "Sign=WXPay",
                    "noncestr", UUID.randomUUID().toString().replace("-", ""), "timestamp", "" + now(), "sign", "standin"));
        }
        return ok("ok", map("h5_url", app.baseUrl() + "page/pay?no=" + o.no));
    }

    Object orderDetails(long id) {
        Order o = orders.get(id);
        if (o == null) {
            return answer(70003, "订单不存在", null);
        }
        o.lookups++;
        return ok("ok", map("status", o.status, "type", o.type, "userVip", o.status == PAID ? o.user.userVip : null));
    }

    boolean markPaid(long id) {
        Order o = orders.get(id);
        if (o == null || o.status == PAID) {
            return o != null;
        }
        o.status = PAID;
        Vip vip = o.user.userVip != null ? o.user.userVip : new Vip();
        vip.vipId = o.plan.id;
        vip.endTime = Math.max(vip.endTime, now()) + o.plan.vaildTime;
        vip.record++;
        o.user.userVip = vip;
        return true;
    }

    Map<String, Object> order(long id) {
        Order o = orders.get(id);
        return o == null ? null : map("status", o.status, "plan", o.plan.id, "source", o.source, "couponId", o.couponId, "lookups", o.lookups);
    }

    long lastOrderId() {
        long last = 0;
        for (long id : orders.keySet()) {
            last = Math.max(last, id);
        }
        return last;
    }

    private static boolean notEmpty(String s) {
        return s != null && !s.isEmpty();
    }
}
