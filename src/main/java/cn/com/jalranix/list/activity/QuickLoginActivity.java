/*
 * Offers a one-tap login for the user saved on the device: setDatas parses the stored user JSON,
 * sends the user to UserLoginActivity when there is no unionid, and otherwise shows the avatar and
 * nickname. The login button works only after the agreement row is ticked; userSession then posts
 * the unionid with timestamp and state headers through the base class's sendParams. The reply
 * arrives in onSuccess, which passes it to handler. The handler saves an enabled user globally and
 * in SharedUtils before finishing, or clears the stored user and offers customer service for a
 * disabled account. Links open the protocol pages in WebH5Activity, and the switch-account link
 * opens the full login screen.
 */
package cn.com.jalranix.list.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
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

import cn.com.jalranix.lib.bean.UserBean;
import cn.com.jalranix.lib.bean.UserLoginBean;
import cn.com.jalranix.lib.config.UserConfig;
import cn.com.jalranix.lib.utils.DisplayUtils;
import cn.com.jalranix.lib.utils.NativeUtils;
import cn.com.jalranix.lib.utils.SharedUtils;
import cn.com.jalranix.lib.utils.ToastUtils;
import cn.com.jalranix.list.R;
import cn.com.jalranix.list.dao.DaoManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Response;

/*****************************************************
 * 快速登录
 */
public class QuickLoginActivity extends BaseHeaderActivity {

    private ImageView ivAvatar;
    private TextView tvNickname;
    private LinearLayout llAgreeCheck;
    private ImageView ivAgreeCheck;
    private TextView tvProtocol;
    private TextView tvPrivacy;
    private RelativeLayout rlLoginQuick;
    private TextView tvSwitchAccount;
    /**
     * Toggled by the agreement row; login is refused while it is false, and it starts false each
     * time the screen is created.
     */
    private Boolean isAgreement = false;

    /**
     * Message code for a login reply; any other reply leaves what at 0, which the handler ignores.
     */
    private static final int USERSESSION = 10001; //用户登录
    /**
     * User parsed from stored JSON in setDatas; its unionid is the value sent to log in.
     */
    private UserBean userBean;

    private UserLoginBean userLoginBean;
    /**
     * Overwritten with a new Message for each reply in onSuccess.
     */
    private Message msg;

