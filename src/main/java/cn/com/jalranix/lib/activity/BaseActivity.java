/*
 * Abstract base screen that builds an OkHttp client with a token header and body logging, creates
 * Retrofit services, then runs the subclass setup hooks in a fixed order from onCreate. Requests
 * go through sendParams, which picks a loading indicator by request type and hands the call to
 * RequestPresenter; its onSuccess and onFailure callbacks hide or switch that indicator.
 * Successful bodies are checked on a background thread for a stateCode that posts a
 * UserExpiredEventMsg. Login state lives in the static UserConfig.userBean, refilled from
 * SharedUtils when missing or expired, and VIP and trial checks read it. Permission and activity
 * results come back through launchers registered in onCreate.
 */
package cn.com.jalranix.lib.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import cn.com.jalranix.lib.R;
import cn.com.jalranix.lib.api.ApiAskService;
import cn.com.jalranix.lib.bean.UserBean;
import cn.com.jalranix.lib.config.PermissionConfig;
import cn.com.jalranix.lib.config.UserConfig;
import cn.com.jalranix.lib.event.UserExpiredEventMsg;
import cn.com.jalranix.lib.gson.GsonConverterFactory;
import cn.com.jalranix.lib.http.ReceiveListener;
import cn.com.jalranix.lib.http.RequestPresenter;
import cn.com.jalranix.lib.listener.OnInitListener;
import cn.com.jalranix.lib.listener.WifiListener;
import cn.com.jalranix.lib.utils.SharedUtils;
import cn.com.jalranix.lib.utils.TimeUtils;
import cn.com.jalranix.lib.view.LoadingView;
import cn.com.jalranix.lib.view.NotiMsgView;

import com.google.gson.Gson;
import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.core.BasePopupView;
import com.lxj.xpopup.enums.PopupAnimation;
import com.lxj.xpopup.impl.LoadingPopupView;
import com.lxj.xpopup.interfaces.OnCancelListener;
import com.lxj.xpopup.interfaces.OnConfirmListener;
import com.lxj.xpopup.interfaces.SimpleCallback;
import com.lxj.xpopup.util.XPopupUtils;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;

/**
 * T is the response type of the Call objects that sendParams accepts.
 */
public abstract class BaseActivity<T> extends AppCompatActivity implements View.OnClickListener, OnInitListener, ReceiveListener, WifiListener {
    protected Intent intent;
    protected ActivityResultLauncher launcher;
    protected ActivityResultLauncher permissionLauncher;
    protected Object obsAskService;
    protected Map<String, String> params;
    protected long permissionTime;
    protected int permissionType = 0;
    protected final static int TOAST = 1001;
    protected final static int TITLEDISMISS = 1002;
    protected int dialogType = -1;
    protected ApiAskService apiAskService;
    private Retrofit retrofit;
    private OkHttpClient client;
    private RequestPresenter requestPresenter;
    private InputMethodManager inputMethodManager;
    private LoadingPopupView loadingPopupView;
    private LoadingView loadingView;
    private BasePopupView msgPopup;
    /**
     * Wait before the in-page loading view hides; disMissLoading resets it to 200 after each use,
     * so setDelayMillisPage affects only the next dismissal.
     */
    private long delayMillisPage = 200;
    private Handler delayedHandler = new Handler();

    //打印返回的json数据拦截器
    private HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor((HttpLoggingInterceptor.Logger) message -> Log.e("RetrofitLog", message));

