/*
 * A base fragment that builds a per-view networking stack and drives request loading indicators
 * and login checks. onCreateView gets the layout from the subclass, inflates it, and builds an
 * OkHttp client with logging and token-header interceptors. It builds a Retrofit service on that
 * client, then runs the subclass init hooks in a fixed order. sendParams shows the indicator
 * selected by loadingtype and hands the call to RequestPresenter. The success and failure
 * callbacks hide that same indicator, and each successful body is checked for an expired-login
 * code. The token interceptor and setLoginUser both read and write the shared static
 * UserConfig.userBean.
 */
package cn.com.jalranix.lib.fragment;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import cn.com.jalranix.lib.R;
import cn.com.jalranix.lib.api.ApiAskService;
import cn.com.jalranix.lib.bean.UserBean;
import cn.com.jalranix.lib.config.UserConfig;
import cn.com.jalranix.lib.event.UserExpiredEventMsg;
import cn.com.jalranix.lib.gson.GsonConverterFactory;
import cn.com.jalranix.lib.http.ReceiveListener;
import cn.com.jalranix.lib.http.RequestPresenter;
import cn.com.jalranix.lib.listener.OnInitListener;
import cn.com.jalranix.lib.listener.WifiListener;
import cn.com.jalranix.lib.utils.SharedUtils;
import cn.com.jalranix.lib.view.LoadingView;

import com.google.gson.Gson;
import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.core.BasePopupView;
import com.lxj.xpopup.impl.LoadingPopupView;
import com.lxj.xpopup.interfaces.OnCancelListener;
import com.lxj.xpopup.interfaces.OnConfirmListener;
import com.lxj.xpopup.interfaces.SimpleCallback;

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

public abstract class BaseFragment<T> extends Fragment implements View.OnClickListener, OnInitListener, ReceiveListener, WifiListener {
    protected View view;
    /**
     * Must be set by the subclass in setContentView, because it is inflated right after that call.
     */
    protected int layout;
    /**
     * Overwritten by Jump(Class) on each call.
     */
    protected Intent intent;
    //加载动画
    private LoadingPopupView loadingPopupView;
    /**
     * ##=1无标题加载中  ##=2页面加载中  ##=3有标题的加载中 其他就不加载中动画
     */
    private LoadingView loadingView;
    /**
     * 网路请求
     */
    protected Map<String, String> params; //默认请求参数
    private RequestPresenter requestPresenter; //数据发送
    protected ApiAskService apiAskService; //API接口
    private Retrofit retrofit;
    private OkHttpClient client;
    /**
     * Logs each request and response body at error level under the "RetrofitLog" tag, in
     * debuggable builds only.
     */
    private HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor(new HttpLoggingInterceptor.Logger() {
        @Override
        public void log(String message) {
            Log.e("RetrofitLog", message);
        }
    });

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Runs before inflation so that layout holds the subclass's resource id.
        setContentView();
        view = inflater.inflate(layout, null);
        requestPresenter = new RequestPresenter(this);
        // Reads the application flags through the host activity, so the fragment must already be
        // attached here.
        loggingInterceptor.setLevel((getActivity().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0
                ? HttpLoggingInterceptor.Level.BODY : HttpLoggingInterceptor.Level.NONE);
        //日志中不输出token
        loggingInterceptor.redactHeader("token");
        // Application interceptors run in the order added, so the logging interceptor sees the
        // request before the token interceptor adds its header. Connect, read and write timeouts
        // are each 60 seconds.
        client = new OkHttpClient.Builder().addInterceptor(loggingInterceptor)
                .addInterceptor(mTokenInterceptor)
                .connectTimeout(60L, TimeUnit.SECONDS)
                .readTimeout(60L, TimeUnit.SECONDS)
                .writeTimeout(60L, TimeUnit.SECONDS).build();
        // Must follow the client build, since the Retrofit instance is given this client.
        initApi();
        // Built once per view creation and closable only from code, not by back press or an
        // outside touch. It serves loadingtype 1 and 3.
        loadingPopupView = new XPopup.Builder(getActivity())
                .dismissOnBackPressed(false)
                .dismissOnTouchOutside(false)
                .asLoading("加载中...", LoadingPopupView.Style.Spinner);
        setContentView();
        // The hooks run in this order so that views exist before the loading view is looked up and
        // before data and listeners are applied.
        initViews();
        initLoading();
        initDatas();
        setDatas();
        setListener();
        return view;
    }

    /**
     * 构建网络请求参数
     */
    private void initApi() {
        // The base URL is read from stored settings on every view creation, so a changed value
        // applies to views created afterwards.
        retrofit = new Retrofit.Builder()
                .baseUrl(SharedUtils.getBaseUrl(getActivity()))
                .addConverterFactory(GsonConverterFactory.create())
                .client(client)
                .build();
        apiAskService = retrofit.create(ApiAskService.class);
    }

