/*
 * Persists app settings as key-value pairs in one SharedPreferences file through static setter and
 * getter pairs, most of which go through a few private put and get helpers. The helpers share one
 * cached SharedPreferences instance, opened from the first Context passed in. Each write uses
 * commit, so the value is on storage before the setter returns, on the caller's thread. Settings
 * that hold JSON are stored raw by their setters and parsed on every read by fromJson. Families of
 * related values build their key by suffixing a type or name, such as "coupon_2" or
 * "permission_camera".
 */
package cn.com.jalranix.lib.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import cn.com.jalranix.lib.bean.AboutBean;
import cn.com.jalranix.lib.bean.CouponBean;
import cn.com.jalranix.lib.bean.VipBean;
import cn.com.jalranix.lib.bean.VipConfigBean;
import cn.com.jalranix.lib.config.ProjectConfig;
import cn.com.jalranix.lib.config.UrlConfig;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * App settings in one SharedPreferences file (the OBS settings live in SharedObsUtils, file
 * "TODO-OBS"). String getters return their default when nothing, or "", is stored, so base URLs
 * are never empty and always end with "/".
 */
public class SharedUtils {

    /**
     * Cached for the life of the process; each helper reassigns it from getSharedPreferences,
     * which only opens the file while it is still null.
     */
    private static SharedPreferences sharedPreferences;
    /**
     * Name of the preferences file; a different name opens a different, empty file, so every
     * setting would read as its default.
     */
    private static final String PROJECT = "TODO";

    /**
     * Later calls ignore their Context once the instance is cached, so whichever Context comes
     * first decides which file object is used.
     */
    private static SharedPreferences getSharedPreferences(Context context){
        if (null==sharedPreferences)
            sharedPreferences = context.getSharedPreferences(PROJECT, Context.MODE_PRIVATE);
        return sharedPreferences;
    }

