/*
 * The "my" page shows the user header, a VIP banner, an unread-message badge and menu entries.
 * Taps are routed by view id. The VIP, account and feedback entries need a login: without one they
 * set dialogType to USERLOGIN and show a login prompt, and onDialogConfirm then opens
 * QuickLoginActivity. setDatas builds appInfo and domainInfo from the cached AboutBean, falling
 * back to defaults, and the about entry puts both into the web page URL as JSON. ResumeDatas
 * refreshes login state, the header and the badge on every resume, and showTopMessage refreshes
 * the badge again.
 */
package cn.com.jalranix.list.activity;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import cn.com.jalranix.lib.bean.AboutBean;
import cn.com.jalranix.lib.config.ProjectConfig;
import cn.com.jalranix.lib.config.UserConfig;
import cn.com.jalranix.lib.utils.SharedUtils;
import cn.com.jalranix.lib.utils.TimeUtils;
import cn.com.jalranix.list.R;
import cn.com.jalranix.list.gilde.TopRoundedCorners;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.google.gson.Gson;
import com.lxj.xpopup.util.XPopupUtils;

import java.util.HashMap;
import java.util.Map;

/*****
 * 功能描述：我的
 ******/
public class UserCenterActivity extends BaseHeaderActivity {
    private RelativeLayout rlUserInfo;
    private ImageView ivJoinVip;
    private TextView tvUserLogin, tvAcount, tvVip, tvCustomer, tvFeedback, tvAbout, tvSetting, tvMsgNum;
    private LinearLayout llUserInfo;
    private ImageView ivUserAvatar;
    private TextView tvUserName, tvUserMobile;
    /**
     * Value stored in dialogType before the login prompt; onDialogConfirm acts only on this value.
     */
    private static final int USERLOGIN = 20001;
    private AboutBean aboutBean;
    /**
     * Filled in setDatas and sent as JSON in the about page URL.
     */
    private Map<String, String> appInfo, domainInfo;

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Tapping the header opens quick login directly, with no prompt, when nobody is logged
            // in.
            case R.id.rlUserInfo:// 个人信息
                if (UserConfig.userBean == null) {
                    Jump(QuickLoginActivity.class);
                } else {
                    Jump(UserManagerActivity.class);
                }
                break;
            // The banner and the VIP entry share one branch; when logged out, it returns after the
            // prompt, so the recharge page never opens.
            case R.id.ivJoinVip:// 特权
            case R.id.tvVip:// VIP会员
                if (UserConfig.userBean == null) {
                    dialogType = USERLOGIN;
                    showDialog("登录提醒", "您未登录，请先进行登录", "取消", "去登录", ContextCompat.getColor(this, R.color.themeBlack));
                    return;
                }
                goVipRecharge();
                break;
            case R.id.tvAcount:// 账号中心
                if (UserConfig.userBean == null) {
                    dialogType = USERLOGIN;
                    showDialog("登录提醒", "您未登录，请先进行登录", "取消", "去登录", ContextCompat.getColor(this, R.color.themeBlack));
                } else {
                    Jump(UserManagerActivity.class);
                }
                break;
            case R.id.tvCustomer:// 在线客服
                // Customer service, about and settings open without any login check.
                Jump(CustomerOnlineActivity.class);
                break;
            case R.id.tvFeedback: // 投诉建议
                if (UserConfig.userBean == null) {
                    dialogType = USERLOGIN;
                    showDialog("登录提醒", "您未登录，请先进行登录", "取消", "去登录", ContextCompat.getColor(this, R.color.themeBlack));
                } else {
                    Jump(UserFeedbackActivity.class);
                }
                break;
            case R.id.tvAbout: // 关于我们
                intent = new Intent(UserCenterActivity.this, WebH5Activity.class);
                intent.putExtra("title", getString(R.string.my_about));
                // Uses the AboutBean aboutUrl when it is non-empty, otherwise the default page,
                // then adds "?appInfo=" and "&domainInfo=" each followed by its map as a JSON
                // string.
                intent.putExtra("url", (aboutBean != null && !TextUtils.isEmpty(aboutBean.getAboutUrl()) ? aboutBean.getAboutUrl() : "http://m.notesapp.example/m/about.html") + "?appInfo=" + new Gson().toJson(appInfo) + "&domainInfo=" + new Gson().toJson(domainInfo));
                Jump(intent);
                break;
            case R.id.tvSetting: // 设置
                Jump(SettingActivity.class);
                break;
            default:
                break;
        }
    }

    /**
     * 充值界面
     */
    private void goVipRecharge() {
        intent = new Intent(UserCenterActivity.this, VipRechargeActivity.class);
        // The recharge page receives "MY" in the "source" extra.
        intent.putExtra("source", "MY");
        Jump(intent);
    }

    @Override
    public void setContentView() {
        setContentView(R.layout.activity_user_center);
    }

    @Override
    public void initViews() {
        initHeader();
        rlUserInfo = (RelativeLayout) findViewById(R.id.rlUserInfo);

        ivJoinVip = (ImageView) findViewById(R.id.ivJoinVip);
        tvUserLogin = (TextView) findViewById(R.id.tvUserLogin);
        tvAcount = (TextView) findViewById(R.id.tvAcount);
        tvVip = (TextView) findViewById(R.id.tvVip);
        tvCustomer = (TextView) findViewById(R.id.tvCustomer);
        tvFeedback = (TextView) findViewById(R.id.tvFeedback);
        tvAbout = (TextView) findViewById(R.id.tvAbout);
        tvSetting = (TextView) findViewById(R.id.tvSetting);
        ivUserAvatar = (ImageView) findViewById(R.id.ivUserAvatar);
        llUserInfo = (LinearLayout) findViewById(R.id.llUserInfo);
        tvUserName = (TextView) findViewById(R.id.tvUserName);
        tvUserMobile = (TextView) findViewById(R.id.tvUserMobile);
        tvMsgNum = (TextView) findViewById(R.id.tvMsgNum);
        // The banner size is set before Glide loads into it.
        initLayoutParams();
        // 顶部圆角化
        TopRoundedCorners mTopRoundedCorners = new TopRoundedCorners(XPopupUtils.dp2px(UserCenterActivity.this, 6));
        RequestOptions mRequestOptionsOne = new RequestOptions();
        // The first RequestOptions is discarded; only the 6dp top-corner transform is applied to
        // the banner.
        mRequestOptionsOne = RequestOptions.bitmapTransform(mTopRoundedCorners);
        Glide.with(this).load(R.mipmap.my_vip_banner).apply(mRequestOptionsOne).into(ivJoinVip);
    }

    /**
     * 动态设置布局
     */
    private void initLayoutParams() {
        // Width is the screen width minus 30dp, matching the 15dp left and right margins; height
        // is a tenth of that. With 1080px and 3px per dp, that gives 990 by 99 px.
        int mWidth = XPopupUtils.getAppWidth(this) - XPopupUtils.dp2px(UserCenterActivity.this, 30);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(mWidth, mWidth / 10);
        // A 33dp bottom margin separates the banner from the content below.
        lp.setMargins(XPopupUtils.dp2px(UserCenterActivity.this, 15), 0, XPopupUtils.dp2px(UserCenterActivity.this, 15), XPopupUtils.dp2px(UserCenterActivity.this, 33));
        ivJoinVip.setLayoutParams(lp);
    }

    @Override
    public void initDatas() {
        setAppTitle(getString(R.string.my));
    }

    @Override
    public void setDatas() {
        aboutBean = SharedUtils.getAbout(UserCenterActivity.this);
        appInfo = new HashMap<>();
        appInfo.put("iconUrl", SharedUtils.getAppLogoUrl(this));
        appInfo.put("name", getString(R.string.app_name));
        // Each value falls back to a fixed default when the AboutBean is missing or that field is
        // empty.
        appInfo.put("desc", aboutBean != null && !TextUtils.isEmpty(aboutBean.getDescription()) ? aboutBean.getDescription() : "笔记实时编辑，数据云端保存");
        appInfo.put("version", "v " + ProjectConfig.appVer);
        domainInfo = new HashMap<>();
        domainInfo.put("pcTips", aboutBean != null && !TextUtils.isEmpty(aboutBean.getTip()) ? aboutBean.getTip() : "访问官网，了解更多详情");
        domainInfo.put("pcSite", aboutBean != null && !TextUtils.isEmpty(aboutBean.getSiteUrl()) ? aboutBean.getSiteUrl() : "http://www.notesite.example");
        domainInfo.put("copyright", aboutBean != null && !TextUtils.isEmpty(aboutBean.getCopyright()) ? aboutBean.getCopyright() : "Copyright © " + TimeUtils.getYear() + " All Rights Reserved");
    }

    @Override
    public void ResumeDatas() {
        // Runs first so setUserInfo reads the latest UserConfig.userBean.
        setLoginUser();
        setUserInfo();
        showMsgNum();
    }

    /**
     * 恢复显示未读消息数量
     */
    private void showMsgNum() {
        int mUnreadMsgNum = SharedUtils.getUnreadMsgNum(UserCenterActivity.this);
        // Zero or a negative count hides the badge; counts above 99 show "99+". For example, 150
        // shows "99+" and 5 shows "5".
        if (mUnreadMsgNum <= 0) {
            tvMsgNum.setVisibility(View.GONE);
        } else {
            tvMsgNum.setText((mUnreadMsgNum > 99 ? "99+" : mUnreadMsgNum) + "");
            tvMsgNum.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 设置用户登录运行界面的动态显示
     */
    private void setUserInfo() {
        // Starts from the logged-in layout and switches to the login prompt below when there is no
        // user.
        llUserInfo.setVisibility(View.VISIBLE);
        tvUserLogin.setVisibility(View.GONE);
        if (UserConfig.userBean != null) {
            // The avatar loads only with a non-empty URL: 35dp rounded corners, scaled to 150x150,
            // with the default avatar as placeholder and on error.
            if (UserConfig.userBean.getUserInfo() != null && !TextUtils.isEmpty(UserConfig.userBean.getUserInfo().getImgUrl())) {
                RoundedCorners mRoundedCorners = new RoundedCorners(XPopupUtils.dp2px(UserCenterActivity.this, 35));
                RequestOptions mRequestOptions = new RequestOptions();
                mRequestOptions = RequestOptions.bitmapTransform(mRoundedCorners).override(150, 150).error(R.mipmap.icon_default_avatar).placeholder(R.mipmap.icon_default_avatar);
                Glide.with(this).load(UserConfig.userBean.getUserInfo().getImgUrl()).apply(mRequestOptions).into(ivUserAvatar);
            }
            if (!TextUtils.isEmpty(UserConfig.userBean.getNickname())) {
                tvUserName.setText(UserConfig.userBean.getNickname());
            }
            if (UserConfig.userBean.getUserBinding() != null && !TextUtils.isEmpty(UserConfig.userBean.getUserBinding().getMobile())) {
                String mMobile = UserConfig.userBean.getUserBinding().getMobile();
                // Numbers of 11 or more characters keep the first 3 and everything from index 7,
                // so 13812345678 becomes 138****5678; shorter values are shown unmasked.
                if (mMobile.length() >= 11) {
                    mMobile = mMobile.substring(0, 3) + "****" + mMobile.substring(7);
                }
                tvUserMobile.setText(mMobile);
            } else {
                // A missing binding or an empty mobile shows "未绑定".
                tvUserMobile.setText("未绑定");
            }
        } else {
            llUserInfo.setVisibility(View.GONE);
            tvUserLogin.setVisibility(View.VISIBLE);
            // Logging out resets the avatar, because the logged-in branch never clears it.
            ivUserAvatar.setImageResource(R.mipmap.icon_default_avatar);
        }
    }

    @Override
    public void setListener() {
        tvAcount.setOnClickListener(this);
        tvVip.setOnClickListener(this);
        tvCustomer.setOnClickListener(this);
        tvFeedback.setOnClickListener(this);
        tvAbout.setOnClickListener(this);
        tvSetting.setOnClickListener(this);
        rlUserInfo.setOnClickListener(this);
        ivJoinVip.setOnClickListener(this);
    }

    // 弹窗确认触发
    @Override
    protected void onDialogConfirm() {
        // Confirming any other dialogType does nothing here.
        if (dialogType == USERLOGIN) {
            Jump(QuickLoginActivity.class);
        }
    }

    @Override
    public void showTopMessage(String message) {
        super.showTopMessage(message);
        // The badge is re-read from SharedUtils after each top message is shown.
        showMsgNum();
    }
}
