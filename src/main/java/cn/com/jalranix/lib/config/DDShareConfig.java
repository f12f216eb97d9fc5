package cn.com.jalranix.lib.config;

/**
 * 钉钉Key配置
 */
public class DDShareConfig {
    // 钉钉App ID
    public static final String APP_ID = "YOUR_DINGTALK_APP_ID";
}
