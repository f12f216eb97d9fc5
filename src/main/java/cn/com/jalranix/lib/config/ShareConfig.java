/*
 * Builds, once at class load, a static map from an Android package name to a ShareIconBean holding
 * that target's display index, icon resource, launch activity class name and label. Each key
 * equals the package name set on its bean, so looking up an installed package returns its bean, or
 * null when the package is unknown. Indexes run 1 to 10 with no gaps, fixing a display order.
 */
package cn.com.jalranix.lib.config;

import cn.com.jalranix.lib.R;
import cn.com.jalranix.lib.bean.ShareIconBean;

import java.util.HashMap;
import java.util.Map;

// 分享图标
public class ShareConfig {
    /**
     * Public and mutable, so entries can be added or replaced from anywhere; iterate sorted by
     * getIdx, since HashMap order is not the display order.
     */
    public static Map<String, ShareIconBean> mapPackageManager = new HashMap<>();

    static {
        // Each block repeats the same steps: new bean, set fields, put under its package name; a
        // new target takes the next free idx, 11.
        ShareIconBean share1 = new ShareIconBean();
        share1.setIdx(1);
        share1.setRes(R.mipmap.icon_share_wx);
        share1.setPackageName("com.tencent.mm");
        share1.setActName("com.tencent.mm.ui.tools.ShareImgUI");
        share1.setName("微信");
        mapPackageManager.put("com.tencent.mm", share1);

        ShareIconBean share2 = new ShareIconBean();
        share2.setIdx(2);
        share2.setRes(R.mipmap.icon_share_wework);
        share2.setPackageName("com.tencent.wework");
        share2.setActName("com.tencent.wework.launch.AppSchemeLaunchActivity");
        share2.setName("企业微信");
        mapPackageManager.put("com.tencent.wework", share2);

        ShareIconBean share3 = new ShareIconBean();
        share3.setIdx(3);
        share3.setRes(R.mipmap.icon_share_qq);
        share3.setPackageName("com.tencent.mobileqq");
        share3.setActName("com.tencent.mobileqq.activity.JumpActivity");
        share3.setName("QQ");
        mapPackageManager.put("com.tencent.mobileqq", share3);

        ShareIconBean share4 = new ShareIconBean();
        share4.setIdx(4);
        share4.setRes(R.mipmap.icon_share_dingding);
        share4.setPackageName("com.alibaba.android.rimet");
        share4.setActName("com.alibaba.android.rimet.biz.BokuiActivity");
        share4.setName("钉钉");
        mapPackageManager.put("com.alibaba.android.rimet", share4);

        ShareIconBean share8 = new ShareIconBean();
        // Variable names skip numbers, but idx continues at 5.
        share8.setIdx(5);
        share8.setRes(R.mipmap.icon_share_tim);
        share8.setPackageName("com.tencent.tim");
        // Shares its activity class name with the third entry, so only the package name tells the
        // two apart.
        share8.setActName("com.tencent.mobileqq.activity.JumpActivity");
        share8.setName("TIM");
        mapPackageManager.put("com.tencent.tim", share8);

        ShareIconBean share9 = new ShareIconBean();
        share9.setIdx(6);
        share9.setRes(R.mipmap.icon_share_mail);
        share9.setPackageName("com.netease.mail");
        share9.setActName("com.netease.mail.biz.main.SplashActivity");
        share9.setName("邮箱大师");
        mapPackageManager.put("com.netease.mail", share9);

        ShareIconBean share11 = new ShareIconBean();
        share11.setIdx(7);
        share11.setRes(R.mipmap.icon_share_qq_mail);
        share11.setPackageName("com.tencent.androidqqmail");
        share11.setActName("com.tencent.qqmail.launcher.third.LaunchComposeMail");
        share11.setName("QQ邮箱");
        mapPackageManager.put("com.tencent.androidqqmail", share11);

        ShareIconBean share14 = new ShareIconBean();
        share14.setIdx(8);
        share14.setRes(R.mipmap.icon_share_mobimail);
        share14.setPackageName("com.netease.mobimail");
        // Same activity class name as the sixth entry, under a different package.
        share14.setActName("com.netease.mail.biz.main.SplashActivity");
        share14.setName("网易邮箱");
        mapPackageManager.put("com.netease.mobimail", share14);

        ShareIconBean share16 = new ShareIconBean();
        share16.setIdx(9);
        share16.setRes(R.mipmap.icon_share_wps);
        share16.setPackageName("cn.wps.moffice_eng");
        share16.setActName("cn.wps.moffice.docer.entrance.BeautifySharePreProcessActivity");
        share16.setName("WPS");
        mapPackageManager.put("cn.wps.moffice_eng", share16);

        ShareIconBean share26 = new ShareIconBean();
        share26.setIdx(10);
        share26.setRes(R.mipmap.icon_share_docs);
        share26.setPackageName("com.tencent.docs");
        share26.setActName("com.tencent.docs.scheme.SchemeHandleActivity");
        share26.setName("腾讯文档");
        // All ten keys are distinct, so every entry survives; a repeated key would silently
        // replace the earlier bean.
        mapPackageManager.put("com.tencent.docs", share26);

    }

}
