/*
 * Rebuilds a past state of one note, shows it in a web editor for preview, and can post it back as
 * a restore. The start point comes from intent extras: a snapshot key (mkey) fetches a base
 * snapshot at once, or a window of the OBS history file is scanned for one. The markprocess change
 * records on OSS are then replayed from that base up to the requested byte offset, giving the
 * preview markdown and line styles. Image sources are rewritten two ways, to local files or URLs
 * for display and to asset paths for the restore text, and missing images are downloaded and
 * cached as Base64. The editor is created once both the data and its script are ready, and restore
 * results come back as EventBus events.
 */
package cn.com.jalranix.list.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;

import androidx.core.content.ContextCompat;

import cn.com.norsavio.editorlib.utils.ImgUtils;
import cn.com.norsavio.editorlib.utils.MarkUtils;
import cn.com.norsavio.editorlib.utils.NativeUtils;
import cn.com.norsavio.editorlib.web.mark.MarkWebView;
import cn.com.norsavio.editorlib.web.mark.bean.JsUrlBean;
import cn.com.norsavio.editorlib.web.mark.callback.MarkJsCallbackReceiver;
import cn.com.jalranix.lib.bean.ChangeDeltaDataBean;
import cn.com.jalranix.lib.bean.HistoryNoteBean;
import cn.com.jalranix.lib.bean.MarkDataBean;
import cn.com.jalranix.lib.bean.MarkProgressDataBean;
import cn.com.jalranix.lib.utils.FileUtils;
import cn.com.jalranix.lib.utils.MD5Utils;
import cn.com.jalranix.lib.utils.NetworkUtils;
import cn.com.jalranix.lib.utils.SharedUtils;
import cn.com.jalranix.lib.utils.TimeUtils;
import cn.com.jalranix.lib.utils.ToastUtils;
import cn.com.jalranix.list.R;
import cn.com.jalranix.list.dao.DaoManager;
import cn.com.jalranix.list.dao.TodoNote;
import cn.com.jalranix.list.enums.MarkRestoreTypeEnum;
import cn.com.jalranix.list.enums.ObsExpiredMsgTypeEnum;
import cn.com.jalranix.list.event.MarkRestoreEventMsg;
import cn.com.jalranix.list.event.MarkRestoreNoticeEventMsg;
import cn.com.jalranix.list.event.ObsExpiredEventMsg;
import cn.com.jalranix.list.listener.OnWebMarkJsCallbackListener;
import cn.com.jalranix.list.utils.HandleUtils;
import cn.com.jalranix.list.utils.ObsUtils;
import cn.com.jalranix.list.utils.UrlUtils;
import cn.com.jalranix.obslib.api.ObsAskService;
import cn.com.jalranix.obslib.bean.AliOssStsTokenBean;
import cn.com.jalranix.obslib.bean.HuaweiCloudIAMTokenBean;
import cn.com.jalranix.obslib.bean.HuaweiIAMSecurityTokenBean;
import cn.com.jalranix.obslib.callback.OBSResultHandleCallback;
import cn.com.jalranix.obslib.callback.OSSResultHandleCallback;
import cn.com.jalranix.obslib.utils.AliOssUtils;
import cn.com.jalranix.obslib.utils.HuaweiCloudUtils;
import cn.com.jalranix.obslib.utils.SharedObsUtils;

import com.alibaba.sdk.android.oss.model.GetObjectResult;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.exception.FileDownloadHttpException;
import com.obs.services.model.ObsObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Response;

/**
 * 笔记历史数据还原
 */
public class NoteHistoryRestoreActivity extends BaseHeaderActivity {

    /**
     * Tag sent with the snapshot request; onSuccess and onFailure compare against it to route that
     * response.
     */
    private static final String NOTEDATA = "NOTEDATA";

    private long noteId;
    /**
     * Byte offset in the markprocess file that the preview must reach; records are read up to
     * position - 1.
     */
    private long position;
    /**
     * Last byte of the history file window to scan; the default of -1 from initDatas skips the
     * history scan entirely.
     */
    private long end;
    /**
     * Byte offset in the markprocess file where the current base state ends; 0 means replay starts
     * at the file head with no snapshot.
     */
    private long begin = 0;
    /**
     * Snapshot key; when set, the base snapshot is fetched directly from the markdata folder.
     */
    private String mkey;
    private String jsNoteMarkPath;
    /**
     * Markdown shown in the editor, with image sources rewritten to local files or download URLs
     * by handleInitMarkdownImgs.
     */
    private String initNoteMark = "";
    /**
     * Markdown posted on restore, with image sources rewritten to asset paths by
     * handleMarkdownImgs.
     */
    private String restoreNoteMark = "";
    /**
     * Text appended to the last piece of the history window; cleared after one scan so it is used
     * once.
     */
    private String lastNoteStr;
    /**
     * Base snapshot decoded from the markdata response; null when replay starts from scratch.
     */
    private MarkDataBean markDataBean;
    /**
     * Result of replaying records onto the base; when set, initMarkData prefers it over
     * markDataBean.
     */
    private MarkDataBean previewMarkDataBean;
    private Map<String,Map> initLineStyles;
    private Message msg;
    private TodoNote todoNote;
    /**
     * Copy of the image entries found in the restore markdown; replaced on every
     * handleMarkdownImgs call.
     */
    private List<Map<Integer, String>> markImgs;
    private String appBasePath;
    private String imgDefaultPath;
    private String imgFetchPath;
    private String imgNonPath;
    private String imgBase64BasePath;
    private String imgNetworkPath;
    private HuaweiIAMSecurityTokenBean huaweiIAMSecurityTokenBen;
    private HuaweiCloudIAMTokenBean huaweiCloudIAMTokenBean;

    private MarkWebView webMark;
    /**
     * Set once initMarkData has content; onAppRight does nothing until then.
     */
    private Boolean isMarkLoad = false;
    /**
     * Set by the script-loaded callback in setListener; goCreateEdit polls it.
     */
    private Boolean isNoteMarkJsLoad = false;
    /**
     * Handler message codes; the value 1002 is used separately to close the loading title.
     */
    private final static int NOTE_DATA = 20001;
    private final static int VIPUP = 20002;


    @Override
    public void setContentView() {
        setContentView(R.layout.activity_note_history_restore);
    }

    @Override
    public void initViews() {
        initHeader();
        webMark = findViewById(R.id.webMark);
    }

