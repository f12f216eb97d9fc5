package cn.com.jalranix.list;

import android.app.Activity;
import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.github.difflib.DiffUtils;
import com.github.difflib.patch.AbstractDelta;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cn.com.jalranix.lib.bean.ChangeDeltaDataBean;
import cn.com.jalranix.lib.bean.MarkDataBean;
import cn.com.jalranix.lib.bean.UserBean;
import cn.com.jalranix.lib.utils.SharedUtils;
import cn.com.jalranix.lib.utils.TimeUtils;
import cn.com.jalranix.list.activity.HomeActivity;
import cn.com.jalranix.list.activity.NoteEditorActivity;
import cn.com.jalranix.list.activity.NoteHistoryActivity;
import cn.com.jalranix.list.activity.NoteHistoryRestoreActivity;
import cn.com.jalranix.list.activity.VipRechargeActivity;
import cn.com.jalranix.list.dao.DaoManager;
import cn.com.jalranix.list.dao.TodoNote;
import cn.com.jalranix.list.utils.UrlUtils;
import cn.com.norsavio.editorlib.utils.DiskLruCacheUtils;
import cn.com.norsavio.editorlib.web.mark.MarkWebView;
import cn.com.norsavio.editorlib.web.mark.callback.MarkJsCallbackReceiver;
import standin.AppHost;
import standin.appserver.AppServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Note history: a logged-in user's cloud note whose saves are in the storage stand-in as
 * the editor and HomeActivity write them; the test plays only the pages' part (mark.html).
 */
@RunWith(RobolectricTestRunner.class)
public class HistoryJobsTest {
    private static final Gson GSON = new Gson();
    private static final String V1 = "第一版\n甲\n", V2 = "第二版\n甲\n乙\n", V3 = "第三版\n乙\n丙\n";
    private AppHost host;
    private String token;
    /** Seconds: version k of a seeded note was saved at seededAt + k. */
    private long seededAt;

