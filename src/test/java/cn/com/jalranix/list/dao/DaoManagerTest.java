/*
 * Runs DaoManager against a fresh Robolectric app database and checks its note, user,
 * export-document and search-keyword rules. The tests cover notes found by key or row id and
 * tagged with the user in UserConfig.userBean at creation time. Folder lists are filtered by user,
 * saved status and folder, and a separate query finds notes without a cloud id. Users are
 * deduplicated by unionid, documents by id, title and type, and keywords are ordered by recency
 * within a type. The order of setting UserConfig.userBean and creating notes decides each note's
 * owner.
 */
package cn.com.jalranix.list.dao;

import android.app.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import cn.com.jalranix.lib.bean.NoteBean;
import cn.com.jalranix.lib.bean.UserBean;
import cn.com.jalranix.lib.config.UserConfig;
import cn.com.jalranix.lib.utils.TimeUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The local database rules the note jobs rest on, through DaoManager as the screens call it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DaoManagerTest {

    /**
     * Built by getInstance in setUp after the singleton is cleared, so every test starts from a
     * new instance.
     */
    private DaoManager dao;

    @Before
    public void setUp() throws Exception {
        // Each test gets a new app and database, so the process-wide instance is dropped.
        Field field = DaoManager.class.getDeclaredField("daoManager");
        // Lets the test write the field whatever its declared access.
        field.setAccessible(true);
        // The null target works because the field is static; with the field null, the next
        // getInstance has to build a new manager.
        field.set(null, null);
        // Cleared before getInstance so no user from an earlier test is current while the manager
        // is built.
        UserConfig.userBean = null;
        dao = DaoManager.getInstance(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        // UserConfig.userBean is static, so a user left set here would own the notes created in
        // the next test.
        UserConfig.userBean = null;
    }

    /**
     * Builds a user whose nickname comes from the unionid, for example "ua" gives "n-ua", with
     * type 1.
     */
    private static UserBean user(String unionid) {
        UserBean userBean = new UserBean();
        userBean.setUnionid(unionid);
        userBean.setNickname("n-" + unionid);
        userBean.setType(1);
        return userBean;
    }

    /**
     * Comparing key sets makes the checks ignore the order rows come back in.
     */
    private static HashSet<String> keys(List<TodoNote> notes) {
        HashSet<String> keys = new HashSet<>();
        for (TodoNote note : notes) {
            keys.add(note.getKey());
        }
        return keys;
    }

    /**
     * Called with no arguments it gives an empty set, used to assert an empty folder.
     */
    private static HashSet<String> set(String... values) {
        return new HashSet<>(Arrays.asList(values));
    }

    /** Waits for the next second, the unit of the stored times. */
    private static void nextSecond() throws InterruptedException {
        // Polls every 20 ms until the reported time changes, so a keyword added afterwards gets a
        // strictly later time and the recency order is fixed.
        long now = TimeUtils.getCurrentTime();
        while (TimeUtils.getCurrentTime() == now) {
            Thread.sleep(20);
        }
    }

    @Test
    public void notesByKeyIdUserAndFolder() {
        // No user is current here, so the note gets user id 0, as the next lines check.
        long id1 = dao.createNote("k1", 5);
        assertTrue(id1 > 0);
        assertEquals("k1", dao.findTodoNote(id1).getKey());
        // The cast unboxes the id so the long overload of assertEquals is chosen.
        assertEquals(id1, (long) dao.findTodoNote("k1").getId());
        assertEquals(0, dao.findTodoNote(id1).getUserId());
        assertEquals(0, dao.findTodoNote(id1).getNoteId());
        // A new note starts with status false, that is, not yet saved.
        assertFalse(dao.findTodoNote(id1).getStatus());
        assertNull(dao.findTodoNote("missing"));

        UserBean a = user("ua");
        TodoUser userA = dao.addUser(a);
        UserConfig.userBean = a;
        long id2 = dao.createNote("k2", 5);
        // With userA current, createNote stamps userA's row id on the note.
        assertEquals((long) userA.getId(), dao.findTodoNote(id2).getUserId());

        UserBean b = user("ub");
        dao.addUser(b);
        UserConfig.userBean = b;
        long id3 = dao.createNote("k3", 5);
        // k4 belongs to user b but sits in folder 6, so it stays out of every folder-5 list below.
        dao.createNote("k4", 6);

        // A user's folder list: own notes and user-less ones; neither another user's nor other folders.
        UserConfig.userBean = a;
        assertEquals(set("k1", "k2"), keys(dao.getNoNoteLists(5L)));
        UserConfig.userBean = null;
        // With no user set, only notes with user id 0 qualify, so k1 alone remains.
        assertEquals(set("k1"), keys(dao.getNoNoteLists(5L)));

        // A saved note leaves the local list; a moved one shows in its new folder only.
        dao.updateTodoNoteStatus(id2, true);
        UserConfig.userBean = a;
        assertEquals(set("k1"), keys(dao.getNoNoteLists(5L)));
        dao.updateTodoNoteFolderId(id1, 6);
        // Folder 5 is now empty for user a: k1 has moved, k2 is saved and k3 belongs to user b.
        assertEquals(set(), keys(dao.getNoNoteLists(5L)));
        assertEquals(set("k1"), keys(dao.getNoNoteLists(6L)));
        assertEquals(6, dao.findTodoNote(id1).getFolderId());

        // Notes without a cloud id, found by that id once they have one.
        dao.updateTodoNoteColudId(id2, 900);
        assertEquals("k2", dao.findCloudTodoNote(900).getKey());
        NoteBean cloud = new NoteBean();
        cloud.setId(901);
        cloud.setNkey("k5");
        cloud.setFolderId(5);
        // The NoteBean's id 901 becomes the note's cloud id, so findCloudTodoNote(901) returns
        // this row.
        long id5 = dao.addNote(cloud);
        assertEquals(id5, (long) dao.findCloudTodoNote(901).getId());
        // k2 and k5 have cloud ids and are left out, but k3 and k4 of user b appear while user a
        // is current, so this list is not limited to the current user.
        assertEquals(set("k1", "k3", "k4"), keys(dao.getNoCNoteLists()));

        dao.delTodoNote(id3);
        assertNull(dao.findTodoNote(id3));
        assertNull(dao.findTodoNote("k3"));
    }

    @Test
    public void usersAndExportDocuments() {
        TodoUser first = dao.addUser(user("u1"));
        assertNotNull(first.getId());
        // Adding an existing unionid returns the row already stored instead of a second one.
        assertEquals(first.getId(), dao.addUser(user("u1")).getId());
        assertEquals(first.getId(), dao.findUnionid("u1").getId());
        assertEquals("u1", dao.findUserId(first.getId()).getUnionid());
        // An empty unionid is refused with null.
        assertNull(dao.addUser(user("")));
        assertTrue(dao.addUser(user("u2")).getId() > first.getId());

        dao.addTodoDocs(7, "doc", "pdf", 5);
        // The same id, title and type again adds no row, so id 7 ends with pdf once and docx once.
        dao.addTodoDocs(7, "doc", "pdf", 5);
        dao.addTodoDocs(7, "doc", "docx", 5);
        dao.addTodoDocs(8, "other", "pdf", 5);
        List<String> docs = new ArrayList<>();
        for (TodoDocs todoDocs : dao.getTodoDocsLists(7)) {
            assertEquals("doc", todoDocs.getTitle());
            docs.add(todoDocs.getContentType());
        }
        assertEquals(2, docs.size());
        assertEquals(set("pdf", "docx"), new HashSet<>(docs));
        // Id 0 gives null, not an empty list.
        assertNull(dao.getTodoDocsLists(0));
    }

    @Test
    public void searchKeywords() throws InterruptedException {
        dao.addSearckKeyWord("apple", 1);
        // Separates the first "apple" from "pear" by at least a second.
        nextSecond();
        dao.addSearckKeyWord("pear", 1);
        dao.addSearckKeyWord("other type", 2);
        nextSecond();
        // Re-adding "apple" a second later moves it ahead of "pear" instead of adding a row, which
        // is why type 1 holds two records.
        dao.addSearckKeyWord("apple", 1);
        assertNull(dao.addSearckKeyWord("", 1));

        List<TodoSearch> records = dao.getSearchRecords(1, 20);
        assertEquals(2, records.size());
        assertEquals("apple", records.get(0).getKeyWord());
        assertEquals("pear", records.get(1).getKeyWord());
        // The second argument caps how many records come back.
        assertEquals(1, dao.getSearchRecords(1, 1).size());

        dao.delAllSearchRecord(1);
        assertTrue(dao.getSearchRecords(1, 20).isEmpty());
        // Clearing type 1 leaves type 2's keywords alone.
        assertEquals("other type", dao.getSearchRecords(2, 20).get(0).getKeyWord());
        dao.addSearckKeyWord("apple", 1);
        // After clearing, the same keyword can be stored again.
        assertEquals(1, dao.getSearchRecords(1, 20).size());
    }
}