    /**
     * 加载动画
     */
    private void initLoading() {
        // The layout may omit this view; it then stays null and every in-page loading helper skips
        // it.
        loadingView = view.findViewById(R.id.loadingView);
        if (loadingView != null)
            loadingView.setWifiListener(this);
    }

    /**
     * 发送网络数据请求
     *
     * @param call
     * @param title
     * @param loadingtype
     * @param obj
     */
    protected void sendParams(Call<T> call, String title, int loadingtype, Object obj) {
        // A type-3 request with a null or empty title falls back to the default text. For example,
        // sendParams(call, "保存中", 3, null) shows the popup with that title. Values other than 1, 2
        // and 3 show nothing, but the request is still sent.
        if (loadingtype == 3)
            showLoadingTitle(TextUtils.isEmpty(title) ? "加载中..." : title);
        else if (loadingtype == 1)
            showLoadingTitle("");
        else if (loadingtype == 2)
            showLoading();
        //请求数据
        requestPresenter.sendParams(call, loadingtype, obj);
    }

    protected void sendParams(Call<T> call, int loadingtype) {
        sendParams(call, null, loadingtype, null);
    }

    protected void sendParams(Call<T> call, int loadingtype, Object obj) {
        sendParams(call, null, loadingtype, obj);
    }

    protected void showLoadingTitle(String title) {
        if (loadingPopupView != null) {
            loadingPopupView.setTitle(TextUtils.isEmpty(title) ? "" : title);
        }
        //显示动画
        showTitleLoading();
    }

    private void showTitleLoading() {
        // Only shows when dismissed, so calls while the popup is already up just update its title.
        if (null != loadingPopupView && loadingPopupView.isDismiss()) {
            loadingPopupView.show();
        }
    }

    /**
     * 移除动画
     */
    protected void disMissTitleLoading() {
        if (null != loadingPopupView && loadingPopupView.isShow()) {
            loadingPopupView.dismiss();
        }
    }

    /**
     * 显示动画
     */
    protected void showLoading() {
        // Only switches from GONE; an INVISIBLE view is left as it is.
        if (null != loadingView && loadingView.getVisibility() == View.GONE)
            loadingView.setVisibility(View.VISIBLE);
    }

    /**
     * 延迟毫秒时间
     */
    private long delayMillisPage = 200L;
    /**
     * 延迟处理
     */
    private Handler delayedHandler = new Handler();

