/*
 * Maps a configured script URL to a local file path: the MD5 text of the URL plus ".js" appended
 * to the JS base path, so the same URL always resolves to the same file name.
 */
package cn.com.jalranix.list.utils;

import android.content.Context;

import cn.com.jalranix.lib.utils.FileUtils;
import cn.com.jalranix.lib.utils.MD5Utils;
import cn.com.jalranix.lib.utils.SharedUtils;

public class UrlUtils {

    public static String getNoteMarkPath(Context mContext) {
        String url = SharedUtils.getNoteMarkUrl(mContext);
        String urlMd5 = MD5Utils.stringToMD5(url);
        return FileUtils.getJsBasePath(mContext) + urlMd5 + ".js";
    }

    public static String getVfsFontsPath(Context mContext) {
        String url = SharedUtils.getVfsFontsUrl(mContext);
        String urlMd5 = MD5Utils.stringToMD5(url);
        return FileUtils.getJsBasePath(mContext) + urlMd5 + ".js";
    }
}
