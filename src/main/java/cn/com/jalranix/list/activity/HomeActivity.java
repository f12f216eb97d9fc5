/*
 * Hosts the home screen and runs the app's background sync to cloud storage. It refreshes
 * short-lived credentials for three storage services (Ali OSS STS tokens, Baidu BOS
 * authorizations, a Huawei IAM token plus security token) and caches them through SharedObsUtils.
 * Once they are cached, it drains work queues held in fields: image deletes, fetches, transforms,
 * moderation lists, mark file uploads and deletes, and mark-list appends. Network replies reach
 * onSuccess and onFailure, which tag them with a message code for the main-thread handler; the
 * handler stores results and restarts the queues that were waiting. Pending image work is also
 * persisted under the disk cache key back_save_handle_key, and each category is removed from it
 * when its queue empties.
 */
package cn.com.jalranix.list.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import cn.com.norsavio.editorlib.utils.DiskLruCacheUtils;
import cn.com.norsavio.editorlib.utils.ImgUtils;
import cn.com.norsavio.editorlib.utils.MarkUtils;
import cn.com.jalranix.lib.api.ApiAskService;
import cn.com.jalranix.lib.bean.CouponListsBean;
import cn.com.jalranix.lib.bean.HandleRecordBean;
import cn.com.jalranix.lib.bean.MarkDataBean;
import cn.com.jalranix.lib.bean.NoteExamineBean;
import cn.com.jalranix.lib.bean.NotePassTextBean;
import cn.com.jalranix.lib.bean.NoteUpdateBean;
import cn.com.jalranix.lib.bean.OrderDetailsBean;
import cn.com.jalranix.lib.bean.UserBean;
import cn.com.jalranix.lib.bean.UserLoginBean;
import cn.com.jalranix.lib.bean.VipListsBean;
import cn.com.jalranix.lib.config.UserConfig;
import cn.com.jalranix.lib.utils.FileUtils;
import cn.com.jalranix.lib.utils.HtmlUtils;
import cn.com.jalranix.lib.utils.NativeUtils;
import cn.com.jalranix.lib.utils.NetworkUtils;
import cn.com.jalranix.lib.utils.SharedUtils;
import cn.com.jalranix.lib.utils.TimeUtils;
import cn.com.jalranix.lib.utils.ToastUtils;
import cn.com.jalranix.list.R;
import cn.com.jalranix.list.config.OrderConfig;
import cn.com.jalranix.list.dao.DaoManager;
import cn.com.jalranix.list.dao.TodoNote;
import cn.com.jalranix.list.dao.TodoUser;
import cn.com.jalranix.list.data.ShareData;
import cn.com.jalranix.list.enums.ImgVioTypeEnum;
import cn.com.jalranix.list.enums.MarkDataSaveEnum;
import cn.com.jalranix.list.enums.MarkImgHandleEnum;
import cn.com.jalranix.list.enums.NoteListTypeEnum;
import cn.com.jalranix.list.enums.ObsExpiredMsgTypeEnum;
import cn.com.jalranix.list.enums.ObsMarkListsEnum;
import cn.com.jalranix.list.event.MarkDataSaveEventMsg;
import cn.com.jalranix.list.event.MarkImgHandleEventMsg;
import cn.com.jalranix.list.event.ModerationEventMsg;
import cn.com.jalranix.list.event.NoteListEventMsg;
import cn.com.jalranix.list.event.ObsExpiredEventMsg;
import cn.com.jalranix.list.event.ObsExpiredReplyEventMsg;
import cn.com.jalranix.list.event.ObsMarkListsEventMsg;
import cn.com.jalranix.list.event.ObsModerationEventMsg;
import cn.com.jalranix.list.event.OrderEventMsg;
import cn.com.jalranix.list.event.UnreadEventMsg;
import cn.com.jalranix.list.fragment.HomeFragmet;
import cn.com.jalranix.list.utils.HandleUtils;
import cn.com.jalranix.list.utils.ObsUtils;
import cn.com.jalranix.list.utils.UrlUtils;
import cn.com.jalranix.list.view.ShareLinkView;
import cn.com.jalranix.obslib.api.ObsAskService;
import cn.com.jalranix.obslib.bean.AliOssAuthStsTokenBean;
import cn.com.jalranix.obslib.bean.AliOssStsTokenBean;
import cn.com.jalranix.obslib.bean.BaiduBosAuthBean;
import cn.com.jalranix.obslib.bean.BaiduBosBean;
import cn.com.jalranix.obslib.bean.BaiduFetchResultBean;
import cn.com.jalranix.obslib.bean.HuaweiCloudAuthIAMTokenBean;
import cn.com.jalranix.obslib.bean.HuaweiCloudIAMTokenBean;
import cn.com.jalranix.obslib.bean.HuaweiIAMSecurityTokenBean;
import cn.com.jalranix.obslib.bean.HuaweiIAMSecurityTokenReslutBean;
import cn.com.jalranix.obslib.bean.HuaweiModerationTextReslutBean;
import cn.com.jalranix.obslib.bean.IAMSecurityTokenBean;
import cn.com.jalranix.obslib.bean.ModerationTextBean;
import cn.com.jalranix.obslib.callback.OBSResultHandleCallback;
import cn.com.jalranix.obslib.callback.OSSResultHandleCallback;
import cn.com.jalranix.obslib.utils.AliOssUtils;
import cn.com.jalranix.obslib.utils.BaiduBosUtils;
import cn.com.jalranix.obslib.utils.HuaweiCloudUtils;
import cn.com.jalranix.obslib.utils.SharedObsUtils;

import com.alibaba.sdk.android.oss.model.AppendObjectResult;
import com.alibaba.sdk.android.oss.model.HeadObjectResult;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloader;
import com.lxj.xpopup.XPopup;
import com.obs.services.model.ObjectMetadata;
import com.tencent.tauth.Tencent;

import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.SortedMap;
import java.util.TreeMap;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Overrides the protected handle* hooks of BaseEventActivity, which deliver EventBus messages. The
 * fields params, intent, apiAskService and obsAskService used below are not declared here, so they
 * come from the superclass.
 */
public class HomeActivity extends BaseEventActivity {

    /**
     * Values for Message.what. onSuccess chooses one from the class of the response body and
     * handleMessage switches on it. The unnamed value 1002 is handled separately: it hides the
     * title loading indicator.
     */
    private static final int ALI_OSS_STS_TOKEN = 10001;
    private static final int BAIDU_BOS_AUTH = 10002;
    private static final int HUAWEI_CLOUD_AUTH = 10003;
    private static final int HUAWEI_SECURITY_TOKEN = 10004;
    private static final int BAIDU_BOS_FETCH = 10005;
    private static final int USER_SEESION = 10006;
    private static final int NOTE_UPDATE = 10007;
    private static final int VFS_FONTS = 10008;
    private static final int VIP_LISTS = 10009;
    private static final int COUPON_LISTS = 10010;
    private static final int ORDER_DETAILS = 10011;
    private static final int NOTE_EXAMINE = 10012;
    private static final int NOTE_TEXT_MODERATION = 10013;
    private static final int NOTE_PASS_TEXT = 10014;
    private static final int APP_FINISH = 10015;
    /**
     * Not sent as a message. It is stored in handleType to record that the editor script download
     * was started by the create button, so that finishing the download opens a new note.
     */
    private static final int DOWN_NOTEMARK_JS = 20001;

    /**
     * Prefixes for request tags passed to sendParams. The rest of the tag carries the old mark
     * key, the Ali object key or the note key, and replies get it back with replace().
     */
    private static final String NOTEDEL = "NOTEDEL:";
    private static final String FETCHKEY = "FETCHKEY:";
    private static final String MODERATION = "MODERATION:";

    /**
     * isUploadModeration lets only one markimages append chain run at a time, and isAppendMarkList
     * does the same for marklists appends. isAppFinish records a first back press made within the
     * last five seconds.
     */
    private Boolean isUploadModeration = false;
    private Boolean isAppendMarkList = false;
    private Boolean isAppFinish = false;

    /**
     * Created in setWebMsgMonitor and loaded in ResumeDatas; it stays null if creation threw, so
     * ResumeDatas checks it before loading.
     */
    private WebView wb;
    /**
     * Holds DOWN_NOTEMARK_JS while a create-note download is pending and 0 otherwise; dissLoading
     * resets it after each download ends.
     */
    private int handleType;
    /**
     * Text chunks of the note under moderation, built in goModerationTxt. moderPos is the index of
     * the chunk whose reply is awaited, and handleModerationText uses it to decide between sending
     * the next chunk and approving the note.
     */
    private List<String> listModerations;
    private int moderPos;
    /**
     * onSuccess assigns a new Message here on each reply before handing it to the handler.
     */
    private Message msg;
    /**
     * Result of the latest credential reply or failure; the handler and onFailure pass it to
     * replyEvent for whichever expired event is waiting.
     */
    private ObsExpiredMsgTypeEnum code;
    /**
     * Last reply of each kind. The handler stores them in fields so that helper methods such as
     * handleModerationText and handleSecurityToken can read the reply without parameters.
     */
    private AliOssAuthStsTokenBean aliOssAuthStsTokenBean;
    private VipListsBean vipListsBean;
    private CouponListsBean couponListsBean;
    private NoteUpdateBean noteUpdateBean;
    private BaiduBosAuthBean baiduBosAuthBean;
    private HuaweiCloudAuthIAMTokenBean huaweiCloudAuthIAMTokenBean;
    private HuaweiIAMSecurityTokenReslutBean huaweiIAMSecurityTokenReslutBean;
    private HuaweiModerationTextReslutBean huaweiModerationTextReslutBean;
    private NoteExamineBean noteExamineBean;
    private NotePassTextBean notePassTextBean;
    private BaiduFetchResultBean baiduFetchResultBean;
    /**
     * Fragment added in setDatas; handleNoteLists forwards list events to it.
     */
    private HomeFragmet homeFragmet;
    private List<String> fetchTransferObjectKeys;
    private List<String> transformOssImgKeys;
    private List<String> delBosImgKeys;
    private List<String> delOssImgKeys;
    /**
     * Keyed by local user id. Each value is a run of JSON objects like {"N1":"a.png,b.png"}, each
     * followed by a comma, waiting to be appended to that user's imagelists file.
     */
    private Map<Long,String> userObjectKeys;
    private UserLoginBean userLoginBean;
    /**
     * Note key mapped to a list of single-entry maps (image name to data) waiting to be appended
     * to that note's markimages JSON file on OSS.
     */
    private Map<String,List> mapModerations;
    /**
     * Old mark keys whose backup object should be deleted; the value false means the delete is
     * still pending. An entry leaves when its delete succeeds or when the server update tagged
     * with it fails.
     */
    private Map<String,Boolean> mapDelMarkKeys;
    /**
     * Mark-list change events waiting for goAppendObsMarkList. Only one is uploaded per round, and
     * the uploaded one is found again by its timeStamp.
     */
    private List<ObsMarkListsEventMsg> listObsMarks;
    /**
     * The event that asked for the refresh now in flight for each provider, kept until the reply
     * so replyEvent can answer it and then cleared.
     */
    private ObsExpiredEventMsg aliObsExpiredEvent;
    private ObsExpiredEventMsg baiduObsExpiredEvent;
    private ObsExpiredEventMsg huaweiIamObsExpiredEvent;
    private ObsExpiredEventMsg huaweiStObsExpiredEvent;
    /**
     * Order being polled after payment; getOrderDetails reads its id, and orderDelayMillis sets
     * the wait before each request.
     */
    private OrderEventMsg orderEvent;
    private MarkDataSaveEventMsg markDataSaveEvent;
    private OrderDetailsBean orderDetailsBean;
    /**
     * Reported image records decoded in handleVioImgs. Each map holds key, imgKey, complaintId and
     * noteId, plus isUp set to an ImgVioTypeEnum name that tracks the upload state.
     */
    private List<Map<String,String>> listVios;

    /**
     * Local folders set in initMkdirs. File paths below are built by appending a key and an
     * extension to these strings.
     */
    private String imgThumbBasePath;
    private String imgThumbBase64BasePath;
    private String markTempPath;
    private String markPath;

    /**
     * Used once in setDatas to add the home fragment.
     */
    private FragmentTransaction transaction;
    private FragmentManager fragmentManager;
    private FloatingActionButton fabCreate;
    private ShareLinkView shareLinkView;

