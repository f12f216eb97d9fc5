// Stand-in for the project's app server (every ApiAskService call, the config, customer-online and QQ open API hosts), which can't be had; see AppServer.
package standin.appserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static standin.appserver.AppServer.answer;
import static standin.appserver.AppServer.map;
import static standin.appserver.AppServer.now;
import static standin.appserver.AppServer.ok;
import static standin.appserver.AppServer.toInt;
import static standin.appserver.AppServer.toLong;

/**
 * Part of the app server stand-in ({@link AppServer}): the v1/note/auth calls, kept per user, and
 * feedback, handle records and complaint kinds. Folders: 1 notes, 0 recycle bin, -1 destroyed.
 */
final class Notes {
    private static final String[] COMPLAINTS = {"", "其他", "色情", "暴恐", "政治", "违禁", "辱骂"};

    /** The NoteBean JSON; the transient fields are the server's own. */
    private static final class Note {
        long id;
        String nkey;
        String mkey = "";
        String title = "";
        String description = "";
        String imgUrl = "";
        int isTitle;
        long folderId = 1;
        String updateTime;
        String createTime;
        long position;
        long prev;
        long version;
        transient long uid;
        transient long updated;
        transient long created;
        transient boolean collect;
        transient String accessPwd = "";
        transient String code;
        /** Text moderation: 0 unchecked since the last change, 1 passed, 2 reported. */
        transient int vio;
        transient int broNum;
        transient int colNum;
        transient int shareNum;
        transient int see;
        transient List<Msg> msgs = new ArrayList<>();

        void touch() {
            updated = now();
            updateTime = AppServer.date(updated);
        }

        Map<String, Object> info() {
            return map("id", id, "broNum", broNum, "colNum", colNum, "shareNum", shareNum, "see", see,
                    "accessPwd", accessPwd, "updateTime", updateTime);
        }
    }

    /** The NoteMsgBean JSON. */
    private static final class Msg {
        long id;
        String description;
        String updateTime;
        String imgKey;
        int type;
        int isRead;
    }

    private final List<Note> notes = new ArrayList<>();
    private final List<Map<String, Object>> feedbacks = new ArrayList<>();
    private final Map<String, Integer> records = new HashMap<>();
    private long seq;

    static List<Map<String, Object>> complaints() {
        List<Map<String, Object>> list = new ArrayList<>();
        for (int i = 1; i < COMPLAINTS.length; i++) {
            list.add(map("id", i, "name", COMPLAINTS[i]));
        }
        return list;
    }

    void record(String types) {
        if (types != null) {
            for (String t : types.split(",")) {
                records.merge(t, 1, Integer::sum);
            }
        }
    }

    Object feedback(long uid, Map<String, String> p) {
        feedbacks.add(map("uid", uid, "contactUs", p.get("contactUs"), "description", p.get("description")));
        return ok("提交成功", null);
    }

    void removeUser(long uid) {
        notes.removeIf(n -> n.uid == uid);
    }

    /** @param call the path after "v1/note/auth/" */
    Object route(String call, long uid, Map<String, String> p) {
        switch (call) {
            case "create":
                return create(uid, p.get("key"));
            case "lists":
            case "collect/lists":
                return lists(uid, p, call.startsWith("collect"));
            case "examine":
                return examine(uid, p);
        }
        Note n = null;
        long id = toLong(p.get(call.startsWith("msg/read") ? "noteId" : "id"), 0);
        for (Note each : notes) {
            if (each.uid == uid && each.id == id && each.folderId != -1) {
                n = each;
            }
        }
        if (n == null && !call.equals("destroy")) {
            return answer(60002, "笔记不存在或已删除", null);
        }
        switch (call) {
            case "details":
                n.see++;
                int unread = 0;
                for (Msg m : n.msgs) {
                    unread += m.isRead == 0 ? 1 : 0;
                }
                return ok("ok", map("mkey", n.mkey, "position", n.position, "imgUrl", n.imgUrl, "msgNum", unread,
                        "collect", n.collect, "info", n.info()));
            case "update":
                return update(n, p);
            case "rename":
                if (p.get("title") == null || p.get("title").isEmpty()) {
                    return answer(60003, "标题不能为空", null);
                }
                n.title = p.get("title");
                n.isTitle = 1;
                n.touch();
                return ok("重命名成功", null);
            case "set/pwd":
                if (p.get("pwd") == null || p.get("pwd").isEmpty()) {
                    return answer(60004, "密码不能为空", null);
                }
                n.accessPwd = p.get("pwd");
                return ok("设置成功", n.info());
            case "code":
                if (n.accessPwd.isEmpty()) {
                    return answer(60010, "请先设置访问密码", null);
                }
                if (n.code == null) {
                    n.code = UUID.randomUUID().toString().replace("-", "").substring(0, 10);
                }
                n.shareNum++;
                return ok("ok", map("code", n.code, "vio", n.vio));
            case "pass/text":
                n.vio = 1;
                return ok("ok", null);
            case "collect":
                if (n.collect) {
                    return answer(10010, "已收藏", null);
                }
                n.collect = true;
                n.colNum++;
                return ok("收藏成功", null);
            case "cancel/collect":
                if (!n.collect) {
                    return answer(10013, "已取消收藏", null);
                }
                n.collect = false;
                return ok("取消收藏成功", null);
            case "recycling":
                return folder(n, 0, 10016, "已移入回收站", "笔记已在回收站");
            case "recover":
                return folder(n, 1, 60005, "恢复成功", "笔记已恢复");
            case "destroy":
                return n == null ? answer(10016, "笔记已删除", null) : folder(n, -1, 10016, "删除成功", "笔记已删除");
            case "msg/lists":
                return ok("ok", AppServer.page(AppServer.reversed(n.msgs), toInt(p.get("start"), 0), toInt(p.get("num"), 30)));
            case "msg/read":
                return read(n, p);
        }
        return null;
    }

