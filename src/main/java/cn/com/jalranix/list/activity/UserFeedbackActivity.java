/*
 * Collects a contact handle and feedback text, requires a logged-in user, and posts both to the
 * feedback API. The reply reaches onSuccess, which wraps the body in a Message for the handler;
 * the handler toasts the server message and closes the screen shortly after when the state code is
 * 0. With no user, submit shows a login prompt instead, and confirming it opens the quick-login
 * screen, the two linked through dialogType.
 */
package cn.com.jalranix.list.activity;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;

import cn.com.jalranix.lib.bean.UserFeedbackBean;
import cn.com.jalranix.lib.config.UserConfig;
import cn.com.jalranix.lib.utils.ToastUtils;
import cn.com.jalranix.list.R;

import java.util.HashMap;

import retrofit2.Response;

public class UserFeedbackActivity extends BaseHeaderActivity {
    /**
     * Serves two roles: the Message code for feedback replies and the dialogType marker for the
     * login prompt, so onDialogConfirm can tell which dialog was confirmed.
     */
    private static final int FEEDBACK = 20001;
    private AppCompatButton btnSubmit;
    private EditText etContact, etContent;
    private UserFeedbackBean userFeedbackBean;
    private Message msg;
    /**
     * Bound to the looper of the thread that creates the activity, so the toast and finish() in
     * handleMessage run on that thread whichever thread onSuccess is called from.
     */
    private Handler handler = new Handler(Looper.myLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                case FEEDBACK:
                    userFeedbackBean = (UserFeedbackBean) msg.obj;
                    if (userFeedbackBean != null) {
                        ToastUtils.show(UserFeedbackActivity.this, userFeedbackBean.getMsg());
                        // A state code of 0 counts as success; any other code only shows the
                        // message and leaves the form open for another try.
                        if (userFeedbackBean.getStateCode() == 0) {
                            // finish() is scheduled 150 ms after the toast is queued rather than
                            // called at once.
                            postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    finish();
                                }
                            }, 150);
                        }
                    }
                    break;
            }
        }
    };

    @Override
    public void setContentView() {
        setContentView(R.layout.activity_user_feedback);
    }

    @Override
    public void initViews() {
        initHeader();
        etContact = findViewById(R.id.etContact);
        etContent = findViewById(R.id.etContent);
        btnSubmit = findViewById(R.id.btnSubmit);
    }

    @Override
    public void initDatas() {
        setAppTitle(getString(R.string.my_feedback));
        setLoginUser();
    }

    @Override
    public void setDatas() {

    }

    @Override
    public void setListener() {
        btnSubmit.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnSubmit:
                // The fields are only checked once a user exists; without one nothing is sent.
                if (UserConfig.userBean == null) {
                    dialogType = FEEDBACK;
                    showDialog("登录提醒", "您未登录，请先进行登录", "取消", "去登录", ContextCompat.getColor(this, R.color.themeBlack));
                } else {
                    String contact = etContact.getText().toString();
                    // TextUtils.isEmpty rejects only empty text, so whitespace-only input passes
                    // and is sent as typed.
                    if (TextUtils.isEmpty(contact)) {
                        ToastUtils.show(UserFeedbackActivity.this, "请输入微信|QQ");
                        return;
                    }
                    String content = etContent.getText().toString();
                    if (TextUtils.isEmpty(content)) {
                        ToastUtils.show(UserFeedbackActivity.this, "请输入反馈内容");
                        return;
                    }
                    // A new map replaces whatever params held, so only these two keys go out with
                    // this request.
                    params = new HashMap<>();
                    params.put("contactUs", contact);
                    params.put("description", content);
                    sendParams(apiAskService.feedback(params), 1);
                }
                break;
        }
    }

    @Override
    protected void onDialogConfirm() {
        if (dialogType == FEEDBACK) {
            Jump(QuickLoginActivity.class);
        }
    }

    @Override
    public void onSuccess(Response call, int code, Object tag) {
        super.onSuccess(call, code, tag);
        // A null body sends no message, so no toast appears and the screen stays open.
        if (call.body() != null) {
            msg = new Message();
            // A body of any other type is still posted, with what left at 0, which the handler's
            // switch ignores.
            if (call.body() instanceof UserFeedbackBean) {
                msg.what = FEEDBACK;
            }
            msg.obj = call.body();
            handler.sendMessage(msg);
        }
    }

}
