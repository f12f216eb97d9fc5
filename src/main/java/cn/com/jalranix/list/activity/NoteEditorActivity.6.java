package cn.com.jalranix.list.activity;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import androidx.core.content.ContextCompat;
import cn.com.norsavio.editorlib.web.mark.callback.OnMarkJsCallbackListener;
import cn.com.norsavio.editorlib.web.mark.callback.OnMarkListener;
import cn.com.jalranix.lib.bean.NoteCancelCollectBean;
import cn.com.jalranix.lib.bean.NoteCodeBean;
import cn.com.jalranix.lib.bean.NoteCollectBean;
import cn.com.jalranix.lib.bean.NoteCreateBean;
import cn.com.jalranix.lib.bean.NoteDetailsBean;
import cn.com.jalranix.lib.bean.NoteRecyclingBean;
import cn.com.jalranix.lib.bean.NoteRenameBean;
import cn.com.jalranix.lib.bean.NoteSetPwdBean;
import cn.com.jalranix.lib.utils.FileUtils;
import cn.com.jalranix.list.R;
import cn.com.jalranix.list.dao.TodoNote;
import cn.com.jalranix.list.enums.MarkImgHandleEnum;
import cn.com.jalranix.list.enums.NoteImageStatusEnum;
import cn.com.jalranix.list.enums.ObsExpiredMsgTypeEnum;
import cn.com.jalranix.list.event.MarkImgHandleEventMsg;
import cn.com.jalranix.list.event.ObsExpiredEventMsg;
import cn.com.jalranix.list.event.ObsExpiredReplyEventMsg;
import cn.com.jalranix.list.event.ObsModerationEventMsg;
import cn.com.jalranix.list.listener.OnPictureSelectorListener;
import cn.com.jalranix.list.utils.HandleUtils;
import cn.com.jalranix.list.utils.ObsUtils;
import cn.com.jalranix.list.view.NoteMoreView;
import cn.com.jalranix.obslib.api.ObsAskService;
import cn.com.jalranix.obslib.bean.AliOssStsTokenBean;
import cn.com.jalranix.obslib.bean.BaiduBosBean;
import cn.com.jalranix.obslib.bean.BaiduFetchResultBean;
import cn.com.jalranix.obslib.bean.HuaweiCloudIAMTokenBean;
import cn.com.jalranix.obslib.bean.HuaweiModerationImageReslutBean;
import cn.com.jalranix.obslib.bean.ModerationImageBean;
import cn.com.jalranix.obslib.callback.OSSResultHandleCallback;
import cn.com.jalranix.obslib.utils.AliOssUtils;
import cn.com.jalranix.obslib.utils.BaiduBosUtils;
import cn.com.jalranix.obslib.utils.HuaweiCloudUtils;
import cn.com.jalranix.obslib.utils.SharedObsUtils;

import com.alibaba.sdk.android.oss.internal.OSSAsyncTask;
import com.luck.picture.lib.interfaces.OnPermissionDeniedListener;
import com.luck.picture.lib.utils.ToastUtils;
import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.core.BasePopupView;
import com.lxj.xpopup.interfaces.OnCancelListener;
import com.lxj.xpopup.interfaces.OnConfirmListener;
import com.lxj.xpopup.interfaces.SimpleCallback;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Response;

public class NoteEditorActivity extends BaseEventActivity implements OnMarkJsCallbackListener, OnMarkListener, OnPictureSelectorListener, OnPermissionDeniedListener, NoteMoreView.OnNoteMoreListener {

    //Ali OSS参数--阿里云开放对象存储
    private Map<String, OSSAsyncTask> mapOssTasks;                   //键为文件key，值为OSS任务
    private Map<String, Boolean> mapImgModerations;                  //键为图片文件名，图片已提交审核状态true或false
    private Map<String, Boolean> mapImgUploads;                       //键为图片文件名，图片已上传图片库状态true或false
    private Map<String, Boolean> mapImgFetchs;                       //键为图片文件名，图片已提交转存状态true或false
    private Map<String, Boolean> mapImgOssDeletes;                   //键为图片文件key，图片已删除状态true或false
    private Map<String, Long> mapFileSizes;                          //键为图片文件名，值为开始上传时间
    private boolean isEventExpiredHw;                                //是否已发送令牌过期事件--华为云
    private boolean isEventExpiredOss;                               //是否已发送令牌过期事件--阿里云OSS
    private boolean isEventExpiredBos;                               //是否已发送令牌过期事件--百度云

