/*
 * A WebView subclass whose every constructor routes the caller's context through getFixedContext
 * before handing it to WebView, so that choice of context applies however the view is built,
 * whether in code or from layout XML with attributes and styles.
 */
package cn.com.norsavio.editorlib.web;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.AttributeSet;
import android.webkit.WebView;

public class WebViewBase extends WebView {

    public WebViewBase(Context context) {
        super(getFixedContext(context));
    }

    public WebViewBase(Context context, AttributeSet attrs) {
        super(getFixedContext(context), attrs);
    }

    public WebViewBase(Context context, AttributeSet attrs, int defStyleAttr) {
        super(getFixedContext(context), attrs, defStyleAttr);
    }

    public WebViewBase(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(getFixedContext(context), attrs, defStyleAttr, defStyleRes);
    }

    public WebViewBase(Context context, AttributeSet attrs, int defStyleAttr, boolean privateBrowsing) {
        super(getFixedContext(context), attrs, defStyleAttr, privateBrowsing);
    }

    // Below API 23 the WebView is created with a fresh configuration context.
    public static Context getFixedContext(Context context) {
        // On API 23 and above the caller's context is passed through unchanged; below it, the new
        // context starts from an empty Configuration.
        return (Build.VERSION.SDK_INT < 23) ? context.createConfigurationContext(new Configuration()) : context;
    }
}
