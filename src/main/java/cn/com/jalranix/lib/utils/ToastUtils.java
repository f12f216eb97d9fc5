package cn.com.jalranix.lib.utils;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

public class ToastUtils {
    /**
     * Server messages may be null, so empty text shows nothing.
     */
    public static void show(Context context, String msg){
        if (TextUtils.isEmpty(msg)) return;
        // The application context keeps the toast from holding a finishing Activity.
        Toast.makeText(context.getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
    }

    public static void showToast(Context context, String msg){
        show(context, msg);
    }
}
