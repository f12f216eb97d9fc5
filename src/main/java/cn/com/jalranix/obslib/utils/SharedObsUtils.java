/*
 * Stores cloud storage and content moderation settings as key/value pairs in one private
 * preferences file, and reads them back with fallbacks. Each static setter gets the shared
 * preferences, writes one entry through an editor and commits it; each getter reads the same key
 * and returns a default when the key is absent. All methods share one cached SharedPreferences
 * instance created on first use. Getters work without any earlier setter call, falling back to
 * empty strings, fixed style strings, 0.8 or a built-in category list.
 */
package cn.com.jalranix.obslib.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SharedObsUtils {

    /**
     * Cached after the first lookup; every method reassigns it to the same instance, so the file
     * is opened only once per process.
     */
    private static SharedPreferences sharedPreferences;
    private static final String PROJECT = "TODO-OBS";

    /**
     * Lazily opens the file named by PROJECT in private mode; once the instance is cached, later
     * calls ignore their context argument.
     */
    private static SharedPreferences getSharedPreferences(Context context){
        if (null==sharedPreferences)
            sharedPreferences = context.getSharedPreferences(PROJECT, Context.MODE_PRIVATE);
        return sharedPreferences;
    }

    /**
     * 保存百度云BOS配置变量
     * */
    public static void setBaiduBos(Context context,String baiduBos,String key){
        // The key is a fixed prefix plus the caller's key, so key "a" is stored as "baiduBos_a"
        // and different configurations don't overwrite each other.
        sharedPreferences = getSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("baiduBos_"+key,baiduBos);
        // commit writes synchronously, so a getter called right afterwards sees the new value.
        editor.commit();
    }
    /**
     * 获取百度Bos配置变量
     * */
    public static String getBaiduBos(Context context,String key){
        sharedPreferences = getSharedPreferences(context);
        // Returns an empty string, not null, when nothing was saved under this key.
        return sharedPreferences.getString("baiduBos_"+key,"");
    }

    /**
     * 保存Ali的Oss配置变量
     * */
    public static void setAliOssStsToken(Context context,String aliOssStsToken,String key){
        sharedPreferences = getSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Here the caller's key comes first, so key "a" becomes "aAliOssStsToken"; the getter must
        // build the key in the same order.
        editor.putString(key+"AliOssStsToken",aliOssStsToken);
        editor.commit();
    }
    /**
     * 获取Ali的Oss配置变量
     * */
    public static String getAliOssStsToken(Context context,String key){
        sharedPreferences = getSharedPreferences(context);
        return sharedPreferences.getString(key+"AliOssStsToken","");
    }

    /**
     * 保存阿里OSS的图片处理样式
     * */
    public static void setAliOssImgStyle(Context context,String imgStyle){
        sharedPreferences = getSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("aliOssImgStyle",imgStyle);
        editor.commit();
    }
    /**
     * 获取阿里OSS的图片处理样式
     * */
    public static String getAliOssImgStyle(Context context){
        sharedPreferences = getSharedPreferences(context);
        String defaultImgStyle = "image/resize,w_750/sharpen,100/format,webp";
        // The default applies only when the key is missing; a stored empty string is returned as
        // it is.
        return sharedPreferences.getString("aliOssImgStyle", defaultImgStyle);
    }

    /**
     * 保存VioOss的图片处理样式
     * */
    public static void setVioOssImgStyle(Context context,String imgStyle){
        sharedPreferences = getSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("vioOssImgStyle",imgStyle);
        editor.commit();
    }
    /**
     * 获取VioOss的图片处理样式
     * */
    public static String getVioOssImgStyle(Context context){
        sharedPreferences = getSharedPreferences(context);
        String defaultImgStyle = "image/resize,w_300/quality,q_75/blur,r_8,s_8/format,webp";
        return sharedPreferences.getString("vioOssImgStyle", defaultImgStyle);
    }


    /**
     * 保存华为云的鉴权后的IAMToken
     * */
    public static void setHuaweiCloudIAMToken(Context context,String stsToken){
        sharedPreferences = getSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("huaweiCloudIAMToken",stsToken);
        editor.commit();
    }
    /**
     * 获取华为云的鉴权后的IAMToken
     * */
    public static String getHuaweiCloudIAMToken(Context context){
        sharedPreferences = getSharedPreferences(context);
        return sharedPreferences.getString("huaweiCloudIAMToken","");
    }

    /**
     * 保存华为云的鉴权后的IAMSecurityToken
     * */
    public static void setHuaweiCloudIAMSecurityToken(Context context,String stsToken){
        sharedPreferences = getSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("huaweiCloudIAMSecurityToken",stsToken);
        editor.commit();
    }
    /**
     * 获取华为云的鉴权后的IAMSecurityToken
     * */
    public static String getHuaweiCloudIAMSecurityToken(Context context){
        sharedPreferences = getSharedPreferences(context);
        return sharedPreferences.getString("huaweiCloudIAMSecurityToken","");
    }

    /**
     * 保存审核敏感词-可信任度
     * */
    public static void setModerationConfidence(Context context, float confidence){
        sharedPreferences = getSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Stored as a float, so this key must always be read with getFloat, not getString.
        editor.putFloat("moderationConfidence",confidence);
        editor.commit();
    }
    /**
     * 获取审核敏感词-可信任度
     * */
    public static float getModerationConfidence(Context context){
        sharedPreferences = getSharedPreferences(context);
        // An unset confidence yields 0.8.
        return sharedPreferences.getFloat("moderationConfidence",0.8f);
    }

    /**
     * 保存审核类别（以逗号分隔）
     * */
    public static void setModerationCategories(Context context,String stsToken){
        sharedPreferences = getSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // The comma-separated text is stored as given; splitting happens only when it is read.
        editor.putString("moderationCategories",stsToken);
        editor.commit();
    }
    /**
     * 获取审核类别，未设置时返回默认类别
     * */
    public static List<String> getModerationCategories(Context context){
        sharedPreferences = getSharedPreferences(context);
        String moderationCategories = sharedPreferences.getString("moderationCategories","");
        List<String> categories;
        // Arrays.asList gives a fixed-size list, so callers can't add or remove items. For
        // example, "porn,politics" yields two entries, spaces around commas are kept, and trailing
        // empty parts are dropped, so "a,b," gives ["a","b"].
        if (!TextUtils.isEmpty(moderationCategories))
            categories = Arrays.asList(moderationCategories.split(","));
        else {
            // Used when the stored value is missing or empty. Each call builds a new mutable list
            // holding the three default categories.
            categories = new ArrayList<>();
            categories.add("porn");
            categories.add("politics");
            categories.add("terrorism");
        }
        return categories;
    }


}
