/*
 * Loads native library app-lib when the class initializes, before its native method can be called.
 */
package cn.com.jalranix.lib.utils;

public class NativeUtils {

    static {
        System.loadLibrary("app-lib");
    }

    public native static String getProjectState(String version, String packageName);
}