    @Override
    public void initDatas() {
        // Extras are read once here; end defaults to -1 so that, without it, testingMkey skips the
        // history scan.
        noteId = getIntent().getLongExtra("noteId", 0);
        position = getIntent().getLongExtra("position", 0);
        end = getIntent().getLongExtra("end", -1);
        mkey = getIntent().getStringExtra("mkey");
        lastNoteStr = getIntent().getStringExtra("lastNoteStr");

        // Registered here and unregistered in onDestroy, so restore notices reach this screen only
        // while it exists.
        EventBus.getDefault().register(this);
        todoNote = DaoManager.getInstance(this).findTodoNote(noteId);

        setAppTitle(getString(R.string.note_history_perview));
        setAppRight(getString(R.string.note_restore));
        // The image folders must exist before downloads write into them, and jsNoteMarkPath must
        // be set before loadScript uses it on the next line.
        initPaths();
        // Loading is asynchronous; completion is reported through the callback registered in
        // setListener, which sets isNoteMarkJsLoad.
        webMark.loadScript(jsNoteMarkPath);
    }

    @Override
    public void setDatas() {
        if (todoNote != null) {
            testingMkey();
        }

    }

    /**
     * 执行创建编辑器
     */
    private void goCreateEdit() {
        // Data and script finish in either order, so this retries every 50 ms on the handler until
        // the script flag is true. Example: if the script is ready 120 ms after the data, the
        // calls at 0, 50 and 100 ms wait and the one at 150 ms creates the editor.
        if (isNoteMarkJsLoad) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Raw map because the editor takes one JSON object holding the markdown and,
                    // as a nested JSON string, the line styles.
                    Map map = new HashMap();
                    map.put("markdown", initNoteMark);
                    map.put("lineStyles", new Gson().toJson(initLineStyles));
                    // Posted to the UI thread because the WebView must be used there and this
                    // method may be reached from network callbacks.
                    webMark.create(NativeUtils.getPublicKey(SharedUtils.getNoteMarkPubKey(NoteHistoryRestoreActivity.this)), new Gson().toJson(map), "", "", 2);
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

    /**
     * 初始化常用目录
     */
    private void initPaths() {
        // Prefix that handleMarkdownImgs strips from local image paths.
        appBasePath = FileUtils.getAppBasePath(this);
        jsNoteMarkPath = UrlUtils.getNoteMarkPath(this);

        // Each image folder is created up front: default (transfer images), fetch (success
        // images), non (violation images), the Base64 cache and network images.
        imgDefaultPath = FileUtils.getPicBasePath(this);
        if (!FileUtils.isFolderExist(imgDefaultPath)) {
            FileUtils.makeFolders(imgDefaultPath);
        }
        imgFetchPath = FileUtils.getFetchPicBasePath(this);
        if (!FileUtils.isFolderExist(imgFetchPath)) {
            FileUtils.makeFolders(imgFetchPath);
        }
        imgNonPath = FileUtils.getNonPicBasePath(this);
        if (!FileUtils.isFolderExist(imgNonPath)) {
            FileUtils.makeFolders(imgNonPath);
        }
        imgBase64BasePath = FileUtils.getPicBase64BasePath(this);
        if (!FileUtils.isFolderExist(imgBase64BasePath)) {
            FileUtils.makeFolders(imgBase64BasePath);
        }
        imgNetworkPath = FileUtils.getNetworkPicBasePath(this);
        if (!FileUtils.isFolderExist(imgNetworkPath)) {
            FileUtils.makeFolders(imgNetworkPath);
        }


    }


    @Override
    public void setListener() {
        // The callback fires for each script the web view loads; only a tag equal to
        // jsNoteMarkPath, ignoring case, marks the note editor script as ready.
        MarkJsCallbackReceiver.create().setOnMarkJsCallbackListener(new OnWebMarkJsCallbackListener() {
            @Override
            public void OnLoadjsed(JsUrlBean data) {
                // A null tag or path throws; the exception is swallowed and the flag stays false,
                // so goCreateEdit keeps polling.
                try {
                    if (data != null) {
                        if (data.getTag().toLowerCase().equals(jsNoteMarkPath.toLowerCase())) {
                            isNoteMarkJsLoad = true;
                        }
                    }
                } catch (Exception e) {
                }


            }
        });
    }


    @Override
    public void onAppRight() {
        // Checks run in order: content loaded, VIP, network, then the overwrite confirmation; each
        // failing check shows its own dialog and stops.
        if (!isMarkLoad) return;
        // 非VIP提示
        if (!isUserVip()) {
            // dialogType tells onDialogConfirm which dialog was confirmed: VIPUP opens recharge, 1
            // runs the restore.
            dialogType = VIPUP;
            showDialog("会员提醒", "此功能会员用户独享", "取消", "升级VIP", Color.parseColor("#181818"));
            return;
        }

        // 网络检测
        if (!NetworkUtils.isNetworkState(this)) {
            showDialog("网络提示", "请检查您的网络是否畅通！", "取消", "确定", ContextCompat.getColor(this, R.color.themeBlack));
            return;
        }

        dialogType = 1;
        showDialog("恢复提醒", "数据恢复将覆盖当前版本内容?", "取消", "恢复", Color.parseColor("#fd3456"));

    }

    @Override
    protected void onDialogConfirm() {
        if (dialogType == 1) {
            // The loading title stays up until handleMarkRestoreNotice receives the result and
            // posts message 1002.
            showLoadingTitle("恢复中...");
            // The restore is not saved here; it is posted as a HISTORY event for another
            // subscriber to apply. It carries restoreNoteMark and the previewed line styles,
            // stamped with the current time.
            MarkRestoreEventMsg markRestoreEvent = new MarkRestoreEventMsg();
            markRestoreEvent.setType(MarkRestoreTypeEnum.HISTORY);
            MarkDataBean markDataBean = new MarkDataBean();
            markDataBean.setMarkdown(restoreNoteMark);
            markDataBean.setLineStyles(initLineStyles);
            markDataBean.setTimeStamp(TimeUtils.getCurrentTime());
            markRestoreEvent.setData(markDataBean);
            EventBus.getDefault().post(markRestoreEvent);
            HandleUtils.addHandleRecord(this, "history");
        } else if (dialogType == VIPUP) {
            intent = new Intent(this, VipRechargeActivity.class);
            intent.putExtra("source", "HIST");
            Jump(intent);
        }
    }


    /**
     * 判断当前版本数据是否存在，不存在从历史数据查找
     */
    private void testingMkey() {
        // Three entry paths: a given mkey fetches its snapshot at once; no mkey but an end offset
        // scans the history window for one; with neither, the whole markprocess file is replayed
        // from offset 0.
        if (TextUtils.isEmpty(mkey)) {
            if (end >= 0) {
                downMarkHistoryLists();
            } else {
                getAllMarkProgressData();
            }
        } else {
            getMkeyMarkData();
        }
    }

    /**
     * 从头读取全部markProcess数据
     */
    private void getAllMarkProgressData() {
        // Resets the base so downMarkProgress reads from the file head and replay starts from
        // empty text. This is the fallback whenever the history scan cannot supply a snapshot or a
        // replay chain is broken.
        begin = 0;
        markDataBean = null;
        downMarkProgress();
    }


    /**
     * 下载历史改变集合
     */
    private void downMarkHistoryLists() {

        // Without both OBS tokens the history file cannot be read, so replay falls back to the
        // whole markprocess file.
        if (!testingHuaweiToken()) {
            getAllMarkProgressData();
            return;
        }

        String key = "todo.list/historyprocess/" + todoNote.getKey()+".json";
        long positionEnd=end;
        // The window covers at most the last 13000 bytes ending at end. Example: end = 20000 gives
        // 7001..20000, which is 13000 bytes; end = 5000 gives 0..5000.
        long positionBegin = positionEnd - 13000>=0?(positionEnd - 13000 +1):0;
        HuaweiCloudUtils.downRangeFile(huaweiIAMSecurityTokenBen, huaweiCloudIAMTokenBean, "history", key, positionBegin, positionEnd, new OBSResultHandleCallback() {
            @Override
            public void onSuccess(String tag, Object data) {
                // Null data or a null object falls back to a full replay rather than failing.
                if (data != null) {
                    ObsObject obsObject = (ObsObject) data;
                    if (obsObject != null) {
                        readMarkHistoryLists(obsObject);
                    } else {
                        getAllMarkProgressData();
                    }


                } else {
                    getAllMarkProgressData();
                }
            }

            @Override
            public void onFailure(String tag, int code, String describe) {
                // A 500 posts a HUAWEISECURITY expiry event; the scan still falls back to a full
                // replay.
                if(code==500){
                    sendObsExpiredEvent(ObsExpiredMsgTypeEnum.HUAWEISECURITY,0);
                }
                getAllMarkProgressData();
            }
        });
    }


    /**
     * 遍历改变集合
     *
     * @param obsObject
     */
    private void readMarkHistoryLists(ObsObject obsObject) {
        if (obsObject == null) {
            getAllMarkProgressData();
            return;
        }
        try {

            // The range body is read fully into memory in 2048-byte chunks and decoded with the
            // platform charset.
            InputStream in = obsObject.getObjectContent();
            byte[] buffer = new byte[2048];
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int len;
            while ((len = in.read(buffer)) != -1) {
                baos.write(buffer, 0, len);
            }

            List<String> userList=new ArrayList<String>();
            String re = new String(baos.toByteArray()); // 将读取的字节流转换为字符串形式

            if(!TextUtils.isEmpty(re)){
                // Limit -1 keeps trailing empty pieces, so a window ending on a comma yields a
                // final empty piece that lastNoteStr can fill.
                String[] key=re.split(",", -1);
                if(key!=null && key.length>0){
                    int l=key.length;
                    if(!TextUtils.isEmpty(lastNoteStr)){
                        // lastNoteStr is joined to the final piece, so a record cut at the window
                        // end is completed with the text the caller passed.
                        key[l-1]=key[l-1]+lastNoteStr;
                    }
                    userList=  new ArrayList<String>(Arrays.asList(key));
                    // A window that did not start at byte 0 can begin inside a record, so its
                    // first piece is dropped; a window from 0 keeps it. Example: end = 20000 reads
                    // from 7001, and the text before the first comma is discarded.
                    if(l>1 && (end - 13000>=0)){
                        userList.remove(0);
                    }
                }
            }else if(!TextUtils.isEmpty(lastNoteStr)){
                // With an empty window, lastNoteStr alone is scanned only when the window started
                // at 0.
                if(end - 13000<0){
                    userList.add(lastNoteStr);
                }
            }
            // Cleared so a later scan cannot append it again.
            lastNoteStr="";

            // Reversing and then walking from the last index down visits pieces in their original
            // file order, so the first piece carrying a non-empty mkey wins. Example: pieces [A,
            // B, C] become [C, B, A] and are visited A, B, C.
            Collections.reverse(userList);


            if (userList.size() > 0) {

                for (int i = userList.size() - 1; i >= 0; i--) {
                    if (TextUtils.isEmpty(userList.get(i))) continue;
                    // Each piece is Base64 of a HistoryNoteBean JSON; empty pieces and entries
                    // without an mkey are skipped.
                    String historyDefaultJsonStr = new String(Base64.decode(userList.get(i), Base64.NO_WRAP));
                    if (!TextUtils.isEmpty(historyDefaultJsonStr)) {
                        HistoryNoteBean historyNote = new Gson().fromJson(historyDefaultJsonStr, HistoryNoteBean.class);
                        if (historyNote != null && !TextUtils.isEmpty(historyNote.getMkey())) {
                            mkey = historyNote.getMkey();
                            break;
                        }

                    }

                }
            }

           // No mkey in the window means no snapshot to start from, so the whole markprocess file
           // is replayed.
           if (TextUtils.isEmpty(mkey)) {
               getAllMarkProgressData();
            }else{
                getMkeyMarkData();
            }

        } catch (Exception e) {
            // Any read, decode or parse error also falls back to a full replay.
            getAllMarkProgressData();
        }
    }



    /**
     * 获取默认markdata数据
     */
    private void getMkeyMarkData() {
        // The request runs through the base class; its response comes back through onSuccess or
        // onFailure tagged NOTEDATA and reaches the handler as NOTE_DATA.
        initObsApi(SharedUtils.getMarkBaseUrl(this, "history"), ObsAskService.class, false);
        String key = "todo.list/markdata/" + mkey+".jmark";
        sendParams(((ObsAskService) obsAskService).getFile(key), 0, NOTEDATA);
    }


    /**
     * 条件判断数据
     */
    private void testingPosition() {
        // A missing or undecodable snapshot means there is no base, and loading fails instead of
        // replaying from scratch.
        if (markDataBean == null) {
            loadingFail();
        } else {
            // The snapshot's position is where its content ends in markprocess. If it already
            // reaches the requested position it is shown alone; otherwise only the records after
            // it are downloaded. Example: snapshot at 8000 and position 12000 reads 8001..11999.
            begin = markDataBean.getPosition();
            if (begin >= position) {
                initMarkData();
            } else {
                downMarkProgress();
            }
        }
    }


    /**
     * 下载markProgress
     * 阿里云oss类型
     */
    private void downMarkProgress() {
        // A null STS token means OSS cannot be read, so loading fails and an expiry event is
        // posted.
        AliOssStsTokenBean aliOssStsToken = ObsUtils.getAliOssStsToken(this, "data", true);

        if (aliOssStsToken == null) {
            loadingFail();
            sendObsExpiredEvent(ObsExpiredMsgTypeEnum.ALIOOS, 0);
        } else {
            String key = "todo.list/markprocess/" + todoNote.getKey()+".json";
            // Positions mark the offset right after a record, where its trailing comma sits, so
            // reading resumes at begin + 1; from the head it starts at 0. Example: begin = 500
            // reads 501..position - 1.
            long beginPosition = begin > 0 ? begin + 1 : begin;
            AliOssUtils.downRangeFile(this, aliOssStsToken, key, beginPosition, position - 1, new OSSResultHandleCallback() {
                @Override
                public void onSuccess(String tag, Object data) {
                    //读取列表中存储的变更后数据
                    try {
                        // The callback data is cast to an OSS GetObjectResult; a wrong type or
                        // read error is caught and shown as a load failure.
                        GetObjectResult getObjectResult = (GetObjectResult) data;
                        InputStream in = getObjectResult.getObjectContent();
                        byte[] buffer= new byte[2048];
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        int len;
                        while ((len = in.read(buffer)) != -1) {
                            baos.write(buffer, 0, len);
                        }

                        String re=new String(baos.toByteArray());
                        makeMarkData(re);

                    } catch (Exception e) {
                        loadingFail();
                    }
                }

                @Override
                public void onFailure(String tag, int code, String describe) {
                    // A 500 posts an OSS expiry event; loading fails either way.
                    if(code==500){
                        sendObsExpiredEvent(ObsExpiredMsgTypeEnum.ALIOOS,0);
                    }
                    loadingFail();
                }

            });

        }
    }




    /**
     * Turns the comma-separated Base64 records into MarkProgressDataBeans, gives each its absolute
     * end offset, keeps only the chain linked by prev, and replays that chain.
     */
    private void makeMarkData(String obsStr){
        if (!TextUtils.isEmpty(obsStr)) {

            // The default split drops trailing empty pieces; inner empty pieces are skipped below.
            String[] processArray=obsStr.split(",");
            List<MarkProgressDataBean> list=new ArrayList<MarkProgressDataBean>();
            List<MarkProgressDataBean> markProgressList=new ArrayList<MarkProgressDataBean>();
            try {
                if(processArray!=null && processArray.length>0){
                    int l=processArray.length;
                    // startPosition follows the absolute file offset: it starts where the range
                    // began and grows by each piece's length plus the comma before it. Example:
                    // begin = 0 and pieces "AAAA" and "BBBBBB" get positions 4 and 11, the offsets
                    // of the commas after them.
                    long startPosition=begin;
                    if(begin>0)startPosition+=1;
                    for(int i=0;i<l;i++){

                        if(TextUtils.isEmpty(processArray[i]))continue;
                        startPosition+=(processArray[i].length()+(i==0?0:1));

                        String default_string = new String(Base64.decode(processArray[i], Base64.NO_WRAP));
                        // Records that are not valid JSON come back null and are left out, though
                        // their length has already been counted.
                        MarkProgressDataBean markProgressDataBean=getMarkProgressData(default_string);
                        if(markProgressDataBean!=null){
                            markProgressDataBean.setPosition(startPosition);
                            list.add(markProgressDataBean);
                        }

                    }
                }

                MarkProgressDataBean default_data=null;
                if(list.size()>0){
                    // Walks from newest to oldest: the newest record starts the chain and an
                    // earlier record is kept only when its position equals the prev of the last
                    // kept one. Example: positions 4, 11, 20 with prevs 0, 4, 4 keep 20, skip 11
                    // and keep 4, giving the chain [4, 20] oldest first.
                    for(int i=list.size()-1;i>=0;i--){

                        if(list.get(i)==null)continue;
                        if(default_data==null){
                            default_data=list.get(i);
                            markProgressList.add(0,default_data);
                        }else {
                            if(default_data.getPrev()==list.get(i).getPosition()){
                                default_data=list.get(i);
                                markProgressList.add(0,default_data);
                            }
                        }
                    }
                }

                if(markProgressList.size()>0){
                    // The oldest kept record must point at the base we started from (begin). If it
                    // does not, the chain is broken and the whole file is replayed from scratch;
                    // a replay from scratch that breaks too fails. An empty chain falls through
                    // without any toast.
                    if(begin==markProgressList.get(0).getPrev()){
                        goMakeMarkData(markProgressList);
                    }else if(begin==0 && markDataBean==null){
                        loadingFail();
                    }else{
                        getAllMarkProgressData();
                    }
                }

            } catch (Exception e) {
                // A failure anywhere in parsing or replay shows the load failure toast.
                loadingFail();
            }

        }else{
            // An empty range body also fails.
            loadingFail();
        }

    }




    /**
     * 执行构造markprogress数据变更
     *
     * @param markProgressDataBeans
     */
    private void goMakeMarkData(List<MarkProgressDataBean> markProgressDataBeans) {
        if(markProgressDataBeans==null || markProgressDataBeans.size()==0){
            loadingFail();
            return;
        }
        // The base text and styles come from the snapshot when there is one; otherwise replay
        // starts from empty text and an empty style map.
        String markdown = "";
        Map<String,Map> lineStyles = new HashMap<String,Map>();
        List<String> markLinesArray = new ArrayList<String>();
        if (markDataBean != null) {
            if (!TextUtils.isEmpty(markDataBean.getMarkdown())) {
                markdown = markDataBean.getMarkdown();
            }
            if (markDataBean.getLineStyles() != null) {
                lineStyles = markDataBean.getLineStyles();
            }
        }
        if (!TextUtils.isEmpty(markdown)) {
            String[] markArray = markdown.split("/\r\n|\n|\r/");
            markLinesArray = Arrays.asList(markArray);
        }

        // Arrays.asList gives a fixed-size list, so it is copied into an ArrayList because replay
        // removes and inserts lines. The style map is passed as is, so replay changes the
        // snapshot's own map.
        makeMarkProgressData(markProgressDataBeans, new ArrayList<String>(markLinesArray), lineStyles);

    }


    /**
     * 解析markProgressData
     *
     * @param markProgressDataBeans
     * @param markLinesArray
     * @param markLineStyles
     */
    private void makeMarkProgressData(List<MarkProgressDataBean> markProgressDataBeans, List<String> markLinesArray, Map<String,Map> markLineStyles) {
        // Given how goMakeMarkData builds its arguments, only an empty record list can fail here.
        if (markProgressDataBeans == null || markProgressDataBeans.size() == 0 || markLinesArray == null || markLineStyles == null) {
            loadingFail();
            return;
        }
        try {
            String markdown = "";
            int markProgressSize = markProgressDataBeans.size();
            // Records are applied oldest first, each to the result of the previous one.
            for (int i = 0; i < markProgressSize; i++) {
                if (!TextUtils.isEmpty(markProgressDataBeans.get(i).getMark())) {
                    String mark = markProgressDataBeans.get(i).getMark();
                    // A record's mark is a JSON list of line deltas whose positions refer to the
                    // lines as they were before this record.
                    List<ChangeDeltaDataBean> deltas = new Gson().fromJson(mark, new TypeToken<List<ChangeDeltaDataBean>>() {
                    }.getType());

                    if (deltas != null && deltas.size() > 0) {
                        // deltaNum is the net line shift caused by earlier deltas of the same
                        // record, so each position is mapped onto the current list; it restarts at
                        // 0 for each record.
                        int deltaNum = 0;
                        int markLinesArrayLength = deltas.size();
                        for (int ii = 0; ii < markLinesArrayLength; ii++) {
                            int lineIndex = deltas.get(ii).getPosition() + deltaNum;
                            // Each delta first removes size lines at the mapped index; an index
                            // out of range throws and the whole replay fails through the catch
                            // below.
                            for (int ix = 0; ix < deltas.get(ii).getSize(); ix++) {
                                markLinesArray.remove(lineIndex);
                            }
                            // Delete stops after the removal, while change and insert then add
                            // their lines at the same index. Example: lines [a, b, c, d], delete
                            // at 0 size 1, then insert at 3 size 0 with [x]: the delete leaves [b,
                            // c, d] and deltaNum -1, so the insert lands at 2, giving [b, c, x,
                            // d].
                            if (deltas.get(ii).getType().toLowerCase().equals("delete")) {

                                deltaNum -= deltas.get(ii).getSize();

                            } else if (deltas.get(ii).getType().toLowerCase().equals("change")) {

                                markLinesArray.addAll(lineIndex, deltas.get(ii).getLines());
                                deltaNum -= deltas.get(ii).getSize();
                                deltaNum += deltas.get(ii).getLines().size();

                            } else if (deltas.get(ii).getType().toLowerCase().equals("insert")) {

                                markLinesArray.addAll(lineIndex, deltas.get(ii).getLines());
                                deltaNum -= deltas.get(ii).getSize();
                                deltaNum += deltas.get(ii).getLines().size();
                            }
                        }

                    }
                }


                //生成lineStyle数据
                if (!TextUtils.isEmpty(markProgressDataBeans.get(i).getLine())) {
                    String lineStylesJsonStr = markProgressDataBeans.get(i).getLine();
                    // Each record's line field is a JSON map keyed like the style map; later
                    // records overwrite earlier entries per key.
                    Map lineStyles = new Gson().fromJson(lineStylesJsonStr, Map.class);
                    if (lineStyles != null && lineStyles.size() > 0) {
                        for (String lineStyKey : (Set<String>) lineStyles.keySet()) {
                            markLineStyles.put(lineStyKey, (Map) lineStyles.get(lineStyKey));
                        }
                    }
                }
            }


            //去除为空数据
            if (markLineStyles != null && markLineStyles.size() > 0) {
                // Keys are collected first and removed after the loop, because removing from a
                // HashMap while iterating its key set throws ConcurrentModificationException. An
                // empty style map in a record therefore deletes that key's style.
                List<String> delMarkLineStylesKey = new ArrayList<String>();
                for (String lineStyKey : markLineStyles.keySet()) {
                    Map lineStyle = markLineStyles.get(lineStyKey);
                    if (lineStyle == null || lineStyle.size() == 0) {
                        delMarkLineStylesKey.add(lineStyKey);
                    }
                }
                if (delMarkLineStylesKey.size() > 0) {
                    int delMarkLineStylesKeySize = delMarkLineStylesKey.size();
                    for (int iii = 0; iii < delMarkLineStylesKeySize; iii++) {
                        markLineStyles.remove(delMarkLineStylesKey.get(iii));
                    }
                }
            }


            if (markLinesArray != null && markLinesArray.size() > 0) {
                int markLinesArraySize = markLinesArray.size();
                for (int i = 0; i < markLinesArraySize; i++) {
                    // Each line, the last included, is followed by "\n".
                    markdown = markdown + markLinesArray.get(i) + "\n";
                }
            }
            previewMarkDataBean = new MarkDataBean();
            previewMarkDataBean.setMarkdown(markdown);
            previewMarkDataBean.setLineStyles(markLineStyles);
            // Timestamp, prev, position and version come from the newest record of the chain.
            previewMarkDataBean.setTimeStamp(markProgressDataBeans.get(markProgressSize - 1).getTimeStamp());
            previewMarkDataBean.setPrev(markProgressDataBeans.get(markProgressSize - 1).getPrev());
            previewMarkDataBean.setPosition(markProgressDataBeans.get(markProgressSize - 1).getPosition());
            previewMarkDataBean.setVersion(markProgressDataBeans.get(markProgressSize - 1).getV());
            initMarkData();

        } catch (Exception e) {
            loadingFail();
        }
    }


    /**
     * 初始化markdata数据
     */
    private void initMarkData() {
        // At least one source is needed; the replay result wins over the bare snapshot.
        if (markDataBean == null && previewMarkDataBean == null) {
            loadingFail();
            return;
        }

        if (previewMarkDataBean != null) {
            initNoteMark = previewMarkDataBean.getMarkdown();
            initLineStyles = previewMarkDataBean.getLineStyles();
        }else{
            initNoteMark = markDataBean.getMarkdown();
            initLineStyles = markDataBean.getLineStyles();
        }
        // restoreNoteMark is derived before the next call rewrites initNoteMark for display, so
        // the restore text keeps asset image paths instead of local file paths.
        restoreNoteMark=handleMarkdownImgs(initNoteMark);

        handleInitMarkdownImgs();
        isMarkLoad = true;
        goCreateEdit();

    }

    /**
     * 处理markdown中的图片数据
     */
    private void handleInitMarkdownImgs() {
        if (TextUtils.isEmpty(initNoteMark)) return;
        // Judging by their use below, each entry maps 0 to the whole image markup, 1 to a file
        // name and 2 to the image source.
        List<Map<Integer, String>> imgList = MarkUtils.getImgs(initNoteMark, true);
        if (imgList == null || imgList.size() <= 0) return;
        // notePath marks sources that lie in this note's remote folder.
        String notePath = "/todo.list/" + todoNote.getKey() + "/";
        int markImgSize = imgList.size();
        for (int i = 0; i < markImgSize; i++) {
            Map<Integer, String> map = imgList.get(i);
            if (map == null) continue;
            if (!TextUtils.isEmpty((String) map.get(2))) {
                String src = (String) map.get(2);
                String file = (String) map.get(1);
                if (!TextUtils.isEmpty(file)) {
                    // Asset sources are resolved by subfolder: plain images use the default folder
                    // and the transfer base URL, success/ uses the fetch folder and the img base
                    // URL, and violation/ uses the non folder and a bundled default image path.
                    if (src.indexOf("/assets/note/images/") > -1) {
                        String imgFilePath = imgDefaultPath + file;
                        String imageBaseUrl = SharedUtils.getImgBaseUrl(this, "transfer");
                        StringBuilder imgUrl = new StringBuilder();
                        if (imageBaseUrl.endsWith("/")) {
                            imageBaseUrl = imageBaseUrl.substring(0, imageBaseUrl.length() - 1);
                        }
                        imgUrl.append(imageBaseUrl).append(notePath).append(file).append(".WEBP");
                        if (src.indexOf("/assets/note/images/success/") > -1) {
                            imgFilePath = imgFetchPath + file;
                            imageBaseUrl = SharedUtils.getImgBaseUrl(this, "img");
                            imgUrl = new StringBuilder();
                            if (imageBaseUrl.endsWith("/")) {
                                imageBaseUrl = imageBaseUrl.substring(0, imageBaseUrl.length() - 1);
                            }
                            imgUrl.append(imageBaseUrl).append(notePath).append(file).append(".WEBP");

                        } else if (src.indexOf("/assets/note/images/violation/") > -1) {
                            imgUrl = new StringBuilder();
                            imgFilePath = imgNonPath + file;
                            imgUrl.append("images/violation/default_images.jpg");
                        }
                        // A local copy wins and gets its Base64 cached; otherwise the source
                        // points at the URL, and a download starts unless the image is a violation
                        // placeholder or a Base64 cache already exists.
                        if (FileUtils.isFileExist(imgFilePath)) {
                            initNoteMark = initNoteMark.replace(src, imgFilePath);
                            setImgBase64(file, imgFilePath);

                        } else {
                            initNoteMark = initNoteMark.replace(src, imgUrl.toString());
                            String imgBase64Path = imgBase64BasePath + file + ".BASE64";
                            if (src.indexOf("/assets/note/images/violation/") < 0 && !FileUtils.isFileExist(imgBase64Path)) {
                                goDownMarkdownImg(imgUrl.toString(), imgFilePath);
                            }

                        }

                    } else if (src.indexOf("images/progress/upload_progress_") > -1) {
                        // Upload-progress placeholders are removed, whole markup and all.
                        initNoteMark = initNoteMark.replace((String) map.get(0), "");

                    } else if (src.toLowerCase().indexOf("images/violation/default_images.jpg") > -1) {
                        // A violation default image is switched to its local file only when that
                        // file exists; otherwise it is left untouched.
                        String imgFilePath = imgNonPath + file;
                        if (FileUtils.isFileExist(imgFilePath)) {
                            String markStr = map.get(0).replace(src, imgFilePath);
                            initNoteMark = initNoteMark.replace((String) map.get(0), markStr);
                            setImgBase64(file, imgFilePath);
                        }

                    } else if (src.indexOf(notePath) > -1 && src.indexOf(file) > -1) {
                        String imgFilePath = imgFetchPath + file;
                        if (src.toLowerCase().indexOf("img.todo.transfer") > -1) {
                            imgFilePath = imgDefaultPath + file;

                        }
                        if (FileUtils.isFileExist(imgFilePath)) {
                            initNoteMark = initNoteMark.replace(src, imgFilePath);
                            setImgBase64(file, imgFilePath);
                        } else {
                            String imgBase64Path = imgBase64BasePath + file + ".BASE64";
                            if (!FileUtils.isFileExist(imgBase64Path)) {
                                goDownMarkdownImg(src, imgFilePath);
                            } else {
                                setImgBase64(file, imgFilePath);
                            }

                        }


                    } else {
                        // Other http or https sources are cached by URL hash through
                        // goDownNetWorkImg; relative or unknown sources are left as they are.
                        if (src.startsWith("http://") || src.startsWith("https://")) {
                            goDownNetWorkImg(src);
                        }
                    }
                } else {
                    if (src.startsWith("http://") || src.startsWith("https://")) {
                        goDownNetWorkImg(src);

                    }
                }
            } else if (!TextUtils.isEmpty((String) map.get(0))) {
                // An entry with no source has its markup removed.
                initNoteMark = initNoteMark.replace((String) map.get(0), "");
            }

        }


    }

    /**
     * 处理预览保存useMarkData中图片
     * @param markdown
     * @return
     */
    private String handleMarkdownImgs(String markdown){
        // Maps image sources under the app folder or the note folder back to /assets/note/images
        // paths, the reverse of handleInitMarkdownImgs.
        markImgs = !TextUtils.isEmpty(markdown) ? MarkUtils.getImgs(markdown, true) : null;
        markImgs = markImgs != null ? new ArrayList<Map<Integer, String>>(markImgs) : null;
        if (markImgs == null || markImgs.size() <= 0) return markdown;

        String notePath = "/todo.list/" + todoNote.getKey() + "/";
        int markImgSize = markImgs.size();
        for (int i = 0; i < markImgSize; i++) {
            Map<Integer, String> map = markImgs.get(i);
            if (map == null) continue;
            if (!TextUtils.isEmpty((String) map.get(2))) {
                String src = (String) map.get(2);
                String file = (String) map.get(1);
                if (!TextUtils.isEmpty(file)) {
                    // The match ignores case, but the cut keeps the original text after the
                    // prefix. Example: with appBasePath /base and src /Base/assets/note/images/x,
                    // the result is /assets/note/images/x.
                    if (src.toLowerCase().indexOf(appBasePath.toLowerCase()) > -1) {
                        int imgIndex = src.toLowerCase().indexOf(appBasePath.toLowerCase());
                        markdown = markdown.replace(src, src.substring(imgIndex + appBasePath.length()));

                    } else if (src.indexOf("images/progress/upload_progress_") > -1) {
                        markdown = markdown.replace((String) map.get(0), "");

                    } else if (src.toLowerCase().indexOf("images/violation/default_images.jpg") > -1) {
                        // Only the source inside the markup changes, and then that markup is
                        // replaced in the text.
                        String markStr = map.get(0).replace(src, "/assets/note/images/violation/" + file);
                        markdown = markdown.replace((String) map.get(0), markStr);
                    } else if (src.indexOf(notePath) > -1 && src.indexOf(file) > -1) {
                        if (src.toLowerCase().indexOf("img.todo.transfer") > -1) {
                            markdown = markdown.replace(src, "/assets/note/images/" + file);
                        } else {
                            markdown = markdown.replace(src, "/assets/note/images/success/" + file);
                        }
                    }
                }
            } else if (!TextUtils.isEmpty((String) map.get(0))) {
                // An entry with no source has its markup removed.
                markdown = markdown.replace((String) map.get(0), "");
            }

        }

        return markdown;
    }


    /**
     * 下载网络图片
     *
     * @param imgUrl
     */
    private void goDownNetWorkImg(String imgUrl) {
        if (TextUtils.isEmpty(imgUrl)) return;
        // The file name is the MD5 of the URL, so the same URL maps to the same cache files on
        // each load.
        String imgKey = MD5Utils.stringToMD5(imgUrl);
        String imgPath = imgNetworkPath + imgKey;
        String imgBase64Path = imgBase64BasePath + imgKey + ".BASE64";

        // Downloads only when neither the image nor its Base64 cache exists; otherwise it makes
        // sure the cache exists for the local file.
        if (!FileUtils.isFileExist(imgPath) && !FileUtils.isFileExist(imgBase64Path)) {
            goDownMarkdownImg(imgUrl, imgPath);
        } else {
            setImgBase64(imgKey, imgPath);
        }

    }



    /**
     * 下载markdown中图片
     *
     * @param srcImg
     * @param imgPath
     */
    private void goDownMarkdownImg(String srcImg, String imgPath) {
        if (TextUtils.isEmpty(imgPath) || TextUtils.isEmpty(srcImg)) return;
        // Identity encoding asks the server not to compress the body, so the saved file holds the
        // image bytes; results go to fileDownloadListener.
        FileDownloader.getImpl().create(srcImg).addHeader("Accept-Encoding", "identity").setPath(imgPath)
                .setListener(fileDownloadListener).start();
    }

    /**
     * 图片下载监听处理
     */
    private FileDownloadListener fileDownloadListener = new FileDownloadListener() {
        // Shared by all image downloads; only completion and HTTP 404 errors have an effect.
        @Override
        protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {
        }

        @Override
        protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
        }

        @Override
        protected void completed(BaseDownloadTask task) {
            handleDownImg(task, true);
        }

        @Override
        protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
        }

