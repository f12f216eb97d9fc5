/*
 * Walks the VIP purchase, the payment pages, the in-app web pages and customer service through a
 * running app, with the PageWebView shadow installed for every test. Each test calls start or
 * openVipPage, which saves consent and, optionally, a signed-in user, then launches and waits for
 * Home. The host field keeps that AppHost, and the @After method stops it. The page side is played
 * by the test: PageWebView records every script the app evaluates so sent can search them, and
 * page calls the app's JavaScript bridge from a separate thread. Orders, lookup counts and staff
 * presence are read and set through static AppServer calls.
 */
package cn.com.jalranix.list;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import cn.com.jalranix.lib.activity.BaseActivity;
import cn.com.jalranix.lib.config.UserConfig;
import cn.com.jalranix.lib.utils.EncodingUtils;
import cn.com.jalranix.lib.utils.FileUtils;
import cn.com.jalranix.lib.utils.SharedUtils;
import cn.com.jalranix.list.activity.CustomerOnlineActivity;
import cn.com.jalranix.list.activity.HomeActivity;
import cn.com.jalranix.list.activity.QuickLoginActivity;
import cn.com.jalranix.list.activity.UserCenterActivity;
import cn.com.jalranix.list.activity.UserLoginActivity;
import cn.com.jalranix.list.activity.VipRechargeActivity;
import cn.com.jalranix.list.activity.WebH5Activity;
import cn.com.jalranix.list.activity.WebPayActivity;
import cn.com.jalranix.list.data.CustomerGoodsData;
import standin.AppHost;
import standin.appserver.AppServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * VIP, payment, web pages and customer service, through the app as the start joins it and against
 * the stand-ins. The test plays only the pages: it finishes their loads and answers through the
 * Java objects the app hands them (vip/index.html's window.VIP), on the WebView's bridge thread.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = VipJobsTest.PageWebView.class)
public class VipJobsTest {
    /**
     * start sets this field; it stays null when a test fails before starting, which the stop
     * method checks.
     */
    private AppHost host;

    /** A WebView whose page keeps every script the app hands it, as a page would run them all. */
    @Implements(WebView.class)
    public static class PageWebView extends ShadowWebView {
        /**
         * The list is static and shared by every WebView, so start clears it. Copy-on-write lets
         * sent iterate while a script is being added.
         */
        static final List<String> scripts = new CopyOnWriteArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            // The script is recorded before delegating, so the shadow's own behaviour is kept.
            scripts.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    @After
    public void stop() {
        if (host != null) {
            host.stop();
        }
    }

    @Test
    public void vipPageShowsPlansPrivilegesCouponAndItsLinks() throws Exception {
        // An empty config runs the app on AppHost's default settings.
        openVipPage(new HashMap<>());
        WebView web = top().findViewById(R.id.webVip);
        // pageLoaded finishes the page load, and the app then starts pushing its data scripts.
        host.pageLoaded(web);
        assertEquals("VIP会员", header());
        // The plan, privilege and coupon scripts arrive asynchronously; the coupon's face value
        // shows in its JSON as 5.0.
        assertTrue(host.runUntil(() -> sent("超值推荐") && sent("云端存储") && sent("\"faceVal\":5.0"), 5000));
        // setData passes the user as a quoted JSON string, and the nickname in it begins with
        // QQ用户.
        assertTrue(sent("VIPHandle.setData('") && sent("\"nickname\":\"QQ用户"));
        // VIP is the name the app registered its bridge object under.
        Object vip = shadowOf(web).getJavascriptInterface("VIP");

        // claim the coupon: stored, and the page hears it is received
        page(vip, "receive-coupon", "1");
        assertTrue(host.runUntil(() -> sent("VIPHandle.setCoupon('") && sent("\"isReceive\":1"), 3000));
        // getCouponReceive(app, 1) reads the stored received flag for coupon 1.
        assertTrue(SharedUtils.getCouponReceive(host.app, 1));

        // Each row holds the action value, the header WebH5Activity shows, and a fragment of the
        // URL it loads.
        String[][] links = {{"vip-agreement", "会员使用协议", "vip-protocol.html"}, {"user-agreement", "服务协议", "protocol.html"},
                {"user-privacy", "隐私政策", "privacy.html"}};
        for (String[] link : links) {
            page(vip, "onclick", link[0]);
            assertTrue(host.runUntil(() -> top() instanceof WebH5Activity, 3000));
            assertEquals(link[1], header());
            assertTrue(shadowOf((WebView) top().findViewById(R.id.webH5)).getLastLoadedUrl().contains(link[2]));
            host.back();
            assertTrue(host.runUntil(() -> top() instanceof VipRechargeActivity, 3000));
        }

        AppServer.setStaffOnline(true);
        page(vip, "onclick", "user-customer");
        // Waiting for a non-null URL makes sure the customer page has been asked to load before
        // the URL is read.
        assertTrue(host.runUntil(() -> top() instanceof CustomerOnlineActivity && webCustomer().getUrl() != null, 3000));
        // The VIP page reaches customer service as goods data in the intent.
        CustomerGoodsData goods = (CustomerGoodsData) top().getIntent().getSerializableExtra("goodsData");
        assertEquals("会员充值-清单MI", goods.getTitle());
        assertTrue(goods.getUrl().contains("vipLists"));
        // the customer page is told to send the card
        assertTrue(webCustomer().getUrl().contains(EncodingUtils.encodeURIComponent("\"title\":\"会员充值-清单MI\"")));
        // The URL must end with send=1.
        assertTrue(webCustomer().getUrl().endsWith("&send=1"));
    }

