package cn.com.jalranix.list.activity;
import android.content.ClipboardManager;
import android.os.Handler;
import android.os.Message;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import cn.com.norsavio.editorlib.web.mark.MarkWebView;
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
import cn.com.jalranix.list.dao.TodoNote;
import cn.com.jalranix.list.data.ShareData;
import cn.com.jalranix.list.enums.MarkImgHandleStatusEnum;
import cn.com.jalranix.list.listener.OnPictureSelectorListener;
import cn.com.jalranix.list.view.AddImageToolbarView;
import cn.com.jalranix.list.view.NoteMoreView;
import cn.com.jalranix.list.view.ParagraphToolbarView;
import cn.com.jalranix.list.view.PermissionView;
import cn.com.jalranix.list.view.ShareDocView;
import cn.com.jalranix.list.view.ShareLinkView;
import cn.com.jalranix.list.view.TypefaceToolbarView;
import cn.com.jalranix.obslib.bean.BaiduFetchResultBean;
import cn.com.jalranix.obslib.bean.HuaweiModerationImageReslutBean;

import com.alibaba.sdk.android.oss.internal.OSSAsyncTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.luck.picture.lib.engine.CompressFileEngine;
import com.luck.picture.lib.engine.ImageEngine;
import com.luck.picture.lib.engine.UriToFileTransformEngine;
import com.luck.picture.lib.interfaces.OnPermissionDeniedListener;
import com.luck.picture.lib.style.PictureSelectorStyle;
import com.lxj.xpopup.core.BasePopupView;
import java.util.List;
import java.util.Map;

public class NoteEditorActivity extends BaseEventActivity implements OnMarkJsCallbackListener, OnMarkListener, OnPictureSelectorListener, OnPermissionDeniedListener, NoteMoreView.OnNoteMoreListener {

    //region === 常量定义 ===
    //替代标题占位文本
    private static final String placeholder = "欢迎使用备忘录云笔记";
    //备忘录内容更新识别值
    private String newNoteMark = "";
    /**
     * This holds the content mark from the last save and initNoteMark holds the one from loading;
     * comparing newNoteMark with them shows whether the note changed since then.
     */
    private String saveNoteMark = "";
    private String initNoteMark = "";
    /**
     * position, nextPosition and versionMark are long and start at 0 before any content has been
     * read.
     */
    private long position = 0;
    private long versionMark = 0;
    private long nextPosition = 0;

    //预载入备忘录内容
    private String timelyNoteMark = "";

    //传递外部文件打开备忘录标识
    private String handleNoteMark = "";

    //追加的备忘录内容
    private String appendNoteData;

    //WebView锁定高度
    private int webLockHeight;

    //备忘录内容更新识别修改集合
    private Map<String, Map> newLineStyles, saveLineStyles, initLineStyles;

    //备忘录内容数据
    private MarkDataBean newMarkDataBean;
    /**
     * These hold other content snapshots alongside newMarkDataBean.
     */
    private MarkDataBean maxMarkDataBean;
    private MarkDataBean maxObsMarkDataBean;

    //本地备忘录ID
    private long noteId;

    //备忘录信息实体类
    private TodoNote todoNote;

    //本地创建备忘录请求信息实体类
    private NoteCreateBean noteCreateBean;

    //本地备忘录详情请求信息实体类
    private NoteDetailsBean noteDetailsBean;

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
    private HuaweiModerationImageReslutBean huaweiModerationImageReslutBean;

    //标记图片处理状态标识
    private Map<String, MarkImgHandleStatusEnum> mapMarkImgUrls;
    /**
     * Each list entry maps an int key to an image string.
     */
    private List<Map<Integer, String>> markImgs;
    private List<Map<Integer, String>> selectImgs;

    //标记图片处理识别
    private Map<String, Boolean> mapMarkSaveImgRecords;
    /**
     * These maps are keyed by image string and track which images have already been processed for
     * saving.
     */
    private Map<String, String> mapMarkSaveImgUrls;

    //图片处理状态标识，适用于批量图片处理
    private Map<String, Boolean> mapImgUploads;
    /**
     * These maps are keyed by image and record each step of the batch: upload, moderation, fetch,
     * deletion, violation counts and file sizes.
     */
    private Map<String, Boolean> mapImgModerations;
    private Map<String, Boolean> mapImgFetchs;
    private Map<String, Boolean> mapImgOssDeletes;
    private Map<String, Boolean> mapImgTempOssDeletes;
    private Map<String, Integer> mapImgVios;
    /**
     * File sizes use long so that large files do not overflow an int.
     */
    private Map<String, Long> mapFileSizes;

    //图片处理异步任务集合
    private Map<String, OSSAsyncTask> mapOssTasks;

    //图片Base64记录
    private Map<String, String> mapImgBase64s;

    //图片宽高记录
    private Map<String, String> imgWhs;

    //违规图片Base64
    private String violationBase64;

    //默认图片路径
    private String imgDefaultPath;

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
    private String imgBase64BasePath;

    //APP缓存文件夹
    private String appBasePath;

    //备忘录图片标记文件夹
    private String markPath;

    //备忘录图片临时标记文件夹
    private String markTempPath;

    //备忘录JS库本地路径
    private String jsNoteMarkPath;

    //内容类型
    private String contentType;

    //用户频繁点击等待识别标识
    private Boolean isDialogNum;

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
    private String noteTitle;

    //备忘录更多按钮
    private RelativeLayout rlTopMore;

    //备忘录回退按钮
    private RelativeLayout rlTopBack;

    //备忘录撤销与重做按钮
    private RelativeLayout rlTopUndo;
    /**
     * The undo and redo buttons sit next to each other in the top bar.
     */
    private RelativeLayout rlTopRedo;

