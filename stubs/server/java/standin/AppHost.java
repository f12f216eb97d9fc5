package standin;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import com.liulishuo.filedownloader.util.FileDownloadProperties;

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
    private final List<ActivityController<? extends Activity>> running = new ArrayList<>();
    /** What the app asked Android to start in other apps (share sheets, choosers), in order. */
    public final List<Intent> outside = new ArrayList<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;

    private AppHost(AppServer appServer, StorageStandIn storage) {
        this.appServer = appServer;
        this.storage = storage;
        this.app = RuntimeEnvironment.getApplication();
    }

    /** Starts the stand-ins and points the app's settings at them, as a fresh install would find them. */
    public static AppHost start() throws Exception {
        forgetStatics();
        StorageStandIn storage = StorageStandIn.start(0);
        Map<String, String> config = new HashMap<>();
        AppServer appServer = AppServer.start(0, config);
        AppHost host = new AppHost(appServer, storage);
        Application app = host.app;
        SharedUtils.setBaseUrl(app, appServer.baseUrl());
        SharedUtils.setConfigUrl(app, appServer.baseUrl());
        SharedUtils.setCustomerConfigUrl(app, appServer.baseUrl());
        SharedUtils.setQQBaseUrl(app, appServer.baseUrl());
        SharedUtils.setServiceUrl(app, storage.serviceUrl());
        oneProcess();
        host.device();
        return host;
    }

    /**
     * Robolectric hosts one process, so the ":filedownloader" process that FileDownloader's service
     * runs in on a phone can't be had; FileDownloader is told to share the main process, as its
     * "process.non-separate" setting does, and then starts its service there.
     */
    private static void oneProcess() throws Exception {
        Field f = FileDownloadProperties.class.getDeclaredField("processNonSeparate");
        f.setAccessible(true);
        f.set(FileDownloadProperties.getImpl(), true);
    }

    /**
     * What the phone tells the app about itself: a network with internet (the stand-ins), and the
     * space of the disk its files are on.
     */
    private void device() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities internet = ShadowNetworkCapabilities.newInstance();
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), internet);
        File data = app.getDataDir();
        int free = (int) Math.min(Integer.MAX_VALUE, data.getUsableSpace() / ShadowStatFs.BLOCK_SIZE);
        ShadowStatFs.registerStats(data, (int) Math.min(Integer.MAX_VALUE, data.getTotalSpace() / ShadowStatFs.BLOCK_SIZE), free, free);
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
        Field files = FileUtils.class.getDeclaredField("appBasePath");
        files.setAccessible(true);
        files.set(null, "");
        Field cache = DiskLruCacheUtils.class.getDeclaredField("diskLruCache");
        cache.setAccessible(true);
        cache.set(null, null);
        UserConfig.userBean = null;
    }

    public void stop() {
        for (int i = running.size() - 1; i >= 0; i--) {
            end(running.get(i));
        }
        running.clear();
        for (ServiceController<? extends Service> c : services.values()) {
            c.destroy();
        }
        appServer.stop();
        storage.stop();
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
        if (!running.isEmpty()) {
            ActivityController<? extends Activity> below = running.get(running.size() - 1);
            if (!below.get().isFinishing()) {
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
            if (c.get().isFinishing() || c.get().isDestroyed()) {
                end(c);
                running.remove(i);
                if (i == running.size() && i > 0 && !running.get(i - 1).get().isFinishing()) {
                    running.get(i - 1).resume();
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
        ServiceController<? extends Service> c = services.get(name);
        if (c == null) {
            c = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
            services.put(name, c);
        }
        c.withIntent(intent).startCommand(0, ++startId);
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
