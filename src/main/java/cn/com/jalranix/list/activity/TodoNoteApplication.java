/*
 * Sets up app-wide state at process start: it copies a bundled default image to disk and stores a
 * Base64 JSON copy beside it, creates a persistent code ID once, starts crash reporting only when
 * the privacy flag allows, opens a 50 MB disk LRU cache under the cache directory, and registers
 * activity lifecycle callbacks. When a NoteEditorActivity stops, the callback posts a
 * BackstageSaveEventMsg of type NOTESAVE on the default EventBus so listeners can save the note;
 * stops of other activities post nothing.
 */
package cn.com.jalranix.list.activity;

import android.app.Activity;
import android.os.Build;
import android.text.TextUtils;

import cn.com.norsavio.editorlib.utils.DiskLruCacheUtils;
import cn.com.norsavio.editorlib.utils.ImgUtils;
import cn.com.jalranix.lib.activity.BaseApplication;
import cn.com.jalranix.lib.utils.FileUtils;
import cn.com.jalranix.lib.utils.MD5Utils;
import cn.com.jalranix.lib.utils.SharedUtils;
import cn.com.jalranix.list.enums.BackstageSaveTypeEnum;
import cn.com.jalranix.list.event.BackstageSaveEventMsg;
import cn.com.jalranix.list.listener.MyActivityLifecycleCallback;

import com.google.gson.Gson;
import com.tencent.bugly.crashreport.CrashReport;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class TodoNoteApplication extends BaseApplication {
    @Override
    public void onCreate() {
        super.onCreate();
        //初始化违规图片文件
        setViolationImgFileBase64();
        //设置CODE
        setCodeId();
        //初始化Crash日志
        initCrash();
        //本地硬盘缓存
        DiskLruCacheUtils.initDiskLruCache(getApplicationContext(), getCacheDir() + "/disk/lru/", 50 * 1024 * 1024);
        // Activity生命周期监听
        registerActivityLifecycleCallbacks(new MyActivityLifecycleCallback() {
            @Override
            public void onActivityStarted(Activity activity) {
                super.onActivityStarted(activity);
            }

            @Override
            public void onActivityStopped(Activity activity) {
                super.onActivityStopped(activity);
                // Only a stopped note editor gets a type set here; the non-null type check below
                // means the message is posted only in that case.
                BackstageSaveEventMsg msg = new BackstageSaveEventMsg();
                if (activity instanceof NoteEditorActivity) {
                    msg.setType(BackstageSaveTypeEnum.NOTESAVE);
                }
                if (msg.getType() != null) {
                    EventBus.getDefault().post(msg);
                }
            }
        });
    }

    /**
     * 初始化Crash日志
     */
    private void initCrash() {
        // Crash reporting is initialised only when SharedUtils.getPrivacy returns true; the device
        // model is set before the SDK is started.
        if (SharedUtils.getPrivacy(TodoNoteApplication.this)) {
            CrashReport.setDeviceModel(getApplicationContext(), Build.MODEL);
            CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);
        }
    }

    /**
     * 设置CODE
     */
    private void setCodeId() {
        // A new ID is made only when the stored one is empty: the MD5 of FileUtils.getKey("CODE",
        // current time) is saved, so later launches keep the first ID.
        if (TextUtils.isEmpty(SharedUtils.getCodeId(TodoNoteApplication.this))) {
            SharedUtils.setCodeId(TodoNoteApplication.this, MD5Utils.stringToMD5(FileUtils.getKey("CODE", System.currentTimeMillis())));
        }
    }

    /**
     * 设置违规图片Base64
     */
    private void setViolationImgFileBase64() {
        String mPicPath = FileUtils.getPicBasePath(TodoNoteApplication.this);
        String mPicBase64Path = FileUtils.getPicBase64BasePath(TodoNoteApplication.this);
        // Both target folders are created when missing, before any file is written into them.
        if (!FileUtils.isFolderExist(mPicPath)) {
            FileUtils.makeFolders(mPicPath);
        }
        if (!FileUtils.isFolderExist(mPicBase64Path)) {
            FileUtils.makeFolders(mPicBase64Path);
        }
        // Asset, file and conversion errors are caught here, so onCreate goes on to the remaining
        // setup steps.
        try {
            String sourceImgPtah = mPicPath + "violation_default_images.jpg";
            String destinationImgPtah = mPicBase64Path + "violation_default_images.jpg.BASE64";
            // The bundled asset is copied only when the jpg is not on disk yet, so later launches
            // reuse the existing copy.
            if (!FileUtils.isFileExist(sourceImgPtah)) {
                InputStream inputStream_Background = getResources().getAssets().open("images/violation/default_images.jpg");
                if (inputStream_Background != null) {
                    FileUtils.writeFile(sourceImgPtah, inputStream_Background);
                }
            }
            if (!FileUtils.isFileExist(mPicBase64Path)) {
                // The Base64 step needs the copied jpg; if the copy did not happen, nothing is
                // written.
                if (FileUtils.isFileExist(sourceImgPtah)) {
                    String mBase64 = ImgUtils.imageToBase64(sourceImgPtah);
                    if (!TextUtils.isEmpty(mBase64)) {
                        // The Base64 text is stored as a JSON object with a single "base64" key;
                        // an empty conversion result writes no file.
                        Map<String, String> map = new HashMap<>();
                        map.put("base64", mBase64);
                        FileUtils.writeFile(destinationImgPtah, new Gson().toJson(map), false);
                    }
                }
            }
        } catch (Exception e) {

        }
    }
}