    @Before
    public void setUp() throws Exception {
        host = AppHost.start();
        SharedUtils.setPrivacy(host.app, true);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** Seeing a note's history from Home's more menu: newest first, paged from the end, pull to refresh; no history: the empty view. */
    @Test
    public void seeHistoryFromHome() throws Exception {
        signIn(0);
        String[] texts = new String[200];
        for (int k = 1; k <= texts.length; k++) {
            texts[k - 1] = "第" + k + "版\n正文\n";
        }
        seedNote(texts);
        emptyNote("NHIS_" + System.nanoTime(), "空白笔记");
        home();

        RecyclerView list = openHistory("第200版");
        // The newest entry is the current content; the last 13000 bytes hold part of the log.
        int firstPage = list.getAdapter().getItemCount() - 1;
        // 200 versions do not fit in 13000 bytes, so the first page lists only part of the 199
        // older ones.
        assertTrue(firstPage > 100 && firstPage < 199);
        for (int i = 0; i < 3; i++) {
            assertEquals("第" + (199 - i) + "版", rowText(list, i, R.id.tvNoteTitle));
        }
        // Row 0 is version 199, saved at seededAt + 199 seconds.
        assertEquals(TimeUtils.timeToData(seededAt + 199), rowText(list, 0, R.id.tvNoteTime));

        list.smoothScrollToPosition(firstPage);
        // 199 older entries plus the extra item.
        assertTrue(host.runUntil(() -> list.getAdapter().getItemCount() == 200, 5000));
        list.scrollToPosition(198);
        host.run(200);
        assertEquals("第1版", rowText(list, 198, R.id.tvNoteTitle));

        list.scrollToPosition(0);
        host.run(200);
        pull(host.top().findViewById(R.id.swipeRefresh));
        // A refresh reloads only the first page, so the count drops back to it.
        assertTrue(runDrawing(() -> list.getAdapter().getItemCount() == firstPage + 1));
        assertEquals("第199版", rowText(list, 0, R.id.tvNoteTitle));

        host.top().findViewById(R.id.rlAppBack).performClick();
        assertTrue(host.runUntil(() -> host.top() instanceof HomeActivity, 2000));
        RecyclerView empty = openHistory("空白笔记");
        View emptyView = host.top().findViewById(R.id.emptyView);
        assertTrue(host.runUntil(emptyView::isShown, 3000));
        assertTrue(host.visibleText().contains("暂无历史记录"));
        // The list with no history still holds one item.
        assertEquals(1, empty.getAdapter().getItemCount());
    }

    /** Seeing history where the earlier page ends right on a comma: every entry is listed once. */
    @Test
    public void historyPageEndingOnAComma() throws Exception {
        signIn(0);
        String nkey = seedNote(V1, V2, V3);
        String[] entries = new String[250];
        for (int k = 1; k <= entries.length; k++) {
            entries[k - 1] = b64(map("title", String.format("第%03d版", k), "timeStamp", seededAt + k, "position", 0));
        }
        // The newest m entries, the newest padded, fill the last 13000 bytes exactly.
        int step = entries[0].length() + 1, m = 1 + (13000 / step - 1) / 4 * 4;
        StringBuilder title = new StringBuilder("第250版");
        // Each added 'x' grows the JSON by one byte, so the Base64 length grows by 0 or 4. The
        // loop therefore stops exactly on the target, never past it.
        while (entries[249].length() < 13000 - (m - 1) * step) {
            entries[249] = b64(map("title", title.append('x').toString(), "timeStamp", seededAt + 250, "position", 0));
        }
        host.storage.putObject("history", "todo.list/historyprocess/" + nkey + ".json",
                String.join(",", entries).getBytes(StandardCharsets.UTF_8), true);
        home();

        // The first page's oldest entry waits for the next page, and its newest is the current content.
        RecyclerView list = openHistory("第三版");
        // The window holds m entries. Rows are those entries less the newest (the current content)
        // and the oldest (which waits), plus the one extra item even an empty list has.
        assertEquals(m - 1, list.getAdapter().getItemCount());
        list.smoothScrollToPosition(m - 1);
        // 250 items are the 249 older entries plus the extra item.
        assertTrue(host.runUntil(() -> list.getAdapter().getItemCount() == 250, 5000));
        list.scrollToPosition(m - 2);
        host.run(200);
        // Row i is entry 249 - i, so row m - 2 is entry 251 - m, the window's oldest. It is now
        // listed, and listed only once.
        assertEquals(String.format("第%03d版", 251 - m), rowText(list, m - 2, R.id.tvNoteTitle));
    }

    /**
     * Seeing history from the editor's menu, and restoring: preview a version and restore it over
     * the current content; back on history the list and the editor reload.
     */
    @Test
    public void previewAndRestoreFromEditor() throws Exception {
        // An hour of VIP lets the restore go through; signIn(0) gives none.
        signIn(3600);
        String nkey = seedNote(V1, V2, V3);
        String oldLog = log(nkey), oldHistory = history(nkey);
        home();
        card("第三版").findViewById(R.id.llNoteItem).performClick();
        assertTrue(host.runUntil(() -> host.top() instanceof NoteEditorActivity, 3000));
        Activity editor = host.top();
        assertEquals(V3, content(playPage(editor)).get("markdown").getAsString());
        editor.findViewById(R.id.rlTopMore).performClick();
        host.run(300);
        RecyclerView list = historyList("历史记录");
        assertEquals("第二版", rowText(list, 0, R.id.tvNoteTitle));
        assertEquals("第一版", rowText(list, 1, R.id.tvNoteTitle));

        rowView(list, 0, R.id.llNoteItem).performClick();
        assertTrue(host.runUntil(() -> host.top() instanceof NoteHistoryRestoreActivity, 3000));
        Activity restore = host.top();
        String preview = playPage(restore);
        // The preview's create call ends with 2, the version picked.
        assertTrue(preview.endsWith(",2);"));
        assertEquals(V2, content(preview).get("markdown").getAsString());
        restore.findViewById(R.id.tvAppRight).performClick();
        host.run(200);
        assertTrue(dialogShown("数据恢复将覆盖当前版本内容?"));
        clickInDialog("恢复");
        assertTrue(host.runUntil(() -> "数据恢复成功".equals(ShadowToast.getTextOfLatestToast()) && !dialogShown("恢复中..."), 8000));

        // The note's content is version 2: disk cache, local row, the mark log in storage.
        assertEquals(V2, GSON.fromJson(DiskLruCacheUtils.read(host.app, nkey.toLowerCase()), MarkDataBean.class).getMarkdown());
        TodoNote note = DaoManager.getInstance(host.app).findTodoNote(nkey);
        String newLog = log(nkey);
        assertEquals("第二版", note.getTitle());
        // The note's position is the end of the mark log.
        assertEquals(newLog.length(), note.getPosition());
        // Restoring appends one record after a comma and leaves the old log as it was.
        assertTrue(newLog.startsWith(oldLog + ","));
        JsonObject record = decode(newLog.substring(oldLog.length() + 1));
        assertEquals(oldLog.length(), record.get("prev").getAsLong());
        // Replaying that one record on version 3's lines gives version 2's lines.
        assertEquals(lines(V2), replay(lines(V3), record.get("mark").getAsString()));
        // HomeActivity keeps it as the note's new mark file, in storage and on the server.
        assertTrue(host.runUntil(() -> !note.getMkey().startsWith("NM3_") && markFile(note.getMkey()) != null, 5000));
        assertEquals(V2, markFile(note.getMkey()).getMarkdown());
        assertEquals(note.getMkey(), call("v1/note/auth/details?id=" + note.getNoteId(), null).getAsJsonObject("data").get("mkey").getAsString());

        // Back on history, and back from it: the editor reopens on version 2, the history log and the list follow.
        restore.findViewById(R.id.rlAppBack).performClick();
        assertTrue(host.runUntil(() -> host.top() instanceof NoteHistoryActivity, 2000));
        host.top().findViewById(R.id.rlAppBack).performClick();
        assertTrue(host.runUntil(() -> host.top() instanceof NoteEditorActivity && host.top() != editor, 2000));
        // Back from history, the editor is a new instance; the old one is gone.
        assertTrue(editor.isDestroyed());
        Activity reopened = host.top();
        assertEquals(V2, content(playPage(reopened)).get("markdown").getAsString());
        // The history log grows once the restored content is saved by leaving the editor.
        assertTrue(host.runUntil(() -> history(nkey).length() > oldHistory.length(), 5000));
        String[] entries = history(nkey).split(",");
        assertEquals("第二版", decode(entries[entries.length - 1]).get("title").getAsString());
        assertEquals(newLog.length(), decode(entries[entries.length - 1]).get("position").getAsLong());
        reopened.findViewById(R.id.rlTopBack).performClick();
        // Leaving the editor waits on the page's markdown. Answering with V2 lets it finish.
        pageAnswersMarkdown(reopened, V2);
        assertTrue(host.runUntil(() -> host.top() instanceof HomeActivity, 2000));
        assertTrue(host.runUntil(() -> find(host.top().findViewById(R.id.recyclerNotes), "第二版") != null, 3000));
    }

    /** History is for a logged-in user, from Home's more menu and from the editor's menu. */
    @Test
    public void historyNeedsLogin() throws Exception {
        // No signIn here, so the user is logged out.
        home();
        host.top().findViewById(R.id.fabCreate).performClick();
        assertTrue(host.runUntil(() -> host.top() instanceof NoteEditorActivity, 3000));
        host.top().findViewById(R.id.rlTopBack).performClick();
        assertTrue(host.runUntil(() -> host.top() instanceof HomeActivity, 3000));
        card("[文本]").findViewById(R.id.ivMore).performClick();
        host.run(200);
        clickInDialog("查看历史");
        assertTrue(dialogShown("您未登录，请登录后操作"));
        assertTrue(host.top() instanceof HomeActivity);

        clickInDialog("取消");
        card("[文本]").findViewById(R.id.llNoteItem).performClick();
        assertTrue(host.runUntil(() -> host.top() instanceof NoteEditorActivity, 3000));
        playPage(host.top());
        host.top().findViewById(R.id.rlTopMore).performClick();
        host.run(300);
        clickInDialog("历史记录");
        assertTrue(dialogShown("您未登录，请登录进行保存"));
        assertTrue(host.top() instanceof NoteEditorActivity);
    }

    /** Restoring is for VIP users only; others get the VIP dialog, which opens the VIP page (source HIST). */
    @Test
    public void restoreNeedsVip() throws Exception {
        signIn(0);
        String nkey = seedNote(V1, V2, V3);
        String oldLog = log(nkey);
        home();
        RecyclerView list = openHistory("第三版");
        rowView(list, 1, R.id.llNoteItem).performClick();
        assertTrue(host.runUntil(() -> host.top() instanceof NoteHistoryRestoreActivity, 3000));
        Activity restore = host.top();
        assertEquals(V1, content(playPage(restore)).get("markdown").getAsString());

        restore.findViewById(R.id.tvAppRight).performClick();
        host.run(200);
        assertTrue(dialogShown("此功能会员用户独享"));
        clickInDialog("升级VIP");
        assertTrue(host.runUntil(() -> host.top() instanceof VipRechargeActivity, 2000));
        assertEquals("HIST", host.top().getIntent().getStringExtra("source"));
        // A refused restore leaves the mark log as it was.
        assertEquals(oldLog, log(nkey));
    }

    /** Restoring from a snapshot that storage answers with no Base64 (an error page, say): the failure toast. */
    @Test
    public void restoreOfAnUnreadableSnapshotFails() throws Exception {
        signIn(3600);
        String nkey = seedNote(V1, V2, V3);
        // Version 1, row 1, is the only version with a copy in "history". Its copy is replaced by
        // a page with no Base64.
        host.storage.putObject("history", "todo.list/markdata/NM1_" + nkey + ".jmark", "<html><head><meta charset=\"utf-8\"></head><body>502 Bad Gateway</body></html>".getBytes(StandardCharsets.UTF_8), false);
        home();
        rowView(openHistory("第三版"), 1, R.id.llNoteItem).performClick();
        assertTrue(host.runUntil(() -> host.top() instanceof NoteHistoryRestoreActivity, 3000));
        assertTrue(host.runUntil(() -> "数据加载失败！".equals(ShadowToast.getTextOfLatestToast()), 5000));
    }

    // ---- the user, the note and its saves, as the app leaves them ----

    private void signIn(long vipSeconds) {
        UserBean user = GSON.fromJson(AppServer.signedInUser("UID_hist", vipSeconds), UserBean.class);
        token = user.getToken();
        SharedUtils.setUserInfo(host.app, GSON.toJson(user));
    }

    private JsonObject call(String path, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(host.appServer.baseUrl() + path).openConnection();
        c.setRequestProperty("token", token);
        if (form != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = c.getInputStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    /** A cloud note that was never saved: created on the server, with its title. */
    private long emptyNote(String nkey, String title) throws Exception {
        long id = call("v1/note/auth/create?key=" + nkey, null).getAsJsonObject("data").get("id").getAsLong();
        // The form body is sent as is, so "+" stands for a space.
        call("v1/note/auth/update", "id=" + id + "&title=" + title + "&description=" + title + "&imgUrl=404+not+found");
        return id;
    }

    /**
     * A cloud note saved once per text, each time by leaving the editor, as the editor
     * (goUploadNoteData: a record on the mark log) and HomeActivity (goUploadMarkFile, noteUpdate,
     * goAppendMarkHistoryFile: the mark file, a copy in "history" every 15th version, an entry on the
     * history log) leave it. A text's first line is its title.
     */
    private String seedNote(String... texts) throws Exception {
        String nkey = "NHIS_" + System.nanoTime();
        // The title stays empty until the last save sets it from the last text's first line.
        long id = emptyNote(nkey, "");
        StringBuilder log = new StringBuilder(), history = new StringBuilder();
        List<String> old = new ArrayList<>();
        long pos = 0, prev = 0;
        String mkey = null, snapshot = null;
        // Six hundred seconds back keeps every seeded time, up to seededAt + 250, in the past.
        seededAt = System.currentTimeMillis() / 1000 - 600;
        for (int k = 1; k <= texts.length; k++) {
            List<String> lines = lines(texts[k - 1]);
            List<ChangeDeltaDataBean> deltas = new ArrayList<>();
            if (old.isEmpty()) {
                deltas.add(delta(0, 0, "insert", lines));
            }
            // A first save is one insert of all lines at 0 and is not diffed. Later saves record
            // each diff delta by its position and size in the old lines.
            for (AbstractDelta<String> d : old.isEmpty() ? new ArrayList<AbstractDelta<String>>() : DiffUtils.diff(old, lines).getDeltas()) {
                String type = d.getType().name().toLowerCase();
                // Delta type names lowercased give "change", "delete" or "insert". A delete
                // carries no lines.
                deltas.add(delta(d.getSource().getPosition(), d.getSource().size(), type, type.equals("delete") ? null : d.getTarget().getLines()));
            }
            // prev is the log's length before this record, the offset where its comma goes. The
            // log keeps timeStamp in milliseconds; history entries below keep seconds.
            log.append(pos > 0 ? "," : "").append(b64(map("mark", GSON.toJson(deltas), "prev", pos, "timeStamp", (seededAt + k) * 1000, "v", k)));
            prev = pos;
            pos = log.length();
            mkey = "NM" + k + "_" + nkey;
            snapshot = b64(map("markdown", texts[k - 1], "lineStyles", new HashMap<>(), "timeStamp", (seededAt + k) * 1000,
                    "position", pos, "prev", prev, "version", k));
            Map<String, Object> entry = map("title", lines.get(0), "timeStamp", seededAt + k, "position", pos);
            // Only versions 1, 16, 31, … get a copy in "history", and only their entries carry an
            // mkey. With three texts that is version 1 alone.
            if (k % 15 == 1) {
                host.storage.putObject("history", "todo.list/markdata/" + mkey + ".jmark", snapshot.getBytes(StandardCharsets.UTF_8), false);
                entry.put("mkey", mkey);
            }
            history.append(history.length() > 0 ? "," : "").append(b64(entry));
            old = lines;
        }
        // Only the newest version is the note's mark file, in "backups", where markFile reads it.
        host.storage.putObject("backups", "todo.list/markdata/" + mkey + ".jmark", snapshot.getBytes(StandardCharsets.UTF_8), false);
        host.storage.putObject("data", "todo.list/markprocess/" + nkey + ".json", log.toString().getBytes(StandardCharsets.UTF_8), true);
        host.storage.putObject("history", "todo.list/historyprocess/" + nkey + ".json", history.toString().getBytes(StandardCharsets.UTF_8), true);
        // The server's mkey, position, prev and ver must match the last record written to the log.
        call("v1/note/auth/update", "id=" + id + "&mkey=" + mkey + "&position=" + pos + "&prev=" + prev + "&ver=" + texts.length);
        call("v1/note/auth/update", "id=" + id + "&title=" + old.get(0) + "&description=" + old.get(0) + "&imgUrl=404+not+found");
        return nkey;
    }

    private static ChangeDeltaDataBean delta(int position, int size, String type, List<String> lines) {
        ChangeDeltaDataBean d = new ChangeDeltaDataBean();
        d.setPosition(position);
        d.setSize(size);
        d.setType(type);
        d.setLines(lines);
        return d;
    }

    /** The lines the app diffs (it splits with the same pattern). */
    private static List<String> lines(String text) {
        // String.split drops trailing empty strings, so a text ending in a newline has no empty
        // last line.
        return new ArrayList<>(Arrays.asList(text.split("/\r\n|\n|\r/")));
    }

    /** One record's line changes applied to the lines before it, as a reader of the mark log does. */
    private static List<String> replay(List<String> lines, String mark) {
        int move = 0;
        for (ChangeDeltaDataBean d : GSON.<List<ChangeDeltaDataBean>>fromJson(mark, new TypeToken<List<ChangeDeltaDataBean>>() {}.getType())) {
            // Positions are in the old lines. move is the net count of lines earlier deltas added,
            // which shifts each later position.
            int at = d.getPosition() + move;
            for (int i = 0; i < d.getSize(); i++) {
                lines.remove(at);
            }
            if (d.getLines() != null && !d.getType().equals("delete")) {
                lines.addAll(at, d.getLines());
                move += d.getLines().size();
            }
            move -= d.getSize();
        }
        return lines;
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    private static String b64(Object o) {
        return Base64.getEncoder().encodeToString(GSON.toJson(o).getBytes(StandardCharsets.UTF_8));
    }

    private static JsonObject decode(String b64) {
        return JsonParser.parseString(new String(Base64.getDecoder().decode(b64), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private String log(String nkey) {
        return new String(host.storage.object("data", "todo.list/markprocess/" + nkey + ".json"), StandardCharsets.UTF_8);
    }

    private MarkDataBean markFile(String mkey) {
        byte[] file = host.storage.object("backups", "todo.list/markdata/" + mkey + ".jmark");
        // A mark file is the Base64 of its JSON.
        return file == null ? null : GSON.fromJson(new String(Base64.getDecoder().decode(file), StandardCharsets.UTF_8), MarkDataBean.class);
    }

    private String history(String nkey) {
        return new String(host.storage.object("history", "todo.list/historyprocess/" + nkey + ".json"), StandardCharsets.UTF_8);
    }

    // ---- the user's part ----

    private void home() throws Exception {
        host.launch();
        // Home is up once it has the editor script from storage (it downloads it at start).
        assertTrue(host.runUntil(() -> host.top() instanceof HomeActivity && new File(UrlUtils.getNoteMarkPath(host.app)).exists(), 8000));
    }

    /** Home's card of this title, once listed. */
    private View card(String title) throws Exception {
        RecyclerView notes = host.top().findViewById(R.id.recyclerNotes);
        assertTrue(host.runUntil(() -> find(notes, title) != null, 5000));
        View card = find(notes, title);
        // Climb from the matching text to the list's direct child, the card itself.
        while (card.getParent() != notes) {
            card = (View) card.getParent();
        }
        return card;
    }

    /** Home's card of this title, its more menu, "查看历史": the history list once loaded. */
    private RecyclerView openHistory(String title) throws Exception {
        card(title).findViewById(R.id.ivMore).performClick();
        host.run(200);
        return historyList("查看历史");
    }

    /** The menu's history item: the history list once loaded. */
    private RecyclerView historyList(String item) throws Exception {
        clickInDialog(item);
        assertTrue(host.runUntil(() -> host.top() instanceof NoteHistoryActivity, 3000));
        RecyclerView list = host.top().findViewById(R.id.recyclerNotes);
        View empty = host.top().findViewById(R.id.emptyView);
        // The result is not checked. An empty history shows one item, so more than one means
        // entries loaded. The run after it lets rows bind.
        host.runUntil(() -> list.getAdapter().getItemCount() > 1 || empty.isShown(), 5000);
        host.run(300);
        return list;
    }

    private static View rowView(RecyclerView list, int position, int id) {
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    private static String rowText(RecyclerView list, int position, int id) {
        return ((TextView) rowView(list, position, id)).getText().toString();
    }

    /** Time passes with the display drawing frames, until done holds (or 5 seconds). */
    private boolean runDrawing(java.util.function.BooleanSupplier done) throws Exception {
        return host.runUntil(() -> {
            try {
                // Frames must be drawn for the refresh animation and the list's reload to run.
                host.drawFrame();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            return done.getAsBoolean();
        }, 5000);
    }

    /** A finger pulls the list down from its top and lets go. */
    private void pull(View view) throws Exception {
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int i = 1; i <= 10; i++) {
            // Ten moves of 80 px, 16 ms apart. The finger lifts at y = 810, 800 px below where it
            // went down.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16, MotionEvent.ACTION_MOVE, x, 10 + i * 80, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 176, MotionEvent.ACTION_UP, x, 810, 0));
        host.run(100);
    }

    /**
     * mark.html's part in an editor page (the editor's, the restore screen's): the page loads, the
     * editor script the app names loads, and once the app creates the editor, the page reports it
     * loaded. Returns the app's NoteMark.create call.
     */
    private String playPage(Activity activity) throws Exception {
        MarkWebView web = activity.findViewById(R.id.webMark);
        ShadowWebView page = shadowOf(web);
        page.getWebViewClient().onPageFinished(web, "file:///android_asset/mark.html");
        host.run(200);
        MarkJsCallbackReceiver mark = (MarkJsCallbackReceiver) page.getJavascriptInterface("MARK");
        // The tag must be the editor script path the app named, or the page's report is not for
        // it.
        mark.executeCallback("LOADJSED", GSON.toJson(map("tag", UrlUtils.getNoteMarkPath(activity), "loaded", true)));
        // The create call comes only after the script reports loaded.
        assertTrue(host.runUntil(() -> String.valueOf(page.getLastEvaluatedJavascript()).startsWith("javascript:NoteMark.create("), 5000));
        String create = page.getLastEvaluatedJavascript();
        // LOADED is reported only after create, the order the page keeps.
        mark.executeCallback("LOADED", "true");
        host.run(100);
        return create;
    }

    /** The page answers the app's NoteMark.getMarkdown call with the editor's content. */
    private void pageAnswersMarkdown(Activity activity, String markdown) throws Exception {
        ShadowWebView page = shadowOf((MarkWebView) activity.findViewById(R.id.webMark));
        assertTrue(host.runUntil(() -> "javascript:NoteMark.getMarkdown();".equals(page.getLastEvaluatedJavascript()), 3000));
        ((MarkJsCallbackReceiver) page.getJavascriptInterface("MARK")).executeCallback("MARKDATA",
                GSON.toJson(map("markdown", markdown, "lineStyles", new HashMap<>(), "timeStamp", System.currentTimeMillis())));
    }

    /** The content that a NoteMark.create call gives the page. */
    private static JsonObject content(String create) {
        // Splitting on quotes makes piece 3 the call's second quoted argument, the Base64 JSON of
        // the content.
        return JsonParser.parseString(new String(Base64.getDecoder().decode(create.split("'")[3]), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static View find(View root, String text) {
        return AppHost.find(root, v -> v.isShown() && v instanceof TextView && text.equals(((TextView) v).getText().toString()));
    }

    private static boolean dialogShown(String text) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && find(d.getWindow().getDecorView(), text) != null) {
                return true;
            }
        }
        return false;
    }

    private void clickInDialog(String text) throws Exception {
        View item = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            View found = d.isShowing() ? find(d.getWindow().getDecorView(), text) : null;
            // The last showing dialog in the shown list with a match wins.
            item = found != null ? found : item;
        }
        // A tap lands on the text and goes to the nearest view that takes taps.
        while (!item.isClickable()) {
            item = (View) item.getParent();
        }
        item.performClick();
        host.run(200);
    }
}