    /**
     * Bound to the looper of the thread that creates the activity, so reply handling runs on that
     * thread.
     */
    private Handler handler = new Handler(Looper.myLooper()){
        @Override
        public void handleMessage(@NonNull Message msg) {
            switch (msg.what){
                case USERSESSION:
                    userLoginBean = (UserLoginBean) msg.obj;
                    // A null reply body leaves nothing to report.
                    if(userLoginBean == null){
                        return;
                    }

                    // Success needs stateCode 0 and user data; any other reply only shows the
                    // server message.
                    if(userLoginBean.getStateCode() == 0 && userLoginBean.getData() != null){ // 登录后
                        // Status 0 marks a disabled account; any other value is accepted.
                        if(userLoginBean.getData().getStatus() != 0) { // 用户未被禁用
                            // Sets the global user that ResumeDatas checks, and saves it as JSON
                            // for the next start.
                            UserConfig.userBean = userLoginBean.getData();
                            SharedUtils.setUserInfo(QuickLoginActivity.this, new Gson().toJson(userLoginBean.getData()));

                            // Finishes after 200 ms rather than at once.
                            postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    finish();
                                }
                            }, 200);
                        }else { // 登录用户被禁用

                            // Empties stored user info, so the next start of this screen redirects
                            // to UserLoginActivity.
                            SharedUtils.setUserInfo(QuickLoginActivity.this, "");

                            // dialogType 1 routes the dialog's confirm button to
                            // CustomerOnlineActivity in onDialogConfirm.
                            dialogType = 1;
                            showDialog("账户禁止提醒", "账户已被禁止使用，如有疑问请联系在线客服", "取消", "联系客服", Color.parseColor("#fd3456"));

                        }
                        // Saves the returned user through DaoManager whether or not the account is
                        // disabled.
                        DaoManager.getInstance(QuickLoginActivity.this).addUser(userLoginBean.getData());
                    }else {
                        ToastUtils.show(QuickLoginActivity.this, userLoginBean.getMsg());
                    }
                    break;
            }
        }
    };

    @Override
    public void onClick(View view) {

        switch (view.getId()){
            case R.id.llAgreeCheck: // 同意相关协议
                // Flips the flag and swaps the check icon to match it.
                isAgreement = !isAgreement;
                ivAgreeCheck.setImageResource(isAgreement ? R.mipmap.icon_yes_check : R.mipmap.icon_no_check);
                break;
            case R.id.rlLoginQuick: // 快速登录
                if(!isAgreement){
                    ToastUtils.show(QuickLoginActivity.this, "请先同意协议后登录");
                    return;
                }
                // userSession returns silently when the stored user has no unionid.
                userSession();
                break;
            case R.id.tvProtocol:   // 服务协议
                intent = new Intent(QuickLoginActivity.this, WebH5Activity.class);
                intent.putExtra("title", "服务协议");
                // The app name is appended as the name query parameter of the page address.
                intent.putExtra("url", "http://m.todo.example/m/todo/protocol.html?name=" + getString(R.string.app_name));
                Jump(intent);
                break;
            case R.id.tvPrivacy:    // 隐私政策
                intent = new Intent(QuickLoginActivity.this, WebH5Activity.class);
                intent.putExtra("title", "隐私政策");
                intent.putExtra("url", "http://m.todo.example/m/todo/v1/privacy.html?name=" + getString(R.string.app_name) + "&a=a1");
                Jump(intent);
                break;
            case R.id.tvSwitchAccount:  // 切换账号
                Jump(UserLoginActivity.class);
                break;
        }
    }

    /*****************************************************
     * 登录
     */
    @SuppressWarnings("deprecation")
    private void userSession(){

        // No user or no unionid means no request; setDatas has normally finished the activity in
        // that case already.
        if(userBean == null || TextUtils.isEmpty(userBean.getUnionid())) return;

        // Seconds since the epoch as text, e.g. 1234567 ms gives "1234"; the same value feeds the
        // state calculation and the timestamp header.
        String timestamp = System.currentTimeMillis()/1000 + "";
        // state is computed natively from the unionid and this timestamp, so both are sent
        // together in the same request.
        String state = NativeUtils.getProjectState(userBean.getUnionid(), timestamp);

        // params is the base class's map; a new one is made for each call.
        params = new HashMap<>();
        params.put("unionid", userBean.getUnionid());

        Map<String, String> headers = new HashMap<>();
        headers.put("timestamp", timestamp + "");
        headers.put("sys", "android".toLowerCase());
        headers.put("state", state);
        // The package name is sent along with the body and headers.
        sendParams(apiAskService.userSession(getPackageName(), params, headers), 1);
    }

    @Override
    public void setContentView() {
        setContentView(R.layout.activity_quick_login);
    }

    @Override
    public void initViews() {
        ivAvatar = findViewById(R.id.ivAvatar);
        tvNickname = findViewById(R.id.tvNickname);
        llAgreeCheck = findViewById(R.id.llAgreeCheck);
        ivAgreeCheck = findViewById(R.id.ivAgreeCheck);
        tvProtocol = findViewById(R.id.tvProtocol);
        tvPrivacy = findViewById(R.id.tvPrivacy);
        rlLoginQuick = findViewById(R.id.rlLoginQuick);
        tvSwitchAccount = findViewById(R.id.tvSwitchAccount);
        // Underlines the switch-account text, with anti-aliasing on the same paint.
        tvSwitchAccount.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        tvSwitchAccount.getPaint().setAntiAlias(true);

        initHeader();
    }

    @Override
    public void initDatas() {
        setAppTitle(getString(R.string.user_login_title));
    }

    @Override
    public void setDatas() {
        // Missing or empty info leaves userBean null, which the next check handles.
        String userInfoStr = SharedUtils.getUserInfo(this);
        if(!TextUtils.isEmpty(userInfoStr)){
            userBean = new Gson().fromJson(userInfoStr, UserBean.class);
        }

        // The stored record may be one SettingActivity wrote on logout, which keeps the user JSON
        // with the quit flag set, so a unionid can still be found here.
        if(userBean == null || TextUtils.isEmpty(userBean.getUnionid())) { // 若无用户信息，则跳转至登录页
            Jump(UserLoginActivity.class);
            finish();
            return;
        }

        setUserInfo();
    }

    /**
     * Closes this screen whenever a global user is already set at the time the base class calls
     * this method.
     */
    @Override
    public void ResumeDatas() {
        if(UserConfig.userBean != null) {
            finish();
        }
    }

    /*****************************************************
     * 设置用户信息
     */
    private void setUserInfo(){

        // With an avatar URL, Glide loads it with a 33 dp corner radius and shows the default
        // avatar while loading and on error.
        if(userBean.getUserInfo() != null && !TextUtils.isEmpty(userBean.getUserInfo().getImgUrl())) {

            //图片圆角半径
            RoundedCorners roundedCorners= new RoundedCorners((int)DisplayUtils.dp2px(this, 33));
            //通过RequestOptions设置圆角、加载失败图与占位图
            RequestOptions options = new RequestOptions();
            // Replaces the empty options object created just above.
            options = RequestOptions.bitmapTransform(roundedCorners).error(R.mipmap.icon_default_avatar).placeholder(R.mipmap.icon_default_avatar);

            Glide.with(this).load(userBean.getUserInfo().getImgUrl()).apply(options).into(ivAvatar); // 设置用户头像

        }else { // 无用户头像，设置默认头像
            ivAvatar.setImageResource(R.mipmap.icon_default_avatar);
        }

        // An empty nickname leaves the layout's own text in place.
        if(!TextUtils.isEmpty(userBean.getNickname())) { // 设置用户昵称
            tvNickname.setText(userBean.getNickname());
        }
    }

    @Override
    public void setListener() {
        tvSwitchAccount.setOnClickListener(this);
        llAgreeCheck.setOnClickListener(this);
        tvProtocol.setOnClickListener(this);
        tvPrivacy.setOnClickListener(this);
        rlLoginQuick.setOnClickListener(this);
    }

    @Override
    public void onSuccess(Response response, int method, Object tag) {
        super.onSuccess(response, method, tag);

        // The handler processes this message after onSuccess has returned.
        msg = new Message();
        // A null body also fails this check, so what stays 0 and the handler skips the message.
        if(response.body() instanceof UserLoginBean){
            msg.what = USERSESSION;
        }
        msg.obj = response.body();
        handler.sendMessage(msg);
    }

    /*************************************************************
     * 对话框选择确定后，进行具体逻辑操作
     */
    @Override
    protected void onDialogConfirm() {
        // Only the disabled-account dialog sets type 1.
        if(dialogType == 1){
            Jump(CustomerOnlineActivity.class);
        }
    }

}
