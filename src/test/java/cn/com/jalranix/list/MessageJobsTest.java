package cn.com.jalranix.list;

import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import cn.com.jalranix.lib.bean.UserBean;
import cn.com.jalranix.lib.utils.SharedUtils;
import cn.com.jalranix.list.activity.CustomerOnlineActivity;
import cn.com.jalranix.list.activity.HomeActivity;
import cn.com.jalranix.list.activity.NoteEditorActivity;
import cn.com.jalranix.list.activity.NoteMsgListsActivity;
import cn.com.jalranix.list.activity.UserCenterActivity;
import cn.com.jalranix.list.dao.DaoManager;
import cn.com.jalranix.list.utils.UrlUtils;
import cn.com.norsavio.editorlib.web.mark.callback.MarkJsCallbackReceiver;
import standin.AppHost;
import standin.appserver.AppServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A note's messages, the unread customer-service banner, and the text and image checks, through the
 * app against the stand-ins (the tests play only the web pages' part).
 */
@RunWith(RobolectricTestRunner.class)
public class MessageJobsTest {
    private AppHost host;
    private String token;

    @Before
    public void setUp() throws Exception {
        host = AppHost.start();
        SharedUtils.setPrivacy(host.app, true);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** A user who signed in on this device before (the saved user the start renews). */
    private void signIn(String unionid, long vipSeconds) {
        UserBean user = new Gson().fromJson(AppServer.signedInUser(unionid, vipSeconds), UserBean.class);
        token = user.getToken();
        SharedUtils.setUserInfo(host.app, new Gson().toJson(user));
    }

    /** A call to the app server as another device or the server's own staff would make it. */
    private JsonObject server(String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(host.appServer.baseUrl() + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("token", token);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    private HomeActivity home() throws Exception {
        host.launch();
        assertTrue(host.runUntil(() -> host.top() instanceof HomeActivity, 5000));
        host.run(1000);
        return (HomeActivity) host.top();
    }

    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** The shown TextView under root whose text is text, or null. */
    private static TextView text(View root, String text) {
        if (root instanceof TextView && root.isShown() && text.contentEquals(((TextView) root).getText())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = text(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The content of the popup shown last, or null when none is showing. */
    private static View popup() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : null;
    }

    /** Taps the view showing the text in the open popup (else on the screen), as a finger would. */
    private void tap(String text) throws Exception {
        assertTrue(text, host.runUntil(() -> (popup() != null ? text(popup(), text) : text(host.top().getWindow().getDecorView(), text)) != null, 3000));
        View v = popup() != null ? text(popup(), text) : text(host.top().getWindow().getDecorView(), text);
        while (!v.hasOnClickListeners()) {
            v = (View) v.getParent();
        }
        v.performClick();
        host.run(100);
    }

    private static EditText input(View root) {
        if (root instanceof EditText) {
            return (EditText) root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            EditText found = input(((ViewGroup) root).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Writes a new note in the editor, playing the page's part, and leaves it; returns its key. */
    private String writeNote(String markdown) throws Exception {
        host.top().findViewById(R.id.fabCreate).performClick();
        assertTrue(host.runUntil(() -> host.top() instanceof NoteEditorActivity, 8000));
        NoteEditorActivity editor = (NoteEditorActivity) host.top();
        WebView page = editor.findViewById(R.id.webMark);
        shadowOf(page).getWebViewClient().onPageFinished(page, "file:///android_asset/mark.html");
        host.run(200);
        MarkJsCallbackReceiver mark = (MarkJsCallbackReceiver) shadowOf(page).getJavascriptInterface("MARK");
        mark.executeCallback("LOADJSED", "{\"tag\":\"" + UrlUtils.getNoteMarkPath(editor) + "\",\"loaded\":true}");
        assertTrue(host.runUntil(() -> shadowOf(page).getLastEvaluatedJavascript().contains("NoteMark.create("), 3000));
        mark.executeCallback("LOADED", "true");
        JsonObject json = new JsonObject();
        json.addProperty("markdown", markdown);
        json.add("lineStyles", new JsonObject());
        json.addProperty("timeStamp", System.currentTimeMillis());
        String data = json.toString();
        mark.executeCallback("MARKDATA", data);
        host.run(300);
        editor.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The page answers each call the editor makes (a new call is a new string).
        String answered = shadowOf(page).getLastEvaluatedJavascript();
        for (int i = 0; i < 50 && host.top() == editor; i++) {
            host.run(100);
            String js = shadowOf(page).getLastEvaluatedJavascript();
            if (js != answered && js.contains("getMarkdown")) {
                mark.executeCallback("MARKDATA", data);
            } else if (js != answered && js.contains("getMarkTitle")) {
                mark.executeCallback("TITLEDATA", markdown);
            }
            answered = js;
        }
        String key = DaoManager.getInstance(host.app).findTodoNote(editor.getIntent().getLongExtra("noteId", 0)).getKey();
        RecyclerView notes = host.top().findViewById(R.id.recyclerNotes);
        assertTrue(host.runUntil(() -> notes.findViewWithTag(key) != null, 3000));
        host.run(300);
        return key;
    }

    /** Shares a note from the home list (more → 分享链接), setting the access password when asked. */
    private void share(String key) throws Exception {
        for (int i = 0; i < 2 && !(popup() != null && text(popup(), "朋友圈") != null); i++) {
            RecyclerView notes = host.top().findViewById(R.id.recyclerNotes);
            notes.findViewWithTag(key).findViewById(R.id.llMore).performClick();
            host.run(100);
            tap("分享链接");
            host.runUntil(() -> text(popup(), "朋友圈") != null || text(popup(), "设置浏览密码") != null, 3000);
            if (text(popup(), "设置浏览密码") != null) {
                input(popup()).setText("secret1");
                tap("保存");
                host.run(500);
            }
        }
        assertNotNull(text(popup(), "朋友圈"));
        ShadowDialog.getLatestDialog().dismiss();
    }

    private static List<String> rowTexts(RecyclerView list, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(id);
            if (t != null) {
                texts.add(t.getText().toString());
            }
        }
        return texts;
    }

    @Test
    public void noteMessagesPageReadAndReadAll() throws Exception {
        signIn("UID_msg", 0);
        long noteId = server("v1/note/auth/create", "key=NMSGTEST").getAsJsonObject("data").get("id").getAsLong();
        StringBuilder vios = new StringBuilder("[");
        for (int i = 1; i <= 31; i++) {
            vios.append(i > 1 ? "," : "").append("{\"complaintId\":\"5\",\"noteId\":\"").append(noteId).append("\",\"label\":\"第").append(i).append("条\"}");
        }
        server("v1/note/auth/examine", "type=2&vios=" + URLEncoder.encode(vios + "]", "UTF-8"));
        HomeActivity home = home();
        assertTrue(host.runUntil(() -> DaoManager.getInstance(host.app).findCloudTodoNote(noteId) != null, 3000));

        // The editor's menu (onNoteMsg) opens the list with the note's server id.
        home.startActivity(new Intent(home, NoteMsgListsActivity.class).putExtra("noteId", noteId));
        assertTrue(host.runUntil(() -> host.top() instanceof NoteMsgListsActivity, 3000));
        NoteMsgListsActivity msgs = (NoteMsgListsActivity) host.top();
        RecyclerView list = msgs.findViewById(R.id.recyclerMsgs);
        assertTrue(host.runUntil(() -> list.getAdapter().getItemCount() == 31, 3000));
        TextView first = list.getChildAt(0).findViewById(R.id.tvNoteMsg);
        assertEquals("笔记内容涉嫌违禁内容：第31条", first.getText().toString());

        // Scrolling to the end loads the next page; pulling down reloads the first one.
        list.smoothScrollToPosition(30);
        assertTrue(host.runUntil(() -> list.getAdapter().getItemCount() == 32, 5000));
        ((SwipeRefreshLayout.OnRefreshListener) msgs).onRefresh();
        assertTrue(host.runUntil(() -> list.getAdapter().getItemCount() == 31, 3000));
        host.run(300);

        // Tapping a message shows it and marks it read.
        list.scrollToPosition(0);
        host.run(200);
        list.getChildAt(0).findViewById(R.id.llNoteMsg).performClick();
        host.run(200);
        assertNotNull(text(popup(), "笔记内容涉嫌违禁内容：第31条，依据相关法律法规，请自行修改内容！"));
        assertTrue(host.runUntil(() -> "已读".equals(rowTexts(list, R.id.tvMsgRead).get(0)), 3000));
        assertEquals("未读", rowTexts(list, R.id.tvMsgRead).get(1));
        popup().findViewById(R.id.tvOk).performClick();

        // 全读 asks first, then marks every message read.
        msgs.findViewById(R.id.tvAppRight).performClick();
        host.run(200);
        text(popup(), "已知晓").performClick();
        assertTrue(host.runUntil(() -> !rowTexts(list, R.id.tvMsgRead).contains("未读"), 3000));
        assertEquals(0, server("v1/note/auth/details", "id=" + noteId).getAsJsonObject("data").get("msgNum").getAsInt());

        // A note not on the server has no messages.
        msgs.startActivity(new Intent(msgs, NoteMsgListsActivity.class).putExtra("noteId", 0L));
        assertTrue(host.runUntil(() -> host.top() != msgs, 3000));
        assertEquals(View.VISIBLE, host.top().findViewById(R.id.emptyView).getVisibility());
    }

    @Test
    public void sharingChecksTheNoteTextOnce() throws Exception {
        signIn("UID_txt", 24 * 3600);
        home();
        String clean = writeNote("周一的会议记录：讨论下季度的计划");
        String blocked = writeNote("这条笔记里有 standin-block 的内容");
        long cleanId = DaoManager.getInstance(host.app).findTodoNote(clean).getNoteId();
        long blockedId = DaoManager.getInstance(host.app).findTodoNote(blocked).getNoteId();

        // The checked text passes: the server is told.
        share(clean);
        assertTrue(host.runUntil(() -> host.appServer.lastRequest("v1/note/auth/pass/text") != null, 5000));
        assertEquals("" + cleanId, host.appServer.lastRequest("v1/note/auth/pass/text").get("id"));

        // The checked text is blocked: the note is reported, and the server leaves it a message.
        share(blocked);
        assertTrue(host.runUntil(() -> host.appServer.lastRequest("v1/note/auth/examine") != null, 5000));
        Map<String, String> examine = host.appServer.lastRequest("v1/note/auth/examine");
        assertEquals("2", examine.get("type"));
        assertEquals("[{\"complaintId\":\"5\",\"noteId\":\"" + blockedId + "\",\"label\":\"standin-block\"}]", examine.get("vios"));
        assertEquals(1, server("v1/note/auth/details", "id=" + blockedId).getAsJsonObject("data").get("msgNum").getAsInt());

        // A note whose text passed is not checked again.
        Map<String, String> passed = host.appServer.lastRequest("v1/note/auth/pass/text");
        share(clean);
        host.run(1000);
        assertSame(passed, host.appServer.lastRequest("v1/note/auth/pass/text"));
    }

    @Test
    public void unreadCustomerMessageBannerAndBadge() throws Exception {
        HomeActivity home = home();
        home.findViewById(R.id.llMy).performClick();
        assertTrue(host.runUntil(() -> host.top() instanceof UserCenterActivity, 3000));
        UserCenterActivity center = (UserCenterActivity) host.top();
        assertEquals(View.GONE, center.findViewById(R.id.tvMsgNum).getVisibility());

        // Home's hidden customer-service page logs the unread messages to its console.
        WebView page = (WebView) field(home, "wb");
        String log = "{\"unReadQiyukfMsg\":{\"type\":\"text\",\"message\":\"您好，您的问题已处理\",\"total\":3}}";
        shadowOf(page).getWebChromeClient().onConsoleMessage(new ConsoleMessage(log, "", 1, ConsoleMessage.MessageLevel.LOG));
        assertTrue(host.runUntil(() -> popup() != null && text(popup(), "您好，您的问题已处理") != null, 3000));
        assertEquals(3, SharedUtils.getUnreadMsgNum(host.app));
        TextView badge = center.findViewById(R.id.tvMsgNum);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("3", badge.getText().toString());

        // A tap on the banner opens customer service, which clears the count.
        popup().findViewById(R.id.cardCustomer).performClick();
        assertTrue(host.runUntil(() -> host.top() instanceof CustomerOnlineActivity, 3000));
        assertNull(popup());
        assertEquals(0, SharedUtils.getUnreadMsgNum(host.app));
        host.back();
        assertTrue(host.runUntil(() -> host.top() == center, 3000));
        assertEquals(View.GONE, badge.getVisibility());
    }
}

