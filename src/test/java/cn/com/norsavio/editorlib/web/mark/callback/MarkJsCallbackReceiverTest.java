/*
 * Feeds tag and param pairs into MarkJsCallbackReceiver.executeCallback and checks what reaches a
 * listener that logs each call as one line. Each test first resets the receiver's static singleton
 * by reflection, so it works on a fresh instance and listener. The log is read only after the main
 * looper is idled, so calls posted there are counted. The cases cover JSON parsed into beans, text
 * read as booleans and numbers, null or empty params, a lower-case tag, and an unknown tag that
 * adds nothing.
 */
package cn.com.norsavio.editorlib.web.mark.callback;

import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cn.com.norsavio.editorlib.web.mark.bean.JsUrlBean;
import cn.com.norsavio.editorlib.web.mark.bean.SaveDataBean;
import cn.com.norsavio.editorlib.web.mark.bean.StyleBean;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Each callback type from the page reaches the listener, parsed as the listener expects. */
@RunWith(RobolectricTestRunner.class)
public class MarkJsCallbackReceiverTest {
    /**
     * Listener calls in arrival order; send clears it before each batch.
     */
    private final List<String> calls = new ArrayList<>();
    private MarkJsCallbackReceiver receiver;

    @Before
    public void setUp() throws Exception {
        // Clearing the static instance makes create() build a new receiver, so a listener set in
        // an earlier test cannot receive these calls.
        Field field = MarkJsCallbackReceiver.class.getDeclaredField("markJsCallbackReceiver");
        field.setAccessible(true);
        field.set(null, null);
        receiver = MarkJsCallbackReceiver.create();
        receiver.setOnMarkJsCallbackListener(new OnMarkJsCallbackListener() {
            public void OnLoaded(boolean loadMark) { calls.add("loaded " + loadMark); }
            public void OnLoadjsed(JsUrlBean bean) { calls.add("loadjsed " + bean.getTag()); }
            public void OnMarkData(String data) { calls.add("mark " + data); }
            public void OnHtmlData(String data) { calls.add("html " + data); }
            public void OnJsonData(String data) { calls.add("json " + data); }
            public void OnTextData(String data) { calls.add("text " + data); }
            public void OnTitleData(String data) { calls.add("title " + data); }
            // A SAVEDATA param that does not parse arrives as a null bean, logged as "save null".
            public void OnSaveData(SaveDataBean bean) { calls.add(bean == null ? "save null" : "save " + bean.getContentType() + " " + bean.getValue()); }
            public void OnMarkImgsData(String data) { calls.add("imgs " + data); }
            public void OnMarkStyles(List<StyleBean> styles) {
                StringBuilder sb = new StringBuilder("styles");
                for (StyleBean style : styles) sb.append(" ").append(style.getName()).append("=").append(style.getValue());
                calls.add(sb.toString());
            }
            public void OnWordsNumber(int number) { calls.add("words " + number); }
            public void OnMarkFocus(boolean focus) { calls.add("focus " + focus); }
            public void OnMarkBlur(boolean blur) { calls.add("blur " + blur); }
            public void OnRendererCrash() { calls.add("crash"); }
            public void OnMarkEditStatus(Boolean blue) { calls.add("edit " + blue); }
        });
    }

    /**
     * Takes alternating tag and param arguments; an odd count throws
     * ArrayIndexOutOfBoundsException at the last tag. It returns the shared calls list itself, so
     * each result must be checked before the next send clears it.
     */
    private List<String> send(String... tagsAndParams) {
        calls.clear();
        for (int i = 0; i < tagsAndParams.length; i += 2) {
            receiver.executeCallback(tagsAndParams[i], tagsAndParams[i + 1]);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return calls;
    }

    @Test
    public void loadingCallbacks() {
        // An empty LOADJSED param gives no call, and the lower-case "loaded" tag is still handled.
        // Its param is read as a boolean, so "TRUE" gives true and "no" gives false.
        assertEquals(Arrays.asList("loadjsed /js/a.js", "loaded true", "loaded false"),
                send("LOADJSED", "{\"tag\":\"/js/a.js\",\"loaded\":true}", "LOADJSED", "", "loaded", "TRUE", "LOADED", "no"));
    }

    @Test
    public void dataCallbacks() {
        // A null MARKDATA param reaches the listener as an empty string, not as null.
        assertEquals(Arrays.asList("mark {\"markdown\":\"a\"}", "mark ", "html <p>a</p>", "json {}", "text a", "title 标题",
                        "imgs [\"/a.jpg\"]"),
                send("MARKDATA", "{\"markdown\":\"a\"}", "MARKDATA", null, "HTMLDATA", "<p>a</p>", "JSONDATA", "{}",
                        "TEXTDATA", "a", "TITLEDATA", "标题", "MARKIMGSDATA", "[\"/a.jpg\"]"));
        assertEquals(Arrays.asList("save pdf QUJD", "save null"),
                send("SAVEDATA", "{\"contentType\":\"pdf\",\"value\":\"QUJD\"}", "SAVEDATA", ""));
    }

    @Test
    public void stateCallbacks() {
        // "x" for WORDSNUMBER gives no call, and MARKFOCUS with "false" gives none either.
        // MARKEDITSTATUS with an empty param is reported as true. The RENDERERCRASH param is not
        // read, and UNKNOWN adds nothing. A style with an empty value keeps its empty value.
        assertEquals(Arrays.asList("styles strong= heading=2", "words 12", "focus true", "blur true", "edit false", "edit true", "crash"),
                send("MARKSTYLES", "[{\"name\":\"strong\",\"value\":\"\"},{\"name\":\"heading\",\"value\":\"2\"}]",
                        "WORDSNUMBER", "12", "WORDSNUMBER", "x", "MARKFOCUS", "true", "MARKFOCUS", "false",
                        "MARKBLUR", "true", "MARKEDITSTATUS", "false", "MARKEDITSTATUS", "", "RENDERERCRASH", "crash",
                        "UNKNOWN", "x"));
    }
}
