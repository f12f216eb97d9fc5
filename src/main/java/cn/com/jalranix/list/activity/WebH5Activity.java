package cn.com.jalranix.list.activity;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import cn.com.jalranix.lib.utils.ToastUtils;
import cn.com.jalranix.lib.utils.ValidateUtils;
import cn.com.jalranix.list.R;

public class WebH5Activity extends BaseHeaderActivity {

    /**
     * Intent extras read in initDatas. url is also passed on to the customer page, and a non-empty
     * title stops page titles from replacing the header.
     */
    private String url;
    private String title;

    private WebView webH5;
    private ProgressBar progress;

    @Override
    public void setContentView() {
        setContentView(R.layout.activity_web_h5);
    }

    @Override
    public void initViews() {
        webH5 = findViewById(R.id.webH5);
        progress = findViewById(R.id.progress);
        initHeader();
    }

    @Override
    public void initDatas() {
        // Either extra may be null. TextUtils.isEmpty treats null and "" alike, so with no url the
        // WebView is still configured but nothing loads.
        url = getIntent().getStringExtra("url");
        title = getIntent().getStringExtra("title");
        if (!TextUtils.isEmpty(title)) {
            setAppTitle(title);
        }

        // Settings and clients are installed before loadUrl so the first page already gets
        // progress updates and link routing. This needs webH5 and progress to be bound first, as
        // initViews does.
        setWebViewParams();

        if (!TextUtils.isEmpty(url)) {
            webH5.loadUrl(url);
        }

    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setWebViewParams() {
        webH5.getSettings().setJavaScriptEnabled(true);
        webH5.getSettings().setAppCachePath(getApplicationContext().getCacheDir().getAbsolutePath());
        webH5.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        webH5.getSettings().setDatabaseEnabled(true);
        webH5.getSettings().setDomStorageEnabled(true);
        webH5.getSettings().setUseWideViewPort(true);
        webH5.getSettings().setLoadWithOverviewMode(true);
        // File access is switched on only from Android Q up; older versions keep the WebView
        // default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            webH5.getSettings().setAllowFileAccess(true);
        }
        webH5.getSettings().setPluginState(WebSettings.PluginState.ON);
        // onPageStarted and onPageFinished only toggle the bar's visibility; its value comes from
        // the chrome client below.
        webH5.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progress.setVisibility(View.GONE);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                progress.setVisibility(View.VISIBLE);
            }

            //加入此代码可以跳转微信
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // WebView calls this String overload on versions before API 24, and the
                // WebResourceRequest overload below does the same routing on newer ones. Returning
                // true stops WebView from loading the link itself. Falling through to super
                // returns false, so ordinary links load in the page.
                if (!TextUtils.isEmpty(url)) {
                    if (url.startsWith("weixin://")) {
                        if (ValidateUtils.isWeixinAvilible(WebH5Activity.this)) {
                            intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            if (url.startsWith("weixin://biz/ww/kefu/")) {
                                reloadUrl();
                            }
                        } else {
                            ToastUtils.show(WebH5Activity.this, "未安装微信");
                        }
                        // The link is consumed whether or not the app is installed, so the WebView
                        // never tries to load the custom scheme.
                        return true;
                    } else if (url.startsWith("market://")) {
                        goToMarket(url);
                        return true;
                    } else if (url.startsWith("mqqwpa://")) {
                        if (ValidateUtils.isQQClientAvailable(WebH5Activity.this)) {
                            startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
                        } else {
                            ToastUtils.show(WebH5Activity.this, "未安装QQ");
                        }
                        return true;
                    } else if (url.startsWith("customer://")) {
                        openCustomer();
                        return true;
                    } else if (url.startsWith("tel:")) {
                        // If no activity handles tel:, the exception is only printed and the link
                        // is still consumed.
                        try {
                            startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                        return true;
                    }
                }
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Same prefix routing as the String overload, with the link read from
                // request.getUrl(). A null Uri or an empty string skips every branch and goes to
                // super.
                if (request.getUrl() != null && !TextUtils.isEmpty(request.getUrl().toString())) {
                    if (request.getUrl().toString().startsWith("weixin://")) {
                        if (ValidateUtils.isWeixinAvilible(WebH5Activity.this)) {
                            intent = new Intent("android.intent.action.VIEW", request.getUrl());
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            if (request.getUrl().toString().startsWith("weixin://biz/ww/kefu/")) {
                                reloadUrl();
                            }
                        } else {
                            ToastUtils.show(WebH5Activity.this, "未安装微信");
                        }
                        return true;
                    } else if (request.getUrl().toString().startsWith("market://")) {
                        goToMarket(request.getUrl().toString());
                        return true;
                    } else if (request.getUrl().toString().startsWith("mqqwpa://")) {
                        if (ValidateUtils.isQQClientAvailable(WebH5Activity.this)) {
                            startActivity(new Intent("android.intent.action.VIEW", request.getUrl()));
                        } else {
                            ToastUtils.show(WebH5Activity.this, "未安装QQ");
                        }
                        return true;
                    } else if (request.getUrl().toString().startsWith("customer://")) {
                        openCustomer();
                        return true;
                    } else if (request.getUrl().toString().startsWith("tel:")) {
                        try {
                            startActivity(new Intent("android.intent.action.VIEW", request.getUrl()));
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                        return true;
                    }
                }
                return super.shouldOverrideUrlLoading(view, request);
            }
        });

        webH5.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // Passes WebView's 0 to 100 load percentage straight to the bar.
                progress.setProgress(newProgress);
            }

            @Override
            public void onReceivedTitle(WebView view, String pageTitle) {
                super.onReceivedTitle(view, pageTitle);
                // Page titles fill the header only when there is no title extra. With title null
                // and a page titled "Help", the header becomes "Help"; with a title extra, page
                // titles are ignored.
                if (TextUtils.isEmpty(title) && !TextUtils.isEmpty(pageTitle)) {
                    setAppTitle(pageTitle);
                }
            }
        });

    }

    /**
     * Opens the customer page through the inherited Jump helper. It passes the url extra this
     * activity started with as sourceUrl, not the page shown now.
     */
    private void openCustomer() {
        intent = new Intent(this, CustomerOnlineActivity.class);
        intent.putExtra("sourceUrl", url);
        Jump(intent);
    }

    /**
     * Steps back one entry in the WebView history when there is one; otherwise it does nothing.
     */
    private void reloadUrl() {
        if (webH5.canGoBack()) {
            webH5.goBack();
        }
    }

    // The "package" placeholder in the market link is replaced with this app's package name
    private void goToMarket(String url) {
        if (!TextUtils.isEmpty(url)) {
            Uri uri = Uri.parse(url.replace("package", getPackageName()));
            Intent it = new Intent("android.intent.action.VIEW", uri);
            try {
                startActivity(it);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void setListener() {

    }

    @Override
    public void setDatas() {

    }

    @Override
    public void onAppBack() {
        // webH5 is null until initViews binds it, so a back before that just closes the activity.
        if (webH5 == null) {
            finish();
            return;
        }
        if (webH5.canGoBack()) {
            webH5.goBack();
        } else {
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first event of a held back key is handled, so holding the key does not walk
        // back several pages. Back events are always consumed here, and other keys go to super.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            onAppBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View view) {

    }
}