    protected void disMissLoading() {
        if (null != loadingView && loadingView.getVisibility() == View.VISIBLE) {
            // The delay is read when the task is posted; after hiding, it resets to 200 ms, so a
            // custom delay covers one hide only. For example, setDelayMillisPage(1000) then
            // disMissLoading hides after 1000 ms, and the next hide waits 200 ms.
            delayedHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadingView.setVisibility(View.GONE);
                    setDelayMillisPage(200);
                }
            }, delayMillisPage);
        }
    }

    /**
     * 无网络显示
     */
    protected void noWifiLoading() {
        // Used for failed type-2 requests in place of hiding the view.
        if (null != loadingView)
            loadingView.setNoWifi();
    }

    /**
     * 网络重连接
     */
    @Override
    public void Refresh() {

    }

    /**
     * 修改延迟毫秒
     *
     * @param delayMillis
     */
    protected void setDelayMillisPage(int delayMillis) {
        delayMillisPage = delayMillis;
    }


    /**
     * 对话框类型，-1为无
     */
    protected int dialogType = -1;

    /**
     * 提示对话框
     *
     * @param title
     * @param desc
     * @param cancelTxt
     * @param confirmTxt
     * @param color      修改对话框主题颜色
     */
    protected void showDialog(String title, String desc, String cancelTxt, String confirmTxt, int color) {
        // The primary color is a global XPopup setting, so it is restored to the default both on
        // dismiss and by a timer.
        XPopup.setPrimaryColor(color);
        new XPopup.Builder(getActivity())
                .setPopupCallback(new SimpleCallback() {
                    @Override
                    public void onDismiss(BasePopupView popupView) {
                        super.onDismiss(popupView);
                        dialogType = -1;
                        XPopup.setPrimaryColor(Color.parseColor("#282828"));
                    }
                })
                .asConfirm(title, desc, cancelTxt, confirmTxt, new OnConfirmListener() {
                    @Override
                    public void onConfirm() {
                        // The hook runs before dialogType is reset, so an override can still read
                        // which dialog was confirmed.
                        onDialogConfirm();
                        dialogType = -1;
                    }
                }, new OnCancelListener() {
                    @Override
                    public void onCancel() {
                        dialogType = -1;
                    }
                }, false).show();
        // After 800 ms, popups built later use the default color again even while this dialog
        // stays open.
        delayedHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                XPopup.setPrimaryColor(Color.parseColor("#282828"));
            }
        }, 800);
    }

    /**
     * 提示对话框确定
     */
    protected void onDialogConfirm() {

    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, including the first one right after onCreateView.
        ResumeDatas();
    }

    /**
     * 重新加载数据
     */
    @Override
    public void ResumeDatas() {

    }

    /**
     * 网络请求成功后操作
     *
     * @param response
     * @param loadingtype
     * @param obj
     */
    @Override
    public void onSuccess(retrofit2.Response response, int loadingtype, Object obj) {
        if (loadingtype == 2)
            disMissLoading();
        else if (loadingtype == 3 || loadingtype == 1)
            disMissTitleLoading();
        // Every successful response is checked, whatever its loadingtype.
        isExpiredToken(response);
    }

    /**
     * 网络请求失败后操作
     *
     * @param e
     * @param loadingtype
     * @param obj
     */
    @Override
    public void onFailure(Throwable e, int loadingtype, Object obj) {
        // Type 2 switches the in-page view to its no-network state instead of hiding it. The
        // expired-login check is not run for failures.
        if (loadingtype == 2)
            noWifiLoading();
        else if (loadingtype == 3 || loadingtype == 1)
            disMissTitleLoading();
    }

    /**
     * 添加请求头token的拦截器 未登录过的头部设置token可能为空
     */
    private Interceptor mTokenInterceptor = new Interceptor() {
        @Override
        public Response intercept(Chain chain) throws IOException {
            Request originalRequest = chain.request();
            // If the bean exists but its token is null, token is null here and becomes an empty
            // header value below.
            String token = UserConfig.userBean != null ? UserConfig.userBean.getToken() : "";
            //内存中没有token时从本地用户信息读取
            if (UserConfig.userBean == null || TextUtils.isEmpty(UserConfig.userBean.getToken())) {
                String userInfo = SharedUtils.getUserInfo(getActivity());
                if (!TextUtils.isEmpty(userInfo)) {
                    try {
                        JSONObject jsonObject = new JSONObject(userInfo);
                        if (jsonObject.has("token") && jsonObject.has("isQuit") && !jsonObject.getBoolean("isQuit"))
                            token = jsonObject.getString("token");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // The header is always added, with an empty value when no token is found.
            Request request = originalRequest.newBuilder().addHeader("token", TextUtils.isEmpty(token) ? "" : token)
                    .build();
            return chain.proceed(request);
        }
    };

    /**
     * 判断是否要踢出登陆重新登陆
     *
     * @param response
     */
    protected void isExpiredToken(retrofit2.Response response) {
        // Runs off the calling thread; with EventBus's default thread mode, subscribers receive
        // the event on this background thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The body is serialized back to JSON to read stateCode. A null body
                    // serializes to "null", which JSONObject rejects, and the exception is caught
                    // below.
                    JSONObject body = new JSONObject(new Gson().toJson(response.body()));
                    if (body.has("stateCode") && body.getInt("stateCode") == 80003) {
                        EventBus.getDefault().post(new UserExpiredEventMsg());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * 设置字体加粗
     *
     * @param textView
     */
    protected void setFakeBoldText(TextView textView) {
        // Bolds the text by drawing it thicker with the paint, without changing the typeface.
        textView.getPaint().setFakeBoldText(true);
    }

    /**
     * 跳转
     *
     * @param intent
     */
    protected void Jump(Intent intent) {
        startActivity(intent);
    }

    /**
     * 跳转不带参数不带返回值
     *
     * @param c
     */
    protected void Jump(Class c) {
        intent = new Intent(getActivity(), c);
        startActivity(intent);
    }

    /**
     * 跳转带参数带返回值
     *
     * @param intent
     * @param resultCode
     */
    protected void Jump(Intent intent, int resultCode) {
        // The second argument is passed as the request code returned to onActivityResult.
        startActivityForResult(intent, resultCode);
    }

    /**
     * 根据过期时间重新设置登录用户信息
     */
    protected void setLoginUser() {
        // Seconds since the epoch, the unit the expire times are compared in.
        Long now = System.currentTimeMillis() / 1000;
        //如果用户信息未过期直接return
        if (UserConfig.userBean != null && UserConfig.userBean.getExpireTime() > now)
            return;
        // Cleared first, so a missing, quit or nearly expired stored user leaves the user logged
        // out.
        UserConfig.userBean = null;
        String userInfo = SharedUtils.getUserInfo(getActivity());
        if (!TextUtils.isEmpty(userInfo)) {
            UserBean userBean = new Gson().fromJson(userInfo, UserBean.class);
            //距离过期不足15分钟视为已过期
            if (userBean != null && !userBean.isQuit() && now < userBean.getExpireTime() - 15 * 60L)
                UserConfig.userBean = userBean;
        }
    }
}
