package cn.com.jalranix.list.activity;

import android.annotation.SuppressLint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import cn.com.norsavio.editorlib.web.mark.callback.OnMarkJsCallbackListener;
import cn.com.norsavio.editorlib.web.mark.callback.OnMarkListener;
import cn.com.jalranix.lib.bean.MarkDataBean;
import cn.com.jalranix.lib.bean.NoteCancelCollectBean;
import cn.com.jalranix.lib.bean.NoteCodeBean;
import cn.com.jalranix.lib.bean.NoteCollectBean;
import cn.com.jalranix.lib.bean.NoteCreateBean;
import cn.com.jalranix.lib.bean.NoteDetailsBean;
import cn.com.jalranix.lib.bean.NoteRecyclingBean;
import cn.com.jalranix.lib.bean.NoteRenameBean;
import cn.com.jalranix.lib.bean.NoteSetPwdBean;
import cn.com.jalranix.lib.utils.FileUtils;
import cn.com.jalranix.lib.utils.MD5Utils;
import cn.com.jalranix.lib.utils.SharedUtils;
import cn.com.jalranix.lib.utils.TimeUtils;
import cn.com.jalranix.list.dao.DaoManager;
import cn.com.jalranix.list.dao.TodoNote;
import cn.com.jalranix.list.data.ShareData;
import cn.com.jalranix.list.enums.MarkImgHandleStatusEnum;
import cn.com.jalranix.list.enums.ModerationTypeEnum;
import cn.com.jalranix.list.enums.NoteListTypeEnum;
import cn.com.jalranix.list.enums.ObsMarkListsEnum;
import cn.com.jalranix.list.event.ModerationEventMsg;
import cn.com.jalranix.list.event.ObsMarkListsEventMsg;
import cn.com.jalranix.list.listener.OnPictureSelectorListener;
import cn.com.jalranix.list.view.NoteMoreView;
import cn.com.jalranix.obslib.bean.BaiduFetchResultBean;
import cn.com.jalranix.obslib.bean.HuaweiModerationImageReslutBean;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.exception.FileDownloadHttpException;
import com.luck.picture.lib.interfaces.OnPermissionDeniedListener;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

