package cn.com.jalranix.list;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.luck.picture.lib.basic.PictureSelectorSupporterActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import cn.com.jalranix.lib.utils.FileUtils;
import cn.com.jalranix.lib.utils.MD5Utils;
import cn.com.jalranix.lib.utils.SharedUtils;
import cn.com.jalranix.list.activity.HomeActivity;
import cn.com.jalranix.list.activity.NoteEditorActivity;
import cn.com.jalranix.list.activity.NoteExportActivity;
import cn.com.jalranix.list.activity.NoteHistoryActivity;
import cn.com.jalranix.list.activity.NoteMsgListsActivity;
import cn.com.jalranix.list.activity.VipRechargeActivity;
import cn.com.jalranix.list.dao.DaoManager;
import cn.com.jalranix.list.dao.TodoNote;
import cn.com.jalranix.list.utils.UrlUtils;
import cn.com.norsavio.editorlib.utils.DiskLruCacheUtils;
import cn.com.norsavio.editorlib.web.mark.callback.MarkJsCallbackReceiver;
import standin.AppHost;
import standin.appserver.AppServer;
import standin.storage.StorageStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The editor's jobs through NoteEditorActivity as Home opens it, against the stand-ins. No script
 * runs here: the test plays mark.html and the editor script, answering each NoteMark call the app
 * makes with the callbacks the page sends (MARK.executeCallback).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = EditorJobsTest.Js.class)
