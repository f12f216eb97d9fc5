/*
 * Drives the app from its launch activity through the consent panel and into the home screen's
 * note list. Each test runs inside an AppHost, which brings its own app server and storage. A test
 * seeds state first: preferences, the note database through localNote, or server notes through
 * plain HTTP POSTs to the server's base URL. It then launches and uses runUntil to wait for the
 * activity or list state it expects. Every test stops its host in a finally block. The private
 * helpers at the end read row titles, tap views by their text and wrap the seeding calls.
 */
package cn.com.jalranix.list;

import android.app.Activity;
import android.app.Application;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import cn.com.jalranix.lib.config.UserConfig;
import cn.com.jalranix.lib.utils.NativeUtils;
import cn.com.jalranix.lib.utils.SharedUtils;
import cn.com.jalranix.list.activity.HomeActivity;
import cn.com.jalranix.list.activity.LaunchActivity;
import cn.com.jalranix.list.activity.QuickLoginActivity;
import cn.com.jalranix.list.activity.SettingActivity;
import cn.com.jalranix.list.activity.UserCenterActivity;
import cn.com.jalranix.list.activity.UserLoginActivity;
import cn.com.jalranix.list.activity.WebH5Activity;
import cn.com.jalranix.list.dao.DBOpenHelper;
import cn.com.jalranix.list.dao.DaoManager;
import cn.com.jalranix.list.dao.DaoMaster;
import cn.com.jalranix.list.dao.TodoNote;
import cn.com.jalranix.list.utils.HandleUtils;
import cn.com.jalranix.list.utils.UrlUtils;
import standin.AppHost;
import standin.appserver.AppServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start and the home screen's note list, through the app as the start command runs it. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {
    /**
     * lastRequest(START) gives the form fields of the last request the app sent here, and null
     * when the app never called it.
     */
    private static final String START = "v1/user/cn.com.jalranix.list/start";

    @Test
    public void firstStartAsksConsentThenOpensHome() throws Exception {
        AppHost host = AppHost.start();
        try {
            // With no consent saved, the first activity is LaunchActivity, so the cast holds.
            LaunchActivity launch = (LaunchActivity) host.launch();
            String text = host.visibleText();
            // visibleText gathers the text on screen, and every phrase of the panel must appear in
            // it: the greeting, the SDK list and both buttons.
            for (String s : new String[]{"感谢您信任并使用清单MI", "腾讯Bugly SDK", "FileDownloader SDK", "同意并继续", "不同意并退出"}) {
                assertTrue(s, text.contains(s));
            }
            // each link of the description opens its page with its title and address
            TextView desc = launch.findViewById(R.id.tvPrivacyDesc);
            Spanned spanned = (Spanned) desc.getText();
            // The links are the ClickableSpans laid over the description text, and exactly three
            // are expected, one for each row of pages.
            ClickableSpan[] links = spanned.getSpans(0, spanned.length(), ClickableSpan.class);
            // Each row holds the linked text as it reads, the title the opened page shows, and the
            // exact url extra that WebH5Activity receives.
            String[][] pages = {{"《服务协议》", "服务协议", "http://m.site.example/m/todo/protocol.html?name=清单MI"},
                    {"《隐私政策》", "隐私政策", "http://m.site.example/m/todo/v1/privacy.html?name=清单MI&a=a1"},
                    {"《清单MI未成年人隐私保护政策》", "未成年人隐私保护政策", "http://m.site.example/m/children-privacy.html?name=清单MI&a=a1"}};
            assertEquals(3, links.length);
            for (int i = 0; i < 3; i++) {
                // Span i must cover exactly the bracketed text of row i, so the link order in the
                // description has to match the table.
                assertEquals(pages[i][0], spanned.subSequence(spanned.getSpanStart(links[i]), spanned.getSpanEnd(links[i])).toString());
                // The span is clicked directly with the TextView, as a tap would do; the page
                // opens asynchronously, so runUntil waits for it.
                links[i].onClick(desc);
                assertTrue(host.runUntil(() -> host.top() instanceof WebH5Activity, 2000));
                assertEquals(pages[i][2], host.top().getIntent().getStringExtra("url"));
                assertTrue(host.visibleText().contains(pages[i][1]));
                host.back();
                // Back must return to the same LaunchActivity instance, so the panel is not
                // rebuilt between the links.
                assertTrue(host.runUntil(() -> host.top() == launch, 2000));
            }
            // "不同意" closes the app and saves nothing
            launch.findViewById(R.id.tvAgreeNo).performClick();
            // top() turns null only once every activity has finished, so declining closes the app
            // instead of moving to another screen.
            assertTrue(host.runUntil(() -> host.top() == null, 2000));
            assertFalse(SharedUtils.getPrivacy(host.app));
            assertNull(host.appServer.lastRequest(START));

            // the next start asks again; "同意" goes on to the home screen
            LaunchActivity again = (LaunchActivity) host.launch();
            assertTrue(host.visibleText().contains("感谢您信任并使用清单MI"));
            again.findViewById(R.id.btnAgreeYes).performClick();
            // The consent is saved at the moment of the click, before any navigation happens.
            assertTrue(SharedUtils.getPrivacy(host.app));
            // Home must be on top and the launch activity must be destroyed, not only paused.
            assertTrue(host.runUntil(() -> host.top() instanceof HomeActivity && again.isDestroyed(), 4000));
            Map<String, String> start = host.appServer.lastRequest(START);
            assertEquals("清单MI", start.get("appName"));
            assertEquals("android", start.get("sys"));
            // No user has been saved, so the start request carries no unionid field.
            assertNull(start.get("unionid"));
            assertEquals("cn.com.jalranix.list", host.appServer.lastRequest("v1/project/config").get("project"));
            // the config is stored: the stand-in's addresses
            assertEquals(host.appServer.baseUrl() + "page/cmsg", SharedUtils.getCmsgUrl(host.app));
            assertEquals(host.appServer.baseUrl() + "page/wxpay", SharedUtils.getBaseWxPayUrl(host.app));
        } finally {
            host.stop();
        }
    }

    @Test
    public void laterStartCarriesSavedUserToHome() throws Exception {
        AppHost host = AppHost.start();
        try {
            // The user JSON and the consent are saved before launch, which makes this a later
            // start with a known user.
            JsonObject user = signIn("later");
            SharedUtils.setPrivacy(host.app, true);
            SharedUtils.setUserInfo(host.app, user.toString());
            // A handle record is queued before launch; the assertions below expect Home to deliver
            // it on start-up.
            HandleUtils.addHandleRecord(host.app, "share_link");
            Activity launch = host.launch();
            // the splash, not the consent panel
            assertEquals(View.VISIBLE, launch.findViewById(R.id.llCommon).getVisibility());
            assertFalse(host.visibleText().contains("感谢您信任"));
            assertTrue(host.runUntil(() -> host.top() instanceof HomeActivity, 4000));
            Map<String, String> start = host.appServer.lastRequest(START);
            String unionid = user.get("unionid").getAsString();
            assertEquals(unionid, start.get("unionid"));
            // The state field is computed natively from the unionid and the timestamp the app
            // sent, so the expected value is recomputed from that same timestamp.
            assertEquals(NativeUtils.getProjectState(unionid, start.get("timestamp")), start.get("state"));
            // The start path restored the saved user into the static UserConfig.userBean.
            assertEquals(unionid, UserConfig.userBean.getUnionid());
            // Home's start-up work: the handle record reaches the token service, and the editor script
            // comes down through FileDownloader's service
            assertTrue(host.runUntil(() -> host.storage.records("share_link") == 1, 3000));
            // The test only checks that a file appears at the path getNoteMarkPath names.
            assertTrue(host.runUntil(() -> new File(UrlUtils.getNoteMarkPath(host.app)).isFile(), 5000));

            // barred by the server, the saved user is dropped on the next start: Home opens signed out
            Activity home = host.top();
            AppServer.banUser(unionid);
            host.launch();
            // Launching again must produce a Home instance other than the first one.
            assertTrue(host.runUntil(() -> host.top() instanceof HomeActivity && host.top() != home, 4000));
            assertNull(UserConfig.userBean);
            // The saved user info is cleared to an empty string as well as dropped from memory.
            assertEquals("", SharedUtils.getUserInfo(host.app));
        } finally {
            host.stop();
        }
    }

    @Test
    public void homeLoggedOutListsLocalNotesAndAsksLoginForTabs() throws Exception {
        AppHost host = AppHost.start();
        try {
            SharedUtils.setPrivacy(host.app, true);
            host.launch();
            assertTrue(host.runUntil(() -> host.top() instanceof HomeActivity, 4000));
            Activity home = host.top();
            // The search looks inside the empty view for the TextView whose text equals the
            // note_empty string.
            TextView empty = (TextView) AppHost.find(home.findViewById(R.id.emptyView), v -> v instanceof TextView
                    && ((TextView) v).getText().toString().equals(home.getString(R.string.note_empty)));
            // isShown is true only when the view and every ancestor are visible, so this proves
            // the empty state is on screen.
            assertTrue(host.runUntil(() -> empty.isShown(), 1000));
        } finally {
            host.stop();
        }
        // Times are in seconds. The notes are written between the two hosts, so the second host's
        // app finds them when it starts.
        long now = System.currentTimeMillis() / 1000;
        // Three notes sit in folder 1 for user 0, at 300, 100 and 200 seconds old. One more sits
        // in folder 0, and another belongs to user 7.
        localNote(host.app, "较早", 1, 0, now - 300);
        localNote(host.app, "最新", 1, 0, now - 100);
        localNote(host.app, "居中", 1, 0, now - 200);
        localNote(host.app, "回收站里", 0, 0, now - 50);
        localNote(host.app, "别人的", 1, 7, now - 50);
        AppHost again = AppHost.start();
        try {
            again.launch();
            assertTrue(again.runUntil(() -> again.top() instanceof HomeActivity, 4000));
            Activity home = again.top();
            RecyclerView notes = home.findViewById(R.id.recyclerNotes);
            // The adapter is expected to hold 4 items once loading ends, and the first three are
            // checked below.
            assertTrue(again.runUntil(() -> notes.getAdapter().getItemCount() == 4, 3000));
            // run(200) lets layout settle, so view holders exist for the rows that titles reads.
            again.run(200);
            // The newest update time comes first: now-100, then now-200, then now-300. The folder
            // 0 and user 7 notes do not appear among them.
            assertEquals(Arrays.asList("最新", "居中", "较早"), titles(notes, 0, 3));
            assertEquals(2, ((StaggeredGridLayoutManager) notes.getLayoutManager()).getSpanCount());
            assertFalse(home.findViewById(R.id.emptyView).isShown());
            // the tab menu asks for login first and offers the login screen, which hands on to the full
            // login when no user was ever saved
            home.findViewById(R.id.tvTabName).performClick();
            View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
            assertNotNull(AppHost.find(dialog, v -> v instanceof TextView && ((TextView) v).getText().toString().equals("您未登录，请登录后操作")));
            click(dialog, "去登录");
            // The first screen started is QuickLoginActivity, and runUntil then sees it hand on to
            // UserLoginActivity.
            assertEquals(QuickLoginActivity.class.getName(), shadowOf(again.app).peekNextStartedActivity().getComponent().getClassName());
            assertTrue(again.runUntil(() -> again.top() instanceof UserLoginActivity, 2000));
        } finally {
            again.stop();
        }
    }

    @Test
    public void homeLoggedInMergesServerNotesPagesRefreshesAndSwitchesTabs() throws Exception {
        AppHost host = AppHost.start();
        try {
            JsonObject user = signIn("lister");
            String token = user.get("token").getAsString();
            List<Long> ids = new ArrayList<>();
            // Notes S1 to S32 are created in order, so S32 is the newest, and ids.get(i) is the
            // server id of S(i+1).
            for (int i = 1; i <= 32; i++) {
                ids.add(serverNote(host, token, "S" + i));
            }
            // S1 is collected and S2 is recycled. S2 leaves the main list, leaving 31 server notes
            // there, and S1 stays.
            call(host, "v1/note/auth/collect", "id=" + ids.get(0), token);
            call(host, "v1/note/auth/recycling", "id=" + ids.get(1), token);
            // This note is an hour old, older than every server note, so it sorts after all of
            // them.
            localNote(host.app, "本地", 1, 0, System.currentTimeMillis() / 1000 - 3600);
            SharedUtils.setPrivacy(host.app, true);
            SharedUtils.setUserInfo(host.app, user.toString());
            host.launch();
            assertTrue(host.runUntil(() -> host.top() instanceof HomeActivity, 4000));
            Activity home = host.top();
            RecyclerView notes = home.findViewById(R.id.recyclerNotes);
            // the first page: the newest 30 of the 31 server notes, now also in the database
            assertTrue(host.runUntil(() -> notes.getAdapter().getItemCount() == 31, 3000));
            host.run(200);
            assertEquals(Arrays.asList("S32", "S31", "S30", "S29"), titles(notes, 0, 4));
            // serverNote gave S5 the key K5, and the stored row's noteId equals ids.get(4), the
            // server id of S5.
            TodoNote stored = DaoManager.getInstance(host.app).findTodoNote("K5");
            assertEquals((long) ids.get(4), stored.getNoteId());
            // the end of the list loads the next page: the last server note and the local one
            notes.smoothScrollToPosition(30);
            assertTrue(host.runUntil(() -> notes.getAdapter().getItemCount() == 33, 3000));
            // Jumping to the end binds view holders for positions 30 and 31 before titles reads
            // them.
            notes.scrollToPosition(32);
            host.run(200);
            // S1 is the oldest server note and the local note is older still, so they fill the
            // last two positions in that order.
            assertEquals(Arrays.asList("S1", "本地"), titles(notes, 30, 32));
            // pull to refresh: the first page again, with a note the server got meanwhile
            serverNote(host, token, "S33");
            SwipeRefreshLayout swipe = home.findViewById(R.id.swipeRefresh);
            swipe.setRefreshing(true);
            // SwipeRefreshLayout keeps its refresh listener in a private field, so reflection
            // fetches it and onRefresh runs as a pull gesture would.
            Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
            // The app clears the refreshing flag when its reload ends.
            assertTrue(host.runUntil(() -> !swipe.isRefreshing(), 3000));
            host.run(200);
            // A refresh reloads only the first page, so the count drops back to 31 and S33 now
            // tops the list.
            assertEquals(31, notes.getAdapter().getItemCount());
            assertEquals(Arrays.asList("S33", "S32"), titles(notes, 0, 2));
            // the tab menu: 收藏 and 回收站
            TextView tab = home.findViewById(R.id.tvTabName);
            // Each pair is a tab and the one note it should list: S1 was collected above and S2
            // was recycled.
            for (String[] t : new String[][]{{"收藏", "S1"}, {"回收站", "S2"}}) {
                tab.performClick();
                click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), t[0]);
                assertTrue(host.runUntil(() -> notes.getAdapter().getItemCount() == 2, 3000));
                host.run(200);
                // After the pick, the header label shows the chosen tab's name.
                assertEquals(t[0], tab.getText().toString());
                assertEquals(Arrays.asList(t[1]), titles(notes, 0, 1));
            }
            // logging out from the 回收站 tab: Home shows this device's notes of the 笔记 folder
            home.findViewById(R.id.llMy).performClick();
            assertTrue(host.runUntil(() -> host.top() instanceof UserCenterActivity, 2000));
            host.top().findViewById(R.id.tvSetting).performClick();
            assertTrue(host.runUntil(() -> host.top() instanceof SettingActivity, 2000));
            host.top().findViewById(R.id.tvUserQuit).performClick();
            click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定");
            assertTrue(host.runUntil(() -> UserConfig.userBean == null, 2000));
            // The two backs close Settings and then the user center, returning to the same Home.
            host.back();
            host.back();
            assertTrue(host.runUntil(() -> host.top() == home && notes.getAdapter().getItemCount() == 2, 2000));
            host.run(200);
            // After logout the tab resets to 笔记, and the list shows only the note this device
            // made.
            assertEquals("笔记", tab.getText().toString());
            assertEquals(Arrays.asList("本地"), titles(notes, 0, 1));
        } finally {
            host.stop();
        }
    }

    /**
     * Reads tvNoteTitle for positions from up to, but not including, to. Every position must have
     * a bound view holder, so callers scroll and run first.
     */
    private static List<String> titles(RecyclerView list, int from, int to) {
        List<String> titles = new ArrayList<>();
        for (int i = from; i < to; i++) {
            titles.add(((TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.tvNoteTitle)).getText().toString());
        }
        return titles;
    }

    /** Taps the view showing this text, as the user does (the row it sits in when only that takes taps). */
    private static void click(View root, String text) {
        View v = AppHost.find(root, each -> each instanceof TextView && ((TextView) each).getText().toString().equals(text));
        // The check runs before each step up, so a text view that takes taps itself is clicked
        // directly.
        while (!v.hasOnClickListeners()) {
            v = (View) v.getParent();
        }
        v.performClick();
    }

    /** A note of this device made earlier, as the app keeps it (not yet on the server). */
    private static void localNote(Application app, String title, long folderId, long userId, long updateTime) {
        DBOpenHelper helper = new DBOpenHelper(app, "todo_note.db", null);
        try {
            TodoNote note = new TodoNote();
            // The key comes from the title's hashCode, so the same title always gives the same
            // key.
            note.setKey("N" + title.hashCode());
            note.setTitle(title);
            note.setDescription(title);
            note.setFolderId(folderId);
            note.setUserId(userId);
            // The create and update times both take updateTime in seconds, and the list is
            // expected to sort by that value.
            note.setCreateTime(updateTime);
            note.setUpdateTime(updateTime);
            new DaoMaster(helper.getWritableDatabase()).newSession().getTodoNoteDao().insert(note);
        } finally {
            helper.close();
        }
    }

    /** A user signed in on the app server stand-in; the user JSON as the app saves it. */
    private static JsonObject signIn(String unionid) {
        // The tests read unionid and token from this object, and save its string form as the app's
        // user info.
        return JsonParser.parseString(AppServer.signedInUser(unionid, 0)).getAsJsonObject();
    }

    /** A note on the server with this title (key "K" + its number). */
    private static long serverNote(AppHost host, String token, String title) throws Exception {
        // The key is K plus the title without its first character, so "S5" gives K5; the id comes
        // from the reply's data.id.
        long id = call(host, "v1/note/auth/create", "key=K" + title.substring(1), token).getAsJsonObject("data").get("id").getAsLong();
        // The title is URL-encoded so non-ASCII text survives in the form body; imgUrl is written
        // already form-encoded.
        call(host, "v1/note/auth/update", "id=" + id + "&title=" + URLEncoder.encode(title, "UTF-8") + "&description=d&imgUrl=404+not+found", token);
        return id;
    }

    private static JsonObject call(AppHost host, String path, String form, String token) throws Exception {
        // POSTs the form as UTF-8 to a path under the server's base URL, with a token header only
        // when one is given.
        HttpURLConnection c = (HttpURLConnection) new URL(host.appServer.baseUrl() + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        if (token != null) {
            c.setRequestProperty("token", token);
        }
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        // getInputStream throws for an HTTP error status, so such a reply fails the test here.
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            in.transferTo(body);
            JsonObject reply = JsonParser.parseString(body.toString("UTF-8")).getAsJsonObject();
            // Every call must answer stateCode 0, and the assertion message shows the whole reply
            // when it does not.
            assertEquals(reply.toString(), 0, reply.get("stateCode").getAsInt());
            return reply;
        }
    }
}
