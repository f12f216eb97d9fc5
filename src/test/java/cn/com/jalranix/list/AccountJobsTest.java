/*
 * Drives the account flows through real screens in Robolectric. AppHost starts the app, runs the
 * looper and records intents sent outside the app; AppServer holds the server-side users. Each
 * test opens the user centre from Home and taps through quick login, WeChat and QQ login, phone
 * binding, the centre's entries, feedback, logout and account deletion. It then checks the screen
 * reached, the toasts, UserConfig.userBean, the user saved in SharedUtils and the server's state.
 * The helpers wait with time limits instead of sleeping, and find views by id or by the exact text
 * shown.
 */
package cn.com.jalranix.list;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.tauth.IUiListener;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Scanner;

import cn.com.jalranix.lib.bean.UserBean;
import cn.com.jalranix.lib.config.UserConfig;
import cn.com.jalranix.lib.utils.SharedUtils;
import cn.com.jalranix.list.activity.CustomerOnlineActivity;
import cn.com.jalranix.list.activity.HomeActivity;
import cn.com.jalranix.list.activity.QuickLoginActivity;
import cn.com.jalranix.list.activity.SettingActivity;
import cn.com.jalranix.list.activity.UserBindingActivity;
import cn.com.jalranix.list.activity.UserCenterActivity;
import cn.com.jalranix.list.activity.UserFeedbackActivity;
import cn.com.jalranix.list.activity.UserLoginActivity;
import cn.com.jalranix.list.activity.UserManagerActivity;
import cn.com.jalranix.list.activity.VipRechargeActivity;
import cn.com.jalranix.list.activity.WebH5Activity;
import cn.com.jalranix.list.dao.DaoManager;
import standin.AppHost;
import standin.appserver.AppServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The account jobs through the screens as the app opens them (Home → 我的), against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    /**
     * A new host for each test, stopped in tearDown, so no screen or user carries over.
     */
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = AppHost.start();
        // Privacy is marked as agreed before launch, so the app opens straight to Home.
        SharedUtils.setPrivacy(host.app, true);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void quickLoginRenewsTheLastUsersSession() throws Exception {
        // isQuit true: the user is saved but logged out, so the centre shows the login prompt
        // while quick login still offers that user.
        UserBean before = savedUser("qq-alice", true);
        openCentre();
        assertTrue(host.visibleText().contains("登录 / 注册"));
        tap(R.id.rlUserInfo);
        until(QuickLoginActivity.class);
        assertTrue(host.visibleText().contains(before.getNickname()));
        tap(R.id.rlLoginQuick);
        toast("请先同意协议后登录");
        // Without ticking the agreement, quick login only shows the toast and signs no one in.
        assertNull(UserConfig.userBean);

        tap(R.id.llAgreeCheck);
        tap(R.id.rlLoginQuick);
        until(UserCenterActivity.class);
        assertEquals("qq-alice", UserConfig.userBean.getUnionid());
        UserBean saved = saved();
        assertFalse(saved.isQuit());
        assertEquals(UserConfig.userBean.getToken(), saved.getToken());
        // Quick login gets a new token and saves it, with isQuit cleared.
        assertNotEquals(before.getToken(), saved.getToken());
        assertNotNull(DaoManager.getInstance(host.app).findUnionid("qq-alice"));
        // "未绑定" under the nickname shows that the user has no phone bound.
        assertTrue(host.visibleText().contains(before.getNickname() + "\n未绑定"));
    }

    @Test
    public void bannedUserIsSentToCustomerService() throws Exception {
        savedUser("qq-bob", true);
        // The server now refuses this user, so the login must fail with the dialog below.
        AppServer.banUser("qq-bob");
        openCentre();
        tap(R.id.rlUserInfo);
        until(QuickLoginActivity.class);
        tap(R.id.llAgreeCheck);
        tap(R.id.rlLoginQuick);
        assertTrue(host.runUntil(() -> find("账户已被禁止使用，如有疑问请联系在线客服") != null, 5000));
        assertNull(UserConfig.userBean);
        // The refused login also clears the saved user, so quick login will not offer this user
        // again.
        assertEquals("", SharedUtils.getUserInfo(host.app));
        tap("联系客服");
        until(CustomerOnlineActivity.class);
    }

    @Test
    public void weChatLoginAnswersThroughWXEntryActivity() throws Exception {
        openCentre();
        tap(R.id.rlUserInfo);
        until(UserLoginActivity.class); // no saved user: quick login hands over
        tap(R.id.rlLoginWx);
        // The agreement check comes first; only once it is ticked is the WeChat install check
        // reached.
        toast("请先同意协议后登录");
        tap(R.id.llAgreeCheck);
        tap(R.id.rlLoginWx);
        toast("未安装微信");

        installWeChat();
        tap(R.id.rlLoginWx);
        // The last intent the app sent out is the auth request to the WeChat package; its extras
        // rebuild the SendAuth.Req.
        Intent sent = host.outside.get(host.outside.size() - 1);
        assertEquals("com.tencent.mm", sent.getComponent().getPackageName());
        SendAuth.Req req = new SendAuth.Req(sent.getExtras());
        assertEquals("snsapi_userinfo", req.scope);
        // -4 (denied) and -2 (cancelled) each give their own toast. The state from the request is
        // echoed back.
        weChatAnswers(-4, null, req.state);
        toast("授权被拒绝");
        tap(R.id.rlLoginWx);
        weChatAnswers(-2, null, req.state);
        toast("授权取消");
        // After a cancel, the "登录中..." dialog closes and the login screen stays, with no one
        // signed in.
        assertTrue(host.runUntil(() -> find("登录中...") == null, 2000));
        assertTrue(host.top() instanceof UserLoginActivity);
        assertNull(UserConfig.userBean);

        tap(R.id.rlLoginWx);
        weChatAnswers(0, "code-1", req.state);
        until(UserBindingActivity.class); // the new user has no phone
        // The server in this test derives the unionid from the code, "code-1" becoming
        // "wx_code-1".
        assertEquals("wx_code-1", UserConfig.userBean.getUnionid());
        assertEquals("wx_code-1", saved().getUnionid());
        assertNotNull(DaoManager.getInstance(host.app).findUnionid("wx_code-1"));
        tap("跳过");
        until(UserCenterActivity.class);
        assertTrue(host.visibleText().contains(UserConfig.userBean.getNickname() + "\n未绑定"));
    }

    @Test
    public void qqLoginAsksTheQQHostForTheUnionid() throws Exception {
        openCentre();
        tap(R.id.rlUserInfo);
        until(UserLoginActivity.class);
        tap(R.id.llAgreeCheck);
        tap(R.id.rlLoginQQ);
        toast("未安装QQ"); // the QQ stand-in: QQ is not on this phone
        // With QQ not installed, nothing is sent out of the app.
        assertTrue(host.outside.isEmpty());

        // Where QQ is installed, its SDK hands QQ's login answer to the screen's listener.
        ((IUiListener) host.top()).onComplete(new JSONObject().put("ret", 0).put("openid", "OPEN5678")
                .put("access_token", "at-1").put("expires_in", "7776000"));
        until(UserBindingActivity.class);
        assertEquals("UID_OPEN5678", UserConfig.userBean.getUnionid());
        assertEquals("QQ用户5678", UserConfig.userBean.getNickname());
        // The unionid is also cached under the openid.
        assertEquals("UID_OPEN5678", SharedUtils.getQQInfo(host.app, "OPEN5678"));
        assertEquals("UID_OPEN5678", saved().getUnionid());
    }

    @Test
    public void bindAndChangePhone() throws Exception {
        // isQuit false: the saved user is signed in on launch, so the gated entries open directly.
        savedUser("qq-carol", false);
        openCentre();
        tap(R.id.tvAcount);
        until(UserManagerActivity.class);
        tap(R.id.rlUserMobile);
        until(UserBindingActivity.class);
        assertTrue(host.visibleText().contains("绑定手机"));
        input("12345");
        // Too short to be a phone number, so the screen stays on binding.
        toast("手机号格式错误");
        input("13812345678");
        until(UserManagerActivity.class);
        toast("绑定成功");
        assertTrue(host.visibleText().contains("13812345678"));
        assertEquals("13812345678", saved().getUserBinding().getMobile());

        tap(R.id.rlUserMobile);
        until(UserBindingActivity.class);
        // With a phone already bound, the same screen shows "修改手机" and the current number.
        assertTrue(host.visibleText().contains("修改手机\n13812345678"));
        input("13912345678");
        until(UserManagerActivity.class);
        assertTrue(host.visibleText().contains("13912345678"));
        // The change is checked on the server as well as on the screen.
        assertTrue(AppServer.user("qq-carol").contains("\"mobile\":\"13912345678\""));
        host.back();
        until(UserCenterActivity.class);
        // The centre masks the middle four digits.
        assertTrue(host.visibleText().contains("139****5678"));
    }

    @Test
    public void userCentreGatesAndOpensEachEntry() throws Exception {
        UserBean user = savedUser("qq-dave", true);
        SharedUtils.setUnreadMsgNum(host.app, 120);
        openCentre();
        assertTrue(host.visibleText().contains("登录 / 注册"));
        // A count of 120 is capped at "99+".
        assertEquals("99+", ((TextView) host.top().findViewById(R.id.tvMsgNum)).getText().toString());
        // Each of these entries, tapped while logged out, shows the login dialog, and "取消" stays
        // on the centre.
        for (int gated : new int[]{R.id.tvAcount, R.id.tvVip, R.id.tvFeedback}) {
            tap(gated);
            assertNotNull(find("您未登录，请先进行登录"));
            tap("取消");
            assertTrue(host.top() instanceof UserCenterActivity);
        }
        tap(R.id.ivJoinVip);
        // "去登录" in that dialog leads to quick login, because a saved user exists.
        tap("去登录");
        until(QuickLoginActivity.class);
        tap(R.id.llAgreeCheck);
        tap(R.id.rlLoginQuick);
        until(UserCenterActivity.class);
        assertTrue(host.visibleText().contains(user.getNickname() + "\n未绑定"));

        // Pairs of an entry id and the screen it must open, tried one after another with a return
        // to the centre between them.
        Object[][] entries = {{R.id.rlUserInfo, UserManagerActivity.class}, {R.id.tvAcount, UserManagerActivity.class},
                {R.id.tvVip, VipRechargeActivity.class}, {R.id.ivJoinVip, VipRechargeActivity.class},
                {R.id.tvCustomer, CustomerOnlineActivity.class}, {R.id.tvFeedback, UserFeedbackActivity.class},
                {R.id.tvAbout, WebH5Activity.class}, {R.id.tvSetting, SettingActivity.class}};
        for (Object[] e : entries) {
            tap((Integer) e[0]);
            until((Class<?>) e[1]);
            if (e[1] == WebH5Activity.class) {
                // The about page is a web page on the app server, with the app info as a query
                // parameter.
                assertTrue(host.top().getIntent().getStringExtra("url").startsWith(host.appServer.baseUrl() + "page/about?appInfo="));
            }
            host.back();
            until(UserCenterActivity.class);
        }
    }

    @Test
    public void accountShowsTheUserAndOpensBinding() throws Exception {
        UserBean user = savedUser("qq-erin", false);
        openCentre();
        tap(R.id.rlUserInfo);
        until(UserManagerActivity.class);
        // When a user is signed in, rlUserInfo opens account management, not login.
        assertTrue(host.visibleText().contains(user.getNickname() + "\n手机号\n未绑定"));
        tap(R.id.rlUserMobile);
        until(UserBindingActivity.class);
        // Binding opened from account management offers no "跳过", unlike the binding step after a
        // first login.
        assertNull(find("跳过"));
        host.back();
        until(UserManagerActivity.class);
    }

    @Test
    public void feedbackIsSentAndTheScreenCloses() throws Exception {
        savedUser("qq-fay", false);
        openCentre();
        tap(R.id.tvFeedback);
        until(UserFeedbackActivity.class);
        tap(R.id.btnSubmit);
        // Validation order: contact first, then content; each empty field stops the submit with
        // its own toast.
        toast("请输入微信|QQ");
        ((EditText) host.top().findViewById(R.id.etContact)).setText("wx-fay");
        tap(R.id.btnSubmit);
        toast("请输入反馈内容");
        ((EditText) host.top().findViewById(R.id.etContent)).setText("同步太慢");
        tap(R.id.btnSubmit);
        until(UserCenterActivity.class);
        toast("提交成功");
    }

    @Test
    public void settingsOpenPagesLogOutAndDeleteTheAccount() throws Exception {
        savedUser("qq-gus", false);
        openCentre();
        tap(R.id.tvSetting);
        until(SettingActivity.class);
        for (Object[] page : new Object[][]{{R.id.tvPrivacy, "隐私政策", "privacy.html"}, {R.id.tvUserAgree, "服务协议", "protocol.html"}}) {
            tap((Integer) page[0]);
            until(WebH5Activity.class);
            assertTrue(host.visibleText().contains((String) page[1]));
            assertTrue(host.top().getIntent().getStringExtra("url").contains((String) page[2]));
            host.back();
            until(SettingActivity.class);
        }

        // Kept so the test can show below that the server no longer accepts this token after
        // logout.
        String token = UserConfig.userBean.getToken();
        tap(R.id.tvUserQuit);
        tap("确定");
        toast("退出成功");
        assertNull(UserConfig.userBean);
        assertTrue(saved().isQuit());
        // 80003 is the stateCode the server returns once the token has been logged out.
        assertEquals(80003, stateCode("v1/note/auth/lists", token));
        // After logout, settings hides the logout and delete buttons.
        assertFalse(host.top().findViewById(R.id.tvUserQuit).isShown());
        assertFalse(host.top().findViewById(R.id.tvDestory).isShown());
        host.back();
        until(UserCenterActivity.class);
        assertTrue(host.visibleText().contains("登录 / 注册"));

        tap(R.id.rlUserInfo);
        until(QuickLoginActivity.class);
        tap(R.id.llAgreeCheck);
        tap(R.id.rlLoginQuick);
        until(UserCenterActivity.class);
        tap(R.id.tvSetting);
        until(SettingActivity.class);
        tap(R.id.tvDestory);
        // Deleting the account clears the local user and the saved info and removes the user from
        // the server.
        tap("注销");
        until(UserCenterActivity.class);
        toast("注销成功");
        assertNull(UserConfig.userBean);
        assertEquals("", SharedUtils.getUserInfo(host.app));
        assertNull(AppServer.user("qq-gus"));
        assertTrue(host.visibleText().contains("登录 / 注册"));
    }

    /** A user signed in on the server and saved by an earlier run of the app; quit if they logged out then. */
    private UserBean savedUser(String unionid, boolean quit) {
        // The server signs the user in and returns the user JSON. isQuit is added, and the result
        // is saved as if an earlier run of the app had stored it.
        JsonObject json = JsonParser.parseString(AppServer.signedInUser(unionid, 0)).getAsJsonObject();
        json.addProperty("isQuit", quit);
        SharedUtils.setUserInfo(host.app, json.toString());
        return new Gson().fromJson(json, UserBean.class);
    }

    /**
     * The user as stored in SharedUtils; it is null when nothing is saved.
     */
    private UserBean saved() {
        return new Gson().fromJson(SharedUtils.getUserInfo(host.app), UserBean.class);
    }

    private void openCentre() throws Exception {
        host.launch();
        until(HomeActivity.class);
        tap(R.id.llMy);
        until(UserCenterActivity.class);
    }

    private void until(Class<?> screen) throws Exception {
        // Waits up to 10 s for the screen. The message names the screen actually on top, and the
        // extra 100 ms lets it finish starting.
        assertTrue(screen.getSimpleName() + " not reached; on " + host.top(), host.runUntil(() -> screen.isInstance(host.top()), 10000));
        host.run(100);
    }

    private void toast(String text) throws Exception {
        // ShadowToast records every toast shown, so the check passes even if a later toast
        // replaces this one.
        assertTrue("toast " + text, host.runUntil(() -> ShadowToast.showedToast(text), 5000));
    }

    private void tap(int id) throws Exception {
        host.top().findViewById(id).performClick();
        host.run(100);
    }

    /** Taps the shown text, in a dialog or on the screen. */
    private void tap(String text) throws Exception {
        View view = find(text);
        assertNotNull(text, view);
        // Climbs from the text view to the first clickable ancestor, such as a dialog button's
        // row.
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
        host.run(100);
    }

    private void input(String value) throws Exception {
        ((EditText) host.top().findViewById(R.id.etInput)).setText(value);
        tap(R.id.rlSubmit);
    }

    private View find(String text) {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // Newest dialog first, and only those still showing, then the top screen, so dialog text
        // wins over screen text.
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            View found = dialogs.get(i).isShowing() ? find(dialogs.get(i).getWindow().getDecorView(), text) : null;
            if (found != null) {
                return found;
            }
        }
        Activity top = host.top();
        return top == null ? null : find(top.getWindow().getDecorView(), text);
    }

    private static View find(View view, String text) {
        // Matches only shown TextViews whose whole text equals the given text.
        return AppHost.find(view, v -> v.isShown() && v instanceof TextView && text.equals(((TextView) v).getText().toString()));
    }

    /** WeChat, as the phone has it installed: the SDK checks its signing certificate. */
    private void installWeChat() throws Exception {
        // Reads the signature that the WeChat SDK expects and installs a package named
        // com.tencent.mm with it, so the SDK's installed-and-signed check passes.
        Field cert = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        cert.setAccessible(true);
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        weChat.signatures = new Signature[]{new Signature((String) cert.get(null))};
        shadowOf(host.app.getPackageManager()).installPackage(weChat);
    }

    /** WeChat's answer to the auth request: the SDK's channel starts the app's WXEntryActivity. */
    private void weChatAnswers(int errCode, String code, String state) throws Exception {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        resp.code = code;
        resp.state = state;
        // The SDK's response format: the Resp fields go in a bundle, together with the token key
        // the receiving side checks.
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = host.app.getPackageName();
        args.content = "weixin://sendresp?appid=YOUR_WX_APP_ID"; // only the checksum covers it
        args.bundle = bundle;
        // Sent from a context that reports the WeChat package name, so the SDK treats the message
        // as coming from WeChat and starts WXEntryActivity.
        MMessageActV2.send(new ContextWrapper(host.app) {
            @Override
            public String getPackageName() {
                return "com.tencent.mm";
            }
        }, args);
        // Lets the entry activity handle the answer and pass it to the login screen.
        host.run(300);
    }

    private int stateCode(String path, String token) throws Exception {
        // A direct call to the app server that bypasses the app, so it shows what the server makes
        // of the token.
        HttpURLConnection http = (HttpURLConnection) new URL(host.appServer.baseUrl() + path).openConnection();
        http.setRequestProperty("token", token);
        try (Scanner in = new Scanner(http.getInputStream(), "UTF-8")) {
            // The "\A" delimiter reads the whole body as one token; the result is the body's
            // stateCode field.
            return new JSONObject(in.useDelimiter("\\A").next()).getInt("stateCode");
        }
    }
}
