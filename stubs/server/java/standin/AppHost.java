package standin;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.liulishuo.filedownloader.util.FileDownloadProperties;
import com.luck.picture.lib.utils.DoubleUtils;

import cn.com.jalranix.lib.config.UserConfig;
import cn.com.jalranix.lib.utils.FileUtils;
import cn.com.jalranix.lib.utils.SharedUtils;
import cn.com.jalranix.list.dao.DaoManager;
import cn.com.jalranix.obslib.utils.SharedObsUtils;
import cn.com.norsavio.editorlib.utils.DiskLruCacheUtils;
import standin.appserver.AppServer;
import standin.storage.StorageStandIn;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stands in for the Android system around the app under Robolectric: starts the stand-in servers on
 * loopback, points the app's settings at them, starts the launcher activity that the manifest names,
 * starts each activity that the app asks for, ends those that finish, and runs the main looper as time
 * passes. It replaces no class of the app.
 */
public final class AppHost {
    public final AppServer appServer;
    public final StorageStandIn storage;
    public final Application app;
    /** Intents the app sent to other apps (WeChat, the dialer, a store, a file picker...), oldest first. */
    public final List<Intent> outside = new ArrayList<>();
    private final List<ActivityController<? extends Activity>> running = new ArrayList<>();
    private final Set<WebView> offScreenPages = Collections.newSetFromMap(new WeakHashMap<>());
    private final List<ServiceController<? extends Service>> services = new ArrayList<>();
    private final Set<Animation> endedAnimations = Collections.newSetFromMap(new WeakHashMap<>());
    private int startId;
    /** The phone's media store, with the pictures in its gallery. */
    public final MediaStoreStandIn media;