    private String imgDefaultPath;                                   //图片缓存路径
    private String accessPwd;                                        //笔记密码
    private String noteTitle;                                        //笔记标题
    private boolean isLoadMarkBack;
    private int createType;
    private Handler handler;

    /**
     * Called when a token-refresh reply arrives. On success every pending (false) image is sent to
     * moderation again. On failure the pending entries are removed so they are not retried.
     */
    private void handleMapImgModerations(ObsExpiredReplyEventMsg msg) {
        //处理mapImgModerations
        if(mapImgModerations != null) {
            List<String> listRemoves = new ArrayList<>();
            for(String key : mapImgModerations.keySet()) {
                // Only false entries are pending. getImageLink writes false again for each retried
                // image.
                if(!mapImgModerations.get(key)) {
                    if(msg.getCode() == ObsExpiredMsgTypeEnum.SUCCESS) {    //令牌获取成功
                        getImageLink(key, ObsExpiredMsgTypeEnum.HEIWEIIAMTOKEN);
                    }
                    listRemoves.add(key);
                }
            }

            //令牌获取失败移除所有
            if(msg.getCode() != ObsExpiredMsgTypeEnum.SUCCESS && listRemoves.size() > 0) {
                int len = listRemoves.size();
                for(int i = 0; i < len; i++) {
                    mapImgModerations.remove(listRemoves.get(i));
                }
            }
        }
    }

    /**
     * Same pattern as handleMapImgModerations, but for uploads. Pending entries are re-uploaded on
     * success and dropped on failure.
     */
    private void handleMapImgUploads(ObsExpiredReplyEventMsg msg) {
        //处理mapImgUploads
        if(mapImgUploads != null) {
            List<String> listRemoves = new ArrayList<>();
            for(String key : mapImgUploads.keySet()) {
                if(!mapImgUploads.get(key)) {
                    if(msg.getCode() == ObsExpiredMsgTypeEnum.SUCCESS) {    //令牌获取成功
                        uploadImage(key);
                    }
                    listRemoves.add(key);
                }
            }

            //令牌获取失败移除所有
            if(msg.getCode() != ObsExpiredMsgTypeEnum.SUCCESS && listRemoves.size() > 0) {
                int len = listRemoves.size();
                for(int i = 0; i < len; i++) {
                    mapImgUploads.remove(listRemoves.get(i));
                }
            }
        }
    }

    /**
     * Posts at most one expiry event per provider, because the flag is set before posting. Nothing
     * shown here clears the flags, so later calls for the same provider return early.
     */
    private void sendObsExpiredEvent(ObsExpiredMsgTypeEnum type, int refresh) {
        if(type == ObsExpiredMsgTypeEnum.ALIOOS) {
            if(isEventExpiredOss) {             //避免发送多个事件
                return;
            }
            isEventExpiredOss = true;
        } else if(type == ObsExpiredMsgTypeEnum.HEIWEIIAMTOKEN) {
            if(isEventExpiredHw) {             //避免发送多个事件
                return;
            }
            isEventExpiredHw = true;
        } else if(type == ObsExpiredMsgTypeEnum.BAIDUBOS) {
            if(isEventExpiredBos) {             //避免发送多个事件
                return;
            }
            isEventExpiredBos = true;
        }

        ObsExpiredEventMsg msg = new ObsExpiredEventMsg();
        msg.setType(type);
        // The refresh value is passed through unchanged. Moderation auth errors from onSuccess
        // send 1, and the other callers send 0.
        msg.setReply(true);
        msg.setRefresh(refresh);
        EventBus.getDefault().post(msg);
    }

    private void sendMarkImgHandleEvent() {
        MarkImgHandleEventMsg msg = new MarkImgHandleEventMsg();
        msg.setType(MarkImgHandleEnum.ALL);
        EventBus.getDefault().post(msg);
    }

    private void sendModerationEvent(String imgName, String operateAction, Integer num) {
        TodoNote todo = getTodoNote();
        if(todo != null) {
            ObsModerationEventMsg msg = new ObsModerationEventMsg();
            msg.setKey(todo.getKey());
            msg.setImgKey(imgName);
            Map<String, Integer> map = new HashMap<>();
            map.put(operateAction, num);
            msg.setObj(map);
            EventBus.getDefault().post(msg);
        }
    }

