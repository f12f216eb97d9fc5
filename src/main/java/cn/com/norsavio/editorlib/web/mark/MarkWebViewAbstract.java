/*
 * Sets up the editor WebView: it enables JavaScript and storage, registers a callback receiver
 * under the name MARK, installs clients that track page loading and renderer loss, and loads the
 * bundled mark.html page. exec is the path by which scripts reach the page; it retries every 100
 * ms until onPageFinished has marked that page as loaded, then runs the script. isReady is the
 * state shared between the two.
 */
package cn.com.norsavio.editorlib.web.mark;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.com.norsavio.editorlib.web.WebViewBase;
import cn.com.norsavio.editorlib.web.mark.callback.MarkJsCallbackReceiver;

public class MarkWebViewAbstract extends WebViewBase {

    private static final String JS_CALLBACK = "MARK";
    private static final String SETUP_HTML = "file:///android_asset/mark.html";
    /**
     * Set only in onPageFinished; true while the last finished page was SETUP_HTML.
     */
    private boolean isReady = false;
    /**
     * Holds this view so onRenderProcessGone can tell whether the lost renderer belonged to it.
     */
    private WebView mWebView = null;
    private boolean debug = false;


    public MarkWebViewAbstract(Context context) {
        // Delegates to the two-argument constructor so the same setup and page load run.
        this(context, null);
    }

    public MarkWebViewAbstract(Context context, AttributeSet attrs) {
        super(context, attrs);

        mWebView = this;

        setScrollBarStyle(MarkWebViewAbstract.SCROLLBARS_INSIDE_OVERLAY);
        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);

        // Turn on DOM storage and JavaScript - required for the Web editor to function
        WebSettings eds = getSettings();

        eds.setJavaScriptEnabled(true);
        // Page script reaches the receiver under the name MARK.
        addJavascriptInterface(MarkJsCallbackReceiver.create(), JS_CALLBACK);
        eds.setAppCachePath(context.getApplicationContext().getCacheDir().getAbsolutePath());
        eds.setCacheMode(WebSettings.LOAD_DEFAULT);
        eds.setDatabaseEnabled(true);
        eds.setDomStorageEnabled(true);
        eds.setUseWideViewPort(true);
        eds.setLoadWithOverviewMode(true);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            eds.setAllowFileAccess(true);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            eds.setAllowFileAccessFromFileURLs(false);
        }

        eds.setPluginState(WebSettings.PluginState.ON);

        setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Any other finished URL sets isReady back to false, which makes exec queue
                // scripts again.
                isReady = url.equalsIgnoreCase(SETUP_HTML);
            }

            /**
             * 当前WebView渲染进程异常终止时，会回调该方法。
             * 如果没有重写，则在渲染进程手动kill掉时，app会crash，具体后果看APP行为
             */
            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                // Handling runs only on API 26 and above; earlier versions return false.
                if (Build.VERSION.SDK_INT >= 26) {
                    super.onRenderProcessGone(view, detail);
                    try {
                        // A renderer loss for some other WebView is left unhandled by returning
                        // false.
                        if (null == mWebView || null == view || mWebView != view) {
                            return false;
                        }

                        // Renderer was killed rather than crashed: detach and destroy the view.
                        if (!detail.didCrash() && view != null) {
                            // If the view has no parent, removeView is called on null and throws,
                            // and the catch turns that into false.
                            ViewGroup parent = (ViewGroup) view.getParent();
                            parent.removeView(view);
                            view.destroy();
                        }

                        // The receiver is told of the loss with the RENDERERCRASH key whether the
                        // renderer crashed or was killed.
                        MarkJsCallbackReceiver.create().executeCallback("RENDERERCRASH", "crash");

                        return true;
                    } catch (Exception e) {
                        return false;
                    }
                }
                return false;
            }
        });

        setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                // Console output is logged only while debug is on.
                if (debug && !TextUtils.isEmpty(consoleMessage.message()))
                    Log.e("console", consoleMessage.message());
                return super.onConsoleMessage(consoleMessage);
            }
        });

        // Set up the html
        loadUrl(SETUP_HTML);
    }

    // 执行JS之前判断WebView是否加载完毕，未加载完毕，循环检查是否加载完毕，避免出现加载未完成却使用WebView的情况
    protected void exec(final String trigger) {
        if (this.isReady) {
            if (debug && !TextUtils.isEmpty(trigger))
                Log.e("trigger", trigger);
            this.execJavaScript(trigger);
        } else {
            final MarkWebViewAbstract me = this;
            // Re-enters exec after 100 ms, so a script waits with no time limit while isReady
            // stays false.
            postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            me.exec(trigger);
                        }
                    },
                    100L);
        }
    }

    private void execJavaScript(String javascript) {
        String js = "javascript:" + javascript;

        // evaluateJavascript is given a null callback, so any value the script returns is dropped;
        // before KitKat the script runs through loadUrl.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            evaluateJavascript(js, null);
        else
            loadUrl(js);
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }
}
