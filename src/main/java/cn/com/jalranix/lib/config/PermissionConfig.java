package cn.com.jalranix.lib.config;

import java.util.HashMap;
import java.util.Map;

// 权限
public class PermissionConfig {

    // 权限提示名称
    public static Map<String, String> msgs = new HashMap<String, String>();

    static {
        // 存储
        msgs.put("android.permission.WRITE_EXTERNAL_STORAGE", "文件读写权限");
        // 读取存储
        msgs.put("android.permission.READ_EXTERNAL_STORAGE", "文件读写权限");
        // Android 13 读取图片
        msgs.put("android.permission.READ_MEDIA_IMAGES", "相册读写权限");
        // 相机
        msgs.put("android.permission.CAMERA", "相机权限");
    }

}
