package cn.com.jalranix.lib.config;

/**
 * 分享给QQ配置
 */
public class QQConfig {
    // APPID
    public static final String APP_ID = "YOUR_QQ_APP_ID";
}