// Note editor screen. Holds the editor's state fields, the message handler for
// server and upload results, the keyboard layout listener and the image download listener.
public class NoteEditorActivity extends BaseEventActivity implements OnMarkJsCallbackListener, OnMarkListener,
        OnPictureSelectorListener, OnPermissionDeniedListener, NoteMoreView.OnNoteMoreListener {

    private static final int MSG_NOTE_MORE_FINISH = 1002;
    private static final int MSG_UPLOAD_IMG_PRO = 20003;  //上传图片进度回调
    private static final int MSG_NOTE_ROLE_SAVE = 20004;  //笔记保存结束
    private static final int MSG_NOTE_MARK_SAVE = 20005;  //保存mark数据到本地
    private static final int MSG_NOTE_UPLOAD = 20006;  //笔记创建结果
    private static final int MSG_NOTE_INFO = 20007;  //笔记详情
    private static final int MSG_SET_PWD = 20008;  //笔记设置密码
    private static final int MSG_RENAME = 20009;  //笔记重命名
    private static final int MSG_COLLECT = 20010;  //笔记收藏
    private static final int MSG_COLLECT_CANCEL = 20011;  //取消收藏
    private static final int MSG_COLLECT_DEL = 20012;  //笔记回收站
    private static final int MSG_NOTE_URL = 20013;  //获取剪切板链接/分享链接
    private static final int MSG_CLICK_NONE = 10001;  //按钮防重
    private static final int MSG_AUDIT_IMG_RESULT = 20001;   //图片审核结果
    private static final int MSG_FETCH_IMG_RESULT = 20002;   //图片fetch结果

    private TodoNote todoNote;
    private long noteId = 0l;
    private int codeType = 0;  //3: 分享链接，其他: 剪切板链接
    private ShareData shareData;

    private LinearLayout llWebContainer;
    private RelativeLayout rlSoftKeyboard;

    private int webLockHeight = 0;

    private Message msg;

    private String imgDefaultPath;
    private String imgFetchPath;
    private String imgNonPath;

    private boolean isNoteMarkJsLoad = false;
    private boolean isEventExpiredOss = false;
    private boolean isEventExpiredHw = false;
    private boolean isEventExpiredBos = false;
    private boolean isDiskWrite = false;
    private boolean isNoteSaveing = false;
    private boolean isLoadMarkBack = false;

    private Boolean isNoteMsg = false;

    private int saveType = 0;
    private int apiSaveType = 0;
    private int createType = 0;

    private Boolean isBackSave = false;

    private int wordsNumber = 0;
    private int imageNumber = 0;

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler(Looper.myLooper()) {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case MSG_NOTE_MORE_FINISH: {
                    disMissTitleLoading();
                    break;
                }
                case MSG_UPLOAD_IMG_PRO: {
                    // obj must be non-null here, since toString() is called before the emptiness
                    // check; a null obj throws instead of being skipped.
                    String objStr = message.obj.toString();
                    int progress = message.arg1;
                    if (!TextUtils.isEmpty(objStr)) {
                        // The image title is everything after the last "/", so "a/b/c.png" gives
                        // "c.png"; a string with no "/" gives the whole string, because
                        // lastIndexOf returns -1 and the substring starts at 0.
                        String imgTitle = objStr.substring(objStr.lastIndexOf("/") + 1);
                        if (!TextUtils.isEmpty(imgTitle)) {
                            //进度
                            uploadImageProgress(imgTitle, progress);
                            //设置图片地址
                            if (progress >= 100) {
                                // Local copies are looked up in a fixed order: the default folder,
                                // then the fetch folder, then the non folder. The last path is
                                // used even when no file exists there.
                                String imgCachePath = imgDefaultPath + imgTitle;
                                if (!FileUtils.isFileExist(imgCachePath)) {
                                    imgCachePath = imgFetchPath + imgTitle;
                                }
                                if (!FileUtils.isFileExist(imgCachePath)) {
                                    imgCachePath = imgNonPath + imgTitle;
                                }
                                replaceImage(imgCachePath, imgTitle);
                            }
                        }
                    }
                    break;
                }
                case MSG_NOTE_ROLE_SAVE: {
                    isNoteSaveing = false;
                    break;
                }
                case MSG_NOTE_MARK_SAVE: {
                    String markStr = message.obj.toString();
                    if (!TextUtils.isEmpty(markStr)) {
                        // The mark data arrives Base64-encoded without line wraps and is decoded
                        // with the platform default charset before parsing.
                        String markData = new String(Base64.decode(markStr, Base64.NO_WRAP));
                        if (!TextUtils.isEmpty(markData)) {
                            MarkDataBean markDataBean = getMarkData(markData);
                            writeMark(markDataBean);
                            // maxMarkDataBean is updated only after the data has been written, so
                            // it holds the most recent mark that reached the writeMark call.
                            maxMarkDataBean = markDataBean;
                        }
                    }
                    // Runs even when the payload is empty or decodes to nothing, so the mark-file
                    // check happens after every save message.
                    isExistNoteMarkFile();
                    break;
                }
                case MSG_NOTE_UPLOAD: {
                    noteCreateBean = (NoteCreateBean) message.obj;
                    Boolean isCreateSucc = false;
                    // Success needs a non-null result, state code 0 and non-null data; any other
                    // shape falls through to createNoteFail.
                    if (noteCreateBean != null && noteCreateBean.getStateCode() == 0 && noteCreateBean.getData() != null) {
                        isCreateSucc = true;
                        // Links the local note to the server id before the follow-up action runs,
                        // so that action already sees the cloud id.
                        DaoManager.getInstance(NoteEditorActivity.this).updateTodoNoteColudId(noteId, noteCreateBean.getData().getId());
                        // createType records which action was waiting for the note to exist on the
                        // server: 1 saves, 2 sets a password, 6 renames and 5 collects. Other
                        // values only store the cloud id.
                        if (createType == 1) {
                            saveType = apiSaveType;
                            getMarkdown();
                        }
                        else if (createType == 2) {
                            goSettingPwd();
                        }
                        else if (createType == 6) {
                            goNoteRename();
                        }
                        else if (createType == 5) {
                            goNoteCollect();
                        }
                    }
                    if (!isCreateSucc){
                        createNoteFail(getCreateNoteMsg());
                    }
                    // Both pending values are cleared on success and on failure, so a later result
                    // cannot replay the same follow-up.
                    apiSaveType = 0;
                    createType = 0;
                    break;
                }
                case MSG_NOTE_INFO: {
                    noteDetailsBean = (NoteDetailsBean) message.obj;
                    if (noteDetailsBean != null) {
                        if (noteDetailsBean.getStateCode() == 0) {
                            if (noteDetailsBean.getData() != null) {
                                testingNoteInfo();
                                // getMsgNum() is unboxed here, so a null value throws; any count
                                // of 1 or more sets isNoteMsg.
                                isNoteMsg = noteDetailsBean.getData().getMsgNum().intValue() <= 0 ? false : true;
                                noteMoreView.setCollect(noteDetailsBean.getData().getCollect());
                                if (noteDetailsBean.getData().getInfo() != null)
                                    DaoManager.getInstance(NoteEditorActivity.this).updateTodoNoteAccessPwd(noteId, noteDetailsBean.getData().getInfo().getAccessPwd());
                            } else {
                                loadNoteInfoFail();
                            }
                        } else if (noteDetailsBean.getStateCode() == 60002) {
                            showToast(noteDetailsBean.getMsg());
                            finish();
                        } else {
                            loadNoteInfoFail();
                        }
                    } else {
                        loadNoteInfoFail();
                    }
                    break;
                }
                case MSG_SET_PWD:{
                    noteSetPwdBean = (NoteSetPwdBean) message.obj;
                    if (noteSetPwdBean != null) {
                        showToast(noteSetPwdBean.getMsg());
                        if (noteSetPwdBean.getStateCode() == 0) {
                            // The password is saved locally as an MD5 digest only after the server
                            // accepts it; the plain value is then cleared from the temporary
                            // field.
                            DaoManager.getInstance(NoteEditorActivity.this).updateTodoNoteAccessPwd(noteId, MD5Utils.stringToMD5(accessPwd));

                            accessPwd="";
                        }
                    }

                    // The 50 ms delay hides the title loading indicator after the toast and state
                    // updates have been queued.
                    handler.sendEmptyMessageDelayed(MSG_NOTE_MORE_FINISH, 50);
                    break;
                }
                case MSG_RENAME: {
                    noteRenameBean = (NoteRenameBean) message.obj;
                    if (noteRenameBean != null) {
                        showToast(noteRenameBean.getMsg());
                        if (noteRenameBean.getStateCode() == 0) {
                            // The new title is written locally and sent to the list and to
                            // EventBus only on state code 0, then the temporary field is cleared.
                            DaoManager.getInstance(NoteEditorActivity.this).updateTodoNoteRename(noteId, noteTitle);
                            sendNoteListMsg(NoteListTypeEnum.UPDATE);
                            ObsMarkListsEventMsg msg = new ObsMarkListsEventMsg();
                            msg.setTitle(noteTitle);
                            msg.setType(ObsMarkListsEnum.TITLE);
                            msg.setNoteId(noteId);
                            msg.setTimeStamp(TimeUtils.getCurrentTime());
                            EventBus.getDefault().post(msg);
                            noteTitle = "";
                        }
                    }

                    handler.sendEmptyMessageDelayed(MSG_NOTE_MORE_FINISH, 50);
                    break;
                }
                case MSG_COLLECT: {
                    noteCollectBean = (NoteCollectBean) message.obj;
                    if (noteCollectBean != null) {
                        showToast(noteCollectBean.getMsg());
                        // 10010 is handled the same as success, so the collected state is shown
                        // even when the server returns that code instead of 0.
                        if (noteCollectBean.getStateCode() == 0||noteCollectBean.getStateCode() == 10010) {
                            noteMoreView.setCollect(true);
                            sendNoteListMsg(NoteListTypeEnum.COLLECTED);
                        }
                    }
                    handler.sendEmptyMessageDelayed(MSG_NOTE_MORE_FINISH, 50);
                    break;
                }
                case MSG_COLLECT_CANCEL: {
                    noteCancelCollectBean = (NoteCancelCollectBean) message.obj;
                    if (noteCancelCollectBean != null) {
                        showToast(noteCancelCollectBean.getMsg());
                        // 10013 is handled like success for un-collecting.
                        if (noteCancelCollectBean.getStateCode() == 0||noteCancelCollectBean.getStateCode() == 10013) {
                            noteMoreView.setCollect(false);
                            sendNoteListMsg(NoteListTypeEnum.UNCOLLECT);
                        }
                    }
                    handler.sendEmptyMessageDelayed(MSG_NOTE_MORE_FINISH, 50);
                    break;
                }
                case MSG_COLLECT_DEL: {
                    noteRecyclingBean = (NoteRecyclingBean) message.obj;
                    Boolean isSucc = false;
                    // 0 and 10016 both count as moved to the recycle bin. Only 0 posts the DEL
                    // event, but both move the note to folder 0 and save it with type 4.
                    if (noteRecyclingBean != null&&(noteRecyclingBean.getStateCode() == 0||noteRecyclingBean.getStateCode() == 10016)) {
                        isSucc = true;
                        TodoNote todoNote = getTodoNote();
                        if (todoNote != null) {
                            DaoManager.getInstance(NoteEditorActivity.this).updateTodoNoteFolderId(todoNote.getId(), 0l);
                            sendNoteListMsg(NoteListTypeEnum.DELETE);
                            if (noteRecyclingBean.getStateCode() == 0) {
                                ObsMarkListsEventMsg msg = new ObsMarkListsEventMsg();
                                msg.setDel(1);
                                msg.setType(ObsMarkListsEnum.DEL);
                                msg.setNoteId(todoNote.getId());
                                msg.setTimeStamp(TimeUtils.getCurrentTime());
                                EventBus.getDefault().post(msg);
                            }
                        }
                        // Runs even when getTodoNote() returns null, as long as the server
                        // accepted the request.
                        goNoteSave(4);
                    }

                    if (!isSucc)
                        delNoteFail();
                    break;
                }
                case MSG_NOTE_URL: {
                    noteCodeBean = (NoteCodeBean) message.obj;
                    if (noteCodeBean != null && (noteCodeBean.getStateCode() == 0) && noteCodeBean.getData() != null) {
                        if (!TextUtils.isEmpty(noteCodeBean.getData().getCode())) {
                            // codeType 3 builds the share link and path from the returned code;
                            // any other value copies the link to the clipboard.
                            if (codeType == 3) {
                                if (shareData != null) {
                                    shareData.setUrl(SharedUtils.getShareUrl(NoteEditorActivity.this)+noteCodeBean.getData().getCode());
                                    shareData.setPath(SharedUtils.getShareMpNotePath(NoteEditorActivity.this)+noteCodeBean.getData().getCode());
                                    showShare(shareData);
                                }
                            } else {
                                goClipbord();
                            }
                        }
                        // A non-zero vio value stops processing here, so no text moderation event
                        // is posted for this note.
                        if (noteCodeBean.getData().getVio() != null && noteCodeBean.getData().getVio().intValue() != 0) {
                            break;
                        }
                        // getTodoNote() is dereferenced without a null check, so a missing note
                        // throws here.
                        TodoNote todoNote = getTodoNote();
                        ModerationEventMsg msg = new ModerationEventMsg();
                        msg.setType(ModerationTypeEnum.TXT);
                        msg.setKey(todoNote.getKey());
                        EventBus.getDefault().post(msg);
                    }
                    break;
                }
                case MSG_CLICK_NONE: {
                    View view = (View) message.obj;
                    // Turns a button back on after it was disabled to block repeated clicks.
                    if (view != null) view.setEnabled(true);
                    break;
                }
                case MSG_AUDIT_IMG_RESULT: {
                    Boolean isSucc = false;
                    String tagStr = "";
                    Map<String, Object> mapData = (Map<String, Object>) message.obj;
                    if (mapData != null) {
                        Object tagObj = mapData.get("tag");
                        if (tagObj != null) {
                            tagStr = tagObj.toString();
                            // The tag arrives prefixed with "MODERATION:"; removing the prefix
                            // leaves the key used in mapImgModerations.
                            tagStr = tagStr.replace("MODERATION:", "");
                        }
                        if (mapData.containsKey("body")) {
                            huaweiModerationImageReslutBean = (HuaweiModerationImageReslutBean) mapData.get("body");
                            if (huaweiModerationImageReslutBean != null) {
                                isSucc = true;
                                handleModerationImage(tagStr);
                            }
                        }

                        // On failure the image is removed from the record map so a later pass can
                        // request moderation for it again; an empty tag leaves the map unchanged.
                        if (!isSucc && !TextUtils.isEmpty(tagStr)) {
                            mapImgModerations.remove(tagStr);
                        }
                    }
                    break;
                }
                case MSG_FETCH_IMG_RESULT: {
                    Boolean isSucc = false;
                    String tagStr = "";
                    Map<String, Object> mapData = (Map<String, Object>) message.obj;
                    if (mapData != null) {
                        Object tagObj = mapData.get("tag");
                        if (tagObj != null) {
                            tagStr = tagObj.toString();
                            tagStr = tagStr.replace("FETCH:", "");
                        }
                        if (mapData.containsKey("body")) {
                            baiduFetchResultBean = (BaiduFetchResultBean) mapData.get("body");
                            // A fetch counts as successful only when the body has a non-empty
                            // code; otherwise the entry is dropped from mapImgFetchs so it can be
                            // retried.
                            if (baiduFetchResultBean != null && !TextUtils.isEmpty(baiduFetchResultBean.getCode())) {
                                isSucc = true;
                                handleFetchImage(tagStr);
                            }
                        }

                        if (!isSucc && !TextUtils.isEmpty(tagStr)) {
                            mapImgFetchs.remove(tagStr);
                        }
                    }
                    break;
                }
            }
        }
    };

    private Map<String, Boolean> mapImgModerations;    //用于记录审核图片记录
    private Map<String, Boolean> mapImgFetchs;    //用于记录识别图片记录
    private Map<String, MarkImgHandleStatusEnum> mapMarkImgUrls;
    private Map<String, Boolean> mapMarkSaveImgRecords;

    private MarkDataBean maxMarkDataBean;

    private HuaweiModerationImageReslutBean huaweiModerationImageReslutBean;
    private BaiduFetchResultBean baiduFetchResultBean;

    /**
     * Holds the plain password only until the server replies; it is stored locally as an MD5
     * digest and then cleared.
     */
    private String accessPwd;   //笔记密码临时字段，用于服务端请求成功后，再保存到本地。

    public NoteEditorActivity() {
    }

    private String noteTitle;   //笔记重命名临时字段，用于服务端请求成功后，再保持到本地。

    private int heightDiff = 0;
    private ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            try {
                Rect r = new Rect();
                llWebContainer.getWindowVisibleDisplayFrame(r);
                int screenHeight = llWebContainer.getRootView().getHeight();
                // The height of the screen below the visible frame; more than 250 px is treated as
                // the soft keyboard being open.
                int heightDifference = screenHeight - r.bottom;

                if (heightDifference > 250) {
                    // Only the change from closed to open is handled: while the previous
                    // measurement was already above 250 the listener returns early and heightDiff
                    // keeps that value.
                    if (heightDiff > 250) {
                        return;
                    }
                    // The keyboard height is saved before the web container is unlocked, so the
                    // unlock step can use the new height.
                    SharedUtils.setSoftHeight(NoteEditorActivity.this, heightDifference);
                    unlockWebContainerHeight();
                }
                else {
                    setBottomToolbarStatus(rlSoftKeyboard,false);
                }
                heightDiff = heightDifference;
            } catch (Exception e) {
            }
        }
    };
    private boolean isLoaded = false;
    private NoteMoreView noteMoreView;
    private NoteCreateBean noteCreateBean;
    private NoteDetailsBean noteDetailsBean;
    private NoteSetPwdBean noteSetPwdBean;
    private NoteRenameBean noteRenameBean;
    private NoteCollectBean noteCollectBean;
    private NoteCancelCollectBean noteCancelCollectBean;
    private NoteRecyclingBean noteRecyclingBean;
    private NoteCodeBean noteCodeBean;
    private Boolean isDialogNum = false;
    private Boolean isChangeMark = false;
    private Boolean isChangeTitle = false;
    private Boolean isJsLoadFail = false;
    private boolean isPreview = false;
    private Boolean isWordsNumDialog = false;

    private FileDownloadListener fileDownloadListener = new FileDownloadListener() {
        @Override
        protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {
        }

        @Override
        protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
        }

        @Override
        protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
        }

        @Override
        protected void error(BaseDownloadTask task, Throwable e) {
            Boolean isUpdate = true;
            if (e instanceof FileDownloadHttpException) {
                int errorCode = ((FileDownloadHttpException) e).getCode();
                // A 404 hands the task to handleDownImg with failure and does not mark the URL as
                // FAIL; every other error records FAIL for that URL.
                if (errorCode == 404) {
                    handleDownImg(task, false);
                    isUpdate = false;
                }
            }
            if (isUpdate && task != null && !TextUtils.isEmpty(task.getUrl())) {
                mapMarkImgUrls.put(task.getUrl(), MarkImgHandleStatusEnum.FAIL);
            }

            // A save record is removed only while its flag is false; entries already set to true
            // stay after both errors and completions.
            if (task != null && mapMarkSaveImgRecords != null && mapMarkSaveImgRecords.containsKey(task.getUrl())) {
                if (!mapMarkSaveImgRecords.get(task.getUrl())) {
                    mapMarkSaveImgRecords.remove(task.getUrl());
                }
            }
        }

        @Override
        protected void warn(BaseDownloadTask task) {
        }

        @Override
        protected void completed(BaseDownloadTask task) {
            handleDownImg(task, true);
            if (task != null && mapMarkSaveImgRecords != null && mapMarkSaveImgRecords.containsKey(task.getUrl())) {
                if (!mapMarkSaveImgRecords.get(task.getUrl())) {
                    mapMarkSaveImgRecords.remove(task.getUrl());
                }
            }
        }
    };

}