    /**
     * On a phone Retrofit sees the Dalvik VM and hands each reply to the main thread; on the JVM it
     * would answer on OkHttp's threads, where two replies to one activity race. Retrofit chooses once,
     * when it is first used in a sandbox, so start() and each test that builds a Retrofit call this first.
     */
    public static void androidCallbacks() {
        String vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        try {
            Class.forName("retrofit2.Platform", true, AppHost.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        } finally {
            System.setProperty("java.vm.name", vm);
        }
    }

    private AppHost(AppServer appServer, StorageStandIn storage) {
        this.appServer = appServer;
        this.storage = storage;
        this.app = RuntimeEnvironment.getApplication();
        this.media = Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        // the phone has a camera app
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.android.camera";
        camera.activityInfo.name = "com.android.camera.Camera";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
    }

    /** Starts the stand-ins and points the app's settings at them, as a fresh install would find them. */
    public static AppHost start() throws Exception {
        return start(new HashMap<String, String>());
    }

    /** As {@link #start()}, with app config values for the app server (see {@link AppServer#start}). */
    public static AppHost start(Map<String, String> config) throws Exception {
        androidCallbacks();
        forgetStatics();
        // The phone's storage has room (1 GB free), which FileDownloader checks before it writes.
        ShadowStatFs.registerStats("/", 262144, 262144, 262144);
        StorageStandIn storage = StorageStandIn.start(0);
        AppServer appServer = AppServer.start(0, config);
        AppHost host = new AppHost(appServer, storage);
        Application app = host.app;
        SharedUtils.setBaseUrl(app, appServer.baseUrl());
        SharedUtils.setConfigUrl(app, appServer.baseUrl());
        SharedUtils.setCustomerConfigUrl(app, appServer.baseUrl());
        SharedUtils.setQQBaseUrl(app, appServer.baseUrl());
        SharedUtils.setServiceUrl(app, storage.serviceUrl());
        host.serveBinds();
        oneProcess();
        // The phone has a network with internet (the stand-ins).
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities internet = ShadowNetworkCapabilities.newInstance();
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), internet);
        // The phone has a notification sound (one second long) that the app can play.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Settings.System.DEFAULT_NOTIFICATION_URI), new ShadowMediaPlayer.MediaInfo(1000, 0));
        return host;
    }

    /**
     * Robolectric hosts one process, so the ":filedownloader" process that FileDownloader's service
     * runs in on a phone can't be had: bound across one JVM, the service's messages come back to
     * itself and never reach the app's listeners. FileDownloader is told to share the main process,
     * as its "process.non-separate" setting does, and then starts its service there.
     */
    private static void oneProcess() throws Exception {
        Field f = FileDownloadProperties.class.getDeclaredField("processNonSeparate");
        f.setAccessible(true);
        f.set(FileDownloadProperties.getImpl(), true);
    }

    /**
     * Binding a service that the manifest declares gets that service's binder, as on a phone: the
     * service is created when the app first asks its binder for an interface.
     */
    private void serveBinds() throws Exception {
        ServiceInfo[] declared = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services;
        for (ServiceInfo info : declared == null ? new ServiceInfo[0] : declared) {
            Intent intent = new Intent().setClassName(app, info.name);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), new Binder() {
                private IBinder bound;

                @Override
                public IInterface queryLocalInterface(String descriptor) {
                    if (bound == null) {
                        try {
                            @SuppressWarnings("unchecked")
                            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(info.name);
                            ServiceController<? extends Service> c = Robolectric.buildService(cls, intent).create();
                            services.add(c);
                            bound = c.get().onBind(intent);
                        } catch (ClassNotFoundException e) {
                            throw new IllegalStateException(e);
                        }
                    }
                    return bound.queryLocalInterface(descriptor);
                }
            });
        }
    }

    /** The app keeps its settings and database handles in statics; a new run starts without them. */
    private static void forgetStatics() throws Exception {
        for (Class<?> c : new Class<?>[]{SharedUtils.class, SharedObsUtils.class}) {
            Field f = c.getDeclaredField("sharedPreferences");
            f.setAccessible(true);
            f.set(null, null);
        }
        Field dao = DaoManager.class.getDeclaredField("daoManager");
        dao.setAccessible(true);
        dao.set(null, null);
        UserConfig.userBean = null;
        UserConfig.wxCode = null;
        UserConfig.wxErrCode = 0;
        Field files = FileUtils.class.getDeclaredField("appBasePath");
        files.setAccessible(true);
        files.set(null, "");
        // the disk cache the app opened under the last application's cache folder
        Field cache = DiskLruCacheUtils.class.getDeclaredField("diskLruCache");
        cache.setAccessible(true);
        if (cache.get(null) != null) {
            ((Closeable) cache.get(null)).close();
            cache.set(null, null);
        }
        // PictureSelector's double-tap guard holds the last tap's clock time, which a new run's clock starts behind
        Field tapped = DoubleUtils.class.getDeclaredField("lastClickTime");
        tapped.setAccessible(true);
        tapped.setLong(null, 0);
    }

    public void stop() {
        for (int i = running.size() - 1; i >= 0; i--) {
            end(running.get(i));
        }
        running.clear();
        // The process ends: bound services go away and their clients hear it.
        for (ServiceConnection c : new ArrayList<>(shadowOf(app).getBoundServiceConnections())) {
            // Android passes the service's ComponentName here; this passes null.
            c.onServiceDisconnected(null);
        }
        for (ServiceController<? extends Service> c : services) {
            c.destroy();
        }
        appServer.stop();
        storage.stop();
        // The process's statics end with it; the next test's application has other files.
        try {
            forgetStatics();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts the activity that the manifest declares for MAIN / LAUNCHER, as a launcher would. */
    public Activity launch() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(main, 0);
        String name = found.get(0).activityInfo.name;
        main.setClassName(app, name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return open(main);
    }

    @SuppressWarnings("unchecked")
    private Activity open(Intent intent) throws Exception {
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            // The instance already in the task and every activity above it finish; a new one starts.
            for (int i = running.size() - 1; i >= 0; i--) {
                if (running.get(i).get().getClass() == cls && !running.get(i).get().isFinishing()) {
                    for (int j = running.size() - 1; j >= i; j--) {
                        running.get(j).get().finish();
                    }
                    break;
                }
            }
        }
        if (!running.isEmpty()) {
            ActivityController<? extends Activity> below = running.get(running.size() - 1);
            if (!below.get().isFinishing()) {
                // Only paused. Android also stops an activity that a full-screen one covers, so
                // onStop does not run here until the activity ends.
                below.pause();
            }
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
        running.add(controller);
        return controller.get();
    }

    private void end(ActivityController<? extends Activity> controller) {
        Activity activity = controller.get();
        if (!activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    /** Lets about {@code millis} of time pass: the main looper runs, replies arrive, activities come and go. */
    public void run(long millis) throws Exception {
        long step = 20;
        for (long t = 0; t < millis; t += step) {
            Thread.sleep(step);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
            follow();
        }
    }

    /** Runs time on until {@code done} holds or {@code millis} have passed; returns whether it holds. */
    public boolean runUntil(BooleanSupplier done, long millis) throws Exception {
        for (long t = 0; t < millis && !done.getAsBoolean(); t += 100) {
            run(100);
        }
        return done.getAsBoolean();
    }

    private void follow() throws Exception {
        Intent next;
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            startService(next);
        }
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            if (next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())) {
                open(next);
            } else {
                outside.add(next);
            }
        }
        for (int i = running.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = running.get(i);
            finishOffScreenPageLoads(c.get());
            if (c.get().isFinishing() || c.get().isDestroyed()) {
                end(c);
                running.remove(i);
                if (i == running.size() && i > 0 && !running.get(i - 1).get().isFinishing()) {
                    // Only onResume runs. Android would have stopped this activity, so it would
                    // call onRestart and onStart first.
                    running.get(i - 1).resume();
                }
            }
        }
    }

    /**
     * A WebView that an activity keeps off screen (Home's customer-message page) finishes its page
     * loads, as on a phone: its clients get the page-load callbacks for the load already asked for
     * and, from then on, Robolectric's for each new one. Pages on screen are left to the test, which
     * plays the page's part. No script runs here.
     */
    private void finishOffScreenPageLoads(Activity activity) throws IllegalAccessException {
        for (Class<?> c = activity.getClass(); c != Activity.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (!WebView.class.isAssignableFrom(f.getType()) || Modifier.isStatic(f.getModifiers())) {
                    continue;
                }
                f.setAccessible(true);
                WebView page = (WebView) f.get(activity);
                if (page == null || page.isAttachedToWindow() || !offScreenPages.add(page)) {
                    continue;
                }
                ShadowWebView shadow = shadowOf(page);
                shadow.performSuccessfulPageLoadClientCallbacks();
                String url = shadow.getLastLoadedUrl();
                if (url != null) {
                    if (shadow.getWebViewClient() != null) {
                        shadow.getWebViewClient().onPageStarted(page, url, null);
                    }
                    if (shadow.getWebChromeClient() != null) {
                        shadow.getWebChromeClient().onProgressChanged(page, 100);
                    }
                    if (shadow.getWebViewClient() != null) {
                        shadow.getWebViewClient().onPageFinished(page, url);
                    }
                }
            }
        }
    }

    /** Starts a service of the app as Android does: created once, then given each start command. */
    @SuppressWarnings("unchecked")
    private void startService(Intent intent) throws Exception {
        if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(app.getPackageName())) {
            return;
        }
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> c = null;
        for (ServiceController<? extends Service> each : services) {
            c = each.get().getClass().getName().equals(name) ? each : c;
        }
        if (c == null) {
            c = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
            services.add(c);
        }
        // One start id counter serves every service; Android counts each service's start ids
        // separately.
        c.withIntent(intent).startCommand(0, ++startId);
    }

    /**
     * Draws a frame of the top activity as the display would, for what only drawing does: a view
     * whose animation has run its course (Robolectric runs view animations but draws nothing) is
     * told that its animation started and ended, e.g. a pull-to-refresh spinner that then tells its
     * listener. Call it while time passes.
     */
    public void drawFrame() throws Exception {
        endAnimations(top().getWindow().getDecorView());
    }

    private void endAnimations(View view) throws Exception {
        for (Animation animation : shadowOf(view).getAnimations()) {
            if (animation.hasEnded() && endedAnimations.add(animation)) {
                Method start = View.class.getDeclaredMethod("onAnimationStart");
                Method end = View.class.getDeclaredMethod("onAnimationEnd");
                start.setAccessible(true);
                end.setAccessible(true);
                start.invoke(view);
                end.invoke(view);
            }
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            endAnimations(((ViewGroup) view).getChildAt(i));
        }
    }

    /** The activity on top, or null once every activity has finished. */
    public Activity top() {
        return running.isEmpty() ? null : running.get(running.size() - 1).get();
    }

    /** Presses BACK on the top activity, as the system does: the key goes down and comes up. */
    public void back() throws Exception {
        top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        run(100);
    }

    /**
     * What a WebView does once the page it was last asked to load has come: the page joins the
     * history and the clients hear of the start, the page's title (from the app's assets or a
     * loopback server; a page that can't be had has none) and the end. No script runs.
     */
    public void pageLoaded(WebView web) throws Exception {
        ShadowWebView shadow = shadowOf(web);
        String url = shadow.getLastLoadedUrl();
        shadow.pushEntryToHistory(url);
        WebChromeClient chrome = shadow.getWebChromeClient();
        shadow.getWebViewClient().onPageStarted(web, url, null);
        Matcher title = Pattern.compile("<title>(.*?)</title>", Pattern.DOTALL).matcher(page(url));
        if (chrome != null && title.find()) {
            chrome.onReceivedTitle(web, title.group(1).trim());
        }
        if (chrome != null) {
            chrome.onProgressChanged(web, 100);
        }
        shadow.getWebViewClient().onPageFinished(web, url);
        run(100);
    }

    private String page(String url) {
        String asset = "file:///android_asset/";
        try (InputStream in = url.startsWith(asset) ? app.getAssets().open(url.substring(asset.length()))
                : url.startsWith("http://127.0.0.1:") ? new URL(url).openStream() : null) {
            return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    /** A tap on a link in a WebView's page: the WebView asks its client, and loads the link itself unless the client takes it. */
    public void tapLink(WebView web, String url) throws Exception {
        Uri uri = Uri.parse(url);
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return uri; }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
        if (!shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request)) {
            web.loadUrl(url);
            pageLoaded(web);
        }
        run(100);
    }

    /**
     * The user answers the system's dialog for the top activity's permission request (the one it
     * has outstanding; Android turns away a second while one is open), and the answer comes back
     * as Android returns it. As on this SDK for an app that targets 33 or later,
     * READ/WRITE_EXTERNAL_STORAGE are never granted.
     */
    public void answerPermissions(boolean allow) throws Exception {
        Activity activity = top();
        ShadowActivity.IntentForResult asked;
        do {
            asked = shadowOf(activity).getNextStartedActivityForResult();
        } while (!"android.content.pm.action.REQUEST_PERMISSIONS".equals(asked.intent.getAction()));
        String[] names = asked.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        int[] results = new int[names.length];
        for (int i = 0; i < results.length; i++) {
            boolean grant = allow && !names[i].endsWith("_EXTERNAL_STORAGE");
            if (grant) {
                shadowOf(app).grantPermissions(names[i]);
            }
            results[i] = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        Intent answer = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", asked.requestCode, Activity.RESULT_OK, answer);
        run(100);
    }

    /** The user goes over to the other app the app has just started (WeChat...) and comes back: the top activity stops, then starts and resumes. */
    public void returnFromOtherApp() throws Exception {
        ActivityController<? extends Activity> c = running.get(running.size() - 1);
        c.pause().stop();
        c.restart().resume();
        run(100);
    }

    /** Another app is on the phone: only its package, signed with a key of its own; nothing of it runs here. */
    public void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.signatures = new Signature[]{new Signature(("standin:" + packageName).getBytes(StandardCharsets.UTF_8))};
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** Another app (a picker, the camera) answers an intent the top activity started for a result. */
    public void answer(Intent request, int resultCode, Intent data) throws Exception {
        shadowOf(top()).receiveResult(request, resultCode, data);
        run(100);
    }

    /** The first view under root, in layout order, that passes the test; null when none does or root is null. */
    public static View find(View root, Predicate<View> match) {
        if (root == null || match.test(root)) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), match);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The text of every shown TextView of the top activity, in layout order. */
    public String visibleText() {
        StringBuilder text = new StringBuilder();
        collect(top().getWindow().getDecorView(), text);
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    /** Draws the top activity's window into a PNG file (needs GraphicsMode NATIVE). */
    public void screenshot(File png) throws Exception {
        View decor = top().getWindow().getDecorView();
        // Always 1080 x 1920 pixels, whatever display size the test configures.
        int w = 1080, h = 1920;
        decor.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, w, h);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
