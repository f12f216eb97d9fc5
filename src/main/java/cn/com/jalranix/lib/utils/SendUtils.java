package cn.com.jalranix.lib.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Parcelable;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SendUtils {

    /**
     * 分享入口, 如果发起的是发送文档的动作,开发者自己做好控制
     * @param context
     * @param file
     */
    public static void sendAll(Context context, File file){
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("application/*");
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            Uri contentUri = FileProvider.getUriForFile(context, context.getPackageName() + ".file.provider", file);
            intent.putExtra(Intent.EXTRA_STREAM, contentUri);
        } else {
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        }
        context.startActivity(Intent.createChooser(intent, "分享到"));
    }

    public static void sendDocSahre(Context context, File file) {
        // Any exception is caught and ignored, so the method then returns silently without
        // launching anything.
        try {
            List<Intent> targets = new ArrayList<>();
            List<Intent> chooseIntents = new ArrayList<>();
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);//设置分享行为
            String type = "application/*"; //设置父类型,则所有的子类型都会列出来
            String fileName = file.getAbsolutePath();
            if (fileName.toLowerCase().endsWith(".jpg") || fileName.toLowerCase().endsWith(".png") || fileName.toLowerCase().endsWith(".jpeg")) {
                type = "image/*";
            }
            intent.setType(type);  //设置分享内容的类型
            PackageManager pm = context.getPackageManager();//获得PackageManager对象
            // The query intent carries only action and type, so the matches are every activity
            // able to receive this type; they are then filtered by package name.
            List<ResolveInfo> resInfoList = pm.queryIntentActivities(intent, 0);//通过getPackageManager()的queryIntentActivities方法遍历
            int xiaoecIndex = -1;
            if (resInfoList != null && resInfoList.size() > 0) {
                for (ResolveInfo resInfo : resInfoList) {
                    if("com.tencent.mobileqq".equals(resInfo.activityInfo.packageName)
                    || "com.tencent.tim".equals(resInfo.activityInfo.packageName)
                    || "com.tencent.qqlite".equals(resInfo.activityInfo.packageName)
                    || "com.tencent.mm".equals(resInfo.activityInfo.packageName)
                    || "com.tencent.eim".equals(resInfo.activityInfo.packageName)
                    || "com.alibaba.android.rimet".equals(resInfo.activityInfo.packageName)
                    || "com.netease.mail".equals(resInfo.activityInfo.packageName)
                    || "com.tencent.androidqqmail".equals(resInfo.activityInfo.packageName)
                    || "com.netease.mobimail".equals(resInfo.activityInfo.packageName)
                    || "com.alibaba.cloudmail".equals(resInfo.activityInfo.packageName)
                ){
                        Intent showRecent = new Intent(Intent.ACTION_SEND);
                        //Android 7.0 及以上通过FileProvider获取Uri并授权
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                            // On API 24 and later the content URI is granted to the target package
                            // in advance through getFileUri, which returns null if the file does
                            // not exist.
                            showRecent.putExtra(Intent.EXTRA_STREAM, getFileUri(context, file, resInfo.activityInfo.packageName));
                        }else {
                            showRecent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
                        }
                        showRecent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        showRecent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION| Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        showRecent.setType(type);
                        showRecent.setComponent(new ComponentName(resInfo.activityInfo.packageName, resInfo.activityInfo.name));
                        // Activities with one of four listed class names are also collected as
                        // preferred; the position of the one whose name contains
                        // .LaunchComposeActivity is kept in xiaoecIndex.
                        if((resInfo.activityInfo.name.equals("com.tencent.mm.ui.tools.ShareImgUI")
                                || resInfo.activityInfo.name.equals("com.netease.mobimail.activity.LaunchComposeActivity")
                                || resInfo.activityInfo.name.equals("com.tencent.mobileqq.activity.JumpActivity")
                                || resInfo.activityInfo.name.equals("com.alibaba.android.rimet.biz.BokuiActivity"))){
                            if(resInfo.activityInfo.name.contains(".LaunchComposeActivity")){
                                xiaoecIndex = chooseIntents.size();
                            }
                            chooseIntents.add(showRecent);
                        }
                        targets.add(showRecent);
                    }
                }
            }
            // With more than three preferred intents that one is removed: four preferred with it
            // at index 1 leave three.
            if (chooseIntents.size() > 3 && xiaoecIndex > -1) {
                chooseIntents.remove(xiaoecIndex);
            }
            // The preferred list replaces the full list whenever it is non-empty.
            if (chooseIntents.size() != 0) {
                targets = chooseIntents;
            }
            if (targets.size() > 0) {
                // The first intent becomes the chooser's main target and the rest go into
                // EXTRA_INITIAL_INTENTS; with no matches nothing is launched.
                Intent chooserIntent = Intent.createChooser(targets.remove(0), "选择分享打开方式");
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targets.toArray(new Parcelable[0]));
                chooserIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION| Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                context.startActivity(chooserIntent);
            }
        } catch (Exception e) {
        }
    }

    public static Uri getFileUri(Context context, File file, String pkg){
        // Returns null for a null or missing file; otherwise the content URI, after granting read
        // permission on it to pkg.
        if(file != null && file.exists()){
            Uri contentUri = FileProvider.getUriForFile(context, context.getPackageName() + ".file.provider", file);
            context.grantUriPermission(pkg, contentUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            return contentUri;
        }
        return null;
    }
}
