/*
 * Robolectric tests that drive the home screen with taps and dialogs, as a user would, and then
 * check the result in three places: the local database through DaoManager, the app server's
 * folders through authenticated HTTP calls, and the screen or its latest toast. setUp starts one
 * AppHost per test with consent stored, and tearDown stops it. signIn must run before home(-1) and
 * before any server helper, because call sends the token that signIn saves. The helpers card,
 * more, tap and type find views by their shown text, looking in the showing dialog before the top
 * activity, and advance the host's clock after each click so that popups and lists can update.
 */
package cn.com.jalranix.list;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import cn.com.jalranix.lib.bean.UserBean;
import cn.com.jalranix.lib.utils.FileUtils;
import cn.com.jalranix.lib.utils.SharedUtils;
import cn.com.jalranix.list.activity.HomeActivity;
import cn.com.jalranix.list.activity.NoteEditorActivity;
import cn.com.jalranix.list.activity.NoteExportActivity;
import cn.com.jalranix.list.activity.NoteSearchActivity;
import cn.com.jalranix.list.activity.NoteSearchListsActivity;
import cn.com.jalranix.list.activity.VipRechargeActivity;
import cn.com.jalranix.list.dao.DaoManager;
import cn.com.jalranix.list.dao.TodoNote;
import cn.com.jalranix.list.utils.UrlUtils;
import cn.com.norsavio.editorlib.utils.DiskLruCacheUtils;
import standin.AppHost;
import standin.appserver.AppServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The home screen's jobs, each from the home screen as a user reaches it: consent given
 * and a signed-in user saved as the app saves it, against the stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {
    /**
     * Created in setUp and used by every helper for the app, the server address, the top activity,
     * the clock and the intents sent outside the app.
     */
    private AppHost host;
    /**
     * Holds the token of the last signIn; call sends it as a header, so serverNote and serverNotes
     * only work after signIn.
     */
    private String token;

    @Before
    public void setUp() throws Exception {
        host = AppHost.start();
        // Consent is stored before any launch, so that home() reaches HomeActivity directly.
        SharedUtils.setPrivacy(host.app, true);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void createNoteDownloadsTheEditorScriptFirst() throws Exception {
        // home(0) signs in a user without VIP and returns only once the editor script file exists
        // and the list has at least one row.
        HomeActivity home = home(0);
        File js = new File(UrlUtils.getNoteMarkPath(home));
        // The script that home() waited for is removed, so the create tap has to fetch it again
        // before the editor can open; the assert also shows that the file existed.
        assertTrue(js.delete());
        home.findViewById(R.id.fabCreate).performClick();
        // The wait is 8000 ms because the download comes before the editor opens.
        assertTrue(host.runUntil(() -> host.top() instanceof NoteEditorActivity, 8000));
        assertTrue(js.length() > 0);
        // The editor's intent carries the local row id under "noteId", not the server id.
        TodoNote note = DaoManager.getInstance(host.app).findTodoNote(host.top().getIntent().getLongExtra("noteId", 0));
        assertTrue(note.getKey().startsWith("N"));
        assertEquals(1L, note.getFolderId());
        // The new note belongs to the local user row recorded for the unionid that home(0) signed
        // in.
        assertEquals((long) DaoManager.getInstance(host.app).findUnionid("UID_home").getId(), note.getUserId());
    }

    @Test
    public void openNoteFromTheList() throws Exception {
        // The user is saved first and the server note is created next, so home(-1) launches with a
        // signed-in user whose list already holds that note.
        signIn(0);
        serverNote("k-open", "open me");
        home(-1);
        card("open me").findViewById(R.id.llNoteItem).performClick();
        assertTrue(host.runUntil(() -> host.top() instanceof NoteEditorActivity, 3000));
        // The click must open the local row that was synced for key k-open.
        assertEquals((long) local("k-open").getId(), host.top().getIntent().getLongExtra("noteId", 0));
    }

    @Test
    public void renameNote() throws Exception {
        signIn(0);
        serverNote("k-ren", "old name");
        // Creates a row with key N-local in folder 1 that exists only on this device.
        long localOnly = DaoManager.getInstance(host.app).createNote("N-local", 1);
        home(-1);
        more("old name");
        tap("重命名");
        type("new name");
        tap("保存");
        // The list row shows the new title before the local row and the server are checked.
        assertTrue(host.runUntil(() -> find(list(), "new name") != null, 3000));
        assertEquals("重命名成功", ShadowToast.getTextOfLatestToast());
        assertEquals("new name", local("k-ren").getTitle());
        // serverNotes(1) reads folder 1 on the server, so the rename reached the server too.
        assertEquals("new name", serverNotes(1).get("k-ren"));
        // a note never saved to the server is not renamed
        more(DaoManager.getInstance(host.app).findTodoNote(localOnly).getTitle());
        tap("重命名");
        // For the local-only note the rename stops at a toast and no input dialog opens.
        assertEquals("内容未保存，请先保存再命名", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deleteRestoreAndDestroyThroughTheRecycleBin() throws Exception {
        // VIP for 3600 seconds, which the restore step below needs.
        signIn(3600);
        serverNote("k-a", "note a");
        serverNote("k-b", "note b");
        home(-1);
        more("note a");
        tap("删除");
        // The same label appears twice: first in the row's menu, then as the confirm button in the
        // dialog, which tap searches first.
        tap("删除");
        assertTrue(host.runUntil(() -> find(list(), "note a") == null, 3000));
        // A deleted note moves to folder 0, the recycle bin, both in the local row and on the
        // server.
        assertEquals(0L, local("k-a").getFolderId());
        assertTrue(serverNotes(0).containsKey("k-a"));
        more("note b");
        tap("删除");
        tap("删除");
        assertTrue(host.runUntil(() -> find(list(), "note b") == null, 3000));

        // The tab title opens the folder choice, where the bin is picked.
        host.top().findViewById(R.id.tvTabName).performClick();
        tap("回收站");
        assertTrue(host.runUntil(() -> find(list(), "note a") != null && find(list(), "note b") != null, 3000));
        // a VIP restores from the bin
        more("note a");
        tap("恢复");
        tap("恢复");
        assertTrue(host.runUntil(() -> find(list(), "note a") == null, 3000));
        // Restoring puts the note back into folder 1 in both places.
        assertEquals(1L, local("k-a").getFolderId());
        assertTrue(serverNotes(1).containsKey("k-a"));
        // delete in the bin destroys
        more("note b");
        tap("彻底删除");
        tap("彻底删除");
        assertTrue(host.runUntil(() -> find(list(), "note b") == null, 3000));
        // Destroying a note leaves the local row with folder -1 and removes it from both server
        // folders.
        assertEquals(-1L, local("k-b").getFolderId());
        assertFalse(serverNotes(0).containsKey("k-b") || serverNotes(1).containsKey("k-b"));
    }

    /** The editor's pending image work for a note no longer stored here is passed over at start. */
    @Test
    public void startPassesOverImageWorkOfANoteNoLongerHere() throws Exception {
        // A pending entry for key N-gone, which has no local row; the test passes if, after 1500
        // ms, the home screen is still on top.
        DiskLruCacheUtils.write(host.app, "back_save_handle_key", "{\"key\":\"N-gone\",\"userImgs\":[\"a.jpg\"]}");
        home(0);
        host.run(1500);
        assertTrue(host.top() instanceof HomeActivity);
    }

    @Test
    public void shareLinkSetsThePasswordFirstThenOffersTheTargets() throws Exception {
        signIn(3600);
        serverNote("k-share", "to share");
        // a local row first, so the shared note's local id differs from its server id
        long localOnly = DaoManager.getInstance(host.app).createNote("N-local", 1);
        home(-1);
        more("to share");
        tap("分享链接");
        // Without a password, the first share opens the password dialog together with a toast.
        assertTrue(host.runUntil(() -> shown("设置浏览密码"), 3000));
        assertEquals("请先设置访问密码", ShadowToast.getTextOfLatestToast());
        type("secret1");
        tap("保存");
        assertTrue(host.runUntil(() -> !TextUtils.isEmpty(local("k-share").getAccessPwd()), 3000));
        assertEquals("设置成功", ShadowToast.getTextOfLatestToast());
        // The password is stored only on the shared note's row.
        assertNull(DaoManager.getInstance(host.app).findTodoNote(localOnly).getAccessPwd());

        // Each pair is a target label and the toast it should give when its app is missing; the
        // last target expects no toast and instead sends a chooser intent outside the app.
        String[][] targets = {{"微信", "未安装微信"}, {"QQ", "未安装QQ"}, {"钉钉", "未安装钉钉"}, {"更多", null}};
        for (String[] target : targets) {
            more("to share");
            tap("分享链接");
            // Now that a password is set, 分享链接 goes straight to the targets dialog, which the 朋友圈
            // entry identifies.
            assertTrue(host.runUntil(() -> shown("朋友圈"), 3000));
            tap(target[0]);
            if (target[1] != null) {
                assertEquals(target[1], ShadowToast.getTextOfLatestToast());
            }
        }
        // host.outside records intents that leave the app; the last one is the chooser from the 更多
        // round.
        Intent chooser = host.outside.get(host.outside.size() - 1);
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        // The shared text is a link to the server's share page with a code, followed by the note's
        // title.
        assertTrue(text, text.startsWith(host.appServer.baseUrl() + "page/share?code="));
        assertTrue(text, text.endsWith("to share"));
    }

    @Test
    public void searchSavesKeywordsListsMatchesAndClearsHistory() throws Exception {
        signIn(0);
        serverNote("k-s1", "alpha one");
        serverNote("k-s2", "beta two");
        home(-1);
        host.top().findViewById(R.id.tvSearch).performClick();
        assertTrue(host.runUntil(() -> host.top() instanceof NoteSearchActivity, 3000));
        EditText search = host.top().findViewById(R.id.etSearch);
        // Searching with empty input only shows the search_hit toast and stays on this screen.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(host.app.getString(R.string.search_hit), ShadowToast.getTextOfLatestToast());
        search.setText("alpha");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The results screen lists only the notes whose titles match.
        assertTrue(host.runUntil(() -> host.top() instanceof NoteSearchListsActivity && find(list(), "alpha one") != null, 3000));
        assertNull(find(list(), "beta two"));
        // the more menu of a result
        more("alpha one");
        tap("重命名");
        type("alpha renamed");
        tap("保存");
        assertTrue(host.runUntil(() -> "alpha renamed".equals(local("k-s1").getTitle()), 3000));
        assertEquals("alpha renamed", serverNotes(1).get("k-s1"));

        // Back returns to the search screen, which now shows the saved keyword in its history.
        host.back();
        assertTrue(host.runUntil(() -> host.top() instanceof NoteSearchActivity && shown("alpha"), 3000));
        host.top().findViewById(R.id.ibtnClearHistory).performClick();
        tap("确定");
        assertFalse(shown("alpha"));
        // After the confirm, the history is cleared both on screen and in the database.
        assertTrue(DaoManager.getInstance(host.app).getSearchRecords(1, 20).isEmpty());
    }

    @Test
    public void exportRecordsShareADocument() throws Exception {
        signIn(3600);
        serverNote("k-doc", "with doc");
        serverNote("k-nodoc", "without doc");
        home(-1);
        more("without doc");
        tap("导出记录");
        assertTrue(host.runUntil(() -> host.top() instanceof NoteExportActivity, 3000));
        // A note with no exported documents shows the export_record_empty text.
        assertTrue(shown(host.app.getString(R.string.export_record_empty)));
        host.back();

        // a PDF the editor exported earlier
        DaoManager.getInstance(host.app).addTodoDocs(local("k-doc").getId(), "with doc", NoteExportActivity.PDF, 1);
        // The file must exist under pdf/<title>.PDF below the doc base path for sharing to work;
        // its content is only the PDF header bytes.
        File pdf = new File(FileUtils.getDocBasePath(host.app) + "pdf/with doc.PDF");
        pdf.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(pdf)) {
            out.write("%PDF-1.4".getBytes(StandardCharsets.US_ASCII));
        }
        more("with doc");
        tap("导出记录");
        assertTrue(host.runUntil(() -> host.top() instanceof NoteExportActivity && shown("with doc"), 3000));
        // Tapping a record opens its share targets dialog.
        tap("with doc");
        assertTrue(host.runUntil(() -> shown("更多"), 3000));
        tap("更多");
        Intent chooser = host.outside.get(host.outside.size() - 1);
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The file is sent as an ACTION_SEND stream, not as text.
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void backTwiceLeaves() throws Exception {
        HomeActivity home = home(0);
        host.back();
        // The first back only shows a toast; the activity neither finishes nor moves.
        assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
        assertFalse(shadowOf(home).isTaskMovedToBack());
        assertFalse(home.isFinishing());
        host.back();
        // The second back moves the task to the background instead of finishing the activity.
        assertTrue(shadowOf(home).isTaskMovedToBack());
    }

    /** Gates that hold: a user without VIP or trial can neither share nor restore. */
    @Test
    public void vipGatesHoldForAUserWithoutVip() throws Exception {
        signIn(0);
        serverNote("k-gate", "gated");
        home(-1);
        more("gated");
        tap("分享链接");
        // Without VIP, sharing shows the members-only dialog instead of the targets.
        assertTrue(shown("此功能会员用户独享"));
        tap("取消");
        more("gated");
        tap("删除");
        tap("删除");
        // Deleting is not gated and works without VIP.
        assertTrue(host.runUntil(() -> find(list(), "gated") == null, 3000));
        host.top().findViewById(R.id.tvTabName).performClick();
        tap("回收站");
        assertTrue(host.runUntil(() -> find(list(), "gated") != null, 3000));
        card("gated").findViewById(R.id.llNoteItem).performClick();
        host.run(100);
        // A note in the bin cannot be opened; a dialog asks for it to be restored first.
        assertTrue(shown("回收站内容需先恢复后操作"));
        tap("恢复");
        assertTrue(shown("此功能会员用户独享"));
        // the fragment takes this dialog's answer once the first dialog has gone
        host.run(500);
        tap("升级VIP");
        assertTrue(host.runUntil(() -> host.top() instanceof VipRechargeActivity, 3000));
        // The upgrade screen is opened with source RCVR.
        assertEquals("RCVR", host.top().getIntent().getStringExtra("source"));
        // The gated restore left the note in the bin.
        assertEquals(0L, local("k-gate").getFolderId());
    }

    // ---- the user, the server and the screen

    /** A user known to the server, saved as the app saves a login; vipSeconds 0 is no VIP. */
    private void signIn(long vipSeconds) {
        // The server's user JSON goes through UserBean and back, so the stored info has the same
        // shape the app writes after a login.
        String json = AppServer.signedInUser("UID_home", vipSeconds);
        UserBean user = new Gson().fromJson(json, UserBean.class);
        token = user.getToken();
        SharedUtils.setUserInfo(host.app, new Gson().toJson(user));
    }

    /** Launches the app and waits for the home list and the editor script; vipSeconds &lt; 0: signed in already. */
    private HomeActivity home(long vipSeconds) throws Exception {
        // A negative vipSeconds skips signIn, for tests that prepared server notes first.
        if (vipSeconds >= 0) {
            signIn(vipSeconds);
        }
        host.launch();
        // Waits up to 8000 ms until the home screen is on top, the editor script file exists and
        // the list has rows.
        assertTrue(host.runUntil(() -> host.top() instanceof HomeActivity
                && new File(UrlUtils.getNoteMarkPath(host.app)).exists() && list().getChildCount() > 0, 8000));
        return (HomeActivity) host.top();
    }

    /**
     * Posts the form as is, sends the token header and parses the reply as one JSON object; an
     * error status makes getInputStream throw, which fails the test.
     */
    private JsonObject call(String path, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(host.appServer.baseUrl() + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("token", token);
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStreamReader in = new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(in).getAsJsonObject();
        }
    }

    /** A note the user saved from another device. */
    private void serverNote(String key, String title) throws Exception {
        // Create returns the new note's id in data.id, and update then sets the title on that id.
        long id = call("v1/note/auth/create", "key=" + key).getAsJsonObject("data").get("id").getAsLong();
        call("v1/note/auth/update", "id=" + id + "&title=" + title + "&description=d&imgUrl=404+not+found");
    }

    /** The server's notes of a folder: key to title. */
    private Map<String, String> serverNotes(long folderId) throws Exception {
        Map<String, String> notes = new HashMap<>();
        // Asks for the first 30 notes of the folder and maps nkey to title; a repeated key keeps
        // its last title.
        for (JsonElement e : call("v1/note/auth/lists", "folderId=" + folderId + "&start=0&num=30").getAsJsonArray("data")) {
            notes.put(e.getAsJsonObject().get("nkey").getAsString(), e.getAsJsonObject().get("title").getAsString());
        }
        return notes;
    }

    private TodoNote local(String key) {
        return DaoManager.getInstance(host.app).findTodoNote(key);
    }

    private RecyclerView list() {
        return host.top().findViewById(R.id.recyclerNotes);
    }

    private View card(String title) throws Exception {
        // Waits up to 3000 ms for the title and then climbs from its TextView to the
        // RecyclerView's direct child, which is the row.
        assertTrue(host.runUntil(() -> find(list(), title) != null, 3000));
        View v = find(list(), title);
        while (v.getParent() != list()) {
            v = (View) v.getParent();
        }
        return v;
    }

    private void more(String title) throws Exception {
        card(title).findViewById(R.id.llMore).performClick();
        // 100 ms lets the row's menu show before the next tap.
        host.run(100);
    }

    private static View find(View root, String text) {
        // Matches only shown TextViews whose full text equals the given text.
        return AppHost.find(root, v -> v.isShown() && v instanceof TextView && text.contentEquals(((TextView) v).getText()));
    }

    /** The view showing the text in the open popup, else on the screen. */
    private View onScreen(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The showing dialog is searched first; when the text is not in it, the search falls back
        // to the top activity.
        View v = dialog != null && dialog.isShowing() ? find(dialog.getWindow().getDecorView(), text) : null;
        Activity top = host.top();
        // Returns null when the text is nowhere and when there is no top activity.
        return v != null || top == null ? v : find(top.getWindow().getDecorView(), text);
    }

    private boolean shown(String text) {
        return onScreen(text) != null;
    }

    /** Taps what shows the text, as a finger would: its clickable view gets the click. */
    private void tap(String text) throws Exception {
        assertTrue(text, host.runUntil(() -> shown(text), 3000));
        View v = onScreen(text);
        // The text view itself may have no listener, so the click goes to the nearest ancestor
        // that has one.
        while (!v.hasOnClickListeners()) {
            v = (View) v.getParent();
        }
        v.performClick();
        host.run(100);
    }

    /** Types into the open popup's input. */
    private void type(String text) {
        ((EditText) edit(ShadowDialog.getLatestDialog().getWindow().getDecorView())).setText(text);
    }

    private static View edit(View root) {
        // Returns the first EditText under root, so type suits dialogs with a single input.
        return AppHost.find(root, v -> v instanceof EditText);
    }
}
