/*
 * Robolectric tests for three lib rules. RequestPresenter hands either a response or a failure,
 * with the caller's loading value and tag, to the listener on the main thread. FileUtils builds
 * file names, keys and app paths and reads and writes text files. The rename filter rejects path
 * and shell characters. The send helper fires one Retrofit call at a local HttpServer and returns
 * what the listener received.
 */
package cn.com.jalranix.lib;

import android.app.Application;
import android.os.Looper;
import android.text.InputFilter;
import android.text.SpannedString;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import cn.com.jalranix.lib.http.ReceiveListener;
import cn.com.jalranix.lib.http.RequestPresenter;
import cn.com.jalranix.lib.utils.FileUtils;
import cn.com.jalranix.lib.utils.InputFilterUtils;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.http.GET;
import standin.AppHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Rules of the lib layer that every screen's requests, files and rename dialogs rest on. */
@RunWith(RobolectricTestRunner.class)
public class LibRulesTest {

    /**
     * One GET to "probe", relative to the base URL; the test uses only the raw body type.
     */
    interface Probe {
        @GET("probe")
        Call<ResponseBody> probe();
    }

    /**
     * Returns four slots: "success" or "failure", then the HTTP code or the Throwable, then the
     * loading value and then the tag the listener received.
     */
    private Object[] send(String baseUrl, int loading, Object tag) throws InterruptedException {
        Object[] got = new Object[4];
        CountDownLatch done = new CountDownLatch(1);
        RequestPresenter<ResponseBody> presenter = new RequestPresenter<>(new ReceiveListener<ResponseBody>() {
            @Override
            public void onSuccess(Response<ResponseBody> response, int l, Object t) {
                got[0] = "success"; got[1] = response.code(); got[2] = l; got[3] = t;
                done.countDown();
            }

            @Override
            public void onFailure(Throwable th, int l, Object t) {
                got[0] = "failure"; got[1] = th; got[2] = l; got[3] = t;
                done.countDown();
            }
        });
        AppHost.androidCallbacks();
        presenter.sendParams(new Retrofit.Builder().baseUrl(baseUrl).build().create(Probe.class).probe(), loading, tag);
        // the reply comes to the main thread, as on a phone
        for (int i = 0; i < 500 && done.getCount() > 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            done.await(20, TimeUnit.MILLISECONDS);
        }
        // Fails the test if neither callback came in time.
        assertEquals(0, done.getCount());
        return got;
    }

    @Test
    public void requestPresenterHandsReplyOrFailureOnWithLoadingAndTag() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/probe", exchange -> {
            // -1 as the length means a 404 with no body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        int port = server.getAddress().getPort();
        try {
            Object[] reply = send("http://127.0.0.1:" + port + "/", 2, "NOTE_LISTS");
            assertEquals("success", reply[0]);
            // A 404 still arrives through onSuccess, so callers must check the code themselves.
            assertEquals(404, reply[1]);
            assertEquals(2, reply[2]);
            assertEquals("NOTE_LISTS", reply[3]);
        } finally {
            server.stop(0);
        }
        // The server is stopped, so connecting to the same port fails, and the IOException goes to
        // onFailure with the loading value and tag intact.
        Object[] failure = send("http://127.0.0.1:" + port + "/", 3, "USER_START");
        assertEquals("failure", failure[0]);
        assertTrue(failure[1] instanceof IOException);
        assertEquals(3, failure[2]);
        assertEquals("USER_START", failure[3]);
    }

    @Test
    public void fileNamesKeysAndPaths() {
        // The directory, then three capital letters, "_", 21 digits and the extension upper-cased.
        assertTrue(FileUtils.getCreateFileName("/p/", "photo.png").matches("/p/[A-Z]{3}_\\d{17}\\d{4}\\.PNG"));
        // A name with no extension, or with one the code does not recognise such as "webpxx",
        // falls back to ".JPG".
        assertTrue(FileUtils.getCreateFileName("/p/", "photo").endsWith(".JPG"));
        assertTrue(FileUtils.getCreateFileName("/p/", "a.webpxx").endsWith(".JPG"));
        assertTrue(FileUtils.getCreateFileName("/p/", "a.jpeg").endsWith(".JPEG"));
        // The key is the prefix followed by the same random-and-time body, and it ends with the
        // last four digits of the timestamp, "2345".
        assertTrue(FileUtils.getKey("CODE", 1700000012345L).matches("CODE[A-Z]{3}_\\d{17}\\d{4}2345"));

        Application app = RuntimeEnvironment.getApplication();
        String base = app.getFilesDir().getPath();
        assertEquals(base, FileUtils.getAppBasePath(app));
        assertEquals(base + "/assets/static/js/", FileUtils.getJsBasePath(app));
        assertEquals(base + "/assets/note/images/thumb/base64/", FileUtils.getThumbBase64BasePath(app));
        assertEquals(base + "/assets/doc/down/", FileUtils.getDocDownBasePath(app));

        String file = base + "/assets/note/data/k.json";
        // false overwrites and true appends, so the file ends up holding both writes in order.
        assertTrue(FileUtils.writeFile(file, "{\"a\":1}", false));
        assertTrue(FileUtils.writeFile(file, "x", true));
        assertEquals("{\"a\":1}x", FileUtils.readFile(file, "UTF-8").toString());
        assertTrue(FileUtils.deleteFile(file));
        assertTrue(!FileUtils.isFileExist(file));
    }

    @Test
    public void renameFilterRejectsPathCharacters() {
        InputFilter filter = InputFilterUtils.getRenameInputFilter(RuntimeEnvironment.getApplication());
        SpannedString dest = new SpannedString("note");
        // null means the insertion is accepted unchanged; spaces and digits pass.
        assertNull(filter.filter("my note 1", 0, 9, dest, 4, 4));
        for (String bad : new String[]{"a/b", "a\\b", "c:", "*", "?", "\"", "<x>", "|", "`"}) {
            // "" means the whole insertion is dropped whenever any of these characters appear.
            assertEquals(bad, "", filter.filter(bad, 0, bad.length(), dest, 4, 4).toString());
        }
    }
}