    //备忘录保存按钮
    private TextView tvSaveNote;

    //备忘录更多窗口
    private NoteMoreView noteMoreView;

    //键盘更多布局
    private RelativeLayout rlSoftKeyboard;
    /**
     * Only one of the font, paragraph and add-image panels is meant to be shown at a time, chosen
     * by the matching TYPEFACE_TOOLBAR, PARAGRAPH_TOOLBAR or ADDIMAGE_TOOLBAR code.
     */
    private RelativeLayout rlTypeface;
    private RelativeLayout rlParagraph;
    private RelativeLayout rlAddImage;
    private LinearLayout llWebContainer;
    private RelativeLayout rlBottomToolbar;
    private TypefaceToolbarView viewTypeface;
    private ParagraphToolbarView viewParagraph;
    private AddImageToolbarView viewAddImage;

    //备忘录查阅对象
    private MarkWebView webMark;

    //页面及JS加载状态标识
    private boolean isLoaded;
    /**
     * These flags start as false and mark whether the page and the editing script have finished
     * loading.
     */
    private boolean isNoteMarkJsLoad;
    private boolean isLoadMarkBack;

    //键盘弹窗键盘高度
    private int heightDiff;

    //页面布局状态监听器
    private ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener;

    //消息处理
    private Handler handler;
    /**
     * This Message is stored as a field, so it is reused between handler posts rather than created
     * fresh each time.
     */
    private Message msg;

    //处于保存进行中标识
    private boolean isNoteSaveing;

    //备忘录回退子线程保存标识
    private Boolean isBackSave;

    //图片文件IO标识
    private boolean isDiskWrite;

    //备忘录更新
    private Boolean isChangeMark;

    //备忘录侧滑保存标识
    private Boolean isNoteMsg;

    //备忘录保存类型
    private int saveType;

    //备忘录JS接口请求类型
    private int apiSaveType;

    //备忘录创建类型
    private int createType;

    //备忘录验证码创建类型
    private int codeType;

    //备忘录重命名标识
    private Boolean isChangeTitle;

    //更多弹窗
    private ShareLinkView shareLinkView;
    private ShareDocView shareDocView;
    private PermissionView permissionView;
    private BasePopupView basePopupView;

    //分享数据
    private ShareData shareData;

    //剪切板
    private ClipboardManager clipboardManager;

    //备忘录字数
    private int wordsNumber;

    //备忘录中图片数量
    private int imageNumber;

    //基础状态保存值
    private static final int NOTFILEDIALOG = 0x00000002;            //文件丢失
    /**
     * The save kinds are 1, 2 and 4, distinct bits, so a saveType value can carry more than one of
     * them; a new save kind should take the next free bit.
     */
    private static final int ACTIVE_SAVE = 0x00000001;              //正常生命周期保存
    private static final int BACKSTAGE_SAVE = 0x00000002;           //后台保存
    private static final int BACK_SAVE = 0x00000004;                //回退保存
    /**
     * The create kinds share the values 1 and 2 with the save kinds and dialog kinds, so a value
     * can only be read against the field it was stored in, such as createType or saveType, never
     * compared across them.
     */
    private static final int SAVE_CREATE = 0x00000001;              //保存同时创建新记录
    private static final int PWD_CREATE = 0x00000002;               //设置密码同时创建新记录
    /**
     * This is 6, which has the same bits as PWD_CREATE and BACK_SAVE together; a bitwise test
     * against those constants would also match it.
     */
    private static final int RENAME_CREATE = 0x00000006;            //重命名同时创建新记录
    private static final int DEFAULT_SAVE = 0x00000000;              //默认保存

    /**
     * These codes are used as Handler message kinds, so each one must differ from every other code
     * that the handler receives; 10001, the 2000x range and the 3000x range are all taken.
     */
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
    /**
     * This is 3, the same value as SHARE_CREATE and SHARE_SAVE; dialog kinds must not be checked
     * against share kinds.
     */
    private static final int NOTNONDIALOG = 0x00000003;             //无违规

    //导出类型识别
    private static final String EXPORT_WORD = "msword";
    private static final String EXPORT_PDF = "pdf";

    //分享请求类型
    private static final int SHARE_CREATE = 0x00000003;              //创建分享
    /**
     * The share request kinds are 3, 4 and 5, above the values used by the create kinds, so they
     * are distinct from them.
     */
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
    private Boolean isJsLoadFail;

    /**
     * Like the other Boolean wrapper fields here, this starts as null rather than false until it
     * is set, so unboxing it before then throws a NullPointerException.
     */
    private Boolean isWordsNumDialog;

    private CompressFileEngine compressFileEngine;
    private ImageEngine imageEngine;
    private UriToFileTransformEngine uriToFileTransformEngine;

    private FileDownloadListener fileDownloadListener;
    //endregion

    //region === 工具条识别值 ===

    //初始化工具条WebView识别值
    private static final int TYPEFACE_TOOLBAR = 101;
    /**
     * These codes, 101 to 103, tell the WebView which toolbar panel to set up.
     */
    private static final int PARAGRAPH_TOOLBAR = 102;
    private static final int ADDIMAGE_TOOLBAR = 103;

    //用户敏感数据
    private String accessPwd;
    //endregion

    //存储服务凭证过期事件标识
    private boolean isEventExpiredOss = false;
    /**
     * There is one expired-credential flag for each storage or image service, and each starts as
     * false.
     */
    private boolean isEventExpiredHw = false;
    private boolean isEventExpiredBos = false;

    /**
     * This starts as false, so the editor does not open in preview mode unless it is set.
     */
    private boolean isPreview = false;

    private MeOnResultCallbackListener meOnResultCallbackListener;
}
