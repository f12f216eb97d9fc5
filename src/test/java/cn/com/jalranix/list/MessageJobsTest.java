package cn.com.jalranix.list;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.util.Base64;
import android.webkit.ConsoleMessage;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import cn.com.jalranix.lib.bean.UserBean;
import cn.com.jalranix.lib.utils.FileUtils;
import cn.com.jalranix.lib.utils.SharedUtils;
import cn.com.jalranix.list.activity.CustomerOnlineActivity;
import cn.com.jalranix.list.activity.HomeActivity;
import cn.com.jalranix.list.activity.NoteEditorActivity;
import cn.com.jalranix.list.activity.NoteMsgListsActivity;
import cn.com.jalranix.list.activity.UserCenterActivity;
import cn.com.jalranix.list.dao.DaoManager;
import cn.com.norsavio.editorlib.web.mark.callback.MarkJsCallbackReceiver;
import standin.AppHost;
import standin.appserver.AppServer;
import standin.storage.StorageStandIn;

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
@Config(shadows = MessageJobsTest.Page.class)
public class MessageJobsTest {
    private AppHost host;
    private String token;
    private NoteEditorActivity editor;
    private MarkJsCallbackReceiver mark;
    private String markdown;
    private int seen;

    /** Records every script the app runs in a WebView (Robolectric keeps only the last). */
    @Implements(WebView.class)
    public static class Page extends ShadowWebView {
        /**
         * Static because the app's WebViews each get their own shadow. Tests share the list, so
         * setUp clears it.
         */
        static final List<String> calls = new CopyOnWriteArrayList<>();

        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            super.evaluateJavascript(script, callback);
            calls.add(script);
        }
    }

    @Before
    public void setUp() throws Exception {
        host = AppHost.start();
        SharedUtils.setPrivacy(host.app, true);
        // Cleared here so the seen index, which starts at 0 in each new test instance, lines up
        // with it.
        Page.calls.clear();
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

    /**
     * Looks only at fields declared on the object's own class, not inherited ones.
     */
    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** The shown TextView under root whose text is text, or null. */
    private static TextView text(View root, String text) {
        return (TextView) AppHost.find(root, v -> v instanceof TextView && v.isShown() && text.contentEquals(((TextView) v).getText()));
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
        return (EditText) AppHost.find(root, v -> v instanceof EditText);
    }

    /** Opens the editor by tapping the view; the page loads and the editor is created. */
    private void openEditor(View tap, String text) throws Exception {
        // Scripts recorded before this tap are ignored, so an earlier editor's create call cannot
        // satisfy the wait.
        int from = Page.calls.size();
        tap.performClick();
        assertTrue(host.runUntil(() -> host.top() instanceof NoteEditorActivity, 8000));
        editor = (NoteEditorActivity) host.top();
        WebView web = editor.findViewById(R.id.webMark);
        // The page's callbacks reach the app through this interface, and page() answers through it
        // as mark.html would.
        mark = (MarkJsCallbackReceiver) shadowOf(web).getJavascriptInterface("MARK");
        markdown = text;
        // The test calls the client itself to finish the page load; the editor then issues
        // NoteMark.create, which the wait below looks for.
        shadowOf(web).getWebViewClient().onPageFinished(web, "file:///android_asset/mark.html");
        assertTrue(until(() -> Page.calls.subList(from, Page.calls.size()).stream().anyMatch(js -> js.contains("NoteMark.create(")), 5000));
        host.run(200);
    }

    /** The note's menu in the editor (更多 → 消息通知) opens its messages. */
    private void messages() throws Exception {
        editor.findViewById(R.id.rlTopMore).performClick();
        // until rather than runUntil, so the editor's page calls keep getting answers while the
        // menu opens.
        assertTrue(until(() -> popup() != null && popup().findViewById(R.id.rlNoteMsg) != null, 3000));
        popup().findViewById(R.id.rlNoteMsg).performClick();
        assertTrue(host.runUntil(() -> host.top() instanceof NoteMsgListsActivity, 3000));
    }

    /** Opens a new note from Home's button and writes it. */
    private void newNote(String text) throws Exception {
        openEditor(host.top().findViewById(R.id.fabCreate), text);
        mark.executeCallback("MARKDATA", markData());
        host.run(300);
    }

    private String markData() {
        JsonObject json = new JsonObject();
        json.addProperty("markdown", markdown);
        json.add("lineStyles", new JsonObject());
        json.addProperty("timeStamp", System.currentTimeMillis());
        return json.toString();
    }

    /** mark.html and the editor script: answers the NoteMark calls the editor made since the last look. */
    private void page() {
        // seen persists across calls, so each recorded script is answered exactly once and in
        // order.
        while (seen < Page.calls.size()) {
            String js = Page.calls.get(seen++);
            List<String> args = new ArrayList<>();
            // Picks out each single-quoted argument and any number right before ')'; for example,
            // uploadImageProgress('a.jpg',0) gives ["a.jpg", "0"].
            Matcher m = Pattern.compile("'([^']*)'|(\\d+)\\)").matcher(js);
            while (m.find()) {
                args.add(m.group(1) != null ? m.group(1) : m.group(2));
            }
            if (js.contains("NoteMark.loadScript(")) {
                mark.executeCallback("LOADJSED", "{\"tag\":\"" + args.get(0) + "\",\"loaded\":true}");
            } else if (js.contains("NoteMark.create(")) {
                mark.executeCallback("LOADED", "true");
            } else if (js.contains("NoteMark.getMarkdown(")) {
                mark.executeCallback("MARKDATA", markData());
            } else if (js.contains("NoteMark.getMarkTitle(")) {
                mark.executeCallback("TITLEDATA", markdown.split("\n")[0]);
            } else if (js.contains("NoteMark.uploadImageProgress(") && "0".equals(args.get(1))) {
                markdown += "\n![" + args.get(0) + "](images/progress/upload_progress_0.png)";
            } else if (js.contains("NoteMark.replaceImage(")) {
                // The first argument is the new source in Base64 and the second the image name.
                // The image with that name gets the new source, e.g.
                // ![a.jpg](images/progress/upload_progress_0.png) becomes ![a.jpg](<decoded src>).
                String src = new String(Base64.decode(args.get(0), Base64.NO_WRAP), StandardCharsets.UTF_8);
                markdown = markdown.replaceAll("!\\[" + Pattern.quote(args.get(1)) + "\\]\\([^)]*\\)", Matcher.quoteReplacement("![" + args.get(1) + "](" + src + ")"));
            }
        }
    }

    /** Runs time on, the page answering the editor, until done holds. */
    private boolean until(BooleanSupplier done, long millis) throws Exception {
        return host.runUntil(() -> {
            page();
            return done.getAsBoolean();
        }, millis);
    }

    /** Leaves the editor with BACK, which saves; returns the note's key once Home lists it. */
    private String leave() throws Exception {
        // BACK is sent to the editor's onKeyDown, whose handling saves the note before Home
        // returns.
        editor.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(until(() -> host.top() instanceof HomeActivity, 5000));
        String key = DaoManager.getInstance(host.app).findTodoNote(editor.getIntent().getLongExtra("noteId", 0)).getKey();
        RecyclerView notes = host.top().findViewById(R.id.recyclerNotes);
        // Home tags each row with its note key, so the saved note is found by key.
        assertTrue(host.runUntil(() -> notes.findViewWithTag(key) != null, 3000));
        host.run(300);
        return key;
    }

    private String writeNote(String text) throws Exception {
        newNote(text);
        return leave();
    }

    /** Takes a photo with the phone's camera app from the editor's image toolbar (the app may use the camera). */
    private void photo(String trailer) throws Exception {
        int asked = host.outside.size();
        editor.findViewById(R.id.rlAddImage).performClick();
        editor.findViewById(R.id.rlToolCamera).performClick();
        assertTrue(until(() -> camera(asked) != null, 3000));
        Intent camera = camera(asked);
        BufferedImage image = new BufferedImage(120, 90, BufferedImage.TYPE_INT_RGB);
        // Each pixel gets a different value from i * 7919, so the picture is not one flat colour;
        // the trailer after the JPEG data is what makes the two photos differ.
        for (int i = 0; i < 120 * 90; i++) {
            image.setRGB(i % 120, i / 120, i * 7919);
        }
        // Written to the EXTRA_OUTPUT uri as a camera app would, before answering RESULT_OK with
        // no data.
        try (OutputStream out = host.app.getContentResolver().openOutputStream(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            ImageIO.write(image, "jpg", out);
            out.write(trailer.getBytes(StandardCharsets.UTF_8));
        }
        host.answer(camera, Activity.RESULT_OK, null);
    }

    private Intent camera(int from) {
        for (Intent i : host.outside.subList(from, host.outside.size())) {
            if (MediaStore.ACTION_IMAGE_CAPTURE.equals(i.getAction())) {
                return i;
            }
        }
        return null;
    }

    /** The note's image list in storage: image name to its recorded states (s uploaded, m moderated, f fetched, d deleted). */
    private Map<String, JsonObject> imageList(String key) {
        Map<String, JsonObject> images = new LinkedHashMap<>();
        // The stored list is JSON objects separated by commas, so it is wrapped in [ ] to parse.
        // Later entries add states to an image of the same name: {"a":{"s":1}},{"a":{"m":1}} gives
        // a → {"s":1,"m":1}. Insertion order keeps the first photo first.
        byte[] list = host.storage.object("data", "todo.list/markimages/" + key + ".json");
        if (list != null) {
            for (JsonElement e : JsonParser.parseString("[" + new String(list, StandardCharsets.UTF_8) + "]").getAsJsonArray()) {
                for (Map.Entry<String, JsonElement> image : e.getAsJsonObject().entrySet()) {
                    images.computeIfAbsent(image.getKey(), k -> new JsonObject());
                    for (Map.Entry<String, JsonElement> state : image.getValue().getAsJsonObject().entrySet()) {
                        images.get(image.getKey()).add(state.getKey(), state.getValue());
                    }
                }
            }
        }
        return images;
    }

    /** Shares a note from the home list (more → 分享链接), setting the access password when asked. */
    private void share(String key) throws Exception {
        // Up to two rounds: the first may only ask for the access password and close after saving,
        // and the second then opens the share sheet.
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
        // Only rows attached to the list are read, which means the rows on screen.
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
        // 31 violations of one note are posted as the server's staff would post them; the list
        // shows the newest, 第31条, first.
        for (int i = 1; i <= 31; i++) {
            vios.append(i > 1 ? "," : "").append("{\"complaintId\":\"5\",\"noteId\":\"").append(noteId).append("\",\"label\":\"第").append(i).append("条\"}");
        }
        server("v1/note/auth/examine", "type=2&vios=" + URLEncoder.encode(vios + "]", "UTF-8"));
        home();

        // The note's menu in the editor opens its messages.
        RecyclerView notes = host.top().findViewById(R.id.recyclerNotes);
        assertTrue(host.runUntil(() -> notes.findViewWithTag("NMSGTEST") != null, 3000));
        openEditor(notes.findViewWithTag("NMSGTEST"), "");
        messages();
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
        // Only the tapped message becomes read; its neighbour stays unread.
        assertEquals("未读", rowTexts(list, R.id.tvMsgRead).get(1));
        popup().findViewById(R.id.tvOk).performClick();

        // 全读 asks first, then marks every message read.
        msgs.findViewById(R.id.tvAppRight).performClick();
        host.run(200);
        text(popup(), "已知晓").performClick();
        assertTrue(host.runUntil(() -> !rowTexts(list, R.id.tvMsgRead).contains("未读"), 3000));
        // Marking all read also brings the server's message count for the note to 0.
        assertEquals(0, server("v1/note/auth/details", "id=" + noteId).getAsJsonObject("data").get("msgNum").getAsInt());

        // A note not on the server has no messages.
        host.back();
        assertTrue(host.runUntil(() -> host.top() == editor, 3000));
        leave();
        newNote("");
        messages();
        // A new note that has no server record yet shows the empty view.
        assertEquals(View.VISIBLE, host.top().findViewById(R.id.emptyView).getVisibility());
    }

    @Test
    public void sharingChecksTheNoteTextOnce() throws Exception {
        signIn("UID_txt", 24 * 3600);
        home();
        String clean = writeNote("周一的会议记录：讨论下季度的计划");
        // 3000 characters: the first 1500 are checked, then a window of the rest (here its last 1500)
        String blocked = writeNote(new String(new char[3000 - 13]).replace('\0', '记') + StorageStandIn.BLOCK_MARK);
        long cleanId = DaoManager.getInstance(host.app).findTodoNote(clean).getNoteId();
        long blockedId = DaoManager.getInstance(host.app).findTodoNote(blocked).getNoteId();

        // The checked text passes: the server is told.
        share(clean);
        assertTrue(host.runUntil(() -> host.appServer.lastRequest("v1/note/auth/pass/text") != null, 5000));
        // The id sent is the note's server id, not its local row id.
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
        // The same map object means no new pass request was recorded, so the text was not checked
        // again.
        assertSame(passed, host.appServer.lastRequest("v1/note/auth/pass/text"));
    }

    @Test
    public void addedImagesAreCheckedAndABlockedOneIsReported() throws Exception {
        signIn("UID_img", 0);
        // The camera permission is granted before the app starts, so the toolbar opens the camera
        // app without asking.
        shadowOf(host.app).grantPermissions(Manifest.permission.CAMERA);
        home();
        newNote("带图片的笔记");
        String key = DaoManager.getInstance(host.app).findTodoNote(editor.getIntent().getLongExtra("noteId", 0)).getKey();
        photo("");
        // The first photo is fetched before the second is taken, which fixes the order of names in
        // the image list.
        assertTrue(until(() -> imageList(key).size() == 1 && imageList(key).values().iterator().next().has("f"), 8000));
        photo(StorageStandIn.BLOCK_MARK);
        assertTrue(until(() -> imageList(key).size() == 2, 8000));
        List<String> names = new ArrayList<>(imageList(key).keySet());
        String passed = names.get(0), blocked = names.get(1);

        // Each check's result is recorded in the note's image list in storage.
        assertTrue(until(() -> imageList(key).get(blocked).has("m"), 5000));
        // A passed image is recorded as uploaded, moderated with 1, and fetched; a blocked one is
        // moderated with 0.
        assertEquals("{\"s\":1,\"m\":1,\"f\":1}", imageList(key).get(passed).toString());
        assertEquals(0, imageList(key).get(blocked).get("m").getAsInt());
        // The blocked picture is set aside: the page shows it from the violation folder (the violation
        // picture), and it is taken out of storage.
        assertTrue(new File(FileUtils.getNonPicBasePath(host.app) + blocked).exists());
        assertTrue(markdown.contains("](" + FileUtils.getNonPicBasePath(host.app) + blocked + ")"));
        assertTrue(until(() -> host.storage.object("img", "todo.list/" + key + "/" + blocked) == null, 3000));

        // Back on Home, the blocked picture is reported with its blurred copy.
        leave();
        long noteId = DaoManager.getInstance(host.app).findTodoNote(key).getNoteId();
        assertTrue(host.runUntil(() -> host.appServer.lastRequest("v1/note/auth/examine") != null, 5000));
        Map<String, String> examine = host.appServer.lastRequest("v1/note/auth/examine");
        // Image reports use type 1 and complaintId 2, and text reports use type 2 and 5. The vios
        // are compared as JSON, so key order does not matter.
        assertEquals("1", examine.get("type"));
        assertEquals(JsonParser.parseString("[{\"imgKey\":\"" + blocked + "\",\"complaintId\":\"2\",\"noteId\":\"" + noteId + "\"}]"), JsonParser.parseString(examine.get("vios")));
        assertNotNull(host.storage.object("base64", "todo.list/" + key + "/" + blocked + ".BASE64"));
        assertEquals(1, server("v1/note/auth/details", "id=" + noteId).getAsJsonObject("data").get("msgNum").getAsInt());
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
        // The console line carries the unread total, 3, which becomes the saved count and the
        // badge text.
        shadowOf(page).getWebChromeClient().onConsoleMessage(new ConsoleMessage(log, "", 1, ConsoleMessage.MessageLevel.LOG));
        assertTrue(host.runUntil(() -> popup() != null && text(popup(), "您好，您的问题已处理") != null, 3000));
        assertEquals(3, SharedUtils.getUnreadMsgNum(host.app));
        TextView badge = center.findViewById(R.id.tvMsgNum);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("3", badge.getText().toString());

        // A tap on the banner opens customer service, which clears the count.
        popup().findViewById(R.id.cardCustomer).performClick();
        assertTrue(host.runUntil(() -> host.top() instanceof CustomerOnlineActivity, 3000));
        // Opening customer service closes the banner and zeroes the saved count.
        assertNull(popup());
        assertEquals(0, SharedUtils.getUnreadMsgNum(host.app));
        host.back();
        assertTrue(host.runUntil(() -> host.top() == center, 3000));
        // The user centre reads the count again on return, so the badge hides.
        assertEquals(View.GONE, badge.getVisibility());
    }
}

