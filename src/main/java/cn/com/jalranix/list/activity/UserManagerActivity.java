/*
 * Shows the signed-in user's avatar, nickname and bound mobile, refreshing them from
 * UserConfig.userBean after setLoginUser on each resume, and opens the binding screen when the
 * mobile row is tapped.
 */
package cn.com.jalranix.list.activity;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.jalranix.lib.config.UserConfig;
import cn.com.jalranix.list.R;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.lxj.xpopup.util.XPopupUtils;

public class UserManagerActivity extends BaseHeaderActivity {
    private RelativeLayout rlUserAvatar, rlUserNickname, rlUserMobile;
    private ImageView ivUserAvatar;
    private TextView tvUserNickname, tvUserMobile;
    /**
     * Sent as the type extra to UserBindingActivity; UserLoginActivity sends the same value 1.
     */
    private static final int PHONE = 1;

    @Override
    public void setContentView() {
        setContentView(R.layout.activity_user_manager);
    }

    @Override
    public void initViews() {
        initHeader();
        rlUserAvatar = findViewById(R.id.rlUserAvatar);
        ivUserAvatar = findViewById(R.id.ivUserAvatar);
        rlUserNickname = findViewById(R.id.rlUserNickname);
        tvUserNickname = findViewById(R.id.tvUserNickname);
        rlUserMobile = findViewById(R.id.rlUserMobile);
        tvUserMobile = findViewById(R.id.tvUserMobile);
    }

    @Override
    public void initDatas() {
        setAppTitle(getString(R.string.my_account));
    }

    /**
     * Because this runs on every resume, changes made elsewhere, such as a new binding, show up
     * when the user returns. With no user, every view keeps its layout default.
     */
    @Override
    public void ResumeDatas() {
        setLoginUser();
        if (UserConfig.userBean != null) {
            if (UserConfig.userBean.getUserInfo() != null) {
                if (!TextUtils.isEmpty(UserConfig.userBean.getUserInfo().getImgUrl())) {
                    // The avatar is loaded only for a non-empty URL, at a 150×150 target with 25
                    // dp rounded corners, and the default avatar serves as both placeholder and
                    // error image.
                    RoundedCorners roundedCorners = new RoundedCorners(XPopupUtils.dp2px(UserManagerActivity.this, 25));
                    RequestOptions requestOptions = new RequestOptions();
                    requestOptions = RequestOptions.bitmapTransform(roundedCorners).override(150, 150).error(R.mipmap.icon_default_avatar).placeholder(R.mipmap.icon_default_avatar);
                    Glide.with(UserManagerActivity.this).load(UserConfig.userBean.getUserInfo().getImgUrl()).apply(requestOptions).into(ivUserAvatar);
                }
            }
            // An empty nickname leaves whatever text the view already shows.
            if (!TextUtils.isEmpty(UserConfig.userBean.getNickname())) {
                tvUserNickname.setText(UserConfig.userBean.getNickname());
            }
            // Falls back to "未绑定" when there is no binding or the mobile is empty.
            if (UserConfig.userBean.getUserBinding() != null && !TextUtils.isEmpty(UserConfig.userBean.getUserBinding().getMobile())) {
                tvUserMobile.setText(UserConfig.userBean.getUserBinding().getMobile());
            } else {
                tvUserMobile.setText("未绑定");
            }
        }
    }

    @Override
    public void setDatas() {

    }

    @Override
    public void setListener() {
        // Only the mobile row gets a listener; the avatar and nickname rows are display-only here.
        rlUserMobile.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rlUserMobile:
                intent = new Intent(this, UserBindingActivity.class);
                intent.putExtra("type",PHONE);
                Jump(intent);
                break;
        }
    }
}
