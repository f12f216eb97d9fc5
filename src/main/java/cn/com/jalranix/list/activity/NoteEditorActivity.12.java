package cn.com.jalranix.list.activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.view.KeyEvent;

import cn.com.norsavio.editorlib.utils.DiskLruCacheUtils;
import cn.com.norsavio.editorlib.web.mark.callback.OnMarkJsCallbackListener;
import cn.com.norsavio.editorlib.web.mark.callback.OnMarkListener;
import cn.com.jalranix.lib.bean.MarkDataBean;
import cn.com.jalranix.lib.bean.MarkProgressDataBean;
import cn.com.jalranix.lib.utils.FileUtils;
import cn.com.jalranix.lib.utils.SharedUtils;
import cn.com.jalranix.list.dao.DaoManager;
import cn.com.jalranix.list.dao.TodoNote;
import cn.com.jalranix.list.enums.BackstageSaveTypeEnum;
import cn.com.jalranix.list.enums.NoteListTypeEnum;
import cn.com.jalranix.list.enums.ObsExpiredMsgTypeEnum;
import cn.com.jalranix.list.event.BackstageSaveEventMsg;
import cn.com.jalranix.list.event.NoteListEventMsg;
import cn.com.jalranix.list.listener.OnPictureSelectorListener;
import cn.com.jalranix.list.utils.HandleUtils;
import cn.com.jalranix.list.utils.ObsUtils;
import cn.com.jalranix.list.view.NoteMoreView;
import cn.com.jalranix.list.view.ShareLinkView;

import com.alibaba.sdk.android.oss.internal.OSSAsyncTask;
import com.google.gson.Gson;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadSampleListener;
import com.liulishuo.filedownloader.FileDownloader;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.interfaces.OnPermissionDeniedListener;
import com.luck.picture.lib.interfaces.OnResultCallbackListener;
import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.interfaces.OnCancelListener;
import com.lxj.xpopup.interfaces.OnConfirmListener;
import com.tencent.tauth.Tencent;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

/**
 * 备忘录编辑器
 */
