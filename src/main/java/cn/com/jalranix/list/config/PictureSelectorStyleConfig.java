/*
 * Builds a new selector style on each call, painting the title bar and status bar themeBlack and
 * the selection text themeRed. Every other setting stays as the freshly created style objects hold
 * it.
 */
package cn.com.jalranix.list.config;

import android.content.Context;

import androidx.core.content.ContextCompat;

import com.luck.picture.lib.style.PictureSelectorStyle;
import com.luck.picture.lib.style.SelectMainStyle;
import com.luck.picture.lib.style.TitleBarStyle;

import cn.com.jalranix.list.R;

/**
 * Picture selector look in the app's colours.
 */
public class PictureSelectorStyleConfig {

    public static PictureSelectorStyle getPictureSelectorStyle(Context context) {
        // Resolved once and shared by the title bar and the status bar.
        int themeBlack = ContextCompat.getColor(context, R.color.themeBlack);

        TitleBarStyle titleBarStyle = new TitleBarStyle();
        titleBarStyle.setTitleBackgroundColor(themeBlack);

        SelectMainStyle selectMainStyle = new SelectMainStyle();
        selectMainStyle.setStatusBarColor(themeBlack);
        selectMainStyle.setSelectTextColor(ContextCompat.getColor(context, R.color.themeRed));

        PictureSelectorStyle selectorStyle = new PictureSelectorStyle();
        selectorStyle.setTitleBarStyle(titleBarStyle);
        selectorStyle.setSelectMainStyle(selectMainStyle);
        // A fresh object is returned each time, so a caller can change it without affecting other
        // callers.
        return selectorStyle;
    }
}