    private void uploadImage(String imgName) {
        if(TextUtils.isEmpty(imgName)) {
            return;
        }

        AliOssStsTokenBean bean = ObsUtils.getAliOssStsToken(this, "img", false);
        if(bean == null) {
            return;
        }

        TodoNote todo = getTodoNote();
        if(todo == null) {
            return;
        }

        String fileName = imgDefaultPath + imgName;
        if (FileUtils.isFileExist(fileName)) {
            String key = "todo.list/" + todo.getKey() + "/" + imgName;
            // The start time is keyed by image name, not by the OSS key. onSuccess strips the key
            // back to the name to read it.
            mapFileSizes.put(imgName, System.currentTimeMillis());
            OSSAsyncTask task = AliOssUtils.uploadImg(this, bean, key, fileName, new OSSResultHandleCallback() {
                @Override
                public void onSuccess(String filename, Object obj) {
                    if (!TextUtils.isEmpty(filename)) {
                        getImageLink(filename, ObsExpiredMsgTypeEnum.HEIWEIIAMTOKEN);

                        //移除任务
                        mapOssTasks.remove(filename);

                        //手动设置进度(30%-100%)，每1%的间隔为上传耗时的1/12
                        long time = System.currentTimeMillis() - mapFileSizes.get(filename.substring(filename.lastIndexOf("/") + 1));
                        // Simulated progress for the moderation and transfer phase. It steps from
                        // 30 to 100, and each 1% step waits one twelfth of the upload time.
                        // Example: a 1200 ms upload gives a 100 ms step, so the 71 steps take
                        // about 7.1 s.
                        setModerationFetchProgress(filename, 30, time / 12);

                        String imgName = filename.substring(filename.lastIndexOf("/") + 1);
                        if(!TextUtils.isEmpty(imgName)) {
                            mapImgUploads.put(imgName, true);
                            sendModerationEvent(imgName, "s", 1);
                        }
                        updateNoteImage(filename, NoteImageStatusEnum.UPLOAD);
                    }
                }

                @Override
                public void onProgress(String filename, long currentSize, long totalSize) {
                    if (!TextUtils.isEmpty(filename)) {
                        // Real upload progress fills only the 0–30 band. Example: 512 of 1024
                        // bytes gives 15.
                        int progress = (int)(currentSize * 30 / totalSize); //上传占(0%-30%)
                        setProgress(filename, progress);
                    }
                }

                @Override
                public void onFailure(String filename, int code, String info) {
                    ossErr(code);

                    //移除任务
                    if(!TextUtils.isEmpty(filename)) {
                        mapOssTasks.remove(filename);
                    }

                    //移除图片上传待办事项（500时保留，等待令牌刷新后重新上传）
                    if(code == 500) {
                        return;
                    }
                    if(!TextUtils.isEmpty(filename)) {
                        String imgName = filename.substring(filename.lastIndexOf("/") + 1);
                        mapImgUploads.remove(imgName);
                    }
                }
            });

            //保存任务
            mapOssTasks.put(key, task);
        }
    }

    /**
     * Maps Ali OSS error codes to user feedback. 403 shows the network dialog, 500 requests a
     * token refresh, 404 shows the file dialog, and anything else shows a toast.
     */
    private void ossErr(int code) {
        if(code == 403) {
            notworkDialog();
        } else if(code == 500) {
            sendObsExpiredEvent(ObsExpiredMsgTypeEnum.ALIOOS, 0);
        } else if(code == 404) {
            notfileDialog();
        } else {
            showToast("处理失败");
        }
    }

