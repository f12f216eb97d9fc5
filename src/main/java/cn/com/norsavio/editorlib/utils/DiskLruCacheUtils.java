/*
 * Keeps one string per key in a single shared DiskLruCache, opened lazily. Every public method is
 * synchronized on the class, so the static field is never opened twice or used during a reopen.
 * read, write and flush all go through getDiskLruCache. If the cache is closed or was never
 * opened, that method reopens it under the app cache directory. An I/O or open failure never
 * escapes: read returns "", write returns false and flush does nothing.
 */
package cn.com.norsavio.editorlib.utils;

import android.content.Context;

import com.bumptech.glide.disklrucache.DiskLruCache;

import java.io.File;

/**
 * 本地硬盘缓存：每个key保存一个字符串（笔记草稿、待处理图片、操作记录）。
 * UI线程与工作线程都会调用，所以方法都加锁；未初始化时按默认目录打开。
 */
public class DiskLruCacheUtils {
    private static final String DEFAULT_PATH = "/disk/lru/";
    /**
     * 50 * 1024 * 1024 = 52,428,800 bytes; the cache evicts the least recently used entries beyond
     * this size.
     */
    private static final long DEFAULT_MAX_SIZE = 50 * 1024 * 1024;
    // 固定版本：用versionCode的话，升级后缓存会被清空，草稿也就没了
    private static final int APP_VERSION = 1;
    private static DiskLruCache diskLruCache;

    /**
     * 打开缓存目录，已打开时不再重复打开
     */
    public static synchronized void initDiskLruCache(Context context, String path, long maxSize) {
        // Returns early while an open instance exists, so later calls with a different path or
        // size have no effect until the cache is closed.
        if (diskLruCache != null && !diskLruCache.isClosed()) return;
        try {
            File dir = new File(path);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            // valueCount 1: each entry has one value, which read and write address as index 0.
            diskLruCache = DiskLruCache.open(dir, APP_VERSION, 1, maxSize);
        } catch (Exception e) {
            // Leaves the field null, so the next use tries the open again. Meanwhile read, write
            // and flush fail inside their own catch blocks and return "", false or nothing.
            diskLruCache = null;
        }
    }

    /**
     * Not synchronized itself; it is only called from the synchronized methods, which already hold
     * the class lock that initDiskLruCache takes again.
     */
    private static DiskLruCache getDiskLruCache(Context context) {
        if (diskLruCache == null || diskLruCache.isClosed()) {
            initDiskLruCache(context, context.getApplicationContext().getCacheDir() + DEFAULT_PATH, DEFAULT_MAX_SIZE);
        }
        return diskLruCache;
    }

    /**
     * 读取key对应的内容，没有或读取失败时返回""
     */
    public static synchronized String read(Context context, String key) {
        try {
            DiskLruCache.Value value = getDiskLruCache(context).get(key);
            if (value != null) {
                return value.getString(0);
            }
        } catch (Exception e) {
        }
        return "";
    }

    /**
     * 写入key对应的内容，写入成功返回true
     */
    public static synchronized boolean write(Context context, String key, String value) {
        DiskLruCache.Editor editor = null;
        try {
            // edit returns null while another editor is open for the key, which is reported as a
            // failed write.
            editor = getDiskLruCache(context).edit(key);
            if (editor == null) return false;
            editor.set(0, value);
            editor.commit();
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            if (editor != null) {
                // After a successful commit this does nothing. If set or commit threw, it aborts,
                // so the entry is not left locked and later edits of the key are not refused.
                editor.abortUnlessCommitted();
            }
        }
    }

    /**
     * 把日志写入文件（页面onPause时调用）
     */
    public static synchronized void flush(Context context) {
        try {
            getDiskLruCache(context).flush();
        } catch (Exception e) {
        }
    }
}
