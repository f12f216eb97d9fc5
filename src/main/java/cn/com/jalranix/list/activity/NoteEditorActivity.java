package cn.com.jalranix.list.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import cn.com.jalranix.lib.bean.ChangeDeltaDataBean;
import cn.com.jalranix.lib.bean.MarkDataBean;
import cn.com.jalranix.lib.bean.MarkProgressDataBean;
import cn.com.jalranix.lib.bean.NoteCancelCollectBean;
import cn.com.jalranix.lib.bean.NoteCodeBean;
import cn.com.jalranix.lib.bean.NoteCollectBean;
import cn.com.jalranix.lib.bean.NoteCreateBean;
import cn.com.jalranix.lib.bean.NoteDetailsBean;
import cn.com.jalranix.lib.bean.NoteRecyclingBean;
import cn.com.jalranix.lib.bean.NoteRenameBean;
import cn.com.jalranix.lib.bean.NoteSetPwdBean;
import cn.com.jalranix.lib.config.UserConfig;
import cn.com.jalranix.lib.utils.DisplayUtils;
import cn.com.jalranix.lib.utils.FileUtils;
import cn.com.jalranix.lib.utils.InputFilterUtils;
import cn.com.jalranix.lib.utils.MD5Utils;
import cn.com.jalranix.lib.utils.NetworkUtils;
import cn.com.jalranix.lib.utils.SharedUtils;
import cn.com.jalranix.lib.utils.TimeUtils;
import cn.com.jalranix.list.R;
import cn.com.jalranix.list.config.GlideEngine;
import cn.com.jalranix.list.config.ImageFileCompressEngine;
import cn.com.jalranix.list.config.MeSandboxFileEngine;
import cn.com.jalranix.list.config.PictureSelectorStyleConfig;
import cn.com.jalranix.list.dao.DaoManager;
import cn.com.jalranix.list.dao.TodoNote;
import cn.com.jalranix.list.data.ShareData;
import cn.com.jalranix.list.enums.BackstageSaveTypeEnum;
import cn.com.jalranix.list.enums.MarkDataSaveEnum;
import cn.com.jalranix.list.enums.MarkHistoryTypeEnum;
import cn.com.jalranix.list.enums.MarkImgHandleEnum;
import cn.com.jalranix.list.enums.MarkImgHandleStatusEnum;
import cn.com.jalranix.list.enums.ModerationTypeEnum;
import cn.com.jalranix.list.enums.NoteImageStatusEnum;
import cn.com.jalranix.list.enums.NoteListTypeEnum;
import cn.com.jalranix.list.enums.ObsExpiredMsgTypeEnum;
import cn.com.jalranix.list.enums.ObsMarkListsEnum;
import cn.com.jalranix.list.event.BackstageSaveEventMsg;
import cn.com.jalranix.list.event.MarkDataSaveEventMsg;
import cn.com.jalranix.list.event.MarkImgHandleEventMsg;
import cn.com.jalranix.list.event.ModerationEventMsg;
import cn.com.jalranix.list.event.NoteListEventMsg;
import cn.com.jalranix.list.event.ObsExpiredEventMsg;
import cn.com.jalranix.list.event.ObsExpiredReplyEventMsg;
import cn.com.jalranix.list.event.ObsMarkListsEventMsg;
import cn.com.jalranix.list.event.ObsModerationEventMsg;
import cn.com.jalranix.list.listener.OnPictureSelectorListener;
import cn.com.jalranix.list.utils.HandleUtils;
import cn.com.jalranix.list.utils.ObsUtils;
import cn.com.jalranix.list.utils.UrlUtils;
import cn.com.jalranix.list.view.AddImageToolbarView;
import cn.com.jalranix.list.view.NoteMoreView;
import cn.com.jalranix.list.view.ParagraphToolbarView;
import cn.com.jalranix.list.view.PermissionView;
import cn.com.jalranix.list.view.ShareDocView;
import cn.com.jalranix.list.view.ShareLinkView;
import cn.com.jalranix.list.view.TypefaceToolbarView;
import cn.com.jalranix.obslib.api.ObsAskService;
import cn.com.jalranix.obslib.bean.AliOssStsTokenBean;
import cn.com.jalranix.obslib.bean.BaiduBosBean;
import cn.com.jalranix.obslib.bean.BaiduFetchResultBean;
import cn.com.jalranix.obslib.bean.HuaweiCloudIAMTokenBean;
import cn.com.jalranix.obslib.bean.HuaweiModerationImageReslutBean;
import cn.com.jalranix.obslib.bean.ModerationImageBean;
import cn.com.jalranix.obslib.bean.ModerationImageDetailBean;
import cn.com.jalranix.obslib.callback.OSSResultHandleCallback;
import cn.com.jalranix.obslib.utils.AliOssUtils;
import cn.com.jalranix.obslib.utils.BaiduBosUtils;
import cn.com.jalranix.obslib.utils.HuaweiCloudUtils;
import cn.com.jalranix.obslib.utils.SharedObsUtils;
import cn.com.norsavio.editorlib.utils.DiskLruCacheUtils;
import cn.com.norsavio.editorlib.utils.ImgUtils;
import cn.com.norsavio.editorlib.utils.MarkUtils;
import cn.com.norsavio.editorlib.utils.NativeUtils;
import cn.com.norsavio.editorlib.web.mark.MarkWebView;
import cn.com.norsavio.editorlib.web.mark.bean.JsUrlBean;
import cn.com.norsavio.editorlib.web.mark.bean.SaveDataBean;
import cn.com.norsavio.editorlib.web.mark.bean.StyleBean;
import cn.com.norsavio.editorlib.web.mark.callback.MarkJsCallbackReceiver;
import cn.com.norsavio.editorlib.web.mark.callback.OnMarkJsCallbackListener;
import cn.com.norsavio.editorlib.web.mark.callback.OnMarkListener;

import com.alibaba.sdk.android.oss.internal.OSSAsyncTask;
import com.alibaba.sdk.android.oss.model.AppendObjectResult;
import com.alibaba.sdk.android.oss.model.GetObjectResult;
import com.alibaba.sdk.android.oss.model.HeadObjectResult;
import com.github.difflib.DiffUtils;
import com.github.difflib.patch.AbstractDelta;
import com.github.difflib.patch.DeltaType;
import com.github.difflib.patch.Patch;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloadSampleListener;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.exception.FileDownloadHttpException;
import com.luck.picture.lib.basic.PictureSelectionModel;
import com.luck.picture.lib.basic.PictureSelector;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.config.SelectMimeType;
import com.luck.picture.lib.config.SelectModeConfig;
import com.luck.picture.lib.engine.CompressFileEngine;
import com.luck.picture.lib.engine.ImageEngine;
import com.luck.picture.lib.engine.UriToFileTransformEngine;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.interfaces.OnCallbackListener;
import com.luck.picture.lib.interfaces.OnPermissionDeniedListener;
import com.luck.picture.lib.interfaces.OnResultCallbackListener;
import com.luck.picture.lib.permissions.PermissionConfig;
import com.luck.picture.lib.style.PictureSelectorStyle;
import com.luck.picture.lib.utils.DensityUtil;
import com.luck.picture.lib.utils.SdkVersionUtils;
import com.luck.picture.lib.utils.ToastUtils;
import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.core.BasePopupView;
import com.lxj.xpopup.impl.InputConfirmPopupView;
import com.lxj.xpopup.interfaces.OnCancelListener;
import com.lxj.xpopup.interfaces.OnConfirmListener;
import com.lxj.xpopup.interfaces.OnInputConfirmListener;
import com.lxj.xpopup.interfaces.SimpleCallback;
import com.tencent.tauth.Tencent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Response;

/**
 * 笔记编辑
 */
public class NoteEditorActivity extends BaseEventActivity implements OnMarkJsCallbackListener, OnMarkListener, OnPictureSelectorListener, OnPermissionDeniedListener, NoteMoreView.OnNoteMoreListener {


    /**
     * Message codes for the handler below. onSuccess picks one of them from the class of the
     * response body, and setEnabled, setProgress and the save paths send the others directly.
     * Several of the later IMG_* and NOTE_* constants have the same values.
     */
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

    //region === 常量定义 ===
    //替代标题占位文本
    private static final String placeholder = "欢迎使用备忘录云笔记";
    //当前最新的日志内容
    //备忘录内容更新识别值
    private String newNoteMark = "";
    /**
     * Markdown of the last successful save, after handleMarkdownImgs has rewritten it.
     * diffMarkData and testingMark compare the editor output against it, and
     * appendUploadMarkProcessFileSuccess replaces it with the snapshot that was just uploaded.
     */
    private String saveNoteMark = "";//保存笔记标记（md）
    /**
     * The content as first shown. A back-save that finds nothing new against saveNoteMark compares
     * against this to decide whether to post a CHANGEEQUAL event before closing.
     */
    private String initNoteMark = "";
    /**
     * Log offset up to which the local content is known. Each appended record carries it as
     * "prev", and it moves to the OSS next-append position after a successful append or a log
     * replay.
     */
    private long position = 0;//文件位置
    /**
     * Highest version seen in the local files or the replayed log; every new record and event is
     * stamped with versionMark + 1.
     */
    private long versionMark = 0;//版本号
    /**
     * Filled from the x-oss-next-append-position header by getNoteMarkFileInfo.
     * makeMarkProgressData sets it back to 0 once the new records are applied.
     */
    private long         nextPosition  = 0;//日志进度文件中的全文件可读取的最大位置 则范围为[position , nextPosition-1]

    //实时备忘录内容（MarkDataBean的JSON）
    //预载入备忘录内容
    private String timelyNoteMark = "";

    //传递外部文件打开备忘录标识
    private String handleNoteMark = "";//待处理的笔记标记数据

    //正在上传的笔记标记数据
    private String uploadNoteMark = "";

    //追加的备忘录内容
    private String appendNoteData;//追加笔记数据

    //WebView锁定高度
    private int webLockHeight = 0;

    //备忘录内容更新识别修改集合
    private Map<String, Map> newLineStyles, saveLineStyles, initLineStyles;

    //备忘录内容数据
    private MarkDataBean newMarkDataBean;//目录日志
    /**
     * The local record with the greatest log position, taken from the temp or main .jmark file, or
     * from a downloaded package (MSG_NOTE_MARK_SAVE). Downloaded log records are replayed on top
     * of it.
     */
    private MarkDataBean maxMarkDataBean;//读取的本地日志
    /**
     * Result of reconciling with the remote log: either the replayed content or maxMarkDataBean
     * itself. initNoteMarkData shows it unless newMarkDataBean has a later timestamp.
     */
    private MarkDataBean maxObsMarkDataBean;//日志的最新版本

    //noteId:渲染备忘录ID
    //本地备忘录ID
    private long noteId = 0l;

    //==============操作和定时保存模块相关参数定义
    //备忘录信息实体类
    private TodoNote todoNote;

    //本地创建备忘录请求信息实体类
    private NoteCreateBean noteCreateBean;

    //本地备忘录详情请求信息实体类
    private NoteDetailsBean noteDetailsBean;//笔记详情

    //本地备忘录密码修改请求信息实体类
    private NoteSetPwdBean noteSetPwdBean;

    //本地备忘录标题修改请求信息实体类
    private NoteRenameBean noteRenameBean;

    //本地备忘录收藏或取消收藏请求信息实体类
    private NoteCollectBean noteCollectBean;
    private NoteCancelCollectBean noteCancelCollectBean;

    //本地备忘录删除请求信息实体类
    private NoteRecyclingBean noteRecyclingBean;

    //本地备忘录验证码请求信息实体类
    private NoteCodeBean noteCodeBean;

    //图片抓取与审核结果
    private BaiduFetchResultBean baiduFetchResultBean;
    /**
     * Holds the last moderation reply so that handleModerationImage, called right after it is set
     * on the handler thread, can read it.
     */
    private HuaweiModerationImageReslutBean huaweiModerationImageReslutBean;

    //标记图片处理状态标识
    private Map<String, MarkImgHandleStatusEnum> mapMarkImgUrls; //资源库图片处理成功失败记录
    /**
     * Copy of the image list from the last handleMarkdownImgs call. testingMarkImgs removes
     * entries from it as it matches them to uploaded images.
     */
    private List<Map<Integer, String>> markImgs;
    /**
     * Images in the live markdown. showPermission counts them against the picture limits, and
     * goPictureSelector uses the count to work out how many more may be picked.
     */
    private List<Map<Integer, String>> selectImgs;

    //标记图片处理识别
    private Map<String, Boolean> mapMarkSaveImgRecords; //保存记录
    /**
     * Built by testingImgBase64s: maps each image source to its Base64 data, handed to the
     * editor's save as JSON for export.
     */
    private Map<String, String> mapMarkSaveImgUrls; //最终保存结果

    //图片处理状态标识，适用于批量图片处理
    private Map<String, Boolean> mapImgUploads;                       //键为图片文件名，图片已上传图片库状态true或false
    /**
     * Keyed as passed to getImageLink, which is the OSS object name from the upload callback.
     * false while moderation is pending and true when done. goNoteSave delays 250 ms per pending
     * entry, and failures remove the entry so saves stop waiting.
     */
    private Map<String, Boolean> mapImgModerations;    //用于记录审核图片记录
    /**
     * Same scheme for the Baidu BOS fetch step; goNoteSave adds 200 ms of delay per entry still
     * false.
     */
    private Map<String, Boolean> mapImgFetchs;    //用于记录识别图片记录
    /**
     * false means queued for deletion. goDeleteOssImage deletes every false key in one request and
     * removes each key the callback reports back.
     */
    private Map<String, Boolean> mapImgOssDeletes;                   //键为图片文件key，图片已删除状态true或false
    /**
     * Blocked images waiting for their violation thumbnail. An entry moves to mapImgOssDeletes
     * when the thumbnail download ends or when no URL can be signed for it.
     */
    private Map<String, Boolean> mapImgTempOssDeletes;  //待删除的temp_oss图片
    /**
     * Image name to the violation number chosen in handleModerationImage. goDownViolation reads it
     * as complaintId.
     */
    private Map<String, Integer> mapImgVios;
    /**
     * uploadImage writes System.currentTimeMillis() here under the image name when an upload
     * starts, and the success callback subtracts it to get the upload time that paces the
     * simulated progress.
     */
    private Map<String, Long> mapFileSizes; // 图片对应的文件大小值

    //Ali OSS参数--阿里云开放对象存储
    //图片处理异步任务集合
    private Map<String, OSSAsyncTask> mapOssTasks;                   //键为文件key，值为OSS任务

    //图片Base64记录
    private Map<String, String> mapImgBase64s;  //所有Base64

    //图片宽高记录
    private Map<String, String> imgWhs;

    //违规图片Base64
    private String violationBase64; // 违规背景Base64

    //base64
    //默认图片路径
    private String imgDefaultPath;                                   //图片缓存路径

    //OSS缩略图路径
    private String imgThumbBasePath;

    //OSS图片路径
    private String imgNetworkPath;

    //图片抓取路径
    private String imgFetchPath;

    //OSS网络地址
    private String imgNonPath;

    //OSS缓存文件夹
    private String docBasePath;

    //Base64缓存文件夹
    private String imgBase64BasePath; // 输出base64图片的基础路径

    //APP缓存文件夹
    private String appBasePath;

    //备忘录图片标记文件夹
    private String markPath;

    //备忘录图片临时标记文件夹
    private String markTempPath;

    //备忘录JS库本地路径
    private String jsNoteMarkPath;

    //内容类型
    private String contentType;  // pdf导出文件类型pdf、msword

    //用户频繁点击等待识别标识
    private Boolean isDialogNum = false;

    //指定上传图片存入集合
    private List<String> listImgUsers;

    //需要重传图片存入集合
    private List<String> listDelImgUploads;

    //需要重新抓取封面图片存入集合
    private List<String> listDelImgFetchs;

    //失败抓取图片存入集合
    private List<String> listImgNoFetchs;

    //需要转换Base64图片存入集合
    private List<String> listImgTransforms;

    //备忘录名
    private String noteTitle;   //笔记重命名临时字段，用于服务端请求成功后，再保持到本地。

    //备忘录更多按钮
    private RelativeLayout rlTopMore;

    //备忘录回退按钮
    private RelativeLayout rlTopBack;

    //备忘录撤销与重做按钮
    private RelativeLayout rlTopUndo;
    private RelativeLayout rlTopRedo;

    //备忘录保存按钮
    private TextView tvSaveNote;

    //备忘录更多窗口
    private NoteMoreView noteMoreView;

    //键盘更多布局
    private RelativeLayout rlSoftKeyboard;
    /**
     * Toolbar buttons. setToolbar keeps each button's open state as a Boolean in its View tag, and
     * initBottomToolbarTag resets the tags to false.
     */
    private RelativeLayout rlTypeface;
    private RelativeLayout rlParagraph;
    private RelativeLayout rlAddImage;
    /**
     * Its global layout listener measures the soft keyboard.
     */
    private LinearLayout llWebContainer;
    /**
     * Set to the saved keyboard height while a toolbar panel is open (lockWebContainerHeight), and
     * to height 0 otherwise (unlockWebContainerHeight).
     */
    private RelativeLayout rlBottomToolbar;
    private TypefaceToolbarView viewTypeface;
    private ParagraphToolbarView viewParagraph;
    private AddImageToolbarView viewAddImage;

    //备忘录查阅对象
    private MarkWebView webMark;

    //==============渲染模块相关参数定义
    //isLoaded：数据是否加载完成
    //页面及JS加载状态标识
    private boolean isLoaded = false;
    //isNoteMarkJsLoad：编辑器脚本是否加载完成
    private boolean isNoteMarkJsLoad = false;
    /**
     * Set when loading the log fails with 403, just before notworkOneDialog is shown. Confirming
     * that dialog while it is true closes the page.
     */
    private boolean isLoadMarkBack = false;

    //键盘弹窗键盘高度
    private int heightDiff = 0;

