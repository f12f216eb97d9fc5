/*
 * Four distinct integer codes, 0 to 3, each selecting one loading mode.
 */
package cn.com.jalranix.lib.config;

// 加载配置
public class LoadingConfig {
    // 加载
    public static final int NOLOAD = 0;
    public static final int SUBMITLOAD = 1;
    public static final int PAGELOAD = 2;
    public static final int SUBMITTITLELOAD = 3;
}