public class NoteEditorActivity extends BaseEventActivity implements
    OnMarkJsCallbackListener, OnMarkListener, OnPictureSelectorListener, OnPermissionDeniedListener, NoteMoreView.OnNoteMoreListener {


    //==============渲染模块相关参数定义
    //isLoaded：数据是否加载完成
    private boolean isLoaded;
    //isNoteMarkJsLoad：编辑器脚本是否加载完成
    private boolean isNoteMarkJsLoad;
    private ShareLinkView shareLinkView;
    //noteId:渲染备忘录ID
    private long noteId;

    //==============操作和定时保存模块相关参数定义

    private TodoNote todoNote;

    //实时备忘录内容（MarkDataBean的JSON）
    private String timelyNoteMark = "";


    //==============其他操作模块等相关参数定义

    //msg：全局handle信息辅助传递
    private Message msg;
    private Handler handler;

    private Boolean isDialogNum;
    private Boolean isWordsNumDialog;


    private String imgThumbBasePath;


    private Map<String, Integer> mapImgVios;

    private Map<String, Boolean> mapImgOssDeletes;
    private Map<String, Boolean> mapImgTempOssDeletes;

    private Map<String, OSSAsyncTask> mapOssTasks;


    /**
     * Downloads the image at the given URL into the thumbnail folder as "<last path segment of the
     * key>.WEBP", then queues the key for OSS deletion; only a completed download with an existing
     * file also adds a violation record.
     */
    private void goDownViolation(String measSoUrl, String imgViolationKey) {
        final String imgViolationFileName = imgViolationKey.substring(imgViolationKey.lastIndexOf("/") + 1);
        String thumbPath = imgThumbBasePath + imgViolationFileName + ".WEBP";

        FileDownloader.getImpl()
                .create(measSoUrl)
                .addHeader("Accept-Encoding", "identity")
                .setPath(thumbPath)
                .setListener(new FileDownloadSampleListener() {
                    @Override
                    protected void error(BaseDownloadTask task, Throwable e) {
                        super.error(task, e);

                        // Marks the key as not yet deleted and drops it from the in-progress set
                        // before deleting, on both error and success, so the object is queued for
                        // deletion whether or not the thumbnail arrived.
                        mapImgOssDeletes.put(imgViolationKey, false);
                        mapImgTempOssDeletes.remove(imgViolationKey);

                        goDeleteOssImage();
                    }

                    @Override
                    protected void completed(BaseDownloadTask task) {
                        super.completed(task);
                        mapImgOssDeletes.put(imgViolationKey, false);
                        mapImgTempOssDeletes.remove(imgViolationKey);

                        goDeleteOssImage();

                        if (task != null && !TextUtils.isEmpty(task.getPath())
                                && FileUtils.isFileExist(task.getPath())) {

                            TodoNote todoNox = getTodoNote();
                            if (todoNox != null) {
                                Map<String, String> mapVio = new HashMap<>();
                                mapVio.put("key", todoNox.getKey());

                                // Strips the base path and the ".WEBP" suffix, so the result is
                                // the file name taken from the key in goDownViolation, e.g. base
                                // "/t/" with "/t/abc.WEBP" gives "abc", which is the form
                                // mapImgVios is keyed by.
                                String mapImgKey = task.getPath().replace(imgThumbBasePath, "");
                                if (mapImgKey.endsWith(".WEBP")) {
                                    mapImgKey = mapImgKey.substring(0, mapImgKey.length() - 5);
                                }
                                mapVio.put("imgKey", mapImgKey);

                                // complaintId is sent only when a violation ID was stored for this
                                // image; otherwise the record has just key and imgKey.
                                if (mapImgVios.containsKey(mapImgKey)) {
                                    mapVio.put("complaintId", "" + mapImgVios.get(mapImgKey));
                                }

                                // The record is the JSON of note key, image key and optional
                                // complaint ID, encoded as single-line Base64 without line breaks.
                                String base64Code = Base64.encodeToString(new Gson().toJson(mapVio).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);


                                HandleUtils.addVioRecord(NoteEditorActivity.this, base64Code);
                            }
                        }
                    }
                }).start();
    }


    private void loadFail() {
        showToast("数据加载失败！");
        finish();
    }


    @Override
    protected void handleBackstageSave(BackstageSaveEventMsg eventMsg) {
        if (eventMsg != null) {
            if (eventMsg.getType() == BackstageSaveTypeEnum.NOTESAVE) {
                // Background saves are ignored until the note data has loaded.
                if (isLoaded) {
                    goNoteSave(2);
                }
            }
        }
    }


    /**
     * Polls every 50 ms until the editor script has loaded, then creates the editor on the UI
     * thread; if the script never loads this keeps rescheduling itself.
     */
    private void goCreateEdit() {
        if (isNoteMarkJsLoad) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    create();
                }
            });
        } else {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    goCreateEdit();
                }
            }, 50);
        }
    }

    @Override
    public void loadJs(String jsPath, String fileName) {
    }


    /**
     * 输出回调方法-HTML数据回调
     *
     * @param dataJson Json对象字符串
     */
    @Override
    public void OnHtmlData(String dataJson) {
    }


    /**
     * 输出回调方法-渲染对象出多方式输出返回字符串回调
     *
     * @param data 需要输出字符串文本
     */
    @Override
    public void OnTextData(String data) {

    }

    /**
     * 事件回调方法-编辑框失去聚焦时回调
     */
    @Override
    public void OnMarkBlur(boolean data) {

    }

    /**
     * 事件回调方法-编辑框获得聚焦时回调
     */
    @Override
    public void OnMarkFocus(boolean data) {

    }

    /**
     * 事件回调方法-编辑框编辑状态变化时回调
     */
    @Override
    public void OnMarkEditStatus(Boolean data) {
    }

    @Override
    public void OnRendererCrash() {

    }

    @Override
    public void setHeight(int data) {
    }


    /**
     * Returns null for empty input or when parsing fails, so callers must check for null.
     */
    private MarkProgressDataBean getMarkProgressData(String json) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        MarkProgressDataBean markDataBean = null;
        try {
            markDataBean = new Gson().fromJson(json, MarkProgressDataBean.class);
        } catch (Exception e) {

        }
        return markDataBean;
    }

    /**
     * 将JSON字符串解析为 MarkDataBean，解析失败时返回null
     */
    private MarkDataBean getMarkData(String json) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        MarkDataBean markDataBean = null;
        try {
            markDataBean = new Gson().fromJson(json, MarkDataBean.class);
        } catch (Exception e) {

        }
        return markDataBean;
    }


    /**
     * Focus is delayed by 50 ms, not applied at once.
     */
    private void goFocus() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                focus();
            }
        }, 50);
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first press of a held back key counts; it is always consumed, and saves with
        // mode 4 only after the data has loaded, so an unloaded note cannot be saved empty.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            if (isLoaded) {
                goNoteSave(4);
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Writes pending disk cache entries whenever the screen leaves the foreground.
        DiskLruCacheUtils.flush(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Cancels any OSS upload still running so no callbacks arrive after the activity is
            // gone; errors during cancel are ignored.
            if (mapOssTasks != null) {
                for (String ossTaskKey : mapOssTasks.keySet()) {
                    OSSAsyncTask ossTask = mapOssTasks.get(ossTaskKey);
                    if (ossTask != null) {
                        if (!ossTask.isCompleted()) {
                            ossTask.cancel();
                        }
                    }
                }
            }
        } catch (Exception ex) {

        }
    }

    private void sendNoteListMsg(NoteListTypeEnum type) {
        TodoNote todoNox = getTodoNote();
        // Notes with folder ID 0 or less send no list event, except for a delete.
        if (todoNox.getFolderId() > 0 || type == NoteListTypeEnum.DELETE) {
            NoteListEventMsg eventMsg = new NoteListEventMsg();
            eventMsg.setType(type);
            eventMsg.setKey(todoNox.getKey());
            EventBus.getDefault().post(eventMsg);
        }
    }

    @Override
    protected void onDialogConfirm() {
        if (dialogType == 30001) {
            TodoNote todoNote = getTodoNote();
            // A note with server ID 0 is handled locally: with no content it is removed from the
            // database, otherwise it is moved to folder 0 and the list is told it was deleted.
            if (todoNote.getNoteId() == 0) {
                //如果noteId=0，则进行本地删除动作
                MarkDataBean markDataBean = null;
                if (!TextUtils.isEmpty(timelyNoteMark)) {
                    // Unlike getMarkData, this parse is not guarded, so malformed JSON throws
                    // here.
                    markDataBean = new Gson().fromJson(timelyNoteMark, MarkDataBean.class);
                }
                // Markdown that is only whitespace counts as empty.
                if (markDataBean == null || TextUtils.isEmpty(markDataBean.getMarkdown().trim())) {
                    DaoManager.getInstance(this).delTodoNote(noteId);
                } else {
                    testingMarkImgs();

                    DaoManager.getInstance(this).updateTodoNoteFolderId(todoNote.getId(), 0L);
                    sendNoteListMsg(NoteListTypeEnum.DELETE);
                }
                finish();
            } else {
                showLoadingTitle("");
                // A note known to the server is sent to the recycle bin remotely; the outcome
                // comes back under the tag "NOTEDEL".
                sendParams(apiAskService.noteRecycling(todoNote.getNoteId()), 0,"NOTEDEL");
            }
        } else if (dialogType == 30002) {
            // Dialogs 30002, 30003 and 20014 open the VIP page, each with its own source tag.
            intent = new Intent(NoteEditorActivity.this, VipRechargeActivity.class);
            intent.putExtra("source", "PIC");
            Jump(intent);
        } else if (dialogType == 30003) {
            intent = new Intent(NoteEditorActivity.this, VipRechargeActivity.class);
            intent.putExtra("source", "EXP");
            Jump(intent);
        } else if (dialogType == 20014) {
            intent = new Intent(NoteEditorActivity.this, VipRechargeActivity.class);
            intent.putExtra("source", "SHRL");
            Jump(intent);
        }
    }

    private void delNoteFail() {
        showToast("删除失败，请重试！");
        // Message 1002 is sent 50 ms after the failure toast.
        handler.sendEmptyMessageDelayed(1002, 50);
    }


    private void wordsNumDialog() {
        new XPopup.Builder(this)
            .dismissOnBackPressed(false)
            .dismissOnTouchOutside(false)
            .asConfirm("友情提醒", "字数请保持" + SharedUtils.getWordsNum(this) + "以内，否则可能会导致数据保存时间过长等问题", "不再提醒", "我知道了", new OnConfirmListener() {
                @Override
                public void onConfirm() {
                    // "我知道了" hides the reminder for this screen only; "不再提醒" also stores the
                    // choice so it stays hidden later.
                    isDialogNum = false;
                    isWordsNumDialog = true;
                }
            }, new OnCancelListener() {
                @Override
                public void onCancel() {
                    isDialogNum = false;
                    isWordsNumDialog = true;
                    SharedUtils.setIsWordNumDialog(NoteEditorActivity.this, isWordsNumDialog);
                }
            }, false).show();
    }

    private class MeOnResultCallbackListener implements OnResultCallbackListener<LocalMedia> {
        @Override
        public void onResult(ArrayList<LocalMedia> result) {
            // Each picked image uses the first non-empty path of compressed, sandbox and original;
            // items with no path are skipped.
            if (result != null && result.size() > 0) {
                for (LocalMedia media : result) {
                    String fileFile = "";
                    if (media != null) {
                        if (!TextUtils.isEmpty(media.getCompressPath())) {
                            fileFile = media.getCompressPath();
                        } else if (!TextUtils.isEmpty(media.getSandboxPath())) {
                            fileFile = media.getSandboxPath();
                        } else if (!TextUtils.isEmpty(media.getPath())) {
                            fileFile = media.getPath();
                        }
                    }
                    if (!TextUtils.isEmpty(fileFile)) {
                        handleImgPath(fileFile);
                    }
                }

                // Once images are handled, a missing STS token for image uploads triggers an
                // expiry event so a new token can be fetched.
                if (ObsUtils.getAliOssStsToken(NoteEditorActivity.this, "img", false) == null) {
                    sendObsExpiredEvent(ObsExpiredMsgTypeEnum.ALIOOS, 0);
                }
            }
        }

        @Override
        public void onCancel() {
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request codes 10103 and 10104 carry QQ results, forwarded to the share view.
        if (requestCode == 10103 || requestCode == 10104) {
            Tencent.onActivityResultData(requestCode, resultCode, data, shareLinkView);
        }
    }

}