    @Test
    public void buyPlanWithWeChatH5StaysUnpaidUntilPaidThenUserIsVip() throws Exception {
        openVipPage(new HashMap<>());
        WebView web = top().findViewById(R.id.webVip);
        host.pageLoaded(web);
        // The test waits for both the plan list and the coupon scripts, so the coupon exists
        // before it is claimed.
        assertTrue(host.runUntil(() -> sent("VIPHandle.setVipLists(") && sent("VIPHandle.setCoupon("), 5000));
        Object vip = shadowOf(web).getJavascriptInterface("VIP");
        page(vip, "receive-coupon", "1");
        // open-vip takes a JSON order; here the pay way is wx and the plan id is 3.
        page(vip, "open-vip", "{\"payWay\":\"wx\",\"vip\":{\"id\":3}}");

        // the coupon applies (5 off 88): received, the order made, the WeChat H5 pay page opened
        assertTrue(host.runUntil(() -> top() instanceof WebPayActivity, 5000));
        // lastOrderId is the order the app has just created, and order(id) returns its fields as
        // the server holds them.
        long id = AppServer.lastOrderId();
        Map<String, Object> order = AppServer.order(id);
        assertEquals(3, order.get("plan"));
        assertEquals("清单MI-MY", order.get("source"));
        // A positive couponId shows the coupon claimed just before was applied.
        assertTrue((Long) order.get("couponId") > 0);
        assertEquals("订单支付", header());
        WebView pay = top().findViewById(R.id.webPay);
        String url = shadowOf(pay).getLastLoadedUrl();
        // The pay page wraps the order's pay address: page/wxpay?payUrl= followed by the encoded
        // page/pay?no= address and the order number.
        assertTrue(url, url.startsWith(host.appServer.baseUrl() + "page/wxpay?payUrl=" + EncodingUtils.encodeURIComponent(host.appServer.baseUrl() + "page/pay?no=")));
        host.pageLoaded(pay);
        // tapLink hands the page a URL as if it were clicked. WeChat's package is not installed,
        // so the app shows a toast instead of leaving.
        host.tapLink(pay, "weixin://wap/pay?prepayid=standin");
        assertEquals("未安装微信", ShadowToast.getTextOfLatestToast());
        // with WeChat on the phone the page hands the link to it, then shows the WeChat pay page
        host.install("com.tencent.mm");
        host.tapLink(pay, "weixin://wap/pay?prepayid=standin");
        // host.outside records the intents sent to other apps; the last one carries the link
        // unchanged.
        assertEquals("weixin://wap/pay?prepayid=standin", host.outside.get(host.outside.size() - 1).getDataString());
        // The pay WebView is now on page/wxpay with no query.
        assertEquals(host.appServer.baseUrl() + "page/wxpay", pay.getUrl());

        // back from paying: the pay page closes, the reminder; paid says the user, so the order is polled: still unpaid
        host.returnFromOtherApp();
        // The reminder dialog 支付提醒 appears over VipRechargeActivity once the pay page has closed.
        assertTrue(host.runUntil(() -> top() instanceof VipRechargeActivity && find(latestDialog(), "支付提醒") != null, 3000));
        dialogClick("支付已完成");
        // lookups counts the server's queries for this order; the test expects the count to reach
        // 2 after 支付已完成.
        assertTrue(host.runUntil(() -> lookups(id) == 2, 5000));
        // then HomeActivity polls it (OrderEventMsg): unpaid too
        assertTrue(host.runUntil(() -> lookups(id) == 3, 5000));
        // Status 0 is unpaid, and the user still has no VIP record.
        assertEquals(0, AppServer.order(id).get("status"));
        assertNull(UserConfig.userBean.getUserVip());

        // paid (the test's own call on the billing stand-in): Home's next poll makes the user VIP
        assertTrue(AppServer.markOrderPaid(id));
        // The longer timeout is there because the change waits for Home's next poll.
        assertTrue(host.runUntil(() -> UserConfig.userBean.getUserVip() != null, 8000));
        assertTrue(SharedUtils.getUserInfo(host.app).contains("\"userVip\""));
        host.back();
        assertTrue(host.runUntil(() -> top() instanceof UserCenterActivity, 3000));
        assertTrue(((BaseActivity<?>) top()).isUserVip());
        // The scripts are cleared so sent sees only what the newly opened VIP page receives.
        PageWebView.scripts.clear();
        click(R.id.tvVip);
        assertTrue(host.runUntil(() -> top() instanceof VipRechargeActivity, 3000));
        host.pageLoaded(top().findViewById(R.id.webVip));
        // The page must now get isUserVip as 1, directly followed by a vipEndTime field.
        assertTrue(host.runUntil(() -> sent("\"isUserVip\":1,\"vipEndTime\""), 3000));
        // customer service tells the staff the user is a VIP
        host.back();
        AppServer.setStaffOnline(true);
        click(R.id.tvCustomer);
        assertTrue(host.runUntil(() -> top() instanceof CustomerOnlineActivity && webCustomer().getUrl() != null, 3000));
        // The customer URL carries the key and val pair that marks a member, URL-encoded.
        assertTrue(webCustomer().getUrl().contains(EncodingUtils.encodeURIComponent("{\"key\":\"会员\",\"val\":\"会员用户\"}")));
    }

