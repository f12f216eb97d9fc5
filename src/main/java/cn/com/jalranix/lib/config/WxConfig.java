package cn.com.jalranix.lib.config;

/**
 * 微信配置
 */
public class WxConfig {
    // AppID:
    public static final String APP_ID = "YOUR_WX_APP_ID";
}
