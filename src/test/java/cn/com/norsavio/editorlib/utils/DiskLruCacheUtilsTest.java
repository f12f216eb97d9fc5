/*
 * Checks that DiskLruCacheUtils gives back what was written under a key after its static cache
 * handle is dropped and reopened. forgetOpenCache clears that handle by reflection. It runs before
 * initialization so no cache left open elsewhere is reused, and again before reading to act as a
 * new process, where read must open the cache itself.
 */
package cn.com.norsavio.editorlib.utils;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** What is written under a key is still there after the cache is opened again, as in a new process. */
@RunWith(RobolectricTestRunner.class)
public class DiskLruCacheUtilsTest {

    /**
     * The field is static, hence the null target for set.
     */
    private static void forgetOpenCache() throws Exception {
        Field field = DiskLruCacheUtils.class.getDeclaredField("diskLruCache");
        field.setAccessible(true);
        field.set(null, null);
    }

    @Test
    public void keepsValuesAcrossReopen() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        forgetOpenCache();
        // Must be the folder read opens by default, or the reads after the second reset would find
        // nothing.
        String dir = context.getCacheDir() + "/disk/lru/";
        // The size limit is 50 × 1024 × 1024 = 52,428,800 bytes.
        DiskLruCacheUtils.initDiskLruCache(context, dir, 50 * 1024 * 1024);
        // Non-ASCII text and an escaped newline check that the value comes back unchanged.
        String json = "{\"markdown\":\"# 标题\\n正文\",\"lineStyles\":{}}";
        assertTrue(DiskLruCacheUtils.write(context, "nabc_20240101000000000123", "old"));
        // This write replaces "old", so the later reads return the JSON.
        assertTrue(DiskLruCacheUtils.write(context, "nabc_20240101000000000123", json));
        assertTrue(DiskLruCacheUtils.write(context, "handle_record_key", ""));
        // A key never written reads as an empty string, not null.
        assertEquals("", DiskLruCacheUtils.read(context, "back_save_handle_key"));

        // a new process: nothing open, the first read opens the default folder itself
        forgetOpenCache();
        assertEquals(json, DiskLruCacheUtils.read(context, "nabc_20240101000000000123"));
        assertEquals("", DiskLruCacheUtils.read(context, "handle_record_key"));
        // Reading after flush checks that flushing keeps the stored entry readable.
        DiskLruCacheUtils.flush(context);
        assertEquals(json, DiskLruCacheUtils.read(context, "nabc_20240101000000000123"));
    }
}
