/*
 * Four getters read cached cloud storage credentials as JSON from SharedObsUtils, parse them with
 * Gson and work out how many seconds remain before expiry. They share the same rules. With 30 to
 * 60 minutes left they post an ObsExpiredEventMsg tagged with the provider type on the default
 * EventBus so a subscriber can refresh. With under 30 minutes left, callers passing isImg false
 * get null. With under 15 minutes left, every caller gets null. A missing JSON string also yields
 * null.
 */
package cn.com.jalranix.list.utils;

import android.content.Context;
import android.text.TextUtils;

import cn.com.jalranix.list.enums.ObsExpiredMsgTypeEnum;
import cn.com.jalranix.list.event.ObsExpiredEventMsg;
import cn.com.jalranix.obslib.bean.AliOssStsTokenBean;
import cn.com.jalranix.obslib.bean.BaiduBosBean;
import cn.com.jalranix.obslib.bean.HuaweiCloudIAMTokenBean;
import cn.com.jalranix.obslib.bean.HuaweiIAMSecurityTokenBean;
import cn.com.jalranix.obslib.utils.SharedObsUtils;

import com.google.gson.Gson;

import org.greenrobot.eventbus.EventBus;

public class ObsUtils {

    public static HuaweiIAMSecurityTokenBean getHuaweiIAMSecurityToken(Context mContext, boolean isImg) {
        String tokenJson = SharedObsUtils.getHuaweiCloudIAMSecurityToken(mContext);
        if (TextUtils.isEmpty(tokenJson)) {
            return null;
        }
        Gson gson = new Gson();
        // Malformed JSON makes Gson throw JsonSyntaxException instead of returning null.
        HuaweiIAMSecurityTokenBean tokenBean = gson.fromJson(tokenJson, HuaweiIAMSecurityTokenBean.class);
        if (tokenBean != null) {
            // The expiration is compared with the current time in seconds, so it must be a Unix
            // time in seconds.
            long timestampDif = tokenBean.getExpiration() - System.currentTimeMillis() / 1000;
            // Tracing the thresholds: 2700 seconds left posts an event and returns the token; 1200
            // left posts nothing and returns the token only when isImg is true; 600 left, or an
            // already negative value, returns null with no event.
            if (timestampDif < 60 * 60) { //小于1小时，发一条事件，通知更新
                // Each call made inside the window posts a new event, so repeated calls post
                // repeatedly; below 30 minutes no event is posted at all.
                if (timestampDif >= 60 * 30) {
                    ObsExpiredEventMsg obsExpiredEventMsg = new ObsExpiredEventMsg();
                    obsExpiredEventMsg.setType(ObsExpiredMsgTypeEnum.HUAWEISECURITY);
                    EventBus.getDefault().post(obsExpiredEventMsg);
                }
            }
            if (timestampDif < 60 * 30) { //小于半个小时
                if (!isImg || timestampDif < 60 * 15) { //小于15分钟，都重新请求  不能使用
                    tokenBean = null;
                }
            }
        }
        return tokenBean;
    }

    public static HuaweiCloudIAMTokenBean getHuaweiCloudIAMToken(Context mContext, boolean isImg) {
        // Same rules as the security token getter, read from a different stored value and tagged
        // with a different event type.
        String tokenJson = SharedObsUtils.getHuaweiCloudIAMToken(mContext);
        if (TextUtils.isEmpty(tokenJson)) {
            return null;
        }
        Gson gson = new Gson();
        HuaweiCloudIAMTokenBean tokenBean = gson.fromJson(tokenJson, HuaweiCloudIAMTokenBean.class);
        if (tokenBean != null) {
            long timestampDif = tokenBean.getExpiration() - System.currentTimeMillis() / 1000;
            if (timestampDif < 60 * 60) { //小于1小时，发一条事件，通知更新
                if (timestampDif >= 60 * 30) {
                    ObsExpiredEventMsg obsExpiredEventMsg = new ObsExpiredEventMsg();
                    obsExpiredEventMsg.setType(ObsExpiredMsgTypeEnum.HEIWEIIAMTOKEN);
                    EventBus.getDefault().post(obsExpiredEventMsg);
                }
            }
            if (timestampDif < 60 * 30) { //小于半个小时
                if (!isImg || timestampDif < 60 * 15) { //小于15分钟，都重新请求  不能使用
                    tokenBean = null;
                }
            }
        }
        return tokenBean;
    }

    public static BaiduBosBean getBaiduBosAuth(Context mContext, String url, boolean isImg) {
        // Credentials are stored per url, so each url is checked against its own expiry.
        String tokenJson = SharedObsUtils.getBaiduBos(mContext, url);
        if (TextUtils.isEmpty(tokenJson)) {
            return null;
        }
        Gson gson = new Gson();
        BaiduBosBean tokenBean = gson.fromJson(tokenJson, BaiduBosBean.class);
        if (tokenBean != null) {
            // Expiry is the issue timestamp plus the lifetime, both in seconds; e.g. timestamp
            // 1000 and expire_in 3600 expire at 4600.
            long timestampDif = tokenBean.getTimestamp() + tokenBean.getExpire_in() - System.currentTimeMillis() / 1000;
            if (timestampDif < 60 * 60) { //小于1小时，发一条事件，通知更新
                if (timestampDif >= 60 * 30) {
                    ObsExpiredEventMsg obsExpiredEventMsg = new ObsExpiredEventMsg();
                    obsExpiredEventMsg.setType(ObsExpiredMsgTypeEnum.BAIDUBOS);
                    EventBus.getDefault().post(obsExpiredEventMsg);
                }
            }
            if (timestampDif < 60 * 30) { //小于半个小时
                if (!isImg || timestampDif < 60 * 15) { //小于15分钟，都重新请求  不能使用
                    tokenBean = null;
                }
            }
        }
        return tokenBean;
    }

    public static AliOssStsTokenBean getAliOssStsToken(Context mContext, String url, boolean isImg) {
        // Also stored per url, with the same expiry rules as the other getters.
        String tokenJson = SharedObsUtils.getAliOssStsToken(mContext, url);
        if (TextUtils.isEmpty(tokenJson)) {
            return null;
        }
        Gson gson = new Gson();
        AliOssStsTokenBean tokenBean = gson.fromJson(tokenJson, AliOssStsTokenBean.class);
        if (tokenBean != null) {
            long timestampDif = tokenBean.getExpiration() - System.currentTimeMillis() / 1000;
            if (timestampDif < 60 * 60) { //小于1小时，发一条事件，通知更新
                if (timestampDif >= 60 * 30) {
                    ObsExpiredEventMsg obsExpiredEventMsg = new ObsExpiredEventMsg();
                    obsExpiredEventMsg.setType(ObsExpiredMsgTypeEnum.ALIOOS);
                    EventBus.getDefault().post(obsExpiredEventMsg);
                }
            }
            if (timestampDif < 60 * 30) { //小于半个小时
                if (!isImg || timestampDif < 60 * 15) { //小于15分钟，都重新请求  不能使用
                    tokenBean = null;
                }
            }
        }
        return tokenBean;
    }
}
