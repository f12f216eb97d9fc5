/*
 * Hosts an online customer-service page in a WebView and picks which page to show once a
 * service-status query answers or a 1.5-second delay passes. initDatas builds two addresses: a
 * chat page carrying the user's name, id, avatar, profile rows and a goods card, and a fallback
 * page. setDatas starts the status request through the base class. Its onSuccess posts the
 * response to the handler, which chooses between the two addresses. The WebView client intercepts
 * navigation: links to office or PDF files offer a download into a document folder, app schemes
 * open other apps, and only customer-service pages load in place. File-chooser requests from the
 * page go through a chooser popup, a permission step and then a picture selector or system
 * document picker, and results return through the stored upload callback, with null on cancel or
 * failure.
 */
package cn.com.jalranix.list.activity;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.activity.result.ActivityResult;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import cn.com.jalranix.lib.api.ApiAskService;
import cn.com.jalranix.lib.bean.AboutBean;
import cn.com.jalranix.lib.bean.QiyuCustomerBean;
import cn.com.jalranix.lib.bean.QiyuCustomerOnlineBean;
import cn.com.jalranix.lib.bean.VipBean;
import cn.com.jalranix.lib.config.ProjectConfig;
import cn.com.jalranix.lib.config.UserConfig;
import cn.com.jalranix.lib.utils.EncodingUtils;
import cn.com.jalranix.lib.utils.FileUtils;
import cn.com.jalranix.lib.utils.SharedUtils;
import cn.com.jalranix.lib.utils.TimeUtils;
import cn.com.jalranix.lib.utils.ToastUtils;
import cn.com.jalranix.lib.utils.ValidateUtils;
import cn.com.jalranix.list.R;
import cn.com.jalranix.list.config.GlideEngine;
import cn.com.jalranix.list.config.ImageFileCompressEngine;
import cn.com.jalranix.list.config.MeSandboxFileEngine;
import cn.com.jalranix.list.config.PictureSelectorStyleConfig;
import cn.com.jalranix.list.data.CustomerGoodsData;
import cn.com.jalranix.list.view.OpenFileView;
import cn.com.jalranix.list.view.PermissionView;

import com.google.gson.Gson;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloader;
import com.luck.picture.lib.basic.PictureSelector;
import com.luck.picture.lib.config.SelectMimeType;
import com.luck.picture.lib.config.SelectModeConfig;
import com.luck.picture.lib.engine.CompressFileEngine;
import com.luck.picture.lib.engine.ImageEngine;
import com.luck.picture.lib.engine.UriToFileTransformEngine;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.interfaces.OnCallbackListener;
import com.luck.picture.lib.interfaces.OnPermissionDeniedListener;
import com.luck.picture.lib.interfaces.OnResultCallbackListener;
import com.luck.picture.lib.permissions.PermissionConfig;
import com.luck.picture.lib.style.PictureSelectorStyle;
import com.luck.picture.lib.utils.SdkVersionUtils;
import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.core.BasePopupView;
import com.lxj.xpopup.interfaces.OnConfirmListener;
import com.lxj.xpopup.interfaces.SimpleCallback;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Response;