    @Test
    public void buyPlanPaysAsTheSettingsSay() throws Exception {
        Map<String, String> config = new HashMap<>();
        // wx.payWap set to 0 is passed to AppHost.start as config; as the comment below says, it
        // routes WeChat pay through the app SDK.
        config.put("wx.payWap", "0");
        openVipPage(config);
        WebView web = top().findViewById(R.id.webVip);
        host.pageLoaded(web);
        assertTrue(host.runUntil(() -> sent("VIPHandle.setVipLists("), 5000));
        Object vip = shadowOf(web).getJavascriptInterface("VIP");

        // WeChat by its app (payWap 0): the pay request is for the SDK, which finds no WeChat here
        page(vip, "open-vip", "{\"payWay\":\"wx\",\"vip\":{\"id\":1}}");
        assertTrue(host.runUntil(() -> "未安装微信".equals(ShadowToast.getTextOfLatestToast()), 5000));
        // The failed WeChat attempt leaves the user on the VIP page.
        assertTrue(top() instanceof VipRechargeActivity);
        long first = AppServer.lastOrderId();
        assertEquals(1, AppServer.order(first).get("plan"));
        // No coupon was claimed in this test, so the order's couponId is 0.
        assertEquals(0L, AppServer.order(first).get("couponId"));

        // Alipay: its H5 page in WebPayActivity, which hands alipays:// to Alipay (not here)
        page(vip, "open-vip", "{\"payWay\":\"alipay\",\"vip\":{\"id\":1}}");
        assertTrue(host.runUntil(() -> top() instanceof WebPayActivity, 5000));
        long id = AppServer.lastOrderId();
        // Each purchase attempt creates its own order.
        assertTrue(id != first);
        WebView pay = top().findViewById(R.id.webPay);
        // The Alipay order loads page/pay?no= directly, not wrapped in page/wxpay.
        assertTrue(shadowOf(pay).getLastLoadedUrl().startsWith(host.appServer.baseUrl() + "page/pay?no="));
        host.pageLoaded(pay);
        host.tapLink(pay, "alipays://platformapi/startApp?appId=20000067");
        assertEquals("未安装支付宝", ShadowToast.getTextOfLatestToast());

        // back: the reminder; 重新支付 opens the page again, 支付已完成 polls (unpaid)
        host.back();
        // Going back from the pay page shows the confirm dialog over the VIP page.
        assertTrue(host.runUntil(() -> find(latestDialog(), "确认支付是否已完成？") != null, 3000));
        dialogClick("重新支付");
        assertTrue(host.runUntil(() -> top() instanceof WebPayActivity, 3000));
        host.back();
        assertTrue(host.runUntil(() -> find(latestDialog(), "确认支付是否已完成？") != null, 3000));
        dialogClick("支付已完成");
        // The test asks only for at least two lookups after 支付已完成.
        assertTrue(host.runUntil(() -> lookups(id) >= 2, 5000));
        assertEquals(0, AppServer.order(id).get("status"));
        assertNull(UserConfig.userBean.getUserVip());
    }

