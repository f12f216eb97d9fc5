/*
 * Lets the logged-in user bind or change a phone number or email address. The "type" intent extra
 * picks the mode (1 for phone, anything else for email) and "display" shows a skip button that
 * closes the screen. Submitting validates the input and sends the userBinding request through
 * sendParams; onSuccess wraps the response body in a Message for the handler. On a successful
 * result, the handler shows the server message, copies the new value into UserConfig.userBean,
 * saves it as JSON through SharedUtils and closes the screen.
 */
package cn.com.jalranix.list.activity;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import cn.com.jalranix.lib.bean.UserAuthBindingBean;
import cn.com.jalranix.lib.config.UserConfig;
import cn.com.jalranix.lib.utils.SharedUtils;
import cn.com.jalranix.lib.utils.ToastUtils;
import cn.com.jalranix.lib.utils.ValidateUtils;
import cn.com.jalranix.lib.view.ClearEditText;
import cn.com.jalranix.list.R;

import com.google.gson.Gson;

import retrofit2.Response;

/*****
 * 功能描述：绑定手机/邮箱
 ******/
public class UserBindingActivity extends BaseHeaderActivity {
    private ClearEditText etInput;
    private RelativeLayout rlSubmit;
    /**
     * PHONE selects phone mode; every other value is handled as email in both initDatas and
     * goBinding.
     */
    private int type;
    /**
     * Message code the handler acts on; onSuccess sets it only when the response body is a
     * UserAuthBindingBean.
     */
    private static final int USERBINDING = 10001;
    private static final int PHONE = 1;
    private static final int EMAIL = 2;
    private UserAuthBindingBean userAuthBindingBean;
    private Boolean display = false;
    /**
     * Replaced with a new Message on every response, so a queued message is not changed by a later
     * one.
     */
    private Message msg;

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler(Looper.myLooper()) {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case USERBINDING:
                    // The server message is toasted whenever a bean arrives, even for a failed
                    // binding, and the screen then stays open.
                    userAuthBindingBean = (UserAuthBindingBean) msg.obj;
                    if (null != userAuthBindingBean) {
                        ToastUtils.show(UserBindingActivity.this, userAuthBindingBean.getMsg());
                        // A result counts as success only with stateCode 0 and non-null data.
                        if (userAuthBindingBean.getStateCode() == 0 && userAuthBindingBean.getData() != null) {
                            // Only the field for the current mode is overwritten. Without a cached
                            // user or binding object, nothing is stored, but the screen still
                            // closes.
                            if (UserConfig.userBean != null && UserConfig.userBean.getUserBinding() != null) {
                                if (type == PHONE) {
                                    UserConfig.userBean.getUserBinding().setMobile(userAuthBindingBean.getData().getMobile());
                                } else {
                                    UserConfig.userBean.getUserBinding().setEmail(userAuthBindingBean.getData().getEmail());
                                }
                                // 存储登录用户信息
                                SharedUtils.setUserInfo(UserBindingActivity.this, new Gson().toJson(UserConfig.userBean));
                            }
                            finish();
                        }
                    }
                    break;
            }
        }


    };

    @Override
    public void onClick(View v) {
        // Only the submit button is handled; without a logged-in user, a "未登录" toast is shown and
        // no request is sent.
        if (v.getId() == R.id.rlSubmit) {
            if (UserConfig.userBean != null) {
                goBinding();
            } else {
                ToastUtils.show(UserBindingActivity.this, "未登录");
            }
        }
    }

    /***********************************************绑定相关方法*****************************************************************************/
    /**
     * 绑定
     */
    private void goBinding() {
        String mInput = etInput.getText().toString();
        // The mode label is reused in both the empty-input and the bad-format toasts.
        String msg = type == PHONE ? "手机号" : "邮箱";
        if (TextUtils.isEmpty(mInput)) {
            ToastUtils.show(UserBindingActivity.this, "请输入" + msg);
            return;
        }
        // The validator follows the mode, so the same text can pass in one mode and fail in the
        // other.
        Boolean mInputBoolean = type == PHONE ? ValidateUtils.isMobile(mInput) : ValidateUtils.isEmail(mInput);
        if (!mInputBoolean) {
            ToastUtils.show(UserBindingActivity.this, msg + "格式错误");
            return;
        }
        // Request code 1 is sent; the reply comes back through onSuccess.
        sendParams(apiAskService.userBinding(mInput), 1);
    }

    @Override
    public void setContentView() {
        setContentView(R.layout.activity_user_binding);
    }

    @Override
    public void initViews() {
        etInput = (ClearEditText) findViewById(R.id.etInput);
        rlSubmit = (RelativeLayout) findViewById(R.id.rlSubmit);
        initHeader();
    }

    @Override
    public void initDatas() {
        // A missing "type" extra defaults to 1, which is phone mode.
        this.type = getIntent().getIntExtra("type", 1);
        this.display = getIntent().getBooleanExtra("display", false);
        // Runs before the checks below, which read UserConfig.userBean to pick the title and
        // prefill.
        setLoginUser();
        Drawable mDwaDrawable = null;
        InputFilter[] mInputFilter = null;
        if (type == PHONE) {// 手机
            // With an existing number, the title reads "修改手机" and the field is prefilled with the
            // cursor at the end; otherwise it reads "绑定手机" and starts empty.
            if (UserConfig.userBean != null && UserConfig.userBean.getUserBinding() != null && !TextUtils.isEmpty(UserConfig.userBean.getUserBinding().getMobile())) {
                setAppTitle("修改手机");
                etInput.setText(UserConfig.userBean.getUserBinding().getMobile());
                etInput.setSelection(UserConfig.userBean.getUserBinding().getMobile().length());
            } else {
                setAppTitle("绑定手机");
            }
            etInput.setInputType(InputType.TYPE_CLASS_PHONE);
            etInput.setHint("手机号");
            mDwaDrawable = ContextCompat.getDrawable(UserBindingActivity.this, R.mipmap.icon_phone);
            // Phone input is capped at 11 characters, while email input is capped at 28 further
            // down.
            mInputFilter = new InputFilter[]{new InputFilter.LengthFilter(11)};
        } else {//邮箱
            if (UserConfig.userBean != null && UserConfig.userBean.getUserBinding() != null && !TextUtils.isEmpty(UserConfig.userBean.getUserBinding().getEmail())) {
                setAppTitle("修改邮箱");
                etInput.setText(UserConfig.userBean.getUserBinding().getEmail());
                etInput.setSelection(UserConfig.userBean.getUserBinding().getEmail().length());
            } else {
                setAppTitle("绑定邮箱");
            }
            etInput.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            etInput.setHint("邮箱");
            mDwaDrawable = ContextCompat.getDrawable(UserBindingActivity.this, R.mipmap.icon_email);
            mInputFilter = new InputFilter[]{new InputFilter.LengthFilter(28)};
        }
        etInput.setFilters(mInputFilter);
        etInput.setCompoundDrawablesWithIntrinsicBounds(mDwaDrawable, null, null, null);
        // The skip text is shown only when "display" is true; an empty string leaves the right
        // header action without text.
        setAppRight(display ? "跳过" : "");
    }

    @Override
    public void setDatas() {

    }

    @Override
    public void setListener() {
        rlSubmit.setOnClickListener(this);
    }

    @Override
    public void onAppRight() {
        // Skipping closes the screen without sending or saving anything.
        finish();
    }

    @Override
    public void onSuccess(Response response, int requestCode, Object bean) {
        super.onSuccess(response, requestCode, bean);
        msg = new Message();
        // For any other body type, what stays 0, so the handler's switch ignores the message.
        if (response.body() instanceof UserAuthBindingBean) {
            msg.what = USERBINDING;
        }
        msg.obj = response.body();
        handler.sendMessage(msg);
    }
}