        @Override
        protected void error(BaseDownloadTask task, Throwable e) {
            // A 404 writes a placeholder cache entry, which the existence checks before each
            // download then see, so the image is not fetched again. Other errors write nothing, so
            // a later load tries again.
            if (e instanceof FileDownloadHttpException) {
                FileDownloadHttpException httpException = (FileDownloadHttpException) e;
                if (httpException.getCode() == 404) {
                    handleDownImg(task, false);
                }
            }
        }

        @Override
        protected void warn(BaseDownloadTask task) {
        }
    };


    /**
     * 处理图片下载后逻辑
     *
     * @param task    下载对象
     * @param isCache 是否存储img到设备
     */
    private void handleDownImg(BaseDownloadTask task, Boolean isCache) {
        if (task == null || TextUtils.isEmpty(task.getPath()) || TextUtils.isEmpty(task.getUrl())) return;
        // Stripping the three folder prefixes leaves the bare file name, used as the cache and
        // database key.
        String imgKey = task.getPath().replace(imgFetchPath, "");
        imgKey = imgKey.replace(imgNetworkPath, "");
        imgKey = imgKey.replace(imgDefaultPath, "");

        int imgType = 0;
        // Compares against a fixed "network" path segment and then tests the full path for
        // imgFetchPath. Which type is recorded depends on how FileUtils builds those folder
        // paths.
        if (task.getPath().indexOf("/assets/note/images/network/") < 0) {
            imgType = 1;
            if (task.getPath().indexOf(imgFetchPath) > -1) {
                imgType = 3;
            }
        }
        if (isCache) {
            // 存储img_base64
            setImgBase64(imgKey, task.getPath());

        } else {
            Map map = new HashMap();
            map.put("base64", "404 not found");
            String imgBase64 = new Gson().toJson(map);
            FileUtils.writeFile(imgBase64BasePath + imgKey + ".BASE64", imgBase64, false);
        }
        // Recorded in the image table for this note both on success and on 404.
        DaoManager.getInstance(this).addTodoImage(noteId, imgKey, imgType);
    }

    /**
     * 存储base64
     *
     * @param key
     * @param path
     */
    private void setImgBase64(String key, String path) {
        // Returns early when a cache already exists or the source file is missing, so repeated
        // calls do no extra work.
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(path)) return;
        // 存储img_base64
        if (FileUtils.isFileExist(imgBase64BasePath + key + ".BASE64")) return;
        if (!FileUtils.isFileExist(path)) return;
        // Cache format is a JSON object with a single base64 field, the same shape as the 404
        // placeholder.
        String imgBase64 = ImgUtils.imageToPdfBase64(path);
        Map map = new HashMap();
        map.put("base64", imgBase64);
        String imgBase64Json = new Gson().toJson(map);
        FileUtils.writeFile(imgBase64BasePath + key + ".BASE64", imgBase64Json, false);
    }


    /**
     * 华为云token状态判断
     */
    private Boolean testingHuaweiToken() {
        Boolean isPass=false;
        // Both tokens are kept in fields because downMarkHistoryLists passes them to the range
        // download.
        String huaweiCloudLIAMTokenJsonStr = SharedObsUtils.getHuaweiCloudIAMToken(this);
        huaweiCloudIAMTokenBean = new Gson().fromJson(huaweiCloudLIAMTokenJsonStr, HuaweiCloudIAMTokenBean.class);

        if (huaweiCloudIAMTokenBean == null) {
            // Each missing token posts its own expiry type and returns false without checking
            // further.
            sendObsExpiredEvent(ObsExpiredMsgTypeEnum.HEIWEIIAMTOKEN,0);
            return isPass;
        }

        huaweiIAMSecurityTokenBen = ObsUtils.getHuaweiIAMSecurityToken(this,true);
        if (huaweiIAMSecurityTokenBen == null) {
            sendObsExpiredEvent(ObsExpiredMsgTypeEnum.HUAWEISECURITY,0);
            return isPass;
        }
        isPass=true;
        return isPass;
    }

    /**
     * 发送obs过期事件
     */
    private void sendObsExpiredEvent(ObsExpiredMsgTypeEnum type,int refresh){
        // Each caller in this class passes refresh 0; reply is always true.
        ObsExpiredEventMsg obsExpiredEventMsg = new ObsExpiredEventMsg();
        obsExpiredEventMsg.setType(type);
        obsExpiredEventMsg.setReply(true);
        obsExpiredEventMsg.setRefresh(refresh);
        EventBus.getDefault().post(obsExpiredEventMsg);
    }

    /**
     * 界面加载失败提示操作
     */
    private void loadingFail() {
        // Called from network and download callbacks, so the toast is posted to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ToastUtils.show(NoteHistoryRestoreActivity.this, "数据加载失败！");
            }
        });

    }

    /**
     * Returns null for empty input or JSON that Gson cannot parse; callers treat null as no data.
     */
    private MarkDataBean getMarkData(String markDataStr) {
        if (TextUtils.isEmpty(markDataStr)) return null;
        MarkDataBean markDataBean = null;
        try {
            markDataBean = new Gson().fromJson(markDataStr, MarkDataBean.class);
        } catch (Exception e) {

        }
        return markDataBean;
    }

    /**
     * Returns null for empty input or unparsable JSON, and makeMarkData drops such records.
     */
    private MarkProgressDataBean getMarkProgressData(String markProgressDataStr) {
        if (TextUtils.isEmpty(markProgressDataStr)) return null;
        MarkProgressDataBean markProgressDataBean = null;
        try {
            markProgressDataBean = new Gson().fromJson(markProgressDataStr, MarkProgressDataBean.class);
        } catch (Exception e) {

        }
        return markProgressDataBean;
    }

    /**
     * Runs on an EventBus background thread. Only restore notices are handled; other events,
     * including the restore and expiry events this class posts, are ignored here.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEventBackgroundThread(Object event) {
        if (event == null) return;
        if (event instanceof MarkRestoreNoticeEventMsg) {
            MarkRestoreNoticeEventMsg markRestoreNoticeEvent = (MarkRestoreNoticeEventMsg) event;
            if (markRestoreNoticeEvent != null) handleMarkRestoreNotice(markRestoreNoticeEvent);
        }
    }


    private void handleMarkRestoreNotice(final MarkRestoreNoticeEventMsg markRestoreNoticeEvent) {
        if (markRestoreNoticeEvent == null) return;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (markRestoreNoticeEvent.getType() == MarkRestoreTypeEnum.SUCCESS) {
                    ToastUtils.show(NoteHistoryRestoreActivity.this, "数据恢复成功");
                } else {
                    ToastUtils.show(NoteHistoryRestoreActivity.this, "数据恢复失败，请重试！");
                }
            }
        });

        // The loading title closes 300 ms later through the handler's 1002 case.
        handler.sendEmptyMessageDelayed(1002, 300);
    }


    /**
     * 消息处理
     */
    private Handler handler = new Handler(Looper.myLooper()) {
        // Created with Looper.myLooper() while the activity is constructed, which happens on the
        // main thread, so messages are handled on the UI thread.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1002:
                    disMissTitleLoading();
                    break;

                case NOTE_DATA:
                    // The body is Base64 of the snapshot JSON. Malformed Base64 throws and ends in
                    // the failure toast, while decoded text that is not valid JSON gives a null
                    // bean, and testingPosition shows the failure instead.
                    String dataStr =msg.obj.toString();
                    String default_dataStr="";
                    Boolean isPass=false;
                    if (!TextUtils.isEmpty(dataStr)) {
                        try {
                            default_dataStr = new String(Base64.decode(dataStr, Base64.NO_WRAP));
                        } catch (IllegalArgumentException e) {
                            default_dataStr = "";
                        }
                        if(!TextUtils.isEmpty(default_dataStr)){
                            isPass=true;
                            markDataBean = getMarkData(default_dataStr);
                            testingPosition();
                        }
                    }
                    if(!isPass) loadingFail();
                    break;


            }
        }
    };

    @Override
    public void onSuccess(Response response, int code, Object object) {
        super.onSuccess(response, code, object);
        if (response.body() != null) {
            // A new Message is made per response because one Message must not be sent twice. Only
            // a String body from the NOTEDATA request gets NOTE_DATA; others keep what 0, which
            // the handler ignores.
            msg = new Message();
            msg.obj = response.body();
            if (response.body() instanceof String) {
                if (object != null && !TextUtils.isEmpty(object.toString())) {
                    if (object.toString().equals(NOTEDATA)) {
                        msg.what = NOTE_DATA;
                    }
                }
            }
            handler.sendMessage(msg);
        } else {
            // A null body is handled as a failure of the same request.
            onFailure(null, code, object);
        }
    }


    @Override
    public void onFailure(Throwable error, int code, Object object) {
        super.onFailure(error, code, object);
        try{
            if (object != null) {
                // Only the snapshot request shows the failure toast here; other tags are left to
                // the base class.
                if (object.toString().equals(NOTEDATA)) {
                    loadingFail();
                }
            }
        }catch (Exception e){

        }
    }


    @Override
    public void onClick(View v) {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }
}