    //页面布局状态监听器
    private ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        // Treats a gap of more than 250 px between the root view height and the bottom of the
        // visible frame as an open keyboard. Example: root 2400 and visible bottom 1500 give 900.
        @Override
        public void onGlobalLayout() {
            try {
                Rect r = new Rect();
                llWebContainer.getWindowVisibleDisplayFrame(r);
                int screenHeight = llWebContainer.getRootView().getHeight();
                int heightDifference = screenHeight - r.bottom;

                if (heightDifference > 250) {
                    // Only the first pass after the keyboard opens stores the height and restores
                    // the layout; later passes while it stays open return here.
                    if (heightDiff > 250) {
                        return;
                    }
                    // Saved for lockWebContainerHeight, which gives a toolbar panel the same
                    // height as the keyboard.
                    SharedUtils.setSoftHeight(NoteEditorActivity.this, heightDifference);
                    unlockWebContainerHeight();
                }
                else {
                    // Keyboard closed: the keyboard button loses its highlight, and toolbar
                    // buttons whose tag is true keep theirs.
                    setBottomToolbarStatus(rlSoftKeyboard,false);
                }
                // Remembered so the next pass can tell a newly opened keyboard from one already
                // handled, and so lockWebContainerHeight knows whether the keyboard is up.
                heightDiff = heightDifference;
            } catch (Exception e) {
            }
        }
    };

    //消息处理
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler(Looper.myLooper()) {
        // Created with the looper of the thread that builds the activity. Network replies and OSS
        // callbacks arrive on other threads, and are brought here so that map updates and WebView
        // calls in these cases all run on that one thread.
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case MSG_NOTE_MORE_FINISH: {
                    disMissTitleLoading();
                    break;
                }
                case MSG_UPLOAD_IMG_PRO: {
                    String objStr = message.obj.toString();
                    int progress = message.arg1;
                    if (!TextUtils.isEmpty(objStr)) {
                        String imgTitle = objStr.substring(objStr.lastIndexOf("/") + 1);
                        if (!TextUtils.isEmpty(imgTitle)) {
                            //进度
                            uploadImageProgress(imgTitle, progress);
                            //设置图片地址
                            if (progress >= 100) {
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
                    // Lets goNoteSave run again. This message is queued by several paths for one
                    // save, and a second copy only clears the flag again.
                    isNoteSaveing = false;
                    break;
                }
                case MSG_NOTE_MARK_SAVE: {
                    // obj is the downloaded .jmark body, which is Base64 of MarkDataBean JSON. An
                    // undecodable body becomes empty and the data is skipped.
                    String markStr = message.obj.toString();
                    if (!TextUtils.isEmpty(markStr)) {
                        String markData;
                        try {
                            markData = new String(Base64.decode(markStr, Base64.NO_WRAP));
                        } catch (IllegalArgumentException e) {
                            markData = "";
                        }
                        if (!TextUtils.isEmpty(markData)) {
                            MarkDataBean markDataBean = getMarkData(markData);
                            // writeMark runs before maxMarkDataBean is replaced, because it
                            // compares the old record's position with the server's to pick the
                            // mkey that names the main file.
                            writeMark(markDataBean);
                            maxMarkDataBean = markDataBean;
                        }
                    }
                    // Reconciling with the OSS log goes on whether or not the package could be
                    // used.
                    isExistNoteMarkFile();
                    break;
                }
                case MSG_NOTE_UPLOAD: {
                    // Reply to createNote. On success the server id is stored locally and the
                    // action that needed the note to exist is resumed by createType: 1 save, 2
                    // password, 6 rename, 5 collect.
                    noteCreateBean = (NoteCreateBean) message.obj;
                    Boolean isCreateSucc = false;
                    if (noteCreateBean != null && noteCreateBean.getStateCode() == 0 && noteCreateBean.getData() != null) {
                        isCreateSucc = true;
                        DaoManager.getInstance(NoteEditorActivity.this).updateTodoNoteColudId(noteId, noteCreateBean.getData().getId());
                        if (createType == 1) {
                            saveType = apiSaveType;
                            // saveType is restored from apiSaveType before the markdown is
                            // requested, so OnMarkData takes the save path. The note now has a
                            // server id, so diffMarkData builds and uploads a delta.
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
                    // Types 3 and 4 have no resume step. Both type fields are cleared whatever the
                    // outcome, so a later reply cannot resume a stale action.
                    if (!isCreateSucc){
                        createNoteFail(getCreateNoteMsg());
                    }
                    apiSaveType = 0;
                    createType = 0;
                    break;
                }
                case MSG_NOTE_INFO: {
                    // State 0 with data starts reconciling versions, shows the message marker when
                    // msgNum is above 0, and stores the server's password hash locally. State
                    // 60002 shows the server's message and closes; any other state falls back to
                    // local data.
                    noteDetailsBean = (NoteDetailsBean) message.obj;
                    if (noteDetailsBean != null) {
                        if (noteDetailsBean.getStateCode() == 0) {
                            if (noteDetailsBean.getData() != null) {
                                testingNoteInfo();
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
                    // Only the MD5 of the password is kept locally. The plain value is cleared
                    // here on success, and the failure branches of onSuccess and onFailure clear
                    // it too.
                    noteSetPwdBean = (NoteSetPwdBean) message.obj;
                    if (noteSetPwdBean != null) {
                        showToast(noteSetPwdBean.getMsg());
                        if (noteSetPwdBean.getStateCode() == 0) {
                            DaoManager.getInstance(NoteEditorActivity.this).updateTodoNoteAccessPwd(noteId, MD5Utils.stringToMD5(accessPwd));

                            accessPwd="";
                        }
                    }

                    // The loading title is closed 50 ms later whether or not the call succeeded.
                    handler.sendEmptyMessageDelayed(MSG_NOTE_MORE_FINISH, 50);
                    break;
                }
                case MSG_RENAME: {
                    // noteTitle holds the requested name until the server confirms. Then the
                    // database, the note list and OBS list listeners are updated, and the name is
                    // cleared.
                    noteRenameBean = (NoteRenameBean) message.obj;
                    if (noteRenameBean != null) {
                        showToast(noteRenameBean.getMsg());
                        if (noteRenameBean.getStateCode() == 0) {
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
                        // State 10010 is handled the same as 0.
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
                        // State 10013 is handled the same as 0.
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
                    // State 0 or 10016 counts as success: the note leaves its folder (folder id 0)
                    // and the list is told. An OBS delete event is posted only for state 0.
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
                        // Runs the same save path as the back button, which ends by closing the
                        // page.
                        goNoteSave(4);
                    }

                    if (!isSucc)
                        delNoteFail();
                    break;
                }
                case MSG_NOTE_URL: {
                    noteCodeBean = (NoteCodeBean) message.obj;
                    // codeType 3 builds the share URL and the Mp path by appending the code to the
                    // configured bases and opens the share panel; any other codeType copies a link
                    // instead.
                    if (noteCodeBean != null && (noteCodeBean.getStateCode() == 0) && noteCodeBean.getData() != null) {
                        if (!TextUtils.isEmpty(noteCodeBean.getData().getCode())) {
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
                        // A non-zero vio value ends here. Otherwise a TXT moderation event for the
                        // note key is posted.
                        if (noteCodeBean.getData().getVio() != null && noteCodeBean.getData().getVio().intValue() != 0) {
                            break;
                        }
                        TodoNote todoNote = getTodoNote();
                        ModerationEventMsg msg = new ModerationEventMsg();
                        msg.setType(ModerationTypeEnum.TXT);
                        msg.setKey(todoNote.getKey());
                        EventBus.getDefault().post(msg);
                    }
                    break;
                }
                case MSG_CLICK_NONE: {
                    // Re-enables the view that setEnabled turned off.
                    View view = (View) message.obj;
                    if (view != null) view.setEnabled(true);
                    break;
                }
                case MSG_AUDIT_IMG_RESULT: {
                    // The tag is "MODERATION:<OSS key>", and without the prefix it is the key in
                    // mapImgModerations. A reply with no usable body drops the entry so that saves
                    // no longer wait for it.
                    Boolean isSucc = false;
                    String tagStr = "";
                    Map<String, Object> mapData = (Map<String, Object>) message.obj;
                    if (mapData != null) {
                        Object tagObj = mapData.get("tag");
                        if (tagObj != null) {
                            tagStr = tagObj.toString();
                            tagStr = tagStr.replace("MODERATION:", "");
                        }
                        if (mapData.containsKey("body")) {
                            huaweiModerationImageReslutBean = (HuaweiModerationImageReslutBean) mapData.get("body");
                            if (huaweiModerationImageReslutBean != null) {
                                isSucc = true;
                                handleModerationImage(tagStr);
                            }
                        }

                        if (!isSucc && !TextUtils.isEmpty(tagStr)) {
                            mapImgModerations.remove(tagStr);
                        }
                    }
                    break;
                }
                case MSG_FETCH_IMG_RESULT: {
                    // The tag is "FETCH:<OSS key>". A reply without a code drops the entry from
                    // mapImgFetchs.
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
    //==============其他操作模块等相关参数定义
    //msg：全局handle信息辅助传递
    private Message msg;//发送消息体

    //处于保存进行中标识
    private boolean isNoteSaveing = false;

    //备忘录回退子线程保存标识
    private Boolean isBackSave = false;

    //图片文件IO标识
    private boolean isDiskWrite = false;

    //备忘录更新
    private Boolean isChangeMark = false;

    //备忘录侧滑保存标识
    private Boolean isNoteMsg = false;

    //备忘录保存类型
    private int saveType = 0;

    //备忘录JS接口请求类型
    private int apiSaveType = 0;

    //备忘录创建类型
    private int createType = 0;

    //备忘录验证码创建类型
    private int codeType = 0;  //3: 分享链接，其他: 剪切板链接

    //备忘录重命名标识
    private Boolean isChangeTitle = false;

    //更多弹窗
    private ShareLinkView shareLinkView;
    private ShareDocView shareDocView;
    private PermissionView permissionView;
    /**
     * The popup last opened from the more-menu. The menu actions dismiss it before opening their
     * own dialog.
     */
    private BasePopupView basePopupView;  //弹出视图

    //分享数据
    private ShareData shareData;

    //剪切板
    private ClipboardManager clipboardManager;

    //备忘录字数
    private int wordsNumber = 0;

    //备忘录中图片数量
    private int imageNumber = 0;

    //基础状态保存值
    private static final int NOTFILEDIALOG = 0x00000002;            //文件丢失
    private static final int ACTIVE_SAVE = 0x00000001;              //正常生命周期保存
    private static final int BACKSTAGE_SAVE = 0x00000002;           //后台保存
    private static final int BACK_SAVE = 0x00000004;                //回退保存
    private static final int SAVE_CREATE = 0x00000001;              //保存同时创建新记录
    private static final int PWD_CREATE = 0x00000002;               //设置密码同时创建新记录
    private static final int RENAME_CREATE = 0x00000006;            //重命名同时创建新记录
    private static final int DEFAULT_SAVE = 0x00000000;              //默认保存

    private static final int IMG_PROGRESS = 20003;                    //图片处理成功，更新进度
    private static final int IMG_FETCH = 20002;                    //封面图片抓取
    private static final int IMG_MODERATION = 20001;              //内容审核
    private static final int RESRT_ENABLED = 10001;                 //重置可用状态
    private static final int NOTEMARK_DATA = 20005;                 //备忘录内容临时信息
    private static final int NOTE_CREATE = 20006;                   //备忘录创建
    private static final int NOTE_DETAILS = 20007;                  //备忘录详情
    private static final int NOTE_SET_PWD = 20008;                  //备忘录设置密码请求
    private static final int NOTE_RENAME = 20009;                  //备忘录修改标题请求
    private static final int NOTE_COLLECT = 20010;                  //备忘录收藏请求
    private static final int NOTE_CANCEL_COLLECT = 20011;          //备忘录取消收藏请求
    private static final int NOTE_DEL = 20012;                     //备忘录删除请求
    private static final int NOTE_CODE = 20013;                    //备忘录验证码请求
    private static final int VIPUPSHARE = 20014;                   //VIP分享限制
    private static final int NOTEDELETE = 30001;                   //备忘录删除
    private static final int VIPUPPIC = 30002;                     //VIP上传图片个数限制
    private static final int VIPUPEXP = 30003;                     //VIPExpire到期限制
    private static final int NOTE_SAVEEND = 20004;        //备忘录保存批量上传抓取结束

    //Activity解析SchemeUri识别值
    private static final String NOTEDATA = "NOTEDATA:";
    private static final String MODERATION = "MODERATION:";
    private static final String FETCH = "FETCH:";

    //备忘录CallBack调用识别
    private static final String NOTECREATE = "NOTECREATE";
    private static final String NOTEDETAILS = "NOTEDETAILS";
    private static final String NOTESETOWD = "NOTESETOWD";
    private static final String NOTERENAME = "NOTERENAME";
    private static final String NOTECOLLECT = "NOTECOLLECT";
    private static final String NOTECANCELCOLLECT = "NOTECANCELCOLLECT";
    private static final String NOTEDEL = "NOTEDEL";
    private static final String NOTECODE = "NOTECODE";

    //图片处理成功进度值
    private static final int imgSuccessProgress = 30;

    //弹窗类型
    private static final int NOTNETDIALOG = 0x00000001;             //无网络
    private static final int NOTNONDIALOG = 0x00000003;             //无违规

    //导出类型识别
    private static final String EXPORT_WORD = "msword";
    private static final String EXPORT_PDF = "pdf";

    //分享请求类型
    private static final int SHARE_CREATE = 0x00000003;              //创建分享
    private static final int COLLECT_CREATE = 0x00000005;            //创建收藏
    private static final int LINK_CREATE = 0x00000004;               //创建短链接

    //分享类型
    private static final int SHARE_SAVE = 0x00000003;               //分享信息保存
    //endregion

    //region === 第三方图片选择 ===
    //第三方图片选择类型
    private static final int SELECT_ALBUM_TYPE = 1;
    private static final int CAMERA_TYPE = 2;

    //第三方图片选择样式
    private PictureSelectorStyle selectorStyle;

    //JS加载失败标识
    private Boolean isJsLoadFail = false;

    /**
     * Like the other Boolean wrapper fields here, this starts as false, so unboxing it before it
     * is first set is safe.
     */
    private Boolean isWordsNumDialog = false;

    /**
     * Picker engines created in initPictureSelector and handed to PictureSelector for each camera
     * or album request.
     */
    private CompressFileEngine compressFileEngine;
    private ImageEngine imageEngine;
    private UriToFileTransformEngine uriToFileTransformEngine;

    /**
     * Shared by every goDownMarkdownImg download. Its callbacks find the image again by the task's
     * URL and path.
     */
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
            // A 404 is final: handleDownImg records a placeholder Base64 so the image is not
            // requested again, and the URL counts as handled. Other errors mark the URL FAIL, so
            // handleMarkImgs or the next export tries again.
            Boolean isUpdate = true;
            if (e instanceof FileDownloadHttpException) {
                int errorCode = ((FileDownloadHttpException) e).getCode();
                if (errorCode == 404) {
                    handleDownImg(task, false);
                    isUpdate = false;
                }
            }
            if (isUpdate && task != null && !TextUtils.isEmpty(task.getUrl())) {
                mapMarkImgUrls.put(task.getUrl(), MarkImgHandleStatusEnum.FAIL);
            }

            // A pending export entry still false is removed once its download ends, so
            // testingImgBase64s stops waiting for it.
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
            // Stores the image's Base64 and history row. The export entry is then released the
            // same way as on error.
            handleDownImg(task, true);
            if (task != null && mapMarkSaveImgRecords != null && mapMarkSaveImgRecords.containsKey(task.getUrl())) {
                if (!mapMarkSaveImgRecords.get(task.getUrl())) {
                    mapMarkSaveImgRecords.remove(task.getUrl());
                }
            }
        }
    };
    //endregion

    //region === 工具条识别值 ===

    //初始化工具条WebView识别值
    private static final int TYPEFACE_TOOLBAR = 101;
    private static final int PARAGRAPH_TOOLBAR = 102;
    private static final int ADDIMAGE_TOOLBAR = 103;

    /**
     * Holds the plain password only until the server replies; it is stored locally as an MD5
     * digest and then cleared.
     */
    //用户敏感数据
    private String accessPwd;   //笔记密码临时字段，用于服务端请求成功后，再保存到本地。
    //endregion

    //存储服务凭证过期事件标识
    private boolean isEventExpiredOss = false;
    private boolean isEventExpiredHw = false;
    private boolean isEventExpiredBos = false;

    /**
     * Passed to the editor's create as 1 when true and 0 otherwise.
     */
    private boolean isPreview = false;

    /**
     * Receives the results of both the camera and the album picker.
     */
    private MeOnResultCallbackListener meOnResultCallbackListener;

    public NoteEditorActivity() {
    }

    /**
     * 复制链接
     */
    private void goClipbord() {
        // Builds the clipboard text from the share URL plus the code from the MSG_NOTE_URL reply,
        // followed by a fixed text and the title cut to 50 characters. It reads noteCodeBean, so
        // it only works after that reply has been stored.
        TodoNote todoNote=getTodoNote();
        if(todoNote!=null){
            String shortTitle=todoNote.getTitle();
            if(shortTitle.length()>50)shortTitle=shortTitle.substring(0,50);
            ClipData mClipData = ClipData.newPlainText(getString(R.string.app_name), SharedUtils.getShareUrl(this)+noteCodeBean.getData().getCode()+"《欢迎使用"+getString(R.string.app_name)+"》，点击链接浏览☞ "+shortTitle);
            clipboardManager.setPrimaryClip(mClipData);
            showToast("复制链接成功");
        }
    }


    /**
     * 分享
     * @param shareData
     */
    public void showShare(ShareData shareData){
        // Shows the share panel with the URLs that MSG_NOTE_URL has just filled in.
        if(shareData==null)return;
        shareLinkView.setShareData(shareData);
        new XPopup.Builder(NoteEditorActivity.this).asCustom(shareLinkView).show();
    }

    /**
     * 写入mark文件
     * @param markDataBean
     */
    private void writeMark(MarkDataBean markDataBean) {
        // Writes the record as Base64 JSON to the temp .jmark, copies it over the main .jmark and
        // stores the mkey and version. Position and prev are stored in the database even when the
        // write failed.
        TodoNote todoNote=getTodoNote();
        if(todoNote!=null){
            //写入文件
            String writeMarkFile = markTempPath + todoNote.getKey() + ".jmark";
            if (FileUtils.isFileExist(writeMarkFile)) FileUtils.deleteFile(writeMarkFile);
            FileUtils.writeFile(writeMarkFile, Base64.encodeToString((new Gson().toJson(markDataBean)).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP), false);
            if (FileUtils.isFileExist(writeMarkFile)) {
                String mKey=todoNote.getMkey();
                // The server's mkey names the main file when the server reports a later log
                // position than the current maxMarkDataBean.
                if(noteDetailsBean!=null&&noteDetailsBean.getData()!=null&&!TextUtils.isEmpty(noteDetailsBean.getData().getMkey())&&(maxMarkDataBean==null||maxMarkDataBean.getPosition()<noteDetailsBean.getData().getPosition())){
                    mKey=noteDetailsBean.getData().getMkey();
                }
                //替换原文件
                String markFile = markPath + mKey + ".jmark";
                if (FileUtils.isFileExist(markFile)) FileUtils.deleteFile(markFile);
                FileUtils.copyFile(writeMarkFile, markFile);
                //更新数据库
                DaoManager.getInstance(this).updateTodoNoteMkey(noteId,mKey,markDataBean.getVersion());
            }
            //更新数据库
            DaoManager.getInstance(this).updateTodoNotePosition(noteId,markDataBean.getPosition(),markDataBean.getPrev());
        }
    }

    /**
     * Handles a Baidu BOS fetch reply for the OSS key in imgTempPath. The codes AccessDenied,
     * RequestExpired and SignatureDoesNotMatch, in any case, ask for new BOS credentials and leave
     * the entry pending for handleMapImgFetchs to retry.
     */
    private void handleFetchImage(String imgTempPath) {
        if(baiduFetchResultBean.getCode().toLowerCase().equals("accessdenied")||baiduFetchResultBean.getCode().toLowerCase().equals("requestexpired")||baiduFetchResultBean.getCode().toLowerCase().equals("signaturedoesnotmatch")){
            sendObsExpiredEvent(ObsExpiredMsgTypeEnum.BAIDUBOS,0);
        }else{
            if(TextUtils.isEmpty(imgTempPath)){
                return;
            }
            // "success": the image counts as copied. Any other code drops the entry so saves stop
            // waiting.
            if(baiduFetchResultBean.getCode().toLowerCase().equals("success")){
                //下载成功才会替换图片
                String imageName=imgTempPath.substring(imgTempPath.lastIndexOf("/")+1);
                // Moved only if the original is still in the default folder; a copy that was
                // already moved is left where it is.
                if(FileUtils.isFileExist(imgDefaultPath+imageName)){
                    //1文件存在本地
                    String newFetchPath = imgFetchPath + imageName;
                    //删除目标文件
                    if(FileUtils.isFileExist(newFetchPath))FileUtils.deleteFile(newFetchPath);
                    //复制原图到目标文件
                    FileUtils.copyFile(imgDefaultPath + imageName, newFetchPath);
                    //删除原图
                    FileUtils.deleteFile(imgDefaultPath + imageName);
                    replaceImage(newFetchPath,imageName);
                }
                // Marked done in memory, reported with action "f", and its history row set to
                // FETCH.
                mapImgFetchs.put(imgTempPath,true);
                //发送处理完成通知
                sendModerationEvent(imageName,"f",1);
                //更新数据库
                updateNoteImage(imgTempPath,NoteImageStatusEnum.FETCH);
            }else{
                //移除批量抓取列表
                mapImgFetchs.remove(imgTempPath);
            }
        }
    }

    /**
     * The expired-token codes listed above, or an error code of 401, 403 or 407, ask for a new IAM
     * token with refresh 1. The entry stays pending so handleMapImgModerations can retry it. Any
     * other error_code returns at once without changing mapImgModerations.
     */
    private void handleModerationImage(String imgTempPath) {
        /***
         * 以下错误代码出现，说明token失效，从新请求
         * APIGW.0301
         * APIGW.0302
         * AIS.0004
         * AIS.0026
         * APIG.0301
         * MODELARTS.0203
         * MODELARTS.4103
         * MODELARTS.4203
         */
        boolean isExpired=false;//token失效
        boolean status=true;//图片状态
        if(!TextUtils.isEmpty(huaweiModerationImageReslutBean.getError_code())){
            if(huaweiModerationImageReslutBean.getError_code().toUpperCase().equals("APIGW.0301")
                    ||huaweiModerationImageReslutBean.getError_code().toUpperCase().equals("APIGW.0302")
                    ||huaweiModerationImageReslutBean.getError_code().toUpperCase().equals("AIS.0004")
                    ||huaweiModerationImageReslutBean.getError_code().toUpperCase().equals("AIS.0026")
                    ||huaweiModerationImageReslutBean.getError_code().toUpperCase().equals("APIG.0301")
                    ||huaweiModerationImageReslutBean.getError_code().toUpperCase().equals("MODELARTS.0203")
                    ||huaweiModerationImageReslutBean.getError_code().toUpperCase().equals("MODELARTS.4103")
                    ||huaweiModerationImageReslutBean.getError_code().toUpperCase().equals("MODELARTS.4203")){
                isExpired = true;
            }else{
                return;
            }
        }else if(huaweiModerationImageReslutBean.getError()!=null){
            // An error code that is not a number is ignored.
            try{
                int erorCode=Integer.valueOf(huaweiModerationImageReslutBean.getError().getCode());
                if(erorCode==401||erorCode==403||erorCode==407)isExpired=true;
            }catch (Exception e){}
        }
        if(isExpired){
            sendObsExpiredEvent(ObsExpiredMsgTypeEnum.HEIWEIIAMTOKEN,1);
        }else{
            //判断是否审核失败
            if(huaweiModerationImageReslutBean.getError()!=null){
                if(!TextUtils.isEmpty(imgTempPath)){
                    //移除批量审核列表
                    mapImgModerations.remove(imgTempPath);
                }
            }else{
                if(TextUtils.isEmpty(imgTempPath)){
                    return;
                }
                //审核成功
                String categories="";
                // With a suggestion, "block" hides the image outright. For "review" or "block"
                // with details, any detail whose confidence is above the configured threshold also
                // hides it and adds its category. Example: threshold 0.8 with details at 0.5 and
                // 0.9 hides the image, and only the second category is added.
                if(huaweiModerationImageReslutBean.getResult()!=null&&!TextUtils.isEmpty(huaweiModerationImageReslutBean.getResult().getSuggestion())){
                    if(huaweiModerationImageReslutBean.getResult().getSuggestion().toLowerCase().equals("block")){
                        status=false;//不显示图片
                        categories+=huaweiModerationImageReslutBean.getResult().getCategory()+",";
                    }
                    //给出建议handling action，用户可根据需求进行自定义业务逻辑处理，可能值为：
                    //pass：这张图片质量为"pass"，不需要进入人审环节，可以给用户正常展示。
                    //review：这张图片质量为"review"，需要进入人审环节。此时需要根据details项内的信息，来查看图片为何种质量需要放入人审的"review"。
                    //block：这张图片质量为"block"，不能给用户展示。此时需要根据details项内的信息，来查看图片为何种质量需要"block"。
                    if ((huaweiModerationImageReslutBean.getResult().getSuggestion().toLowerCase().equals("review")||huaweiModerationImageReslutBean.getResult().getSuggestion().toLowerCase().equals("block"))&&huaweiModerationImageReslutBean.getResult().getDetails()!=null&&huaweiModerationImageReslutBean.getResult().getDetails().size()>0){
                        //获取后台设置
                        int size=huaweiModerationImageReslutBean.getResult().getDetails().size();
                        float conf= SharedObsUtils.getModerationConfidence(this);
                        //循环
                        for (int i = 0; i < size; i++) {
                            ModerationImageDetailBean moderationImageDetailBean=huaweiModerationImageReslutBean.getResult().getDetails().get(i);
                            if(moderationImageDetailBean!=null){
                                if(moderationImageDetailBean.getConfidence()>conf){
                                    status=false;//不显示图片
                                    categories+=moderationImageDetailBean.getCategory()+",";
                                }
                            }
                        }
                    }
                    String imageName=imgTempPath.substring(imgTempPath.lastIndexOf("/")+1);
                    // Passed images go on to the Baidu fetch step.
                    if(status){
                        getImageLink(imgTempPath, ObsExpiredMsgTypeEnum.BAIDUBOS);
                    }else{
                        // A blocked image is parked in mapImgTempOssDeletes until its violation
                        // thumbnail has been fetched. The local file moves to the violation folder
                        // so the editor shows it from there.
                        mapImgTempOssDeletes.put(imgTempPath,false);
                        if(FileUtils.isFileExist(imgDefaultPath+imageName)){
                            //1文件存在本地
                            String newFetchPath = imgNonPath + imageName;
                            //删除目标文件
                            if(FileUtils.isFileExist(newFetchPath))FileUtils.deleteFile(newFetchPath);
                            //复制原图到目标文件
                            FileUtils.copyFile(imgDefaultPath + imageName, newFetchPath);
                            //删除原图
                            FileUtils.deleteFile(imgDefaultPath + imageName);
                            replaceImage(newFetchPath,imageName);
                        }
                        HandleUtils.addHandleRecord(this,"review_pic_fail");
                        //记录违规类型
                        int vio=1;
                        if(categories.indexOf("porn")>-1){
                            vio=2;//色情
                        }else if(categories.indexOf("politics")>-1){
                            vio=4;//政治敏感
                        }else if(categories.indexOf("terrorism")>-1){
                            vio=3;//暴恐
                        }
                        if(mapImgVios==null)mapImgVios=new HashMap<>();
                        mapImgVios.put(imageName, vio);
                        getViolationUrl(imgTempPath);
                    }
                    //发送审核完成通知
                    sendModerationEvent(imageName,"m",status?1:0);
                    //设置审核完成
                    mapImgModerations.put(imgTempPath,true);
                    //更新数据库
                    updateNoteImage(imgTempPath,NoteImageStatusEnum.MODERATION);
                }else{
                    //移除批量审核列表
                    mapImgModerations.remove(imgTempPath);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id=v.getId();
        // Back saves with type 4 once the editor has loaded, and just closes before that. Every
        // other button is ignored until OnLoaded has run.
        if(id==R.id.rlTopBack){
            if(isLoaded){
                goNoteSave(4);
            }else{
                finish();
            }
        }else{
            if(!isLoaded)return;
            switch (id){
                case R.id.rlTopUndo:{
                    undo();
                    break;
                }
                case R.id.rlTopRedo:{
                    redo();
                    break;
                }
                case R.id.tvSaveNote:{
                    // Disabled for 350 ms so a double tap cannot start a second save.
                    setEnabled(tvSaveNote);
                    goNoteSave(1);
                    break;
                }
                case R.id.rlSoftKeyboard:{
                    setEnabled(rlSoftKeyboard);
                    toggleInput();
                    break;
                }
                case R.id.rlTypeface:{
                    setToolbar(rlTypeface,101);
                    break;
                }
                case R.id.rlParagraph:{
                    setToolbar(rlParagraph,102);
                    break;
                }
                case R.id.rlAddImage:{
                    setToolbar(rlAddImage,103);
                    break;
                }
                case R.id.rlTopMore:{
                    getNoteMore();
                    break;
                }
            }
        }
    }

    private void getNoteMore() {
        // imageNumber is -1 until recounted, and showMoreMenu refuses a negative count.
        imageNumber=-1;
        List<Map<Integer, String>> mapList=null;
        if(!TextUtils.isEmpty(timelyNoteMark)){
            MarkDataBean bean=new Gson().fromJson(timelyNoteMark,MarkDataBean.class);
            if(bean!=null&&!TextUtils.isEmpty(bean.getMarkdown())){
                mapList= MarkUtils.getImgs(bean.getMarkdown(),false);
            }
        }
        imageNumber=mapList!=null?mapList.size():0;
        // getMarkTitle makes the editor call OnTitleData, which refreshes the title, description
        // and cover before the menu shows them.
        if(isChangeTitle)getMarkTitle(150);
        blur();
        // The menu opens 120 ms after the editor loses focus.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showMoreMenu();
            }
        }, 120);
    }

    private void setToolbar(View view,int type) {
        // The open state is read from the tag before initBottomToolbarTag clears every tag.
        // Tapping the button of an open panel therefore closes it and brings the keyboard back.
        boolean isShow=view.getTag()!=null?(boolean)view.getTag():false;
        //初始化工具栏状态
        initBottomToolbarTag();
        //设置控件暂时不可用，防止误点击
        setEnabled(view);
        //判断是否显示
        if(isShow){
            //软键盘处理
            toggleInput();
            //页面获取焦点
            webMark.requestFocus();
            //聚焦处理
            goFocus();
        }else{
            //设置工具栏状态
            setBottomToolbarStatus(view,true);
            //设置当前可见
            view.setTag(true);
            //锁定高度，不允许浏览人员滚动页面
            lockWebContainerHeight();
            //显示对应工具栏
            if(type==101){
                viewTypeface.setVisibility(View.VISIBLE);
            }else if(type==102){
                viewParagraph.setVisibility(View.VISIBLE);
            }else if(type==103){
                viewAddImage.setVisibility(View.VISIBLE);
            }
        }
    }

    //设置控件短时间内不可重复点击
    private void setEnabled(View view) {
        if (view != null) {
            view.setEnabled(false);
            // MSG_CLICK_NONE carries the view to re-enable after 350 ms, which prevents double
            // taps. The message field is overwritten on each call, but every delayed message still
            // holds its own view.
            msg = new Message();
            msg.what = MSG_CLICK_NONE;
            msg.obj=view;
            handler.sendMessageDelayed((msg), 350);
        }
    }

    @Override
    public void setContentView() {
        setContentView(R.layout.activity_note_editor);
    }


    @Override
    public void initViews() {
        // The popups are created once here and reused each time they are shown.
        llWebContainer=(LinearLayout) findViewById(R.id.llWebContainer);
        webMark=(MarkWebView) findViewById(R.id.webMark);
        rlTopBack=(RelativeLayout)findViewById(R.id.rlTopBack);
        rlTopMore=(RelativeLayout)findViewById(R.id.rlTopMore);
        rlTopRedo=(RelativeLayout)findViewById(R.id.rlTopRedo);
        rlTopUndo=(RelativeLayout)findViewById(R.id.rlTopUndo);
        rlSoftKeyboard=(RelativeLayout)findViewById(R.id.rlSoftKeyboard);
        rlTypeface=(RelativeLayout)findViewById(R.id.rlTypeface);
        rlParagraph=(RelativeLayout)findViewById(R.id.rlParagraph);
        rlAddImage=(RelativeLayout)findViewById(R.id.rlAddImage);
        tvSaveNote=(TextView)findViewById(R.id.tvSaveNote);
        rlBottomToolbar=(RelativeLayout)findViewById(R.id.rlBottomToolbar);
        viewTypeface=(TypefaceToolbarView)findViewById(R.id.viewTypeface);
        viewParagraph=(ParagraphToolbarView)findViewById(R.id.viewParagraph);
        viewAddImage=(AddImageToolbarView)findViewById(R.id.viewAddImage);
        permissionView=new PermissionView(this);
        noteMoreView=new NoteMoreView(this);
        shareDocView=new ShareDocView(this);
        shareLinkView=new ShareLinkView(this);
    }


    @Override
    public void initDatas() {
        // Paths must exist before initNotes reads the .jmark files. The editor script loads while
        // the note data is gathered, and goCreateEdit waits for both.
        super.initDatas();
        noteId=getIntent().getLongExtra("noteId",0);
        //计算锁定时的webview高度
        webLockHeight= ((int) (Resources.getSystem().getDisplayMetrics().heightPixels-DisplayUtils.dp2px(this,108))-DensityUtil.getStatusBarHeight());
        initPaths();
        initNotes();
        loadScript(jsNoteMarkPath);
        initPictureSelector();
    }

    private void initNotes() {
        // Reads three local copies: the DiskLruCache entry (plain JSON written on every editor
        // change), the temp .jmark and the main .jmark named by mkey (both Base64 JSON). Missing
        // or unparsable copies are skipped.
        TodoNote todoNote=getTodoNote();
        if(todoNote==null||TextUtils.isEmpty(todoNote.getKey())){
            showToast("数据已损坏！");
            finish();
            return;
        }
        //从本地缓存读取文档
        String diskNote = DiskLruCacheUtils.read(this, todoNote.getKey().toLowerCase());
        //读取缓存更新
        String markFile = markTempPath + todoNote.getKey() + ".jmark";
        String markTempJson = "";
        if (FileUtils.isFileExist(markFile)) {
            StringBuilder sb = FileUtils.readFile(markFile, "UTF-8");
            markTempJson = sb.toString();
            if (!TextUtils.isEmpty(markTempJson)) markTempJson = new String(Base64.decode(markTempJson, Base64.NO_WRAP));
        }
        //只读取主文件，用于对比
        String markFileJson = "";
        if (!TextUtils.isEmpty(todoNote.getMkey())) {
            String markFileMain = markPath + todoNote.getMkey() + ".jmark";
            if (FileUtils.isFileExist(markFileMain)) {
                StringBuilder sb = FileUtils.readFile(markFileMain, "UTF-8");
                markFileJson = sb.toString();
                if (!TextUtils.isEmpty(markFileJson))
                    markFileJson = new String(Base64.decode(markFileJson, Base64.NO_WRAP));
            }
        }
        //解析文档
        MarkDataBean cacheNote = null; //缓存文件
        MarkDataBean tempNote = null;  //临时文件
        MarkDataBean markFileNote = null;  //主文件
        cacheNote = getMarkData(diskNote);
        tempNote = getMarkData(markTempJson);
        markFileNote = getMarkData(markFileJson);
        // newMarkDataBean becomes whichever copy has the latest timestamp. Example: cache at
        // t=500, temp at t=400 and main at t=450 leaves the cache copy.
        if (cacheNote != null) newMarkDataBean = cacheNote;
        if (tempNote != null){
            versionMark = tempNote.getVersion();
            // maxMarkDataBean becomes whichever of the two files has the greater log position; the
            // cache copy carries no position to compare. versionMark takes the higher file
            // version.
            maxMarkDataBean=tempNote;
            if(newMarkDataBean!=null){
                if(newMarkDataBean.getTimeStamp()<tempNote.getTimeStamp())newMarkDataBean=tempNote;
            }else{
                newMarkDataBean=tempNote;
            }
        }
        if (markFileNote != null) {
            versionMark = versionMark < markFileNote.getVersion() ? markFileNote.getVersion() : versionMark;
            if(newMarkDataBean!=null){
                if(newMarkDataBean.getTimeStamp()<markFileNote.getTimeStamp())newMarkDataBean=markFileNote;
            }else{
                newMarkDataBean=markFileNote;
            }
            if(maxMarkDataBean!=null){
                if(maxMarkDataBean.getPosition()<markFileNote.getPosition())maxMarkDataBean=markFileNote;
            }else{
                maxMarkDataBean=markFileNote;
            }
        }
        // Empty style maps, so initNoteMarkData and diffMarkData can read them before any content
        // has loaded.
        newLineStyles=new HashMap<>();
        saveLineStyles=new HashMap<>();
        initLineStyles=new HashMap<>();
        // A note with a server id checks the server first. A local-only note goes to the log with
        // local data, or downloads the mkey package when it has no local file.
        if(todoNote.getNoteId()>0){
            getNoteInfo();
        }else{
            if(maxMarkDataBean!=null){
                isExistNoteMarkFile();
            }else{
                if(!TextUtils.isEmpty(todoNote.getMkey())){
                    getNoteMarkData(todoNote.getMkey());
                }else{
                    isExistNoteMarkFile();
                }
            }
        }
    }

    private void initPaths() {
        // Each folder is created if missing. Image files move between these folders as they pass
        // upload, fetch and moderation, and paths are built by appending a name to one of them.
        jsNoteMarkPath = UrlUtils.getNoteMarkPath(this);
        appBasePath = FileUtils.getAppBasePath(this);
        imgDefaultPath = FileUtils.getPicBasePath(this);
        if (!FileUtils.isFolderExist(imgDefaultPath)) {
            FileUtils.makeFolders(imgDefaultPath);
        }
        imgBase64BasePath = FileUtils.getPicBase64BasePath(this);
        if (!FileUtils.isFolderExist(imgBase64BasePath)) {
            FileUtils.makeFolders(imgBase64BasePath);
        }
        imgNonPath = FileUtils.getNonPicBasePath(this);
        if (!FileUtils.isFolderExist(imgNonPath)) {
            FileUtils.makeFolders(imgNonPath);
        }
        imgFetchPath = FileUtils.getFetchPicBasePath(this);
        if (!FileUtils.isFolderExist(imgFetchPath)) {
            FileUtils.makeFolders(imgFetchPath);
        }
        imgNetworkPath = FileUtils.getNetworkPicBasePath(this);
        if (!FileUtils.isFolderExist(imgNetworkPath)) {
            FileUtils.makeFolders(imgNetworkPath);
        }
        markPath = FileUtils.getMarkBasePath(this);
        if (!FileUtils.isFolderExist(markPath)) {
            FileUtils.makeFolders(markPath);
        }
        markTempPath = FileUtils.getMarkTempBasePath(this);
        if (!FileUtils.isFolderExist(markTempPath)) {
            FileUtils.makeFolders(markTempPath);
        }
        docBasePath = FileUtils.getDocBasePath(this);
        if (!FileUtils.isFolderExist(docBasePath)) {
            FileUtils.makeFolders(docBasePath);
        }
        imgThumbBasePath = FileUtils.getThumbBasePath(this);
        if (!FileUtils.isFolderExist(imgThumbBasePath)) {
            FileUtils.makeFolders(imgThumbBasePath);
        }
    }

    private void initPictureSelector() {
        // Style, loader, compressor, sandbox copier and result listener are made once and reused
        // for every picker call.
        selectorStyle = PictureSelectorStyleConfig.getPictureSelectorStyle(this);
        imageEngine = GlideEngine.createGlideEngine();
        compressFileEngine = new ImageFileCompressEngine();
        uriToFileTransformEngine = new MeSandboxFileEngine();
        meOnResultCallbackListener = new MeOnResultCallbackListener();
    }

    @Override
    public void setDatas() {
        setLoginUser();
        // Asks for all three service tokens early and creates the tracking maps before any picker
        // result arrives. The violation placeholder's Base64 is registered under the key
        // "violationImg".
        initTesting();
        clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        addViolationImgBase64("violationImg");
    }

    @Override
    public void ResumeDatas() {
        // Registers this activity with the shared MarkJsCallbackReceiver so that the editor's
        // callbacks arrive here.
        MarkJsCallbackReceiver.create().setOnMarkJsCallbackListener(this);
    }

    @Override
    public void setListener() {
        llWebContainer.getViewTreeObserver().addOnGlobalLayoutListener(onGlobalLayoutListener);
        rlTopBack.setOnClickListener(this);
        rlTopMore.setOnClickListener(this);
        rlTopRedo.setOnClickListener(this);
        rlTopUndo.setOnClickListener(this);
        rlSoftKeyboard.setOnClickListener(this);
        rlTypeface.setOnClickListener(this);
        rlParagraph.setOnClickListener(this);
        rlAddImage.setOnClickListener(this);
        tvSaveNote.setOnClickListener(this);
        viewTypeface.setOnMarkListener(this);
        viewParagraph.setOnMarkListener(this);
        viewAddImage.setOnPictureSelectorListener(this);
        noteMoreView.setOnNoteMoreListener(this);
    }

    private void createNote() {
        // Creates the server record. The reply comes back as MSG_NOTE_UPLOAD, or through the
        // NOTECREATE tag on failure. Callers set createType first to say which action to resume.
        TodoNote noteBean = getTodoNote();
        sendParams(apiAskService.noteCreate(noteBean.getKey()), 0, "NOTECREATE");
    }

    private void createNoteFail(String msg) {
        showToast(msg);
        // MSG_NOTE_MORE_FINISH is sent 150 ms after the toast.
        handler.sendEmptyMessageDelayed(MSG_NOTE_MORE_FINISH, 150);
    }

    private String getCreateNoteMsg() {
        // Reads createType, so it has to run before the field is reset.
        String msg = "保存失败，请重试！";
        if (createType == 3) {
            msg = "分享处理失败！";
        } else if (createType == 4) {
            msg = "链接获取失败！";
        } else if (createType == 5) {
            msg = "收藏失败！";
        }
        return msg;
    }

    private void unlockWebContainerHeight() {
        // Collapses the panel area to height 0. After 100 ms it clears the panel state and
        // highlights the keyboard button, and after 250 ms the WebView gets weight 1 again so it
        // fills the space above the keyboard.
        LinearLayout.LayoutParams bottomToolbarLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
        rlBottomToolbar.setLayoutParams(bottomToolbarLayoutParams);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                initBottomToolbarTag();
                setBottomToolbarStatus(rlSoftKeyboard, true);
            }
        }, 100);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                LinearLayout.LayoutParams webLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
                webLayoutParams.weight = 1;
                webMark.setLayoutParams(webLayoutParams);
            }
        }, 250);
    }

    private void lockWebContainerHeight() {
        // The panel area takes the stored keyboard height.
        LinearLayout.LayoutParams bottomToolbarLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, SharedUtils.getSoftHeight(this));
        rlBottomToolbar.setLayoutParams(bottomToolbarLayoutParams);
        LinearLayout.LayoutParams webLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
        // With the keyboard closed (heightDiff below 250) and the WebView at least webLockHeight
        // tall, the WebView shrinks by the keyboard height so page and panel both fit. With the
        // keyboard open its current, already reduced height is kept. Example: 1976 − 900 = 1076.
        if (heightDiff < 250 && webMark.getHeight() >= webLockHeight) {
            webLayoutParams.height = webMark.getHeight() - SharedUtils.getSoftHeight(this);
        } else {
            webLayoutParams.height = webMark.getHeight();
        }

        // Weight 0 so the fixed height holds instead of being stretched.
        webLayoutParams.weight = 0;
        webMark.setLayoutParams(webLayoutParams);
        hideInput();
    }

    private void initBottomToolbarTag() {
        // Closes every panel and marks every toolbar button closed.
        rlAddImage.setTag(false);
        rlParagraph.setTag(false);
        rlTypeface.setTag(false);
        viewTypeface.setVisibility(View.GONE);
        viewParagraph.setVisibility(View.GONE);
        viewAddImage.setVisibility(View.GONE);
    }

    private void setBottomToolbarStatus(View view, boolean isKeyboard) {
        // Resets the keyboard button and each toolbar button whose tag is not true, then
        // highlights the given view only when isKeyboard is true.
        rlSoftKeyboard.setBackgroundResource(R.drawable.btn_note_menu_selector);
        if (null == rlTypeface.getTag() || !(boolean) rlTypeface.getTag()) {
            rlTypeface.setBackgroundResource(R.drawable.btn_note_menu_selector);
        }
        if (null == rlParagraph.getTag() || !(boolean) rlParagraph.getTag()) {
            rlParagraph.setBackgroundResource(R.drawable.btn_note_menu_selector);
        }
        if (null == rlAddImage.getTag() || !(boolean) rlAddImage.getTag()) {
            rlAddImage.setBackgroundResource(R.drawable.btn_note_menu_selector);
        }
        if (isKeyboard) {
            view.setBackgroundResource(R.drawable.note_menu_selected_radius_bg);
        }
    }

    @Override
    public void OnLoadjsed(JsUrlBean bean) {
        try {
            // Only the editor script's URL, compared without case, marks the script loaded. Errors
            // are swallowed.
            if (null != bean && bean.getTag().toLowerCase().equals(jsNoteMarkPath.toLowerCase())) {
                isNoteMarkJsLoad = true;
            }
        } catch (Exception e) {

        }
    }

    private void create() {
        // Wraps markdown and line styles as JSON and opens the editor with the note public key.
        Map<String, Object> maps = new HashMap<>();
        maps.put("markdown", newNoteMark);
        maps.put("lineStyles", new Gson().toJson(newLineStyles));
        create(NativeUtils.getPublicKey(SharedUtils.getNoteMarkPubKey(this)), new Gson().toJson(maps), "欢迎使用备忘录云笔记", "", isPreview ? 1 : 0);
    }

    @Override
    public void OnLoaded(boolean isLoaded) {
        // Any load callback marks the page loaded, whatever the argument.
        this.isLoaded = true;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webMark.requestFocus();
            }
        });
    }

    @Override
    public void OnMarkData(String data) {
        // The editor calls this with MarkDataBean JSON, both on edits and in answer to
        // getMarkdown. Empty data is ignored.
        if (TextUtils.isEmpty(data)) {
            return;
        }
        // Kept as the live content that the menu, picker, export and save code parse later.
        timelyNoteMark = data;
        // On a worker thread the image sources are rewritten to their stored form and written to
        // the cache. isDiskWrite records whether that cache write worked.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    TodoNote noteBean = getTodoNote();
                    if (null == noteBean) {
                        return;
                    }
                    MarkDataBean dataBean = new Gson().fromJson(timelyNoteMark, MarkDataBean.class);
                    if (null != dataBean) {
                        dataBean.setMarkdown(handleMarkdownImgs(dataBean.getMarkdown()));
                    }

                    handleNoteMark = new Gson().toJson(dataBean);
                    isDiskWrite = DiskLruCacheUtils.write(NoteEditorActivity.this, noteBean.getKey().toLowerCase(), handleNoteMark);
                    // With a save requested (type 1–4) the image bookkeeping and the diff-based
                    // save run and the type is cleared; otherwise only the change flags are
                    // updated.
                    if (saveType == 1 || saveType == 4 || saveType == 2 || saveType == 3) {
                        if (saveType == 4) {
                            // Type 4 is a back-save, and later steps close the page when it is
                            // set.
                            isBackSave = true;
                        }
                        testingMarkImgs();
                        diffMarkData(dataBean);
                        saveType = 0;
                    } else {
                        testingMark(dataBean);
                    }
                } catch (Exception e) {
                    // A failure clears the request so the next edit is not treated as a save.
                    saveType = 0;
                }
            }
        }).start();
    }

    @Override
    public void OnTitleData(String title) {
        // Runs on a worker thread. The title is trimmed, and an empty one becomes a placeholder
        // that depends on whether the markdown has images.
        new Thread(new Runnable() {
            @Override
            public void run() {
                MarkDataBean markDataBean;
                String markdown;
                List<Map<Integer, String>> images = null;
                if (!TextUtils.isEmpty(timelyNoteMark)) {
                    markDataBean = new Gson().fromJson(timelyNoteMark, MarkDataBean.class);
                    markdown = null == markDataBean ? "" : markDataBean.getMarkdown();
                    images = TextUtils.isEmpty(markdown) ? null : MarkUtils.getImgs(markdown, true);
                }
                String note = title;
                if (!TextUtils.isEmpty(title)) {
                    note = title.trim();
                }
                if (TextUtils.isEmpty(note)) {
                    if (null != images && images.size() > 0) {
                        note = "[图片]";
                    } else {
                        note = "[文本]";
                    }
                }
                TodoNote noteBean = getTodoNote();
                String oldTitle = null == noteBean ? null : noteBean.getDescription();
                // The trimmed title is stored as both title and description before any change
                // checks run.
                DaoManager.getInstance(NoteEditorActivity.this).updateTodoNoteTitle(noteId, note, note, false);
                ObsMarkListsEventMsg eventMsg = new ObsMarkListsEventMsg();
                ObsMarkListsEnum timelyMark = ObsMarkListsEnum.DEFALUT;
                if (null != noteBean) {
                    if (null != images && images.size() > 0) {
                        // Cover choice: the first image that is a local asset outside the
                        // violation folder, or lies under this note's OSS folder. It replaces the
                        // stored cover unless it already matches it by path or name; either way
                        // the search stops there.
                        String path = "/todo.list/" + noteBean.getKey() + "/";
                        int index = 0;
                        int len = images.size();
                        while (index < len) {
                            Map<Integer, String> item = images.get(index);
                            if (null != item && !TextUtils.isEmpty(item.get(2))) {
                                String imgPath = item.get(2);
                                String imgName = item.get(1);
                                if ((imgPath.toLowerCase().indexOf("/assets/note/images/") > -1 && imgPath.toLowerCase().indexOf("/assets/note/images/violation/") < 0)
                                        || imgPath.indexOf(path) > -1) {
                                    if (TextUtils.isEmpty(noteBean.getImgUrl()) || (!noteBean.getImgUrl().equals(imgPath) && (TextUtils.isEmpty(imgName) || noteBean.getImgUrl().indexOf(imgName) < 0))) {
                                        DaoManager.getInstance(NoteEditorActivity.this).updateTodoNoteImgUrl(noteId, imgPath);
                                        eventMsg.setImg(imgPath);
                                        timelyMark = ObsMarkListsEnum.IMG;
                                        break;
                                    } else {
                                        break;
                                    }
                                } else {
                                    index++;
                                }
                            } else {
                                index++;
                            }
                        }
                        // No candidate in the whole list clears a stored cover, and "404 not
                        // found" is sent as the new image.
                        if (index == len && !TextUtils.isEmpty(noteBean.getImgUrl())) {
                            DaoManager.getInstance(NoteEditorActivity.this).updateTodoNoteImgUrl(noteId, "");
                            eventMsg.setImg("404 not found");
                            timelyMark = ObsMarkListsEnum.IMG;
                        }
                    } else if (!TextUtils.isEmpty(noteBean.getImgUrl())) {
                        DaoManager.getInstance(NoteEditorActivity.this).updateTodoNoteImgUrl(noteId, "");
                        eventMsg.setImg("404 not found");
                        timelyMark = ObsMarkListsEnum.IMG;
                    }

                    // Both texts are cut to 150 characters and split into single characters.
                    // Deltas add their target length, so pure deletions add 0. Example: "abcde" to
                    // "abcdf" gives one change of 1 character, and 1 × 100 / 5 = 20 is not above
                    // 20, so the description stays.
                    if (!TextUtils.isEmpty(oldTitle)) {
                        if (oldTitle.length() > 150) {
                            oldTitle = oldTitle.substring(0, 150);
                        }
                        if (note.length() > 150) {
                            note = note.substring(0, 150);
                        }
                        // the description is only replaced when more than 20% of its characters changed
                        List<String> oldTitleWrods = Arrays.asList(oldTitle.split(""));
                        List<String> newTitleWrods = Arrays.asList(note.split(""));
                        if (null != oldTitleWrods && oldTitleWrods.size() > 0 && null != newTitleWrods && newTitleWrods.size() > 0) {
                            Patch<String> patch = DiffUtils.diff(oldTitleWrods, newTitleWrods);
                            List<AbstractDelta<String>> deltaList = patch.getDeltas();
                            if (null != deltaList && deltaList.size() > 0) {
                                int diffCount = 0;
                                for (int i = 0, len = deltaList.size(); i < len; i++) {
                                    if (deltaList.get(i).getType() == DeltaType.DELETE || deltaList.get(i).getType() == DeltaType.CHANGE || deltaList.get(i).getType() == DeltaType.INSERT) {
                                        diffCount += deltaList.get(i).getTarget().getLines().size();
                                    }
                                }
                                // Integer division. Example: "abcde" to "abcxy" gives 2 × 100 / 5
                                // = 40, so the new description is sent.
                                if (((diffCount * 100) / newTitleWrods.size()) > 20) {
                                    eventMsg.setDesc(note);
                                    timelyMark = ObsMarkListsEnum.DESC;
                                }
                            }
                        }
                    } else {
                        eventMsg.setDesc(note);
                        timelyMark = ObsMarkListsEnum.DESC;
                    }
                }
                // Only notes with a user are marked changed, and only those with a server id post
                // the OBS list event.
                if (null != noteBean && noteBean.getUserId() > 0 && timelyMark != ObsMarkListsEnum.DEFALUT) {
                    DaoManager.getInstance(NoteEditorActivity.this).updateTodoNoteChange(noteId, true, false);
                    if (noteBean.getNoteId() > 0) {
                        eventMsg.setType(timelyMark);
                        eventMsg.setNoteId(noteId);
                        eventMsg.setTimeStamp(TimeUtils.getCurrentTime());
                        EventBus.getDefault().post(eventMsg);
                    }
                    if (null != noteMoreView) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // 0 and 8 are the values of View.VISIBLE and View.GONE.
                                noteMoreView.setNoteInfo(noteBean.getTitle(), wordsNumber, imageNumber, isNoteMsg ? 0 : 8);
                            }
                        });
                    }
                }
                // Lets getNoteMore request a new title on the next change.
                isChangeTitle = false;
            }
        }).start();
    }

    @Override
    public void OnSaveData(SaveDataBean bean) {
        // Export result: value is the Base64 of the file, or "err". A missing part or "err" shows
        // the failure toast.
        if (null == bean || TextUtils.isEmpty(bean.getContentType()) || TextUtils.isEmpty(bean.getValue())) {
            exportDocFail();
            return;
        }
        String value = bean.getValue();
        if (value.equals("err")) {
            exportDocFail();
            return;
        }
        TodoNote noteBean = getTodoNote();
        if (null == noteBean) {
            exportDocFail();
            return;
        }
        String path = docBasePath + bean.getContentType() + "/";
        if (!FileUtils.isFolderExist(path)) {
            FileUtils.makeFolders(path);
        }
        String name = TextUtils.isEmpty(noteBean.getTitle()) ? "[文本]" : noteBean.getTitle();
        // Title cut to 35 characters with ` / : * ? " < > | removed and spaces trimmed. Example:
        // "a/b:c" becomes "abc".
        name = name.length() > 35 ? name.substring(0, 35) : name;
        name = name.replaceAll("[`\\/:*?\"<>|]", "").trim();
        // "pdf" gives .PDF and any other type .DOCX; getExportDocName then adds (n) if the name is
        // taken.
        String outPath = path + name + (bean.getContentType().equals("pdf") ? ".PDF" : ".DOCX");
        outPath = getExportDocName(outPath);
        String finalOutPath = outPath;
        // Decoding and writing run on a worker thread. On success the file is recorded, the
        // loading title closed, the share popup opened and the action logged.
        new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] bs = Base64.decode(value, Base64.DEFAULT);
                try {
                    FileOutputStream fos = new FileOutputStream(new File(finalOutPath));
                    fos.write(bs);
                    fos.close();
                    int l = finalOutPath.lastIndexOf(".");
                    int start = finalOutPath.lastIndexOf("/") + 1;
                    DaoManager.getInstance(NoteEditorActivity.this).addTodoDocs(noteId, finalOutPath.substring(start, l), bean.getContentType(), noteBean.getFolderId());
                    exportDocSuccess(bean.getContentType());
                    shareDialog(finalOutPath);
                    HandleUtils.addHandleRecord(NoteEditorActivity.this, bean.getContentType().equals("pdf") ? "share_pdf" : "share_doc");
                } catch (Exception e) {
                    e.printStackTrace();
                    exportDocFail();
                }
            }
        }).start();
    }

    @Override
    public void OnMarkImgsData(String data) {
        if (!TextUtils.isEmpty(data)) {
            Gson gson = new Gson();
            // The editor's list of image sources, handled by handleMarkImgs.
            List<String> images = gson.fromJson(data, new TypeToken<List<String>>() {}.getType());
            if (images != null) {
                handleMarkImgs(images);
            }
        }
    }

    @Override
    public void OnMarkStyles(List<StyleBean> styles) {
        if (styles != null) {
            // 通知除所有字体配置模块 -- 如果存在的话
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (viewTypeface != null) {
                        viewTypeface.setStyles(styles);
                    }
                    if (viewParagraph != null) {
                        viewParagraph.setStyles(styles);
                    }
                }
            });
        }
    }

    @Override
    public void OnWordsNumber(int number) {
        wordsNumber = number;
        // Warns once per screen when the count passes the configured limit, unless the never-again
        // choice was stored earlier. isDialogNum stops a second dialog being queued before the
        // first is answered.
        if (wordsNumber > SharedUtils.getWordsNum(this) && !SharedUtils.getIsWordNumDialog(this)) { // 超出字数限制提示
            // isWordsNumDialog and isDialogNum are boxed Booleans that start as false, so they can be
            // unboxed here before anything else sets them.
            if (!isWordsNumDialog && !isDialogNum) {
                isDialogNum = true;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        wordsNumDialog();
                    }
                });
            }
        }
    }


    @Override
    public void loadScript(String jsPath) {
        // loadScript, create, save, getMarkdown and getMarkTitle post to the UI thread because
        // worker threads and callbacks call them. The other wrappers call the WebView on the
        // caller's thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webMark.loadScript(jsPath);
            }
        });
    }

    @Override
    public void create(String public_key, String value, String placeholder, String id, int isPreview) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webMark.create(public_key, value, placeholder, id, isPreview);
            }
        });
    }

    @Override
    public void save(String contentType, String imgSrcs, String vfsFonts) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webMark.save(contentType, imgSrcs, vfsFonts);
            }
        });
    }

    @Override
    public void setPlaceholder(String value) {
        webMark.setPlaceholder(value);
    }

    @Override
    public void setContenteditable(int value) {
        webMark.setContenteditable(value);
    }

    @Override
    public void setBold() {
        webMark.setBold();
    }

    @Override
    public void setItalic() {
        webMark.setItalic();
    }

    @Override
    public void setIndent() {
        webMark.setIndent();
    }

    @Override
    public void setOutdent() {
        webMark.setOutdent();
    }

    @Override
    public void setJustify(String value) {
        webMark.setJustify(value);
    }

    @Override
    public void setUnderline() {
        webMark.setUnderline();
    }

    @Override
    public void setStrike() {
        webMark.setStrike();
    }

    @Override
    public void setFontColor(String color) {
        webMark.setFontColor(color);
    }

    @Override
    public void setBackgroundColor(String color) {
        webMark.setBackgroundColor(color);
    }

    @Override
    public void setFontSize(int size) {
        // Sizes outside 0–6 are ignored.
        if (size >= 0 && size <= 6) {
            webMark.setFontSize(size);
        }
    }

    @Override
    public void setLine() {
        webMark.setLine();
    }

    @Override
    public void setLink(String href, String selection) {
        webMark.setLink(href, selection);
    }

    @Override
    public void insertTag(String tag, String value) {
        webMark.insertTag(tag, value);
    }

    @Override
    public void setUnorderedList() {
        webMark.setUnorderedList();
    }

    @Override
    public void setOrderedList() {
        webMark.setOrderedList();
    }

    @Override
    public void setTaskList() {
        webMark.setTaskList();
    }

    @Override
    public void setBlockQuote() {
        webMark.setBlockQuote();
    }

    @Override
    public void insertText(String value) {
        webMark.insertText(value);
    }

    @Override
    public void insertImage(String relativePath, String fileSrc) {
        // The editor is focused again 50 ms later.
        webMark.insertImage(relativePath, fileSrc);
        goFocus();
    }

    @Override
    public void replaceImage(String relativePath, String fileSrc) {
        webMark.replaceImage(relativePath, fileSrc);
        goFocus();
    }

    @Override
    public void deleteImage(String value) {
        webMark.deleteImage(value);
    }

    @Override
    public void uploadImageProgress(String relativePath, int progress) {
        webMark.uploadImageProgress(relativePath, progress);
        // Progress 0 is the first call for a new image, and only then is focus restored.
        if (progress == 0) {
            goFocus();
        }
    }

    @Override
    public void insertTable(int rows, int cols) {
        webMark.insertTable(rows, cols);
    }

    @Override
    public void setHTML(String value, int isReset) {
        webMark.setHTML(value, isReset);
    }

    @Override
    public void setMarkdown(String value, int isReset) {
        webMark.setMarkdown(value, isReset);
    }

    @Override
    public void blur() {
        webMark.blur();
    }

    @Override
    public void focus() {
        webMark.focus();
    }

    @Override
    public void getHTML() {
        webMark.getHTML();
    }

    @Override
    public void getMarkdown() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webMark.getMarkdown();
            }
        });
    }

    @Override
    public void getJSON() {
        webMark.getJSON();
    }

    @Override
    public void getTEXT() {
        webMark.getTEXT();
    }

    @Override
    public void getMarkTitle(int wordsFixNum) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webMark.getMarkTitle(wordsFixNum);
            }
        });
    }

    @Override
    public void getWordsNumber() {
        webMark.getWordsNumber();
    }

    @Override
    public void getIMGS() {
        webMark.getIMGS();
    }

    @Override
    public void undo() {
        webMark.undo();
    }

    @Override
    public void redo() {
        webMark.redo();
    }

    @Override
    public void destroy() {
        webMark.destroy();
    }

    @Override
    public void setCode() {
        webMark.setCode();
    }

    @Override
    public void setCodeBlock() {
        webMark.setCodeBlock();
    }

    @Override
    public void onSelectorAlbum() {
        // 1 opens the album and 2 the camera, as in SELECT_ALBUM_TYPE and CAMERA_TYPE.
        showPermission(1);
    }

    @Override
    public void onCamera() {
        showPermission(2);
    }

    private void showPermission(int type) {
        // The picture limits are checked against the live markdown, so images deleted in the
        // editor free up space. When the markdown cannot be read, the previous count in selectImgs
        // is used.
        if (!TextUtils.isEmpty(timelyNoteMark)) {
            Gson gson = new Gson();
            MarkDataBean markDataBean = gson.fromJson(timelyNoteMark, MarkDataBean.class);
            if (markDataBean != null && !TextUtils.isEmpty(markDataBean.getMarkdown())) {
                selectImgs = MarkUtils.getImgs(markDataBean.getMarkdown(), false);
            }
        }
        if (selectImgs != null) {
            // Logged-in non-VIP users are capped at getComPicsNum. Example: a cap of 10 with 10
            // images shows the VIP dialog under dialogType 30002.
            if (UserConfig.userBean != null && !isUserVip() && selectImgs.size() >= SharedUtils.getComPicsNum(this)) {
                dialogType = 30002;
                showDialog("会员提醒", "非会员限制添加图片"+ SharedUtils.getComPicsNum(this) +"张以内", "取消", "升级VIP", Color.parseColor("#181818"));
                return;
            }
            // With getPicsNum images already added, neither the camera nor the gallery adds more.
            if (selectImgs.size() >= SharedUtils.getPicsNum(this)) {
                showDialog("图片提醒", "添加图片数量限制"+ SharedUtils.getPicsNum(this) +"张以内", "取消", "知道了", ContextCompat.getColor(this, R.color.themeBlack));
                return;
            }
        }
        // Remembered so that onPermission knows which picker to open once permission is granted.
        permissionType = type; // 权限类型赋值
        if ((type == 1 && (SdkVersionUtils.isTIRAMISU() ? ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED
                : ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) ||
                (type == 2 && ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)) {
            // 已授予权限，执行你的操作
            onPermission(true);
        } else {
            // 未授予权限，向用户申请权限
            String[] permissions;
            // On Android 13 and later the old storage permissions are never granted and give no
            // access to images there, so READ_MEDIA_IMAGES is asked (and checked above) instead.
            if (SdkVersionUtils.isTIRAMISU()) {
                permissions = new String[] {Manifest.permission.READ_MEDIA_IMAGES};
            } else {
                permissions = new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
            }
            if (SharedUtils.getPermission(this, type == 1 ? "file" : "camera")) { // 直接申请权限 -- 已获取过当前权限的提示
                launchPermissions(type == 1 ? permissions : new String[]{Manifest.permission.CAMERA});
            } else {
                // 显示提醒
                permissionView.setData("获取权限提醒", type == 1 ? R.mipmap.icon_permission_file : R.mipmap.icon_permission_camera, type == 1 ? "存储权限" : "相机权限", type == 1 ? "在选择相册时需要用到存储空间" : "在拍照时需要用到相机功能");
                // Agreeing stores the consent so the explanation is skipped next time, then asks
                // the system.
                permissionView.setOnPermissionListener(new PermissionView.OnPermissionListener() {
                    @Override
                    public void onAgreeYes() {
                        SharedUtils.setPermission(NoteEditorActivity.this, type == 1 ? "file" : "camera", true);
                        launchPermissions(type == 1 ? permissions : new String[]{Manifest.permission.CAMERA});
                    }

                    @Override
                    public void onAgressNo() {

                    }
                });
                new XPopup.Builder(NoteEditorActivity.this)
                        .dismissOnBackPressed(false)
                        .dismissOnTouchOutside(true) // 点击外部消失
                        .asCustom(permissionView)
                        .show();
            }
        }
    }

    @Override
    protected void onPermission(Boolean granted) {
        // Only a grant opens a picker; the base class handles the rest afterwards.
        if (granted) { // 当前权限同意
            if (permissionType == 1) {
                goPictureSelector(1);
            } else if (permissionType == 2) {
                goPictureSelector(2);
            }
        }
        super.onPermission(granted);
    }

    private void goPictureSelector(int type) {
        // Tokens are requested again before picking, so they are fresh when the upload starts.
        initTesting();
        if (type == 2) { // 相机
            PictureSelector.create(this)
                    .openCamera(SelectMimeType.ofImage()) // 单独拍照
                    .setCompressEngine(compressFileEngine) // 压缩引擎
                    .setSandboxFileEngine(uriToFileTransformEngine) // 处理沙盒文件
                    .setPermissionDeniedListener(NoteEditorActivity.this)
                    .forResult(meOnResultCallbackListener);
        } else { // 相册
            int maxNum;
            // No logged-in user or a VIP user gets the general limit; a non-VIP user gets the
            // lower one.
            if (UserConfig.userBean == null || isUserVip()) {
                maxNum = SharedUtils.getPicsNum(this);
            } else {
                maxNum = SharedUtils.getComPicsNum(NoteEditorActivity.this);
            }
            int selectNum = 0;
            if (selectImgs != null) {
                selectNum = selectImgs.size();
            }
            PictureSelectionModel model = PictureSelector.create(this)
                    .openGallery(SelectMimeType.ofImage()) // 全部.ofAll()、图片.ofImage()、视频.ofVideo()、音频.ofAudio()
                    .setSelectorUIStyle(selectorStyle)
                    .setImageEngine(imageEngine) // 外部传入图片加载引擎，必传项
                    .setCompressEngine(compressFileEngine)
                    .setSandboxFileEngine(uriToFileTransformEngine) // 处理沙盒文件
                    .setPermissionDeniedListener(NoteEditorActivity.this)
                    .isPageSyncAlbumCount(true) // 是否同步刷新相册列表上的已选数量
                    .setSelectionMode(SelectModeConfig.MULTIPLE) // 单选或是多选
                    .isDisplayTimeAxis(true) // 时光轴
                    .isPageStrategy(true) // 开启分页模式
                    .isDisplayCamera(true) // 显示拍照入口
                    .setSkipCropMimeType(PictureMimeType.ofGIF(), PictureMimeType.ofWEBP()) // 对gif和webp格式图片不进行裁剪
                    .isFastSlidingSelect(true) // 是否支持滑动多选
                    .isPreviewFullScreenMode(true) // 全屏模式预览
                    .isPreviewZoomEffect(true) // 图片列表点击缩放效果
                    .isPreviewImage(true) // 是否可预览图片
                    .isDirectReturnSingle(true);
            // 本次可选数量：剩余额度，最多5张
            int disNumber = maxNum - selectNum;
            // Example: a limit of 9 with 7 images allows 2; with 0 images, 5; with 10 images, 0.
            if (disNumber > 5) {
                disNumber = 5;
            } else if (disNumber <= 0) {
                disNumber = 0;
            }
            model.setMaxSelectNum(disNumber)   // 照片选择数量
                    .isGif(false)
                    .forResult(meOnResultCallbackListener);
        }
    }

    private void initTesting() {
        // 获取阿里云的sts临时令牌
        ObsUtils.getAliOssStsToken(NoteEditorActivity.this, "img", false);
        // 获取华为云的IAM临时令牌
        ObsUtils.getHuaweiCloudIAMToken(NoteEditorActivity.this, false);
        // 获取百度智能云的BOS授权
        ObsUtils.getBaiduBosAuth(NoteEditorActivity.this, "img", false);
        if (mapImgUploads == null) {
            mapImgUploads = new HashMap<>();
        }
        if (mapImgModerations == null) {
            mapImgModerations = new HashMap<>();
        }
        if (mapImgOssDeletes == null) {
            mapImgOssDeletes = new HashMap<>();
        }
        if (mapImgTempOssDeletes == null) {
            mapImgTempOssDeletes = new HashMap<>();
        }
        if (mapImgVios == null) {
            mapImgVios = new HashMap<>();
        }
        if (mapImgFetchs == null) {
            mapImgFetchs = new HashMap<>();
        }
        if (mapOssTasks == null) {
            mapOssTasks = new HashMap<>();
        }
        if (mapFileSizes == null) { // 图片大小值
            mapFileSizes = new HashMap<>();
        }
        // The table of image sizes is read again on each call; onNoteShare uses it to pick the
        // share image style.
        imgWhs = HandleUtils.getImgWhs(); // 图片键及尺寸值
    }

    @Override
    public void onDenied(Fragment fragment, String[] permissionArray, int requestCode, OnCallbackListener<Boolean> call) {
        // Only the first permission in the array picks the label.
        String permissionInfo = "";
        if (TextUtils.equals(permissionArray[0], PermissionConfig.CAMERA[0])) {
            permissionInfo = "相机权限";
        } else if (TextUtils.equals(permissionArray[0], Manifest.permission.RECORD_AUDIO)) {
            permissionInfo = "录音权限";
        } else {
            permissionInfo = "文件读写权限";
        }
        goAuthPermission(permissionInfo);
    }

    private void handleImgPath(String filePath) {
        // A picked file already inside the default image folder keeps its relative name. Example:
        // imgDefaultPath "/d/pic/" and "/d/pic/a.jpg" give "a.jpg". Any other file is copied in
        // under a new "NP" name.
        int start = filePath.indexOf(imgDefaultPath);
        String newFilePath = filePath;
        String rePath = "";
        if (start > -1) {
            rePath = filePath.substring(start + imgDefaultPath.length());
        } else {
            rePath = FileUtils.getCreateFileName("NP", newFilePath);
            newFilePath = imgDefaultPath + rePath;
            if (FileUtils.isFileExist(newFilePath)) {
                FileUtils.deleteFile(newFilePath);
            }
            FileUtils.copyFile(filePath, newFilePath);
        }
        if (FileUtils.isFileExist(newFilePath)) {
            String relativePath = rePath;
            String imgPath = newFilePath;
            // The editor shows 0% first, and the entry is recorded as not yet uploaded before the
            // upload starts, so goNoteSave and testingMarkImgs see it as pending.
            uploadImageProgress(relativePath, 0);
            mapImgUploads.put(relativePath, false);
            uploadImage(relativePath); // oss上传图片处理
            DaoManager.getInstance(this).addTodoImage(noteId, relativePath, 0); // 历史图片添加
            imgToBase64(imgPath, relativePath); // 生成图片Base64缓存
            mapMarkImgUrls.put(newFilePath, MarkImgHandleStatusEnum.SUCCESS); // 已处理完成
        }

    }

    private void imgToBase64(String imgPath, String basePath) {
        // Keyed by the given relative name, or by the MD5 of the path when there is none.
        if (TextUtils.isEmpty(imgPath)) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                String key = basePath;
                if (TextUtils.isEmpty(basePath)) {
                    key = MD5Utils.stringToMD5(imgPath);
                }
                // Written as JSON {"base64": ...} so readImgBase64 can load it on a later visit
                // without encoding the image again.
                String basePaths = imgBase64BasePath + key + ".BASE64";
                Map<String, String> imgBase64Map = new HashMap<>();
                String imgBase64 = ImgUtils.imageToPdfBase64(imgPath); // 图片Base64
                imgBase64Map.put("base64", imgBase64);
                addImgBase64(key, imgBase64);
                FileUtils.writeFile(basePaths, new Gson().toJson(imgBase64Map), false);
            }
        }).start();
    }

    // 添加当前违规图片的Base64默认背景
    private void addViolationImgBase64(String basePath) {
        // Reuses violationBase64 once it has been read. If the placeholder file is missing, the
        // key gets whatever violationBase64 holds.
        if (!TextUtils.isEmpty(violationBase64)) {
            addImgBase64(basePath, violationBase64);
        } else {
            String absolutePath = imgBase64BasePath + "violation_default_images.jpg.BASE64";
            if (FileUtils.isFileExist(absolutePath)) {
                violationBase64 = readImgBase64(absolutePath);
            }
            addImgBase64(basePath, violationBase64);
        }
    }

    // 当前更改了的图片Base64
    private void setImgBase64(String basePath, String imgPath) {
        if (!TextUtils.isEmpty(basePath) && !TextUtils.isEmpty(imgPath)) {
            // Keys already in memory are skipped. An existing .BASE64 file is preferred to
            // encoding the image again.
            if (mapImgBase64s == null || !mapImgBase64s.containsKey(basePath)) {
                String absolutePath = imgBase64BasePath + basePath + ".BASE64";
                // 先判断是否已存在该文件
                if (FileUtils.isFileExist(absolutePath)) {
                    addImgBase64(basePath, readImgBase64(absolutePath));
                } else {
                    if (FileUtils.isFileExist(imgPath)) {
                        imgToBase64(imgPath, basePath);
                    }
                }
            }
        }
    }

    // 读取当前图片Base64
    private String readImgBase64(String path) {
        String jsonString = FileUtils.readFile(path, "UTF-8").toString();
        // An empty file or one without a "base64" entry gives "".
        if (!TextUtils.isEmpty(jsonString)) {
            Map<String, String> imgBase64Map = new Gson().fromJson(jsonString, Map.class);
            if (imgBase64Map != null && imgBase64Map.containsKey("base64")) {
                return imgBase64Map.get("base64");
            }
        }
        return "";
    }

    // 添加图片Base64
    private void addImgBase64(String basePath, String imgBase64) {
        if (mapImgBase64s == null) {
            mapImgBase64s = new HashMap<>();
        }
        // The first value stored for a key wins; later ones are ignored, so a cached "404 not
        // found" stays until the activity ends.
        if (!mapImgBase64s.containsKey(basePath)) {
            mapImgBase64s.put(basePath, imgBase64);
        }
    }

    @Override
    protected void handleObsExpiredReply(ObsExpiredReplyEventMsg msg) {
        // Reply to an ObsExpiredEventMsg. A null reply clears all three pending flags and fails
        // any pending save.
        if (msg == null) {
            isEventExpiredOss = false; // oss过期处理该false
            isEventExpiredBos = false; // bos过期处理该false
            isEventExpiredHw = false; // hw过期处理该false
            goSaveNoteFail(); // 存储笔记失败
            return;
        }
        // ERROR and NONET fail a pending save, and NONET also shows the network dialog. The
        // provider's own work is still handled below.
        if (msg.getCode() == ObsExpiredMsgTypeEnum.ERROR) {
            goSaveNoteFail(); // 存储笔记失败
        }
        if (msg.getCode() == ObsExpiredMsgTypeEnum.NONET) { // 无网络
            notworkDialog(); // 弹窗提示
            goSaveNoteFail(); // 存储笔记失败
        }
        switch (msg.getType()) {
            case ALIOOS: {
                // Pending uploads are retried or dropped. Success also flushes queued deletions
                // and resumes a note upload that stopped for the token.
                handleMapImgUploads(msg);
                if (msg.getCode() == ObsExpiredMsgTypeEnum.SUCCESS) { // 已完成，阿里上传图片成功处理
                    goDeleteOssImage();
                    goUploadNoteData(); // 存储笔记数据
                }
                // Clearing the flag lets the next expiry for this provider send an event again.
                isEventExpiredOss = false;
                break;
            }
            case BAIDUBOS:
                handleMapImgFetchs(msg);
                isEventExpiredBos = false;
                break;
            case HEIWEIIAMTOKEN:
                handleMapImgModerations(msg);
                isEventExpiredHw = false;
                break;
        }
    }

    private void handleMapImgFetchs(ObsExpiredReplyEventMsg msg) {
        // Only entries still false are touched. On success each one is retried, and getImageLink
        // marks it false again; otherwise all of them are dropped so saves stop waiting.
        if (mapImgFetchs != null) { // 百度bos_accesstoken过期时
            List<String> removeImgs = new ArrayList<>();
            for (String path : mapImgFetchs.keySet()) {
                if (!mapImgFetchs.get(path)) {
                    if (msg.getCode() == ObsExpiredMsgTypeEnum.SUCCESS) {
                        getImageLink(path, ObsExpiredMsgTypeEnum.BAIDUBOS);
                    }
                    removeImgs.add(path);
                }
            }
            if (msg.getCode() != ObsExpiredMsgTypeEnum.SUCCESS) {
                if (removeImgs.size() > 0) { // 当前过期数据存在，进行过期数据删除
                    for (int i = 0; i < removeImgs.size(); i++) {
                        mapImgFetchs.remove(removeImgs.get(i));
                    }
                }
            }
        }
    }

    private void handleMapImgModerations(ObsExpiredReplyEventMsg msg) {
        //处理mapImgModerations
        if(mapImgModerations != null) {
            List<String> listRemoves = new ArrayList<>();
            for(String key : mapImgModerations.keySet()) {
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

    private void sendObsExpiredEvent(ObsExpiredMsgTypeEnum type, int refresh) {
        // One event per provider at a time. The flag stays set until handleObsExpiredReply clears
        // it, so repeated expiries while waiting send nothing. refresh is passed through
        // unchanged.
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
        msg.setReply(true);
        msg.setRefresh(refresh);
        EventBus.getDefault().post(msg);
    }

    private void sendMarkImgHandleEvent() {
        // Asks listeners to process all note images.
        MarkImgHandleEventMsg msg = new MarkImgHandleEventMsg();
        msg.setType(MarkImgHandleEnum.ALL);
        EventBus.getDefault().post(msg);
    }

    private void sendModerationEvent(String imgName, String operateAction, Integer num) {
        // Posts {action: num} for one image. Actions sent here: "s" after upload, "f" after fetch,
        // "m" after moderation (1 passed, 0 blocked), "d" after deletion.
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
            mapFileSizes.put(imgName, System.currentTimeMillis());
            OSSAsyncTask task = AliOssUtils.uploadImg(this, bean, key, fileName, new OSSResultHandleCallback() {
                @Override
                public void onSuccess(String filename, Object obj) {
                    if (!TextUtils.isEmpty(filename)) {
                        // filename is the full OSS key, which is also the key in
                        // mapImgModerations.
                        getImageLink(filename, ObsExpiredMsgTypeEnum.HEIWEIIAMTOKEN);

                        //移除任务
                        mapOssTasks.remove(filename);

                        //手动设置进度(30%-100%)，每1%的间隔为上传耗时的1/12
                        long time = System.currentTimeMillis() - mapFileSizes.get(filename.substring(filename.lastIndexOf("/") + 1));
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
                        // Example: 600 of 2000 bytes gives 9.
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

    private void ossErr(int code) {
        // 403 shows the network dialog, 500 asks for a new OSS token, 404 shows the file dialog,
        // and anything else shows a toast.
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
    private void setModerationFetchProgress(String fileName, int progress, long time) {
        // Each run posts the next value after the same delay and stops once the value passes 100.
        // At 100 the handler swaps in the local file.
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
        // It is a local variable, so each calling thread sends its own.
        Message msg = new Message();
        // The progress message: arg1 carries the percentage and obj carries the OSS key.
        msg.what = MSG_UPLOAD_IMG_PRO;
        msg.arg1 = value;
        msg.obj = filename;

        handler.sendMessage(msg);
    }

    private void getImageLink(String filename, ObsExpiredMsgTypeEnum type) {
        // Marks the image pending for the chosen step before the credentials are checked, so that
        // a token retry can find it.
        if(type == ObsExpiredMsgTypeEnum.HEIWEIIAMTOKEN) {
            mapImgModerations.put(filename, false);

            //判断IAM令牌
            HuaweiCloudIAMTokenBean iamTokenBean = ObsUtils.getHuaweiCloudIAMToken(this, false);
            if(iamTokenBean == null) {                                         //IAM令牌无效，先去获取令牌，但先记录图片和原因
                sendObsExpiredEvent(ObsExpiredMsgTypeEnum.HEIWEIIAMTOKEN, 0);
                return;
            }
        } else if(type == ObsExpiredMsgTypeEnum.BAIDUBOS) {
            mapImgFetchs.put(filename, false);

            //判断bos鉴权
            BaiduBosBean baiduBosBean = ObsUtils.getBaiduBosAuth(this, "img", false);
            if(baiduBosBean == null) {                                          //bos鉴权无效，先去获取令牌
                sendObsExpiredEvent(ObsExpiredMsgTypeEnum.BAIDUBOS, 0);
                return;
            }
        }

        // Signs a temporary OSS URL with the configured image style and sends it to moderation or
        // fetch. Without a token or a URL nothing is sent and the entry stays pending.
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
        // The tag "MODERATION:" + filename routes the reply back to MSG_AUDIT_IMG_RESULT, or to
        // the failure handling in onSuccess/onFailure.
        HuaweiCloudIAMTokenBean bean = ObsUtils.getHuaweiCloudIAMToken(this, true);
        if(bean != null) {
            Map<String, String> headerParams = HuaweiCloudUtils.getIAMTokenHeaders(bean);
            initObsApi(bean.getModerationBaseUrl(), ObsAskService.class, true);
            ModerationImageBean body = HuaweiCloudUtils.getModerationImageBody(this, url);
            sendParams(((ObsAskService)obsAskService).moderationImage(headerParams, bean.getProjectId(), body), 0, "MODERATION:" + filename);

            //添加操作记录
            HandleUtils.addHandleRecord(this, "review_pic");
        }
    }

    private void goDeleteOssImage() {
        // Deletes every key queued as false in one request. The success callback returns the
        // deleted keys joined by commas, and each is removed and reported with action "d". On
        // failure the keys stay queued for the next call.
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
        // Signs a BOS POST for the object <filename>.WEBP with ?fetch and a synchronous fetch from
        // the signed OSS URL. The TreeMap keeps the header names sorted for
        // getBosAuthorizationHeaders.
        BaiduBosBean bean = ObsUtils.getBaiduBosAuth(this, "img", true);
        if(bean != null) {
            Map<String, String> params = new HashMap<>();
            params.put("fetch", "");

            SortedMap<String,String> headers = new TreeMap<>();
            headers.put("x-bce-fetch-source", fetchUrl);
            headers.put("x-bce-fetch-mode", "sync");
            Map<String, String> authorHeaders = BaiduBosUtils.getBosAuthorizationHeaders(bean, filename + ".WEBP","POST", headers, params);

            String baseUrl = "https://" + bean.getEnd_point() + "/";
            initObsApi(baseUrl, ObsAskService.class, true);
            // The tag "FETCH:" + filename routes the reply to MSG_FETCH_IMG_RESULT.
            sendParams(((ObsAskService)obsAskService).baiduFetch(authorHeaders, filename + ".WEBP", params),0, "FETCH:" + filename);
        }
    }

    private void notworkOneDialog(String btnSubmitStr) {
        // Used when the note log cannot be read. Any dismissal clears isLoadMarkBack, so only a
        // confirm while it is set closes the page.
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
        // dialogType -1 means no dialog is up, so these dialogs never stack. The type is set on
        // the UI thread just before the dialog is shown.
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
        // Shown when OSS answers 404 during upload or delete.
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
        // Same single-dialog rule, with the text given by the caller.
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
        // Posts to the UI thread so worker threads and callbacks can show toasts.
        runOnUiThread(new Runnable( ) {
            public void run( ) {
                ToastUtils.showToast(NoteEditorActivity.this, content);
            }
        });
    }

    //请求成功
    public void onSuccess(Response response, int index, Object obj) {
        // With a body, the handler code is chosen from the body's class and the handler takes over
        // on its thread. Image replies carry their tag along in a map.
        super.onSuccess(response, index, obj);

        if(response.body() != null) {
            msg = new Message();
            msg.obj = response.body();

            if(response.body() instanceof HuaweiModerationImageReslutBean) {
                msg.what = MSG_AUDIT_IMG_RESULT;
                Map<String, Object> params = new HashMap<>();
                params.put("body", response.body());
                params.put("tag", obj);
                msg.obj = params;
            } else if(response.body() instanceof BaiduFetchResultBean) {
                msg.what = MSG_FETCH_IMG_RESULT;
                Map<String, Object> params = new HashMap<>();
                params.put("body", response.body());
                params.put("tag", obj);
                msg.obj = params;
            } else if(response.body() instanceof String) { //获取笔记内容
                // A String body is handled only when its tag starts with NOTEDATA:. Any other
                // String, or an unlisted class, is sent with code 0, which no case handles.
                if(obj != null && !TextUtils.isEmpty(obj.toString())) {
                    if(obj.toString().startsWith("NOTEDATA:")) {
                        msg.what = MSG_NOTE_MARK_SAVE;
                    }
                }
            } else if(response.body() instanceof NoteCreateBean) {         //创建编辑笔记
                msg.what = MSG_NOTE_UPLOAD;
            } else if(response.body() instanceof NoteDetailsBean) {        //获取笔记详情
                msg.what = MSG_NOTE_INFO;
            } else if(response.body() instanceof NoteSetPwdBean) {         //设置笔记密码
                msg.what = MSG_SET_PWD;
            } else if(response.body() instanceof NoteRenameBean) {         //重命名笔记
                msg.what = MSG_RENAME;
            } else if(response.body() instanceof NoteCollectBean) {        //收藏笔记
                msg.what = MSG_COLLECT;
            } else if(response.body() instanceof NoteCancelCollectBean) {  //取消收藏笔记
                msg.what = MSG_COLLECT_CANCEL;
            } else if(response.body() instanceof NoteRecyclingBean) {      //放入回收站
                msg.what = MSG_COLLECT_DEL;
            } else if(response.body() instanceof NoteCodeBean) {           //设置分享权限
                msg.what = MSG_NOTE_URL;
            }

            handler.sendMessage(msg);
            return;
        }

        // No body means an HTTP error; the tag decides what to do.
        if(obj == null) {
            return;
        }

        try {
            if(obj.toString().startsWith("MODERATION:")) {       //图片审核
                // Moderation 401, 403 or 407 and fetch 403 ask for new credentials and keep the
                // entry for the retry. Other codes drop the entry.
                if(response.code() == 401 || response.code() == 403 || response.code() == 407) {   //令牌过期
                    sendObsExpiredEvent(ObsExpiredMsgTypeEnum.HEIWEIIAMTOKEN, 1);
                } else {
                    String imgName = obj.toString().replace("MODERATION:", "");
                    mapImgModerations.remove(imgName);
                }
            } else if(obj.toString().startsWith("FETCH:")) {         //图片转存
                if(response.code() == 403) {                        //令牌过期
                    sendObsExpiredEvent(ObsExpiredMsgTypeEnum.BAIDUBOS, 0);
                } else {
                    String imgName = obj.toString().replace("FETCH:", "");
                    mapImgFetchs.remove(imgName);
                }
            } else if(obj.toString().startsWith("NOTEDATA:")) {           //获取笔记内容
                // A failed package download falls back to reconciling from local data.
                isExistNoteMarkFile();
            } else if(obj.toString().equals("NOTECREATE")) {             //创建编辑笔记
                createNoteFail(getCreateNoteMsg());
                createType = 0;
            } else if(obj.toString().endsWith("NOTEDETAILS")) {          //获取笔记详情
                loadNoteInfoFail();
            } else if(obj.toString().equals("NOTESETOWD")) {        //设置笔记密码
                createNoteFail("保存失败，请重试！");
                accessPwd = "";
            } else if(obj.toString().equals("NOTERENAME")) {        //重命名笔记
                createNoteFail("保存失败，请重试！");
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





    /**
     * @description 请求失败回调
     */
    @Override
    public void onFailure(Throwable error, int statusCode, Object content) {
        // Transport failures. For the image steps an unknown host also shows the network dialog,
        // and the entry is always dropped. The API tags share their failure handling with the
        // no-body branch of onSuccess.
        super.onFailure(error, statusCode, content);
        if(content == null) {
            return;
        }
        try {
            if(content.toString().startsWith("MODERATION:")) { //图片审核
                if(error instanceof UnknownHostException){
                    notworkDialog();
                }
                String url = content.toString().replace("MODERATION:","");
                mapImgModerations.remove(url);
            } else if(content.toString().startsWith("FETCH:")) { //图片下载
                if(error instanceof UnknownHostException){
                    notworkDialog();
                }
                String url = content.toString().replace("FETCH:","");
                mapImgFetchs.remove(url);
            }
            else if(content.toString().startsWith("NOTEDATA:")) { //同步到云端数据失败
                isExistNoteMarkFile();
            } else if(content.toString().equals("NOTECREATE")) { //创建笔记失败
                createNoteFail(getCreateNoteMsg());
                createType = 0;
            } else if(content.toString().endsWith("NOTEDETAILS")) { //获取笔记详情失败
                loadNoteInfoFail();
            } else if(content.toString().equals("NOTESETOWD")) { //设置密码失败
                createNoteFail("保存失败，请重试！");
                accessPwd = "";
            } else if(content.toString().equals("NOTERENAME")) { //重命名失败
                createNoteFail("保存失败，请重试！");
                noteTitle = "";
            } else if(content.toString().equals("NOTECOLLECT")) { //收藏笔记失败
                createNoteFail("收藏失败！");
            } else if(content.toString().equals("NOTECANCELCOLLECT")) { //取消收藏笔记失败
                createNoteFail("取消失败！");
            } else if(content.toString().equals("NOTEDEL")) { //删除笔记失败
                delNoteFail();
            } else if(content.toString().equals("NOTECODE")) { //获取分享链接失败
                showToast("分享失败，请重试！");
            }
        }catch (Exception e) {

        }
    }

    // 获取笔记基础信息
    private TodoNote getTodoNote() {
        // Loaded once from the database by noteId and reused after that.
        if(todoNote == null) {
            todoNote = DaoManager.getInstance(this).findTodoNote(noteId);
        }
        return todoNote;
    }

    // 修改图片上传状态
    private void updateNoteImage(String imgPath, NoteImageStatusEnum status) {
        if(TextUtils.isEmpty(imgPath)) {
            return;
        }
        // Takes the part after the last slash, so both OSS keys and plain names work.
        String imgName = imgPath.substring(imgPath.lastIndexOf("/")+1);
        if(!TextUtils.isEmpty(imgName)) {
            DaoManager.getInstance(NoteEditorActivity.this).updateTodoImage(noteId, imgName, status);
        }
    }

    /**
     * @description 保存笔记数据
     */
    private void goNoteSave(int save_type) {
        // save_type by caller: 1 save button, 2 background save, 3 before share or copy link, 4
        // back key or recycle. Without network, types 1 and 4 stop at the dialog.
        if(NetworkUtils.isNetworkState(this) == false && (save_type == 4 || save_type == 1)) { //手机无网络
            notworkDialog();
            return;
        }
        // isNoteSaveing drops a second save request while one is still running, so whatever
        // handles MSG_NOTE_ROLE_SAVE is what lets saving run again.
        if(isNoteSaveing) {
            return;
        }
        isNoteSaveing = true;
        List<Map<Integer, String>> imgs = new ArrayList<>();
        MarkDataBean markBean = null;
        if(!TextUtils.isEmpty(timelyNoteMark)) {
            markBean = new Gson().fromJson(timelyNoteMark, MarkDataBean.class);
            if(markBean != null && !TextUtils.isEmpty(markBean.getMarkdown())) {
                imgs = MarkUtils.getImgs(markBean.getMarkdown(), true);
            }
        }
        TodoNote note = getTodoNote();
        // A loading title is shown only when there are unsaved changes in a note that belongs to a
        // folder and can reach the server.
        if((save_type == 4 || save_type == 1) && isChangeMark && note.getFolderId() > 0 &&
                (note.getNoteId() > 0 || UserConfig.userBean != null && markBean != null && !TextUtils.isEmpty(markBean.getMarkdown()))) {
            showLoadingTitle("保存中...");
        }
        // Pending image steps buy time: 250 ms per pending moderation plus 200 ms per pending
        // fetch, at least 500 ms if any. Otherwise 200 ms with images and changes, else 50 ms.
        // Example: one of each gives 450, raised to 500; two moderations and one fetch give 700.
        int process_size = 0;
        if(mapImgModerations != null && mapImgModerations.size() > 0) {
            for(String moderation_key : mapImgModerations.keySet()) {
                if(mapImgModerations.get(moderation_key) == false) {
                    process_size += 250;
                }
            }
        }
        if(mapImgFetchs != null && mapImgFetchs.size() > 0) {
            for(String fetch_key : mapImgFetchs.keySet()) {
                if(mapImgFetchs.get(fetch_key) == false) {
                    process_size += 200;
                }
            }
        }
        long delayTime = process_size > 0 ?
                (process_size > 500 ? process_size : 500) :
                (imgs.size() > 0 && isChangeMark ? 200 : 50);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // saveType is set only when the delayed request runs, so OnMarkData calls arriving
                // earlier are treated as ordinary edits.
                saveType = save_type;
                if(isDestroyed() || isFinishing()) {
                    return;
                }
                getMarkdown();
            }
        }, delayTime);
        // MSG_NOTE_ROLE_SAVE is queued after 3 s no matter what happens, and diffMarkData queues it
        // again after 80 or 200 ms. Whatever handles it has to cope with receiving it more than
        // once per save.
        handler.sendEmptyMessageDelayed(MSG_NOTE_ROLE_SAVE, 3000);
    }

    // 比较文档内容变更项
    private void diffMarkData(final MarkDataBean markDataBean) {
        // Runs on OnMarkData's worker thread. A note without a server id only gets its local state
        // updated; creating it on the server resumes the save through MSG_NOTE_UPLOAD.
        if(markDataBean == null) {
            return;
        }
        TodoNote note = getTodoNote();
        if(note.getNoteId() == 0){
            // Blank content on a back-save deletes the local note and closes.
            if(TextUtils.isEmpty(markDataBean.getMarkdown().trim())){
                if(isBackSave){
                    DaoManager.getInstance(NoteEditorActivity.this).delTodoNote(noteId);
                    finish();
                }
            } else {
                DaoManager.getInstance(NoteEditorActivity.this).updateTodoNoteStatus(noteId, false);
                //如果手动点击了保存至云端
                if(saveType == 1 || saveType == 4) {
                    if (UserConfig.userBean == null) {
                        // A manual save of type 4 maps to prompt type 1, whose cancel button drops
                        // the note out of its folder and closes the page. Type 1 maps to prompt
                        // type 2, whose cancel only dismisses the dialog. This runs on OnMarkData's
                        // worker thread, so the dialog is built on the UI thread.
                        final int promptType = saveType == 4?1:2;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                userLoginPrompt(promptType);
                            }
                        });
                    } else {
                        apiSaveType = saveType;
                        createType = 1;
                        createNote();
                    }
                }
            }
            // A background save of a local-only note only refreshes the title.
            if(saveType == 2) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        getMarkTitle(150);
                    }
                });
            }
            isBackSave = false;
            // Lets saving run again 80 ms later.
            handler.sendEmptyMessageDelayed(MSG_NOTE_ROLE_SAVE, 80);
            return;
        }
        // Server notes refresh the title on every save.
        handler.post(new Runnable() {
            @Override
            public void run() {
                getMarkTitle(150);
            }
        });
        List<String> listOld = new ArrayList<>();
        List<String> listNew = new ArrayList<>();
        if(!TextUtils.isEmpty(saveNoteMark)) {
            listOld = Arrays.asList(saveNoteMark.split("/\r\n|\n|\r/"));
        }
        if(!TextUtils.isEmpty(markDataBean.getMarkdown())) {
            listNew = Arrays.asList(markDataBean.getMarkdown().split("/\r\n|\n|\r/"));
        }
        List<ChangeDeltaDataBean> listData = new ArrayList<>();
        // With both sides non-empty there is one record per diff delta: source position and size,
        // plus the new lines for change and insert. Example: [a,b,c] to [a,x,c] gives change at 1,
        // size 1, lines [x].
        if(listOld != null && listOld.size() > 0 && listNew != null && listNew.size() > 0) {
            try{
                Patch<String> patch = DiffUtils.diff(listOld, listNew);
                if(patch != null) {
                    List<AbstractDelta<String>> listDelta = patch.getDeltas();
                    if(listDelta != null && listDelta.size() > 0) {
                        for(int i=0,len=listDelta.size();i<len;i++){
                            ChangeDeltaDataBean dataBean = new ChangeDeltaDataBean();
                            dataBean.setPosition(listDelta.get(i).getSource().getPosition());
                            dataBean.setSize(listDelta.get(i).getSource().size());
                            dataBean.setType(listDelta.get(i).getType() == DeltaType.DELETE?"delete":
                                    (listDelta.get(i).getType() == DeltaType.CHANGE?"change":
                                            (listDelta.get(i).getType() == DeltaType.INSERT?"insert":"")));
                            if(listDelta.get(i).getType() == DeltaType.CHANGE || listDelta.get(i).getType() == DeltaType.INSERT) {
                                dataBean.setLines(listDelta.get(i).getTarget().getLines());
                            }
                            if(!TextUtils.isEmpty(dataBean.getType())) {
                                listData.add(dataBean);
                            }
                        }
                    }
                }
            }catch (Exception e) {

            }
        } else {
            // With one side empty there is a single record at 0: "delete" of all old lines when
            // there were some, "insert" of the new lines when only they exist, and nothing when
            // both are empty.
            ChangeDeltaDataBean dataBean = new ChangeDeltaDataBean();
            dataBean.setPosition(0);
            dataBean.setType(listOld != null && listOld.size() > 0 ? "delete" :
                    (listNew != null && listNew.size() > 0 ? "insert" : ""));
            dataBean.setSize(listOld != null && listOld.size() > 0 ? listOld.size() : 0);
            dataBean.setLines(listNew);
            if(!TextUtils.isEmpty(dataBean.getType())) {
                listData.add(dataBean);
            }
        }
        // 比较排版样式是否有变更
        Map<String, Map> newLineStyles = markDataBean.getLineStyles();
        Map<String, Map> oldLineStyles = saveLineStyles;
        Map<String, Map> changeStyles = new HashMap<>();
        for(String key : newLineStyles.keySet()) {
            if(oldLineStyles.containsKey(key)) {
                Map<String, Object> newMap = newLineStyles.get(key);
                Map<String, Object> oldMap = oldLineStyles.get(key);
                if(oldMap.size() == newMap.size()) {
                    Boolean isAdd = false;
                    for(Map.Entry<String, Object> entry : newMap.entrySet()) {
                        String val_key = entry.getKey();
                        if(!oldMap.containsKey(val_key) ||
                                !newMap.get(val_key).toString().equals(oldMap.get(val_key).toString())) {
                            isAdd = true;
                            break;
                        }
                    }
                    if(isAdd) {
                        changeStyles.put(key, newLineStyles.get(key));
                    }
                } else {
                    changeStyles.put(key, newLineStyles.get(key));
                }
            } else {
                changeStyles.put(key, newLineStyles.get(key));
            }
        }
        for(String key : oldLineStyles.keySet()) {
            if(!newLineStyles.containsKey(key)) {
                changeStyles.put(key, new HashMap<>());
            }
        }
        if(listData.size() > 0 || changeStyles.size() > 0) {
            DaoManager.getInstance(NoteEditorActivity.this).updateTodoNoteStatus(noteId, false);
            // Only types 1, 3 and 4 upload. A background save (2) only marks the note as not
            // synced.
            if(saveType == 1 || saveType == 4 || saveType == 3) {
                Map<String, Object> mapData = new HashMap<>();
                if(listData.size() > 0) {
                    mapData.put("mark", new Gson().toJson(listData));
                }
                if(changeStyles.size() > 0) {
                    mapData.put("line", new Gson().toJson(changeStyles));
                }
                // prev is the current log position and v the next version, so replay can check
                // that records follow each other.
                mapData.put("prev", position);
                mapData.put("timeStamp", markDataBean.getTimeStamp());
                mapData.put("v", versionMark+1);
                // The snapshot kept here becomes the baseline once the append succeeds, even if
                // more edits arrive meanwhile.
                uploadNoteMark = new Gson().toJson(markDataBean);
                appendNoteData = new Gson().toJson(mapData);
                if(!TextUtils.isEmpty(appendNoteData)) {
                    appendNoteData = Base64.encodeToString(appendNoteData.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            goUploadNoteData();
                        }
                    });
                }
            }
        } else {
            // Nothing changed since the last save: the note is marked synced.
            DaoManager.getInstance(NoteEditorActivity.this).updateTodoNoteStatus(noteId, true);
            isChangeMark = false;
            // On a back-save the content is also compared with what was first loaded, so listeners
            // hear of a difference that was already saved during this visit.
            if(isBackSave) {
                if(note != null) {
                    List<String> listInit = new ArrayList<>();
                    if(!TextUtils.isEmpty(initNoteMark)) {
                        listInit = Arrays.asList(initNoteMark.split("/\r\n|\n|\r/"));
                    }
                    Boolean isDiff = false;
                    if(listInit != null && listInit.size() > 0 && listNew != null && listNew.size() > 0) {
                        try{
                            Patch<String> patch = DiffUtils.diff(listInit, listNew);
                            if(patch != null) {
                                List<AbstractDelta<String>> listDelta = patch.getDeltas();
                                if(listDelta != null && listDelta.size() > 0) {
                                    isDiff = true;
                                }
                            }
                        }catch (Exception e) {}
                    } else if((listInit != null && listInit.size() > 0) || (listNew != null && listNew.size() > 0)) {
                        isDiff = true;
                    }
                    if(!isDiff) {
                        // The styles count as different when the key sets differ in size or
                        // content, or any value's toString differs.
                        if(newLineStyles.size() == initLineStyles.size()) {
                            for(String key : newLineStyles.keySet()) {
                                if(!initLineStyles.containsKey(key)) {
                                    isDiff = true;
                                    break;
                                } else {
                                    Map<String, Object> newMap = newLineStyles.get(key);
                                    Map<String, Object> initMap = initLineStyles.get(key);
                                    if(newMap.size() != initMap.size()) {
                                        isDiff = true;
                                        break;
                                    } else {
                                        for(Map.Entry<String, Object> entry : newMap.entrySet()) {
                                            String val_key = entry.getKey();
                                            if(!initMap.containsKey(val_key) ||
                                                    !newMap.get(val_key).toString().equals(initMap.get(val_key).toString())) {
                                                isDiff = true;
                                                break;
                                            }
                                        }
                                        if(isDiff) {
                                            break;
                                        }
                                    }
                                }
                            }
                        } else {
                            isDiff = true;
                        }
                    }
                    // Posted at 150 ms, just before the page closes at 155 ms, with the next
                    // version and the current position.
                    if(isDiff) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                MarkDataSaveEventMsg eventMsg = new MarkDataSaveEventMsg();
                                eventMsg.setType(MarkDataSaveEnum.CHANGEEQUAL);
                                eventMsg.setKey(note.getKey());
                                eventMsg.setBack(isBackSave);
                                eventMsg.setVersion(versionMark+1);
                                eventMsg.setPosition(position);
                                EventBus.getDefault().post(eventMsg);
                                sendNoteListMsg(NoteListTypeEnum.UPDATE);
                            }
                        }, 150);
                    }
                }
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sendMarkImgHandleEvent();
                        finish();
                        isBackSave = false;
                    }
                }, 155);
            }
            // Lets saving run again after 200 ms, and closes the loading title for manual saves.
            handler.sendEmptyMessageDelayed(MSG_NOTE_ROLE_SAVE, 200);
            //如果手动点击了保存至云端
            if(saveType == 1 || saveType == 4) {
                handler.sendEmptyMessageDelayed(MSG_NOTE_MORE_FINISH, 160);
            }
        }
    }

    // 检测文档内容是否有变更
    private void testingMark(final MarkDataBean markDataBean) {
        // Sets isChangeMark and isChangeTitle once the content differs from the saved baseline.
        // The flag then stays set until a save clears it, so later edits skip the diff.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if(isChangeMark) {
                    return;
                }
                List<String> listOld = new ArrayList<>();
                List<String> listNew = new ArrayList<>();
                if(!TextUtils.isEmpty(saveNoteMark)) {
                    listOld = Arrays.asList(saveNoteMark.split("/\r\n|\n|\r/"));
                }
                if(!TextUtils.isEmpty(markDataBean.getMarkdown())) {
                    listNew = Arrays.asList(markDataBean.getMarkdown().split("/\r\n|\n|\r/"));
                }
                if(listOld != null && listOld.size() > 0 && listNew != null && listNew.size() > 0) {
                    try{
                        Patch<String> patch = DiffUtils.diff(listOld, listNew);
                        if(patch != null) {
                            List<AbstractDelta<String>> listDelta = patch.getDeltas();
                            if(listDelta != null && listDelta.size() > 0) {
                                isChangeMark = true;
                                isChangeTitle = true;
                            }
                        }
                    }catch (Exception e) {}
                } else if((listOld != null && listOld.size() > 0) || (listNew != null && listNew.size() > 0)) {
                    isChangeMark = true;
                    isChangeTitle = true;
                }
            }
        }).start();
    }

    // 未登录时提示登录，type为1时取消即放弃保存到文件夹并关闭页面
    private void userLoginPrompt(final int type) {
        new XPopup.Builder(this)
                .asConfirm("登录提醒", "您未登录，请登录进行保存",
                        type == 1 ? "放弃" : "取消", "去登录", new OnConfirmListener() {
                    @Override
                    public void onConfirm() {
                        Jump(QuickLoginActivity.class);
                    }
                }, new OnCancelListener() {
                    @Override
                    public void onCancel() {
                        if(type == 1) {
                            // Type 1 takes the note out of its folder (folder id 0) instead of
                            // deleting it.
                            DaoManager.getInstance(NoteEditorActivity.this).updateTodoNoteFolderId(todoNote.getId(), 0L);
                            finish();
                        }
                    }
                }, false).show();
    }

    /**
     * @description 拦截markdown内容中图片
     */
    private String handleMarkdownImgs(String markdown) {
        // Rewrites image sources into the form that is stored and uploaded. handleInitMarkdownImgs
        // does the reverse on load. Each image map holds the whole tag at 0, the name at 1 and the
        // source at 2.
        TodoNote note = getTodoNote();
        List<Map<Integer, String>> imgs = null;
        if(!TextUtils.isEmpty(markdown)) {
            imgs = MarkUtils.getImgs(markdown, true);
        }
        // A copy is kept for testingMarkImgs, which removes entries as it matches them.
        markImgs = imgs != null ? new ArrayList<>(imgs) : null;
        if(imgs != null && imgs.size() > 0){
            String noteDir = "/todo.list/"+note.getKey()+"/";
            for(int i=0,len=imgs.size();i<len;i++){
                Map<Integer, String> imgMap = imgs.get(i);
                if(imgMap == null) {
                    continue;
                }
                if(!TextUtils.isEmpty(imgMap.get(2))) {
                    String imgSrc = imgMap.get(2);
                    String imgName = imgMap.get(1);
                    if(!TextUtils.isEmpty(imgName)) {
                        int startIdx = imgSrc.toLowerCase().indexOf(appBasePath.toLowerCase());
                        if (startIdx > -1) {
                            // Local files become paths relative to the app folder. Example:
                            // "/d/app/pic/a.jpg" with appBasePath "/d/app/" becomes "pic/a.jpg".
                            markdown = markdown.replace(imgSrc, imgSrc.substring(startIdx + appBasePath.length()));
                        } else if (imgSrc.indexOf("images/progress/upload_progress_") > -1) {
                            // Upload placeholders are removed from the stored text.
                            markdown = markdown.replace(imgMap.get(0), "");
                        } else if (imgSrc.toLowerCase().indexOf("images/violation/default_images.jpg") > -1) {
                            String path = imgMap.get(0).replace(imgSrc,"/assets/note/images/violation/"+imgName);
                            markdown = markdown.replace(imgMap.get(0), path);
                        } else if(imgSrc.indexOf(noteDir) > -1 && imgSrc.indexOf(imgName) > -1) {
                            // This note's OSS images are stored under /assets/note/images/ when
                            // they come from the transfer host, and under
                            // /assets/note/images/success/ otherwise.
                            if(imgSrc.toLowerCase().indexOf("img.todo.transfer") > -1) {
                                markdown = markdown.replace(imgSrc, "/assets/note/images/"+imgName);
                            } else {
                                markdown = markdown.replace(imgSrc, "/assets/note/images/success/"+imgName);
                            }
                        }
                    }
                } else if(!TextUtils.isEmpty(imgMap.get(0))) {
                    // Tags with no source are removed.
                    markdown = markdown.replace(imgMap.get(0), "");
                }
            }
        }
        return markdown;
    }

    // 上传笔记变更数据
    private void goUploadNoteData() {
        if(TextUtils.isEmpty(appendNoteData)) {
            return;
        }
        AliOssStsTokenBean ossStsTokenBean = ObsUtils.getAliOssStsToken(this, "data", false);
        if(ossStsTokenBean == null) {
            sendObsExpiredEvent(ObsExpiredMsgTypeEnum.ALIOOS, 0);
            return;
        }
        TodoNote note = getTodoNote();
        if(note != null) {
            final String objectKey = "todo.list/markprocess/"+note.getKey()+".json";
            // A note that already has a stored position reads the append offset directly.
            // Otherwise the log's existence is checked, and a missing log is started at offset 0.
            if(note.getPosition() > 0) {
                getMarkProcessFilePosition(objectKey);
            } else {
                AliOssUtils.isFileExist(NoteEditorActivity.this, ossStsTokenBean, objectKey, new OSSResultHandleCallback() {
                    @Override
                    public void onSuccess(String key, Object content) {
                        if (content != null) {
                            if(Boolean.valueOf(content.toString())) {
                                getMarkProcessFilePosition(key);
                            } else {
                                appendUploadMarkProcessFile(key, 0);
                            }
                        } else {
                            goSaveNoteFail();
                        }
                    }

                    @Override
                    public void onFailure(String key, int errorCode, String content) {
                        // 500 asks for a new token, and handleObsExpiredReply calls this again
                        // once it arrives.
                        if(errorCode == 500) { // 令牌过期，需要重新获取
                            sendObsExpiredEvent(ObsExpiredMsgTypeEnum.ALIOOS, 0);
                        } else {
                            if(errorCode == 403) {
                                notworkDialog();
                            }
                            goSaveNoteFail();
                        }
                    }
                });
            }
        }
    }

    private void getMarkProcessFilePosition(String sFilePath) {
        if (TextUtils.isEmpty(sFilePath))
            return;

        AliOssStsTokenBean aliOssStsTokenBean = ObsUtils.getAliOssStsToken(this, "data", true);
        if (aliOssStsTokenBean == null) {
            goSaveNoteFail();
            return;
        }
        String filePath = sFilePath;
        AliOssUtils.getFileInfo(this, aliOssStsTokenBean, filePath, new OSSResultHandleCallback() {
            @Override
            public void onSuccess(String objectKey, Object headObjectResult) {
                HeadObjectResult result = (HeadObjectResult) headObjectResult;
                if (result != null) {
                    // OSS appends must be written at the object's current length, which this
                    // header reports.
                    long position = Long.valueOf(result.getMetadata().getRawMetadata().get("x-oss-next-append-position").toString());
                    appendUploadMarkProcessFile(objectKey, position);
                } else {
                    goSaveNoteFail();
                }
            }

            @Override
            public void onFailure(String objectKey, int responseCode, String errorMsg) {
                if (responseCode == 500) {//阿里云token失效
                    sendObsExpiredEvent(ObsExpiredMsgTypeEnum.ALIOOS, 0);

                    return;
                } else if (responseCode == 403) {//无访问权限
                    notworkDialog();
                }
                goSaveNoteFail();
            }
        });
    }

    //追加上传笔记标记数据
    private void appendUploadMarkProcessFile(String filePath, long position) {
        AliOssStsTokenBean aliOssStsTokenBean = ObsUtils.getAliOssStsToken(this, "data", true);
        if (aliOssStsTokenBean == null) {
            goSaveNoteFail();
            return;
        }
        if (!TextUtils.isEmpty(appendNoteData)) {
            // Records are separated by commas: every record except one written at offset 0 starts
            // with a comma, and getMarkProgressDatas relies on this when splitting.
            AliOssUtils.appendUploadByte(this, aliOssStsTokenBean, filePath, (position > 0 ? "," : "") + appendNoteData, position, new OSSResultHandleCallback() {

                @Override
                public void onSuccess(String objectKey, Object appendObjectResult) {
                    AppendObjectResult result = (AppendObjectResult) appendObjectResult;
                    if (result != null) {
                        appendUploadMarkProcessFileSuccess(result.getNextPosition());
                    } else {
                        goSaveNoteFail();
                    }
                }

                @Override
                public void onFailure(String objectKey, int responseCode, String errorMsg) {
                    if (responseCode == 500) {//阿里云token失效
                        sendObsExpiredEvent(ObsExpiredMsgTypeEnum.ALIOOS, 0);
                        return;
                    } else if (responseCode == 403) {//无访问权限
                        notworkDialog();
                    }
                    goSaveNoteFail();
                }
            });
        }
    }

    //追加上传笔记标记数据成功
    private void appendUploadMarkProcessFileSuccess(long nnextPosition) {
        // The database gets the new position with the old one as prev, before the field moves on.
        DaoManager.getInstance(this).updateTodoNotePosition(noteId, nnextPosition, position);
        DaoManager.getInstance(this).updateTodoNoteStatus(noteId, true);
        // The saved baseline comes from uploadNoteMark, the snapshot that was queued, so edits
        // made while the upload was running remain a change against it.
        isChangeMark = false;
        MarkDataBean markDataBean = new Gson().fromJson(uploadNoteMark, MarkDataBean.class);
        if (markDataBean != null) {
            saveNoteMark = markDataBean.getMarkdown();
            saveLineStyles = markDataBean.getLineStyles();
            // writeTempMarkFile reads the old position as prev, so position is only advanced after
            // it returns.
            writeTempMarkFile(nnextPosition, markDataBean);
        }
        position = nnextPosition;
        appendNoteData = "";
        handler.sendEmptyMessageDelayed(MSG_NOTE_ROLE_SAVE, 200);
        handler.sendEmptyMessageDelayed(MSG_NOTE_MORE_FINISH, 100);

        // A back-save closes the page 55 ms after asking for image cleanup.
        if (isBackSave) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    sendMarkImgHandleEvent();
                    isBackSave = false;

                    finish();
                }
            }, 55);
        }
    }

    //写入临时笔记标记
    private void writeTempMarkFile(long nnextPosition, MarkDataBean markDataBean) {
        TodoNote todoNote = getTodoNote();
        // Only when the cache write in OnMarkData failed is the snapshot written to the temp
        // .jmark, with prev, position and version filled in, so initNotes can recover it.
        if (!isDiskWrite) {
            markDataBean.setPrev(position);
            markDataBean.setPosition(nnextPosition);
            markDataBean.setVersion(versionMark + 1);
            if (todoNote != null) {
                String markPath = markTempPath + todoNote.getKey() + ".jmark";
                if (FileUtils.isFileExist(markPath)) {
                    FileUtils.deleteFile(markPath);
                }
                FileUtils.writeFile(markPath, Base64.encodeToString(new Gson().toJson(markDataBean).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP), false);
            }
        }
        if (todoNote != null) {
            // prev is captured now because position moves on as soon as this method returns,
            // before the event goes out 50 ms later.
            long prev = position;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    MarkDataSaveEventMsg msg = new MarkDataSaveEventMsg();
                    msg.setType(MarkDataSaveEnum.CHANGE);
                    msg.setDiskWrite(isDiskWrite);
                    msg.setKey(todoNote.getKey());
                    msg.setPrev(prev);
                    msg.setPosition(nnextPosition);
                    msg.setVersion(versionMark + 1);
                    msg.setBack(isBackSave);
                    EventBus.getDefault().post(msg);

                    if (isBackSave) {
                        sendNoteListMsg(NoteListTypeEnum.UPDATE);
                    }
                }
            }, 50);
        }
    }

    /**
     * 分析图片集合
     * 1、缓存删除的图片到集合
     * 2、获取已下载的图片，就地使用，否则保存已下载待等待删除
     * 3、获取本地使用过的图片，待下载
     * 4、获取本地未使用废弃的图片，待删除
     */
    private void testingMarkImgs() {
        // Builds five name lists from the upload, delete and fetch maps compared with markImgs.
        // They are merged with any lists stored earlier for the same note under
        // "back_save_handle_key", and the union is written back when any list is non-empty.
        TodoNote todoNote = getTodoNote();
        if (todoNote == null) {
            return;
        }
        //删除上传过的图片集合
        listDelImgUploads = new ArrayList<>();

        //删除下载过的图片集合
        listDelImgFetchs = new ArrayList<>();

        //准备转换图片集合
        listImgTransforms = new ArrayList<>();

        //新增的图片，还未下载到本地的集合
        listImgNoFetchs = new ArrayList<>();

        //使用中的图片集合
        listImgUsers = new ArrayList<>();

        // An uploaded image still in the markdown is in use, and also to transform when its
        // fetched copy exists. One no longer there is to delete. Matching is by name, or by the
        // source containing the name, ignoring case.
        if (markImgs != null && markImgs.size() > 0 && mapImgUploads != null && mapImgUploads.size() > 0) {
            Iterator iterator = mapImgUploads.keySet().iterator();
            while (iterator.hasNext()) {
                String fileName = iterator.next().toString();
                if (!TextUtils.isEmpty(fileName) && mapImgUploads.get(fileName)) {
                    int len = markImgs.size();
                    int j;
                    for (j = 0; j < len; j++) {
                        Map<Integer, String> imgs = markImgs.get(j);
                        if (imgs != null && (
                                !TextUtils.isEmpty(imgs.get(1))&&imgs.get(1).toLowerCase().equals(fileName.toLowerCase())
                        ||!TextUtils.isEmpty(imgs.get(2))&&imgs.get(2).toLowerCase().indexOf(fileName.toLowerCase()) > -1)) {
                            if (FileUtils.isFileExist(imgFetchPath + fileName)) {//已下载本地图片
                                listImgTransforms.add(fileName);
                                listImgUsers.add(fileName);
                            } else if (FileUtils.isFileExist(imgDefaultPath + fileName)) {//还未下载
                                listImgUsers.add(fileName);
                            }
                            markImgs.remove(j);
                            break;
                        }
                    }

                    if (j == len) {
                        listDelImgUploads.add(fileName);
                    }
                }
            }
        } else if (mapImgUploads != null && mapImgUploads.size() > 0) {
            Iterator iterator = mapImgUploads.keySet().iterator();
            while (iterator.hasNext()) {
                String fileName = iterator.next().toString();
                if (!TextUtils.isEmpty(fileName)) {
                    listDelImgUploads.add(fileName);
                }
            }
        }

        // Queued OSS deletions add their file name unless a name already in the list is contained
        // in the key.
        if (mapImgOssDeletes != null && mapImgOssDeletes.size() > 0) {
            if (listDelImgUploads != null && listDelImgUploads.size() > 0) {
                int len = listDelImgUploads.size();
                Iterator iterator = mapImgOssDeletes.keySet().iterator();
                while (iterator.hasNext()) {//开启删除上传到OSS数据
                    String fileName = iterator.next().toString();
                    int j;
                    for (j = 0; j < len; j++) {
                        if (!TextUtils.isEmpty(fileName) && fileName.toLowerCase().indexOf(listDelImgUploads.get(j).toLowerCase()) > -1) {
                            break;
                        }
                    }
                    if (j == len) {
                        fileName = fileName.substring(fileName.lastIndexOf("/") + 1);
                        if (TextUtils.isEmpty(fileName)) {
                            continue;
                        }
                        listDelImgUploads.add(fileName);
                    }
                }
            } else {
                Iterator iterator = mapImgOssDeletes.keySet().iterator();
                while (iterator.hasNext()) {//开启删除上传到OSS数据
                    String fileName = iterator.next().toString();
                    fileName = fileName.substring(fileName.lastIndexOf("/") + 1);
                    if (TextUtils.isEmpty(fileName)) {
                        continue;
                    }
                    listDelImgUploads.add(fileName);
                }
            }
        }

        // Blocked images waiting for their thumbnail are added by the same rule.
        if (mapImgTempOssDeletes != null && mapImgTempOssDeletes.size() > 0) {
            if (listDelImgUploads != null && listDelImgUploads.size() > 0) {
                int len = listDelImgUploads.size();
                Iterator iterator = mapImgTempOssDeletes.keySet().iterator();
                while (iterator.hasNext()) {//临时删除上传到OSS数据
                    String fileName = iterator.next().toString();
                    int j;
                    for (j = 0; j < len; j++) {
                        if (!TextUtils.isEmpty(fileName) && fileName.toLowerCase().indexOf(listDelImgUploads.get(j).toLowerCase()) > -1) {
                            break;
                        }
                    }
                    if (j == len) {
                        fileName = fileName.substring(fileName.lastIndexOf("/") + 1);
                        if (TextUtils.isEmpty(fileName)) {
                            continue;
                        }
                        listDelImgUploads.add(fileName);
                    }
                }
            } else {
                Iterator iterator = mapImgTempOssDeletes.keySet().iterator();
                while (iterator.hasNext()) {//临时删除上传到OSS数据
                    String fileName = iterator.next().toString();
                    fileName = fileName.substring(fileName.lastIndexOf("/") + 1);
                    if (TextUtils.isEmpty(fileName)) {
                        continue;
                    }
                    listDelImgUploads.add(fileName);
                }
            }
        }

        // A fetch key that contains a name to delete adds that name to the fetched-copy delete
        // list.
        if (listDelImgUploads!=null&&listDelImgUploads.size() > 0 && mapImgFetchs != null && mapImgFetchs.size() > 0) {
            Iterator iterator = mapImgFetchs.keySet().iterator();
            while (iterator.hasNext()) {
                String fileName = iterator.next().toString();
                if (!TextUtils.isEmpty(fileName)) {
                    int len = listDelImgUploads.size();
                    for (int j = 0; j < len; j++) {
                        if (fileName.toLowerCase().indexOf(listDelImgUploads.get(j).toLowerCase()) > -1) {
                            listDelImgFetchs.add(listDelImgUploads.get(j));
                        }
                    }
                }
            }
        }

        if (mapImgFetchs != null && mapImgFetchs.size() > 0 && mapImgUploads != null && mapImgUploads.size() > 0) {
            Iterator iterator = mapImgUploads.keySet().iterator();
            while (iterator.hasNext()) {
                String fileNameD = iterator.next().toString();
                if (!TextUtils.isEmpty(fileNameD)) {
                    //判断map图片是否存在记录
                    String fileName = "todo.list/" + todoNote.getKey() + "/" + fileNameD;
                    if (mapImgFetchs.containsKey(fileName) && mapImgFetchs.get(fileName)) {
                        continue;
                    }
                    listImgNoFetchs.add(fileNameD);
                }
            }
        } else if (mapImgUploads != null && mapImgUploads.size() > 0) {
            Iterator iterator = mapImgUploads.keySet().iterator();
            while (iterator.hasNext()) {
                String fileName = iterator.next().toString();
                if (!TextUtils.isEmpty(fileName)) {
                    listImgNoFetchs.add(fileName);
                }
            }
        }

        //过滤待下载集合
        //1、已下载不更新
        //2、未下载，预下载
        //3、下载到删除图片集合
        if (listImgNoFetchs != null && listImgNoFetchs.size() > 0) {
            // A not-yet-fetched name is kept only when its original is still in the default folder
            // and it is not also being deleted. The index steps back after each removal so that no
            // entry is skipped.
            int len = listImgNoFetchs.size();
            for (int j = 0; j < len; j++) {
                if (FileUtils.isFileExist(imgDefaultPath + listImgNoFetchs.get(j))) {
                    if (listDelImgUploads!=null&&listDelImgUploads.size() > 0) {
                        int jd = listDelImgUploads.size();
                        for (int x = 0; x < jd; x++) {
                            if (listDelImgUploads.get(x).toLowerCase().indexOf(listImgNoFetchs.get(j).toLowerCase()) > -1) {
                                listImgNoFetchs.remove(j);
                                j--;
                                len--;
                                break;
                            }
                        }
                    }
                } else {
                    listImgNoFetchs.remove(j);
                    j--;
                    len--;
                }
            }
        }

        Map<String, Object> map = new HashMap<String, Object>();
        map.put("key", todoNote.getKey());

        if (listDelImgFetchs.size() > 0 || listDelImgUploads.size() > 0 || listImgNoFetchs.size() > 0 || listImgTransforms.size() > 0 || listImgUsers.size() > 0) {
            // Lists from an earlier visit are merged without duplicates, but only when they belong
            // to this note's key.
            String oldJson = DiskLruCacheUtils.read(this, "back_save_handle_key");
            if (!TextUtils.isEmpty(oldJson)) {
                Map<String, Object> oldMap = new Gson().fromJson(oldJson, Map.class);
                if (oldMap != null && oldMap.containsKey("key") && oldMap.get("key").equals(todoNote.getKey())) {
                    if (oldMap.containsKey("delImgs")) {
                        List<String> oldlists = (List<String>) oldMap.get("delImgs");
                        if (oldlists != null && oldlists.size() > 0 && listDelImgUploads != null && listDelImgUploads.size() > 0) {
                            int len = oldlists.size();
                            for (int j = 0; j < len; j++) {
                                if (!isExistList(listDelImgUploads, oldlists.get(j))) {
                                    listDelImgUploads.add(oldlists.get(j));
                                }
                            }
                        } else if (oldlists != null && oldlists.size() > 0) {
                            listDelImgUploads = oldlists;
                        }
                    }
                    if (oldMap.containsKey("delFetchImgs")) {
                        List<String> oldlists = (List<String>) oldMap.get("delFetchImgs");
                        if (oldlists != null && oldlists.size() > 0 && listDelImgFetchs != null && listDelImgFetchs.size() > 0) {
                            int len = oldlists.size();
                            for (int j = 0; j < len; j++) {
                                if (!isExistList(listDelImgFetchs, oldlists.get(j))) {
                                    listDelImgFetchs.add(oldlists.get(j));
                                }
                            }
                        } else if (oldlists != null && oldlists.size() > 0) {
                            listDelImgFetchs = oldlists;
                        }
                    }
                    if (oldMap.containsKey("fecthImgs")) {
                        List<String> oldlists = (List<String>) oldMap.get("fecthImgs");
                        if (oldlists != null && oldlists.size() > 0 && listImgNoFetchs != null && listImgNoFetchs.size() > 0) {
                            int len = oldlists.size();
                            for (int j = 0; j < len; j++) {
                                if (!isExistList(listImgNoFetchs, oldlists.get(j))) {
                                    listImgNoFetchs.add(oldlists.get(j));
                                }
                            }
                        } else if (oldlists != null && oldlists.size() > 0) {
                            listImgNoFetchs = oldlists;
                        }
                    }
                    if (oldMap.containsKey("transformImgs")) {
                        List<String> oldlists = (List<String>) oldMap.get("transformImgs");
                        if (oldlists != null && oldlists.size() > 0 && listImgTransforms != null && listImgTransforms.size() > 0) {
                            int len = oldlists.size();
                            for (int j = 0; j < len; j++) {
                                if (!isExistList(listImgTransforms, oldlists.get(j))) {
                                    listImgTransforms.add(oldlists.get(j));
                                }
                            }
                        } else if (oldlists != null && oldlists.size() > 0) {
                            listImgTransforms = oldlists;
                        }
                    }
                    if (oldMap.containsKey("userImgs")) {
                        List<String> oldlists = (List<String>) oldMap.get("userImgs");
                        if (oldlists != null && oldlists.size() > 0 && listImgUsers != null && listImgUsers.size() > 0) {
                            int len = oldlists.size();
                            for (int j = 0; j < len; j++) {
                                if (!isExistList(listImgUsers, oldlists.get(j))) {
                                    listImgUsers.add(oldlists.get(j));
                                }
                            }
                        } else if (oldlists != null && oldlists.size() > 0) {
                            listImgUsers = oldlists;
                        }
                    }
                }
            }

            map.put("delImgs", listDelImgUploads);
            map.put("delFetchImgs", listDelImgFetchs);
            map.put("fecthImgs", listImgNoFetchs);
            map.put("transformImgs", listImgTransforms);
            map.put("userImgs", listImgUsers);

            DiskLruCacheUtils.write(this, "back_save_handle_key", new Gson().toJson(map));
        }
    }

    private Boolean isExistList(List<String> lists, String fileName) {
        // Exact, case-sensitive match; empty names are never found.
        if (lists != null && lists.size() != 0 && !TextUtils.isEmpty(fileName)) {
            int len = lists.size();
            for (int j = 0; j < len; j++) {
                if (!TextUtils.isEmpty(lists.get(j)) && lists.get(j).equals(fileName)) {
                    return true;
                }
            }
        }
        return false;
    }

    private void goSaveNoteFail() {
        // Acts only when a record was pending, so repeated failure reports show one toast. It
        // clears the record and the back-save flag, which keeps the page open, and lets saving run
        // again.
        if (!TextUtils.isEmpty(appendNoteData)) {
            showToast("\u4fdd\u5b58\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5\uff01");
            appendNoteData = "";
            isBackSave = false;
            handler.sendEmptyMessageDelayed(MSG_NOTE_ROLE_SAVE, 200);
            handler.sendEmptyMessageDelayed(MSG_NOTE_MORE_FINISH, 100);
        }
    }

    /**
     * 1、笔记数据
     * 2、笔记标记数据
     */
    //获取笔记详情
    private void getNoteInfo() {
        // The reply arrives as MSG_NOTE_INFO, or through the NOTEDETAILS tag on failure.
        TodoNote todoNote = getTodoNote();
        if (todoNote != null) {
            sendParams(apiAskService.noteDetails(todoNote.getNoteId()), 0, "NOTEDETAILS");
        }
    }

    //笔记加载失败
    private void loadNoteInfoFail() {
        // With no local copy at all the page closes; otherwise loading goes on from local data, or
        // from the mkey package.
        if (maxMarkDataBean == null && newMarkDataBean == null) {
            showToast("\u6570\u636e\u52a0\u8f7d\u5931\u8d25\uff01");
            finish();
        } else {
            TodoNote todoNote = getTodoNote();
            if (maxMarkDataBean != null) {
                isExistNoteMarkFile();
            } else {
                if (!TextUtils.isEmpty(todoNote.getMkey())) {
                    getNoteMarkData(todoNote.getMkey());
                } else {
                    isExistNoteMarkFile();
                }
            }
        }
    }

    //判断已登服务最大的markdata数据
    private void testingNoteInfo() {
        if (noteDetailsBean == null || noteDetailsBean.getData() == null) {
            return;
        }

        if (maxMarkDataBean != null) {//当前已有最大的markdata数据
            // The server package is downloaded only when it is further along the log than local
            // data.
            if (!TextUtils.isEmpty(noteDetailsBean.getData().getMkey()) && maxMarkDataBean.getPosition() < noteDetailsBean.getData().getPosition()) { //服务数据版本更高，下载拉取数据
                getNoteMarkData(noteDetailsBean.getData().getMkey());
            } else {//当前本地数据版本较高，保存远程服务
                isExistNoteMarkFile();
            }
        } else {//当前本地没有数据
            if (!TextUtils.isEmpty(noteDetailsBean.getData().getMkey())) { //服务端有数据，下载拉取数据
                getNoteMarkData(noteDetailsBean.getData().getMkey());
            } else {//服务端没有数据
                isExistNoteMarkFile();
            }
        }
    }
    private void isExistNoteMarkFile() {
        // Starts reconciling with the OSS log from maxMarkDataBean's position. It returns quietly
        // when the note or the OSS token is missing.
        TodoNote note = getTodoNote();
        if (note == null) return;
        AliOssStsTokenBean markBean = ObsUtils.getAliOssStsToken(NoteEditorActivity.this, "data", true);
        if (markBean == null) return;
        position = maxMarkDataBean != null ? maxMarkDataBean.getPosition() : 0;
        // With a known position the log's length is read directly. Otherwise its existence is
        // checked, and without a log the local data is shown as it is.
        if (position > 0 || note.getPosition() > 0) {
            getNoteMarkFileInfo();
        } else {
            AliOssUtils.isFileExist(NoteEditorActivity.this, markBean, "todo.list/markprocess/" + note.getKey() + ".json", new OSSResultHandleCallback() {

                @Override
                public void onSuccess(String reqode, Object object) {
                    if (object != null) {
                        if (Boolean.valueOf(object.toString())) {
                            getNoteMarkFileInfo();
                        } else {
                            initNoteMarkData();
                        }
                    } else {
                        initNoteMarkData();
                    }
                }

                @Override
                public void onFailure(String reqode, int statusCode, String msg) {
                    if (statusCode == 403) {
                        isLoadMarkBack = true;
                        notworkOneDialog("返回");
                    } else {
                        // 500 asks for a new token, and then loadFail closes the page.
                        if (statusCode == 500) {
                            sendObsExpiredEvent(ObsExpiredMsgTypeEnum.ALIOOS, 0);
                        }
                        loadFail();
                    }
                }
            });
        }
    }

    private void getNoteMarkFileInfo() {
        TodoNote note = getTodoNote();
        if (note == null) return;
        AliOssStsTokenBean markBean = ObsUtils.getAliOssStsToken(NoteEditorActivity.this, "data", true);
        if (markBean == null) return;
        AliOssUtils.getFileInfo(NoteEditorActivity.this, markBean, "todo.list/markprocess/" + note.getKey() + ".json", new OSSResultHandleCallback() {
            @Override
            public void onSuccess(String reqode, Object object) {
                HeadObjectResult objectInfo = (HeadObjectResult) object;
                if (objectInfo != null) {
                    nextPosition = Long.valueOf(objectInfo.getMetadata().getRawMetadata().get("x-oss-next-append-position").toString());
                    //获取的文件可读长度大于本地长度
                    if (nextPosition > position) {
                        getNoteMarkProgressData();
                    } else {
                        setMaxMarkData(true);
                    }
                } else {
                    setMaxMarkData(false);
                }
            }

            @Override
            public void onFailure(String reqode, int statusCode, String msg) {
                if (statusCode == 403) {
                    isLoadMarkBack = true;
                    notworkOneDialog("返回");
                } else {
                    if (statusCode == 500) {
                        sendObsExpiredEvent(ObsExpiredMsgTypeEnum.ALIOOS, 0);
                    }
                    loadFail();
                }
            }
        });
    }

    /**
     * 获取日志数据包
     *
     * @param noteId
     */
    private void getNoteMarkData(String noteId) {
        String baseUrl = SharedUtils.getMarkBaseUrl(this, "backups");
        initObsApi(baseUrl, ObsAskService.class, false);
        String url = "todo.list/markdata/" + noteId + ".jmark";
        sendParams(((ObsAskService) obsAskService).getFile(url), 0, "NOTEDATA:" + noteId);
    }

    private void getNoteMarkProgressData() {
        TodoNote note = getTodoNote();
        if (note == null) return;
        AliOssStsTokenBean markBean = ObsUtils.getAliOssStsToken(NoteEditorActivity.this, "data", true);
        if (markBean == null) return;
        // The range is inclusive. Example: position 120 and nextPosition 300 fetch bytes 120–299,
        // which is 180 bytes.
        AliOssUtils.downRangeFile(NoteEditorActivity.this, markBean, "todo.list/markprocess/" + note.getKey() + ".json", position, nextPosition - 1, new OSSResultHandleCallback() {

            @Override
            public void onSuccess(String reqode, Object object) {
                try {
                    GetObjectResult getObjectResult = (GetObjectResult) object;
                    InputStream inputStream = getObjectResult.getObjectContent();
                    byte[] bytes = new byte[2 * 1024];
                    int readLength = -1;
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    while ((readLength = inputStream.read(bytes)) != -1) {
                        bos.write(bytes, 0, readLength);
                    }
                    String markProgress = new String(bos.toByteArray());
                    setObsMarkData(markProgress);
                } catch (Exception e) {
                    setMaxMarkData(false);
                }
            }

            @Override
            public void onFailure(String reqode, int statusCode, String msg) {
                if (statusCode == 500) {
                    sendObsExpiredEvent(ObsExpiredMsgTypeEnum.ALIOOS, 0);
                }
                setMaxMarkData(false);
            }
        });
    }

    /**
     * 设置当前日志进度数据
     *
     * @param markProgress
     */
    private void setObsMarkData(String markProgress) {
        //读取即不为空，日志数据已存在，则获取最新日志数据
        if (!TextUtils.isEmpty(markProgress)) {
            List< MarkProgressDataBean > markProgressList = getMarkProgressDatas(markProgress, position);//获取日志进度数据
            if (markProgressList != null && markProgressList.size() > 0) {
                //前版本应该等同于本地最新版本
                if (position == markProgressList.get(0).getPrev()) {
                    goMakeMarkProgressData(markProgressList);
                } else {
                    //进度数据不连续：本地日志比进度数据新时直接使用本地日志，否则读取全部日志进度
                    if (maxMarkDataBean != null && newMarkDataBean != null && newMarkDataBean.getTimeStamp() > markProgressList.get(markProgressList.size() - 1).getTimeStamp()) {
                        maxObsMarkDataBean = maxMarkDataBean;
                        initNoteMarkData();
                    } else {
                        getAllMarkProgressData();
                    }
                }
            } else {
                setMaxMarkData(false);
            }
        } else {
            setMaxMarkData(false);
        }
    }

    /**
     * 获取全日志文件
     */
    private void getAllMarkProgressData() {
        // Replays the whole log from offset 0 onto empty content and empty styles.
        TodoNote note = getTodoNote();
        if (note == null) return;
        AliOssStsTokenBean markBean = ObsUtils.getAliOssStsToken(NoteEditorActivity.this, "data", true);
        if (markBean == null) return;
        AliOssUtils.downFile(NoteEditorActivity.this, markBean, "todo.list/markprocess/" + note.getKey() + ".json", new OSSResultHandleCallback() {
            @Override
            public void onSuccess(String reqode, Object object) {
                try {
                    GetObjectResult getObjectResult = (GetObjectResult) object;
                    InputStream inputStream = getObjectResult.getObjectContent();
                    byte[] bytes = new byte[2 * 1024];
                    int readLength = -1;
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    while ((readLength = inputStream.read(bytes)) != -1) {
                        bos.write(bytes, 0, readLength);
                    }
                    String markProgress = new String(bos.toByteArray());
                    if (!TextUtils.isEmpty(markProgress)) {
                        List< MarkProgressDataBean > markProgressList = getMarkProgressDatas(markProgress, 0);
                        List< String > markList = new ArrayList<>();
                        Map< String, Map > lineStyleMap = new HashMap<>();
                        makeMarkProgressData(markProgressList, markList, lineStyleMap);
                    }
                } catch (Exception e) {
                    setMaxMarkData(false);
                }
            }

            @Override
            public void onFailure(String reqode, int statusCode, String msg) {
                if (statusCode == 500) {
                    sendObsExpiredEvent(ObsExpiredMsgTypeEnum.ALIOOS, 0);
                }
                setMaxMarkData(false);
            }
        });
    }

    /**
     * 以本地最新日志为基础，应用增量日志进度数据
     *
     * @param markProgressList
     */
    private void goMakeMarkProgressData(List< MarkProgressDataBean > markProgressList) {
        if (markProgressList != null && markProgressList.size() != 0) {
            String markdown = "";
            Map< String, Map > lineStyleMap = new HashMap<>();
            List< String > markList = new ArrayList<>();
            // The base is maxMarkDataBean's markdown split into lines, together with its styles.
            if (maxMarkDataBean != null) {
                if (!TextUtils.isEmpty(maxMarkDataBean.getMarkdown())) {
                    markdown = maxMarkDataBean.getMarkdown();
                }
                if (maxMarkDataBean.getLineStyles() != null) {
                    lineStyleMap = maxMarkDataBean.getLineStyles();
                }
            }
            if (!TextUtils.isEmpty(markdown)) {
                String[] marks = markdown.split("\r\n|\n|\r");
                if (marks != null) {
                    markList = Arrays.asList(marks);
                }
            }
            // Copied into an ArrayList because the list from Arrays.asList cannot grow or shrink,
            // and replay inserts and removes lines.
            markList = new ArrayList<>(markList);
            //进度数据的前版本需与本地位置连续
            if (position == markProgressList.get(0).getPrev()) {
                makeMarkProgressData(markProgressList, markList, lineStyleMap);
            }
        }
    }

    /**
     * 对日志数据进行重构
     *
     * @param markProgressList
     */
    private void makeMarkProgressData(List< MarkProgressDataBean > markProgressList, List< String > markList, Map< String, Map > lineStyleMap) {
        // Applies each record's line deltas in order, then merges its style changes, with later
        // records winning.
        if (markProgressList == null || markProgressList.size() == 0 || markList == null || lineStyleMap == null) {
            return;
        }
        try {
            int lineInsert = 0;
            for (int i = 0; i < markProgressList.size(); i++) {
                if (!TextUtils.isEmpty(markProgressList.get(i).getMark())) {
                    Gson gson = new Gson();
                    List< ChangeDeltaDataBean > changeDeltaList = gson.fromJson(markProgressList.get(i).getMark(), new TypeToken< List< ChangeDeltaDataBean > >() {
                    }.getType());
                    if (changeDeltaList != null && changeDeltaList.size() > 0) {
                        lineInsert = 0;
                        for (int s = 0; s < changeDeltaList.size(); s++) {
                            // Within one record, positions refer to the text before that record,
                            // so lineInsert shifts later deltas by the lines already added or
                            // removed. Example on [a,b,c,d]: change at 1, size 1, lines [x,y]
                            // gives [a,x,y,c,d] and lineInsert +1; then delete at 3, size 1
                            // removes index 4 and gives [a,x,y,c].
                            int position = changeDeltaList.get(s).getPosition() + lineInsert;
                            for (int m = 0; m < changeDeltaList.get(s).getSize(); m++) {
                                markList.remove(position);
                            }
                            if (changeDeltaList.get(s).getType().toLowerCase().equals("delete")) {
                                lineInsert -= changeDeltaList.get(s).getSize();
                            } else if (changeDeltaList.get(s).getType().toLowerCase().equals("change")) {
                                markList.addAll(position, changeDeltaList.get(s).getLines());
                                lineInsert -= changeDeltaList.get(s).getSize();
                                lineInsert += changeDeltaList.get(s).getLines().size();
                            } else if (changeDeltaList.get(s).getType().toLowerCase().equals("insert")) {
                                markList.addAll(position, changeDeltaList.get(s).getLines());
                                lineInsert -= changeDeltaList.get(s).getSize();
                                lineInsert += changeDeltaList.get(s).getLines().size();
                            }
                        }
                    }
                }
                if (!TextUtils.isEmpty(markProgressList.get(i).getLine())) {
                    Gson gson = new Gson();
                    Map lineStyleMapForSet = gson.fromJson(markProgressList.get(i).getLine(), Map.class);
                    if (lineStyleMapForSet != null && lineStyleMapForSet.size() > 0) {
                        Set< String > keys = lineStyleMapForSet.keySet();
                        for (String key : keys) {
                            lineStyleMap.put(key, (Map)lineStyleMapForSet.get(key));
                        }
                    }
                }
            }
            // Empty style maps mark removals (see diffMarkData) and are dropped.
            if (lineStyleMap != null && lineStyleMap.size() > 0) {
                List< String > deleteLineStyleMapKeys = new ArrayList<>();
                for (String key : lineStyleMap.keySet()) {
                    Map map = lineStyleMap.get(key);
                    if (map == null || map.size() == 0) {
                        deleteLineStyleMapKeys.add(key);
                    }
                }
                if (deleteLineStyleMapKeys.size() > 0) {
                    for (int i = 0; i < deleteLineStyleMapKeys.size(); i++) {
                        lineStyleMap.remove(deleteLineStyleMapKeys.get(i));
                    }
                }
            }
            String markdown = "";
            if (markList != null && markList.size() > 0) {
                for (int i = 0; i < markList.size(); i++) {
                    // Each line is followed by "\n". Example: [a,b] becomes "a\nb\n".
                    markdown += markList.get(i) + "\n";
                }
            }
            maxObsMarkDataBean = new MarkDataBean();
            maxObsMarkDataBean.setMarkdown(markdown);
            maxObsMarkDataBean.setLineStyles(lineStyleMap);
            maxObsMarkDataBean.setTimeStamp(markProgressList.get(markProgressList.size() - 1).getTimeStamp());
            maxObsMarkDataBean.setPrev(markProgressList.get(markProgressList.size() - 1).getPrev());
            maxObsMarkDataBean.setPosition(markProgressList.get(markProgressList.size() - 1).getPosition());
            maxObsMarkDataBean.setVersion(markProgressList.get(markProgressList.size() - 1).getV());
            // Position and version move to the last record, so the next append follows it.
            // nextPosition is cleared.
            position = markProgressList.get(markProgressList.size() - 1).getPosition();
            versionMark = markProgressList.get(markProgressList.size() - 1).getV();
            nextPosition = 0;
            initNoteMarkData();
        } catch (Exception e) {
            setMaxMarkData(false);
        }
    }

    private List< MarkProgressDataBean > getMarkProgressDatas(String datas, long position) {
        // Splits the text on commas, which NO_WRAP Base64 never contains. Each record's end offset
        // is the start plus its length plus one for its leading comma. Example: ",AAAA,BB" from 10
        // gives 15 and 18; "AAAA,BB" from 0 gives 4 and 7.
        Boolean isStart = !datas.startsWith(",");
        if (!isStart) {
            datas = datas.substring(1);
        }
        String[] progressDatas = datas.split(",");
        List< MarkProgressDataBean > markProgressList = new ArrayList<>();
        if (progressDatas != null && progressDatas.length > 0) {
            for (int i = 0, count = progressDatas.length; i < count; i++) {
                if (!TextUtils.isEmpty(progressDatas[i])) {
                    position += progressDatas[i].length() + ((!isStart || i != 0) ? 1 : 0);
                    MarkProgressDataBean markProgress = getMarkProgressData(new String(Base64.decode(progressDatas[i], Base64.NO_WRAP)));
                    if (markProgress != null) {
                        markProgress.setPosition(position);
                        markProgressList.add(markProgress);
                    }
                }
            }
            List< MarkProgressDataBean > newMarkProgressList = new ArrayList<>();
            if (markProgressList.size() > 0) {
                MarkProgressDataBean progressBean = null;
                // Walks back from the last record and keeps only the chain in which each kept
                // record's prev equals the end offset of the record before it. Records off that
                // chain are left out.
                for (int i = markProgressList.size() - 1; i >= 0; i--) {
                    if (markProgressList.get(i) != null) {
                        if (progressBean == null) {
                            progressBean = markProgressList.get(i);
                            newMarkProgressList.add(0, progressBean);
                        } else {
                            if (progressBean.getPrev() == markProgressList.get(i).getPosition()) {
                                progressBean = markProgressList.get(i);
                                newMarkProgressList.add(0, progressBean);
                            }
                        }
                    }
                }
            }
            return newMarkProgressList;
        }
        return markProgressList;
    }

    private void setMaxMarkData(Boolean isGetMarkInfo) {
        // Falls back to local data when there is some. Otherwise isGetMarkInfo true tries the
        // range download, and false closes the page.
        if (maxMarkDataBean != null) {
            maxObsMarkDataBean = maxMarkDataBean;
            initNoteMarkData();
        } else {
            if (isGetMarkInfo) {
                getNoteMarkProgressData();
            } else {
                loadFail();
            }
        }
    }

    private void initNoteMarkData() {
        // Remote-reconciled content sets both the text shown and the baseline. A newer cache copy
        // replaces only the text shown, so it counts as unsaved.
        if (maxMarkDataBean != null || newMarkDataBean != null || maxObsMarkDataBean != null) {
            if (maxObsMarkDataBean != null) {
                setMaxObsMarkData();
                if (newMarkDataBean != null && newMarkDataBean.getTimeStamp() > maxObsMarkDataBean.getTimeStamp()) {
                    newNoteMark = newMarkDataBean.getMarkdown();
                    if (newMarkDataBean.getLineStyles() != null) {
                        newLineStyles = newMarkDataBean.getLineStyles();
                    }
                }
            } else {
                if (newMarkDataBean != null) {
                    newNoteMark = newMarkDataBean.getMarkdown();
                    if (newMarkDataBean.getLineStyles() != null) {
                        newLineStyles = newMarkDataBean.getLineStyles();
                    }
                } else {
                    newNoteMark = maxMarkDataBean.getMarkdown();
                    if (maxMarkDataBean.getLineStyles() != null) {
                        newLineStyles = maxMarkDataBean.getLineStyles();
                    }
                }
                // Without remote content the local copy is shown against an empty baseline, so
                // every line counts as new on the first save.
                initNoteMark = saveNoteMark = "";
            }
        }
        handleInitMarkdownImgs();
        // The baseline goes through handleMarkdownImgs so it compares like for like with the
        // rewritten editor output in OnMarkData.
        initNoteMark = saveNoteMark = handleMarkdownImgs(saveNoteMark);
        // The editor is created once its script has loaded.
        goCreateEdit();
    }

    /**
     * 处理markdown文件中的图片
     */
    private void handleInitMarkdownImgs() {
        // Rewrites each image source in newNoteMark to something the WebView can show: a local
        // file when one exists, else a download URL, and starts a download when no Base64 cache
        // exists. Every local file found is registered in mapMarkImgUrls and its Base64 loaded for
        // export.
        TodoNote todoNote = getTodoNote();
        if (null == todoNote) return;
        if (null == mapMarkImgUrls) {
            mapMarkImgUrls = new HashMap<String, MarkImgHandleStatusEnum>();
        }
        if (!TextUtils.isEmpty(newNoteMark)) {
            List<Map<Integer, String>> imgs = MarkUtils.getImgs(newNoteMark, true);
            if (null != imgs && imgs.size() > 0) {
                Map<Integer, String> mapImgs;
                String imgName, markImgUrl
                        , newPath, downImgUrl, base64Url;
                int indexOf;
                String markDomain = "/todo.list/" + todoNote.getKey() + "/";
                int j = imgs.size();
                for (int i = 0; i < j; i++) {
                    mapImgs = imgs.get(i);
                    if (null != mapImgs) {
                        if (!TextUtils.isEmpty(mapImgs.get(2))) {
                            markImgUrl = mapImgs.get(2);
                            imgName = mapImgs.get(1);
                            if (!TextUtils.isEmpty(imgName)) {
                                indexOf = markImgUrl.indexOf("/assets/note/images/");
                                downImgUrl = "images/violation/default_images.jpg";
                                if (indexOf > -1) {
                                    newPath = imgDefaultPath + imgName;
                                    String transferBaseUrl = SharedUtils.getImgBaseUrl(this, "transfer");
                                    StringBuilder transferBuilder = new StringBuilder();
                                    if (transferBaseUrl.endsWith("/")) {
                                        transferBaseUrl = transferBaseUrl.substring(0, transferBaseUrl.length() - 1);
                                    }
                                    String transferImgUrl = transferBuilder.append(transferBaseUrl)
                                            .append(markDomain)
                                            .append(imgName)
                                            .append(".WEBP")
                                            .toString();
                                    // success/ images come from the img host into the fetched
                                    // folder; violation/ images use the placeholder and the
                                    // violation folder; others come from the transfer host into
                                    // the default folder.
                                    if (markImgUrl.indexOf("/assets/note/images/success/") > -1) {
                                        newPath = imgFetchPath + imgName;
                                        String imgBaseUrl = SharedUtils.getImgBaseUrl(this, "img");
                                        StringBuilder imgBuilder = new StringBuilder();
                                        if (imgBaseUrl.endsWith("/")) {
                                            imgBaseUrl = imgBaseUrl.substring(0, imgBaseUrl.length() - 1);
                                        }
                                        downImgUrl = imgBuilder.append(imgBaseUrl)
                                                .append(markDomain)
                                                .append(imgName)
                                                .append(".WEBP")
                                                .toString();
                                    } else if (markImgUrl.indexOf("/assets/note/images/violation/") > -1) {
                                        newPath = imgNonPath + imgName;
                                    } else {
                                        downImgUrl = transferImgUrl;
                                    }
                                    // A default-folder file that is missing can be restored from
                                    // its fetched copy.
                                    if (!FileUtils.isFileExist(newPath)
                                            && newPath.equals(imgDefaultPath + imgName)) {
                                        if (FileUtils.isFileExist(imgFetchPath + imgName)) {
                                            FileUtils.copyFile(imgFetchPath + imgName
                                                    , newPath);
                                        }
                                    }
                                    if (FileUtils.isFileExist(newPath)) {
                                        newNoteMark = newNoteMark.replace(markImgUrl, newPath);
                                        setImgBase64(imgName, newPath);
                                        mapMarkImgUrls.put(newPath
                                                , MarkImgHandleStatusEnum.SUCCESS);
                                    } else {
                                        newNoteMark = newNoteMark.replace(markImgUrl
                                                , downImgUrl);
                                        base64Url = imgBase64BasePath
                                                + imgName + ".BASE64";
                                        indexOf = markImgUrl.indexOf("/assets/note/images/violation/");
                                        // Violation images are never downloaded; the placeholder's
                                        // Base64 is used for them.
                                        if (indexOf < 0) {
                                            if (!FileUtils.isFileExist(base64Url)) {
                                                goDownMarkdownImg(downImgUrl, newPath);
                                            } else {
                                                setImgBase64(imgName, newPath);
                                                mapMarkImgUrls.put(downImgUrl
                                                        , MarkImgHandleStatusEnum.SUCCESS);
                                            }
                                        } else {
                                            addViolationImgBase64(imgName);
                                        }
                                    }
                                } else if (markImgUrl.indexOf("images/progress/upload_progress_") > -1) {
                                    this.newNoteMark = this.newNoteMark
                                            .replace(mapImgs.get(0), "");
                                } else if (markImgUrl.toLowerCase()
                                        .indexOf("images/violation/default_images.jpg") > -1) {
                                    newPath = imgNonPath + imgName;
                                    if (FileUtils.isFileExist(newPath)) {
                                        String newImgMark = mapImgs.get(0).replace(markImgUrl, newPath);
                                        this.newNoteMark = newNoteMark.replace(mapImgs.get(0)
                                                , newImgMark);
                                        setImgBase64(imgName, newPath);
                                        mapMarkImgUrls.put(newPath
                                                , MarkImgHandleStatusEnum.SUCCESS);
                                    } else {
                                        addViolationImgBase64(imgName);
                                    }
                                } else if (markImgUrl.indexOf(markDomain) > -1
                                        && markImgUrl.indexOf(imgName) > -1) {
                                    newPath = imgFetchPath + imgName;
                                    if (markImgUrl.toLowerCase()
                                            .indexOf("img.todo.transfer") > -1) {
                                        newPath = imgDefaultPath + imgName;
                                        if (!FileUtils.isFileExist(newPath)) {
                                            if (FileUtils.isFileExist(imgFetchPath + imgName)) {
                                                FileUtils.copyFile(imgFetchPath
                                                        + imgName, newPath);
                                            }
                                        }
                                    }
                                    if (FileUtils.isFileExist(newPath)) {
                                        this.newNoteMark = this.newNoteMark
                                                .replace(markImgUrl, newPath);
                                        setImgBase64(imgName, newPath);
                                        mapMarkImgUrls.put(newPath
                                                , MarkImgHandleStatusEnum.SUCCESS);
                                    } else {
                                        base64Url = imgBase64BasePath + imgName + ".BASE64";
                                        if (!FileUtils.isFileExist(base64Url)) {
                                            goDownMarkdownImg(markImgUrl
                                                    , newPath);
                                        } else {
                                            setImgBase64(imgName, newPath);
                                            mapMarkImgUrls.put(markImgUrl
                                                    , MarkImgHandleStatusEnum.SUCCESS);
                                        }
                                    }
                                } else if (markImgUrl.startsWith("http://")
                                        || markImgUrl.startsWith("https://")) {
                                    goDownNetWorkImg(markImgUrl);
                                }
                            } else if (markImgUrl.startsWith("http://")
                                    || markImgUrl.startsWith("https://")) {
                                goDownNetWorkImg(markImgUrl);
                            }
                        } else if (!TextUtils.isEmpty(mapImgs.get(0))) {
                            this.newNoteMark = this.newNoteMark
                                    .replace(mapImgs.get(0), "");
                        }
                    }
                }
            }
        }
    }

    /**
     * 处理相关图片
     *
     * @param markImgPaths markdown图片地址
     */
    private void handleMarkImgs(List<String> markImgPaths) {
        // Gets every image source in the editor. Each source not seen before is handled;
        // afterwards every source marked FAIL is tried again.
        TodoNote todoNote = getTodoNote();
        if (null != markImgPaths
                && markImgPaths.size() > 0
                && null != todoNote) {
            String markImgPath, markImgUrl, newPath, base64Path;
            int size = markImgPaths.size(), indexOf;
            String markDomain = "/todo.list/" + todoNote.getKey() + "/";
            for (int i = 0; i < size; i++) {
                markImgPath = markImgPaths.get(i);
                if (!TextUtils.isEmpty(markImgPath)
                        && !mapMarkImgUrls.containsKey(markImgPath)) {
                    // Local files under the app folder count as handled; their Base64 key is the
                    // path with the image folder removed.
                    if (markImgPath.toLowerCase().indexOf(appBasePath.toLowerCase())
                            > -1) {
                        newPath = markImgPath.replace(imgFetchPath, "");
                        newPath = newPath.replace(imgNetworkPath, "");
                        newPath = newPath.replace(imgDefaultPath, "");
                        setImgBase64(newPath, markImgPath);
                        mapMarkImgUrls.put(markImgPath
                                , MarkImgHandleStatusEnum.SUCCESS);
                        continue;
                    } else if (markImgPath
                            .toLowerCase().indexOf("images/violation/default_images.jpg")
                            > -1) {
                        continue;
                    }
                    indexOf = markImgPath.indexOf(markDomain);
                    if (indexOf > -1) {
                        newPath = markImgPath
                                .substring(indexOf + markDomain.length());
                        if (newPath.endsWith(".WEBP")) {
                            newPath = newPath.substring(0, newPath.length() - 5);
                        }
                        markImgUrl = imgFetchPath + newPath;
                        if (markImgPath.toLowerCase().indexOf("img.todo.transfer")
                                > -1) {
                            markImgUrl = imgDefaultPath + newPath;
                        }
                        // A local file or a cached Base64 counts as handled; otherwise the image
                        // is downloaded.
                        if (FileUtils.isFileExist(markImgUrl)) {
                            setImgBase64(newPath, markImgUrl);
                            mapMarkImgUrls.put(markImgPath,
                                    MarkImgHandleStatusEnum.SUCCESS);
                            continue;
                        }
                        base64Path = imgBase64BasePath + newPath + ".BASE64";
                        if (FileUtils.isFileExist(base64Path)) {
                            setImgBase64(newPath, markImgUrl);
                            mapMarkImgUrls.put(markImgPath
                                    , MarkImgHandleStatusEnum.SUCCESS);
                            continue;
                        }

                        goDownMarkdownImg(markImgPath, markImgUrl);
                        continue;
                    } else if (markImgPath.startsWith("http://")
                            || markImgPath.startsWith("https://")) {
                        goDownNetWorkImg(markImgPath);
                    }
                }
            }
            // Retries images that failed earlier, using the same rules.
            for (String key : mapMarkImgUrls.keySet()) {
                if (mapMarkImgUrls.get(key) == MarkImgHandleStatusEnum.FAIL) {
                    indexOf = key.indexOf(markDomain);
                    if (indexOf > -1) {
                        newPath = key
                                .substring(indexOf + markDomain.length());
                        if (newPath.endsWith(".WEBP")) {
                            newPath = newPath.substring(0, newPath.length() - 5);
                        }
                        markImgUrl = imgFetchPath + newPath;
                        if (key.toLowerCase().indexOf("img.todo.transfer")
                                > -1) {
                            markImgUrl = imgDefaultPath + newPath;
                        }
                        if (FileUtils.isFileExist(markImgUrl)) {
                            setImgBase64(newPath, markImgUrl);
                            mapMarkImgUrls.put(key
                                    , MarkImgHandleStatusEnum.SUCCESS);
                            continue;
                        }
                        base64Path = imgBase64BasePath + newPath + ".BASE64";
                        if (FileUtils.isFileExist(base64Path)) {
                            setImgBase64(newPath, markImgUrl);
                            mapMarkImgUrls.put(key
                                    , MarkImgHandleStatusEnum.SUCCESS);
                            continue;
                        }
                        goDownMarkdownImg(key, markImgUrl);
                    } else {
                        goDownNetWorkImg(key);
                    }
                }
            }
        }
    }

    /**
     * 下载网络图片
     *
     * @param markImgUrl markdown图片网络地址
     */
    private void goDownNetWorkImg(String markImgUrl) {
        if (TextUtils.isEmpty(markImgUrl)) return;
        // Stored under the MD5 of the URL in the network folder. It counts as present when either
        // the file or its Base64 exists, and then a pending export record for the URL is cleared
        // at once.
        String newPath = MD5Utils.stringToMD5(markImgUrl)
                , markImgUrl1 = imgNetworkPath + newPath
                , markImgUrl2 = imgBase64BasePath + newPath + ".BASE64";
        if (FileUtils.isFileExist(markImgUrl1)
                || FileUtils.isFileExist(markImgUrl2)) {
            if (null != mapMarkSaveImgRecords) {
                if (mapMarkSaveImgRecords.containsKey(markImgUrl)) {
                    if (!mapMarkSaveImgRecords.get(markImgUrl)) {
                        mapMarkSaveImgRecords.remove(markImgUrl);
                    }
                }
            }
            setImgBase64(newPath, markImgUrl1);
            mapMarkImgUrls.put(markImgUrl
                    , MarkImgHandleStatusEnum.SUCCESS);
        } else {
            goDownMarkdownImg(markImgUrl, markImgUrl1);
        }
    }

    /**
     * 下载markdown相关图片
     *
     * @param url     图片下载地址
     * @param imgPath 图片保存地址
     */
    private void goDownMarkdownImg(String url, String imgPath) {
        if (!TextUtils.isEmpty(imgPath) && !TextUtils.isEmpty(url)) {
            // Marked HANDLING so export waits for it. "identity" asks the server for an
            // uncompressed body.
            mapMarkImgUrls.put(url, MarkImgHandleStatusEnum.HANDLING);
            FileDownloader.getImpl().create(url)
                    .addHeader("Accept-Encoding", "identity")
                    .setPath(imgPath)
                    .setListener(fileDownloadListener)
                    .start();
        }
    }

    /**
     * 处理文件下载返回结果
     *
     * @param task      下载任务
     * @param imgStatus true 成功 false 失败
     */
    private void handleDownImg(BaseDownloadTask task, Boolean imgStatus) {
        if (null != task
                && !TextUtils.isEmpty(task.getPath())
                && !TextUtils.isEmpty(task.getUrl())) {
            // The Base64 and history key is the path with any of the three image folders removed.
            String imgNewPath = task.getPath().replace(imgFetchPath, "");
            imgNewPath = imgNewPath.replace(imgNetworkPath, "");
            imgNewPath = imgNewPath.replace(imgDefaultPath, "");
            int imgType = 0;
            // A task path outside the network image folder gives type 1, and type 3 when it lies
            // under imgFetchPath; paths under the network folder keep type 0.
            if (task.getPath().indexOf("/assets/note/images/network/") < 0) {
                imgType = 1;
                if (task.getPath().indexOf(imgFetchPath) > -1) {
                    imgType = 3;
                }
            }
            if (imgStatus) {
                imgToBase64(task.getPath(), imgNewPath);
            } else {
                // A failure stores "404 not found" as the Base64 in memory and on disk. Later
                // lookups then find a cache and skip the download, and testingImgBase64s leaves
                // the image out of the export.
                String markJson;
                Map map = new HashMap();
                {
                    markJson = "404 not found";
                    map.put("base64", markJson);
                }
                addImgBase64(imgNewPath, markJson);
                // 不需要再下载相关图片
                FileUtils.writeFile(imgBase64BasePath + imgNewPath + ".BASE64"
                        , new Gson().toJson(map), false);
            }
            // Handled whichever way it ended.
            mapMarkImgUrls.put(task.getUrl()
                    , MarkImgHandleStatusEnum.SUCCESS);
            DaoManager.getInstance(this)
                    .addTodoImage(noteId, imgNewPath, imgType);
        }
    }

    /**
     * 执行markdown相关数据
     */
    private void setMaxObsMarkData() {
        // Baseline and initial content are the remote content.
        newNoteMark = maxObsMarkDataBean.getMarkdown();
        if (null != maxObsMarkDataBean.getLineStyles()) {
            newLineStyles = maxObsMarkDataBean.getLineStyles();
        }
        saveNoteMark = initNoteMark = newNoteMark;
        // Copied into new outer maps so later changes to one baseline map do not add or remove
        // keys in the other; the inner style maps are shared.
        if (newLineStyles.size() > 0) {
            initLineStyles = new HashMap<String, Map>();
            saveLineStyles = new HashMap<String, Map>();
            String line;
            for (String s : newLineStyles.keySet()) {
                line = s;
                initLineStyles.put(line, newLineStyles.get(line));
                saveLineStyles.put(line, newLineStyles.get(line));
            }
        }
    }

    /**
     * 显示更多菜单窗口
     */
    private void showMoreMenu() {
        // Shown only once the counts are known, that is not negative.
        if (wordsNumber >= 0 && imageNumber >= 0) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    TodoNote todoNote = getTodoNote();
                    noteMoreView.setNoteInfo(todoNote.getTitle()
                            , wordsNumber
                            , imageNumber
                            , isNoteMsg ? View.VISIBLE : View.GONE);
                    basePopupView = new XPopup.Builder(NoteEditorActivity.this)
                            .dismissOnBackPressed(true)
                            .dismissOnTouchOutside(true)
                            .asCustom(noteMoreView)
                            .show();
                }
            });
        }
    }

    @Override
    public void onNotePwd() {
        // Opens a masked input limited to 15 characters, 70 ms after the menu closes. Six or more
        // characters are accepted, and the popup stays open on bad input because autoDismiss is
        // off.
        if (!isSettingNote()) return;
        if (null != basePopupView) {
            basePopupView.dismiss();
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                basePopupView = new XPopup.Builder(NoteEditorActivity.this)
                        .setPopupCallback(new SimpleCallback() {
                            @Override
                            public void onCreated(BasePopupView view) {
                                super.onCreated(view);
                                if (null != view) {
                                    InputConfirmPopupView inputConfirmPopupView =
                                            (InputConfirmPopupView) view;
                                    EditText editText = inputConfirmPopupView.getEditText();
                                    if (null != editText) {
                                        editText.setInputType(InputType.TYPE_CLASS_TEXT |
                                                InputType.TYPE_TEXT_VARIATION_PASSWORD);
                                        editText.setFilters(new InputFilter[]{
                                                new InputFilter.LengthFilter(15)
                                        });
                                    }
                                }
                            }
                        })
                        .hasStatusBarShadow(false)
                        .autoDismiss(false)
                        .dismissOnBackPressed(false)
                        .dismissOnTouchOutside(false)
                        .autoOpenSoftInput(true)
                        .asInputConfirm("设置浏览密码", null, "请输入密码", new OnInputConfirmListener() {
                            @Override
                            public void onConfirm(String pwd) {
                                if (TextUtils.isEmpty(pwd)) {
                                    showToast("请输入密码");
                                } else if (pwd.length() < 6) {
                                    showToast("密码长度至少6位");
                                } else {
                                    accessPwd = pwd;
                                    if (null != basePopupView) {
                                        basePopupView.dismiss();
                                    }
                                    goSettingPwd();
                                }
                            }
                        })
                        .setConfirmText("保存")
                        .show();
            }
        }, 70);
    }

    @Override
    public void onNoteShare() {
        if (!isSettingNote()) return;
        if (!isUserHandle()) {
            dialogType = 20014;
            showDialog("会员提醒"
                    , "此功能会员用户独享"
                    , "取消"
                    , "升级VIP"
                    , Color.parseColor("#181818"));
            return;
        }
        TodoNote todoNote = getTodoNote();
        // Sharing needs an access password; without one the password dialog opens instead.
        if (TextUtils.isEmpty(todoNote.getAccessPwd())) {
            showToast("请先设置访问密码");
            onNotePwd();
            return;
        }
        if (null != basePopupView) {
            basePopupView.dismiss();
        }
        // Saves with type 3, then builds the share data and asks for a share code with codeType 3.
        goNoteSave(3);
        shareData = new ShareData();
        shareData.setTitle(todoNote.getTitle());
        shareData.setDesc(todoNote.getDescription());
        if (null != this.noteDetailsBean
                && null != this.noteDetailsBean.getData()) {
            if (!TextUtils.isEmpty(this.noteDetailsBean.getData().getImgUrl())) {
                // The cover URL gets the share suffix plus ",align_50".
                shareData.setImgUrl(this.noteDetailsBean.getData().getImgUrl()
                        + SharedUtils.getShareSuffix(this)
                        + ",align_50");
                shareData.setMpImgUrl(this.noteDetailsBean.getData().getImgUrl()
                        + SharedUtils.getShareMpSuffix(this)
                        + ",align_50");
                String imgKey = this.noteDetailsBean.getData().getImgUrl();
                String imgWh = imgWhs.get(imgKey);
                if (!TextUtils.isEmpty(imgWh)) {
                    String[] imgShowMpSplit = imgWh.split(",");
                    if (null != imgShowMpSplit &&
                            imgShowMpSplit.length == 2) {
                        int imgShowWidth, imgShowHeight;
                        imgShowWidth = Integer.valueOf(imgShowMpSplit[0]);
                        imgShowHeight = Integer.valueOf(imgShowMpSplit[1]);
                        // The suffix alone is used for the link image when width < height, and for
                        // the Mp image when width × 4 / 5 < height. Example: 1000×850 keeps
                        // align_50 on the link image and drops it on the Mp image.
                        if (imgShowWidth > 0 && imgShowHeight > 0) {
                            if (imgShowWidth < imgShowHeight) {
                                shareData.setImgUrl(this.noteDetailsBean.getData().getImgUrl()
                                        + SharedUtils.getShareSuffix(this));
                            }
                            if (imgShowWidth * 4 / 5 < imgShowHeight) {
                                shareData.setMpImgUrl(this.noteDetailsBean.getData().getImgUrl()
                                        + SharedUtils.getShareMpSuffix(this));
                            }
                        }
                    }
                }
            }
        }
        codeType = 3;
        getCode();
    }

    @Override
    public void onNoteCopyLink() {
        if (!isSettingNote()) return;
        if (!isUserHandle()) {
            dialogType = 20014;
            showDialog("会员提醒"
                    , "此功能会员用户独享"
                    , "取消"
                    , "升级VIP"
                    , Color.parseColor("#181818"));
            return;
        }
        TodoNote todoNote = getTodoNote();
        if (TextUtils.isEmpty(todoNote.getAccessPwd())) {
            showToast("请先设置访问密码");
            onNotePwd();
            return;
        }
        if (null != basePopupView) {
            basePopupView.dismiss();
        }
        goNoteSave(3);
        // codeType 4 makes MSG_NOTE_URL copy the link instead of opening the share panel.
        codeType = 4;
        getCode();
    }

    private void getCode() {
        TodoNote todoNote = getTodoNote();
        if (null != todoNote) {
            // Only notes with a server id can get a code; for a local-only note nothing is sent.
            if (todoNote.getNoteId() > 0) {
                sendParams(apiAskService.getNoteCode(todoNote.getNoteId())
                        , 0
                        , "NOTECODE");
            }
        }
    }

    /**
     * 收藏或取消收藏笔记
     */
    @Override
    public void onNoteCollect(Boolean isCollect) {
        if (!isSettingNote()) return;
        if (!NetworkUtils.isNetworkState(this)) {
            notworkDialog();
        } else {
            // Collecting goes straight through; cancelling asks for confirmation first.
            if (isCollect) {
                goNoteCollect();
            } else {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        new XPopup.Builder(NoteEditorActivity.this)
                                .asConfirm("取消收藏提醒", "您确定要取消当前收藏吗？"
                                        , new OnConfirmListener() {
                                    @Override
                                    public void onConfirm() {
                                        goNoteCancelCollect();
                                    }
                                })
                                .show();
                    }
                }, 70);
            }

        }
    }


    @Override
    public void onNoteRename() {
        if (!isSettingNote()) return;
        if (basePopupView != null) {
            basePopupView.dismiss();
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The current title is filled in only for custom titles. Input is limited to 50
                // characters plus the rename filter, and the name waits in noteTitle until the
                // server confirms.
                TodoNote todoNote = getTodoNote();
                basePopupView = new XPopup.Builder(NoteEditorActivity.this)
                        .setPopupCallback(new SimpleCallback() {
                            @Override
                            public void onShow(BasePopupView popupView) {
                                super.onShow(popupView);
                                if (popupView != null) {
                                    InputConfirmPopupView inputConfirmPopupView = (InputConfirmPopupView) popupView;
                                    EditText editText = inputConfirmPopupView.getEditText();
                                    if (editText != null) {
                                        editText.setInputType(InputType.TYPE_CLASS_TEXT);
                                        InputFilter[] inputFilters = new InputFilter[2];
                                        inputFilters[0] = new InputFilter.LengthFilter(50);
                                        inputFilters[1] = InputFilterUtils.getRenameInputFilter(NoteEditorActivity.this);
                                        editText.setFilters(inputFilters);
                                        editText.setSelection((TextUtils.isEmpty(editText.getText()) ? 0 : editText.getText().length()));
                                    }
                                }
                            }
                        })
                        .hasStatusBarShadow(false)
                        .autoDismiss(false)
                        .dismissOnBackPressed(false)
                        .dismissOnTouchOutside(false)
                        .autoOpenSoftInput(true)
                        .asInputConfirm("重命名", "",
                                (todoNote != null && todoNote.getIsCustomTitle()) ? todoNote.getTitle() : null,
                                "请输入名称", new OnInputConfirmListener() {
                                    @Override
                                    public void onConfirm(String text) {
                                        if (TextUtils.isEmpty(text)) {
                                            showToast("请输入名称");
                                        } else {
                                            noteTitle = text;
                                            if (basePopupView != null) {
                                                basePopupView.dismiss();
                                            }
                                            goNoteRename();
                                        }
                                    }
                                })
                        .setConfirmText("保存")
                        .show();
            }
        }, 70L);
    }

    @Override
    public void onNoteSeeHistory() {
        // A missing login shows prompt type 2, whose cancel only closes the dialog.
        if (UserConfig.userBean == null) {
            userLoginPrompt(2); //用户登录
        } else {
            intent = new Intent(this, NoteHistoryActivity.class);
            intent.putExtra("noteId", noteId);
            intent.putExtra("type", MarkHistoryTypeEnum.EDIT);
            Jump(intent);
            if (basePopupView != null) {
                basePopupView.dismiss();
            }
        }
    }

    @Override
    public void onNoteExport() {
        if (UserConfig.userBean == null) {
            userLoginPrompt(2); //用户登录
        } else {
            intent = new Intent(this, NoteExportActivity.class);
            intent.putExtra("noteId", noteId);
            Jump(intent);
            if (basePopupView != null) {
                basePopupView.dismiss();
            }
        }
    }

    @Override
    public void onNoteMsg() {
        if (UserConfig.userBean == null) {
            userLoginPrompt(2); //用户登录
        } else {
            // Opening the message list clears the message marker.
            isNoteMsg = false;
            TodoNote todoNote = getTodoNote();
            intent = new Intent(this, NoteMsgListsActivity.class);
            intent.putExtra("noteId", todoNote.getNoteId());
            Jump(intent);
            if (basePopupView != null) {
                basePopupView.dismiss();
            }
        }
    }

    @Override
    public void onExportPDF() {
        // The export type is kept in contentType until exportDoc hands it to the editor.
        contentType = "pdf";
        handleImgBase64s();
    }

    @Override
    public void onExportWord() {
        contentType = "msword";
        handleImgBase64s();
    }

    @Override
    public void onNoteDelete() {
        TodoNote todoNote = getTodoNote();
        if (todoNote == null) return;
        if (basePopupView != null) {
            basePopupView.dismiss();
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // A local-only note can be deleted without network or login; a server note needs
                // both. onDialogConfirm acts under dialogType 30001.
                if (todoNote.getNoteId() == 0) {
                    dialogType = 30001;
                    showDialog("删除提醒",
                            "您确定要删除当前笔记吗？",
                            "取消",
                            "删除",
                            ContextCompat.getColor(NoteEditorActivity.this, R.color.themeRed));
                } else if (!NetworkUtils.isNetworkState(NoteEditorActivity.this)) {
                    notworkDialog();
                } else if (UserConfig.userBean == null) {
                    userLoginPrompt(2); //用户登录
                } else {
                    dialogType = 30001;
                    showDialog("删除提醒",
                            "您确定要删除当前笔记吗？",
                            "取消",
                            "删除",
                            ContextCompat.getColor(NoteEditorActivity.this, R.color.themeRed));
                }
            }
        }, 70L);
    }

    private void handleImgBase64s() {
        // The export action is logged before the checks; every check that fails clears
        // contentType.
        HandleUtils.addHandleRecord(NoteEditorActivity.this,
                contentType.equals("pdf") ? "export_pdf" : "export_doc");
        TodoNote todoNote = getTodoNote();
        if (todoNote == null) {
            contentType = "";
            return;
        }
        if (UserConfig.userBean == null) {
            userLoginPrompt(2); //用户登录
            contentType = "";
            return;
        }
        MarkDataBean bean = null;
        if (!TextUtils.isEmpty(timelyNoteMark)) {
            bean = new Gson().fromJson(timelyNoteMark, MarkDataBean.class);
        }
        if (bean == null || TextUtils.isEmpty(bean.getMarkdown().trim())) {
            showToast("暂无内容，无法导出!");
            contentType = "";
            return;
        }
        if (!isUserVip()) {
            contentType = "";
            dialogType = 30003;
            showDialog("会员提醒",
                    "此功能会员用户独享",
                    "取消",
                    "升级VIP",
                    Color.parseColor("#181818"));
            return;
        }
        if (basePopupView != null) {
            basePopupView.dismiss();
        }
        showLoadingTitle("导出中...");
        //初始化数据
        mapMarkSaveImgRecords = new HashMap<>();
        String rootPath = "/todo.list/" + todoNote.getKey() + "/";
        for (String imgUrl : mapMarkImgUrls.keySet()) {
            if (bean.getMarkdown().indexOf(imgUrl) > -1) {
                if (mapMarkImgUrls.get(imgUrl) == MarkImgHandleStatusEnum.FAIL) {
                    if (imgUrl.indexOf(rootPath) > -1) {
                        String imgName = imgUrl.substring(imgUrl.indexOf(rootPath) + rootPath.length());
                        String imgPath;
                        if (imgName.endsWith(".WEBP")) {
                            imgName = imgName.substring(0, imgName.length() - 5); //去掉.WEBP
                        }
                        imgPath = imgFetchPath + imgName;
                        if (imgUrl.toLowerCase().indexOf("img.todo.transfer") > -1) {
                            imgPath = imgDefaultPath + imgName;
                        }
                        if (FileUtils.isFileExist(imgPath)) {
                            //图片文件存在，但是具体BASE64是否存在？
                            setImgBase64(imgName, imgPath);
                            mapMarkImgUrls.put(imgUrl, MarkImgHandleStatusEnum.SUCCESS);
                        } else if (!FileUtils.isFileExist(imgBase64BasePath + imgName + ".BASE64")) {
                            //保存BASE64中是否存在？如果不存在，则去下载
                            mapMarkSaveImgRecords.put(imgUrl, false);
                            goDownMarkdownImg(imgUrl, imgPath);
                        } else {
                            setImgBase64(imgName, imgPath);
                            mapMarkImgUrls.put(imgUrl, MarkImgHandleStatusEnum.SUCCESS);
                        }
                    } else {
                        //去下载
                        mapMarkSaveImgRecords.put(imgUrl, false);
                        goDownNetWorkImg(imgUrl);
                    }
                } else if (mapMarkImgUrls.get(imgUrl) == MarkImgHandleStatusEnum.HANDLING) {
                    mapMarkSaveImgRecords.put(imgUrl, false);
                }
            }
        }
        testingImgBase64s();
    }

    //开始检测图片base64参数是否要传
    private void testingImgBase64s() {
        // Polls every 15 ms until no export record is false; the download callbacks remove them as
        // they finish.
        if (mapMarkSaveImgRecords != null && mapMarkSaveImgRecords.size() > 0) {
            for (String imgSrc : mapMarkSaveImgRecords.keySet()) {
                if (!mapMarkSaveImgRecords.get(imgSrc)) {
                    //有未处理成功的图片,此时可以退出重新检测
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            testingImgBase64s();
                        }
                    }, 15);  //0.015秒后重新试试
                    return;
                }
            }
        }
        List<Map<Integer, String>> listImgSrc = null;
        if (!TextUtils.isEmpty(timelyNoteMark)) {
            MarkDataBean bean = new Gson().fromJson(timelyNoteMark, MarkDataBean.class);
            if (bean != null && !TextUtils.isEmpty(bean.getMarkdown())) {
                listImgSrc = MarkUtils.getImgs(bean.getMarkdown(), true);
            }
        }
        TodoNote todoNote = getTodoNote();
        mapMarkSaveImgUrls = new HashMap<>();
        if (todoNote != null && listImgSrc != null && listImgSrc.size() > 0) {
            String rootPath = "/todo.list/" + todoNote.getKey() + "/";
            int size = listImgSrc.size();
            for (int i = 0; i < size; i++) {
                Map<Integer, String> map = listImgSrc.get(i);
                if (map != null && !TextUtils.isEmpty(map.get(2))) {
                    String imgUrl = map.get(2);
                    String imgKey = map.get(1);
                    String base64Value = "";
                    if (!TextUtils.isEmpty(imgKey)) {
                        // This note's images and asset images are looked up by name; other http(s)
                        // images by the MD5 of their URL.
                        if (imgUrl.indexOf("/assets/note/images/") > -1 ||
                                imgUrl.toLowerCase().indexOf("images/violation/default_images.jpg") > -1 ||
                                (imgUrl.indexOf(rootPath) > -1 && imgUrl.indexOf(imgKey) > -1)) {
                            //固定库或者自身的图片
                            if (mapImgBase64s != null && mapImgBase64s.containsKey(imgKey)) {
                                base64Value = mapImgBase64s.get(imgKey);
                            }
                        } else if (imgUrl.startsWith("http://") || imgUrl.startsWith("https://")) {  //可能是网络图片
                            String urlKey = MD5Utils.stringToMD5(imgUrl);
                            if (mapImgBase64s != null && mapImgBase64s.containsKey(urlKey)) {
                                base64Value = mapImgBase64s.get(urlKey);
                            }
                        }
                    } else if (imgUrl.startsWith("http://") || imgUrl.startsWith("https://")) {  //可能是网络图片
                        String urlKey = MD5Utils.stringToMD5(imgUrl);
                        if (mapImgBase64s != null && mapImgBase64s.containsKey(urlKey)) {
                            base64Value = mapImgBase64s.get(urlKey);
                        }
                    }
                    //所有错误图片base64都不传，不然可能导致PDF导出的时候一直转圈圈
                    if (!TextUtils.isEmpty(base64Value)
                            && !base64Value.toLowerCase().equals("404 not found")) {
                        mapMarkSaveImgUrls.put(imgUrl, base64Value);
                    }
                }
            }
        }
        exportDoc();
    }

    private void exportDoc() {
        //检测用户磁盘中是否有字体文件
        String vfsFontsPath = UrlUtils.getVfsFontsPath(this);
        // A PDF needs the font file. If it is missing it is downloaded, and exportDoc runs again
        // from the callback.
        if (contentType.equals("pdf") && !FileUtils.isFileExist(vfsFontsPath)
                && !isJsLoadFail) {
            //js文件不存在
            String vfsFontsUrl = SharedUtils.getVfsFontsUrl(this);
            if (!TextUtils.isEmpty(vfsFontsUrl)) {
                FileDownloader.getImpl().create(vfsFontsUrl)
                        .setPath(vfsFontsPath)
                        .setListener(new FileDownloadSampleListener() {
                            @Override
                            protected void completed(BaseDownloadTask task) {
                                super.completed(task);
                                if (!FileUtils.isFileExist(task.getPath())) {
                                    // isJsLoadFail stops a second attempt after a failed download;
                                    // the export then goes ahead without fonts.
                                    isJsLoadFail = true;
                                }
                                exportDoc();
                            }

                            @Override
                            protected void error(BaseDownloadTask task, Throwable e) {
                                super.error(task, e);
                                isJsLoadFail = true;
                                exportDoc();
                            }
                        }).start();
            }
            return;
        }
        // The editor builds the file and returns it through OnSaveData. contentType and the flag
        // are then cleared for the next export.
        save(contentType,
                mapMarkSaveImgUrls.size() > 0 ? new Gson().toJson(mapMarkSaveImgUrls) : "",
                !FileUtils.isFileExist(vfsFontsPath) ? "" : vfsFontsPath);
        contentType = "";
        isJsLoadFail = false;
    }

    //检测导出文件的文件名是否冲突，若冲突则自增加
    private String getExportDocName(String filePath) {
        // Adds (n) before the extension, counting up from 1. Example: if a.PDF exists, a(1).PDF is
        // tried, then a(2).PDF.
        if (!FileUtils.isFileExist(filePath)) {
            return filePath;
        }
        for (int i = 1; i <= Integer.MAX_VALUE; i++) {
            int index = filePath.lastIndexOf(".");
            String newPath1 = filePath.substring(0, index) + "(" + i + ")" + filePath.substring(index);
            if (!FileUtils.isFileExist(newPath1)) {
                filePath = newPath1;
                break;
            }
        }
        return filePath;
    }

    private void exportDocSuccess(String filePath) {
        // Only closes the loading title 150 ms later.
        handler.sendEmptyMessageDelayed(MSG_NOTE_MORE_FINISH, 150);
    }

    private void exportDocFail() {
        contentType = "";
        showToast("导出失败，请重试！");
        handler.sendEmptyMessageDelayed(MSG_NOTE_MORE_FINISH, 150);
    }

    private void shareDialog(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return;
        }
        // Runs from the export worker thread, so it is posted through the handler; the popup opens
        // 200 ms later.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                shareDocView.setFilePath(filePath);
                new XPopup.Builder(NoteEditorActivity.this)
                        .dismissOnBackPressed(true)
                        .dismissOnTouchOutside(true)
                        .asCustom(shareDocView)
                        .show();
            }
        }, 200);
    }

    private Boolean isSettingNote() {
        // Needs a login. A local-only note must also have non-blank content.
        if (UserConfig.userBean == null) {
            userLoginPrompt(2); //用户登录
            return false;
        }
        TodoNote todoNote = getTodoNote();
        //判断是否草稿
        if (todoNote.getNoteId() == 0) {
            MarkDataBean bean = null;
            if (!TextUtils.isEmpty(timelyNoteMark)) {
                bean = new Gson().fromJson(timelyNoteMark, MarkDataBean.class);
            }
            if (bean == null || TextUtils.isEmpty(bean.getMarkdown().trim())) {
                showToast("空数据无法操作！");
                return false;
            }
        }
        return true;
    }

    private void goSettingPwd() {
        // A local-only note is first created on the server with createType 2. MSG_NOTE_UPLOAD then
        // calls this again, which sends the MD5 of the password.
        if (TextUtils.isEmpty(accessPwd)) {
            return;
        }
        if (!NetworkUtils.isNetworkState(this)) {  //判断网络
            notworkDialog();
            return;
        }
        TodoNote todoNote = getTodoNote();
        if (todoNote == null) return;
        showLoadingTitle("保存中...");
        if (todoNote.getNoteId() == 0) {  //本地库
            createType = 2;
            createNote();
        } else {
            sendParams(apiAskService.noteSetPwd(todoNote.getNoteId(), MD5Utils.stringToMD5(accessPwd)), 0, "NOTESETOWD");
        }
    }

    private void goNoteRename() {
        // Same pattern with createType 6; noteTitle must still hold the name when the create reply
        // arrives.
        if (TextUtils.isEmpty(noteTitle)) {
            return;
        }
        if (!NetworkUtils.isNetworkState(this)) {  //判断网络
            notworkDialog();
            return;
        }
        TodoNote todoNote = getTodoNote();
        if (todoNote == null) return;
        showLoadingTitle("保存中...");
        if (todoNote.getNoteId() == 0) {  //本地库
            createType = 6;
            createNote();
        } else {
            sendParams(apiAskService.noteRename(todoNote.getNoteId(), noteTitle), 0, "NOTERENAME");
        }
    }

    private void goNoteCollect() {
        // Same pattern with createType 5.
        TodoNote todoNote = getTodoNote();
        if (todoNote == null) return;
        showLoadingTitle("保存中...");
        if (todoNote.getNoteId() == 0) {  //本地库
            createType = 5;
            createNote();
        } else {
            sendParams(apiAskService.noteCollect(todoNote.getNoteId()), 0, "NOTECOLLECT");
        }
    }

    private void goNoteCancelCollect() {
        // Only notes with a server id can be uncollected.
        TodoNote todoNote = getTodoNote();
        if (todoNote == null || todoNote.getNoteId() <= 0) return;
        showLoadingTitle("保存中...");
        sendParams(apiAskService.noteCancelCollect(todoNote.getNoteId()), 0, "NOTECANCELCOLLECT");
    }

    private void getViolationUrl(String key) {
        // Signs an OSS URL with the violation image style and downloads it as a thumbnail. Without
        // a URL the image goes straight to the OSS delete queue.
        Boolean isSend = false;
        AliOssStsTokenBean aliOssStsTokenBean = ObsUtils.getAliOssStsToken(this,
                "img", true);
        String url;
        if ((aliOssStsTokenBean != null ) && !TextUtils.isEmpty(url = AliOssUtils.getTempImgUrl(this,
                aliOssStsTokenBean, key, SharedObsUtils.getVioOssImgStyle(this)))) {
            isSend = true;
            goDownViolation(url, key);
        }
        if (!isSend) {
            mapImgOssDeletes.put(key, false);
            mapImgTempOssDeletes.remove(key);
            goDeleteOssImage();
        }
    }


    private void goDownViolation(String measSoUrl, String imgViolationKey) {
        // Saved as <name>.WEBP in the thumbnail folder. Whether the download finishes or fails,
        // the OSS copy is queued for deletion and deleted.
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
                                // On success a record {key, imgKey, complaintId} is Base64-encoded
                                // and stored, where complaintId is the number from mapImgVios.
                                Map<String, String> mapVio = new HashMap<>();
                                mapVio.put("key", todoNox.getKey());

                                String mapImgKey = task.getPath().replace(imgThumbBasePath, "");
                                if (mapImgKey.endsWith(".WEBP")) {
                                    mapImgKey = mapImgKey.substring(0, mapImgKey.length() - 5);
                                }
                                mapVio.put("imgKey", mapImgKey);

                                if (mapImgVios.containsKey(mapImgKey)) {
                                    mapVio.put("complaintId", "" + mapImgVios.get(mapImgKey));
                                }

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
                // A background save (type 2) once the editor has loaded. Changes are diffed and
                // the note marked as not synced, but for a server note nothing is uploaded.
                if (isLoaded) {
                    goNoteSave(2);
                }
            }
        }
    }


    private void goCreateEdit() {
        // Polls every 50 ms until OnLoadjsed reports the editor script loaded.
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
     * 输出回调方法-JSON数据回调
     *
     * @param data Json对象字符串
     */
    @Override
    public void OnJsonData(String data) {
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


    private MarkProgressDataBean getMarkProgressData(String json) {
        // Returns null for empty or unparsable JSON, and the caller skips that record.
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


    private void goFocus() {
        // Focus is restored 50 ms later, after the current WebView call.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                focus();
            }
        }, 50);
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed. Before the editor loads it does nothing, so only the top back
        // button leaves the page then.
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
        // Writes pending cache entries to disk so the latest content survives if the process is
        // killed.
        DiskLruCacheUtils.flush(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels OSS uploads that have not finished; errors are ignored.
        try {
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
        // Only notes in a folder (folder id above 0) are reported, except deletes, which are
        // always reported.
        if (todoNox.getFolderId() > 0 || type == NoteListTypeEnum.DELETE) {
            NoteListEventMsg eventMsg = new NoteListEventMsg();
            eventMsg.setType(type);
            eventMsg.setKey(todoNox.getKey());
            EventBus.getDefault().post(eventMsg);
        }
    }

    @Override
    protected void onDialogConfirm() {
        // dialogType picks the action: 30001 delete, and 30002, 30003 or 20014 open the recharge
        // page with their own source value.
        if (dialogType == 30001) {
            TodoNote todoNote = getTodoNote();
            // A local-only note with content is taken out of its folder after its images are
            // recorded for cleanup; an empty one is removed from the database.
            if (todoNote.getNoteId() == 0) {
                //如果noteId=0，则进行本地删除动作
                MarkDataBean markDataBean = null;
                if (!TextUtils.isEmpty(timelyNoteMark)) {
                    markDataBean = new Gson().fromJson(timelyNoteMark, MarkDataBean.class);
                }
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
                // A server note goes to the recycle bin, and the reply arrives as MSG_COLLECT_DEL.
                sendParams(apiAskService.noteRecycling(todoNote.getNoteId()), 0,"NOTEDEL");
            }
        } else if (dialogType == 30002) {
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
        // MSG_NOTE_MORE_FINISH is sent 50 ms after the failure toast.
        handler.sendEmptyMessageDelayed(MSG_NOTE_MORE_FINISH, 50);
    }


    private void wordsNumDialog() {
        // Either button stops the dialog for the rest of this screen; only the cancel button also
        // stores the choice.
        new XPopup.Builder(this)
            .dismissOnBackPressed(false)
            .dismissOnTouchOutside(false)
            .asConfirm("友情提醒", "字数请保持" + SharedUtils.getWordsNum(this) + "以内，否则可能会导致数据保存时间过长等问题", "不再提醒", "我知道了", new OnConfirmListener() {
                @Override
                public void onConfirm() {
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
        /**
         * Each result uses the compressed path, else the sandbox path, else the original path.
         */
        @Override
        public void onResult(ArrayList<LocalMedia> result) {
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

                // Without a valid OSS token a refresh is requested, and handleMapImgUploads then
                // uploads the images left pending.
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

        // Request codes 10103 and 10104 are passed to the Tencent SDK, with shareLinkView as the
        // listener.
        if (requestCode == 10103 || requestCode == 10104) {
            Tencent.onActivityResultData(requestCode, resultCode, data, shareLinkView);
        }
    }
}
