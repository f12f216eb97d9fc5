/*
 * Settings screen that opens the protocol and privacy pages and lets a logged-in user log out or
 * close the account. Both account actions go through the base confirm dialog: dialogType records
 * which one was chosen, onDialogConfirm sends the matching request through sendParams, and
 * onSuccess routes the reply to handler by its bean type. Logout keeps the user's JSON in
 * SharedUtils with the quit flag set, while closing the account wipes the stored info and finishes
 * the screen; both clear UserConfig.userBean. setUserShow hides the account buttons whenever no
 * user is set.
 */
package cn.com.jalranix.list.activity;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import cn.com.jalranix.lib.bean.UserExitLoginBean;
import cn.com.jalranix.lib.bean.UserWithdrawLoginBean;
import cn.com.jalranix.lib.config.UserConfig;
import cn.com.jalranix.lib.utils.SharedUtils;
import cn.com.jalranix.lib.utils.ToastUtils;
import cn.com.jalranix.list.R;

import com.google.gson.Gson;

import retrofit2.Response;

/*****************************************************************************
 * 设置界面
 */
public class SettingActivity extends BaseHeaderActivity {

    private TextView tvUserAgree; // 服务协议
    private TextView tvPrivacy;
    private View viewDestory;
    private TextView tvDestory;
    private LinearLayout llUserQuit;
    private TextView tvUserQuit;

    /**
     * Each constant serves both as dialogType and as the message what, tying a confirm dialog to
     * its reply.
     */
    private static final int EXITLOGIN = 20001; //退出登录
    private static final int DESTROY = 20002; //注销

    private UserExitLoginBean userExitLoginBean;
    private UserWithdrawLoginBean userWithdrawLoginBean;

    private Message msg;
    /**
     * Runs on the looper of the thread that creates the activity.
     */
    private Handler handler = new Handler(Looper.myLooper()){
        @Override
        public void handleMessage(@NonNull Message msg) {
            switch (msg.what){
                case EXITLOGIN:
                    userExitLoginBean = (UserExitLoginBean) msg.obj;
                    if(userExitLoginBean == null){
                        return;
                    }

                    // The server message is shown whatever the state code.
                    ToastUtils.show(SettingActivity.this, userExitLoginBean.getMsg());

                    if(userExitLoginBean.getStateCode() == 0){
                        // Marks the user as quit and saves it instead of deleting it, then clears
                        // the global user and hides the account buttons.
                        UserConfig.userBean.setQuit(true);
                        SharedUtils.setUserInfo(SettingActivity.this, new Gson().toJson(UserConfig.userBean));
                        UserConfig.userBean = null;

                        setUserShow();
                    }
                    break;
                case DESTROY:
                    userWithdrawLoginBean = (UserWithdrawLoginBean) msg.obj;
                    if(userWithdrawLoginBean == null){
                        return;
                    }

                    ToastUtils.show(SettingActivity.this, userWithdrawLoginBean.getMsg());

                    if(userWithdrawLoginBean.getStateCode() == 0){ // 注销账号成功

                        // Closing the account erases the stored user info entirely, unlike logout.
                        SharedUtils.setUserInfo(SettingActivity.this, "");

                        UserConfig.userBean = null;

                        // Finishes only after the global user has been cleared.
                        finish();
                    }
                    break;
            }
        }
    };

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.tvPrivacy: // 隐私协议
                intent = new Intent(SettingActivity.this, WebH5Activity.class);
                intent.putExtra("title", "隐私政策");
                intent.putExtra("url", "http://m.todo.example/m/todo/v1/privacy.html?name=" + getString(R.string.app_name) + "&a=a1");
                Jump(intent);
                break;
            case R.id.tvUserAgree: // 服务协议
                intent = new Intent(SettingActivity.this, WebH5Activity.class);
                intent.putExtra("title", "服务协议");
                intent.putExtra("url", "http://m.todo.example/m/todo/protocol.html?name=" + getString(R.string.app_name));
                Jump(intent);
                break;
            case R.id.tvUserQuit:
                // The dialog type picks the request that onDialogConfirm sends.
                dialogType = EXITLOGIN;
                showDialog("退出提醒","您确定要退出当前登录账号？", "取消", "确定", ContextCompat.getColor(this, R.color.themeBlack));
                break;
            case R.id.tvDestory:
                dialogType = DESTROY;
                showDialog("注销提醒","注销账号将清空用户所有数据？", "取消", "注销", ContextCompat.getColor(this, R.color.themeRed));
                break;
        }
    }

    @Override
    public void setContentView() {
        setContentView(R.layout.activity_setting);
    }

    @Override
    public void initViews() {
        initHeader();
        tvUserAgree = findViewById(R.id.tvUserAgree);
        tvPrivacy = findViewById(R.id.tvPrivacy);
        viewDestory = findViewById(R.id.viewDestory);
        tvDestory = findViewById(R.id.tvDestory);
        llUserQuit = findViewById(R.id.llUserQuit);
        tvUserQuit = findViewById(R.id.tvUserQuit);
    }

    @Override
    public void initDatas() {
        setAppTitle(getString(R.string.my_setting));
        setLoginUser();
    }

    @Override
    public void setDatas() {
        // Hides the account buttons at start when nobody is logged in.
        setUserShow();
    }

    /*****************************************************
     * 显示用户相关按钮--如退出、注销等
     */
    private void setUserShow(){
        // Only hides; with a user present the buttons keep the visibility the layout gives them.
        if(UserConfig.userBean == null) {
            tvDestory.setVisibility(View.GONE);
            viewDestory.setVisibility(View.GONE);
            tvUserQuit.setVisibility(View.GONE);
        }
    }

    /*****************************************************
     * 退出登录
     */
    @SuppressWarnings("deprecation")
    private void exitLogin(){
        // Without a logged-in user no request is sent.
        if(UserConfig.userBean == null) return;
        sendParams(apiAskService.exitLogin(), 1);
    }

    /*****************************************************
     * 注销
     */
    @SuppressWarnings("deprecation")
    private void withdraw() {
        // Same guard as exitLogin: without a logged-in user no request is sent.
        if(UserConfig.userBean == null) return;

        sendParams(apiAskService.withdraw(), 1);
    }

    @Override
    public void setListener() {
        tvUserQuit.setOnClickListener(this);
        tvUserAgree.setOnClickListener(this);
        tvPrivacy.setOnClickListener(this);
        tvDestory.setOnClickListener(this);
    }

    /*************************************************************
     * 对话框选择确定后，进行具体逻辑操作
     */
    @Override
    protected void onDialogConfirm() {
        if(dialogType == EXITLOGIN){
            exitLogin();
        }else if(dialogType == DESTROY){
            withdraw();
        }
    }

    @Override
    public void onSuccess(Response response, int method, Object tag) {
        super.onSuccess(response, method, tag);

        // A null body posts no message.
        if(response.body() == null) return;

        msg = new Message();
        // The reply type picks the message code; any other type leaves what at 0, which the
        // handler ignores.
        if(response.body() instanceof UserExitLoginBean){
            msg.what = EXITLOGIN;
        }else if(response.body() instanceof UserWithdrawLoginBean){
            msg.what = DESTROY;
        }

        msg.obj = response.body();
        handler.sendMessage(msg);
    }
}