public class CustomerOnlineActivity extends BaseHeaderActivity
        implements OpenFileView.OnOpenFileListener, OnPermissionDeniedListener {

    /**
     * What value of the status message, sent both by the delayed fallback in getCustomerOnline and
     * by onSuccess when the body is a QiyuCustomerOnlineBean.
     */
    private final static int CUSTOMERONLINE = 20001;
    /**
     * Set true once the user picks camera or gallery in the chooser popup, so that popup's dismiss
     * callback does not cancel the upload; reset on every dismiss.
     */
    private boolean isPicture = false;
    /**
     * Same role as isPicture, for the permission explanation popup: true once the user answers, so
     * dismissing it does not send a second null.
     */
    private boolean isPermission = false;
    private WebView webCustomer;
    private ProgressBar progress;
    /**
     * url is the live chat page, wxUrl the fallback page, sUrl the about page with app and domain
     * info as query JSON, and sourceUrl the caller's page or sUrl.
     */
    private String url, wxUrl, sUrl, sourceUrl, source, docBasePath;
    /**
     * File-chooser callback saved in onShowFileChooser and answered later by onUplaodReceiveValue
     * from whichever picker path finishes.
     */
    private ValueCallback uploadValueCallback;
    private OpenFileView openFileView;
    private PermissionView permissionView;
    private String nickname = "", uid = "", avatarUrl = "", staffid = "";
    private QiyuCustomerOnlineBean qiyuCustomerOnlineBean;
    private Map<String, String> appInfo, domainInfo;
    private AboutBean aboutBean;
    private Message msg;
    /**
     * 1 when the caller passed goods data in the intent, 0 when a default card is built; sent as
     * the send query parameter.
     */
    private int send = 0;
    private CustomerGoodsData goodsData;
    private List<VipBean> listVips;
    private List<UseBean> listUses;

    /**
     * requestCode becomes 1002 only when the document picker is launched, so onActivityResult can
     * tell its result apart. mimeType is 1 for the camera and 2 for the gallery or documents.
     */
    private int requestCode = -1, mimeType = -1;
    private PictureSelectorStyle selectorStyle;
    private MeOnResultCallbackListener meOnResultCallbackListener;
    private ImageEngine imageEngine;
    private CompressFileEngine compressFileEngine;
    private UriToFileTransformEngine uriToFileTransformEngine;

    /**
     * Runs on the looper of the thread that builds the activity. It receives both the delayed
     * fallback and the network result, and also closes the loading title for message 1002.
     */
    private Handler handler = new Handler(Looper.myLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case CUSTOMERONLINE:
                    // Whichever status message is handled drops any still-pending one. A real
                    // response arriving first cancels the 1.5 s fallback.
                    this.removeMessages(CUSTOMERONLINE);
                    // Closes the title loading indicator as soon as a status outcome is handled.
                    this.sendEmptyMessage(1002);
                    // The delayed fallback carries no object, so the bean is null here, the check
                    // below is skipped and url is loaded.
                    qiyuCustomerOnlineBean = (QiyuCustomerOnlineBean) msg.obj;
                    Boolean isOk = true;
                    try {
                        // valid answer without an available staff member: use the WeChat customer page
                        if (qiyuCustomerOnlineBean != null
                                && qiyuCustomerOnlineBean.getStateCode() == 0
                                && qiyuCustomerOnlineBean.getData() != null
                                && (qiyuCustomerOnlineBean.getData().getCode() == 200 || qiyuCustomerOnlineBean.getData().getMessage().toLowerCase().equals("success"))
                                && (qiyuCustomerOnlineBean.getData().getList() == null
                                || qiyuCustomerOnlineBean.getData().getList().size() == 0
                                || ((QiyuCustomerBean) qiyuCustomerOnlineBean.getData().getList().get(0)).getStatus() != 1)
                        ) {
                            // Example: stateCode 0, data code 200 and an empty list, or a first
                            // entry whose status is 2, select wxUrl. A first entry with status 1,
                            // or a non-zero stateCode, keeps url.
                            isOk = false;
                        }
                    } catch (Exception e) {
                        // Any exception in the check also selects the fallback. Examples are a
                        // null message when the code is not 200, or a list item that is not a
                        // QiyuCustomerBean.
                        isOk = false;
                    }
                    if (isOk) {
                        webCustomer.loadUrl(url);
                    } else {
                        webCustomer.loadUrl(wxUrl);
                    }
                    break;
                case 1002:
                    disMissTitleLoading();
                    break;
            }
            super.handleMessage(msg);
        }
    };

    public CustomerOnlineActivity() {
    }

    @Override
    public void setContentView() {
        setContentView(R.layout.activity_customer_online);
    }

    @Override
    public void initViews() {
        initHeader();
        // webCustomer must exist before initDatas calls setWebViewParams.
        webCustomer = (WebView) findViewById(R.id.webCustomer);
        progress = (ProgressBar) findViewById(R.id.progress);
        openFileView = new OpenFileView(this);
        permissionView = new PermissionView(this);
    }

    @Override
    public void initDatas() {
        setAppTitle(getString(R.string.my_customer));
        // Optional extras: source labels where the chat was opened from, sourceUrl is placed in
        // the default goods card, and goodsData replaces that card.
        source = getIntent().getStringExtra("source");
        sourceUrl = getIntent().getStringExtra("sourceUrl");
        goodsData = (CustomerGoodsData) getIntent().getSerializableExtra("goodsData");

        // Creates the document download folder up front, so downDoc and isInDocFolder can resolve
        // paths against it.
        docBasePath = FileUtils.getDocDownBasePath(this);
        if (!FileUtils.isFolderExist(docBasePath)) {
            FileUtils.makeFolders(docBasePath);
        }
        // Configures the WebView before any page is loaded by the handler.
        setWebViewParams();
        setLoginUser();
        listVips = SharedUtils.getVipLists(this);
        listUses = new ArrayList<>();
        aboutBean = SharedUtils.getAbout(this);
        // A logged-in user is identified by union id and described by profile rows. Otherwise the
        // device code id is used, listUses stays empty and the chat page gets the about page as
        // its source.
        if (UserConfig.userBean != null) {
            nickname = UserConfig.userBean.getNickname();
            uid = "todo.list_" + UserConfig.userBean.getUnionid();
            avatarUrl = (UserConfig.userBean.getUserInfo() != null && !TextUtils.isEmpty(UserConfig.userBean.getUserInfo().getImgUrl())) ? UserConfig.userBean.getUserInfo().getImgUrl() : "";
            // Needs nickname set above and listUses created, since it reads this.nickname and
            // appends to the list.
            setUseInfo();
        } else {
            uid = "todo.list_" + SharedUtils.getCodeId(this);
        }
        // Without a source extra, the label is the app name followed by "-MI".
        if (TextUtils.isEmpty(source)) {
            source = getString(R.string.app_name) + "-MI";
        }
        appInfo = new HashMap<>();
        appInfo.put("iconUrl", SharedUtils.getAppLogoUrl(this));
        appInfo.put("name", getString(R.string.app_name));
        appInfo.put("desc", (aboutBean != null && !TextUtils.isEmpty(aboutBean.getDescription())) ? aboutBean.getDescription() : "笔记实时编辑，数据云端保存");
        appInfo.put("version", "v " + ProjectConfig.appVer);
        domainInfo = new HashMap<>();
        domainInfo.put("pcTips", (aboutBean != null && !TextUtils.isEmpty(aboutBean.getTip())) ? aboutBean.getTip() : "访问官网，了解更多详情");
        domainInfo.put("pcSite", (aboutBean != null && !TextUtils.isEmpty(aboutBean.getSiteUrl())) ? aboutBean.getSiteUrl() : "http://www.site.example");
        domainInfo.put("copyright", (aboutBean != null && !TextUtils.isEmpty(aboutBean.getCopyright())) ? aboutBean.getCopyright() : "Copyright © " + TimeUtils.getYear() + " All Rights Reserved");
        // Each about field falls back to a built-in value when the stored bean is null or the
        // field is empty.
        sUrl = (aboutBean != null && !TextUtils.isEmpty(aboutBean.getAboutUrl())) ? aboutBean.getAboutUrl() : "http://m.comm.vendor.example/m/about.html";
        // The JSON is appended unencoded here. It becomes safe inside url only where sUrl is
        // passed through encodeURIComponent below.
        sUrl = sUrl + "?appInfo=" + new Gson().toJson(appInfo) + "&domainInfo="
                + new Gson().toJson(domainInfo);
        // sourceUrl from the intent wins. It only reaches the chat page as the url field of the
        // default goods card.
        if (TextUtils.isEmpty(sourceUrl)) sourceUrl = sUrl;
        // With no goods data passed in, a card describing the app itself is built and marked not
        // sent by the user. send = 0 tells the page this is the default card.
        if (goodsData == null) {
            goodsData = new CustomerGoodsData();
            goodsData.setSendByUser(0);
            goodsData.setActionText("发送咨询");
            goodsData.setActionTextColor("#fd3456");
            goodsData.setTitle(getString(R.string.app_name));
            goodsData.setDesc("v " + ProjectConfig.appVer);
            goodsData.setPicture(SharedUtils.getAppLogoUrl(this));
            goodsData.setNote("查看");
            goodsData.setUrl(sourceUrl);
            send = 0;
        } else {
            send = 1;
        }
        // Name, avatar, source, source page and goods JSON are URI-encoded. uid and staffid are
        // inserted as they are. The source page is the user-info page with the listUses JSON when
        // profile rows exist, otherwise sUrl.
        url = SharedUtils.getCustomerUrl(this) + "?name=" + (TextUtils.isEmpty(nickname) ? "" : EncodingUtils.encodeURIComponent(nickname))
                + "&uid=" + uid + "&avatarUrl=" + (!TextUtils.isEmpty(avatarUrl) ? EncodingUtils.encodeURIComponent(avatarUrl) : "")
                + "&source=" + EncodingUtils.encodeURIComponent(source)
                + "&sourceUrl=" + EncodingUtils.encodeURIComponent((listUses.size() > 0 ? "http://m.comm.vendor.example/m/userinfo.html?userInfo=" + new Gson().toJson(listUses) : sUrl))
                + "&staffid=" + staffid + "&goodsData=" + EncodingUtils.encodeURIComponent(new Gson().toJson(goodsData))
                + "&send=" + send;
        // Fallback page; the stored customer id is passed encoded as the curl parameter.
        wxUrl = "http://m.comm.vendor.example/m/customer-wx.html?curl=" + EncodingUtils.encodeURIComponent(SharedUtils.getWxCustomerUrl(this));
    }

    @Override
    public void setDatas() {
        // The picker style and engines are created once here and reused by every goPictureSelector
        // call.
        selectorStyle = PictureSelectorStyleConfig.getPictureSelectorStyle(this);
        imageEngine = GlideEngine.createGlideEngine();
        compressFileEngine = new ImageFileCompressEngine();
        uriToFileTransformEngine = new MeSandboxFileEngine();
        meOnResultCallbackListener = new MeOnResultCallbackListener();
        // Starts the status request last; its answer or the delayed fallback loads the first page.
        getCustomerOnline();
    }

    @Override
    public void ResumeDatas() {
        // Clears the stored unread message count each time the screen resumes.
        SharedUtils.setUnreadMsgNum(this, 0);
    }

    private void getCustomerOnline() {
        // Points the base class's API client at the customer config address before the request is
        // sent through it.
        initObsApi(SharedUtils.getCustomerConfigUrl(this), ApiAskService.class, true);
        sendParams(((ApiAskService) obsAskService).customerOnline(), 1);
        // Fallback: if no answer arrives within 1.5 s, the handler loads url with a null bean.
        handler.sendEmptyMessageDelayed(CUSTOMERONLINE, 1500L);
    }

    /**
     * Builds the key/value profile rows shown on the user-info page: nickname, bound mobile or an
     * unbound marker, and member state. Member state compares the current time with the VIP end
     * time, or is plain user without VIP. VIP users also get type, record count and end date rows.
     */
    private void setUseInfo() {
        UseBean bean = new UseBean();
        bean.setKey("昵称");
        bean.setVal(this.nickname);
        listUses.add(bean);
        bean = new UseBean();
        bean.setKey("手机号");
        bean.setVal((UserConfig.userBean.getUserBinding() != null && !TextUtils.isEmpty(UserConfig.userBean.getUserBinding().getMobile())) ? UserConfig.userBean.getUserBinding().getMobile() : "未绑定");
        listUses.add(bean);
        bean = new UseBean();
        bean.setKey("会员");
        bean.setVal((UserConfig.userBean.getUserVip() != null) ? (TimeUtils.getCurrentTime() < UserConfig.userBean.getUserVip().getEndTime() ? "会员用户" : "到期用户") : "普通用户");
        listUses.add(bean);
        if (UserConfig.userBean.getUserVip() != null) {
            bean = new UseBean();
            bean.setKey("类型");
            VipBean vipBean = getVip(UserConfig.userBean.getUserVip().getVipId());
            // An unknown VIP id stops here, leaving only the first three rows.
            if (vipBean == null) return;
            // A unit shorter than two characters gets the suffix 度 appended. Units of two or more
            // characters are used as they are.
            bean.setVal(vipBean.getUnit() + (vipBean.getUnit().length() >= 2 ? "" : "度"));
            listUses.add(bean);
            bean = new UseBean();
            bean.setKey("记录");
            bean.setVal(UserConfig.userBean.getUserVip().getRecord() + "次");
            listUses.add(bean);
            bean = new UseBean();
            bean.setKey("到期");
            // Keeps the first ten characters of the formatted end time.
            bean.setVal(TimeUtils.timeToData(UserConfig.userBean.getUserVip().getEndTime()).substring(0, 10));
            listUses.add(bean);
        }
    }

    /**
     * Linear search of the stored VIP list by id. Returns null for a null or empty list or when no
     * entry matches.
     */
    private VipBean getVip(int vipId) {
        VipBean bean = null;
        if (listVips == null || listVips.size() == 0) return bean;
        int len = listVips.size();
        for (int i = 0; i < len; i++) {
            if (listVips.get(i).getId() == vipId) {
                return listVips.get(i);
            }
        }
        return bean;
    }

    private void setWebViewParams() {
        // JavaScript, DOM storage and database support are turned on for the chat page's scripts.
        webCustomer.getSettings().setJavaScriptEnabled(true);
        webCustomer.getSettings().setAppCachePath(getApplicationContext().getCacheDir().getAbsolutePath());
        webCustomer.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        webCustomer.getSettings().setDatabaseEnabled(true);
        webCustomer.getSettings().setDomStorageEnabled(true);
        webCustomer.getSettings().setUseWideViewPort(true);
        webCustomer.getSettings().setLoadWithOverviewMode(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            webCustomer.getSettings().setAllowFileAccess(true);
        }
        webCustomer.getSettings().setPluginState(WebSettings.PluginState.ON);
        // Shows the progress bar from page start to page finish. It also routes every navigation
        // through the scheme checks below.
        webCustomer.setWebViewClient(new WebViewClient() {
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

            // Older overload, taking the address as a string; same logic as the WebResourceRequest
            // version below. Any address that matches no branch, or an app scheme handled here,
            // returns true and is not loaded in the WebView.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (!TextUtils.isEmpty(url)) {
                    // Runs for every address before the scheme checks, so a document link both
                    // offers a download and is then kept out of the WebView.
                    goHandleFile(url);
                    if (url.startsWith("weixin://")) {
                        if (ValidateUtils.isWeixinAvilible(CustomerOnlineActivity.this)) {
                            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            if (url.startsWith("weixin://biz/ww/kefu/")) {
                                // After opening the external customer chat, the WebView steps back
                                // one page.
                                reloadUrl();
                            }
                        } else {
                            ToastUtils.show(CustomerOnlineActivity.this, "未安装微信");
                        }
                    } else if (url.startsWith("market://")) {
                        goToMarket(url);
                    } else if (url.startsWith("mqqwpa://")) {
                        if (ValidateUtils.isQQClientAvailable(CustomerOnlineActivity.this)) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        } else {
                            ToastUtils.show(CustomerOnlineActivity.this, "未安装QQ");
                        }
                    } else if (url.startsWith("wxcustomer://")) {
                        // The private wxcustomer scheme is rewritten to a weixin kefu link built
                        // from the stored customer id and opened externally.
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse("weixin://biz/ww/kefu/" + SharedUtils.getWxCustomerUrl(CustomerOnlineActivity.this)));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    } else if (url.indexOf(SharedUtils.getQiyuPrefix(CustomerOnlineActivity.this)) > -1 || url.equals(SharedUtils.getWxCustomerUrl(CustomerOnlineActivity.this))) {
                        // Only addresses containing the configured customer-service prefix, or
                        // equal to the stored customer address, load inside the WebView.
                        return super.shouldOverrideUrlLoading(view, url);
                    }
                }
                return true;
            }

            // Overload used on newer Android versions, where the request object replaces the
            // string; branches match the string version.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                if (request.getUrl() != null && !TextUtils.isEmpty(request.getUrl().toString())) {
                    goHandleFile(request.getUrl().toString());
                    if (request.getUrl().toString().startsWith("weixin://")) {
                        if (ValidateUtils.isWeixinAvilible(CustomerOnlineActivity.this)) {
                            intent = new Intent(Intent.ACTION_VIEW, request.getUrl());
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            if (request.getUrl().toString().startsWith("weixin://biz/ww/kefu/")) {
                                reloadUrl();
                            }
                        } else {
                            ToastUtils.show(CustomerOnlineActivity.this, "未安装微信");
                        }
                    } else if (request.getUrl().toString().startsWith("market://")) {
                        goToMarket(request.getUrl().toString());
                    } else if (request.getUrl().toString().startsWith("mqqwpa://")) {
                        if (ValidateUtils.isQQClientAvailable(CustomerOnlineActivity.this)) {
                            startActivity(new Intent(Intent.ACTION_VIEW, request.getUrl()));
                        } else {
                            ToastUtils.show(CustomerOnlineActivity.this, "未安装QQ");
                        }
                    } else if (request.getUrl().toString().startsWith("wxcustomer://")) {
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse("weixin://biz/ww/kefu/" + SharedUtils.getWxCustomerUrl(CustomerOnlineActivity.this)));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    } else if (request.getUrl().toString().indexOf(SharedUtils.getQiyuPrefix(CustomerOnlineActivity.this)) > -1 || request.getUrl().toString().equals(SharedUtils.getWxCustomerUrl(CustomerOnlineActivity.this))) {
                        return super.shouldOverrideUrlLoading(view, request);
                    }
                }
                return true;
            }
        });

        webCustomer.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // Mirrors WebView loading progress, 0 to 100, on the bar.
                progress.setProgress(newProgress);
            }

            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // Page permission requests get the default WebChromeClient handling.
                super.onPermissionRequest(request);
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                if (fileChooserParams != null && filePathCallback != null) {
                    Intent intent = fileChooserParams.createIntent();
                    // Saved before dispatch so the asynchronous picker, permission and
                    // activity-result paths can answer it later.
                    uploadValueCallback = filePathCallback;
                    if (intent.getType().toLowerCase().equals("image/*")) {//拍照、相册
                        goSelectPicture(1000);
                    } else if (intent.getType().toLowerCase().equals("video/*")) {//视频
                        goSelectPicture(1001);
                    } else if (intent.getType().equals("*/*")) {//文档
                        // Documents skip the chooser popup: permissionType 1002 with mimeType 2
                        // makes onPermission open the system document picker.
                        permissionType = 1002;
                        mimeType = 2;
                        showPermission();
                    } else {
                        filePathCallback.onReceiveValue(null);
                    }
                } else if (filePathCallback != null) {
                    filePathCallback.onReceiveValue(null);
                }
                return true;
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // Titles containing "vendor." are ignored, so the app title stays as set before.
                if (!TextUtils.isEmpty(title) && title.indexOf("vendor.") < 0) {
                    setAppTitle(title);
                }
            }
        });
    }

    /**
     * Steps the WebView back one history entry; does nothing when there is no earlier page.
     */
    private void reloadUrl() {
        if (webCustomer.canGoBack()) {
            webCustomer.goBack();
        }
    }

    /**
     * Offers a download only when the whole URL ends in a listed office or PDF extension and
     * contains "?download=". The text after that marker is decoded and used as the file name.
     * Example: ".../f?download=Report%20A.pdf" gives type "pdf" and name "Report A.pdf". Without
     * the marker nothing happens.
     */
    private void goHandleFile(String urls) {
        if (TextUtils.isEmpty(urls)) return;
        String type = "";
        if (urls.toLowerCase().endsWith(".ppt")) {
            type = "ppt";
        } else if (urls.toLowerCase().endsWith(".pptx")) {
            type = "pptx";
        } else if (urls.toLowerCase().endsWith(".doc")) {
            type = "doc";
        } else if (urls.toLowerCase().endsWith(".docx")) {
            type = "docx";
        } else if (urls.toLowerCase().endsWith(".xls")) {
            type = "xls";
        } else if (urls.toLowerCase().endsWith(".xlsx")) {
            type = "xlsx";
        } else if (urls.toLowerCase().endsWith(".pdf")) {
            type = "pdf";
        }
        if (!TextUtils.isEmpty(type)) {
            int idx = urls.toLowerCase().indexOf("?download=");
            if (idx >= 0) {
                // Skips the ten characters of "?download=" so name starts right after the equals
                // sign.
                idx += 10;
                String name = urls.substring(idx);
                if (!TextUtils.isEmpty(name)) {
                    name = EncodingUtils.decodeURIComponent(name);
                    String finalType = type;
                    String finalName = name;
                    // The download starts only after the user confirms the dialog.
                    new XPopup.Builder(this)
                            .asConfirm("操作提醒", "确定是否要下载当前文档？"
                                    , new OnConfirmListener() {
                                        @Override
                                        public void onConfirm() {
                                            downDoc(urls, finalType, finalName);
                                        }
                                    })
                            .show();
                }
            }
        }
    }

    private void downDoc(String url, String type, String name) {
        // "." plus the type is appended only when the decoded name doesn't already end in it.
        String filePath = docBasePath + (name.toLowerCase().endsWith("." + type) ? name : name + "." + type);
        // The final path must resolve inside the document folder. A name such as "../x.pdf"
        // resolves elsewhere and only the failure toast is shown.
        if (!isInDocFolder(new File(filePath))) {
            ToastUtils.show(CustomerOnlineActivity.this, "下载失败，请重试！");
            return;
        }
        showLoadingTitle("下载中...");

        // Downloads straight to filePath and requests the body without content encoding. Only
        // completion and error are handled.
        FileDownloader.getImpl().create(url)
                .addHeader("Accept-Encoding", "identity")
                .setPath(filePath)
                .setListener(new FileDownloadListener() {
                    @Override
                    protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {

                    }

                    @Override
                    protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {

                    }

                    @Override
                    protected void completed(BaseDownloadTask task) {
                        ToastUtils.show(CustomerOnlineActivity.this, "下载完成");
                        // Both completion and error post 1002 after 150 ms, which closes the
                        // loading title.
                        handler.sendEmptyMessageDelayed(1002, 150L);

                    }

                    @Override
                    protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {

                    }

                    @Override
                    protected void error(BaseDownloadTask task, Throwable e) {
                        ToastUtils.show(CustomerOnlineActivity.this, "下载失败，请重试！");
                        handler.sendEmptyMessageDelayed(1002, 150L);
                    }

                    @Override
                    protected void warn(BaseDownloadTask task) {

                    }
                }).start();
    }

    /**
     * Compares canonical paths, which resolve ".." and links. The base gets a trailing separator,
     * so a sibling such as ".../docs2/a.pdf" does not pass as inside ".../docs". Returns false if
     * either path cannot be resolved.
     */
    private boolean isInDocFolder(File file) {
        try {
            String base = new File(docBasePath).getCanonicalPath();
            String target = file.getCanonicalPath();
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    private void goToMarket(String url) {
        if (!TextUtils.isEmpty(url)) {
            Uri uri = Uri.parse(url.replace("package", getPackageName()));
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException exception) {
                exception.printStackTrace();
            }
        }
    }

    /**
     * Shows the camera/gallery chooser for type 1000 (image) or 1001 (video). Closing it without a
     * choice answers the upload with null.
     */
    private void goSelectPicture(int type) {
        openFileView.setType(type);
        new XPopup.Builder(this)
                .setPopupCallback(new SimpleCallback() {
                    @Override
                    public void onDismiss(BasePopupView popupView) {
                        if (!isPicture) { //isPicture标志为false时请求被取消
                            onUplaodReceiveValue(null);
                        }
                        isPicture = false;
                    }
                })
                .asCustom(openFileView)
                .show();
    }

    /**
     * Answers the saved file-chooser callback; null means cancelled. The callback is not cleared,
     * and any exception it throws is swallowed.
     */
    private void onUplaodReceiveValue(Uri[] pathsArr) {
        try {
            if (uploadValueCallback != null) {
                uploadValueCallback.onReceiveValue(pathsArr);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void setListener() {
        // Routes the chooser popup's camera and gallery choices to onTakePhoto and onSelectPhoto.
        openFileView.setOnOPenFileListener(this);
    }

    @Override
    public void onTakePhoto(int pickType) {
        isPicture = true;
        permissionType = pickType;
        mimeType = 1;
        showPermission();
    }

    @Override
    public void onSelectPhoto(int pickType) {
        isPicture = true;
        permissionType = pickType;
        mimeType = 2;
        showPermission();
    }

    // ====== 文件选择 和 拍照功能 （START） ======

    private void showPermission() {
        // From Android 13 the older storage permissions are no longer granted; the media read
        // permissions (raw strings) take their place.
        String storageA = SdkVersionUtils.isTIRAMISU() ? "android.permission.READ_MEDIA_IMAGES" : Manifest.permission.WRITE_EXTERNAL_STORAGE;
        // Storage permissions come in a pair: the older write/read pair below Android 13 and the
        // image/video media pair from Android 13 on.
        String storageB = SdkVersionUtils.isTIRAMISU() ? "android.permission.READ_MEDIA_VIDEO" : Manifest.permission.READ_EXTERNAL_STORAGE;
        // Permissions already granted skip the explanation dialog and go straight to
        // onPermission(true). Storage needs both. Camera only needs CAMERA.
        if ((mimeType == 2 && ActivityCompat.checkSelfPermission(this, storageA) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, storageB) == PackageManager.PERMISSION_GRANTED)
                || (mimeType == 1 && ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)) {
            onPermission(true);
        } else {
            // The storage pair is requested for mimeType 2; otherwise only CAMERA is requested.
            String[] permissions = new String[]{storageA, storageB};
            // Once the user has agreed to the explanation for this kind (file or camera), the
            // system request is launched without showing it again.
            if (SharedUtils.getPermission(this, mimeType == 2 ? "file" : "camera")) {
                launchPermissions(mimeType != 2 ? new String[]{Manifest.permission.CAMERA} : permissions);
            } else {
                permissionView.setData("获取权限提醒", (mimeType == 2 ? R.mipmap.icon_permission_file : R.mipmap.icon_permission_camera)
                        , (mimeType == 2 ? "存储权限" : "相机权限"), (mimeType == 2 ? "在选择相册时需要用到存储空间" : "在拍照时需要用到相机功能"));
                permissionView.setOnPermissionListener(new PermissionView.OnPermissionListener() {
                    @Override
                    public void onAgreeYes() {
                        // Marks the popup as answered and stores the agreement, so later requests
                        // of this kind skip the explanation.
                        isPermission = true;
                        SharedUtils.setPermission(CustomerOnlineActivity.this, (mimeType == 2 ? "file" : "camera"), true);
                        launchPermissions(mimeType == 2 ? permissions : new String[]{Manifest.permission.CAMERA});
                    }

                    @Override
                    public void onAgressNo() {
                        // Declining answers the upload with null. The flag stops the dismiss
                        // callback from sending null a second time.
                        isPermission = true;
                        onUplaodReceiveValue(null);
                    }
                });
                // Back does not close this popup, but tapping outside does. That dismissal without
                // an answer cancels the upload.
                new XPopup.Builder(this)
                        .setPopupCallback(new SimpleCallback() {
                            @Override
                            public void onDismiss(BasePopupView popupView) {
                                if (!isPermission) { //isPermission标志为false时请求被取消
                                    onUplaodReceiveValue(null);
                                }
                                isPermission = false;
                            }
                        })
                        .dismissOnBackPressed(false)
                        .dismissOnTouchOutside(true)
                        .asCustom(permissionView)
                        .show();
            }
        }
    }

    @Override
    protected void onPermission(Boolean isAuth) {
        super.onPermission(isAuth);
        if (isAuth) {
            if (permissionType == 1002) {
                if (mimeType == 2) {
                    // Recorded before launching so onActivityResult answers the callback only for
                    // this picker.
                    requestCode = 1002;
                    intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.setType("application/*");
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    launch(intent);
                } else {
                    onUplaodReceiveValue(null);
                }
            } else {
                goPictureSelector(permissionType, mimeType);
            }
        } else {
            onUplaodReceiveValue(null);
        }
    }

    /**
     * mType 1 opens the camera, anything else the gallery. pickType 1000 means images and any
     * other value video. The gallery allows one item, returns on first pick and excludes GIFs.
     * Both attach the same compress and sandbox engines, and both send the result to
     * meOnResultCallbackListener.
     */
    private void goPictureSelector(int pickType, int mType) {
        if (mType == 1) {
            PictureSelector.create(CustomerOnlineActivity.this)
                    .openCamera(pickType == 1000 ? SelectMimeType.ofImage() : SelectMimeType.ofVideo())
                    .setCompressEngine(compressFileEngine)
                    .setSandboxFileEngine(uriToFileTransformEngine)
                    .setPermissionDeniedListener(this)
                    .forResult(meOnResultCallbackListener);
        } else {
            PictureSelector.create(CustomerOnlineActivity.this)
                    .openGallery(pickType == 1000 ? SelectMimeType.ofImage() : SelectMimeType.ofVideo())
                    .setSelectorUIStyle(selectorStyle)
                    .setImageEngine(imageEngine)
                    .setCompressEngine(compressFileEngine)
                    .setSandboxFileEngine(uriToFileTransformEngine)
                    .setPermissionDeniedListener(this)
                    .isPageSyncAlbumCount(true)//数量同步
                    .setSelectionMode(SelectModeConfig.SINGLE)
                    .isDisplayTimeAxis(true)
                    .isPageStrategy(true)
                    .isDisplayCamera(true)
                    .isFastSlidingSelect(true) // 是否支持滑动选择
                    .isPreviewFullScreenMode(true)
                    .isPreviewZoomEffect(true)
                    .isPreviewImage(true)
                    .isDirectReturnSingle(true)//单选返回
                    .isGif(false)
                    .forResult(meOnResultCallbackListener);
        }

    }

    private class MeOnResultCallbackListener implements OnResultCallbackListener<LocalMedia> {
        @Override
        public void onResult(ArrayList<LocalMedia> result) {
            if (result != null && result.size() > 0) {
                Boolean isOK = false;
                for (LocalMedia media : result) {
                    String path = "";
                    if (media != null) {
                        if (!TextUtils.isEmpty(media.getCompressPath())) {
                            path = media.getCompressPath();
                        } else if (!TextUtils.isEmpty(media.getSandboxPath())) {
                            path = media.getSandboxPath();
                        } else if (!TextUtils.isEmpty(media.getPath())) {
                            path = media.getPath();
                        }
                    }
                    if (!TextUtils.isEmpty(path)) {
                        Uri[] paths = {(path.toLowerCase().startsWith("content://") ? Uri.parse(path) : Uri.fromFile(new File(path)))};
                        // Each usable item answers the callback; in single-selection mode there is
                        // one.
                        onUplaodReceiveValue(paths);
                        isOK = true;
                    }
                }
                // A result whose items all lack a path still answers with null.
                if (!isOK) onUplaodReceiveValue(null);
            } else {
                onUplaodReceiveValue(null);
                ToastUtils.show(CustomerOnlineActivity.this, "选择文件错误！");
            }
        }

        @Override
        public void onCancel() {
            onUplaodReceiveValue(null);
        }
    }

    @Override
    public void onSuccess(Response response, int pathType, Object objectMap) {
        super.onSuccess(response, pathType, objectMap);
        if (response.body() != null) {
            msg = new Message();
            if (response.body() instanceof QiyuCustomerOnlineBean) {
                msg.what = CUSTOMERONLINE;
            }
            msg.obj = response.body();
            handler.sendMessage(msg);

        }
    }

    @Override
    public void onDenied(Fragment fragment, String[] permissionArray, int requestCode, OnCallbackListener<Boolean> call) {
        goAuthPermission(TextUtils.equals(permissionArray[0], PermissionConfig.CAMERA[0]) ? "相机权限" : (TextUtils.equals(permissionArray[0], Manifest.permission.RECORD_AUDIO) ? "录音权限" : (TextUtils.equals(permissionArray[0], "android.permission.READ_MEDIA_VIDEO") ? "录频权限" : "文件读写权限")));
        onUplaodReceiveValue(null);
    }

    @Override
    protected void onActivityResult(ActivityResult activityResult) {
        if (activityResult.getResultCode() == Activity.RESULT_OK) {
            if (activityResult.getData() == null) {
                if (requestCode == 1002) {
                    onUplaodReceiveValue(null);
                    ToastUtils.show(this, "选择文件错误！");
                }
            } else {
                try {
                    if (requestCode == 1002) {
                        Uri[] results = {activityResult.getData().getData()};
                        onUplaodReceiveValue(results);
                    }
                } catch (Exception e) {
                    if (requestCode == 1002) {
                        onUplaodReceiveValue(null);
                    }
                }
            }
        } else {
            if (requestCode == 1002) {
                onUplaodReceiveValue(null);
            }
        }
    }

    // ====== 文件选择 和 拍照功能 （END） ======

    @Override
    public void onClick(View v) {

    }

    /**
     * One key/value row of the profile, serialized by Gson into the userInfo JSON of the source
     * page.
     */
    private class UseBean {
        private String key, val;

        public String getKey() {
            return key;
        }

        public void setKey(String key) {
            this.key = key;
        }

        public String getVal() {
            return val;
        }

        public void setVal(String val) {
            this.val = val;
        }
    }
}