    private Object create(long uid, String key) {
        if (key == null || key.isEmpty()) {
            return answer(60001, "参数错误", null);
        }
        for (Note n : notes) {
            if (n.uid == uid && key.equals(n.nkey)) {
                return ok("ok", map("id", n.id));
            }
        }
        Note n = new Note();
        n.id = ++seq;
        n.uid = uid;
        n.nkey = key;
        n.touch();
        n.created = n.updated;
        n.createTime = n.updateTime;
        notes.add(n);
        return ok("创建成功", map("id", n.id));
    }

    private Object lists(long uid, Map<String, String> p, boolean collected) {
        long folder = collected ? 1 : toLong(p.get("folderId"), 1);
        String search = p.get("search");
        boolean byCreate = "createTime".equals(p.get("order"));
        List<Note> list = new ArrayList<>();
        for (Note n : notes) {
            if (n.uid == uid && n.folderId == folder && (!collected || n.collect)
                    && (search == null || search.isEmpty() || n.title.contains(search) || n.description.contains(search))) {
                list.add(n);
            }
        }
        // Newest first; notes changed in the same second, the later made first.
        list.sort(Comparator.comparingLong((Note n) -> byCreate ? n.created : n.updated).thenComparingLong(n -> n.id).reversed());
        return ok("ok", AppServer.page(list, toInt(p.get("start"), 0), toInt(p.get("num"), 30)));
    }

    /** Either the saved mark file (mkey, position, prev, ver) or the content shown in lists. */
    private Object update(Note n, Map<String, String> p) {
        if (p.containsKey("mkey")) {
            n.mkey = p.get("mkey");
            n.position = toLong(p.get("position"), n.position);
            n.prev = toLong(p.get("prev"), n.prev);
            n.version = toLong(p.get("ver"), n.version);
        }
        if (p.containsKey("imgUrl")) {
            // A custom title is not sent, an empty description is left out, no image is a literal.
            if (p.containsKey("title")) {
                n.title = p.get("title");
            }
            n.description = p.getOrDefault("description", "");
            n.imgUrl = "404 not found".equals(p.get("imgUrl")) ? "" : p.get("imgUrl");
        }
        n.vio = 0;
        n.touch();
        return ok("保存成功", map("id", n.id));
    }

    private Object folder(Note n, long folder, int sameCode, String msg, String sameMsg) {
        if (n.folderId == folder) {
            return answer(sameCode, sameMsg, null);
        }
        n.folderId = folder;
        if (folder == -1) {
            n.collect = false;
        }
        return ok(msg, null);
    }

    /** type 1: images, items {imgKey, complaintId, noteId}; type 2: text, items {complaintId, noteId, label}. */
    private Object examine(long uid, Map<String, String> p) {
        boolean images = "1".equals(p.get("type"));
        List<String> taken = new ArrayList<>();
        for (JsonElement e : JsonParser.parseString(p.getOrDefault("vios", "[]")).getAsJsonArray()) {
            JsonObject v = e.getAsJsonObject();
            long noteId = toLong(str(v, "noteId"), 0);
            int kind = toInt(str(v, "complaintId"), 1);
            String name = COMPLAINTS[kind > 0 && kind < COMPLAINTS.length ? kind : 1];
            for (Note n : notes) {
                if (n.uid == uid && n.id == noteId) {
                    Msg m = new Msg();
                    m.id = ++seq;
                    m.updateTime = AppServer.date(now());
                    if (images) {
                        m.type = 1;
                        m.imgKey = str(v, "imgKey");
                        m.description = "笔记中的图片涉嫌" + name + "内容，已被屏蔽";
                        taken.add(m.imgKey);
                    } else {
                        m.type = 2;
                        n.vio = 2;
                        String label = str(v, "label");
                        m.description = "笔记内容涉嫌" + name + "内容" + (label == null || label.isEmpty() ? "" : "：" + label);
                    }
                    n.msgs.add(m);
                }
            }
        }
        return ok("ok", taken);
    }

    private Object read(Note n, Map<String, String> p) {
        if ("all".equals(p.get("type"))) {
            for (Msg m : n.msgs) {
                m.isRead = 1;
            }
            return ok("ok", map("type", "all", "id", 0L));
        }
        long id = toLong(p.get("id"), 0);
        for (Msg m : n.msgs) {
            if (m.id == id) {
                m.isRead = 1;
                return ok("ok", map("type", "single", "id", id));
            }
        }
        return answer(60006, "消息不存在", null);
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }
}