    private static void putString(Context context,String key,String value){
        sharedPreferences = getSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key,value);
        // commit writes to storage before returning, so a getter called right after sees the new
        // value.
        editor.commit();
    }
    private static String getString(Context context,String key,String defaultValue){
        sharedPreferences = getSharedPreferences(context);
        // A setter therefore cannot store an empty value that reads back empty unless the default
        // is empty; e.g. setBaseUrl(context, "") makes getBaseUrl return UrlConfig.BASE_URL again.
        String value = sharedPreferences.getString(key,"");
        return TextUtils.isEmpty(value) ? defaultValue : value;
    }
    private static void putInt(Context context,String key,int value){
        sharedPreferences = getSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(key,value);
        editor.commit();
    }
    private static int getInt(Context context,String key,int defaultValue){
        sharedPreferences = getSharedPreferences(context);
        // Unlike strings, a stored 0 reads back as 0; the default applies only when the key is
        // absent.
        return sharedPreferences.getInt(key,defaultValue);
    }
    private static void putBoolean(Context context,String key,boolean value){
        sharedPreferences = getSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(key,value);
        editor.commit();
    }
    private static boolean getBoolean(Context context,String key){
        sharedPreferences = getSharedPreferences(context);
        // Absent keys read as false; there is no per-call default for booleans.
        return sharedPreferences.getBoolean(key,false);
    }
    // Stored JSON that no longer parses counts as absent.
    private static <T> T fromJson(Context context,String key,java.lang.reflect.Type type){
        // Uses an empty default so that an unset or emptied key returns null before Gson runs.
        String json = getString(context,key,"");
        if (TextUtils.isEmpty(json)) return null;
        try {
            // A new object is built on every read, so changing it saves nothing unless the caller
            // stores new JSON through the matching setter.
            return new Gson().fromJson(json,type);
        }catch (Exception e){
            return null;
        }
    }

    // 服务连接地址
    public static void setBaseUrl(Context context,String url){ putString(context,"baseUrl",url); }
    public static String getBaseUrl(Context context){ return getString(context,"baseUrl",UrlConfig.BASE_URL); }

    // 令牌服务地址
    public static void setServiceUrl(Context context,String url){ putString(context,"serviceUrl",url); }
    /**
     * The defaults of this getter and the next three are literals rather than UrlConfig constants,
     * so changing them means editing these lines.
     */
    public static String getServiceUrl(Context context){ return getString(context,"serviceUrl","https://service.example/"); }

    // 项目配置地址
    public static void setConfigUrl(Context context,String url){ putString(context,"configUrl",url); }
    public static String getConfigUrl(Context context){ return getString(context,"configUrl","https://api.config.todo.example/"); }

    // 客服配置地址
    public static void setCustomerConfigUrl(Context context,String url){ putString(context,"customerConfigUrl",url); }
    public static String getCustomerConfigUrl(Context context){ return getString(context,"customerConfigUrl","https://api.comm.config.service.example/"); }

    // QQ开放平台地址
    public static void setQQBaseUrl(Context context,String url){ putString(context,"qqBaseUrl",url); }
    public static String getQQBaseUrl(Context context){ return getString(context,"qqBaseUrl","https://openmobile.qq.com/"); }

    // 微信支付地址
    public static void setBaseWxPayUrl(Context context,String url){ putString(context,"baseWxPayUrl",url); }
    public static String getBaseWxPayUrl(Context context){ return getString(context,"baseWxPayUrl",UrlConfig.BASE_WXPAY_URL); }

    /**
     * 体验时长（秒），未配置时为0
     */
    public static void setExperienceTime(Context context,Long experienceTime){
        sharedPreferences = getSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Stored as a long rather than through putInt, so values past the int range, such as
        // 3000000000 seconds, survive; null is written as 0.
        editor.putLong("experienceTime",experienceTime == null ? 0 : experienceTime);
        editor.commit();
    }
    public static long getExperienceTime(Context context){
        sharedPreferences = getSharedPreferences(context);
        // Unset and set-to-null both read as 0, so callers cannot tell them apart.
        return sharedPreferences.getLong("experienceTime",0);
    }

    // 客服QQ
    public static void setQQ(Context context,String qq){ putString(context,"qq",qq); }

    // 客服地址
    public static void setCustomerUrl(Context context,String url){ putString(context,"customerUrl",url); }
    public static String getCustomerUrl(Context context){ return getString(context,"customerUrl",UrlConfig.CUSTOMER_URL); }

    // 客服消息地址
    public static void setCmsgUrl(Context context,String url){ putString(context,"cmsgUrl",url); }
    public static String getCmsgUrl(Context context){ return getString(context,"cmsgUrl",UrlConfig.CUSTOMER_MSG_URL); }

    // 客服头像
    public static void setCustomerLogoUrl(Context context,String url){ putString(context,"customerLogoUrl",url); }
    public static String getCustomerLogoUrl(Context context){ return getString(context,"customerLogoUrl",UrlConfig.CUSTOMER_LOGO_URL); }

    // 企业微信
    public static void setWxCorpId(Context context,String corpId){ putString(context,"wxCorpId",corpId); }
    public static void setWxCustomerUrl(Context context,String url){ putString(context,"wxCustomerUrl",url); }
    public static String getWxCustomerUrl(Context context){ return getString(context,"wxCustomerUrl",UrlConfig.WX_CUSTOMER_URL); }

    /**
     * 七鱼客服链接标识；链接中含有它时在页面内打开。不能为空，空串会匹配所有链接
     */
    public static void setQiyuPrefix(Context context,String prefix){ putString(context,"qiyuPrefix",prefix); }
    /**
     * Since an empty stored value reads as the default, setQiyuPrefix(context, "") still returns
     * "qiyukf.com"; this getter never returns an empty string.
     */
    public static String getQiyuPrefix(Context context){ return getString(context,"qiyuPrefix","qiyukf.com"); }

    // 编辑器
    public static void setNoteMarkPubKey(Context context,String key){ putString(context,"noteMarkPubKey",key); }
    public static String getNoteMarkPubKey(Context context){ return getString(context,"noteMarkPubKey",UrlConfig.PUBLIC_KEY); }
    public static void setNoteMarkUrl(Context context,String url){ putString(context,"noteMarkUrl",url); }
    public static String getNoteMarkUrl(Context context){ return getString(context,"noteMarkUrl",UrlConfig.NOTEMARK_URL); }
    public static void setVfsFontsUrl(Context context,String url){ putString(context,"vfsFontsUrl",url); }
    public static String getVfsFontsUrl(Context context){ return getString(context,"vfsFontsUrl",UrlConfig.VFS_FONTS_URL); }

    // 非会员图片张数
    public static void setComPicsNum(Context context,int num){ putInt(context,"comPicsNum",num); }
    /**
     * A stored 0 is returned as 0 rather than ProjectConfig.COMPICSNUM; this and the two limits
     * below fall back only when their key was never written.
     */
    public static int getComPicsNum(Context context){ return getInt(context,"comPicsNum",ProjectConfig.COMPICSNUM); }
    // 图片张数
    public static void setPicsNum(Context context,int num){ putInt(context,"picsNum",num); }
    public static int getPicsNum(Context context){ return getInt(context,"picsNum",ProjectConfig.PICSNUM); }
    // 字数
    public static void setWordsNum(Context context,int num){ putInt(context,"wordsNum",num); }
    public static int getWordsNum(Context context){ return getInt(context,"wordsNum",ProjectConfig.WORDSNUM); }

    // 小程序原始ID
    public static void setMpId(Context context,String mpId){ putString(context,"mpId",mpId); }
    /**
     * The default is empty, so "" comes back both when unset and when cleared, and callers must
     * check for it.
     */
    public static String getMpId(Context context){ return getString(context,"mpId",""); }

    // 微信商户
    public static void setMerchant(Context context,String merchant){ putString(context,"merchant",merchant); }
    public static String getMerchant(Context context){ return getString(context,"merchant",ProjectConfig.MERCHANT); }

    /**
     * 微信H5支付，1为开启；未配置（null）时关闭
     */
    public static void setPayWap(Context context,Integer payWap){ putInt(context,"payWap",payWap == null ? 0 : payWap); }
    /**
     * Only exactly 1 enables it; a stored 2, or the 0 written for null, reads as false.
     */
    public static boolean getPayWap(Context context){ return getInt(context,"payWap",0) == 1; }

    // 支付宝商户（逗号分隔）
    public static void setAliMerchants(Context context,String merchants){ putString(context,"aliMerchants",merchants); }
    /**
     * Returns the whole comma-separated string; splitting is left to the caller.
     */
    public static String getAliMerchants(Context context){ return getString(context,"aliMerchants",ProjectConfig.ALIMERCHANTS); }

    // 关于
    public static void setAbout(Context context,String about){ putString(context,"about",about); }
    /**
     * Null when the about JSON is unset, empty or unparsable.
     */
    public static AboutBean getAbout(Context context){ return fromJson(context,"about",AboutBean.class); }

    // VIP配置
    public static void setVipConfig(Context context,String vipConfig){ putString(context,"vipConfig",vipConfig); }
    public static VipConfigBean getVipConfig(Context context){ return fromJson(context,"vipConfig",VipConfigBean.class); }

    // VIP列表
    public static void setVipLists(Context context,String vipLists){ putString(context,"vipLists",vipLists); }
    public static List<VipBean> getVipLists(Context context){
        // The anonymous TypeToken keeps the List<VipBean> element type at runtime, which
        // List.class would lose, so Gson builds VipBean items instead of generic maps.
        return fromJson(context,"vipLists",new TypeToken<List<VipBean>>(){}.getType());
    }

    // 优惠券（按类型）
    public static void setCoupon(Context context,String coupon,int type){ putString(context,"coupon_"+type,coupon); }
    /**
     * Each coupon type has its own key, e.g. type 1 reads "coupon_1"; a type never set returns
     * null.
     */
    public static CouponBean getCoupon(Context context,int type){ return fromJson(context,"coupon_"+type,CouponBean.class); }
    public static void setCouponReceive(Context context,boolean receive,int type){ putBoolean(context,"couponReceive_"+type,receive); }
    /**
     * False until setCouponReceive stores true for that same type.
     */
    public static boolean getCouponReceive(Context context,int type){ return getBoolean(context,"couponReceive_"+type); }

    // 分享
    public static void setShareDefaultImgUrl(Context context,String url){ putString(context,"shareDefaultImgUrl",url); }
    public static String getShareDefaultImgUrl(Context context){ return getString(context,"shareDefaultImgUrl",UrlConfig.SHARE_DEFAULT_IMG_URL); }
    public static void setShareMpNotePath(Context context,String path){ putString(context,"shareMpNotePath",path); }
    public static String getShareMpNotePath(Context context){ return getString(context,"shareMpNotePath",ProjectConfig.MPNOTEPATH); }
    public static void setShareSuffix(Context context,String suffix){ putString(context,"shareSuffix",suffix); }
    public static String getShareSuffix(Context context){ return getString(context,"shareSuffix",ProjectConfig.SHARE_SUFFIX); }
    public static void setShareMpSuffix(Context context,String suffix){ putString(context,"shareMpSuffix",suffix); }
    public static String getShareMpSuffix(Context context){ return getString(context,"shareMpSuffix",ProjectConfig.SHARE_MP_SUFFIX); }
    public static void setShareUrl(Context context,String url){ putString(context,"shareUrl",url); }
    public static String getShareUrl(Context context){ return getString(context,"shareUrl",UrlConfig.SHARE_URL); }

    /**
     * 是否分享为小程序，1为开启；未配置（null）时关闭。读取时从不返回null
     */
    public static void setShareOpenMp(Context context,Integer openMp){ putInt(context,"shareOpenMp",openMp == null ? 0 : openMp); }
    public static Boolean getShareOpenMp(Context context){ return getInt(context,"shareOpenMp",0) == 1; }

    // 版本
    public static void setAppLogoUrl(Context context,String url){ putString(context,"appLogoUrl",url); }
    public static String getAppLogoUrl(Context context){ return getString(context,"appLogoUrl",UrlConfig.APP_LOGO_URL); }
    public static void setExerciseCode(Context context,Integer code){ putInt(context,"exerciseCode",code == null ? 0 : code); }
    public static void setVerCode(Context context,Integer code){ putInt(context,"verCode",code == null ? 0 : code); }

    /**
     * 图片地址，key为"img"（审核通过的图片）或"transfer"（其余图片）
     */
    public static void setImgBaseUrl(Context context,String url,String key){ putString(context,"imgBaseUrl_"+key,url); }
    public static String getImgBaseUrl(Context context,String key){
        // Any key other than "img", null included, falls back to IMG_DEFAULT_BASE_URL; a null key
        // reads the stored key "imgBaseUrl_null".
        return getString(context,"imgBaseUrl_"+key,"img".equals(key) ? UrlConfig.IMG_FETCH_BASE_URL : UrlConfig.IMG_DEFAULT_BASE_URL);
    }

    /**
     * 标记数据地址，key为"backups"或"history"；用作Retrofit的baseUrl
     */
    public static void setMarkBaseUrl(Context context,String url,String key){ putString(context,"markBaseUrl_"+key,url); }
    public static String getMarkBaseUrl(Context context,String key){
        // Only "history" picks the history default; "backups" and any other key get
        // MARK_BACKUPS_BASE_URL. Retrofit rejects a base URL not ending in "/", so a stored value
        // must keep that ending.
        return getString(context,"markBaseUrl_"+key,"history".equals(key) ? UrlConfig.MARK_HISTORY_BASE_URL : UrlConfig.MARK_BACKUPS_BASE_URL);
    }

    // 用户信息（UserBean的JSON，退出时为""）
    public static void setUserInfo(Context context,String userInfo){ putString(context,"userInfo",userInfo); }
    /**
     * Logged-out and never-logged-in both read as "", so callers test for empty rather than null.
     */
    public static String getUserInfo(Context context){ return getString(context,"userInfo",""); }

    // 隐私协议是否已同意
    public static void setPrivacy(Context context,boolean privacy){ putBoolean(context,"privacy",privacy); }
    public static boolean getPrivacy(Context context){ return getBoolean(context,"privacy"); }

    // 设备码
    public static void setCodeId(Context context,String codeId){ putString(context,"codeId",codeId); }
    public static String getCodeId(Context context){ return getString(context,"codeId",""); }

    /**
     * 软键盘高度（px），未记录时按260dp
     */
    public static void setSoftHeight(Context context,int height){ putInt(context,"softHeight",height); }
    public static int getSoftHeight(Context context){
        // The default converts 260dp by density and truncates, e.g. density 2.75 gives 715 px; a
        // stored height, even 0, is returned unchanged.
        return getInt(context,"softHeight",(int) (260 * context.getResources().getDisplayMetrics().density));
    }

    // 字数提醒不再提示
    public static void setIsWordNumDialog(Context context,Boolean isDialog){ putBoolean(context,"isWordNumDialog",isDialog != null && isDialog); }
    /**
     * setIsWordNumDialog writes false for null, so this is true only after an explicit true.
     */
    public static boolean getIsWordNumDialog(Context context){ return getBoolean(context,"isWordNumDialog"); }

    // 权限说明已同意，key为"file"或"camera"
    public static void setPermission(Context context,String key,boolean permission){ putBoolean(context,"permission_"+key,permission); }
    /**
     * The key is prefixed, e.g. "file" reads "permission_file"; a key never saved reads false.
     */
    public static boolean getPermission(Context context,String key){ return getBoolean(context,"permission_"+key); }

    // 客服未读消息
    public static void setUnreadMsg(Context context,String msg){ putString(context,"unreadMsg",msg); }
    public static String getUnreadMsg(Context context){ return getString(context,"unreadMsg",""); }
    public static void setUnreadMsgNum(Context context,int num){ putInt(context,"unreadMsgNum",num); }
    /**
     * The count is stored apart from the message text, so updating one leaves the other as it was.
     */
    public static int getUnreadMsgNum(Context context){ return getInt(context,"unreadMsgNum",0); }

    // QQ登录缓存，key为openid（unionid）或openid+"_userinfo"（用户信息JSON）
    public static void setQQInfo(Context context,String key,String value){ putString(context,"qqInfo_"+key,value); }
    /**
     * Returns "" when nothing is cached for that key, such as an openid seen for the first time.
     */
    public static String getQQInfo(Context context,String key){ return getString(context,"qqInfo_"+key,""); }
}
