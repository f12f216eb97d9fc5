/*
 * Initializes FileDownloader once when the application process starts, before its activities run.
 */
package cn.com.jalranix.lib.activity;

import android.app.Application;

import com.liulishuo.filedownloader.FileDownloader;

public class BaseApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        FileDownloader.setupOnApplicationOnCreate(this);
    }
}
