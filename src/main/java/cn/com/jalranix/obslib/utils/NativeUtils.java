/*
 * Exposes native signing functions from the obs-lib library; each turns a timestamp string into a
 * signature string.
 */
package cn.com.jalranix.obslib.utils;

public class NativeUtils {
    static {
        System.loadLibrary("obs-lib");
    }

    /**
     * 获取百度云OBS加签算法
     */
    public static native String getBaiduBosState(String timestamp);

    /**
     * 获取华为云OBS加签算法
     */
    public static native String getHuaWeiCloudToken(String timestamp);

    /**
     * 获取阿里云OBS STS加签算法
     */
    public static native String getAliOssStsToken(String timestamp);

}
