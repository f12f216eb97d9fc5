package cn.com.jalranix.list.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import cn.com.jalranix.lib.utils.SharedUtils;
import cn.com.jalranix.lib.utils.ToastUtils;
import cn.com.jalranix.lib.utils.ValidateUtils;
import cn.com.jalranix.list.R;

public class WebPayActivity extends BaseHeaderActivity {

    private String url;
    private String title;

    private WebView webPay;
    private ProgressBar progress;
    /**
     * Set to true only when a payment app is launched and never reset, so every later ResumeDatas
     * call schedules finish.
     */
    private Boolean isJumpPay = false;
    /**
     * Built with no arguments while the activity is being created, so it binds to the main
     * thread's looper and posted runnables run there.
     */
    private Handler handler = new Handler();

    @Override
    public void setContentView() {
        setContentView(R.layout.activity_web_pay);
    }

    @Override
    public void initViews() {
        initHeader();
        webPay = findViewById(R.id.webPay);
        progress = findViewById(R.id.progress);
    }

    @Override
    public void initDatas() {
        url = getIntent().getStringExtra("url");
        title = getIntent().getStringExtra("title");
        if (!TextUtils.isEmpty(title)) {
            setAppTitle(title);
        }

        setWebViewParams();

        if (!TextUtils.isEmpty(url)) {
            webPay.loadUrl(url);
        }
    }

    // Close this page shortly after returning from the payment app
    @Override
    public void ResumeDatas() {
        // While isJumpPay is still false, as on the first resume after creation, nothing is
        // scheduled.
        if (isJumpPay) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, 200);
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setWebViewParams() {
        webPay.getSettings().setJavaScriptEnabled(true);
        webPay.getSettings().setAppCachePath(getApplicationContext().getCacheDir().getAbsolutePath());
        webPay.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        webPay.getSettings().setDatabaseEnabled(true);
        webPay.getSettings().setDomStorageEnabled(true);
        webPay.getSettings().setUseWideViewPort(true);
        webPay.getSettings().setLoadWithOverviewMode(true);
        // File access is switched on only from Android Q up; older versions keep the WebView
        // default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            webPay.getSettings().setAllowFileAccess(true);
        }
        webPay.getSettings().setPluginState(WebSettings.PluginState.ON);
        webPay.setWebViewClient(new WebViewClient() {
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
                // WebView uses this String overload before API 24. Returning true keeps it from
                // loading the custom scheme, and any other link falls through to super and loads
                // in the page.
                if (!TextUtils.isEmpty(url)) {
                    if (url.startsWith("weixin://")) {
                        if (ValidateUtils.isWeixinAvilible(WebPayActivity.this)) {
                            // The flag is set before the launch so that the next ResumeDatas
                            // closes this page.
                            isJumpPay = true;
                            intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            Jump(intent);
                            // Right after the hand-off, the WebView is pointed at the base pay url
                            // from SharedUtils.
                            loadWxUrl();
                        } else {
                            ToastUtils.show(WebPayActivity.this, "未安装微信");
                        }
                        return true;
                    } else if (url.startsWith("alipays://")) {
                        if (ValidateUtils.isAliPayInstalled(WebPayActivity.this)) {
                            isJumpPay = true;
                            intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            Jump(intent);
                        } else {
                            ToastUtils.show(WebPayActivity.this, "未安装支付宝");
                        }
                        return true;
                    }
                }
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Same routing as the String overload, with the link read from request.getUrl(). A
                // null Uri or an empty string goes straight to super.
                if (request.getUrl() != null && !TextUtils.isEmpty(request.getUrl().toString())) {
                    if (request.getUrl().toString().startsWith("weixin://")) {
                        if (ValidateUtils.isWeixinAvilible(WebPayActivity.this)) {
                            isJumpPay = true;
                            intent = new Intent("android.intent.action.VIEW", request.getUrl());
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            Jump(intent);
                            loadWxUrl();
                        } else {
                            ToastUtils.show(WebPayActivity.this, "未安装微信");
                        }
                        return true;
                    } else if (request.getUrl().toString().startsWith("alipays://")) {
                        if (ValidateUtils.isAliPayInstalled(WebPayActivity.this)) {
                            isJumpPay = true;
                            intent = new Intent("android.intent.action.VIEW", request.getUrl());
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            Jump(intent);
                        } else {
                            ToastUtils.show(WebPayActivity.this, "未安装支付宝");
                        }
                        return true;
                    }
                }
                return super.shouldOverrideUrlLoading(view, request);
            }

        });

        webPay.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                progress.setProgress(newProgress);
            }

            @Override
            public void onReceivedTitle(WebView view, String pageTitle) {
                super.onReceivedTitle(view, pageTitle);
                // Page titles fill the header only when no title extra was given. With title null
                // and a page titled "Pay", the header shows "Pay".
                if (TextUtils.isEmpty(title) && !TextUtils.isEmpty(pageTitle)) {
                    setAppTitle(pageTitle);
                }
            }
        });
    }

    @Override
    public void setListener() {

    }

    @Override
    public void setDatas() {

    }

    private void loadWxUrl() {
        webPay.loadUrl(SharedUtils.getBaseWxPayUrl(this));
    }

    @Override
    public void onClick(View view) {

    }

}