    private Message msg;
    /**
     * Re-posts itself through the handler with the same delay and stops once the value passes 100.
     * Each image has its own chain, keyed by the filename in the message.
     */
    private void setModerationFetchProgress(String fileName, int progress, long time) {
        final int mProgress = progress;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(mProgress > 100) {
                    return;
                }
                setProgress(fileName, mProgress);
                setModerationFetchProgress(fileName, mProgress + 1, time);
            }
        }, time);
    }

    private void setProgress(String filename, int value) {
        // A new Message is made on every call because a Message cannot be sent twice while queued.
        // The shared field only holds the latest one.
        msg = new Message();
        // 20003 is the progress message. arg1 carries the percentage and obj carries the OSS key.
        msg.what = 20003;
        msg.arg1 = value;
        msg.obj = filename;

        handler.sendMessage(msg);
    }

    private void getImageLink(String filename, ObsExpiredMsgTypeEnum type) {
        if(type == ObsExpiredMsgTypeEnum.HEIWEIIAMTOKEN) {
            // The image is recorded as pending before the token check. If the IAM token is
            // missing, the reply handler can still find and retry it.
            mapImgModerations.put(filename, false);

            //判断IAM令牌
            HuaweiCloudIAMTokenBean iamTokenBean = ObsUtils.getHuaweiCloudIAMToken(this, false);
            if(iamTokenBean == null) {                                         //IAM令牌无效，先去获取令牌，但先记录图片和原因
                sendObsExpiredEvent(ObsExpiredMsgTypeEnum.HEIWEIIAMTOKEN, 0);
                return;
            }
        } else if(type == ObsExpiredMsgTypeEnum.BAIDUBOS) {
            // Same idea for the Baidu transfer: the image is recorded before the auth check so it
            // can be retried.
            mapImgFetchs.put(filename, false);

            //判断bos鉴权
            BaiduBosBean baiduBosBean = ObsUtils.getBaiduBosAuth(this, "img", false);
            if(baiduBosBean == null) {                                          //bos鉴权无效，先去获取令牌
                sendObsExpiredEvent(ObsExpiredMsgTypeEnum.BAIDUBOS, 0);
                return;
            }
        }

        // The temporary URL is signed with Ali OSS credentials, whichever provider consumes it. If
        // there is no token or an empty URL, the image stays pending in its map.
        AliOssStsTokenBean bean = ObsUtils.getAliOssStsToken(this, "img", true);
        if(bean != null) {
            String url = AliOssUtils.getTempImgUrl(this, bean,
                    filename, SharedObsUtils.getAliOssImgStyle(this));
            if(!TextUtils.isEmpty(url)) {
                if(type == ObsExpiredMsgTypeEnum.HEIWEIIAMTOKEN) {
                    goModerationImage(url, filename);
                } else if(type == ObsExpiredMsgTypeEnum.BAIDUBOS) {
                    goFetchImage(url, filename);
                }
            }
        }
    }

    private void goModerationImage(String url, String filename) {
        HuaweiCloudIAMTokenBean bean = ObsUtils.getHuaweiCloudIAMToken(this, true);
        if(bean != null) {
            Map<String, String> headerParams = HuaweiCloudUtils.getIAMTokenHeaders(bean);
            initObsApi(bean.getModerationBaseUrl(), ObsAskService.class, true);
            ModerationImageBean body = HuaweiCloudUtils.getModerationImageBody(this, url);
            // The "MODERATION:" prefix on the tag is how onSuccess routes a body-less reply back
            // to this image.
            sendParams(((ObsAskService)obsAskService).moderationImage(headerParams, bean.getProjectId(), body), 0, "MODERATION:" + filename);

            //添加操作记录
            HandleUtils.addHandleRecord(this, "review_pic");
        }
    }

    private void goDeleteOssImage() {
        if(mapImgOssDeletes == null) {
            return;
        }

        AliOssStsTokenBean bean = ObsUtils.getAliOssStsToken(this, "img", true);
        if(bean == null) {
            sendObsExpiredEvent(ObsExpiredMsgTypeEnum.ALIOOS, 0);
            return;
        }

        try {
            List<String> keys = new ArrayList<>();
            // Only keys still marked false are sent. The success callback gets the deleted keys
            // joined by commas and removes each one.
            for(String key : mapImgOssDeletes.keySet()) {
                if(!mapImgOssDeletes.get(key)) {
                    keys.add(key);
                }
            }

            if(keys.size() > 0) {
                AliOssUtils.deleteImg(this, bean, keys, new OSSResultHandleCallback() {
                    @Override
                    public void onSuccess(String filename, Object obj) {
                        if(!TextUtils.isEmpty(filename)) {
                            String[] keys = filename.split(",");
                            if(keys != null && keys.length > 0) {
                                for(String key : keys) {
                                    if(TextUtils.isEmpty(key)) {
                                        continue;
                                    }
                                    // Removing the key here means a later goDeleteOssImage call
                                    // will not send it again.
                                    mapImgOssDeletes.remove(key);

                                    String imgName = key.substring(key.lastIndexOf("/") + 1);
                                    if(!TextUtils.isEmpty(imgName)) {
                                        sendModerationEvent(imgName, "d", 1);
                                    }
                                }
                            }
                        }
                    }

                    @Override
                    public void onFailure(String filename, int code, String info) {
                        ossErr(code);
                    }
                });
            }
        } catch (Exception exp) {}
    }

    private void goFetchImage(String fetchUrl, String filename) {
        BaiduBosBean bean = ObsUtils.getBaiduBosAuth(this, "img", true);
        if(bean != null) {
            Map<String, String> params = new HashMap<>();
            params.put("fetch", "");

            SortedMap<String,String> headers = new TreeMap<>();
            headers.put("x-bce-fetch-source", fetchUrl);
            headers.put("x-bce-fetch-mode", "sync");
            // The signature and the request must use the same object name, filename plus ".WEBP".
            // Both lines build it the same way.
            Map<String, String> authorHeaders = BaiduBosUtils.getBosAuthorizationHeaders(bean, filename + ".WEBP","POST", headers, params);

            String baseUrl = "https://" + bean.getEnd_point() + "/";
            initObsApi(baseUrl, ObsAskService.class, true);
            // The "FETCH:" prefix lets onSuccess match the reply to mapImgFetchs.
            sendParams(((ObsAskService)obsAskService).baiduFetch(authorHeaders, filename + ".WEBP", params),0, "FETCH:" + filename);
        }
    }

    private void notworkOneDialog(String btnSubmitStr) {
        runOnUiThread(new Runnable() {
            public void run() {
                new XPopup.Builder(NoteEditorActivity.this)
                        .setPopupCallback(new SimpleCallback(){
                            @Override
                            public void onDismiss(BasePopupView popupView) {
                                isLoadMarkBack = false;
                            }
                        })
                        .asConfirm("网络提示", "请检查您的网络是否畅通！", "取消", btnSubmitStr,
                                new OnConfirmListener() {
                                    @Override
                                    public void onConfirm() {
                                        // The screen closes on confirm only when isLoadMarkBack
                                        // was set before the dialog opened. Dismissing the dialog
                                        // always clears the flag.
                                        if(isLoadMarkBack) {
                                            finish();
                                        }
                                        isLoadMarkBack = false;
                                    }
                                }, new OnCancelListener() {
                                    @Override
                                    public void onCancel() {

                                    }
                                }, true)
                        .show();
            }
        });
    }

    private void notworkDialog() {
        // A dialogType of -1 means no dialog is showing. This keeps the network, file and
        // non-compliance dialogs from stacking, and the type is set on the UI thread when the
        // dialog is shown.
        if(dialogType != -1) {
            return;
        }

        runOnUiThread(new Runnable( ) {

            public void run( ) {
                dialogType = 1;
                showDialog("网络提示", "请检查您的网络是否畅通！", "取消", "确定",
                        ContextCompat.getColor(NoteEditorActivity.this, R.color.themeBlack));
            }

        });
    }

    private void notfileDialog() {
        if(dialogType != -1) {
            return;
        }

        runOnUiThread(new Runnable( ) {

            public void run( ) {
                dialogType = 2;
                showDialog("文件提示", "上传文件IO错误或已损坏！", "取消", "确定",
                        ContextCompat.getColor(NoteEditorActivity.this, R.color.themeBlack));
            }

        });
    }

    private void notNonDialog(String content) {
        if(dialogType != -1) {
            return;
        }

        runOnUiThread(new Runnable( ) {

            public void run( ) {
                dialogType = 3;
                showDialog("不合规提示", content, "取消", "确定",
                        ContextCompat.getColor(NoteEditorActivity.this, R.color.themeBlack));
            }

        });
    }

    private void showToast(String content) {
        runOnUiThread(new Runnable( ) {
            public void run( ) {
                ToastUtils.showToast(NoteEditorActivity.this, content);
            }
        });
    }

    //请求成功
    public void onSuccess(Response response, int index, Object obj) {
        super.onSuccess(response, index, obj);

        // A reply with a body is handed to the handler, keyed by body type in what. Moderation and
        // transfer bodies also carry the request tag so the image can be identified.
        if(response.body() != null) {
            msg = new Message();
            msg.obj = response.body();

            if(response.body() instanceof HuaweiModerationImageReslutBean) {
                msg.what = 20001;
                Map<String, Object> params = new HashMap<>();
                params.put("body", response.body());
                params.put("tag", obj);
                msg.obj = params;
            } else if(response.body() instanceof BaiduFetchResultBean) {
                msg.what = 20002;
                Map<String, Object> params = new HashMap<>();
                params.put("body", response.body());
                params.put("tag", obj);
                msg.obj = params;
            } else if(response.body() instanceof String) { //获取笔记内容
                if(obj != null && !TextUtils.isEmpty(obj.toString())) {
                    if(obj.toString().startsWith("NOTEDATA:")) {
                        msg.what = 20005;
                    }
                }
            } else if(response.body() instanceof NoteCreateBean) {         //创建编辑笔记
                msg.what = 20006;
            } else if(response.body() instanceof NoteDetailsBean) {        //获取笔记详情
                msg.what = 20007;
            } else if(response.body() instanceof NoteSetPwdBean) {         //设置笔记密码
                msg.what = 20008;
            } else if(response.body() instanceof NoteRenameBean) {         //重命名笔记
                msg.what = 20009;
            } else if(response.body() instanceof NoteCollectBean) {        //收藏笔记
                msg.what = 20010;
            } else if(response.body() instanceof NoteCancelCollectBean) {  //取消收藏笔记
                msg.what = 20011;
            } else if(response.body() instanceof NoteRecyclingBean) {      //放入回收站
                msg.what = 20012;
            } else if(response.body() instanceof NoteCodeBean) {           //设置分享权限
                msg.what = 20013;
            }

            handler.sendMessage(msg);
            return;
        }

        // From here on the body was null, so the outcome is decided by the request tag and HTTP
        // code.
        if(obj == null) {
            return;
        }

        try {
            if(obj.toString().startsWith("MODERATION:")) {       //图片审核
                // For moderation, 401, 403 and 407 count as an expired IAM token. The image stays
                // pending for retry, and any other code drops it.
                if(response.code() == 401 || response.code() == 403 || response.code() == 407) {   //令牌过期
                    sendObsExpiredEvent(ObsExpiredMsgTypeEnum.HEIWEIIAMTOKEN, 1);
                } else {
                    String imgName = obj.toString().replace("MODERATION:", "");
                    mapImgModerations.remove(imgName);
                }
            } else if(obj.toString().startsWith("FETCH:")) {         //图片转存
                // For the Baidu transfer only 403 counts as expired auth.
                if(response.code() == 403) {                        //令牌过期
                    sendObsExpiredEvent(ObsExpiredMsgTypeEnum.BAIDUBOS, 0);
                } else {
                    String imgName = obj.toString().replace("FETCH:", "");
                    mapImgFetchs.remove(imgName);
                }
            } else if(obj.toString().startsWith("NOTEDATA:")) {           //获取笔记内容
                isExistNoteMarkFile();
            } else if(obj.toString().equals("NOTECREATE")) {             //创建编辑笔记
                createNoteFail(getCreateNoteMsg());
                // createType is reset after a failed create.
                createType = 0;
            } else if(obj.toString().endsWith("NOTEDETAILS")) {          //获取笔记详情
                loadNoteInfoFail();
            } else if(obj.toString().equals("NOTESETOWD")) {        //设置笔记密码
                createNoteFail("保存失败，请重试！");
                // The unsaved password is cleared after a failed save.
                accessPwd = "";
            } else if(obj.toString().equals("NOTERENAME")) {        //重命名笔记
                createNoteFail("保存失败，请重试！");
                // The unsaved title is cleared after a failed rename.
                noteTitle = "";
            } else if(obj.toString().equals("NOTECOLLECT")) {             //收藏笔记
                createNoteFail("收藏失败！");
            } else if(obj.toString().equals("NOTECANCELCOLLECT")) {             //取消收藏笔记
                createNoteFail("取消失败！");
            } else if(obj.toString().equals("NOTEDEL")) {                //删除笔记
                delNoteFail();
            } else if(obj.toString().equals("NOTECODE")) {           //设置分享权限
                showToast("分享失败，请重试！");
            }
        } catch(Exception exp) {}
    }
}
