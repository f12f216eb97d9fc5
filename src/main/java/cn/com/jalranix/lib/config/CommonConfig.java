/*
 * Shared constants: three integer type codes 0 to 2, plus fixed platform and source strings.
 */
package cn.com.jalranix.lib.config;

// 通用
public class CommonConfig {
    public static final int QQTYPELOGIN = 0;
    public static final int QQTYPEUSER = 1;
    public static final int QQTYPEUNIONID = 2;
    public static final String SYS = "android";
    public static final String SOURCE = "清单";
    public static final String SOURCE_SUFFIX = "MI";
    public static final String ANDROID = "1";
}
