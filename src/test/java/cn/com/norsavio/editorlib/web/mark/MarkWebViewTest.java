/*
 * Drives MarkWebView under Robolectric with evaluateJavascript overridden, so scripts are recorded
 * instead of run. Three calls made before the page is ready stay held through idle time, and also
 * through onPageFinished for another URL. Once mark.html finishes, they are sent in call order,
 * with create's content Base64-encoded from UTF-8 without line breaks. After that, a call is sent
 * without waiting.
 */
package cn.com.norsavio.editorlib.web.mark;

import android.app.Activity;
import android.os.Looper;
import android.util.Base64;
import android.webkit.ValueCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** MarkWebView holds its NoteMark calls until mark.html has loaded, then runs them in order. */
@RunWith(RobolectricTestRunner.class)
public class MarkWebViewTest {

    /**
     * Runs the main-looper tasks that fall due within ms of simulated time, so posted or delayed
     * work can fire.
     */
    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void callsWaitForMarkHtmlThenRunInOrder() {
        final List<String> scripts = new ArrayList<>();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MarkWebView webView = new MarkWebView(activity, null) {
            @Override
            public void evaluateJavascript(String script, ValueCallback<String> resultCallback) {
                scripts.add(script);
            }
        };
        // attached, as in the editor's layout (a detached view holds its posts back)
        activity.setContentView(webView);
        // The view starts loading mark.html from the app's assets by itself; the test makes no
        // load call.
        assertEquals("file:///android_asset/mark.html", shadowOf(webView).getLastLoadedUrl());

        webView.loadScript("/data/files/assets/static/js/abc.js");
        webView.create("key", "{\"markdown\":\"# 你好\"}", "placeholder", "", 0);
        webView.getMarkdown();
        idle(500);
        assertTrue(scripts.isEmpty());

        // another page finishing does not release the queue
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "about:blank");
        idle(500);
        assertTrue(scripts.isEmpty());

        shadowOf(webView).getWebViewClient().onPageFinished(webView, "file:///android_asset/mark.html");
        // 150 ms of simulated idle time is enough for the held calls to go out once the page has
        // finished.
        idle(150);
        String content = Base64.encodeToString("{\"markdown\":\"# 你好\"}".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        assertEquals(Arrays.asList(
                "javascript:NoteMark.loadScript('/data/files/assets/static/js/abc.js');",
                "javascript:NoteMark.create('key','" + content + "','placeholder','',0);",
                "javascript:NoteMark.getMarkdown();"), scripts);

        // once loaded, a call runs at once
        webView.getMarkTitle(150);
        // The number passed to getMarkTitle does not appear in the script.
        assertEquals("javascript:NoteMark.getMarkTitle();", scripts.get(3));
    }
}