    /**
     * Handler on the looper of the thread that builds the activity, which for an activity is the
     * main thread. Typed replies from onSuccess, startup delays and the order polling all run
     * through it.
     */
    private Handler handler = new Handler(Looper.myLooper()) {
        @Override
        public void handleMessage(Message msg) {
            Map map;
            switch (msg.what) {
                // Sent 50 ms after dissLoading when a create-note download ends, successfully or
                // not.
                case 1002:
                    disMissTitleLoading();
                    break;
                // Saves each returned STS token as JSON under its scope name (img, data or
                // base64). code stays ERROR unless stateCode is 0 and data is present, in which
                // case queues that stopped for lack of an Ali token are restarted.
                case ALI_OSS_STS_TOKEN:
                    aliOssAuthStsTokenBean = (AliOssAuthStsTokenBean) msg.obj;
                    code = ObsExpiredMsgTypeEnum.ERROR;
                    if (aliOssAuthStsTokenBean != null) {
                        if (aliOssAuthStsTokenBean.getStateCode() == 0) {
                            if (aliOssAuthStsTokenBean.getData() != null) {
                                if (aliOssAuthStsTokenBean.getData().getImg() != null) {
                                    SharedObsUtils.setAliOssStsToken(HomeActivity.this,new Gson().toJson(aliOssAuthStsTokenBean.getData().getImg()),"img");
                                }
                                if (aliOssAuthStsTokenBean.getData().getData() != null) {
                                    SharedObsUtils.setAliOssStsToken(HomeActivity.this,new Gson().toJson(aliOssAuthStsTokenBean.getData().getData()),"data");
                                    // The editor script is downloaded through a URL signed with
                                    // the data token, so the download is started only after that
                                    // token has been saved.
                                    goDownNoteMarkJsUrl();
                                }
                                if (aliOssAuthStsTokenBean.getData().getBase64() != null) {
                                    SharedObsUtils.setAliOssStsToken(HomeActivity.this,new Gson().toJson(aliOssAuthStsTokenBean.getData().getBase64()),"base64");
                                }
                                code = ObsExpiredMsgTypeEnum.SUCCESS;

                                // Restarts the queues that called getAliStsToken because no token
                                // was cached. goBosFetchImg may in turn ask for Baidu
                                // authorization if the transfer token is missing.
                                goDeleteOssImage();
                                goBosFetchImg(ObsExpiredMsgTypeEnum.BAIDUBOSUN);
                                goObsModeration();
                                goTestingTransformImage();
                                goUploadUserImgKeys();
                            }
                        }
                    }

                    // Answers the sender of the expired event, if any, then forgets it so a later
                    // refresh started elsewhere does not send a second reply.
                    replyEvent(aliObsExpiredEvent,code);
                    aliObsExpiredEvent = null;

                    break;
                // Saves the img and transfer authorizations and their image base URLs;
                // updateCloudNote later builds public image links from those base URLs. After
                // that, the fetch and BOS delete queues that were waiting for authorization are
                // resumed.
                case BAIDU_BOS_AUTH:
                    baiduBosAuthBean = (BaiduBosAuthBean) msg.obj;
                    code = ObsExpiredMsgTypeEnum.ERROR;
                    if (baiduBosAuthBean != null) {
                        if (baiduBosAuthBean.getStateCode() == 0) {
                            if (baiduBosAuthBean.getData() != null) {

                                if (baiduBosAuthBean.getData().getImg() != null) {
                                    SharedObsUtils.setBaiduBos(HomeActivity.this,new Gson().toJson(baiduBosAuthBean.getData().getImg()),"img");
                                    SharedUtils.setImgBaseUrl(HomeActivity.this,baiduBosAuthBean.getData().getImg().getImg_base_url(),"img");

                                }
                                if (baiduBosAuthBean.getData().getTransfer() != null) {
                                    SharedObsUtils.setBaiduBos(HomeActivity.this,new Gson().toJson(baiduBosAuthBean.getData().getTransfer()),"transfer");
                                    SharedUtils.setImgBaseUrl(HomeActivity.this,baiduBosAuthBean.getData().getTransfer().getImg_base_url(),"transfer");
                                }
                                code = ObsExpiredMsgTypeEnum.SUCCESS;

                                goBosFetchImg(ObsExpiredMsgTypeEnum.BAIDUBOSUN);
                                goDeleteBosImage();
                            }
                        }
                    }

                    replyEvent(baiduObsExpiredEvent,code);
                    baiduObsExpiredEvent = null;

                    break;
                // Saves the IAM token and the backups and history base URLs. A security token is
                // requested only when ObsUtils reports none, because the Huawei uploads need both
                // tokens.
                case HUAWEI_CLOUD_AUTH:
                    huaweiCloudAuthIAMTokenBean = (HuaweiCloudAuthIAMTokenBean) msg.obj;
                    code = ObsExpiredMsgTypeEnum.ERROR;
                    if (huaweiCloudAuthIAMTokenBean != null) {
                        if (huaweiCloudAuthIAMTokenBean.getStateCode() == 0) {
                            if (huaweiCloudAuthIAMTokenBean.getData() != null) {
                                SharedObsUtils.setHuaweiCloudIAMToken(HomeActivity.this,new Gson().toJson(huaweiCloudAuthIAMTokenBean.getData()));
                                if (huaweiCloudAuthIAMTokenBean.getData().getBackups() != null) {
                                    if (!TextUtils.isEmpty(huaweiCloudAuthIAMTokenBean.getData().getBackups().getBaseUrl())) {
                                        SharedUtils.setMarkBaseUrl(HomeActivity.this,huaweiCloudAuthIAMTokenBean.getData().getBackups().getBaseUrl(),"backups");
                                    }
                                }
                                if (huaweiCloudAuthIAMTokenBean.getData().getHistory() != null) {
                                    if (!TextUtils.isEmpty(huaweiCloudAuthIAMTokenBean.getData().getHistory().getBaseUrl())) {
                                        SharedUtils.setMarkBaseUrl(HomeActivity.this,huaweiCloudAuthIAMTokenBean.getData().getHistory().getBaseUrl(),"history");
                                    }
                                }

                                // code is set to SUCCESS before replyEvent below, so the waiting
                                // sender learns of the new IAM token even if the security token
                                // request is still running.
                                code = ObsExpiredMsgTypeEnum.SUCCESS;
                                if (ObsUtils.getHuaweiIAMSecurityToken(HomeActivity.this,false) == null) {
                                    getHuaweiSecuritytoken();
                                }
                            }
                        }
                    }

                    replyEvent(huaweiIamObsExpiredEvent,code);
                    huaweiIamObsExpiredEvent = null;

                    break;
                // code starts as ERROR. handleSecurityToken switches it to SUCCESS only when the
                // reply carries a credential, and replyEvent runs after that.
                case HUAWEI_SECURITY_TOKEN:
                    huaweiIAMSecurityTokenReslutBean = (HuaweiIAMSecurityTokenReslutBean) msg.obj;
                    code = ObsExpiredMsgTypeEnum.ERROR;
                    if (huaweiIAMSecurityTokenReslutBean != null) {
                        handleSecurityToken();

                    }

                    replyEvent(huaweiStObsExpiredEvent,code);
                    huaweiStObsExpiredEvent = null;

                    break;
                // The tag is FETCHKEY plus the Ali object key that was fetched. When the code is
                // success, the key leaves the fetch queue and joins the transform queue. The
                // note's list row is refreshed if its image URL names this image.
                case BAIDU_BOS_FETCH:
                    map = (Map) msg.obj;
                    if (map != null && map.size() > 0) {

                        baiduFetchResultBean = (BaiduFetchResultBean) map.get("obj");
                        String tag = map.get("tag").toString();
                        if (baiduFetchResultBean != null) {
                            if (!TextUtils.isEmpty(baiduFetchResultBean.getCode())) {
                                if (baiduFetchResultBean.getCode().toLowerCase().equals("success")) {
                                    if (!TextUtils.isEmpty(tag)) {
                                        tag = tag.replace(FETCHKEY,"");
                                        if (fetchTransferObjectKeys != null) {fetchTransferObjectKeys.remove(tag);}
                                        // Once the fetch queue is empty, the fecthImgs list is
                                        // dropped from the persisted pending-work record, so it is
                                        // not queued again on the next start.
                                        if (fetchTransferObjectKeys == null || fetchTransferObjectKeys.size() <= 0) {
                                            setMarkImgKeys(MarkImgHandleEnum.FETCHIMGKEYS);
                                        }
                                        if (transformOssImgKeys == null) {
                                            transformOssImgKeys = new ArrayList<>();
                                        }
                                        transformOssImgKeys.add(tag);
                                        goTestingTransformImage();

                                        if (!TextUtils.isEmpty(tag)) {
                                            int index = tag.lastIndexOf("/");
                                            String key = tag.substring(10,index);
                                            String imgName = tag.substring(index + 1);

                                            if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(imgName)) {
                                                TodoNote note = DaoManager.getInstance(HomeActivity.this).findTodoNote(key);
                                                if (note != null && !TextUtils.isEmpty(note.getImgUrl())) {
                                                    // The comparison is a case-insensitive substring
                                                    // check of the image name within the note's image
                                                    // URL.
                                                    if (note.getImgUrl().toLowerCase().indexOf(imgName.toLowerCase()) > -1) {
                                                        NoteListEventMsg noteListEventMsg = new NoteListEventMsg();
                                                        noteListEventMsg.setType(NoteListTypeEnum.UPIMG);
                                                        noteListEventMsg.setKey(key);
                                                        EventBus.getDefault().post(noteListEventMsg);
                                                    }

                                                }
                                            }

                                        }

                                    }
                                }
                            }
                        }
                    }

                    break;
                // A user with status 0 is cleared from memory and preferences, and any other
                // status is stored. In both cases the returned user is also written to the local
                // database.
                case USER_SEESION:
                    userLoginBean = (UserLoginBean) msg.obj;

                    if (userLoginBean != null) {
                        if (userLoginBean.getStateCode() == 0) {
                            if (userLoginBean.getData() != null) {
                                if (userLoginBean.getData().getStatus() != 0) {
                                    UserConfig.userBean = userLoginBean.getData();
                                    SharedUtils.setUserInfo(HomeActivity.this,new Gson().toJson(userLoginBean.getData()));
                                }
                                else {
                                    UserConfig.userBean = null;
                                    SharedUtils.setUserInfo(HomeActivity.this,"");
                                }

                                DaoManager.getInstance(HomeActivity.this).addUser(userLoginBean.getData());
                            }
                        }
                    }

                    break;
                // The tag is NOTEDEL plus the previous mark key when the update came from
                // uploadMarkFileSuccess. Updates sent by updateCloudNote have no tag, so the tag
                // stays empty.
                case NOTE_UPDATE:
                    map = (Map) msg.obj;
                    if (map != null && map.size() > 0) {
                        noteUpdateBean = (NoteUpdateBean) map.get("obj");
                        String tag = "";

                        if (map.get("tag") != null) {tag = map.get("tag").toString();}

                        if (noteUpdateBean != null && noteUpdateBean.getStateCode() == 0) {
                            if (!TextUtils.isEmpty(tag)) {
                                // After a successful update tagged NOTEDEL, the pending mark
                                // deletes are run and the method returns before the note's change
                                // flags are touched.
                                if (tag.startsWith(NOTEDEL)) {
                                    goDelMarkFile();
                                    return;
                                }
                            }

                            // Other successful updates pass the returned id to
                            // updateTodoNoteChange.
                            if (noteUpdateBean.getData() != null) {
                                DaoManager.getInstance(HomeActivity.this).updateTodoNoteChange(noteUpdateBean.getData().getId(),false,true);
                            }
                        }
                        else {
                            // On failure the old mark key leaves mapDelMarkKeys, so its backup
                            // object is not deleted.
                            if (!TextUtils.isEmpty(tag)) {
                                if (tag.startsWith(NOTEDEL)) {
                                    removeMapDelMarkKeys(tag.replace(NOTEDEL,""));
                                }
                            }
                        }
                    }
                    break;
                // Sent by initApiAsk 750 ms after start; the fonts script is downloaded only if it
                // is not on disk.
                case VFS_FONTS:
                    goDownVfsFontsJsUrl();
                    break;
                case VIP_LISTS:
                    vipListsBean = (VipListsBean) msg.obj;
                    if (vipListsBean != null) {
                        if (vipListsBean.getStateCode() == 0) {
                            if (vipListsBean.getData() != null) {
                                SharedUtils.setVipLists(HomeActivity.this,new Gson().toJson(vipListsBean.getData()));
                            }
                        }
                    }
                    break;
                // Each coupon is stored by SharedUtils under its own type.
                case COUPON_LISTS:
                    couponListsBean = (CouponListsBean) msg.obj;

                    if (couponListsBean != null) {
                        if (couponListsBean.getStateCode() == 0) {
                            if (couponListsBean.getData() != null) {
                                if (couponListsBean.getData().size() > 0) {
                                    for (int i = 0; i < couponListsBean.getData().size(); i++) {
                                        SharedUtils.setCoupon(HomeActivity.this,new Gson().toJson(couponListsBean.getData().get(i)),couponListsBean.getData().get(i).getType());
                                    }
                                }
                            }
                        }
                    }

                    break;
                // Polls the order until it is paid. Each unpaid reply adds 3500 ms to
                // orderDelayMillis, and another request is made only while the delay is at most
                // 5000. Starting from 1000, the first retry waits 4500 ms; the next value would be
                // 8000, so polling stops after two requests.
                case ORDER_DETAILS:
                    orderDetailsBean = (OrderDetailsBean) msg.obj;
                    Boolean isPayed = false;

                    if (orderDetailsBean != null) {
                        if (orderDetailsBean.getStateCode() == 0) {
                            if (orderDetailsBean.getData() != null) {
                                if (orderDetailsBean.getData().getStatus() == OrderConfig.PAYED) {
                                    isPayed = true;
                                    if (orderDetailsBean.getData().getType() == OrderConfig.VIP) {
                                        if (orderDetailsBean.getData().getUserVip() != null) {
                                            // setLoginUser from the superclass runs first so that
                                            // UserConfig.userBean can be filled before the VIP
                                            // record is attached; if it stays null, nothing is
                                            // saved.
                                            if (UserConfig.userBean == null) {
                                                setLoginUser();
                                            }

                                            if (UserConfig.userBean != null) {
                                                UserConfig.userBean.setUserVip(orderDetailsBean.getData().getUserVip());
                                                SharedUtils.setUserInfo(HomeActivity.this,new Gson().toJson(UserConfig.userBean));
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    if (!isPayed) {
                        orderDelayMillis += 3500;
                        if (orderDelayMillis <= 5000) {
                            getOrderDetails();
                        }
                    }

                    break;
                // The returned list holds image keys; setVios removes their stored records and
                // marks them SUCCESS in listVios.
                case NOTE_EXAMINE:
                    noteExamineBean = (NoteExamineBean) msg.obj;
                    if (noteExamineBean != null) {
                        if (noteExamineBean.getStateCode() == 0) {
                            if (noteExamineBean.getData() != null) {
                                if (noteExamineBean.getData().size() > 0) {
                                    setVios(noteExamineBean.getData());
                                }
                            }
                        }
                    }
                    break;
                // The note key is recovered from the MODERATION tag. If it is missing, noteKey
                // stays empty and handleModerationText returns at once.
                case NOTE_TEXT_MODERATION:
                    map = (Map) msg.obj;
                    String noteKey = "";
                    if (map != null && map.size() > 0) {
                        if (map.containsKey("tag") && map.get("tag") != null) {
                            String modTag = map.get("tag").toString();
                            if (!TextUtils.isEmpty(modTag) && modTag.startsWith(MODERATION)) {
                                noteKey = modTag.replace(MODERATION,"");
                            }
                        }

                        huaweiModerationTextReslutBean = (HuaweiModerationTextReslutBean) map.get("obj");

                        if (huaweiModerationTextReslutBean != null) {
                            handleModerationText(noteKey);
                        }
                    }
                    break;
                // The pass-text reply is only kept in its field; nothing else reads it here.
                case NOTE_PASS_TEXT:
                    notePassTextBean = (NotePassTextBean) msg.obj;
                    break;
                // Sent five seconds after the first back press; clearing the flag means the next
                // press starts the two-press exit again.
                case APP_FINISH:
                    isAppFinish = false;
                    break;
            }
        }
    };

    /**
     * Interprets the moderation reply for one text chunk. Listed gateway and service error codes,
     * or an error.code of 401, 403 or 407, force a new IAM token (refreshType 1) and end handling
     * of this chunk. Otherwise the suggestion decides: a pass sends the next chunk or approves the
     * note, and a failure files an examine report of type 2.
     */
    private void handleModerationText(String noteKey) {
        if (TextUtils.isEmpty(noteKey)) {return;}
        // Error codes are compared in upper case, so aiS.0004 matches AIS.0004.
        if (!TextUtils.isEmpty(huaweiModerationTextReslutBean.getError_code())) {
            if (huaweiModerationTextReslutBean.getError_code().toUpperCase().equals("APIGW.0301") ||
                    huaweiModerationTextReslutBean.getError_code().toUpperCase().equals("APIGW.0302") ||
                    huaweiModerationTextReslutBean.getError_code().toUpperCase().equals("AIS.0004") ||
                    huaweiModerationTextReslutBean.getError_code().toUpperCase().equals("AIS.0026") ||
                    huaweiModerationTextReslutBean.getError_code().toUpperCase().equals("APIG.0301") ||
                    huaweiModerationTextReslutBean.getError_code().toUpperCase().equals("MODELARTS.0203") ||
                    huaweiModerationTextReslutBean.getError_code().toUpperCase().equals("MODELARTS.4103") ||
                    huaweiModerationTextReslutBean.getError_code().toUpperCase().equals("MODELARTS.4203")) {

                getHuaweiIAMToken(1);
            }

            return;
        }

        if (huaweiModerationTextReslutBean.getError() != null) {
            try {
                // error.code is parsed as an integer; a code that is not a number throws, the
                // exception is ignored, and the method still returns.
                int error = Integer.valueOf(huaweiModerationTextReslutBean.getError().getCode());
                if (error == 401 || error == 403 || error == 407) {
                    getHuaweiIAMToken(1);
                }
            } catch (Exception e) {}

            return;
        }

        if (huaweiModerationTextReslutBean.getResult() != null) {
            if (!TextUtils.isEmpty(huaweiModerationTextReslutBean.getResult().getSuggestion())) {
                Boolean isPass = true;
                Map<String, String> errorImgMaps = new HashMap<>();
                // block fails the note when the label is empty or appears anywhere in the
                // comma-joined label text, which is an indexOf check rather than an exact match. A
                // label found there is recorded with empty segment text.
                if (huaweiModerationTextReslutBean.getResult().getSuggestion().toLowerCase().equals("block")) {
                    if (TextUtils.isEmpty(huaweiModerationTextReslutBean.getResult().getLabel()) || "porn,politics,terrorism,abuse,ban".indexOf(huaweiModerationTextReslutBean.getResult().getLabel().toLowerCase()) > -1) {
                        isPass = false;
                        if (!TextUtils.isEmpty(huaweiModerationTextReslutBean.getResult().getLabel())) {
                            errorImgMaps.put(huaweiModerationTextReslutBean.getResult().getLabel(), "");
                        }
                    }
                }

                // For block or review, each detail whose confidence is above the threshold from
                // SharedObsUtils, and whose label is empty or listed, fails the note. Its segments
                // are collected for the report.
                if (huaweiModerationTextReslutBean.getResult().getSuggestion().toLowerCase().equals("block") || huaweiModerationTextReslutBean.getResult().getSuggestion().toLowerCase().equals("review")) {
                    if (huaweiModerationTextReslutBean.getResult().getDetails() != null) {
                        if (huaweiModerationTextReslutBean.getResult().getDetails().size() > 0) {
                            for (int i = 0; i < huaweiModerationTextReslutBean.getResult().getDetails().size(); i++) {
                                // A detail at exactly the threshold does not count, because the
                                // comparison is strict.
                                if (huaweiModerationTextReslutBean.getResult().getDetails().get(i).getConfidence() > SharedObsUtils.getModerationConfidence(this)) {
                                    if (TextUtils.isEmpty(huaweiModerationTextReslutBean.getResult().getDetails().get(i).getLabel()) || "porn,politics,terrorism,abuse,ban".indexOf(huaweiModerationTextReslutBean.getResult().getDetails().get(i).getLabel().toLowerCase()) > -1) {
                                        isPass = false;
                                        String segmentStr = "";
                                        if (huaweiModerationTextReslutBean.getResult().getDetails().get(i).getSegments() != null) {
                                            if (huaweiModerationTextReslutBean.getResult().getDetails().get(i).getSegments().size() > 0) {

                                                for (int j = 0; j < huaweiModerationTextReslutBean.getResult().getDetails().get(i).getSegments().size(); j++) {
                                                    if (huaweiModerationTextReslutBean.getResult().getDetails().get(i).getSegments().get(j) != null) {
                                                        if (!TextUtils.isEmpty(huaweiModerationTextReslutBean.getResult().getDetails().get(i).getSegments().get(j).getSegment())) {
                                                            segmentStr += huaweiModerationTextReslutBean.getResult().getDetails().get(i).getSegments().get(j).getSegment() + "、";
                                                        }
                                                    }

                                                }
                                            }
                                        }

                                        // Removes the trailing 、 separator. Example: segments x
                                        // and y build x、y、, which becomes x、y.
                                        if (!TextUtils.isEmpty(segmentStr) && segmentStr.length() > 0 && segmentStr.endsWith("、")) {segmentStr = segmentStr.substring(0,segmentStr.length() - 1);}
                                        errorImgMaps.put(huaweiModerationTextReslutBean.getResult().getDetails().get(i).getLabel(),segmentStr);
                                    }
                                }
                            }
                        }
                    }
                }

                // Notes without a server id (noteId 0) get no follow-up request, whatever the
                // result.
                TodoNote note = DaoManager.getInstance(this).findTodoNote(noteKey);
                if (note != null && note.getNoteId() > 0) {
                    if (isPass) {
                        // Example: with two chunks, a pass on moderPos 0 sends chunk 1, and a pass
                        // on moderPos 1 calls passText for the note.
                        if (moderPos < listModerations.size() - 1) {
                            moderationText(moderPos + 1,noteKey);
                        }
                        else {
                            sendParams(apiAskService.passText(note.getNoteId()),0);
                        }

                    }
                    else {
                        List<Map> listMaps = new ArrayList<>();
                        // A failure with no label collected is still reported, with complaintId 1.
                        if (errorImgMaps.size() == 0) {
                            Map<String, String> errMaps = new HashMap<>();
                            errMaps.put("complaintId","1");
                            errMaps.put("noteId","" + note.getNoteId());

                            listMaps.add(errMaps);
                        }
                        else {
                            for (String errorLabel : errorImgMaps.keySet()) {
                                Map<String,String> errMaps = new HashMap<>();
                                // Label to complaintId: politics 4, porn 2, terrorism 3, ban 5,
                                // abuse 6, anything else 1. Comparison is in lower case.
                                int complaintId = errorLabel.toLowerCase().equals("politics") ? 4 : errorLabel.toLowerCase().equals("porn") ? 2 : errorLabel.toLowerCase().equals("abuse") ? 6 : errorLabel.toLowerCase().equals("terrorism") ? 3 : errorLabel.toLowerCase().equals("ban") ? 5 : 1;
                                String label = errorImgMaps.get(errorLabel);
                                // Segment text is cut to its first 150 characters for the report.
                                if (!TextUtils.isEmpty(label) && label.length() > 150) {
                                    label = label.substring(0,150);
                                }
                                errMaps.put("complaintId","" + complaintId);
                                errMaps.put("noteId","" + note.getNoteId());
                                errMaps.put("label", label);

                                listMaps.add(errMaps);
                            }
                        }

                        // Uses the inherited params map, replacing whatever map an earlier request
                        // left there.
                        if (listMaps.size() > 0) {
                            params = new HashMap<>();
                            params.put("type","2");
                            params.put("vios",new Gson().toJson(listMaps));
                            sendParams(apiAskService.examine(params),0);
                        }

                        // Records the failed review locally; handleRecords uploads these records
                        // on a later resume.
                        HandleUtils.addHandleRecord(this,"review_txt_fail");
                    }
                }
            }
        }
    }

    /**
     * Handles the security token reply. Listed IAM and gateway codes, or an error code of 401 or
     * 403, force a new IAM token and return; that reply may then request a fresh security token. A
     * credential is cached with its expiry converted and the three Huawei queues are restarted.
     */
    private void handleSecurityToken() {
        if (!TextUtils.isEmpty(huaweiIAMSecurityTokenReslutBean.getError_code())) {
            if (huaweiIAMSecurityTokenReslutBean.getError_code().toUpperCase().equals("APIGW.0301") ||
                    huaweiIAMSecurityTokenReslutBean.getError_code().toUpperCase().equals("APIGW.0302") ||
                    huaweiIAMSecurityTokenReslutBean.getError_code().toUpperCase().equals("IAM.0064") ||
                    huaweiIAMSecurityTokenReslutBean.getError_code().toUpperCase().equals("IAM.0066") ||
                    huaweiIAMSecurityTokenReslutBean.getError_code().toUpperCase().equals("IAM.0067") ||
                    huaweiIAMSecurityTokenReslutBean.getError_code().toUpperCase().equals("IAM.0002") ||
                    huaweiIAMSecurityTokenReslutBean.getError_code().toUpperCase().equals("IAM.0003")) {
                getHuaweiIAMToken(1);
            }

            return;
        }

        if (huaweiIAMSecurityTokenReslutBean.getError() != null) {
            try {
                if (Integer.valueOf(huaweiIAMSecurityTokenReslutBean.getError().getCode()) == 401 || Integer.valueOf(huaweiIAMSecurityTokenReslutBean.getError().getCode()) == 403) {
                    getHuaweiIAMToken(1);
                }
            } catch (Exception e) {}

            return;
        }

        // code is set to SUCCESS here because the handler's replyEvent runs after this method
        // returns.
        if (huaweiIAMSecurityTokenReslutBean.getCredential() != null) {

            code = ObsExpiredMsgTypeEnum.SUCCESS;

            // getExpiresAt converts expires_at into the form stored as expiration, which later
            // reads from the cache rely on.
            huaweiIAMSecurityTokenReslutBean.getCredential().setExpiration(HuaweiCloudUtils.getExpiresAt(huaweiIAMSecurityTokenReslutBean.getCredential().getExpires_at()));
            SharedObsUtils.setHuaweiCloudIAMSecurityToken(HomeActivity.this,new Gson().toJson(huaweiIAMSecurityTokenReslutBean.getCredential()));

            // Restarts the Huawei queues in this order: mark file upload, backup deletes, then the
            // mark-list append.
            goUploadMarkFile();
            goDelMarkFile();
            goAppendObsMarkList();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.fabCreate) {
           goEditNote();
        }
    }

    /**
     * A note can be created only when the editor script is on disk. If it is missing, a loading
     * title is shown and handleType marks the pending create. The script is then downloaded, after
     * fetching an Ali data token if none is cached, and onDownCompleted opens the editor.
     */
    private void goEditNote() {
        if (FileUtils.isFileExist(UrlUtils.getNoteMarkPath(this))) {
            createNote();
        }
        else {
            showLoadingTitle("");
            handleType = DOWN_NOTEMARK_JS;
            if (ObsUtils.getAliOssStsToken(this,"data",false) == null) {
                getAliStsToken();
            }
            else {
                goDownNoteMarkJsUrl();
            }
        }
    }

    @Override
    public void setContentView() {
        setContentView(R.layout.activity_home);
    }

    /**
     * The share view is built once here and reused by showShare and onActivityResult.
     */
    @Override
    public void initViews() {
        fabCreate = findViewById(R.id.fabCreate);
        shareLinkView = new ShareLinkView(this);
    }

    /**
     * Runs setLoginUser before initApiAsk, so UserConfig.userBean is set when startup requests and
     * note keys read it.
     */
    @Override
    public void initDatas() {
        super.initDatas();
        setLoginUser();
        initMkdirs();
        initApiAsk();
        // Tells the Tencent SDK that permission has been granted before any share goes through it.
        Tencent.setIsPermissionGranted(true);
    }

    /**
     * Creates the script, mark temp, mark, thumbnail and thumbnail-base64 folders when they are
     * missing, and keeps four of the paths in fields for the mark and image-report code.
     */
    private void initMkdirs() {
        String jsBasePath = FileUtils.getJsBasePath(HomeActivity.this);
        if (!FileUtils.isFolderExist(jsBasePath)) {FileUtils.makeFolders(jsBasePath);}

        markTempPath = FileUtils.getMarkTempBasePath(this);
        if (!FileUtils.isFolderExist(markTempPath)) {FileUtils.makeFolders(markTempPath);}
        markPath = FileUtils.getMarkBasePath(this);
        if (!FileUtils.isFolderExist(markPath)) {FileUtils.makeFolders(markPath);}

        imgThumbBasePath = FileUtils.getThumbBasePath(this);
        if (!FileUtils.isFolderExist(imgThumbBasePath)) {FileUtils.makeFolders(imgThumbBasePath);}
        imgThumbBase64BasePath = FileUtils.getThumbBase64BasePath(this);
        if (!FileUtils.isFolderExist(imgThumbBase64BasePath)) {FileUtils.makeFolders(imgThumbBase64BasePath);}

    }

    /**
     * Spaces out startup work: the Ali token or script download now, the Huawei IAM token at 250
     * ms, Baidu authorization at 500 ms, fonts at 750 ms, pending image work and the VIP list at
     * 1000 ms, and coupons at 1500 ms. Each credential is requested only when ObsUtils returns
     * none.
     */
    private void initApiAsk() {
        if (ObsUtils.getAliOssStsToken(this,"data",false) == null) {
            getAliStsToken();
        }
        else {
            goDownNoteMarkJsUrl();
        }

        // These runnables run on the handler's thread, so they share the main thread with the
        // message switch above.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (ObsUtils.getHuaweiCloudIAMToken(HomeActivity.this,false) == null) {
                    getHuaweiIAMToken(0);
                }
            }
        },250);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (ObsUtils.getBaiduBosAuth(HomeActivity.this,"img",false) == null) {
                    getBaiduAuthorization();
                }
            }
        },500);
        handler.sendEmptyMessageDelayed(VFS_FONTS,750);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                goHandleMarkImg();
            }
        },1000);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                getVipLists();
            }
        },1000);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                getCouponLists();
            }
        },1500);
    }

    /**
     * Adds the home fragment with commitAllowingStateLoss, which does not throw if the state was
     * already saved, then builds the WebView.
     */
    @Override
    public void setDatas() {
        fragmentManager = getSupportFragmentManager();
        homeFragmet = new HomeFragmet();
        transaction = fragmentManager.beginTransaction();
        transaction.add(R.id.rlContiner,homeFragmet);
        // setWebMsgMonitor follows the fragment commit, so wb is null until this point and
        // ResumeDatas checks it.
        transaction.commitAllowingStateLoss();
        setWebMsgMonitor();
    }

    /**
     * On each resume, this uploads stored handle records and reloads the chat page with a uid,
     * then re-checks reported images after 1 s.
     */
    @Override
    public void ResumeDatas() {
        handleRecords();
        String qiyuId = "todo.list_";
        if (UserConfig.userBean != null) {
            qiyuId += UserConfig.userBean.getUnionid();
        }
        else {
            qiyuId += SharedUtils.getCodeId(this);
        }
        if (wb != null) {
            wb.loadUrl(SharedUtils.getCmsgUrl(this) + "?uid=" + qiyuId);
        }

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                handleVioImgs();
            }
        },1000);
    }

    /**
     * Builds a key from the prefix N and the user id (0 when logged out), creates the local note
     * row, and opens the editor only when the DAO returns a positive id.
     */
    private void createNote() {
        String key = FileUtils.getKey("N",UserConfig.userBean != null ? UserConfig.userBean.getId() : 0);
        long noteId = DaoManager.getInstance(this).createNote(key,1);

        if (noteId > 0) {
            intent = new Intent(HomeActivity.this, NoteEditorActivity.class);
            intent.putExtra("noteId",noteId);
            Jump(intent);
        }
    }

    private void getVipLists() {
        sendParams(apiAskService.vipLists(getPackageName()),0);
    }

    private void getCouponLists() {
        sendParams(apiAskService.couponLists(getPackageName()),0);
    }

    /**
     * Requests a security token using the cached IAM token; with no IAM token it asks for one
     * instead. HuaweiCloudUtils.clearObs is called before the request.
     */
    private void getHuaweiSecuritytoken() {
        HuaweiCloudIAMTokenBean huaweiCloudIAMTokenBean = ObsUtils.getHuaweiCloudIAMToken(HomeActivity.this,false);
        if (huaweiCloudIAMTokenBean != null) {

            HuaweiCloudUtils.clearObs();
            Map<String,String> searHeaderMaps = HuaweiCloudUtils.getIAMTokenHeaders(huaweiCloudIAMTokenBean);

            // initObsApi points the shared obsAskService at a base URL. Each request sets it
            // immediately before building its call, because the base URL differs from request to
            // request.
            initObsApi(huaweiCloudIAMTokenBean.getIamBaseUrl(), ObsAskService.class,true);

            IAMSecurityTokenBean iamSecurityTokenBody = HuaweiCloudUtils.getIAMSecuritytokenBody(huaweiCloudIAMTokenBean.getExpireIn());

            // The HUAWEISECURITY tag lets onSuccess and onFailure match a reply without a body to
            // this request.
            sendParams(((ObsAskService) obsAskService).huaweiSecuritytoken(searHeaderMaps,iamSecurityTokenBody),0, ObsExpiredMsgTypeEnum.HUAWEISECURITY);

        }
        else {
            getHuaweiIAMToken(0);
        }
    }

    /**
     * refreshType is 0 for a normal request and 1 when a reply showed that the token was rejected;
     * the value is passed to the server as is.
     */
    private void getHuaweiIAMToken(int refreshType) {

        Map<String,String> headerMaps = HuaweiCloudUtils.getIAMHeaders();

        initObsApi(SharedUtils.getServiceUrl(this), ObsAskService.class,true);

        sendParams(((ObsAskService) obsAskService).huaweicloudIAMToken(headerMaps,"data",refreshType),0, ObsExpiredMsgTypeEnum.HEIWEIIAMTOKEN);
    }

    /**
     * Asks for the img and transfer authorizations in one request, tagged BAIDUBOS for onFailure.
     */
    private void getBaiduAuthorization() {

        Map<String,String> headerMaps = BaiduBosUtils.getAuthorizationHeaders();

        initObsApi(SharedUtils.getServiceUrl(this), ObsAskService.class,true);

        sendParams(((ObsAskService) obsAskService).baiduAuthorization(headerMaps,"img,transfer"),0, ObsExpiredMsgTypeEnum.BAIDUBOS);
    }

    /**
     * Clears the cached OSS state for all three scopes, then asks for new tokens for the same
     * three scopes in one request, tagged ALIOOS.
     */
    private void getAliStsToken() {

        AliOssUtils.clearOss("img");
        AliOssUtils.clearOss("data");
        AliOssUtils.clearOss("base64");

        initObsApi(SharedUtils.getServiceUrl(this), ObsAskService.class,true);

        Map<String,String> headerMaps = AliOssUtils.getStsHeaders();

        sendParams(((ObsAskService) obsAskService).aliStsToken(headerMaps,"img,data,base64"),0, ObsExpiredMsgTypeEnum.ALIOOS);
    }

    /**
     * Downloads the editor script through a temporary URL signed with the data token. Nothing
     * happens when the file already exists. An empty URL ends the loading state through
     * dissLoading.
     */
    public void goDownNoteMarkJsUrl() {
        String noteMarkPath = UrlUtils.getNoteMarkPath(this);
        if (!FileUtils.isFileExist(noteMarkPath)) {
            String noteMarkUrl = SharedUtils.getNoteMarkUrl(this);
            String tempFileUrl = AliOssUtils.getTempFileUrl(this,ObsUtils.getAliOssStsToken(this,"data",false),noteMarkUrl);
            if (!TextUtils.isEmpty(tempFileUrl)) {
                // Accept-Encoding identity asks for an uncompressed response, so the bytes saved
                // are the file itself.
                FileDownloader.getImpl().create(tempFileUrl)
                        .addHeader("Accept-Encoding", "identity")
                        .setPath(noteMarkPath)
                        .setListener(fileDownloadListener)
                        .start();
            }
            else {
                dissLoading();
            }
        }
    }

    /**
     * Unlike the editor script, the fonts script is fetched from its stored URL without signing;
     * an empty URL skips the download.
     */
    private void goDownVfsFontsJsUrl() {
        String vfsFontsPath = UrlUtils.getVfsFontsPath(this);
        if (!FileUtils.isFileExist(vfsFontsPath)) {
            String vfsFontsUrl = SharedUtils.getVfsFontsUrl(this);
            if (!TextUtils.isEmpty(vfsFontsUrl)) {
                FileDownloader.getImpl().create(vfsFontsUrl)
                        .setPath(vfsFontsPath)
                        .setListener(fileDownloadListener)
                        .start();
            }
        }
    }

    /**
     * Only the create-note path shows a loading title, so the hide message is sent only for
     * DOWN_NOTEMARK_JS; handleType is reset in every case.
     */
    private void dissLoading() {
        if (handleType == DOWN_NOTEMARK_JS) {handler.sendEmptyMessageDelayed(1002,50);}
        handleType = 0;
    }

    /**
     * Shared by both downloads. Only completed and error act, and both go through handleType.
     */
    FileDownloadListener fileDownloadListener = new FileDownloadListener() {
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
        protected void completed(BaseDownloadTask task) {
            onDownCompleted();
        }

        @Override
        protected void error(BaseDownloadTask task, Throwable e) {
            dissLoading();
        }

        @Override
        protected void warn(BaseDownloadTask task) {

        }
    };

    /**
     * Delay before the next order request; handleOrderEvent resets it to 1000 and each unpaid
     * reply raises it by 3500.
     */
    private long orderDelayMillis = 1000L;

    /**
     * Opens the editor only for a create-triggered download, then clears the state and the loading
     * title.
     */
    private void onDownCompleted() {
        if (handleType == DOWN_NOTEMARK_JS) {createNote();}
        dissLoading();
    }


    @Override
    public void setListener() {
        fabCreate.setOnClickListener(this);
    }

    /**
     * Wraps each reply body in a Message whose what depends on the body's class. Fetch, note
     * update and moderation replies also carry the request tag in a map. A body of any other class
     * gets what 0, which handleMessage ignores.
     */
    @Override
    public void onSuccess(Response response, int requestCode, Object tag) {
        super.onSuccess(response, requestCode, tag);

        Map<String,Object> map;
        if (response.body() != null) {
            msg = new Message();
            msg.obj = response.body();
            if (response.body() instanceof AliOssAuthStsTokenBean) {
                msg.what = ALI_OSS_STS_TOKEN;
            }
            else if (response.body() instanceof BaiduBosAuthBean) {
                msg.what = BAIDU_BOS_AUTH;
            }
            else if (response.body() instanceof HuaweiCloudAuthIAMTokenBean) {
                msg.what = HUAWEI_CLOUD_AUTH;
            }
            else if (response.body() instanceof HuaweiIAMSecurityTokenReslutBean) {
                msg.what = HUAWEI_SECURITY_TOKEN;
            }
            else if (response.body() instanceof BaiduFetchResultBean) {
                msg.what = BAIDU_BOS_FETCH;
                map = new HashMap<>();
                map.put("tag",tag);
                map.put("obj",response.body());
                msg.obj = map;
            }
            else if (response.body() instanceof UserLoginBean) {
                msg.what = USER_SEESION;
            }
            else if (response.body() instanceof NoteUpdateBean) {
                msg.what = NOTE_UPDATE;
                map = new HashMap<>();
                map.put("tag", tag);
                map.put("obj", response.body());
                msg.obj = map;
            }
            else if (response.body() instanceof VipListsBean) {
                msg.what = VIP_LISTS;
            }
            else if (response.body() instanceof CouponListsBean) {
                msg.what = COUPON_LISTS;
            }
            else if (response.body() instanceof OrderDetailsBean) {
                msg.what = ORDER_DETAILS;
            }
            else if (response.body() instanceof NoteExamineBean) {
                msg.what = NOTE_EXAMINE;
            }
            else if (response.body() instanceof HuaweiModerationTextReslutBean) {
                msg.what = NOTE_TEXT_MODERATION;
                map = new HashMap<>();
                map.put("tag", tag);
                map.put("obj", response.body());
                msg.obj = map;
            }
            else if (response.body() instanceof NotePassTextBean) {
                msg.what = NOTE_PASS_TEXT;
            }

            // Every reply with a body is handed to the handler, so the code that reads and changes
            // the fields runs on its thread.
            handler.sendMessage(msg);
        }
        else {
            // Handles replies without a body: a Huawei security request, the BOS delete, and
            // NOTEDEL note updates.
            if (tag != null) {
                // Enum tags are compared by identity; string tags are compared by prefix through
                // toString.
                if (tag == ObsExpiredMsgTypeEnum.HUAWEISECURITY) {
                    if (response.code() == 401 || response.code() == 403) {
                        getHuaweiIAMToken(1);
                    }
                    replyEvent(huaweiStObsExpiredEvent,ObsExpiredMsgTypeEnum.ERROR);
                    huaweiStObsExpiredEvent = null;
                }
                else if (tag == MarkImgHandleEnum.DELFETCHIMGKEYS) {
                    // A 200 reply to the BOS delete clears the whole queue and drops delFetchImgs
                    // from the persisted record.
                    if (response.isSuccessful() && response.code() == 200) {
                        delBosImgKeys.clear();
                        setMarkImgKeys(MarkImgHandleEnum.DELFETCHIMGKEYS);
                    }
                }
                else if (tag.toString().startsWith(NOTEDEL)) {
                    // A NOTEDEL update without a body counts as failed, so the old mark key is not
                    // deleted.
                    removeMapDelMarkKeys(tag.toString().replace(NOTEDEL,""));
                }
                else if (tag.toString().startsWith(MODERATION)) {

                }
            }
        }
    }

    /**
     * UnknownHostException is reported as NONET and other errors as ERROR to the expired event
     * waiting for the matching provider. A failed NOTEDEL update drops its mark key from the
     * pending deletes.
     */
    @Override
    public void onFailure(Throwable e, int requestCode, Object tag) {
        super.onFailure(e, requestCode, tag);
        code = ObsExpiredMsgTypeEnum.ERROR;

        if (e instanceof UnknownHostException) {
            code = ObsExpiredMsgTypeEnum.NONET;
        }

        if (tag != null) {
            if (tag == ObsExpiredMsgTypeEnum.ALIOOS) {
                replyEvent(aliObsExpiredEvent,code);
                aliObsExpiredEvent = null;
            }
            else if (tag == ObsExpiredMsgTypeEnum.BAIDUBOS) {
                replyEvent(baiduObsExpiredEvent,code);
                baiduObsExpiredEvent = null;
            }
            else if (tag == ObsExpiredMsgTypeEnum.HEIWEIIAMTOKEN) {
                replyEvent(huaweiIamObsExpiredEvent,code);
                huaweiIamObsExpiredEvent = null;
            }
            else if (tag == ObsExpiredMsgTypeEnum.HUAWEISECURITY) {
                replyEvent(huaweiStObsExpiredEvent,code);
                huaweiStObsExpiredEvent = null;
            }
            else if (tag.toString().startsWith(NOTEDEL)) {
                removeMapDelMarkKeys(tag.toString().replace(NOTEDEL,""));
            }
            else if (tag.toString().startsWith(MODERATION)) {

            }
        }
    }

    /**
     * Other screens raise this when a credential is stale. The event is saved so the result can be
     * returned to it, and the request is started on the UI thread.
     */
    @Override
    protected void handleObsExpired(ObsExpiredEventMsg obsExpiredEvent) {
        if (obsExpiredEvent == null) {return;}
        
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (obsExpiredEvent.getType()) {
                    case ALIOOS:
                        aliObsExpiredEvent = obsExpiredEvent;
                        getAliStsToken();
                        break;
                    case BAIDUBOS:
                        baiduObsExpiredEvent = obsExpiredEvent;
                        getBaiduAuthorization();
                        break;
                    case HEIWEIIAMTOKEN:
                        huaweiIamObsExpiredEvent = obsExpiredEvent;
                        getHuaweiIAMToken(obsExpiredEvent.getRefresh());
                        break;
                    case HUAWEISECURITY:
                        huaweiStObsExpiredEvent = obsExpiredEvent;
                        getHuaweiSecuritytoken();
                        break;
                }
            }
        });
    }

    /**
     * Posts an ObsExpiredReplyEventMsg with the event's type and the result, but only when the
     * sender asked for a reply.
     */
    private void replyEvent(ObsExpiredEventMsg obsExpiredEvent,ObsExpiredMsgTypeEnum obsExpiredMsgTypeEnum) {
        if (obsExpiredEvent != null) {
            if (obsExpiredEvent.isReply()) {
                ObsExpiredReplyEventMsg obsExpiredReplyEventMsg = new ObsExpiredReplyEventMsg();
                obsExpiredReplyEventMsg.setType(obsExpiredEvent.getType());
                obsExpiredReplyEventMsg.setCode(obsExpiredMsgTypeEnum);
                EventBus.getDefault().post(obsExpiredReplyEventMsg);
            }
        }
    }

    /**
     * Events from elsewhere reread the persisted record; the event's own contents are not used.
     */
    @Override
    protected void handleMarkImg(MarkImgHandleEventMsg markImgHandleEvent) {
        if (markImgHandleEvent == null) {return;}

        goHandleMarkImg();
    }

    private void goHandleMarkImg() {
        String value = DiskLruCacheUtils.read(HomeActivity.this, "back_save_handle_key");
        if (TextUtils.isEmpty(value)) {return;}

        // Gson turns the record into a map whose JSON arrays come back as lists, which the casts
        // below rely on.
        Map<String,Object> map = new Gson().fromJson(value,Map.class);
        if (map != null && map.size() > 0) {
            String key = map.get("key") != null ? map.get("key").toString() : "";
            if (TextUtils.isEmpty(key)) {return;}

            if (map.containsKey("delImgs")) {
                if (map.get("delImgs") != null) {
                    if (delOssImgKeys == null) {delOssImgKeys = new ArrayList<>();}
                    List<String> imgs = (List<String>) map.get("delImgs");
                    if (imgs != null && imgs.size() > 0) {
                        for (int i = 0; i < imgs.size(); i++) {
                            delOssImgKeys.add("todo.list/" + key + "/" + imgs.get(i));
                        }
                    }
                    goDeleteOssImage();
                }
            }
            if (map.containsKey("delFetchImgs")) {
                if (map.get("delFetchImgs") != null) {
                    if (delBosImgKeys == null) {delBosImgKeys = new ArrayList<>();}
                    List<String> imgs = (List<String>) map.get("delFetchImgs");
                    if (imgs != null && imgs.size() > 0) {
                        for (int i = 0; i < imgs.size(); i++) {
                            delBosImgKeys.add("todo.list/" + key + "/" + imgs.get(i));
                        }
                    }
                    goDeleteBosImage();
                }
            }
            if (map.containsKey("transformImgs")) {
                if (map.get("transformImgs") != null) {
                    if (transformOssImgKeys == null) {transformOssImgKeys = new ArrayList<>();}
                    List<String> imgs = (List<String>) map.get("transformImgs");
                    if (imgs != null && imgs.size() > 0) {
                        for (int i = 0; i < imgs.size(); i++) {
                            transformOssImgKeys.add("todo.list/" + key + "/" + imgs.get(i));
                        }
                    }
                    goTestingTransformImage();
                }
            }
            if (map.containsKey("fecthImgs")) {
                if (map.get("fecthImgs") != null) {
                    if (fetchTransferObjectKeys == null) {fetchTransferObjectKeys = new ArrayList<>();}
                    List<String> imgs = (List<String>) map.get("fecthImgs");
                    if (imgs != null && imgs.size() > 0) {
                        for (int i = 0; i < imgs.size(); i++) {
                            fetchTransferObjectKeys.add("todo.list/" + key + "/" + imgs.get(i));
                        }
                    }
                    goBosFetchImg(ObsExpiredMsgTypeEnum.BAIDUBOSUN);
                }
            }
            // userImgs is grouped by the note's owner, so notes of the same user share one append
            // to that user's imagelists file.
            if (map.containsKey("userImgs")) {
                if (userObjectKeys == null) {userObjectKeys = new HashMap<>();}
                List<String> imgs = (List<String>) map.get("userImgs");
                TodoNote note = DaoManager.getInstance(HomeActivity.this).findTodoNote(key);

                // A saved key with no local note is skipped here.
                if (imgs != null && imgs.size() > 0 && note != null && note.getUserId() > 0) {
                    // Example: images a.png and b.png for key N1 give a.png,b.png, which is
                    // appended to the user's pending text as {"N1":"a.png,b.png"} followed by a
                    // comma.
                    String imgStr = "";
                    for (int i = 0; i < imgs.size(); i++) {
                        imgStr += imgs.get(i) + ",";
                    }

                    if (!TextUtils.isEmpty(imgStr)) {
                        imgStr = imgStr.substring(0,imgStr.length() - 1);
                    }

                    if (!TextUtils.isEmpty(imgStr)) {
                        Map<String,String> mapCache = new HashMap<>();
                        mapCache.put(key,imgStr);
                        String imgType = userObjectKeys.get(note.getUserId());
                        if (!TextUtils.isEmpty(imgType)) {
                            imgType += new Gson().toJson(mapCache) + ",";
                        }
                        else {
                            imgType = new Gson().toJson(mapCache) + ",";
                        }

                        // The new object is added after any text still pending for that user, so
                        // several saves can go up in one append.
                        userObjectKeys.put(note.getUserId(),imgType);
                    }

                    goUploadUserImgKeys();
                }
            }
        }
    }

    /**
     * Deletes all queued OSS objects in one call. On success the whole queue is cleared, delImgs
     * is dropped from the record, and the deleted keys are logged for moderation. A 500 failure
     * refreshes the Ali token, whose handler calls this again.
     */
    private void goDeleteOssImage() {
        if (delOssImgKeys != null && delOssImgKeys.size() > 0) {

            AliOssStsTokenBean aliOssAuthStsTokenBean = ObsUtils.getAliOssStsToken(HomeActivity.this,"img",true);

            if (aliOssAuthStsTokenBean == null) {getAliStsToken();return;}

            AliOssUtils.deleteImg(HomeActivity.this, aliOssAuthStsTokenBean, delOssImgKeys, new OSSResultHandleCallback() {
                @Override
                public void onSuccess(String key,Object obj) {
                    delOssImgKeys.clear();
                    setMarkImgKeys(MarkImgHandleEnum.DELIMGKEYS);
                    // Marks each deleted image in its note's moderation list, so the markimages
                    // file also records removals.
                    addModerationDel(key);
                }

                @Override
                public void onFailure(String key,int code, String msg) {
                    if (code == 500) {
                        getAliStsToken();
                    }
                }
            });
        }
    }

    private void addModerationDel(String key) {
        if (!TextUtils.isEmpty(key)) {
            String[] keys = key.split(",");
            if (keys != null && keys.length > 0) {
                int keysLength = keys.length;
                if (mapModerations == null) {mapModerations = new HashMap<>();}
                for (int i = 0; i < keysLength; i++) {
                    if (!TextUtils.isEmpty(keys[i])) {
                        String imageName = keys[i].substring(keys[i].lastIndexOf("/") + 1);
                        String noteKey = keys[i].substring(10,keys[i].lastIndexOf("/"));
                        if (!TextUtils.isEmpty(imageName) && !TextUtils.isEmpty(noteKey)) {
                            List<Map> listMap = new ArrayList<>();
                            if (mapModerations.containsKey(noteKey)) {listMap = mapModerations.get(noteKey);}
                            Map<String,Map> addMap = new HashMap<>();
                            Map<String,Integer> addMapData = new HashMap<>();
                            addMapData.put("d",1);
                            addMap.put(imageName,addMapData);
                            listMap.add(addMap);

                            mapModerations.put(noteKey,listMap);
                        }
                    }
                }

                goObsModeration();
            }
        }
    }

    /**
     * Builds a signed POST to the bucket root with the delete query, listing each queued key with
     * .WEBP appended, which is the name goFetchImage stores it under. The reply arrives in
     * onSuccess with the tag DELFETCHIMGKEYS.
     */
    private void goDeleteBosImage() {
        if (delBosImgKeys != null && delBosImgKeys.size() > 0) {
            BaiduBosBean baiduBosBean = ObsUtils.getBaiduBosAuth(HomeActivity.this,"img",true);
            if (baiduBosBean == null) {getBaiduAuthorization();return;}

            Map<String,String> params = new HashMap<>();
            // The delete parameter has an empty value, and the same params map is used for signing
            // and for the request, so both see the same query.
            params.put("delete","");
            Map<String, String> searchHeaderMaps = BaiduBosUtils.getBosAuthorizationHeaders(baiduBosBean, "/", "POST", null, params);

            initObsApi("https://" + baiduBosBean.getEnd_point() + "/", ObsAskService.class,true);

            Map<String, List> objectMaps = new HashMap<>();
            List<Map<String,String>> listObjects = new ArrayList<>();

            int listKeysSize = delBosImgKeys.size();
            for (int i = 0; i < listKeysSize; i++) {
                Map<String,String> key = new HashMap<>();
                key.put("key",delBosImgKeys.get(i) + ".WEBP");
                listObjects.add(key);
            }

            objectMaps.put("objects",listObjects);
            sendParams(((ObsAskService) obsAskService).baiduDelete(searchHeaderMaps,params,objectMaps),0, MarkImgHandleEnum.DELFETCHIMGKEYS);
        }
    }

    /**
     * Loops over a copy, because goTransformImage removes keys from transformOssImgKeys while the
     * loop runs.
     */
    private void goTestingTransformImage() {
        if (transformOssImgKeys != null && transformOssImgKeys.size() > 0) {
            if (ObsUtils.getAliOssStsToken(HomeActivity.this,"img",true) == null) {getAliStsToken();return;}
            List<String> transformOssImgKeysClone = new ArrayList<>(transformOssImgKeys);
            int transformSize = transformOssImgKeysClone.size();
            for (int i = 0; i < transformSize; i++) {
                goTransformImage(transformOssImgKeysClone.get(i));
            }
        }
    }

    /**
     * Starts the OSS transform for one key and removes the key from the queue at once, without
     * waiting for the callback. A 500 failure only refreshes the Ali token.
     */
    private void goTransformImage(String key) {
        if (TextUtils.isEmpty(key)) {return;}
        AliOssStsTokenBean aliOssAuthStsTokenBean = ObsUtils.getAliOssStsToken(HomeActivity.this,"img",true);
        if (aliOssAuthStsTokenBean != null) {
            AliOssUtils.transformImgArchive(HomeActivity.this, aliOssAuthStsTokenBean, key, new OSSResultHandleCallback() {
                @Override
                public void onSuccess(String key,Object obj) {

                }

                @Override
                public void onFailure(String key,int code, String msg) {
                    if (code == 500) {
                        getAliStsToken();
                    }
                }
            });


            if (transformOssImgKeys != null && transformOssImgKeys.size() > 0){
                int imgListSize = transformOssImgKeys.size();
                for (int i = 0; i < imgListSize; i++) {
                    if (transformOssImgKeys.get(i).equals(key)) {
                        transformOssImgKeys.remove(i);
                        break;
                    }
                }
            }
        }
        // Checked after every attempt; only an empty queue drops transformImgs from the persisted
        // record.
        if (transformOssImgKeys == null || transformOssImgKeys.size() <= 0) {
            setMarkImgKeys(MarkImgHandleEnum.TRANSFORMIMGKEYS);
        }
    }

    /**
     * Needs a network, an Ali img token to sign the source URL and, for BAIDUBOSUN, a Baidu
     * transfer authorization. A missing token triggers its request, whose handler calls this
     * again. These checks run before the queue is looked at.
     */
    private void goBosFetchImg(ObsExpiredMsgTypeEnum obsExpiredMsgTypeEnum) {
        if (!NetworkUtils.isNetworkState(HomeActivity.this)) {return;}
        if (ObsUtils.getAliOssStsToken(HomeActivity.this,"img",true) == null) {getAliStsToken();return;}
        if (obsExpiredMsgTypeEnum == ObsExpiredMsgTypeEnum.BAIDUBOSUN) {
            if (ObsUtils.getBaiduBosAuth(HomeActivity.this,"transfer",true) == null) {getBaiduAuthorization();return;}
        }
        // Loops over a copy; keys leave the real queue later, in the BAIDU_BOS_FETCH case, when
        // each fetch reply arrives.
        if (fetchTransferObjectKeys != null && fetchTransferObjectKeys.size() > 0) {
            List<String> fetchTransferObjectKeysClone = new ArrayList<>(fetchTransferObjectKeys);
            int imgListSize = fetchTransferObjectKeysClone.size();
            for (int i = 0; i < imgListSize; i++) {
                getImageLink(fetchTransferObjectKeysClone.get(i), obsExpiredMsgTypeEnum);
            }
        }
    }

    /**
     * Signs a temporary OSS URL with the stored image style; an empty URL skips this key, and it
     * stays queued.
     */
    private void getImageLink(String key,ObsExpiredMsgTypeEnum obsExpiredMsgTypeEnum) {
        AliOssStsTokenBean aliOssAuthStsTokenBean = ObsUtils.getAliOssStsToken(HomeActivity.this,"img",true);
        if (aliOssAuthStsTokenBean != null) {
            String imageUrl = AliOssUtils.getTempImgUrl(HomeActivity.this,aliOssAuthStsTokenBean,key, SharedObsUtils.getAliOssImgStyle(HomeActivity.this));
            if (!TextUtils.isEmpty(imageUrl)) {
                goFetchImage(imageUrl,key, obsExpiredMsgTypeEnum);
            }
        }
    }

    /**
     * Asks Baidu BOS to pull the signed OSS URL synchronously into the object key.WEBP. Only
     * BAIDUBOSUN looks up the transfer authorization; with any other type, or with no
     * authorization, nothing is sent.
     */
    private void goFetchImage(String imgUrl,String key,ObsExpiredMsgTypeEnum obsExpiredMsgTypeEnum) {
        BaiduBosBean baiduBosBean = null;
        if (obsExpiredMsgTypeEnum == ObsExpiredMsgTypeEnum.BAIDUBOSUN) {
            baiduBosBean = ObsUtils.getBaiduBosAuth(HomeActivity.this,"transfer",true);
        }
        if (baiduBosBean != null) {

            Map<String,String> params = new HashMap<>();
            params.put("fetch","");

            // The x-bce headers are kept in a TreeMap, so they reach getBosAuthorizationHeaders in
            // name order.
            SortedMap<String, String> xBceheaders = new TreeMap<>();
            xBceheaders.put("x-bce-fetch-source", imgUrl);
            xBceheaders.put("x-bce-fetch-mode", "sync");

            Map<String, String> searchHeaderMaps = BaiduBosUtils.getBosAuthorizationHeaders(baiduBosBean, key + ".WEBP", "POST", xBceheaders,params);

            initObsApi("https://" + baiduBosBean.getEnd_point() + "/", ObsAskService.class,true);

            Call<BaiduFetchResultBean> baiduFetchResultBeanCall = ((ObsAskService) obsAskService).baiduFetch(searchHeaderMaps,key + ".WEBP",params);
            // The tag FETCHKEY plus the key lets the reply remove exactly this entry from the
            // fetch queue.
            sendParams(baiduFetchResultBeanCall,0,FETCHKEY + key);
        }
    }

    private void goUploadUserImgKeys() {
        if (userObjectKeys == null || userObjectKeys.size() == 0) {return;}

        AliOssStsTokenBean aliOssAuthStsTokenBean = ObsUtils.getAliOssStsToken(HomeActivity.this,"data",true);
        if (aliOssAuthStsTokenBean == null) {getAliStsToken();return;}

        for (Long userId : userObjectKeys.keySet()) {
            TodoUser todoUser = DaoManager.getInstance(HomeActivity.this).findUserId(userId);
            String imgType = userObjectKeys.get(userId);

            if (todoUser != null && !TextUtils.isEmpty(imgType)) {
                // The stored position is only a marker here; the real offset is read from the
                // object head before appending.
                if (todoUser.getImgPosition() > 0) {
                    getUserImgKeysPosition(todoUser.getUnionid(),imgType);
                }
                else {
                    AliOssUtils.isFileExist(HomeActivity.this, aliOssAuthStsTokenBean, "todo.list/imagelists/" + todoUser.getUnionid() + ".json", new OSSResultHandleCallback() {
                        @Override
                        public void onSuccess(String key, Object obj) {
                            if (obj != null) {
                                Boolean isFile = Boolean.valueOf(obj.toString());
                                if (isFile) {
                                    getUserImgKeysPosition(todoUser.getUnionid(),imgType);
                                }
                                else {
                                    appendUploadUserImgKeys(todoUser.getUnionid(),imgType,0);
                                }
                            }
                        }

                        @Override
                        public void onFailure(String key,int code, String msg) {
                            if (code == 500) {
                                getAliStsToken();
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Reads x-oss-next-append-position from the object head, which is the offset an OSS append
     * must continue from. It saves that offset locally and then appends.
     */
    private void getUserImgKeysPosition(String unionid,String imgType) {
        AliOssStsTokenBean aliOssAuthStsTokenBean = ObsUtils.getAliOssStsToken(HomeActivity.this,"data",true);
        if (aliOssAuthStsTokenBean == null) {return;}

        AliOssUtils.getFileInfo(this, aliOssAuthStsTokenBean, "todo.list/imagelists/" + unionid + ".json", new OSSResultHandleCallback() {
            @Override
            public void onSuccess(String key,Object obj) {
                HeadObjectResult headObjectResult = (HeadObjectResult) obj;
                if (headObjectResult != null) {
                    // The header value is read as a string and parsed as a long.
                    long position = Long.valueOf(headObjectResult.getMetadata().getRawMetadata().get("x-oss-next-append-position").toString());

                    DaoManager.getInstance(HomeActivity.this).updateUserImgPosition(unionid,position);
                    appendUploadUserImgKeys(unionid,imgType,position);
                }
            }

            @Override
            public void onFailure(String key,int code, String msg) {
                if (code == 500) {
                    getAliStsToken();
                }
            }
        });
    }

    /**
     * Appends the pending text at position. On success it stores the next position, removes the
     * uploaded text from the pending string, and drops userImgs from the persisted record if the
     * text contains that record's note key.
     */
    private void appendUploadUserImgKeys(String unionid, String imgType,long position) {
        AliOssStsTokenBean aliOssAuthStsTokenBean = ObsUtils.getAliOssStsToken(HomeActivity.this,"data",true);
        if (aliOssAuthStsTokenBean == null) {
            return;
        }
        String markListKeyPath = "todo.list/imagelists/" + unionid + ".json";
        if (!TextUtils.isEmpty(imgType)) {
            AliOssUtils.appendUploadByte(HomeActivity.this, aliOssAuthStsTokenBean, markListKeyPath, imgType, position, new OSSResultHandleCallback() {
                @Override
                public void onSuccess(String key,Object obj) {
                    AppendObjectResult appendObjectResult = (AppendObjectResult) obj;
                    if (appendObjectResult != null) {
                        DaoManager.getInstance(HomeActivity.this).updateUserImgPosition(unionid,appendObjectResult.getNextPosition());
                    }
                    removeUserObjectKeys(unionid,imgType);
                    testingUserImgKeys(imgType);
                }

                @Override
                public void onFailure(String key,int code, String msg) {
                    if (code == 500) {
                        getAliStsToken();
                    }
                }
            });
        }
    }

    /**
     * Removes only the uploaded prefix, so text added for the same user during the upload stays
     * queued. Example: pending A,B, after uploading A, leaves B,.
     */
    private void removeUserObjectKeys(String unionid, String imgType) {
        if (userObjectKeys == null || TextUtils.isEmpty(imgType)) {return;}
        TodoUser todoUser = DaoManager.getInstance(HomeActivity.this).findUnionid(unionid);
        if (todoUser == null) {return;}
        String pending = userObjectKeys.get(todoUser.getId());
        if (pending != null && pending.startsWith(imgType)) {
            pending = pending.substring(imgType.length());
            if (TextUtils.isEmpty(pending)) {userObjectKeys.remove(todoUser.getId());}
            else {userObjectKeys.put(todoUser.getId(),pending);}
        }
    }

    /**
     * Uses a substring test of the record's note key within the uploaded text, such as N1 inside
     * {"N1":"a.png"},.
     */
    private void testingUserImgKeys(String imgType) {
        String value = DiskLruCacheUtils.read(HomeActivity.this, "back_save_handle_key");
        if (TextUtils.isEmpty(value)) {return;}

        Map<String,Object> map = new Gson().fromJson(value,Map.class);
        if (map != null && map.size() > 0) {
            String key = map.get("key") != null ? map.get("key").toString() : "";
            if (!TextUtils.isEmpty(key)) {
                if (imgType.indexOf(key) > -1) {
                    setMarkImgKeys(MarkImgHandleEnum.USERIMGKEYS);
                }
            }
        }
    }

    /**
     * Rewrites the persisted record without the finished category, so goHandleMarkImg does not
     * queue that category again on a later run.
     */
    private void setMarkImgKeys(MarkImgHandleEnum markImgHandleEnum) {
        String value = DiskLruCacheUtils.read(HomeActivity.this, "back_save_handle_key");
        if (TextUtils.isEmpty(value)) {return;}

        Map<String,Object> map = new Gson().fromJson(value,Map.class);
        if (map != null && map.size() > 0) {
            if (markImgHandleEnum == MarkImgHandleEnum.DELIMGKEYS) {
                if (map.containsKey("delImgs")) {
                    if (map.get("delImgs") != null) {
                        map.remove("delImgs");
                    }
                }
            }
            if (markImgHandleEnum == MarkImgHandleEnum.DELFETCHIMGKEYS) {
                if (map.containsKey("delFetchImgs")) {
                    if (map.get("delFetchImgs") != null) {
                        map.remove("delFetchImgs");
                    }
                }
            }
            if (markImgHandleEnum == MarkImgHandleEnum.FETCHIMGKEYS) {
                if (map.containsKey("fecthImgs")) {
                    if (map.get("fecthImgs") != null) {
                        map.remove("fecthImgs");
                    }
                }
            }
            if (markImgHandleEnum == MarkImgHandleEnum.TRANSFORMIMGKEYS) {
                if (map.containsKey("transformImgs")) {
                    if (map.get("transformImgs") != null) {
                        map.remove("transformImgs");
                    }
                }
            }
            if (markImgHandleEnum == MarkImgHandleEnum.USERIMGKEYS) {
                if (map.containsKey("userImgs")) {
                    if (map.get("userImgs") != null) {
                        map.remove("userImgs");
                    }
                }
            }

            // The record is written back even when no entry was removed.
            DiskLruCacheUtils.write(HomeActivity.this, "back_save_handle_key",new Gson().toJson(map));
        }
    }

    /**
     * Adds {imgKey: obj} to the note's moderation list and starts the append chain; events missing
     * a note key or an image key are dropped.
     */
    @Override
    protected void handleObsModeration(ObsModerationEventMsg obsModerationEvent) {
        if (obsModerationEvent == null) {return;}
        if (TextUtils.isEmpty(obsModerationEvent.getKey()) || TextUtils.isEmpty(obsModerationEvent.getImgKey())) {return;}

        if (mapModerations == null) {mapModerations = new HashMap<>();}
        List<Map> listMap = new ArrayList<>();
        if (mapModerations.containsKey(obsModerationEvent.getKey())) {listMap = mapModerations.get(obsModerationEvent.getKey());}
        Map<String,Object> addMap = new HashMap<>();
        addMap.put(obsModerationEvent.getImgKey(),obsModerationEvent.getObj());
        listMap.add(addMap);

        mapModerations.put(obsModerationEvent.getKey(),listMap);

        goObsModeration();
    }

    /**
     * Handles one note at a time. It sets isUploadModeration and starts the chain for the first
     * note that has entries, then returns. Each step of the chain clears the flag on failure or at
     * the end, and success calls this method again for the next note.
     */
    private void goObsModeration() {
        if (ObsUtils.getAliOssStsToken(HomeActivity.this,"data",true) == null) {getAliStsToken();return;}
        // The flag is checked after the token, so a missing token is requested even while an
        // append is running.
        if (isUploadModeration) {return;}

        if (mapModerations == null) {return;}
        List<Map> listMap = null;
        for (String key : mapModerations.keySet()) {
            listMap = mapModerations.get(key);
            if (listMap != null && listMap.size() > 0) {
                isUploadModeration = true;
                isModerationFileExit(key,listMap);
                return;
            }
        }
    }

    /**
     * A stored imagePosition above 0 means the markimages file was appended before. Otherwise the
     * OSS existence check chooses between reading its position and creating the file at position
     * 0.
     */
    private void isModerationFileExit(String key,List<Map> listMap) {
        TodoNote todoNote = DaoManager.getInstance(HomeActivity.this).findTodoNote(key);
        if (todoNote != null && todoNote.getImagePosition() > 0) {
            getModerationFilePosition(key,listMap);
        }
        else {
            String markImageListKeyPath = "todo.list/markimages/" + key + ".json";
            AliOssStsTokenBean aliOssAuthStsTokenBean = ObsUtils.getAliOssStsToken(HomeActivity.this,"data",true);
            if (aliOssAuthStsTokenBean == null) {isUploadModeration = false;return;}
            AliOssUtils.isFileExist(HomeActivity.this, aliOssAuthStsTokenBean, markImageListKeyPath, new OSSResultHandleCallback() {
                @Override
                public void onSuccess(String markKey,Object obj) {
                    if (obj != null) {
                        Boolean isFile = Boolean.valueOf(obj.toString());
                        if (isFile) {
                            getModerationFilePosition(key,listMap);
                        }
                        else {
                            appendUploadModerationFile(key,listMap,0);
                        }
                    }
                    else {
                        isUploadModeration = false;
                    }
                }

                @Override
                public void onFailure(String markKey,int code, String msg) {
                    isUploadModeration = false;
                    if (code == 500) {
                        getAliStsToken();
                    }
                }
            });
        }
    }

    /**
     * Reads the file's next append position from its head, stores it on the note, and appends
     * there; any failure clears isUploadModeration.
     */
    private void getModerationFilePosition(String key, List<Map> listMap) {
        String markListKeyPath = "todo.list/markimages/" + key + ".json";
        AliOssStsTokenBean aliOssAuthStsTokenBean = ObsUtils.getAliOssStsToken(HomeActivity.this,"data",true);
        if (aliOssAuthStsTokenBean == null) {isUploadModeration = false;return;}
        AliOssUtils.getFileInfo(this, aliOssAuthStsTokenBean, markListKeyPath, new OSSResultHandleCallback() {
            @Override
            public void onSuccess(String markKey,Object obj) {
                HeadObjectResult headObjectResult = (HeadObjectResult) obj;
                if (headObjectResult != null) {
                    long position = Long.valueOf(headObjectResult.getMetadata().getRawMetadata().get("x-oss-next-append-position").toString());
                    DaoManager.getInstance(HomeActivity.this).updateTodoNoteImagePosition(key,position);
                    appendUploadModerationFile(key,listMap,position);
                }
                else {
                    isUploadModeration = false;
                }
            }

            @Override
            public void onFailure(String markKey,int code, String msg) {
                isUploadModeration = false;
                if (code == 500) {
                    getAliStsToken();
                }
            }
        });
    }

    /**
     * Serializes the list, strips the outer brackets and appends the result, with a leading comma
     * unless it starts at 0. Example: [{"a":1},{"b":2}] appends {"a":1},{"b":2}. On success,
     * entries whose JSON appears in the uploaded text are removed, so entries added meanwhile stay
     * queued.
     */
    private void appendUploadModerationFile(String key, List<Map> listMap,long position) {
        String markListKeyPath = "todo.list/markimages/" + key + ".json";
        AliOssStsTokenBean aliOssAuthStsTokenBean = ObsUtils.getAliOssStsToken(HomeActivity.this,"data",true);
        if (aliOssAuthStsTokenBean == null) {isUploadModeration = false;return;}
        String listMapUpload = new Gson().toJson(listMap);
        if (!TextUtils.isEmpty(listMapUpload)) {
            String listMapUploadSub = listMapUpload.substring(1,listMapUpload.length() - 1);
            AliOssUtils.appendUploadByte(HomeActivity.this,aliOssAuthStsTokenBean,markListKeyPath,(position > 0 ? "," : "") + listMapUploadSub,position,new OSSResultHandleCallback(){
                @Override
                public void onSuccess(String markKey,Object obj) {
                    AppendObjectResult appendObjectResult = (AppendObjectResult) obj;
                    if (appendObjectResult != null) {
                        DaoManager.getInstance(HomeActivity.this).updateTodoNoteImagePosition(key,appendObjectResult.getNextPosition());
                    }

                    isUploadModeration = false;

                    // The loop lowers i and the size after each removal, so the next entry is not
                    // skipped.
                    if (mapModerations.get(key) != null) {
                        List<Map> listMapCache = mapModerations.get(key);

                        int listMapCacheSize = listMapCache.size();
                        for (int i = 0; i < listMapCacheSize; i++) {
                            Map itemMap = listMapCache.get(i);
                            String itemMapUpload = new Gson().toJson(itemMap);
                            if (listMapUpload.indexOf(itemMapUpload) > -1) {
                                listMapCache.remove(i);
                                i--;
                                listMapCacheSize--;
                            }
                        }
                        mapModerations.put(key,listMapCache);
                    }

                    goObsModeration();
                }

                @Override
                public void onFailure(String markKey,int code, String msg) {
                    isUploadModeration = false;
                    if (code == 500) {
                        getAliStsToken();
                    }
                }
            });
        }
        else {
            isUploadModeration = false;
        }
    }

    /**
     * CHANGE: optionally rewrites the temp mark file from the disk cache, copies it under a new
     * mark key, stores the event and uploads it. CHANGEEQUAL: reuses the note's current mark key,
     * appends a history entry and pushes changed note fields.
     */
    @Override
    protected void handleMarkDataSave(MarkDataSaveEventMsg markDataSaveEvent) {
        if (markDataSaveEvent == null) {return;}

        if (markDataSaveEvent.getType() == MarkDataSaveEnum.CHANGE) {
            if (markDataSaveEvent.getDiskWrite()) {writeTempMarkFile(markDataSaveEvent);}
            // setMkey receives null when the copy fails, and goUploadMarkFile then uploads the
            // temp file under a new key.
            markDataSaveEvent.setMkey(createNewMarkFile(markDataSaveEvent));
            this.markDataSaveEvent = markDataSaveEvent;
            goUploadMarkFile();
        }
        else if (markDataSaveEvent.getType() == MarkDataSaveEnum.CHANGEEQUAL) {
            // A note that is not found locally ignores the event.
            TodoNote todoNote = DaoManager.getInstance(this).findTodoNote(markDataSaveEvent.getKey());
            if (todoNote != null) {
                markDataSaveEvent.setMkey(todoNote.getMkey());
                this.markDataSaveEvent = markDataSaveEvent;
                goAppendMarkHistoryFile();

                if (todoNote != null) {
                    if (todoNote.getIsChange()) {
                        updateCloudNote(todoNote);
                    }
                }
            }
        }
    }

    /**
     * Takes the cached mark JSON stored under the lower-cased note key, sets version, prev and
     * position from the event, and writes it Base64-encoded to <markTempPath><key>.jmark,
     * replacing any older file.
     */
    private void writeTempMarkFile(MarkDataSaveEventMsg markDataSaveEvent) {
        String jmarkjson = DiskLruCacheUtils.read(this,markDataSaveEvent.getKey().toLowerCase());
        if (!TextUtils.isEmpty(jmarkjson)) {
            MarkDataBean markDataBean = new Gson().fromJson(jmarkjson,MarkDataBean.class);
            String tempMarkPath = markTempPath + markDataSaveEvent.getKey() + ".jmark";
            if (FileUtils.isFileExist(tempMarkPath)) {FileUtils.deleteFile(tempMarkPath);}
            markDataBean.setVersion(markDataSaveEvent.getVersion());
            markDataBean.setPrev(markDataSaveEvent.getPrev());
            markDataBean.setPosition(markDataSaveEvent.getPosition());

            // The flag 2 equals Base64.NO_WRAP, which is used by name elsewhere in this class, so
            // the encoded text is a single line.
            FileUtils.writeFile(tempMarkPath,Base64.encodeToString(new Gson().toJson(markDataBean).getBytes(StandardCharsets.UTF_8),2),false);
        }
    }

    /**
     * Copies the temp file to <markPath><newKey>.jmark and returns the new key. It returns null
     * when the temp file is missing or the copy fails.
     */
    private String createNewMarkFile(MarkDataSaveEventMsg markDataSaveEvent) {
        String mKey = FileUtils.getKey("N",UserConfig.userBean != null ? UserConfig.userBean.getId() : 0);
        String tempMarkPath = markTempPath + markDataSaveEvent.getKey() + ".jmark";
        if (FileUtils.isFileExist(tempMarkPath)) {
            String markPathNew = markPath + mKey + ".jmark";
            if (FileUtils.isFileExist(markPathNew)) {FileUtils.deleteFile(markPathNew);}
            if (FileUtils.copyFile(tempMarkPath,markPathNew)) {
                return mKey;
            }
        }

        return null;
    }

    private void goUploadMarkFile() {
        String huaweiCloudIAMToken = SharedObsUtils.getHuaweiCloudIAMToken(this);
        HuaweiCloudIAMTokenBean huaweiCloudIAMTokenBean = new Gson().fromJson(huaweiCloudIAMToken,HuaweiCloudIAMTokenBean.class);
        if (huaweiCloudIAMTokenBean == null) {getHuaweiIAMToken(0);return;}
        HuaweiIAMSecurityTokenBean huaweiIAMSecurityTokenBean = ObsUtils.getHuaweiIAMSecurityToken(HomeActivity.this,false);
        if (huaweiIAMSecurityTokenBean == null) {
            getHuaweiSecuritytoken();
        }
        else {
            if (markDataSaveEvent != null) {
                if (markDataSaveEvent.getType() == MarkDataSaveEnum.CHANGE) {
                    String markFilePathTemp = markTempPath + markDataSaveEvent.getKey() + ".jmark";
                    // Falls back to the temp file when the event has no mark key.
                    String markFilePath = !TextUtils.isEmpty(markDataSaveEvent.getMkey()) ? markPath + markDataSaveEvent.getMkey() + ".jmark" : markFilePathTemp;
                    if (FileUtils.isFileExist(markFilePath)) {
                        String markKey = markDataSaveEvent.getMkey();
                        // A key generated here is stored on the event, so uploadMarkFileSuccess
                        // saves the same key the object was uploaded under.
                        if (TextUtils.isEmpty(markKey)) {
                            markKey = FileUtils.getKey("N",UserConfig.userBean != null ? UserConfig.userBean.getId() : 0);
                            markDataSaveEvent.setMkey(markKey);
                        }
                        HuaweiCloudUtils.uploadFile(huaweiIAMSecurityTokenBean, huaweiCloudIAMTokenBean, "backups", "todo.list/markdata/" + markKey + ".jmark", markFilePath, new OBSResultHandleCallback() {
                            @Override
                            public void onSuccess(String objectKey, Object obj) {
                                uploadMarkFileSuccess();
                            }

                            @Override
                            public void onFailure(String objectKey,int code, String failMsg) {
                                if (code == 500) {
                                    getHuaweiSecuritytoken();
                                }
                            }
                        });
                    }
                }
            }
        }

    }

    /**
     * The note's previous mark key becomes a pending delete, and the new key is saved on the note
     * and queued for the user's mark list. Logged-in notes (userId above 0) report to the server
     * tagged NOTEDEL plus the old key, so the delete waits for that reply; other notes delete at
     * once.
     */
    private void uploadMarkFileSuccess() {
        if (markDataSaveEvent == null || TextUtils.isEmpty(markDataSaveEvent.getKey())) {return;}
        String mkey = "";
        TodoNote todoNote = DaoManager.getInstance(HomeActivity.this).findTodoNote(markDataSaveEvent.getKey());
        if (todoNote != null) {
            if (mapDelMarkKeys == null) {mapDelMarkKeys = new HashMap<>();}
            // An empty previous key adds no pending delete, and the tag below is then just
            // NOTEDEL, which matches nothing in removeMapDelMarkKeys.
            if (!TextUtils.isEmpty(todoNote.getMkey())) {
                mkey = todoNote.getMkey();
                mapDelMarkKeys.put(mkey,false);
            }

            DaoManager.getInstance(this).updateTodoNoteMkey(todoNote.getId(),markDataSaveEvent.getMkey(),markDataSaveEvent.getVersion());
            ObsMarkListsEventMsg obsMarkListsEventMsg = new ObsMarkListsEventMsg();
            obsMarkListsEventMsg.setType(ObsMarkListsEnum.MKEY);
            obsMarkListsEventMsg.setNoteId(todoNote.getId());
            obsMarkListsEventMsg.setTimeStamp(TimeUtils.getCurrentTime());
            obsMarkListsEventMsg.setMkey(markDataSaveEvent.getMkey());
            handleObsMarkList(obsMarkListsEventMsg);
        }

        if (todoNote != null && todoNote.getUserId() > 0) {
            params = new HashMap<>();
            params.put("id","" + todoNote.getNoteId());
            params.put("mkey",markDataSaveEvent.getMkey());
            params.put("position","" + markDataSaveEvent.getPosition());
            params.put("prev","" + markDataSaveEvent.getPrev());
            params.put("ver","" + markDataSaveEvent.getVersion());
            sendParams(apiAskService.noteUpdate(params),0,NOTEDEL + mkey);
        }
        else {
            goDelMarkFile();
        }

        // History must be appended before the event is cleared, because goAppendMarkHistoryFile
        // reads markDataSaveEvent; it clears the field itself.
        if (markDataSaveEvent.getBack()) {
            goAppendMarkHistoryFile();
            if (todoNote != null) {
                if (todoNote.getIsChange()) {
                    TodoNote finalTodoNote = todoNote;
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            updateCloudNote(finalTodoNote);
                        }
                    },100);
                }
            }
        }

        // Clearing the event keeps a later token-triggered goUploadMarkFile from uploading the
        // same save again.
        markDataSaveEvent = null;
    }

    /**
     * Sends the note's id, title, description and an image URL to the server; notes without a
     * server id are skipped.
     */
    private void updateCloudNote(TodoNote todoNote) {
        if (todoNote != null) {
            if (todoNote.getNoteId() > 0) {
                params = new HashMap<>();
                params.put("id","" + String.valueOf(todoNote.getNoteId()));
                // Custom titles are left alone. Otherwise the title is sent, or the placeholder
                // [文本] when it is empty.
                if (!todoNote.getIsCustomTitle()) {
                    params.put("title", (!TextUtils.isEmpty(todoNote.getTitle()) ? todoNote.getTitle() : "[文本]"));
                }
                if (!TextUtils.isEmpty(todoNote.getDescription())) {params.put("description", todoNote.getDescription());}
                String imgUrl = todoNote.getImgUrl();
                if (!TextUtils.isEmpty(imgUrl)) {
                    String matchUrl = "/assets/note/images/";
                    if (imgUrl.toLowerCase().indexOf("/assets/note/images/") > -1) {
                        //是否为已检测通过的图片
                        if (imgUrl.toLowerCase().indexOf("/assets/note/images/success/") > -1) {
                            matchUrl = "/assets/note/images/success/";
                        }

                        String baiduBosImgBaseUrl = SharedUtils.getImgBaseUrl(HomeActivity.this,matchUrl.equals("/assets/note/images/success/") ? "img" : "transfer");
                        baiduBosImgBaseUrl += (!baiduBosImgBaseUrl.endsWith("/") ? "/" : "") + "todo.list/" + todoNote.getKey() + "/" + imgUrl.substring(imgUrl.toLowerCase().indexOf(matchUrl) + matchUrl.length());
                        baiduBosImgBaseUrl += ".WEBP";

                        imgUrl = baiduBosImgBaseUrl;
                    }
                    params.put("imgUrl", imgUrl);
                }
                else {
                    // No image is sent as the text 404 not found; goAppendObsMarkList turns the
                    // same text into an empty imgUrl.
                    params.put("imgUrl","404 not found");
                }

                sendParams(apiAskService.noteUpdate(params),0);
            }
        }
    }

    /**
     * Removes a key from the pending deletes; empty keys and a null map are ignored.
     */
    private void removeMapDelMarkKeys(String mKey) {
        if (!TextUtils.isEmpty(mKey)) {
            if (mapDelMarkKeys != null) {
                if (mapDelMarkKeys.containsKey(mKey)) {
                    mapDelMarkKeys.remove(mKey);
                }
            }
        }
    }

    /**
     * Deletes the backup object of every pending (false) mark key, and each successful delete
     * removes its key. Missing tokens trigger requests whose handlers call this method again.
     */
    private void goDelMarkFile() {
        if (mapDelMarkKeys == null || mapDelMarkKeys.size() == 0) {return;}

        List<String> delMarkKeysList = new ArrayList<>();
        for (String mKey : mapDelMarkKeys.keySet()) {
            if (!mapDelMarkKeys.get(mKey)) {
                delMarkKeysList.add(mKey);
            }
        }

        if (delMarkKeysList.size() == 0) {return;}

        String huaweiCloudIAMToken = SharedObsUtils.getHuaweiCloudIAMToken(this);
        HuaweiCloudIAMTokenBean huaweiCloudIAMTokenBean = new Gson().fromJson(huaweiCloudIAMToken,HuaweiCloudIAMTokenBean.class);
        if (huaweiCloudIAMTokenBean == null) {getHuaweiIAMToken(0);return;}
        HuaweiIAMSecurityTokenBean huaweiIAMSecurityTokenBean = ObsUtils.getHuaweiIAMSecurityToken(HomeActivity.this,true);
        if (huaweiIAMSecurityTokenBean == null) {
            getHuaweiSecuritytoken();
        }
        else {
           int delKeysListSize = delMarkKeysList.size();
           for (int i = 0; i < delKeysListSize; i++) {
               HuaweiCloudUtils.deleteFile(huaweiIAMSecurityTokenBean, huaweiCloudIAMTokenBean, "backups", "todo.list/markdata/" + delMarkKeysList.get(i) +".jmark", new OBSResultHandleCallback() {
                   @Override
                   public void onSuccess(String objectKey, Object obj) {
                       if (!TextUtils.isEmpty(objectKey)) {
                           String mkey = objectKey.replace("todo.list/markdata/","").replace(".jmark","");
                           removeMapDelMarkKeys(mkey);
                       }
                   }

                   @Override
                   public void onFailure(String objectKey,int code, String failMsg) {
                       if (code == 500) {
                           getHuaweiSecuritytoken();
                       }
                   }
               });
           }
        }
    }

    private void goAppendMarkHistoryFile() {
        if (markDataSaveEvent == null) {return;}
        String huaweiCloudIAMToken = SharedObsUtils.getHuaweiCloudIAMToken(this);
        HuaweiCloudIAMTokenBean huaweiCloudIAMTokenBean = new Gson().fromJson(huaweiCloudIAMToken,HuaweiCloudIAMTokenBean.class);
        if (huaweiCloudIAMTokenBean == null) {getHuaweiIAMToken(0);return;}
        HuaweiIAMSecurityTokenBean huaweiIAMSecurityTokenBean = ObsUtils.getHuaweiIAMSecurityToken(HomeActivity.this,true);
        if (huaweiIAMSecurityTokenBean == null) {
            getHuaweiSecuritytoken();
            return;
        }
        TodoNote todoNote = DaoManager.getInstance(HomeActivity.this).findTodoNote(markDataSaveEvent.getKey());
        if (todoNote != null) {
            Map<String,Object> markHistoryData = new HashMap<>();
            markHistoryData.put("title",todoNote.getDescription());
            markHistoryData.put("timeStamp",TimeUtils.getCurrentTime());
            markHistoryData.put("position",markDataSaveEvent.getPosition());
            String key = markDataSaveEvent.getKey();
            // Every 15th version starting at 1 (1, 16, 31 and so on) first copies the mark file
            // from backups to history and adds its mkey to the entry.
            if (markDataSaveEvent.getVersion() % 15 == 1 && !TextUtils.isEmpty(markDataSaveEvent.getMkey())) {

                HuaweiCloudUtils.copyFile(huaweiIAMSecurityTokenBean, huaweiCloudIAMTokenBean, "backups","history", "todo.list/markdata/" + markDataSaveEvent.getMkey() + ".jmark", new OBSResultHandleCallback() {
                    @Override
                    public void onSuccess(String objectKey, Object obj) {
                        if (!TextUtils.isEmpty(objectKey)) {
                            String mkey = objectKey.replace("todo.list/markdata/","").replace(".jmark","");
                            markHistoryData.put("mkey",mkey);
                            getAppendMarkHistoryFile(markHistoryData,key);
                        }
                    }

                    @Override
                    public void onFailure(String objectKey,int code, String failMsg) {
                        if (code == 500) {
                            getHuaweiSecuritytoken();
                        }
                    }
                });
            }
            else {
                getAppendMarkHistoryFile(markHistoryData,key);
            }
        }

        // The event is cleared right away; the copy callback uses the map and key captured above.
        markDataSaveEvent = null;
    }

    /**
     * Reads the history file's next append position. A 404 means there is no file yet, so the
     * append starts at 0.
     */
    private void getAppendMarkHistoryFile(Map<String, Object> markHistoryData,String key) {
        String huaweiCloudIAMToken = SharedObsUtils.getHuaweiCloudIAMToken(this);
        HuaweiCloudIAMTokenBean huaweiCloudIAMTokenBean = new Gson().fromJson(huaweiCloudIAMToken,HuaweiCloudIAMTokenBean.class);
        HuaweiIAMSecurityTokenBean huaweiIAMSecurityTokenBen = ObsUtils.getHuaweiIAMSecurityToken(HomeActivity.this,true);
        if (huaweiCloudIAMTokenBean == null || huaweiIAMSecurityTokenBen == null) {return;}

        HuaweiCloudUtils.getFileInfo(huaweiIAMSecurityTokenBen, huaweiCloudIAMTokenBean, "history", "todo.list/historyprocess/" + key + ".json", new OBSResultHandleCallback() {
            @Override
            public void onSuccess(String objectKey, Object responseObj) {
                if (responseObj != null) {
                    ObjectMetadata objectMetadata = (ObjectMetadata) responseObj;
                    goAppendMarkHistoryFileUploud(markHistoryData,key,objectMetadata.getNextPosition(),huaweiIAMSecurityTokenBen);
                }
            }

            @Override
            public void onFailure(String objectKey,int code, String failMsg) {
                if (code == 500) {
                    getHuaweiSecuritytoken();
                }
                else if (code == 404){
                    goAppendMarkHistoryFileUploud(markHistoryData,key,0,huaweiIAMSecurityTokenBen);
                }
            }
        });
    }

    /**
     * Each entry is the Base64 of its JSON, with a comma before every entry after the first. The
     * callback is empty, so the result of the append is not checked.
     */
    private void goAppendMarkHistoryFileUploud(Map<String, Object> markHistoryData,String key,long position,HuaweiIAMSecurityTokenBean huaweiIAMSecurityTokenBen) {

        String huaweiCloudIAMToken = SharedObsUtils.getHuaweiCloudIAMToken(this);
        HuaweiCloudIAMTokenBean huaweiCloudIAMTokenBean = new Gson().fromJson(huaweiCloudIAMToken,HuaweiCloudIAMTokenBean.class);

        String markHistoryAppendPath = "todo.list/historyprocess/" + key + ".json";

        String markListsUploud = Base64.encodeToString(new Gson().toJson(markHistoryData).getBytes(StandardCharsets.UTF_8),2);
        if (!TextUtils.isEmpty(markListsUploud)) {
            HuaweiCloudUtils.appendUploadByte(huaweiIAMSecurityTokenBen,huaweiCloudIAMTokenBean,"history", markHistoryAppendPath, (position > 0 ? "," : "") + markListsUploud, position, new OBSResultHandleCallback(){});
        }
    }

    /**
     * Queues the event and tries to upload; a null event is ignored.
     */
    @Override
    protected void handleObsMarkList(ObsMarkListsEventMsg obsMarkListsEventMsg) {
        if (obsMarkListsEventMsg == null) {return;}
        if (listObsMarks == null) {listObsMarks = new ArrayList<>();}
        listObsMarks.add(obsMarkListsEventMsg);
        goAppendObsMarkList();
    }

    /**
     * Walks the queue and removes events that lack a note, a logged-in owner, a user row or any
     * field to send. The first usable event is sent as {noteKey:{fields, timeStamp}},
     * isAppendMarkList is set, and the append chain starts.
     */
    private void goAppendObsMarkList() {
        String huaweiCloudIAMToken = SharedObsUtils.getHuaweiCloudIAMToken(this);
        HuaweiCloudIAMTokenBean huaweiCloudIAMTokenBean = new Gson().fromJson(huaweiCloudIAMToken,HuaweiCloudIAMTokenBean.class);
        if (huaweiCloudIAMTokenBean == null) {getHuaweiIAMToken(0);return;}
        HuaweiIAMSecurityTokenBean huaweiIAMSecurityTokenBean = ObsUtils.getHuaweiIAMSecurityToken(HomeActivity.this,false);
        if (huaweiIAMSecurityTokenBean == null) {
            getHuaweiSecuritytoken();
            return;
        }
        // Tokens are checked first, so a missing token is requested even while an append is
        // running.
        if (isAppendMarkList) {return;}

        if (listObsMarks != null && listObsMarks.size() > 0) {
            int listObsMarkClSize = listObsMarks.size();
            for (int i = 0; i < listObsMarkClSize; i++) {
                Boolean isMark = false;
                ObsMarkListsEventMsg obsMarkListsEventMsg = listObsMarks.get(i);

                if (obsMarkListsEventMsg != null && obsMarkListsEventMsg.getNoteId() > 0) {
                    TodoNote todoNote = DaoManager.getInstance(HomeActivity.this).findTodoNote(obsMarkListsEventMsg.getNoteId());
                    if (todoNote != null && todoNote.getUserId() > 0) {
                       TodoUser todoUser = DaoManager.getInstance(HomeActivity.this).findUserId(todoNote.getUserId());
                       if (todoUser != null) {
                           Map<String,Object> appendListMaps = new HashMap<>();
                           if (!TextUtils.isEmpty(obsMarkListsEventMsg.getDesc())) {appendListMaps.put("desc",obsMarkListsEventMsg.getDesc());}
                           if (!TextUtils.isEmpty(obsMarkListsEventMsg.getTitle())) {appendListMaps.put("title",obsMarkListsEventMsg.getTitle());}
                           // imgUrl is sent only for IMG and DESC events, and the text 404 not
                           // found becomes an empty string.
                           if (obsMarkListsEventMsg.getType() == ObsMarkListsEnum.IMG || obsMarkListsEventMsg.getType() == ObsMarkListsEnum.DESC) {if (!TextUtils.isEmpty(obsMarkListsEventMsg.getImg())) {appendListMaps.put("imgUrl",obsMarkListsEventMsg.getImg().equals("404 not found") ? "" : obsMarkListsEventMsg.getImg());}}
                           if (!TextUtils.isEmpty(obsMarkListsEventMsg.getMkey())) {appendListMaps.put("mkey",obsMarkListsEventMsg.getMkey());}
                           // del is included only when it is -1 or higher.
                           if (obsMarkListsEventMsg.getDel() >= -1) {appendListMaps.put("del",obsMarkListsEventMsg.getDel());}
                           if (appendListMaps.size() > 0) {
                               isMark = true;
                               appendListMaps.put("timeStamp", obsMarkListsEventMsg.getTimeStamp());
                               this.isAppendMarkList = isMark;

                               Map<String,Map> markListsMap = new HashMap<>();
                               markListsMap.put(todoNote.getKey(),appendListMaps);

                               getAppendObsMarkList(todoUser.getUnionid(),markListsMap);

                               return;
                           }
                       }
                    }
                }

                // After a removal, i and the size are lowered so the next event is not skipped.
                if (!isMark) {
                    listObsMarks.remove(i);
                    i--;
                    listObsMarkClSize--;
                }
            }
        }
    }

    private void getAppendObsMarkList(String unionid,Map<String,Map> markListsMap) {
        String huaweiCloudIAMToken = SharedObsUtils.getHuaweiCloudIAMToken(this);
        HuaweiCloudIAMTokenBean huaweiCloudIAMTokenBean = new Gson().fromJson(huaweiCloudIAMToken,HuaweiCloudIAMTokenBean.class);
        HuaweiIAMSecurityTokenBean huaweiIAMSecurityTokenBen = ObsUtils.getHuaweiIAMSecurityToken(HomeActivity.this,true);
        if (huaweiCloudIAMTokenBean == null || huaweiIAMSecurityTokenBen == null) {isAppendMarkList = false;return;}

        HuaweiCloudUtils.getFileInfo(huaweiIAMSecurityTokenBen, huaweiCloudIAMTokenBean, "backups", "todo.list/marklists/" + unionid + ".json", new OBSResultHandleCallback() {
            @Override
            public void onSuccess(String objectKey, Object responseObj) {
                if (responseObj != null) {
                    ObjectMetadata objectMetadata = (ObjectMetadata) responseObj;
                    goAppendMarkListFileUploud(unionid,markListsMap,objectMetadata.getNextPosition(),huaweiIAMSecurityTokenBen);
                }
                else {
                    isAppendMarkList = false;
                }
            }

            @Override
            public void onFailure(String objectKey,int code, String failMsg) {
                if (code == 500) {
                    isAppendMarkList = false;
                    getHuaweiSecuritytoken();
                }
                else if (code == 404){
                    goAppendMarkListFileUploud(unionid,markListsMap,0,huaweiIAMSecurityTokenBen);
                }
                else {
                    isAppendMarkList = false;
                }
            }
        });
    }

    /**
     * Appends the Base64 of the JSON entry at position, with a leading comma unless it starts at
     * 0. On success, the queued event whose timeStamp matches the uploaded one is removed and the
     * next event is sent.
     */
    private void goAppendMarkListFileUploud(String unionid, Map<String, Map> markListsMap, long position, HuaweiIAMSecurityTokenBean huaweiIAMSecurityTokenBen) {
        if (TextUtils.isEmpty(unionid) || markListsMap == null || markListsMap.size() == 0) {
            isAppendMarkList = false;
            return;
        }

        String huaweiCloudIAMToken = SharedObsUtils.getHuaweiCloudIAMToken(this);
        HuaweiCloudIAMTokenBean huaweiCloudIAMTokenBean = new Gson().fromJson(huaweiCloudIAMToken,HuaweiCloudIAMTokenBean.class);

        String markListsAppendPath = "todo.list/marklists/" + unionid + ".json";

        String markListsUploud = Base64.encodeToString(new Gson().toJson(markListsMap).getBytes(StandardCharsets.UTF_8),2);
        if (!TextUtils.isEmpty(markListsUploud)) {
            HuaweiCloudUtils.appendUploadByte(huaweiIAMSecurityTokenBen,huaweiCloudIAMTokenBean,"backups", markListsAppendPath, (position > 0 ? "," : "") + markListsUploud, position, new OBSResultHandleCallback(){
                @Override
                public void onSuccess(String objectKey, Object obj) {
                    isAppendMarkList = false;

                    if (listObsMarks != null && listObsMarks.size() > 0) {
                        for (String key : markListsMap.keySet()) {
                            Map<String,Object> markListsMa = markListsMap.get(key);
                            if (markListsMa != null && markListsMa.containsKey("timeStamp")) {
                                long timeStamp = (long) markListsMa.get("timeStamp");
                                int listObsMarkClSize = listObsMarks.size();
                                for (int i = 0; i < listObsMarkClSize; i++) {
                                    ObsMarkListsEventMsg obsMarkListsEventMsg = listObsMarks.get(i);
                                    if (obsMarkListsEventMsg != null) {
                                        if (obsMarkListsEventMsg.getTimeStamp() == timeStamp) {
                                            listObsMarks.remove(i);
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Continues with the next queued event after the flag is cleared.
                    goAppendObsMarkList();

                }

                @Override
                public void onFailure(String objectKey,int code, String failMsg) {
                    isAppendMarkList = false;
                    if (code == 500) {
                        getHuaweiSecuritytoken();
                    }
                }
            });
        }
        else {
            isAppendMarkList = false;
        }
    }

    /**
     * Builds a WebView that loads the chat page in ResumeDatas and listens to its console output;
     * exceptions while building it are ignored, leaving wb null.
     */
    private void setWebMsgMonitor() {
        try {
            wb = new WebView(HomeActivity.this);
            // 启用javascript
            wb.getSettings().setJavaScriptEnabled(true);
            // 应用可以有缓存
            wb.getSettings().setAppCachePath(getApplicationContext().getCacheDir().getAbsolutePath());
            // 设置缓存模式
            wb.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
            // 启用数据库
            wb.getSettings().setDatabaseEnabled(true);
            // 启用DOM存储
            wb.getSettings().setDomStorageEnabled(true);
            // 支持viewport
            wb.getSettings().setUseWideViewPort(true);
            // 缩放至屏幕大小
            wb.getSettings().setLoadWithOverviewMode(true);

            // 允许访问文件
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q){
                // File access is turned on explicitly only on Android Q and later.
                wb.getSettings().setAllowFileAccess(true);
            }

            // 开启插件
            wb.getSettings().setPluginState(WebSettings.PluginState.ON);

            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
                // 支持第三方Cookies
                CookieManager.getInstance().setAcceptThirdPartyCookies(wb,true);
            }

            // A console message that contains the unread key and differs from the last one stored
            // is parsed as JSON. Its unread part is saved and posted as an UnreadEventMsg unless
            // the top activity is the chat screen.
            wb.setWebChromeClient(new WebChromeClient() {
                @Override
                public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                    try {
                        if (consoleMessage != null && !TextUtils.isEmpty(consoleMessage.message())) {
                            // Uses > 0 rather than > -1: JSON object text begins with {, so the
                            // key is found after index 0.
                            if (consoleMessage.message().indexOf("unReadQiyukfMsg") > 0){
                                //缓存未读消息，相同消息不重复处理
                                String cacheMsg = SharedUtils.getUnreadMsg(HomeActivity.this);
                                // Comparing with the cached message keeps the same console output
                                // from being posted again on every reload.
                                if (TextUtils.isEmpty(cacheMsg) || !cacheMsg.equals(consoleMessage.message())){

                                    JSONObject msgObject = new JSONObject(consoleMessage.message());
                                    if (msgObject.has("unReadQiyukfMsg")){

                                        SharedUtils.setUnreadMsg(HomeActivity.this,consoleMessage.message());

                                        UnreadEventMsg unreadEventMsg = new Gson().fromJson(msgObject.getString("unReadQiyukfMsg"),UnreadEventMsg.class);

                                        // Nothing is posted when no activity is registered in
                                        // UserConfig.topMsgActivity.
                                        if (unreadEventMsg != null && !TextUtils.isEmpty(unreadEventMsg.getType()) && UserConfig.topMsgActivity != null && !(UserConfig.topMsgActivity instanceof CustomerOnlineActivity)){
                                            EventBus.getDefault().post(unreadEventMsg);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    catch (Exception e) {}

                    return super.onConsoleMessage(consoleMessage);
                }
            });
        }
        catch (Exception e) {}
    }

    /**
     * Builds a one-line title from the message type. staffInviteDetail messages and totals of zero
     * are ignored.
     */
    @Override
    protected void hanldeUnreadMsg(UnreadEventMsg unreadEventMsg) {
        if (unreadEventMsg == null) {return;}
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Text messages use their own content, rich messages are converted from HTML,
                // other known types get a bracketed label, and unknown types get a generic
                // new-message line.
                if (!unreadEventMsg.getType().equals("staffInviteDetail") && unreadEventMsg.getTotal() > 0) {
                    String title = "";
                    if (unreadEventMsg.getType().toLowerCase().equals("text")) {
                        title = unreadEventMsg.getMessage().toString();}
                    else if (unreadEventMsg.getType().toLowerCase().equals("image")) {
                        title = "【图片】";}
                    else if (unreadEventMsg.getType().toLowerCase().equals("file")) {
                        title = "【文件】";}
                    else if (unreadEventMsg.getType().toLowerCase().equals("video")) {
                        title = "【视频】";}
                    else if (unreadEventMsg.getType().toLowerCase().equals("rich")) {
                        title = HtmlUtils.HtmlToStr(unreadEventMsg.getMessage().toString());
                        if (TextUtils.isEmpty(title)){
                            title = "【富文本】";}}
                    else {title = "你有一条新的客服消息";}

                    // The unread count is saved unless the title contains the phrase about ending
                    // the session automatically.
                    if (TextUtils.isEmpty(title) || title.indexOf("自动结束本次会话") < 0) {
                        SharedUtils.setUnreadMsgNum(HomeActivity.this,unreadEventMsg.getTotal());
                    }

                    if (!TextUtils.isEmpty(title)) {
                        UserConfig.topMsgActivity.showTopMessage(title);
                    }
                }
            }
        });
    }

    /**
     * Resets the delay to 1000 ms and starts polling, so a new order gets its own short retry
     * cycle.
     */
    @Override
    protected void handleOrderEvent(OrderEventMsg orderEvent) {
        if (orderEvent == null) {return;}

        orderDelayMillis = 1000;
        this.orderEvent = orderEvent;
        getOrderDetails();
    }

    /**
     * Posts the request after orderDelayMillis; with no stored order nothing is sent.
     */
    private void getOrderDetails() {
        if (orderEvent != null){
           handler.postDelayed(new Runnable() {
               @Override
               public void run() {
                   Call<OrderDetailsBean> orderDetailsBeanCall = apiAskService.getOrderDetails(orderEvent.getId());
                   sendParams(orderDetailsBeanCall,0);
               }
           },orderDelayMillis);
        }
    }

    /**
     * Re-validates the stored user by sending the unionid with a timestamp in seconds, the
     * platform name and a state value from NativeUtils.getProjectState; request code 1 is used.
     */
    @Override
    protected void handleUserExpired() {
        String userInfo = SharedUtils.getUserInfo(this);
        if (!TextUtils.isEmpty(userInfo)) {
            UserBean userBean = new Gson().fromJson(userInfo,UserBean.class);
            if (userBean != null) {
                String timestamp = "" + System.currentTimeMillis() / 1000;
                String state = NativeUtils.getProjectState(userBean.getUnionid(),timestamp);

                params = new HashMap<>();
                params.put("unionid", userBean.getUnionid());

                Map<String, String> otherHeard = new HashMap<>();
                otherHeard.put("timestamp", timestamp);
                otherHeard.put("sys", "android");
                otherHeard.put("state", state);

                sendParams(apiAskService.userSession(getPackageName(), params, otherHeard), 1);
            }
        }
    }

    /**
     * Uploads the stored handle record types 500 ms later, through the shared obsAskService set to
     * ApiAskService.
     */
    private void handleRecords() {
        String recordTypes = HandleUtils.getHandleRecord(this);
        if (!TextUtils.isEmpty(recordTypes)) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    initObsApi(SharedUtils.getServiceUrl(HomeActivity.this), ApiAskService.class, true);
                    Call<HandleRecordBean> call = ((ApiAskService) obsAskService).handleRecord(recordTypes);
                    sendParams(call, 0);
                    // The stored records are cleared as soon as the request is queued, before any
                    // reply.
                    HandleUtils.clearHandleRecord(HomeActivity.this);
                }
            },500);
        }
    }

    /**
     * Needs the base64 token. Each comma-separated record is Base64 JSON that carries key and
     * imgKey. A record is added with its noteId when it is not already in listVios and its note
     * has a server id and belongs to the current user. New entries are set to NOT and start
     * uploading, and testingVios then waits for them.
     */
    private void handleVioImgs() {
        if (ObsUtils.getAliOssStsToken(HomeActivity.this,"base64",false) == null) {
            getAliStsToken();
            return;
        }
        if (UserConfig.userBean == null) {return;}
        if (listVios == null) {listVios = new ArrayList<>();}
        TodoUser todoUser = DaoManager.getInstance(this).findUnionid(UserConfig.userBean.getUnionid());
        String recordImgs = HandleUtils.getVioRecord(this);
        if (!TextUtils.isEmpty(recordImgs)) {
            String[] recordImgsArray = recordImgs.split(",");
            if (recordImgsArray != null && recordImgsArray.length > 0) {
                for (String recordImg : recordImgsArray) {
                    if (!TextUtils.isEmpty(recordImg)) {
                        // Records are decoded with NO_WRAP, matching the single-line encoding used
                        // for stored files.
                        recordImg = new String(Base64.decode(recordImg,Base64.NO_WRAP));
                        if (!TextUtils.isEmpty(recordImg)) {
                            Map<String,String> recordImgMap = new Gson().fromJson(recordImg,Map.class);
                            if (recordImgMap != null && recordImgMap.containsKey("key") && recordImgMap.containsKey("imgKey")) {
                                if (!isExistVio(recordImgMap)) {
                                    TodoNote note = DaoManager.getInstance(this).findTodoNote(recordImgMap.get("key"));
                                    if (note != null && note.getNoteId() > 0 && note.getUserId() == todoUser.getId()) {
                                        recordImgMap.put("noteId","" + note.getNoteId());
                                        listVios.add(recordImgMap);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Entries already holding an isUp state are not uploaded again.
        if (listVios.size() > 0) {
            int listViosSize = listVios.size();
            for (int i = 0; i < listViosSize; i++) {
                if (listVios.get(i) != null) {
                    Map<String,String> vioImgMap = listVios.get(i);
                    if (!vioImgMap.containsKey("isUp")) {
                        vioImgMap.put("isUp", ImgVioTypeEnum.NOT.toString());
                        goUploadVio(vioImgMap);
                    }
                }
            }
        }

        testingVios();
    }

    /**
     * Polls every 50 ms while any entry is still NOT. Then only entries in UPSUCCESS are reported
     * as examine type 1, so ERR, NOTEXIST and SUCCESS entries are left out.
     */
    private void testingVios() {
        if (listVios == null || listVios.size() == 0) {return;}

        int listViosSize = listVios.size();
        for (int i = 0; i < listViosSize; i++) {
            // An entry stuck in NOT keeps this polling running.
            if (listVios.get(i).get("isUp").equals(ImgVioTypeEnum.NOT.toString())) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        testingVios();
                    }
                },50);
                return;
            }
        }

        List<Map> vios = new ArrayList<>();
        for (int i = 0; i < listViosSize; i++) {
            if (listVios.get(i).get("isUp").equals(ImgVioTypeEnum.UPSUCCESS.toString())) {
                Map<String,String> viosMap = new HashMap<>();
                viosMap.put("imgKey",listVios.get(i).get("imgKey"));
                viosMap.put("complaintId",listVios.get(i).get("complaintId"));
                viosMap.put("noteId",listVios.get(i).get("noteId"));
                vios.add(viosMap);
            }
        }

        if (vios.size() > 0) {
            params = new HashMap<>();
            params.put("type","1");
            params.put("vios",new Gson().toJson(vios));
            sendParams(apiAskService.examine(params),0);
        }
    }

    /**
     * On a worker thread, writes <imgKey>.BASE64 from the .WEBP thumbnail when the file is
     * missing. A missing thumbnail marks the entry NOTEXIST and deletes its record, and no upload
     * follows.
     */
    private void goUploadVio(Map<String, String> recordImgMap) {
        if (recordImgMap == null) {return;}
        new Thread(new Runnable() {
            @Override
            public void run() {
                String imgBase64Path = imgThumbBase64BasePath + recordImgMap.get("imgKey") + ".BASE64";
                String imgPath = imgThumbBasePath + recordImgMap.get("imgKey") + ".WEBP";
                if (!FileUtils.isFileExist(imgBase64Path)) {
                    if (FileUtils.isFileExist(imgPath)) {

                        String base64 = ImgUtils.imageToBase64(imgPath);
                        String imgType = "jpeg";
                        if (!TextUtils.isEmpty(base64)) {
                            if (base64.startsWith("data:image/")) {
                                int firstBase64Index = base64.indexOf(",");
                                int firstBase64TypeIndex = base64.indexOf(";");
                                if (firstBase64Index > -1) {
                                    // Offset 11 is the length of data:image/. Example:
                                    // data:image/webp;base64,AAA gives the type webp and the data
                                    // AAA, written as webp;AAA.
                                    imgType = firstBase64TypeIndex > -1 ? base64.substring(11,firstBase64TypeIndex) : "jpeg";
                                    base64 = base64.substring(firstBase64Index + 1);
                                }
                            }
                        }

                        // Replaces every C with @ and every X with & in the encoded text before
                        // writing it; the prefix is kept without changes.
                        base64 = base64.replace("C","@").replace("X","&");

                        FileUtils.writeFile(imgBase64Path,imgType + ";" + base64,false);
                    }
                    else {
                        recordImgMap.put("isUp", ImgVioTypeEnum.NOTEXIST.toString());
                        HandleUtils.deletetVioRecord(HomeActivity.this,recordImgMap.get("imgKey"));
                    }
                }

                // The OSS steps are moved back to the UI thread once the file exists.
                if (FileUtils.isFileExist(imgBase64Path)) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            isBase64ExistVio(recordImgMap);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * An object that already exists marks the entry UPSUCCESS; otherwise the file is uploaded. A
     * failed check marks it ERR, so testingVios stops waiting for it.
     */
    private void isBase64ExistVio(Map<String, String> recordImgMap) {
        AliOssStsTokenBean aliOssStsTokenBean = ObsUtils.getAliOssStsToken(HomeActivity.this,"base64",true);
        if (aliOssStsTokenBean != null) {
            AliOssUtils.isBase64FileExist(HomeActivity.this, aliOssStsTokenBean, "todo.list/" + recordImgMap.get("key") + "/" + recordImgMap.get("imgKey") + ".BASE64", new OSSResultHandleCallback() {
                @Override
                public void onSuccess(String key, Object obj) {
                    if (obj != null) {
                        Boolean isFile = Boolean.valueOf(obj.toString());
                        if (isFile) {
                            recordImgMap.put("isUp", ImgVioTypeEnum.UPSUCCESS.toString());
                        }
                        else {
                            uploadVio(recordImgMap);
                        }
                    }
                }

                @Override
                public void onFailure(String key, int code, String msg) {
                    recordImgMap.put("isUp", ImgVioTypeEnum.ERR.toString());
                    if (code == 500) {
                        getAliStsToken();
                    }
                }
            });
        }
    }

    private void uploadVio(Map<String, String> recordImgMap) {
        AliOssStsTokenBean aliOssStsTokenBean = ObsUtils.getAliOssStsToken(HomeActivity.this,"base64",true);
        if (aliOssStsTokenBean != null) {
            String imgBase64Path = imgThumbBase64BasePath + recordImgMap.get("imgKey") + ".BASE64";
            AliOssUtils.uploadBase64File(HomeActivity.this,aliOssStsTokenBean,"todo.list/" + recordImgMap.get("key") + "/" + recordImgMap.get("imgKey") + ".BASE64", imgBase64Path, new OSSResultHandleCallback() {
                @Override
                public void onSuccess(String key, Object obj) {
                    super.onSuccess(key, obj);
                    recordImgMap.put("isUp", ImgVioTypeEnum.UPSUCCESS.toString());
                }

                @Override
                public void onFailure(String key, int code, String msg) {
                    recordImgMap.put("isUp", ImgVioTypeEnum.ERR.toString());
                    if (code == 500) {
                        getAliStsToken();
                    }
                }
            });
        }
    }

    /**
     * Matches by imgKey only, so the same image is queued once even when it appears under another
     * note.
     */
    private Boolean isExistVio(Map<String, String> recordImgMap) {
        if (listVios == null || listVios.size() == 0) {return false;}
        if (recordImgMap == null) {return false;}
        int listViosSize = listVios.size();
        for (int i = 0; i < listViosSize; i++) {
            if (listVios.get(i) != null) {
                if (listVios.get(i).containsKey("imgKey") && recordImgMap.containsKey("imgKey")) {
                    if (listVios.get(i).get("imgKey").equals(recordImgMap.get("imgKey"))) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Deletes stored records for the returned keys, one by one or in a batch, then marks matching
     * listVios entries SUCCESS so testingVios stops reporting them.
     */
    private void setVios(List<String> imgKeys) {
        if (imgKeys == null || imgKeys.size() == 0) {return;}

        if (imgKeys.size() == 1) {
            HandleUtils.deletetVioRecord(this,imgKeys.get(0));
        }
        else {
            List<String> imgKeysClone = new ArrayList<>(imgKeys);
            HandleUtils.deletetVioRecords(this,imgKeysClone);
        }

        if (listVios == null || listVios.size() == 0) {return;}

        int imgKeysCloneSize = imgKeys.size();
        int listViosSize = listVios.size();

        for (int i = 0; i < imgKeysCloneSize; i++) {
            for (int j = 0; j < listViosSize; j++) {
                if (listVios.get(j) != null && listVios.get(j).containsKey("imgKey")) {
                    if (listVios.get(j).get("imgKey").equals(imgKeys.get(i))) {
                        listVios.get(j).put("isUp", ImgVioTypeEnum.SUCCESS.toString());
                        break;
                    }
                }
            }
        }
    }


    /**
     * Forwards list events to the fragment on the UI thread; they may arrive before the fragment
     * exists, in which case they are dropped.
     */
    @Override
    protected void handleNoteLists(NoteListEventMsg noteListEventMsg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (homeFragmet != null) {homeFragmet.handleNoteLists(noteListEventMsg);}
            }
        });
    }

    /**
     * Only TXT moderation is handled; other types are ignored.
     */
    @Override
    protected void handleModerationEvent(ModerationEventMsg moderationEvent) {
        if (moderationEvent != null) {
            switch (moderationEvent.getType()) {
                case TXT:
                    goModerationTxt(moderationEvent);
                    break;
            }
        }
    }

    /**
     * Needs a logged-in user and a note with a server id. The cached mark JSON is converted to
     * plain text with MarkUtils.getText, split into chunks, and the first chunk is sent.
     */
    private void goModerationTxt(ModerationEventMsg moderationEvent) {
        if (UserConfig.userBean == null) {return;}

        String mKey = moderationEvent.getKey();
        if (!TextUtils.isEmpty(mKey)) {
            TodoNote todoNote = DaoManager.getInstance(this).findTodoNote(mKey);
            if (todoNote != null && todoNote.getNoteId() > 0) {
                String jmarkjson = DiskLruCacheUtils.read(this,todoNote.getKey().toLowerCase());
                if (!TextUtils.isEmpty(jmarkjson)) {
                    MarkDataBean markDataBean = new Gson().fromJson(jmarkjson,MarkDataBean.class);
                    if (markDataBean != null) {
                        if (!TextUtils.isEmpty(markDataBean.getMarkdown())) {
                            String content = MarkUtils.getText(markDataBean.getMarkdown());
                            if (!TextUtils.isEmpty(content)) {
                                listModerations = new ArrayList<>();
                                // Text under 3000 characters is sent as its first 1500. Longer
                                // text also sends one random 1500 character window. Example: with
                                // 4000 characters, the start falls between 1500 and 2500.
                                if (content.length() < 3000) {
                                    listModerations.add(content.substring(0,content.length() <= 1500 ? content.length() : 1500));
                                }
                                else {
                                    listModerations.add(content.substring(0,1500));
                                    // nextInt(length-2999) returns 0 to length-3000, so the window
                                    // starts between 1500 and length-1500 and ends within the
                                    // text.
                                    int randomIndex = new Random().nextInt(content.length() - 3000 + 1) + 1500;
                                    listModerations.add(content.substring(randomIndex,(randomIndex + 1500) > content.length() ? content.length() : randomIndex + 1500));
                                }

                                moderationText(0, todoNote.getKey());
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Sends chunk pos to the moderation endpoint with IAM headers, tagged MODERATION plus the note
     * key, and records the attempt locally. Without an IAM token it requests one instead.
     */
    private void moderationText(int pos,String key) {
        HuaweiCloudIAMTokenBean huaweiCloudIAMTokenBean = ObsUtils.getHuaweiCloudIAMToken(HomeActivity.this, true);
        if (huaweiCloudIAMTokenBean != null) {
            // moderPos is set before sending, so handleModerationText knows which chunk the reply
            // answers.
            moderPos = pos;
            Map<String,String> searHeaderMaps = HuaweiCloudUtils.getIAMTokenHeaders(huaweiCloudIAMTokenBean);
            initObsApi(huaweiCloudIAMTokenBean.getModerationBaseUrl(), ObsAskService.class,true);
            ModerationTextBean moderationTextBean = HuaweiCloudUtils.getModerationTextBody(listModerations.get(pos));
            sendParams(((ObsAskService) obsAskService).moderationText(searHeaderMaps,huaweiCloudIAMTokenBean.getProjectId(), moderationTextBean),0,MODERATION + key);
            HandleUtils.addHandleRecord(HomeActivity.this, "review_txt");
        }
        else {
            getHuaweiIAMToken(0);
        }
    }

    /**
     * The back key first flushes every queue and then needs a second press within five seconds.
     * The first press shows a toast asking to press again and starts the APP_FINISH timer;
     * repeated key events are passed on without acting.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            goBosFetchImg(ObsExpiredMsgTypeEnum.BAIDUBOSUN);
            goObsModeration();
            goUploadMarkFile();
            goDelMarkFile();
            goAppendObsMarkList();
            goDeleteOssImage();
            goDeleteBosImage();
            goTestingTransformImage();
            goUploadUserImgKeys();
            // moveTaskToBack(false) moves the task behind others only if this activity is the
            // task's root, then default back handling runs.
            if (isAppFinish) {
                moveTaskToBack(false);
                return super.onKeyDown(keyCode, event);
            }
            else {
                isAppFinish = true;
                handler.sendEmptyMessageDelayed(APP_FINISH,5000);
                ToastUtils.show(this,"再按一次退出");
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Fills the reused share view and shows it as a custom popup; a null share is ignored.
     */
    public void showShare(ShareData shareData) {
        if (shareData == null) {return;}
        shareLinkView.setShareData(shareData);
        new XPopup.Builder(this).asCustom(shareLinkView).show();
    }

    /**
     * Passes these two request codes to the Tencent SDK with the share view as the result
     * listener.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 10103 || requestCode == 10104) {
            Tencent.onActivityResultData(requestCode,resultCode,data,shareLinkView);
        }
    }
}
