/*
 * Signs users in through WeChat or QQ once the agreement box is ticked, then trades the
 * third-party identity for an app account via userLogin. For WeChat, wxLogin sends an auth request
 * and ResumeDatas later reads and clears the code or error left in UserConfig. For QQ, the SDK
 * result reaches onComplete via onActivityResult, which reuses a cached profile or fetches profile
 * and union id from the QQ open API before goQQLogin posts the login. Every response passes
 * through onSuccess into the handler, and message 1002 hides the loading title.
 */
package cn.com.jalranix.list.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import cn.com.jalranix.lib.api.ApiAskService;
import cn.com.jalranix.lib.bean.QQUserInfoBean;
import cn.com.jalranix.lib.bean.UserLoginBean;
import cn.com.jalranix.lib.config.UserConfig;
import cn.com.jalranix.lib.utils.SharedUtils;
import cn.com.jalranix.lib.utils.ToastUtils;
import cn.com.jalranix.list.R;
import cn.com.jalranix.list.dao.DaoManager;

import com.google.gson.Gson;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.HashMap;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class UserLoginActivity extends BaseHeaderActivity implements IUiListener {
    /**
     * USERLOGIN marks app login replies, QQUSERINFO the QQ profile, and QQUSERUNIONID the raw
     * union-id reply, which is recognised by the QQUNIONID request tag because its body is a plain
     * String.
     */
    private static final int USERLOGIN = 10001;
    private static final String QQUNIONID = "QQUNIONID";
    private static final int QQUSERINFO = 10002;
    private static final int QQUSERUNIONID = 10003;
    private static final String QQ_BASE_URL = "https://openmobile.qq.com/";
    /**
     * dialogType value for the disabled-account dialog; onDialogConfirm opens customer service
     * when it is set.
     */
    private static final int PHONE = 1;
    private RelativeLayout rlLoginWx, rlLoginQQ;
    private LinearLayout llAgreeCheck;
    private ImageView ivAgreeCheck;
    /**
     * isWxLogin records that a WeChat request is pending, so ResumeDatas can hide the loading
     * title when the user comes back without a code.
     */
    private Boolean isWxLogin = false, isAgreement = false;
    private TextView tvProtocol, tvPrivacy;
    private IWXAPI iwxapi;
    private Tencent mTencent;
    /**
     * openid keys the local QQ cache: the union id is stored under openid and the profile JSON
     * under openid + "_userinfo".
     */
    private String openid;
    private String unionid;
    private QQUserInfoBean qqUserInfoBean;
    private UserLoginBean userLoginBean;
    private Message msg;
    /**
     * Every server reply and SDK failure ends up here, and each path sends message 1002 so the
     * loading title is cleared.
     */
    private Handler handler = new Handler(Looper.myLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                case USERLOGIN:
                    userLoginBean = (UserLoginBean) msg.obj;
                    if (userLoginBean != null) {
                        ToastUtils.show(UserLoginActivity.this, userLoginBean.getMsg());
                        // A data status of 0 clears the saved user info and shows the
                        // disabled-account dialog; any other status logs the user in. In both
                        // cases the user is then added through DaoManager.
                        if (userLoginBean.getStateCode() == 0 && userLoginBean.getData() != null) {
                            if (userLoginBean.getData().getStatus() != 0) {
                                UserConfig.userBean = userLoginBean.getData();
                                SharedUtils.setUserInfo(UserLoginActivity.this, new Gson().toJson(userLoginBean.getData()));
                                // goBinding may start the binding screen first; finish() is only
                                // scheduled 200 ms later.
                                goBinding();
                                postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        finish();
                                    }
                                }, 200);
                            } else {
                                SharedUtils.setUserInfo(UserLoginActivity.this, "");
                                dialogType = PHONE;
                                showDialog("账户禁止提醒", "账户已被禁止使用，如有疑问请联系在线客服", "取消", "联系客服", Color.parseColor("#fd3456"));
                            }
                            DaoManager.getInstance(UserLoginActivity.this).addUser(userLoginBean.getData());
                        }
                    }
                    // Sent after every login reply, including null or unsuccessful ones, so the
                    // loading title is always hidden.
                    sendEmptyMessage(1002);
                    break;
                case 1002:
                    disMissTitleLoading();
                    break;
                case QQUSERINFO:
                    qqUserInfoBean = (QQUserInfoBean) msg.obj;
                    // Only a profile with ret 0 is cached under openid + "_userinfo" and leads on
                    // to the union-id request.
                    if (qqUserInfoBean.getRet() == 0) {
                        SharedUtils.setQQInfo(UserLoginActivity.this, openid + "_userinfo", new Gson().toJson(qqUserInfoBean));
                        // obsAskService is set up again for the union-id call, whose String reply
                        // is tagged QQUNIONID so onSuccess can route it to QQUSERUNIONID.
                        initObsApi(SharedUtils.getQQBaseUrl(UserLoginActivity.this), ApiAskService.class, false);
                        params.put("access_token", mTencent.getAccessToken());
                        params.put("unionid", "1");
                        Call<String> qqCall = ((ApiAskService) obsAskService).getQQUnionid(params);
                        sendParams(qqCall, 0, QQUNIONID);
                    }
                    break;
                case QQUSERUNIONID:
                    // The reply is wrapped as callback(...). Spaces are stripped, then the text
                    // after "callback(" (the +1 skips the parenthesis) up to the last ")" is
                    // passed to onComplete, which picks it up through its client_id key. Example:
                    // callback( {"a":1} ); becomes {"a":1}. Any parsing exception is swallowed.
                    try {
                        String result = msg.obj.toString();
                        if (!TextUtils.isEmpty(result)) {
                            result = result.replaceAll(" ", "");
                            if (result.startsWith("callback")) {
                                String json = result.substring(
                                        result.indexOf("callback") + "callback".length() + 1,
                                        result.lastIndexOf(")"));
                                if (!TextUtils.isEmpty(json)) {
                                    onComplete(json);
                                }
                            }
                        }
                    } catch (Exception ignored) {
                    }
                    break;
            }
        }
    };

    /**
     * Users with no binding or an empty mobile are sent to the binding screen with type 1 and
     * display true; this runs before the login screen finishes.
     */
    private void goBinding() {
        if (userLoginBean.getData().getUserBinding() == null || TextUtils.isEmpty(userLoginBean.getData().getUserBinding().getMobile())) {
            intent = new Intent(UserLoginActivity.this, UserBindingActivity.class);
            intent.putExtra("type", 1);
            intent.putExtra("display", true);
            Jump(intent);
        }
    }

    @Override
    public void setContentView() {
        setContentView(R.layout.activity_user_login);
    }

    @Override
    public void initViews() {
        rlLoginWx = findViewById(R.id.rlLoginWx);
        rlLoginQQ = findViewById(R.id.rlLoginQQ);
        llAgreeCheck = findViewById(R.id.llAgreeCheck);
        ivAgreeCheck = findViewById(R.id.ivAgreeCheck);
        tvProtocol = findViewById(R.id.tvProtocol);
        tvPrivacy = findViewById(R.id.tvPrivacy);
        initHeader();
    }

    @Override
    public void initDatas() {
        setAppTitle(getString(R.string.user_login_title));
        // The QQ SDK permission flag is set before createInstance; the provider authority is built
        // from the package name.
        Tencent.setIsPermissionGranted(true);
        mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", UserLoginActivity.this, getPackageName() + ".file.provider");
        iwxapi = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", true);
        // The app is registered with the WeChat SDK here, before wxLogin can call sendReq.
        iwxapi.registerApp("YOUR_WX_APP_ID");
    }

    @Override
    public void setDatas() {

    }

    @Override
    public void setListener() {
        rlLoginWx.setOnClickListener(this);
        rlLoginQQ.setOnClickListener(this);
        llAgreeCheck.setOnClickListener(this);
        tvProtocol.setOnClickListener(this);
        tvPrivacy.setOnClickListener(this);
    }

    @Override
    public void onWarning(int warningCode) {

    }

    @Override
    public void ResumeDatas() {
        // The user came back from WeChat without a code, so the pending flag is reset and the
        // loading title hidden.
        if (isWxLogin && TextUtils.isEmpty(UserConfig.wxCode)) {
            isWxLogin = false;
            handler.sendEmptyMessage(1002);
        }
        // The code is used once: it is sent with way=wx and then set to null so a later resume
        // does not send it again.
        if (!TextUtils.isEmpty(UserConfig.wxCode)) {
            params = new HashMap<>();
            params.put("way", "wx");
            params.put("code", UserConfig.wxCode);
            params.put("source", "清单MI");
            sendParams(apiAskService.userLogin(getPackageName(),params), 0);
            UserConfig.wxCode = null;
        }
        // For a nonzero error code, the loading title is hidden after 200 ms, wxMsg chooses the
        // toast, and the code is reset to 0.
        if (UserConfig.wxErrCode != 0) {
            handler.sendEmptyMessageDelayed(1002, 200);
            wxMsg();
            UserConfig.wxErrCode = 0;
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rlLoginWx:
                if (!isAgreement) {
                    ToastUtils.show(UserLoginActivity.this, "请先同意协议后登录");
                    return;
                }
                wxLogin();
                break;
            case R.id.rlLoginQQ:
                if (!isAgreement) {
                    ToastUtils.show(UserLoginActivity.this, "请先同意协议后登录");
                    return;
                }
                qqLogin();
                break;
            case R.id.llAgreeCheck:
                // Tapping toggles both the flag and the check icon; the two login buttons refuse
                // to start while the flag is false.
                isAgreement = !isAgreement;
                ivAgreeCheck.setImageResource(isAgreement ? R.mipmap.icon_yes_check : R.mipmap.icon_no_check);
                break;
            case R.id.tvProtocol:
                intent = new Intent(UserLoginActivity.this, WebH5Activity.class);
                intent.putExtra("title", "服务协议");
                intent.putExtra("url", "http://m.app.example/m/todo/protocol.html?name=" + getString(R.string.app_name));
                Jump(intent);
                break;
            case R.id.tvPrivacy:
                intent = new Intent(UserLoginActivity.this, WebH5Activity.class);
                intent.putExtra("title", "隐私政策");
                intent.putExtra("url", "http://m.app.example/m/todo/v1/privacy.html?name=" + getString(R.string.app_name) + "&a=a1");
                Jump(intent);
                break;
        }
    }

    /**
     * Runs only when WeChat is installed; the result comes back later through UserConfig, where
     * ResumeDatas picks it up.
     */
    private void wxLogin() {
        if (iwxapi.isWXAppInstalled()) {
            isWxLogin = true;
            showLoadingTitle("登录中...");
            SendAuth.Req req = new SendAuth.Req();
            req.scope = "snsapi_userinfo";
            req.state = "norsavio";
            iwxapi.sendReq(req);
        } else {
            ToastUtils.show(UserLoginActivity.this, "未安装微信");
        }
    }

    private void qqLogin() {
        if (mTencent.isQQInstalled(UserLoginActivity.this)) {
            // The token and openid are cleared first; login, and the loading title, only start
            // when the SDK reports no valid session.
            mTencent.setAccessToken(null, null);
            mTencent.setOpenId(null);
            if (!mTencent.isSessionValid()) {
                showLoadingTitle("登录中...");
                mTencent.login(UserLoginActivity.this, "all", this);
            }
        } else {
            ToastUtils.show(UserLoginActivity.this, "未安装QQ");
        }
    }

    @Override
    public void onSuccess(Response call, int code, Object tag) {
        super.onSuccess(call, code, tag);
        // The message type comes from the body's class. A body that matches neither bean and lacks
        // the QQUNIONID tag keeps what 0, which the handler ignores, though obj is still set.
        msg = new Message();
        if (call.body() instanceof UserLoginBean) {
            msg.what = USERLOGIN;
        } else if (call.body() instanceof QQUserInfoBean) {
            msg.what = QQUSERINFO;
        } else {
            if (tag != null && !TextUtils.isEmpty(tag.toString())) {
                if (tag.toString().equals(QQUNIONID)) {
                    msg.what = QQUSERUNIONID;
                }
            }
        }
        msg.obj = call.body();
        handler.sendMessage(msg);
    }

    /**
     * Any request failure, whether app login or QQ API, hides the loading title and toasts an
     * authorisation failure.
     */
    @Override
    public void onFailure(Throwable t, int code, Object tag) {
        super.onFailure(t, code, tag);
        handler.sendEmptyMessage(1002);
        ToastUtils.show(UserLoginActivity.this, "授权失败");
    }

    /**
     * Accepts two JSON shapes: the QQ login result (ret 0 with openid and token) and the union-id
     * reply (client_id equal to the app id). Anything else, or any exception while parsing, hides
     * the loading title and toasts failure.
     */
    @Override
    public void onComplete(Object o) {
        try {
            JSONObject jsonObject = new JSONObject(o.toString());
            if (jsonObject.has("ret") && jsonObject.getInt("ret") == 0) {
                if (jsonObject.has("openid")) {
                    openid = jsonObject.getString("openid");
                    mTencent.setAccessToken(jsonObject.has("access_token") ? jsonObject.getString("access_token") : "", jsonObject.has("expires_in") ? jsonObject.getString("expires_in") : "");
                    mTencent.setOpenId(openid);
                    // A cached union id together with a cached profile whose ret is 0 skips both
                    // network calls and goes straight to goQQLogin; otherwise the profile is
                    // fetched, and its reply continues in the handler.
                    unionid = SharedUtils.getQQInfo(UserLoginActivity.this, openid);
                    qqUserInfoBean = null;
                    if (!TextUtils.isEmpty(unionid)) {
                        String userStr = SharedUtils.getQQInfo(UserLoginActivity.this, openid + "_userinfo");
                        if (!TextUtils.isEmpty(userStr)) {
                            qqUserInfoBean = new Gson().fromJson(userStr, QQUserInfoBean.class);
                        }
                    }
                    if (qqUserInfoBean != null && qqUserInfoBean.getRet() == 0) {
                        goQQLogin();
                    } else {
                        initObsApi(SharedUtils.getQQBaseUrl(this), ApiAskService.class, true);
                        params = new HashMap<>();
                        params.put("access_token", jsonObject.has("access_token") ? jsonObject.getString("access_token") : "");
                        params.put("openid", openid);
                        params.put("appid", "YOUR_QQ_APP_ID");
                        Call<QQUserInfoBean> usercall = ((ApiAskService) obsAskService).getQQUserInfo(params);
                        sendParams(usercall, 0);
                    }
                }
            } else if (jsonObject.has("client_id") && jsonObject.getString("client_id").equals("YOUR_QQ_APP_ID")) {
                // The union id is cached under the openid set earlier by the login branch, and the
                // login request then goes out at once.
                unionid = jsonObject.has("unionid") ? jsonObject.getString("unionid") : "";
                SharedUtils.setQQInfo(UserLoginActivity.this, openid, unionid);
                goQQLogin();
            } else {
                handler.sendEmptyMessage(1002);
                ToastUtils.show(UserLoginActivity.this, "授权失败");
            }
        } catch (Exception exception) {
            handler.sendEmptyMessage(1002);
            ToastUtils.show(UserLoginActivity.this, "授权失败");
        }
    }

    /**
     * Builds the QQ login form from unionid and qqUserInfoBean, both set beforehand by onComplete
     * or the handler. Example: gender "女" gives sex "2", any other non-empty gender "1", and an
     * empty gender "0". Province and city are joined, with an empty one left out. figureurl_2 is
     * used when non-empty, otherwise figureurl_1.
     */
    private void goQQLogin() {
        params = new HashMap<>();
        params.put("unionid", unionid);
        params.put("nickname", qqUserInfoBean.getNickname());
        params.put("imgUrl", !TextUtils.isEmpty(qqUserInfoBean.getFigureurl_2()) ? qqUserInfoBean.getFigureurl_2() : qqUserInfoBean.getFigureurl_1());
        params.put("brith", qqUserInfoBean.getYear());
        params.put("sex", !TextUtils.isEmpty(qqUserInfoBean.getGender()) ? (qqUserInfoBean.getGender().equals("女") ? "2" : "1") : "0");
        String addr = (!TextUtils.isEmpty(qqUserInfoBean.getProvince()) ? qqUserInfoBean.getProvince() : "") +
                (!TextUtils.isEmpty(qqUserInfoBean.getCity()) ? qqUserInfoBean.getCity() : "");
        params.put("addr", addr);
        params.put("way", "qq");
        params.put("source", "清单MI");
        sendParams(apiAskService.userLogin(getPackageName(),params), 0);
    }

    /**
     * An SDK error or cancel only hides the loading title and shows no toast.
     */
    @Override
    public void onError(UiError uiError) {
        handler.sendEmptyMessage(1002);
    }

    @Override
    public void onCancel() {
        handler.sendEmptyMessage(1002);
    }

    // WeChat SDK error codes
    private void wxMsg() {
        // -1 shows nothing; -4, -2 and -5 get their own messages, and any other code gets the
        // generic failure text. ResumeDatas only calls this for nonzero codes.
        if (UserConfig.wxErrCode == -1) {
            return;
        }
        String errMsg = "";
        switch (UserConfig.wxErrCode) {
            case -4:
                errMsg = "授权被拒绝";
                break;
            case -2:
                errMsg = "授权取消";
                break;
            case -5:
                errMsg = "未知错误";
                break;
            default:
                errMsg = "授权失败";
                break;
        }
        ToastUtils.show(this, errMsg);
    }

    @Override
    protected void onDialogConfirm() {
        if (dialogType == PHONE) {
            Jump(CustomerOnlineActivity.class);
        }
    }

    // QQ login and app bar request codes
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only these two request codes are passed to Tencent.onActivityResultData, which reports
        // the result to this activity's IUiListener methods; super still runs for every code.
        if (requestCode == 11101 ||
                requestCode == 10102) {
            Tencent.onActivityResultData(requestCode, resultCode, data, this);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