    @Test
    public void buyPlanLoggedOutAsksToLogIn() throws Exception {
        // start with loggedIn false saves the consent but no user.
        start(new HashMap<>(), false);
        click(R.id.llMy);
        assertTrue(host.runUntil(() -> top() instanceof UserCenterActivity, 3000));
        click(R.id.tvVip);
        // Tapping VIP with no user shows this login prompt.
        assertNotNull(find(latestDialog(), "您未登录，请先进行登录"));
        dialogClick("去登录");
        // Either login screen is accepted here.
        assertTrue(host.runUntil(() -> top() instanceof QuickLoginActivity || top() instanceof UserLoginActivity, 3000));
    }

    @Test
    public void webPageRoutesItsLinksAndWalksBack() throws Exception {
        start(new HashMap<>(), false);
        click(R.id.llMy);
        assertTrue(host.runUntil(() -> top() instanceof UserCenterActivity, 3000));
        click(R.id.tvAbout);
        assertTrue(host.runUntil(() -> top() instanceof WebH5Activity, 3000));
        assertEquals("关于我们", header());
        WebView web = top().findViewById(R.id.webH5);
        String about = web.getUrl();
        // The about address is page/about with an appInfo query.
        assertTrue(about, about.startsWith(host.appServer.baseUrl() + "page/about?appInfo="));
        host.pageLoaded(web);

        // without WeChat or QQ on the phone: the code's toasts
        host.tapLink(web, "weixin://dl/business/?t=standin");
        assertEquals("未安装微信", ShadowToast.getTextOfLatestToast());
        host.tapLink(web, "mqqwpa://im/chat?chat_type=wpa&uin=10000");
        assertEquals("未安装QQ", ShadowToast.getTextOfLatestToast());
        // with them, each link goes to its app; market gets this app's package, tel the dialer
        host.install("com.tencent.mm");
        host.install("com.tencent.mobileqq");
        // outside is cleared so the four links below are counted alone.
        host.outside.clear();
        String[] links = {"weixin://dl/business/?t=standin", "mqqwpa://im/chat?chat_type=wpa&uin=10000", "market://details?id=package", "tel:10086"};
        for (String link : links) {
            host.tapLink(web, link);
        }
        // The market link is rewritten to this app's own package id; the other three leave exactly
        // as they were tapped.
        String[] sentTo = {links[0], links[1], "market://details?id=cn.com.jalranix.list", links[3]};
        assertEquals(4, host.outside.size());
        for (int i = 0; i < 4; i++) {
            assertEquals(Intent.ACTION_VIEW, host.outside.get(i).getAction());
            assertEquals(sentTo[i], host.outside.get(i).getDataString());
        }
        // None of those links changed the page shown.
        assertEquals(about, web.getUrl());

        // customer:// opens customer service, told the page it came from
        host.tapLink(web, "customer://open");
        assertTrue(host.runUntil(() -> top() instanceof CustomerOnlineActivity, 3000));
        // Customer service receives the page it came from as the sourceUrl extra.
        assertEquals(about, top().getIntent().getStringExtra("sourceUrl"));
        host.back();
        assertTrue(host.runUntil(() -> top() instanceof WebH5Activity, 3000));

        // a web link loads in place; WeChat customer service steps the page back; back walks the history
        String help = host.appServer.baseUrl() + "page/help";
        // An http link loads in the same WebView.
        host.tapLink(web, help);
        assertEquals(help, web.getUrl());
        host.tapLink(web, "weixin://biz/ww/kefu/standin");
        assertEquals("weixin://biz/ww/kefu/standin", host.outside.get(host.outside.size() - 1).getDataString());
        // After handing the kefu link out, the page steps back from help to about.
        assertEquals(about, web.getUrl());
        host.tapLink(web, help);
        // The header's back button walks the WebView history first.
        click(R.id.rlAppBack);
        assertEquals(about, web.getUrl());
        host.tapLink(web, help);
        // System back does the same, and the activity stays open while the history has a step.
        host.back();
        assertEquals(about, web.getUrl());
        assertTrue(top() instanceof WebH5Activity);
        // With no history left, back closes the page and returns to the user center.
        host.back();
        assertTrue(host.runUntil(() -> top() instanceof UserCenterActivity, 3000));
    }