public class EditorJobsTest {
    /** Records every script the app runs in a WebView (Robolectric keeps only the last). */
    @Implements(WebView.class)
    public static class Js extends ShadowWebView {
        /**
         * page() reads this by index while the callbacks it sends can make the app add more
         * scripts. A copy-on-write list also tolerates adds from another thread.
         */
        static final List<String> calls = new CopyOnWriteArrayList<>();

        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            super.evaluateJavascript(script, callback);
            calls.add(script);
        }
    }

    /**
     * An argument is either a single-quoted string, whose content is group 1 with any backslash
     * escapes left as they are, or a signed integer in group 2. Digits inside quotes are taken by
     * the first branch, so "('a1', -3)" gives ["a1", "-3"].
     */
    private static final Pattern ARG = Pattern.compile("'((?:[^'\\\\]|\\\\.)*)'|(-?\\d+)");
    private AppHost host;
    private String token;
    private HomeActivity home;
    private NoteEditorActivity editor;
    private MarkJsCallbackReceiver mark;
    private List<String> created;
    private String markdown = "";
    private final List<String> uploads = new ArrayList<>();
    private final List<Integer> progress = new ArrayList<>();
    /**
     * This is the index in Js.calls of the next script page() has not looked at. Scripts the app
     * runs while page() answers are appended, and the while loop reaches them in the same pass.
     */
    private int seen;

    @Before
    public void setUp() throws Exception {
        host = AppHost.start();
        SharedUtils.setPrivacy(host.app, true);
        // The list is static and outlives each test, while seen starts at 0 in each new test
        // instance; both have to begin together.
        Js.calls.clear();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    private void signIn(long vipSeconds) {
        String user = AppServer.signedInUser("UID_editor", vipSeconds);
        token = JsonParser.parseString(user).getAsJsonObject().get("token").getAsString();
        SharedUtils.setUserInfo(host.app, user);
    }

    /** A call of the app server's note API (v1/note/auth/...) as the signed-in user: its data. */
    private JsonObject api(String call, String... fields) {
        try {
            StringBuilder query = new StringBuilder();
            for (int i = 0; i < fields.length; i += 2) {
                // fields are name/value pairs. For example, api("details", "id", "5") asks for
                // details?id=5. An odd count throws, and is reported below.
                query.append(i == 0 ? "?" : "&").append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
            }
            URLConnection c = new URL(host.appServer.baseUrl() + "v1/note/auth/" + call + query).openConnection();
            c.setRequestProperty("token", token);
            try (InputStream in = c.getInputStream()) {
                // A missing data field or an empty list gives null, so callers that chain .get
                // fail on it.
                JsonElement data = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject().get("data");
                // a list gives its first item
                return data == null || data.isJsonArray() && data.getAsJsonArray().size() == 0 ? null
                        : data.isJsonArray() ? data.getAsJsonArray().get(0).getAsJsonObject() : data.getAsJsonObject();
            }
        } catch (Exception e) {
            // Any network or parse failure fails the test as an unchecked exception.
            throw new IllegalStateException(e);
        }
    }

    private void toHome() throws Exception {
        host.launch();
        assertTrue(host.runUntil(() -> host.top() instanceof HomeActivity, 5000));
        home = (HomeActivity) host.top();
        // Home fetches the editor script before a note can be opened
        assertTrue(host.runUntil(() -> new File(UrlUtils.getNoteMarkPath(host.app)).length() > 0, 5000));
    }

    /** Runs time on, the page answering the app's calls, until done holds. */
    private boolean until(BooleanSupplier done, long millis) throws Exception {
        return host.runUntil(() -> {
            // The page answers before every check, so the replies the app waits for arrive while
            // time runs.
            page();
            return done.getAsBoolean();
        }, millis);
    }

    /** Opens the editor by tapping this view (or its clickable parent); the page loads, the editor is created. */
    private void openEditor(View view) throws Exception {
        click(view);
        assertTrue(host.runUntil(() -> host.top() instanceof NoteEditorActivity, 5000));
        editor = (NoteEditorActivity) host.top();
        WebView web = editor.findViewById(R.id.webMark);
        mark = (MarkJsCallbackReceiver) shadowOf(web).getJavascriptInterface("MARK");
        // This is reset so the wait below sees this editor's create call and not one from an
        // editor opened earlier.
        created = null;
        // Robolectric loads no page, so the page's finish is signalled by hand to start the app's
        // script loading.
        shadowOf(web).getWebViewClient().onPageFinished(web, "file:///android_asset/mark.html");
        assertTrue(until(() -> created != null, 5000));
        host.run(200);
    }

    /** Home's new-note button opens the editor, for a user signed in (with VIP time) or, with -1, none. */
    private void newNote(long vipSeconds) throws Exception {
        // Any negative value, such as -1, skips signing in.
        if (vipSeconds >= 0) {
            signIn(vipSeconds);
        }
        toHome();
        openEditor(home.findViewById(R.id.fabCreate));
    }

    private TodoNote row() {
        return DaoManager.getInstance(host.app).findTodoNote(editor.getIntent().getLongExtra("noteId", 0));
    }

    /** The user writes: the page pushes the content and its word count. */
    private void type(String text) throws Exception {
        // This is kept so later getMarkdown calls answer with the typed text.
        markdown = text;
        mark.executeCallback("MARKDATA", markData(text));
        // The word count the page reports is the text's length in characters.
        mark.executeCallback("WORDSNUMBER", "" + text.length());
        host.run(200);
    }

    private static String markData(String text) {
        return "{\"markdown\":" + new Gson().toJson(text) + ",\"lineStyles\":{},\"timeStamp\":" + System.currentTimeMillis() + "}";
    }

    private static String lastJs() {
        return Js.calls.get(Js.calls.size() - 1);
    }

    /** mark.html and the editor script: answers each NoteMark call made since the last look. */
    private void page() {
        while (seen < Js.calls.size()) {
            String js = Js.calls.get(seen++);
            if (!js.startsWith("javascript:NoteMark.")) {
                continue;
            }
            List<String> args = new ArrayList<>();
            // Only the text from the first parenthesis is matched, so the method name is never
            // read as an argument.
            Matcher m = ARG.matcher(js.substring(js.indexOf('(')));
            while (m.find()) {
                args.add(m.group(1) != null ? m.group(1) : m.group(2));
            }
            // 20 is the length of "javascript:NoteMark.", so this cuts out the bare method name,
            // e.g. "uploadImageProgress". Changing that prefix means changing this number.
            switch (js.substring(20, js.indexOf('('))) {
                case "loadScript":
                    mark.executeCallback("LOADJSED", "{\"tag\":\"" + args.get(0) + "\",\"loaded\":true}");
                    break;
                case "create":
                    // The second argument of create is Base64 of a JSON object with a markdown
                    // field, and the third is the placeholder (checked as created.get(2)).
                    markdown = JsonParser.parseString(decode(args.get(1))).getAsJsonObject().get("markdown").getAsString();
                    mark.executeCallback("LOADED", "true");
                    mark.executeCallback("WORDSNUMBER", "" + markdown.length());
                    mark.executeCallback("MARKIMGSDATA", "[]");
                    // This is set after the callbacks are sent, so a wait on created only ends
                    // once the editor has had LOADED, the word count and the picture list.
                    created = args;
                    break;
                case "getMarkdown":
                    mark.executeCallback("MARKDATA", markData(markdown));
                    break;
                case "getMarkTitle":
                    // The title is the first line without its leading #s and one space, e.g. "#
                    // Trip\nday one" gives "Trip". Empty markdown gives "".
                    mark.executeCallback("TITLEDATA", markdown.split("\n")[0].replaceAll("^#+ ", ""));
                    break;
                case "save":
                    // The saved value is Base64 of "%" followed by the content type given in the
                    // call.
                    String file = Base64.encodeToString(("%" + args.get(0)).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
                    mark.executeCallback("SAVEDATA", "{\"contentType\":\"" + args.get(0) + "\",\"value\":\"" + file + "\"}");
                    break;
                case "uploadImageProgress":
                    progress.add(Integer.parseInt(args.get(1)));
                    // Progress 0 marks a new upload. Its name is kept, and a placeholder picture
                    // line is added for replaceImage to rewrite later.
                    if ("0".equals(args.get(1))) {
                        uploads.add(args.get(0));
                        markdown += "![" + args.get(0) + "](images/progress/upload_progress_0.png)\n";
                    }
                    break;
                case "replaceImage":
                    // Every picture whose alt text is the upload name gets the decoded path. quote
                    // and quoteReplacement keep regex characters in the name, and $ or \ in the
                    // path, literal.
                    markdown = markdown.replaceAll("!\\[" + Pattern.quote(args.get(1)) + "\\]\\([^)]*\\)",
                            Matcher.quoteReplacement("![" + args.get(1) + "](" + decode(args.get(0)) + ")"));
                    mark.executeCallback("MARKDATA", markData(markdown));
                    break;
            }
        }
    }

    private static String decode(String base64) {
        return new String(Base64.decode(base64, Base64.NO_WRAP), StandardCharsets.UTF_8);
    }

    /** The shown views under root that pass the test, in layout order. */
    private static List<View> views(View root, Predicate<View> test) {
        List<View> found = new ArrayList<>();
        // Hidden views are left out. The order is depth-first, parent before children, so get(0)
        // in text() is the first match in layout order.
        if (root.isShown() && test.test(root)) {
            found.add(root);
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            found.addAll(views(((ViewGroup) root).getChildAt(i), test));
        }
        return found;
    }

    private static View text(View root, String text, boolean whole) {
        List<View> found = views(root, v -> v instanceof TextView
                && (whole ? ((TextView) v).getText().toString().equals(text) : ((TextView) v).getText().toString().contains(text)));
        // Null when nothing matches; click() on that fails.
        return found.isEmpty() ? null : found.get(0);
    }

    /** The newest shown dialog (XPopup) with this text, or null. */
    private static Dialog dialogWith(String text) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // This searches newest first. The shown list can still hold dialogs dismissed since, so
        // isShowing skips them.
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing() && text(shown.get(i).getWindow().getDecorView(), text, false) != null) {
                return shown.get(i);
            }
        }
        return null;
    }

    private static void dismissDialogs() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            d.dismiss();
        }
    }

    private View onHome(String text) {
        return text(home.getWindow().getDecorView(), text, false);
    }

    private void click(View v) throws Exception {
        // The tap goes to the nearest ancestor with a click listener, as a touch would. A view
        // with none fails when the climb leaves the view tree.
        while (!v.hasOnClickListeners()) {
            v = (View) v.getParent();
        }
        v.performClick();
        host.run(100);
    }

    /** Taps the view showing just this text in a shown dialog or, if none, on the top screen. */
    private void tap(String text) throws Exception {
        Dialog d = dialogWith(text);
        // The whole text must match, so "保存" does not hit a dialog line such as "您未登录，请登录进行保存".
        click(text(d != null ? d.getWindow().getDecorView() : host.top().getWindow().getDecorView(), text, true));
    }

    /** Opens the note's menu and taps one of its rows. */
    private void menu(String item) throws Exception {
        tap("更多");
        // The menu is taken as open once its "导出记录" row shows.
        assertTrue(until(() -> dialogWith("导出记录") != null, 2000));
        tap(item);
    }

    /** Types into the input dialog once it shows, and confirms. */
    private void enter(String text) throws Exception {
        // The input dialog is found by its "保存" button, and the field is the first EditText in it.
        assertTrue(until(() -> dialogWith("保存") != null, 2000));
        ((EditText) views(dialogWith("保存").getWindow().getDecorView(), v -> v instanceof EditText).get(0)).setText(text);
        tap("保存");
    }

    /** The phone's network goes off (no internet) or on again. */
    private void network(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Capabilities without NET_CAPABILITY_INTERNET make the active network count as offline.
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        if (on) {
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        }
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), capabilities);
    }

    private void backTo(Class<?> screen) throws Exception {
        host.back();
        assertTrue(until(() -> screen.isInstance(host.top()), 3000));
    }

    /**
     * A note saved from another phone: on the server, with its mark file in storage holding all
     * lines but the last, and its change log holding one change more (the last line).
     */
    private String cloudNote(String key, String title, String... lines) throws Exception {
        long time = System.currentTimeMillis() - 60000;
        int last = lines.length - 1;
        String first = change(0, 1, time, 0, Arrays.copyOf(lines, last));
        // prev of the second record is the length of the first record's text, the offset in the
        // log where the second record's comma comes.
        String log = first + "," + change(first.length(), 2, time + 1, last, lines[last]);
        host.storage.putObject("data", "todo.list/markprocess/" + key + ".json", log.getBytes(StandardCharsets.UTF_8), true);
        String jmark = "{\"markdown\":" + new Gson().toJson(String.join("\n", Arrays.copyOf(lines, last)) + "\n")
                + ",\"lineStyles\":{},\"timeStamp\":" + time + ",\"prev\":0,\"position\":" + first.length() + ",\"version\":1}";
        host.storage.putObject("backups", "todo.list/markdata/" + key + "M.jmark",
                Base64.encode(jmark.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP), false);
        String id = api("create", "key", key).get("id").getAsString();
        // mkey names the mark file just stored (key + "M"). The description takes lines[1], so at
        // least two lines are needed.
        api("update", "id", id, "mkey", key + "M", "position", "" + first.length(), "prev", "0", "ver", "1",
                "title", title, "description", lines[1], "imgUrl", "404 not found");
        return id;
    }

    /** A record of the change log: lines inserted at a line position, appended at byte position prev. */
    private static String change(long prev, int version, long time, int position, String... lines) {
        String mark = "[{\"position\":" + position + ",\"size\":0,\"type\":\"insert\",\"lines\":" + new Gson().toJson(lines) + "}]";
        String json = "{\"mark\":" + new Gson().toJson(mark) + ",\"prev\":" + prev + ",\"timeStamp\":" + time + ",\"v\":" + version + "}";
        return Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    @Test
    public void openNewAndSavedNotes() throws Exception {
        signIn(0);
        // a draft this phone keeps in its disk cache, and a note saved from another phone
        String draft = "NDRF_20260101000000000001";
        DaoManager.getInstance(host.app).createNote(draft, 1);
        // The cache holds the same JSON the page reports, under the lower-cased key.
        DiskLruCacheUtils.write(host.app, draft.toLowerCase(), markData("# Draft\nkept here\n"));
        cloudNote("NCLD_20260101000000000002", "Cloud", "# Cloud", "from elsewhere", "and later");
        toHome();
        assertTrue(until(() -> onHome("Cloud") != null, 3000));

        // a new note: empty, with its placeholder; the tool bar and the menu show
        openEditor(home.findViewById(R.id.fabCreate));
        assertEquals("", markdown);
        assertEquals("欢迎使用备忘录云笔记", created.get(2));
        for (String label : new String[]{"保存", "更多", "撤销", "重做", "字体", "段落", "图片"}) {
            assertTrue(label, host.visibleText().contains(label));
        }
        tap("更多");
        assertTrue(until(() -> dialogWith("全文:0字") != null, 2000));
        assertTrue(dialogWith("全文:0字") == dialogWith("图片:0张") && dialogWith("[文本]") != null);
        dismissDialogs();
        // leaving it empty drops it
        long fresh = row().getId();
        tap("返回");
        assertTrue(until(() -> host.top() instanceof HomeActivity, 3000));
        assertNull(DaoManager.getInstance(host.app).findTodoNote(fresh));

        // the note from the other phone: its content comes from storage, the mark file with the
        // changes logged after it
        openEditor(onHome("Cloud"));
        assertEquals("# Cloud\nfrom elsewhere\nand later\n", markdown);
        tap("返回");
        assertTrue(until(() -> host.top() instanceof HomeActivity, 3000));
        // the draft: from the disk cache
        openEditor(onHome("[文本]"));
        assertEquals("# Draft\nkept here\n", markdown);
    }

    @Test
    public void writeAndSave() throws Exception {
        newNote(0);
        String key = row().getKey();
        String log = "todo.list/markprocess/" + key + ".json";
        // what the page reports goes to the disk cache, under the note's key
        type("# Trip\nday one\n");
        assertTrue(until(() -> DiskLruCacheUtils.read(host.app, key.toLowerCase()).contains("day one"), 3000));
        // the app going to the background saves: the title goes to the local row
        host.returnFromOtherApp();
        assertTrue(until(() -> "Trip".equals(row().getTitle()), 3000));

        // saving creates the note on the server, appends the change to its log in storage, uploads
        // the mark file and updates the server's note
        tap("保存");
        // getMkey is checked first because it stays null until the save gives the note its mark
        // file key.
        assertTrue(until(() -> row().getMkey() != null
                && host.storage.object("backups", "todo.list/markdata/" + row().getMkey() + ".jmark") != null, 8000));
        assertTrue(until(() -> row().getMkey().equals(api("details", "id", "" + row().getNoteId()).get("mkey").getAsString()), 3000));
        assertTrue(decode(new String(host.storage.object("data", log))).contains("day one"));

        // leaving with back saves the next change too, and the list shows the note
        type("# Trip\nday one\nday two\n");
        tap("返回");
        // A comma in the log means a second record was appended.
        assertTrue(until(() -> host.top() instanceof HomeActivity && new String(host.storage.object("data", log)).contains(","), 8000));
        String[] records = new String(host.storage.object("data", log)).split(",");
        assertTrue(records.length == 2 && decode(records[1]).contains("day two"));
        assertTrue(until(() -> onHome("Trip") != null, 3000));
        assertTrue(until(() -> "Trip".equals(api("lists", "folderId", "1").get("title").getAsString()), 3000));
    }

    @Test
    public void formatToolbars() throws Exception {
        newNote(-1);
        // Buttons for the styles at the cursor are tinted yellow, the others black.
        int yellow = ContextCompat.getColor(editor, R.color.themeYellow);
        int black = ContextCompat.getColor(editor, R.color.themeBlack);

        tap("字体");
        View typeface = editor.findViewById(R.id.viewTypeface);
        assertTrue(typeface.isShown());
        int[] ids = {R.id.rlToolBold, R.id.rlToolItalic, R.id.rlToolUnderline, R.id.rlToolStrike, R.id.rlToolBackground,
                R.id.tvTitleOne, R.id.tvTitleSix, R.id.tvTitleBody};
        String[] calls = {"setBold()", "setItalic()", "setUnderline()", "setStrike()",
                "setBackgroundColor('rgba(255, 245, 121, .5)')", "setFontSize(1)", "setFontSize(6)", "setFontSize(0)"};
        for (int i = 0; i < ids.length; i++) {
            typeface.findViewById(ids[i]).performClick();
            assertEquals("javascript:NoteMark." + calls[i] + ";", lastJs());
        }
        typeface.findViewWithTag("color:#FF3300").performClick();
        // The tag's colour reaches the script in lower case.
        assertEquals("javascript:NoteMark.setFontColor('#ff3300');", lastJs());
        // the styles the page reports at the cursor mark the buttons
        mark.executeCallback("MARKSTYLES", "[{\"name\":\"strong\"},{\"name\":\"heading\",\"value\":\"2\"},"
                + "{\"name\":\"label\",\"value\":\"background-color: #ff5821;\"}]");
        host.run(100);
        assertEquals(yellow, ((ImageView) typeface.findViewById(R.id.ivToolBold)).getImageTintList().getDefaultColor());
        assertEquals(black, ((ImageView) typeface.findViewById(R.id.ivToolItalic)).getImageTintList().getDefaultColor());
        assertEquals(yellow, ((TextView) typeface.findViewById(R.id.tvTitleTwo)).getCurrentTextColor());
        // With a background reported at the cursor, the same button sends white.
        typeface.findViewById(R.id.rlToolBackground).performClick();
        assertEquals("javascript:NoteMark.setBackgroundColor('#ffffff');", lastJs());

        tap("段落");
        View paragraph = editor.findViewById(R.id.viewParagraph);
        assertTrue(paragraph.isShown() && !typeface.isShown());
        ids = new int[]{R.id.rlToolLeft, R.id.rlToolCenter, R.id.rlToolRight, R.id.rlToolIndent, R.id.rlToolOutdent,
                R.id.rlToolOrderedList, R.id.rlToolUnorderedList, R.id.rlToolTaskList, R.id.rlToolBlockQuote, R.id.rlToolLine};
        calls = new String[]{"setJustify('left')", "setJustify('center')", "setJustify('right')", "setIndent()", "setOutdent()",
                "setOrderedList()", "setUnorderedList()", "setTaskList()", "setBlockQuote()", "setLine()"};
        for (int i = 0; i < ids.length; i++) {
            paragraph.findViewById(ids[i]).performClick();
            assertEquals("javascript:NoteMark." + calls[i] + ";", lastJs());
        }
        mark.executeCallback("MARKSTYLES", "[{\"name\":\"align\",\"value\":\"center\"},{\"name\":\"bulletList\"},"
                + "{\"name\":\"listItem\",\"value\":\"TASK\"},{\"name\":\"blockquote\"}]");
        host.run(100);
        ids = new int[]{R.id.ivToolCenter, R.id.ivToolTaskList, R.id.ivToolBlockQuote, R.id.ivToolLeft, R.id.ivToolUnorderedList, R.id.ivToolIndent};
        for (int i = 0; i < ids.length; i++) {
            // The first three (centre, task list, quote) match the reported styles and are yellow,
            // the rest black.
            assertEquals(i < 3 ? yellow : black, ((ImageView) paragraph.findViewById(ids[i])).getImageTintList().getDefaultColor());
        }
        tap("撤销");
        assertEquals("javascript:NoteMark.undo();", lastJs());
        tap("重做");
        assertEquals("javascript:NoteMark.redo();", lastJs());

        // logged out, the full picture limit: with exactly that many, the camera adds none
        type(pictures(SharedUtils.getPicsNum(host.app)));
        tap("图片");
        tap("拍照");
        assertTrue(until(() -> dialogWith("添加图片数量限制" + SharedUtils.getPicsNum(host.app) + "张以内") != null, 2000));
        tap("取消");

        // logged out, saving and the note's menu ask to log in
        type("# Local\n");
        tap("保存");
        assertTrue(until(() -> dialogWith("您未登录，请登录进行保存") != null, 2000));
        tap("取消");
        menu("设置密码");
        assertTrue(until(() -> dialogWith("登录提醒") != null, 2000));
        tap("去登录");
        // the login screens (the quick one hands on to the full one here)
        assertTrue(until(() -> host.top().getClass().getSimpleName().endsWith("LoginActivity"), 2000));
    }

    @Test
    public void images() throws Exception {
        newNote(0);
        String key = row().getKey();
        type("# Pictures\n");
        // the camera, after the app's own explanation and Android's permission dialog
        tap("图片");
        tap("拍照");
        assertTrue(until(() -> dialogWith("相机权限") != null, 2000));
        tap("去授权");
        host.answerPermissions(true);
        assertTrue(until(() -> !host.outside.isEmpty(), 3000));
        Intent camera = host.outside.get(host.outside.size() - 1);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The photo is written to the Uri the app gave in EXTRA_OUTPUT, as a camera app would,
        // before the result is answered.
        try (OutputStream photo = host.app.getContentResolver().openOutputStream(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            photo.write(jpeg(""));
        }
        host.answer(camera, Activity.RESULT_OK, null);
        // it shows at once as an upload in progress; uploaded, passed by moderation and transferred,
        // it shows from the app's files
        assertTrue(until(() -> progress.contains(100) && markdown.contains("/images/success/"), 8000));
        // Uploads report 0 first and pass 30 on the way to 100.
        assertTrue(progress.get(0) == 0 && progress.contains(30));
        assertTrue(host.storage.object("img", "todo.list/" + key + "/" + uploads.get(0)) != null);
        assertTrue(host.storage.object("bos-img", "todo.list/" + key + "/" + uploads.get(0) + ".WEBP") != null);

        // from the album (the phone's gallery), a picture moderation blocks: set aside, out of storage
        host.media.add("IMG_1.jpg", jpeg(StorageStandIn.BLOCK_MARK));
        tap("相册");
        assertTrue(until(() -> dialogWith("存储权限") != null, 2000));
        tap("去授权");
        host.answerPermissions(true);
        assertTrue(until(() -> host.top() instanceof PictureSelectorSupporterActivity, 3000));
        View album = host.top().getWindow().getDecorView();
        Predicate<View> check = v -> v.getId() == com.luck.picture.lib.R.id.btnCheck;
        assertTrue(until(() -> views(album, check).size() == 2, 3000));
        views(album, check).get(1).performClick();
        album.findViewById(com.luck.picture.lib.R.id.ps_complete_select).performClick();
        // A blocked picture is linked from the app's non-picture folder instead of storage.
        assertTrue(until(() -> uploads.size() == 2 && markdown.contains(FileUtils.getNonPicBasePath(host.app) + uploads.get(1)), 8000));
        assertTrue(until(() -> host.storage.object("img", "todo.list/" + key + "/" + uploads.get(1)) == null, 3000));

        // the limits: a non-member's number of pictures, and the number of words
        int pictures = SharedUtils.getComPicsNum(host.app), words = SharedUtils.getWordsNum(host.app);
        type(pictures(pictures));
        tap("相册");
        assertTrue(until(() -> dialogWith("非会员限制添加图片" + pictures + "张以内") != null, 2000));
        tap("取消");
        // This is a word count one over the limit.
        mark.executeCallback("WORDSNUMBER", "" + (words + 1));
        assertTrue(until(() -> dialogWith("字数请保持" + words + "以内") != null, 2000));
    }

    /** Markdown with this many pictures in it, a line each. */
    private static String pictures(int count) {
        StringBuilder many = new StringBuilder();
        for (int i = 0; i < count; i++) {
            many.append("![p").append(i).append("](/p").append(i).append(".jpg)\n");
        }
        return many.toString();
    }

    /** A photo (a few KB of noise), with text in its trailing bytes, which moderation reads. */
    private static byte[] jpeg(String trailer) throws Exception {
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(120, 90, java.awt.image.BufferedImage.TYPE_INT_RGB);
        // A fixed seed gives the same bytes each run. Noise keeps the JPEG a few KB rather than
        // compressing to almost nothing.
        Random random = new Random(7);
        for (int i = 0; i < 120 * 90; i++) {
            image.setRGB(i % 120, i / 120, random.nextInt());
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        // The trailer follows the JPEG data, so the image still decodes.
        out.write(trailer.getBytes(StandardCharsets.UTF_8));
        return out.toByteArray();
    }

    @Test
    public void noteMenu() throws Exception {
        // This is 30 days of VIP time.
        signIn(30 * 24 * 3600);
        String id = cloudNote("NMNU_20260101000000000001", "Menu", "# Menu", "some text");
        // moderation left a message on the note
        api("examine", "type", "2", "vios", "[{\"complaintId\":2,\"noteId\":" + id + ",\"label\":\"x\"}]");
        toHome();
        assertTrue(until(() -> onHome("Menu") != null, 3000));
        openEditor(onHome("Menu"));
        long noteId = row().getId();
        menu("消息通知");
        assertTrue(until(() -> host.top() instanceof NoteMsgListsActivity, 3000));
        assertEquals(Long.parseLong(id), host.top().getIntent().getLongExtra("noteId", 0));
        backTo(NoteEditorActivity.class);

        // collect; uncollect after confirming
        menu("收藏");
        assertTrue(until(() -> api("details", "id", id).get("collect").getAsBoolean(), 3000));
        // The menu is still open after collecting, so tapping the row again asks to uncollect.
        tap("收藏");
        assertTrue(until(() -> dialogWith("取消收藏提醒") != null, 2000));
        tap("确定");
        assertTrue(until(() -> !api("details", "id", id).get("collect").getAsBoolean(), 3000));
        dismissDialogs();

        menu("重命名");
        enter("Renamed");
        assertTrue(until(() -> "Renamed".equals(row().getTitle()), 3000));
        assertEquals("Renamed", api("lists", "folderId", "1").get("title").getAsString());
        menu("历史记录");
        assertTrue(until(() -> host.top() instanceof NoteHistoryActivity, 3000));
        assertEquals(noteId, host.top().getIntent().getLongExtra("noteId", 0));
        backTo(NoteEditorActivity.class);
        menu("导出记录");
        assertTrue(until(() -> host.top() instanceof NoteExportActivity, 3000));
        backTo(NoteEditorActivity.class);

        // sharing asks for an access password first
        menu("分享");
        enter("secret1");
        // The access password is kept as its MD5, both locally and on the server.
        assertTrue(until(() -> MD5Utils.stringToMD5("secret1").equals(row().getAccessPwd()), 3000));
        assertEquals(MD5Utils.stringToMD5("secret1"), api("details", "id", id).getAsJsonObject("info").get("accessPwd").getAsString());
        menu("分享");
        assertTrue(until(() -> dialogWith("分享到") != null, 3000));
        dismissDialogs();
        menu("复制链接");
        ClipboardManager clipboard = (ClipboardManager) host.app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(until(clipboard::hasPrimaryClip, 3000));
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().startsWith(SharedUtils.getShareUrl(host.app)));
        // Setting the password and sharing, then copying the link, counts two shares.
        assertEquals(2, api("details", "id", id).getAsJsonObject("info").get("shareNum").getAsInt());

        // export: the editor script makes the file, the app keeps it with a TodoDocs row and offers it
        menu("PDF");
        assertTrue(until(() -> DaoManager.getInstance(host.app).getTodoDocsLists(noteId).size() == 1, 5000));
        menu("Word");
        assertTrue(until(() -> DaoManager.getInstance(host.app).getTodoDocsLists(noteId).size() == 2, 5000));
        String docs = FileUtils.getDocBasePath(host.app);
        // The file is named after the note's title, with an upper-case extension.
        assertTrue(new File(docs + "pdf/Renamed.PDF").isFile() && new File(docs + "msword/Renamed.DOCX").isFile());
        assertTrue(until(() -> dialogWith("分享到") != null, 3000));
        dismissDialogs();

        // offline, collecting asks for the network
        network(false);
        menu("收藏");
        assertTrue(until(() -> dialogWith("请检查您的网络是否畅通") != null, 2000));
        network(true);
        dismissDialogs();

        // delete: to the server's recycle bin, and the editor closes
        menu("删除");
        assertTrue(until(() -> dialogWith("您确定要删除当前笔记吗") != null, 2000));
        tap("删除");
        assertTrue(until(() -> host.top() instanceof HomeActivity, 5000));
        // Folder 0 is the recycle bin. row() still works through the closed editor's intent.
        assertEquals(0, row().getFolderId());
        assertEquals(id, api("lists", "folderId", "0").get("id").getAsString());
    }

    @Test
    public void menuNeedsVipOrTrial() throws Exception {
        newNote(0);
        menu("设置密码");
        // An empty note refuses the action with a toast.
        assertEquals("空数据无法操作！", ShadowToast.getTextOfLatestToast());
        dismissDialogs();
        // without VIP, sharing needs VIP or the trial, exporting VIP
        type("# Vip\n");
        // Each pair is the menu row and the source extra the VIP screen is opened with.
        String[][] gates = {{"复制链接", "SHRL"}, {"Word", "EXP"}};
        for (String[] gate : gates) {
            menu(gate[0]);
            assertTrue(until(() -> dialogWith("此功能会员用户独享") != null, 2000));
            tap("升级VIP");
            assertTrue(until(() -> host.top() instanceof VipRechargeActivity, 3000));
            assertEquals(gate[1], host.top().getIntent().getStringExtra("source"));
            backTo(NoteEditorActivity.class);
            dismissDialogs();
        }
        // in the trial time the app config gives a new user, sharing goes on (to the access password)
        host.stop();
        host = AppHost.start(Collections.singletonMap("experienceTime", "86400"));
        SharedUtils.setPrivacy(host.app, true);
        newNote(0);
        type("# Trial\n");
        menu("复制链接");
        assertTrue(until(() -> dialogWith("设置浏览密码") != null, 2000));
        dismissDialogs();
        menu("Word");
        assertTrue(until(() -> dialogWith("此功能会员用户独享") != null, 2000));
    }
}