    //Token拦截器
    private Interceptor mTokenInterceptor = new Interceptor() {
        @Override
        public Response intercept(Chain chain) throws IOException {
            // Runs on OkHttp's thread for every request; the in-memory user wins, and the stored
            // user info is read only when no in-memory token exists.
            String token = UserConfig.userBean!=null?UserConfig.userBean.getToken():"";
            if(UserConfig.userBean==null || TextUtils.isEmpty(UserConfig.userBean.getToken())){
                String userInfo = SharedUtils.getUserInfo(BaseActivity.this);
                if(!TextUtils.isEmpty(userInfo)){
                    try {
                        JSONObject jsonObject = new JSONObject(userInfo);
                        if(jsonObject.has("token") && jsonObject.has("isQuit")){
                            // A stored token is used only when the record also has an isQuit flag
                            // set to false; a missing key or a parse error leaves the token empty.
                            if(!jsonObject.getBoolean("isQuit")){
                                token = jsonObject.getString("token");
                            }
                        }
                    }catch (Exception e){e.printStackTrace();}
                }
            }
            Request originalRequest = chain.request();
            // The header is always added, with an empty value when no token was found.
            Request mRequest = originalRequest.newBuilder().addHeader("token", !TextUtils.isEmpty(token)?token:"").build();
            //接受新的请求
            return chain.proceed(mRequest);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(savedInstanceState!=null){
            // On recreation, all restored back-stack fragment entries are popped, so the screen
            // starts from its base fragment state.
            getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        requestPresenter = new RequestPresenter(this);
        // Full request and response bodies are logged through Log.e in debuggable builds only.
        loggingInterceptor.setLevel((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0
                ? HttpLoggingInterceptor.Level.BODY : HttpLoggingInterceptor.Level.NONE);
        // The client must exist before initApi, which attaches it to Retrofit; both interceptors
        // therefore apply to apiAskService and to any service from initObsApi.
        client = new OkHttpClient.Builder().addInterceptor(loggingInterceptor).addInterceptor(mTokenInterceptor)
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .build();

        initApi();
        inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // The popup cannot be closed by back or outside touch, so only disMissTitleLoading removes
        // it.
        loadingPopupView = new XPopup.Builder(this).dismissOnBackPressed(false).dismissOnTouchOutside(false)
                .asLoading("加载中...", LoadingPopupView.Style.Spinner);
        // setContentView must run before initLoading, which looks up R.id.loadingView in the
        // inflated layout; without it loadingView stays null and in-page loading calls do nothing.
        setContentView();
        initViews();
        initLoading();
        initDatas();
        setDatas();
        registerListener();
        // Both launchers are registered during onCreate, as registerForActivityResult must be
        // called before the activity is started.
        registerForActivity();
        registerForPermission();
        setListener();
    }

    @Override
    public void Refresh(){}
    @Override
    public void ResumeDatas(){}
    protected void registerListener(){}

    private void registerForPermission() {
        // Reports true only if every requested permission was granted; the first denial stops the
        // scan.
        permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), new ActivityResultCallback<Map<String,Boolean>>() {
            @Override
            public void onActivityResult(Map<String, Boolean> map) {
                Log.e("onActivityResult", map.toString());
                Boolean result = true;
                try{
                    if(map!=null){
                        for(String name : map.keySet()){
                            if(!map.get(name)){
                                result = false;
                                // The settings prompt appears only when the denial arrives within
                                // 300 ms of launchPermissions, e.g. launched at 1000 and answered
                                // at 1200; an answer at 1500 just reports false.
                                if (System.currentTimeMillis() - permissionTime < 300){
                                    goAuthPermission(PermissionConfig.msgs.get(name));
                                }
                                break;
                            }
                        }
                    }
                }catch (Exception e){}
                onPermission(result);
            }
        });
    }

    private void registerForActivity() {
        launcher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                // Forwards to the overridable onActivityResult(ActivityResult) below, so
                // subclasses handle results launched through launch().
                BaseActivity.this.onActivityResult(result);
            }
        });
    }

    //带有请求头的
    private void initApi() {
        retrofit = new Retrofit.Builder()
                .baseUrl(SharedUtils.getBaseUrl(this))//基础URL 建议以 / 结尾
                .addConverterFactory(GsonConverterFactory.create())
                .client(client)
                .build();
         // Builds the default service against the base URL kept in SharedUtils, using Gson
         // conversion.
         apiAskService = retrofit.create(ApiAskService.class);
    }

    /**
     * Replaces the shared retrofit field but leaves apiAskService untouched; isGson false selects
     * the scalars converter for plain string bodies.
     */
    protected void initObsApi(String baseUrl,Class api,boolean isGson) {
        retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)//基础URL 建议以 / 结尾
                .addConverterFactory(isGson?GsonConverterFactory.create():ScalarsConverterFactory.create())
                .client(client)
                .build();
        obsAskService = retrofit.create(api);
    }

    protected void onActivityResult(ActivityResult result){}
    /**
     * Layouts without a loadingView are allowed; every in-page loading helper checks for null.
     */
    private void initLoading(){
        loadingView = findViewById(R.id.loadingView);
        if(loadingView!=null){
            loadingView.setWifiListener(this);
        }
    }

    /**
     * requestType chooses the indicator: 1 shows the popup with an empty title, 2 shows the
     * in-page loading view, 3 shows the popup with msg or a default text; other values show
     * nothing but still send.
     */
    protected void sendParams(Call<T> bodyCall,String msg,int requestType,Object value){
        if(requestType==3){
            showLoadingTitle(TextUtils.isEmpty(msg)?"加载中...":msg);
        }else if(requestType ==1){
            showLoadingTitle("");
        }else if(requestType==2){
            showLoading();
        }
        requestPresenter.sendParams(bodyCall,requestType,value);
    }
    protected void sendParams(Call<T> bodyCall,int requestType){sendParams(bodyCall,null,requestType,null);}
    protected void sendParams(Call<T> bodyCall,int requestType,Object value){sendParams(bodyCall,null,requestType,value);}

    @Override
    protected void onResume() {
        super.onResume();
        // Records the resumed activity in static UserConfig so code outside can reach the top
        // screen.
        UserConfig.topMsgActivity = this;
        ResumeDatas();
    }

    @Override
    public void onSuccess(retrofit2.Response Response, int requestType, Object value) {
        // Mirrors sendParams: type 2 hides the in-page view, types 1 and 3 hide the popup.
        if(requestType==2){
            disMissLoading();
        }else if(requestType==3 || requestType==1){
            disMissTitleLoading();
        }
        isExpiredToken(Response);
    }

    protected void isExpiredToken(retrofit2.Response Response){
        new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    // The body is re-serialized with Gson and parsed as JSON off the main thread;
                    // a non-object or null body throws and is only logged.
                    JSONObject jsonObject = new JSONObject(new Gson().toJson(Response.body()));
                    if(jsonObject.has("stateCode")){
                        // A stateCode of 80003 is broadcast on the default EventBus from this
                        // background thread.
                        if(jsonObject.getInt("stateCode") == 80003){
                            EventBus.getDefault().post(new UserExpiredEventMsg());
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }).start();
    }

    @Override
    public void onFailure(Throwable t, int requestType, Object value) {
        if(requestType==2){
            // For in-page loading a failure switches the view to its no-network state instead of
            // hiding it.
            noWifiLoading();
        }else if(requestType==3 || requestType==1){
            disMissTitleLoading();
        }
    }

    protected void showLoading(){
        if(loadingView!=null && loadingView.getVisibility() ==View.GONE){
            loadingView.setVisibility(View.VISIBLE);
        }
    }
    protected void setDelayMillisPage(int delay){
        delayMillisPage = delay;
    }

    protected void disMissLoading(){
        if (loadingView!=null && loadingView.getVisibility() ==View.VISIBLE){
            // The hide is delayed by delayMillisPage, 200 by default, and the delay is reset after
            // it runs.
            delayedHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadingView.setVisibility(View.GONE);
                    setDelayMillisPage(200);
                }
            },delayMillisPage);
        }
    }

    protected void noWifiLoading(){
        if(loadingView!=null){
            loadingView.setNoWifi();
        }
    }

    protected void showLoadingTitle(String title){
       // A null or empty title becomes an empty string before the popup is shown.
       if(loadingPopupView!=null){
           loadingPopupView.setTitle(TextUtils.isEmpty(title)?"":title);
       }
        showTitleLoading();
    }

    private void showTitleLoading(){
        // show is skipped while the popup is already visible, so repeated requests reuse the same
        // popup.
        if(loadingPopupView!=null && loadingPopupView.isDismiss()){
            loadingPopupView.show();
        }
    }

    protected void disMissTitleLoading(){
        if(loadingPopupView!=null && loadingPopupView.isShow()){
            loadingPopupView.dismiss();
        }
    }

    protected void launchPermissions(String[] permission){
        if (permissionLauncher != null){
            // Timestamp read by the permission callback to measure how quickly the result came
            // back.
            permissionTime = System.currentTimeMillis();
            permissionLauncher.launch(permission);
        }
    }

    protected void onPermission(Boolean result){
        // Resets permissionType to 0 after 50 ms; an override that skips super never resets it.
        delayedHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                permissionType = 0;
            }
        },50);
    }

    protected void goAuthPermission(String msg){
        // Permissions with no text in PermissionConfig.msgs produce no prompt.
        if(TextUtils.isEmpty(msg)){return;}
        BasePopupView basePopupView = new XPopup.Builder(this).asConfirm("授权提醒", "授权失败，请授予" + msg, "取消", "前往授权", new OnConfirmListener() {
            @Override
            public void onConfirm() {
                intent = new Intent();
                // Confirming opens this app's system details settings page through Jump.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                intent.setData(Uri.fromParts("package", getPackageName(), null));
                Jump(intent);
            }
        }, new OnCancelListener() {
            @Override
            public void onCancel() {
            }
        }, false);
        basePopupView.show();
    }

    protected void Jump(Intent intent){
        startActivity(intent);
    }
    protected void Jump(Class origin){
        // The intent field is overwritten on each jump, so it always holds the last one built
        // here.
        intent = new Intent(this,origin);
        startActivity(intent);
    }
    protected void Jump(Intent intent,int type){
        startActivityForResult(intent,type);
    }
    protected void launch(Class origin){
        intent = new Intent(this,origin);
        launch(intent);
    }
    protected void launch(Intent intent){
        // Does nothing when called before registerForActivity has run in onCreate.
        if(launcher!=null){
            launcher.launch(intent);
        }
    }

    public void hideInput(){
        if(inputMethodManager!=null&& inputMethodManager.isActive()){
            // getCurrentFocus can be null when nothing has focus; the resulting exception is
            // swallowed.
            try{inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),0);}catch (Exception e){}
        }
    }

    protected void toggleInput(){
        if(inputMethodManager!=null){
            inputMethodManager.toggleSoftInput(0,0);
        }
    }

    protected void showDialog(String title,String msg,String err,String ok,int primaryColor){
        // The primary color is global to XPopup; it is set to #282828 again on dismiss and after
        // 800 ms so later popups do not keep this one's color.
        XPopup.setPrimaryColor(primaryColor);
        BasePopupView basePopupView = new XPopup.Builder(this).setPopupCallback(new SimpleCallback(){
            @Override
            public void onDismiss(BasePopupView popupView) {
                super.onDismiss(popupView);
                dialogType = -1;
                XPopup.setPrimaryColor(Color.parseColor("#282828"));
            }
        })
                .asConfirm(title, msg, err,ok,
                new OnConfirmListener() {
                    @Override
                    public void onConfirm() {
                        onDialogConfirm();
                        // dialogType goes back to -1 on confirm, cancel and dismiss alike.
                        dialogType = -1;
                    }
                }, new OnCancelListener() {
                    @Override
                    public void onCancel() {
                        dialogType = -1;
                    }
                }, false);
        basePopupView.show();
       delayedHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                XPopup.setPrimaryColor(Color.parseColor("#282828"));
            }
        },800);
    }

    protected void onDialogConfirm(){}

    protected void setFakeBoldText(TextView textView){
        textView.getPaint().setFakeBoldText(true);
    }

    protected void setLoginUser(){
        Long currentTime = TimeUtils.getCurrentTime();
        // Memory is refreshed only when there is no user or its expireTime is not after now; a
        // valid user is kept as is.
        if( UserConfig.userBean==null || UserConfig.userBean.getExpireTime()<=currentTime ){
            UserConfig.userBean = null;
            String userInfo = SharedUtils.getUserInfo(BaseActivity.this);
            if(!TextUtils.isEmpty(userInfo)){
                UserBean userBean = new Gson().fromJson(userInfo,UserBean.class);
                // A stored user is accepted only if not quit and now is over 15 * 60 = 900 units
                // before expiry: expireTime 10000 with now 9000 restores it, with now 9200 it does
                // not.
                if(userBean!=null && !userBean.isQuit() && currentTime< (userBean.getExpireTime() - 15 * 60) ){
                    UserConfig.userBean = userBean;
                }
            }
        }
    }

    public Boolean isUserVip(){
        Boolean result = false;
        // Attempts a restore from storage first, so a stored login counts even before any screen
        // called setLoginUser.
        if(UserConfig.userBean==null){setLoginUser();}
        if(UserConfig.userBean==null){
            return false;
        }
        // VIP holds only while its end time is after the current time.
        if(UserConfig.userBean.getUserVip()!=null && UserConfig.userBean.getUserVip().getEndTime()>TimeUtils.getCurrentTime()){
            result = true;
        }
        return result;
    }

    public Boolean isUserHandle(){
        Boolean result = true;
        if(isUserVip()){return result;}
        // Non-VIP users still pass while createTime plus the experience time from SharedUtils is
        // after now: created at 1000 with experience 500 passes until now reaches 1500.
        if(UserConfig.userBean!=null && Long.valueOf(TimeUtils.dateToTime(UserConfig.userBean.getCreateTime())) + SharedUtils.getExperienceTime(this)>TimeUtils.getCurrentTime()){
            return result;
        }
        return false;
    }

    public void showTopMessage(String msg) {
        // Only one top message from this activity is shown at a time; the previous one is
        // dismissed first.
        if (msgPopup != null) {
            msgPopup.dismiss();
        }
        XPopup.setIsLightNavigationBar(true);
        msgPopup = new XPopup.Builder(this).isLightStatusBar(true).hasShadowBg(false).isDestroyOnDismiss(true).popupAnimation(PopupAnimation.TranslateFromTop)
                .asCustom(new NotiMsgView(this,msg)).show();
    }

    protected boolean isDestroy(Activity activity) {
        // The SDK check guards isDestroyed, which exists only from API 17.
        return activity == null || activity.isFinishing() || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Resets a soft keyboard height value kept by XPopupUtils when this screen goes away.
        XPopupUtils.setSoftHight(0);
    }
}