    @Test
    public void customerServicePicksItsPageTakesFilesAndDownloadsDocuments() throws Exception {
        start(new HashMap<>(), true);
        click(R.id.llMy);
        assertTrue(host.runUntil(() -> top() instanceof UserCenterActivity, 3000));
        // no staff on line: the WeChat-Work customer page
        click(R.id.tvCustomer);
        assertTrue(host.runUntil(() -> top() instanceof CustomerOnlineActivity && webCustomer().getUrl() != null, 3000));
        // Without online staff, the address is customer-wx.html with curl set to the encoded
        // page/wxcustomer address.
        assertEquals("http://m.comm.vendor.example/m/customer-wx.html?curl="
                + EncodingUtils.encodeURIComponent(host.appServer.baseUrl() + "page/wxcustomer"), webCustomer().getUrl());
        host.back();
        // staff on line: the customer page, its title in the header
        AppServer.setStaffOnline(true);
        click(R.id.tvCustomer);
        assertTrue(host.runUntil(() -> top() instanceof CustomerOnlineActivity && webCustomer().getUrl() != null, 3000));
        WebView web = webCustomer();
        assertTrue(web.getUrl(), web.getUrl().startsWith(host.appServer.baseUrl() + "page/customer?name=QQ"));
        host.pageLoaded(web);
        // The header shows the loaded page's title, which here reads page/customer.
        assertEquals("page/customer", header());

        // a picture: the code's choices, closed without one answers nothing
        List<Object> answers = new ArrayList<>();
        chooseFile(web, "image/*", answers);
        View sheet = latestDialog();
        assertEquals("拍照", ((TextView) sheet.findViewById(R.id.tvTakePhoto)).getText().toString());
        assertEquals("从相册选择", ((TextView) sheet.findViewById(R.id.tvSelectPhoto)).getText().toString());
        // Cancelling the sheet answers the callback once, with null.
        sheet.findViewById(R.id.tvCancel).performClick();
        host.run(200);
        assertEquals(1, answers.size());
        assertNull(answers.get(0));

        chooseFile(web, "video/*", answers);
        assertEquals("录像", ((TextView) latestDialog().findViewById(R.id.tvTakePhoto)).getText().toString());
        latestDialog().findViewById(R.id.tvCancel).performClick();
        host.run(200);
        assertEquals(2, answers.size());
        answers.clear();

        // a document: the permission note, the system's question, then the picker; its file is the answer
        chooseFile(web, "*/*", answers);
        // tvYes accepts the permission note, and the system permission request follows it.
        latestDialog().findViewById(R.id.tvYes).performClick();
        host.run(200);
        host.answerPermissions(true);
        // The picker is the last intent sent out.
        Intent pick = host.outside.get(host.outside.size() - 1);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        Uri file = Uri.parse("content://com.android.providers.downloads.documents/document/7");
        // answer delivers the picker's result back to the app.
        host.answer(pick, Activity.RESULT_OK, new Intent().setData(file));
        assertEquals(1, answers.size());
        // The answer is a Uri array whose first element is the chosen file.
        assertEquals(file, ((Uri[]) answers.get(0))[0]);
        // again: straight to the picker; given up, nothing
        chooseFile(web, "*/*", answers);
        // The second time no note is shown, so the last intent is already the picker; cancelling
        // answers null.
        host.answer(host.outside.get(host.outside.size() - 1), Activity.RESULT_CANCELED, null);
        assertEquals(2, answers.size());
        assertNull(answers.get(1));

        // a document link: after the confirmation it is downloaded
        host.tapLink(web, host.appServer.baseUrl() + "page/files/report.pdf?download=report.pdf");
        assertNotNull(find(latestDialog(), "确定是否要下载当前文档？"));
        dialogClick("确定");
        // The document is expected under the app's document download folder as report.pdf.
        File doc = new File(FileUtils.getDocDownBasePath(host.app) + "report.pdf");
        assertTrue(host.runUntil(() -> "下载完成".equals(ShadowToast.getTextOfLatestToast()), 8000));
        assertTrue(doc.length() > 0);
    }

