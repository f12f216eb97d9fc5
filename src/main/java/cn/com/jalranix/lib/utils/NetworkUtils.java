/*
 * Reports whether the active network claims internet capability; below API 23 no check is made and
 * the result is always true.
 */
package cn.com.jalranix.lib.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Build;

public class NetworkUtils {
    public static boolean isNetworkState(Context context){
        ConnectivityManager connManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean bCanConnToNet = true;   //true表示网络可用
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            NetworkCapabilities nc = connManager.getNetworkCapabilities(connManager.getActiveNetwork());
            // Missing capabilities count as offline; otherwise only the INTERNET capability is
            // checked, not whether it was validated.
            if (nc == null) {
                bCanConnToNet = false;
            } else {
                bCanConnToNet = nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            }
        }
        return bCanConnToNet;
    }
}
