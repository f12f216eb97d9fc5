/*
 * Detects installed payment and social apps by package lookup, and checks phone numbers and email
 * addresses against regular expressions.
 */
package cn.com.jalranix.lib.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import java.util.regex.Pattern;

/**
 * App checks need the packages listed under &lt;queries&gt; in the manifest on Android 11+.
 */
public class ValidateUtils {

    private static boolean isInstalled(Context context, String packageName){
        try {
            // Throws NameNotFoundException when the package is absent or not visible to this app,
            // which maps to false.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    // 是否安装微信
    public static boolean isWeixinAvilible(Context context){
        return isInstalled(context, "com.tencent.mm");
    }

    // 是否安装QQ（含QQ轻聊版、TIM）
    public static boolean isQQClientAvailable(Context context){
        // True if any one of the three packages is present.
        return isInstalled(context, "com.tencent.mobileqq") || isInstalled(context, "com.tencent.qqlite")
                || isInstalled(context, "com.tencent.tim");
    }

    // 是否安装支付宝
    public static boolean isAliPayInstalled(Context context){
        // Falls back to any app that can open the alipays: scheme, so a handler other than the
        // named package also counts as installed.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("alipays://platformapi/startApp"));
        return isInstalled(context, "com.eg.android.AlipayGphone")
                || intent.resolveActivity(context.getPackageManager()) != null;
    }

    // 手机号
    public static boolean isMobile(String mobile){
        // Needs exactly 11 digits starting with 1 and then 3-9, e.g. "13800138000" passes and
        // "12800138000" fails; null or empty input is false.
        return !TextUtils.isEmpty(mobile) && Pattern.matches("^1[3-9]\\d{9}$", mobile);
    }

    // 邮箱
    public static boolean isEmail(String email){
        return !TextUtils.isEmpty(email) && Pattern.matches("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$", email);
    }
}