    // ---- helpers ----

    private WebView webCustomer() {
        return top().findViewById(R.id.webCustomer);
    }

    /** The page's file input asks for a file of this type: the WebView asks its chrome client. */
    private void chooseFile(WebView web, String type, List<Object> answers) throws Exception {
        // The params ask for one accept type in single-file mode without capture; createIntent
        // builds the GET_CONTENT intent a chooser may start.
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{type}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType(type); }
        };
        // answers::add serves as the ValueCallback, so each answer the app gives becomes one
        // entry.
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, answers::add, params);
        host.run(200);
    }

    private static int lookups(long orderId) {
        // The server keeps the lookup count as an Integer under lookups.
        return (Integer) AppServer.order(orderId).get("lookups");
    }

    private static View latestDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The result is null when no dialog was shown or the last one was dismissed; callers use
        // it in runUntil conditions to wait for a dialog.
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : null;
    }

    /** Consent given, a user the server knows saved, the app started; then 我的 → 会员. */
    private void openVipPage(Map<String, String> config) throws Exception {
        start(config, true);
        click(R.id.llMy);
        assertTrue(host.runUntil(() -> top() instanceof UserCenterActivity, 3000));
        click(R.id.tvVip);
        assertTrue(host.runUntil(() -> top() instanceof VipRechargeActivity, 3000));
    }

    private void start(Map<String, String> config, boolean loggedIn) throws Exception {
        // Recorded scripts are cleared first, so sent never sees an earlier test's page.
        PageWebView.scripts.clear();
        host = AppHost.start(config);
        SharedUtils.setPrivacy(host.app, true);
        if (loggedIn) {
            // The saved user is the one the server knows as vip-test.
            SharedUtils.setUserInfo(host.app, AppServer.signedInUser("vip-test", 0));
        }
        host.launch();
        // The assertion message prints the top activity when Home never appears.
        assertTrue(String.valueOf(top()), host.runUntil(() -> top() instanceof HomeActivity, 8000));
    }

    private Activity top() {
        return host.top();
    }

    private String header() {
        return ((TextView) top().findViewById(R.id.tvAppTitle)).getText().toString();
    }

    private void click(int id) throws Exception {
        top().findViewById(id).performClick();
        // run(200) lets the work the click posted run before the next step.
        host.run(200);
    }

    private boolean sent(String part) {
        // sent is true when any recorded script contains the given text.
        for (String script : PageWebView.scripts) {
            if (script.contains(part)) {
                return true;
            }
        }
        return false;
    }

    /** The page calls window.VIP.executeCallback(actionKey, value); the WebView runs it on its bridge thread. */
    private void page(Object bridge, String actionKey, String value) throws Exception {
        // executeCallback is looked up on the object's runtime class, as a page script would call
        // it by name.
        Method m = bridge.getClass().getMethod("executeCallback", String.class, String.class);
        Throwable[] failed = new Throwable[1];
        // The call runs on its own thread named JavaBridge, off the main thread, and any exception
        // is stored for the test thread.
        Thread t = new Thread(() -> {
            try {
                m.invoke(bridge, actionKey, value);
            } catch (Throwable e) {
                failed[0] = e;
            }
        }, "JavaBridge");
        t.start();
        // join waits for the call to end; a stored failure is then rethrown as an AssertionError,
        // so the test fails.
        t.join();
        if (failed[0] != null) {
            throw new AssertionError(failed[0]);
        }
        // Running the host lets the work the callback posted take effect.
        host.run(200);
    }

    /** Taps the button with this text in the dialog shown last. */
    private void dialogClick(String text) throws Exception {
        View button = find(latestDialog(), text);
        assertNotNull(text, button);
        button.performClick();
        host.run(200);
    }

    private static View find(View view, String text) {
        // contentEquals compares the view's CharSequence directly, so styled text matches as well.
        return AppHost.find(view, v -> v instanceof TextView && text.contentEquals(((TextView) v).getText()));
    }
}
