/*
 * Shows a note's mark history page by page and rebuilds the note's current marked text, so that a
 * chosen history entry can be restored onto it. On start it picks the newer of two local mark
 * snapshots. It may then check the server's note details and download a newer snapshot, read any
 * records appended since to the cloud progress file, and replay their line diffs and style changes
 * into initNoteMark and initLineStyles. At the same time it reads the cloud history file backwards
 * in byte ranges, splits it into comma-separated Base64 JSON records and lists them newest first.
 * When a restore event arrives on the event bus, it diffs the restored text against the current
 * one, appends the change as a new record to the progress file, and updates the database, the
 * local files and other screens. Network callbacks reach the UI through the main-thread handler,
 * and position, versionMark and the mark beans are shared state that these steps read and advance
 * in order.
 */
package cn.com.jalranix.list.activity;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.com.norsavio.editorlib.utils.DiskLruCacheUtils;
import cn.com.norsavio.editorlib.utils.MarkUtils;
import cn.com.jalranix.lib.bean.ChangeDeltaDataBean;
import cn.com.jalranix.lib.bean.HistoryNoteBean;
import cn.com.jalranix.lib.bean.MarkDataBean;
import cn.com.jalranix.lib.bean.MarkProgressDataBean;
import cn.com.jalranix.lib.bean.NoteDetailsBean;
import cn.com.jalranix.lib.listener.OnLoadMoreListener;
import cn.com.jalranix.lib.listener.OnRecyclerViewItemClickListener;
import cn.com.jalranix.lib.utils.FileUtils;
import cn.com.jalranix.lib.utils.SharedUtils;
import cn.com.jalranix.lib.utils.TimeUtils;
import cn.com.jalranix.list.R;
import cn.com.jalranix.list.adapter.HistoryNoteAdapter;
import cn.com.jalranix.list.dao.DaoManager;
import cn.com.jalranix.list.dao.TodoNote;
import cn.com.jalranix.list.enums.MarkDataSaveEnum;
import cn.com.jalranix.list.enums.MarkHistoryTypeEnum;
import cn.com.jalranix.list.enums.MarkRestoreTypeEnum;
import cn.com.jalranix.list.enums.NoteListTypeEnum;
import cn.com.jalranix.list.enums.ObsExpiredMsgTypeEnum;
import cn.com.jalranix.list.enums.ObsMarkListsEnum;
import cn.com.jalranix.list.event.MarkDataSaveEventMsg;
import cn.com.jalranix.list.event.MarkRestoreEventMsg;
import cn.com.jalranix.list.event.MarkRestoreNoticeEventMsg;
import cn.com.jalranix.list.event.NoteListEventMsg;
import cn.com.jalranix.list.event.ObsExpiredEventMsg;
import cn.com.jalranix.list.event.ObsMarkListsEventMsg;
import cn.com.jalranix.list.utils.ObsUtils;
import cn.com.jalranix.list.view.EmptyView;
import cn.com.jalranix.obslib.api.ObsAskService;
import cn.com.jalranix.obslib.bean.AliOssStsTokenBean;
import cn.com.jalranix.obslib.bean.HuaweiCloudIAMTokenBean;
import cn.com.jalranix.obslib.bean.HuaweiIAMSecurityTokenBean;
import cn.com.jalranix.obslib.callback.OBSResultHandleCallback;
import cn.com.jalranix.obslib.callback.OSSResultHandleCallback;
import cn.com.jalranix.obslib.utils.AliOssUtils;
import cn.com.jalranix.obslib.utils.HuaweiCloudUtils;
import cn.com.jalranix.obslib.utils.SharedObsUtils;

import com.alibaba.sdk.android.oss.model.AppendObjectResult;
import com.alibaba.sdk.android.oss.model.GetObjectResult;
import com.alibaba.sdk.android.oss.model.HeadObjectResult;
import com.github.difflib.DiffUtils;
import com.github.difflib.patch.AbstractDelta;
import com.github.difflib.patch.DeltaType;
import com.github.difflib.patch.Patch;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.luck.picture.lib.utils.ToastUtils;
import com.obs.services.model.ObjectMetadata;
import com.obs.services.model.ObsObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Response;

public class NoteHistoryActivity extends BaseHeaderActivity implements SwipeRefreshLayout.OnRefreshListener, OnRecyclerViewItemClickListener {

    /**
     * Request tags passed to sendParams and checked again in onSuccess and onFailure to tell the
     * note-details request from the mark-file download.
     */
    private final static String NOTEDETAILS = "NOTEDETAILS";
    private final static String NOTEDATA = "NOTEDATA";

    /**
     * Handler message codes. HISTORY_NOTE_LISTS carries a downloaded page, HISTORY_LOADING clears
     * the load-more guard, and NOTE_DETAILS and NOTE_DATA carry the two network responses.
     */
    private final static int HISTORY_NOTE_LISTS = 20001;
    private final static int HISTORY_LOADING = 20002;
    private final static int NOTE_DETAILS = 20003;
    private final static int NOTE_DATA = 20004;

    /**
     * Bytes fetched per page, counted inclusively: with end at 19999 a page covers bytes 7000 to
     * 19999, exactly 13000 bytes.
     */
    private static final long maxLimit = 13000;     //历史记录单页下载的数据长度
    /**
     * Size of the cloud history file, taken from its metadata. -1 means not known yet and 0 means
     * the file does not exist; 0 makes refresh just stop the spinner and blocks load-more.
     */
    private long maxPosition = -1;    //历史标记文件最大游标值
    /**
     * Last byte of the next page to download. It starts at maxPosition - 1 and drops by maxLimit
     * after each page, so a negative value means the start of the file has been read.
     */
    private long end = -1;     //历史标记最小下载游标值
    /**
     * First piece of the page just read, held back because its record may begin in earlier bytes
     * not yet downloaded. It is joined to the last piece of the next page.
     */
    private String lastNoteStr = "";    //历史标记文件最小游标不完整记录数据

    /**
     * Lets only one page download run at a time. The scroll listener sets it and the
     * HISTORY_LOADING message clears it.
     */
    private boolean loading = false;
    private SwipeRefreshLayout swipeRefresh;
    private RecyclerView recyclerNotes;

    private long noteId;
    private MarkHistoryTypeEnum type;
    private TodoNote todoNote;
    private String markPath;
    private String markTempPath;
    private String appBasePath;

    private NoteDetailsBean noteDetailsBean;
    private List<HistoryNoteBean> listNotes;
    private HistoryNoteAdapter historyNoteAdapter;
    private EmptyView emptyView;
    private Message msg;
    /**
     * Byte offset in the cloud progress file up to which the current mark content has been built.
     * Range downloads start here, and a new record is appended with this value as its prev.
     */
    private long position = 0;
    /**
     * Next append offset of the progress file, which is its length, as read from the object
     * metadata.
     */
    private long nextPosition = 0;
    /**
     * Highest mark version seen so far; a new record gets versionMark + 1.
     */
    private long versionMark = 0;
    /**
     * Current text and line styles that a restore is diffed against; after a successful append
     * they are replaced by the restored content.
     */
    private String initNoteMark = "";
    private Map<String, Map> initLineStyles;

    /**
     * isLoadingMark is set once some snapshot is loaded, and restore events are ignored until
     * then; isRestoreMark is set after a restore is appended, so that leaving the page notifies
     * other screens.
     */
    private Boolean isLoadingMark = false;
    private Boolean isRestoreMark = false;

    /**
     * Best local snapshot, taken from the temp file, the mkey file or the downloaded mark file,
     * and chosen by the larger position.
     */
    private MarkDataBean maxMarkDataBean;
    /**
     * Holds maxMarkDataBean while the whole file is downloaded again from offset 0, so it can be
     * put back if that read does not line up either.
     */
    private MarkDataBean tempMaxMarkDataBean;
    /**
     * Snapshot rebuilt by replaying cloud records, or maxMarkDataBean itself when nothing newer
     * exists; initNoteMarkData prefers it over maxMarkDataBean.
     */
    private MarkDataBean maxObsMarkDataBean;

    /**
     * Base64 record waiting to be appended to the progress file. It is cleared on success and on
     * failure.
     */
    private String appendNoteData;
    /**
     * Restore request in flight, kept so that its data can be saved once the append succeeds.
     */
    private MarkRestoreEventMsg markRestoreEvent;

    /**
     * Image entries found in the current text by handleMarkdownImgs, or null when the text is
     * empty.
     */
    private List<Map<Integer, String>> markImgs;

    /**
     * Tokens loaded by testingHuaweiToken before every history-file request.
     */
    private HuaweiCloudIAMTokenBean huaweiCloudIAMTokenBean;
    private HuaweiIAMSecurityTokenBean huaweiIAMSecurityTokenBen;

    /**
     * Index of the history entry that was last clicked. updateMarkTitleImg takes that entry's
     * title as the new description; -1 skips this, and ResumeDatas resets it to -1.
     */
    private int selectPosition = -1;

    @Override
    public void setContentView() {
        setContentView(R.layout.activity_note_history);
    }

    @Override
    public void initViews() {
        initHeader();
        swipeRefresh = findViewById(R.id.swipeRefresh);
        recyclerNotes = findViewById(R.id.recyclerNotes);
        emptyView = findViewById(R.id.emptyView);
    }

    /**
     * Reads the note id and entry type from the intent and loads the note from the database. The
     * event bus registration here is what lets restore events reach onEventBackgroundThread. The
     * history download and initNotes both do nothing without a note.
     */
    @Override
    public void initDatas() {
        setAppTitle(getString(R.string.history_record));
        noteId = getIntent().getLongExtra("noteId", 0);
        type = (MarkHistoryTypeEnum) getIntent().getSerializableExtra("type");
        todoNote = DaoManager.getInstance(this).findTodoNote(noteId);
        EventBus.getDefault().register(this);
        emptyView.setVisibility(View.GONE);
        emptyView.setEmptyTxt(getString(R.string.history_record_empty));
        //本地标记数据初始化 、云端标记文件最大游标获取
        if (todoNote != null) {
            // Starts the first history page: it reads the history file's size, then downloads its
            // last maxLimit bytes.
            showLoading();
            getMarkHistoryLists();
        }

        // initPaths must run before initNotes, which reads files under markTempPath and markPath.
        initPaths();
        initNotes();
    }

    @Override
    public void setDatas() {
        swipeRefresh.setProgressViewOffset(false, 0, 130);
        swipeRefresh.setColorSchemeResources(R.color.themeDarkYellow, R.color.themeDarkYellow);
        linearLayoutManager = new LinearLayoutManager(this);
        recyclerNotes.setLayoutManager(linearLayoutManager);
        // The adapter is built on this same list, so the handler's clear and add calls followed by
        // notifyDataSetChanged are how pages appear on screen.
        listNotes = new ArrayList<>();
        historyNoteAdapter = new HistoryNoteAdapter(this, listNotes, this);
        recyclerNotes.setAdapter(historyNoteAdapter);
    }

    @Override
    public void ResumeDatas() {
        // Clears the selection on every resume, so a later restore only uses a title when an entry
        // was clicked after the last resume.
        selectPosition = -1;
    }

    //初始化应用目录
    private void initPaths() {
        // Creates the mark folder and the temp mark folder when they are missing, so later reads
        // and writes of .jmark files have a folder to use.
        appBasePath = FileUtils.getAppBasePath(this);
        markPath = FileUtils.getMarkBasePath(this);
        if (!FileUtils.isFolderExist(markPath)) {
            FileUtils.makeFolders(markPath);
        }
        markTempPath = FileUtils.getMarkTempBasePath(this);
        if (!FileUtils.isFolderExist(markTempPath)) {
            FileUtils.makeFolders(markTempPath);
        }
    }

    /**
     * Loads two local mark snapshots: the temp file named by the note key and the saved file named
     * by its mkey, each Base64 text of MarkDataBean JSON. The one with the larger position becomes
     * maxMarkDataBean, and the temp one wins a tie. versionMark takes the larger version: temp at
     * position 120 with v3 and saved at 300 with v2 give the saved bean and version 3. It then
     * asks the server for note details, or goes straight to the cloud mark data.
     */
    private void initNotes() {
        if (todoNote == null) return;

        String tempMarkData = "";
        String markData = "";
        String tempPath = markTempPath + todoNote.getKey() + ".jmark";
        // A missing or empty file leaves the text empty, which getMarkData turns into null.
        if (FileUtils.isFileExist(tempPath)) {
            tempMarkData = FileUtils.readFile(tempPath, "UTF-8").toString();
            if (!TextUtils.isEmpty(tempMarkData)) {
                tempMarkData = new String(android.util.Base64.decode(tempMarkData, android.util.Base64.NO_WRAP));
            }
        }

        if (!TextUtils.isEmpty(todoNote.getMkey())) {
            String path = markPath + todoNote.getMkey() + ".jmark";
            if (FileUtils.isFileExist(path)) {
                markData = FileUtils.readFile(path, "UTF-8").toString();
                if (!TextUtils.isEmpty(markData)) {
                    markData = new String(android.util.Base64.decode(markData, android.util.Base64.NO_WRAP));
                }
            }
        }

        MarkDataBean tempBean = getMarkData(tempMarkData);
        MarkDataBean bean = getMarkData(markData);
        if (tempBean != null) {
            versionMark = tempBean.getVersion();
            maxMarkDataBean = tempBean;
        }
        if (bean != null) {
            versionMark = versionMark < bean.getVersion() ? bean.getVersion() : versionMark;
            if (maxMarkDataBean != null) {
                if (maxMarkDataBean.getPosition() < bean.getPosition()) {
                    maxMarkDataBean = bean;
                }
            } else {
                maxMarkDataBean = bean;
            }
        }

        initLineStyles = new HashMap<>();
        // A positive server note id means the note details may point to a newer mark file.
        // Otherwise, a note with no local snapshot but an mkey downloads that file, and every
        // other case goes to the progress file.
        if (todoNote.getNoteId() > 0) {
            getNoteInfo();
        } else {
            if (maxMarkDataBean != null) {
                isExistNoteMarkFile();
            } else if (!TextUtils.isEmpty(todoNote.getMkey())) {
                getNoteMarkData(todoNote.getMkey());
            } else {
                isExistNoteMarkFile();
            }
        }
    }

    @Override
    public void setListener() {
        swipeRefresh.setOnRefreshListener(this);
        // Load-more does nothing while a page is loading, once end is below zero, or when the
        // history file is missing or its size is unknown.
        recyclerNotes.addOnScrollListener(new OnLoadMoreListener() {
            @Override
            protected void onLoading(int countItem, int lastItem) {
                if (loading) return;
                if (end < 0 || maxPosition <= 0) return;
                loading = true;
                downMarkHistoryLists();
            }
        });
    }

    @Override
    public void onClick(View view) {

    }

    @Override
    public void onRefresh() {
        // After a 500 ms delay, a missing file (0) only stops the spinner and an unknown size (-1)
        // fetches the metadata again. Otherwise paging restarts at the file end with no held
        // piece, and the handler's first-page check then replaces the old list.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (todoNote != null) {
                    if (maxPosition == 0) {
                        swipeRefresh.setRefreshing(false);
                    } else if (maxPosition < 0) {
                        getMarkHistoryLists();
                    } else {
                        end = maxPosition - 1;
                        lastNoteStr = "";
                        downMarkHistoryLists();
                    }
                } else {
                    swipeRefresh.setRefreshing(false);
                }
            }
        }, 500);
    }

    /**
     * 获取笔记原文
     */
    private void getNoteInfo() {
        if (todoNote == null) return;

        // The body comes back through onSuccess as a NoteDetailsBean and reaches the handler as
        // NOTE_DETAILS.
        sendParams(apiAskService.noteDetails(todoNote.getNoteId()), 0, NOTEDETAILS);
    }

    //笔记原文加载失败
    private void loadNoteInfoFail() {
        // Falls back to local data. With a snapshot it checks the progress file; with only an mkey
        // it downloads that mark file; otherwise it still checks the progress file.
        if (maxMarkDataBean != null) {
            isExistNoteMarkFile();
        } else if (!TextUtils.isEmpty(todoNote.getMkey())) {
            getNoteMarkData(todoNote.getMkey());
        } else {
            isExistNoteMarkFile();
        }
    }

    //笔记原文加载成功
    private void testingNoteInfo() {
        // The server's mark file is downloaded when it is further along than the local snapshot or
        // when there is no snapshot. For example, local position 400 against server 520 downloads
        // it, while local 520 keeps the local snapshot.
        if (noteDetailsBean == null || noteDetailsBean.getData() == null) return;

        if (maxMarkDataBean != null) {
            if (!TextUtils.isEmpty(noteDetailsBean.getData().getMkey())) {
                if (maxMarkDataBean.getPosition() < noteDetailsBean.getData().getPosition()) {
                    getNoteMarkData(noteDetailsBean.getData().getMkey());
                } else {
                    isExistNoteMarkFile();
                }
            } else {
                isExistNoteMarkFile();
            }
        } else if (!TextUtils.isEmpty(noteDetailsBean.getData().getMkey())) {
            getNoteMarkData(noteDetailsBean.getData().getMkey());
        } else {
            isExistNoteMarkFile();
        }
    }

    //获取标记文件
    private void getNoteMarkData(String key) {
        initObsApi(SharedUtils.getMarkBaseUrl(this, "backups"), ObsAskService.class, false);
        key = "todo.list/markdata/" + key + ".jmark";
        sendParams(((ObsAskService) obsAskService).getFile(key), 1, NOTEDATA);
    }

    //请求标记文件失败调用方法
    private void failNoteMarkData() {
        if (maxMarkDataBean != null) {
            isExistNoteMarkFile();
        } else {
            isExistNoteMarkFile();
        }
    }

    //标记进度文件是否存在
    private void isExistNoteMarkFile() {
        // position is where the local snapshot ends in the progress file, or 0 without one. Every
        // range download and every appended record's prev start from it.
        if (todoNote == null) return;
        position = maxMarkDataBean != null ? maxMarkDataBean.getPosition() : 0;

        AliOssStsTokenBean stsTokenBean = ObsUtils.getAliOssStsToken(this, "data", true);
        // Without a storage token it settles on local data and posts a token-expired event.
        if (stsTokenBean == null) {
            initNoteMarkData();
            sendObsExpiredEvent(ObsExpiredMsgTypeEnum.ALIOOS, 0);
            return;
        }
        // A non-zero offset, either local or in the database, implies the file exists, so the
        // existence check is skipped and the file's size is read directly.
        if (position > 0 || todoNote.getPosition() > 0) {
            getNoteMarkFileInfo();
        } else {
            AliOssUtils.isFileExist(NoteHistoryActivity.this, stsTokenBean, "todo.list/markprocess/" + todoNote.getKey() + ".json", new OSSResultHandleCallback() {
                @Override
                public void onSuccess(String key, Object object) {
                    if (object != null) {
                        // The callback gives its answer as an object whose text is parsed as a
                        // boolean; a null answer counts as no file.
                        Boolean isExist = Boolean.valueOf(object.toString());
                        if (isExist) {
                            getNoteMarkFileInfo();
                        } else {
                            initNoteMarkData();
                        }
                    } else {
                        initNoteMarkData();
                    }
                }

                @Override
                public void onFailure(String key, int errorCode, String errorInfo) {
                    // Error code 500 also posts a token-expired event. Every failure still ends in
                    // initNoteMarkData, so any local snapshot remains usable for restores.
                    if (errorCode == 500) {
                        sendObsExpiredEvent(ObsExpiredMsgTypeEnum.ALIOOS, 0);
                    }
                    initNoteMarkData();
                }
            });
        }
    }

    //标记进度文件信息
    private void getNoteMarkFileInfo() {
        if (todoNote == null) return;

        AliOssStsTokenBean stsTokenBean = ObsUtils.getAliOssStsToken(this, "data", true);
        if (stsTokenBean == null) {
            initNoteMarkData();
            sendObsExpiredEvent(ObsExpiredMsgTypeEnum.ALIOOS, 0);
            return;
        }

        // Reads the progress file's next append offset from its metadata. With position 300 and
        // nextPosition 420 it downloads bytes 300 to 419; with nextPosition 300 there is nothing
        // new, and the local snapshot is used as it is.
        AliOssUtils.getFileInfo(NoteHistoryActivity.this, stsTokenBean, "todo.list/markprocess/" + todoNote.getKey() + ".json", new OSSResultHandleCallback() {
            @Override
            public void onSuccess(String key, Object object) {
                HeadObjectResult headObjectResult = (HeadObjectResult) object;
                if (headObjectResult != null) {
                    nextPosition = Long.valueOf(headObjectResult.getMetadata().getRawMetadata().get("x-oss-next-append-position").toString());
                    if (nextPosition > position) {
                        downNoteMarkProgressData();
                    } else {
                        setMaxMarkData();
                    }
                } else {
                    setMaxMarkData();
                }
            }

            @Override
            public void onFailure(String key, int errorCode, String errorInfo) {
                if (errorCode == 500) {
                    sendObsExpiredEvent(ObsExpiredMsgTypeEnum.ALIOOS, 0);
                }
                initNoteMarkData();
            }
        });
    }

    /**
     * Uses the local snapshot as the rebuilt one, leaving maxObsMarkDataBean unchanged when there
     * is none, then publishes it.
     */
    private void setMaxMarkData() {
        if (maxMarkDataBean != null) {
            maxObsMarkDataBean = maxMarkDataBean;
        }
        initNoteMarkData();
    }

    //下载标记进度数据
    private void downNoteMarkProgressData() {
        if (todoNote == null) return;

        AliOssStsTokenBean stsTokenBean = ObsUtils.getAliOssStsToken(this, "data", true);
        if (stsTokenBean == null) {
            initNoteMarkData();
            sendObsExpiredEvent(ObsExpiredMsgTypeEnum.ALIOOS, 0);
            return;
        }

        // Downloads the inclusive range from position to nextPosition - 1. That is only the
        // records appended after the local snapshot, or the whole file when position is 0.
        AliOssUtils.downRangeFile(NoteHistoryActivity.this, stsTokenBean, "todo.list/markprocess/" + todoNote.getKey() + ".json", position, nextPosition - 1, new OSSResultHandleCallback() {
            @Override
            public void onSuccess(String key, Object object) {
                try {
                    GetObjectResult getObjectResult = (GetObjectResult) object;
                    InputStream inputStream = getObjectResult.getObjectContent();
                    byte[] buffer = new byte[2048];
                    int len = -1;
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // Reads the whole range into memory before decoding; a read or cast error
                    // falls back to the local snapshot.
                    while ((len = inputStream.read(buffer)) != -1) {
                        baos.write(buffer, 0, len);
                    }
                    String obsDatas = new String(baos.toByteArray());
                    setObsMarkData(obsDatas);
                } catch (Exception e) {
                    setMaxMarkData();
                }
            }

            @Override
            public void onFailure(String key, int errorCode, String errorInfo) {
                if (errorCode == 500) {
                    sendObsExpiredEvent(ObsExpiredMsgTypeEnum.ALIOOS, 0);
                }
                setMaxMarkData();
            }
        });
    }

    //设置下载文件内容合法性
    private void setObsMarkData(String obsMarkData) {
        // The parsed chain must continue the local snapshot, meaning the first record's prev
        // equals position. After a gap with position above 0, the whole file is read again. A gap
        // when already reading from 0 puts back the snapshot saved by getAllMarkProgressData and
        // stops there.
        if (!TextUtils.isEmpty(obsMarkData)) {
            List<MarkProgressDataBean> mList = getMarkProgressDatas(obsMarkData, position);
            if (mList != null && mList.size() > 0) {
                Long mPrev = mList.get(0).getPrev();
                //如果下载到的进度接连续，则开始注入标记repece
                if (position == mPrev) {
                    goMakeMarkProgressData(mList);
                } else {
                    //如果游标大于0则重新下载全部标记进度JSON文件
                    if (position > 0) {
                        getAllMarkProgressData();
                    } else {
                        maxMarkDataBean = tempMaxMarkDataBean;
                        initNoteMarkData();
                    }
                }
            } else {
                setMaxMarkData();
            }
        } else {
            setMaxMarkData();
        }
    }

    //重新下载OBS标记进度文件
    private void getAllMarkProgressData() {
        // Resets to offset 0 with no base snapshot, so the replay starts from empty text, while
        // tempMaxMarkDataBean keeps the old snapshot for setObsMarkData's fallback. Without a
        // known file size it goes back through the existence check.
        position = 0;
        tempMaxMarkDataBean = maxMarkDataBean;
        maxMarkDataBean = null;
        if (nextPosition > 0) {
            downNoteMarkProgressData();
        } else {
            isExistNoteMarkFile();
        }
    }

    /**
     * Uses the local snapshot's text and styles as the base that the records are replayed on, or
     * empty ones when there is no snapshot.
     */
    private void goMakeMarkProgressData(List<MarkProgressDataBean> mList) {
        if (mList == null || mList.size() == 0) return;

        String markdown = "";
        Map<String, Map> lineStyles = new HashMap<>();
        List<String> oldList = new ArrayList<>();

        if (maxMarkDataBean != null) {
            markdown = !TextUtils.isEmpty(maxMarkDataBean.getMarkdown()) ? maxMarkDataBean.getMarkdown() : "";
            lineStyles = maxMarkDataBean.getLineStyles() != null ? maxMarkDataBean.getLineStyles() : lineStyles;
        }

        if (!TextUtils.isEmpty(markdown)) {
            List<String> tempList = Arrays.asList(markdown.split("/\r\n|\n|\r/"));
            // Copied into an ArrayList because Arrays.asList gives a fixed-size list, and the
            // replay removes and inserts elements.
            oldList = new ArrayList<>(tempList);
        }

        makeMarkProgressData(mList, oldList, lineStyles);

    }

    private void makeMarkProgressData(List<MarkProgressDataBean> mList, List<String> oldList, Map<String, Map> mLines) {
        // Replays each record in order. Its mark field is a JSON list of line deltas and its line
        // field a JSON map of style entries by key.
        if (mList == null || mList.size() == 0 || oldList == null || mLines == null) return;

        try {
            int listSize = mList.size();  //网络请求回来的json数组长度
            int lineMove;  //数组list偏移量
            List<ChangeDeltaDataBean> changeDeltaBeans;
            for (int i = 0; i < listSize; i++) {
                //当mark记录不为空，大于1需要被请求回来的历史进度数组进行比对整合
                lineMove = 0;
                if (!TextUtils.isEmpty(mList.get(i).getMark())) {
                    changeDeltaBeans = new Gson().fromJson(mList.get(i).getMark(), new TypeToken<List<ChangeDeltaDataBean>>() {
                    }.getType());
                    if (changeDeltaBeans != null && changeDeltaBeans.size() > 0) {
                        //处理增，删，更改进度点
                        //在比对变化时，每删除，增加或更改一次，后续进度点都得挪动，所以后续进度点需进行偏移处理
                        int changeSize = changeDeltaBeans.size();
                        for (int j = 0; j < changeSize; j++) {
                            // Earlier deltas of the same record shift later ones by lineMove. On
                            // [a,b,c,d,e], a delete at 1 of size 1 gives [a,c,d,e] and lineMove
                            // -1; an insert of [x] at 3 then lands at 2, giving [a,c,x,d,e].
                            int changePosition = changeDeltaBeans.get(j).getPosition() + lineMove;
                            int deleteSize = 0;
                            // Every type first removes size lines at the shifted index; change and
                            // insert then put their new lines at that same index.
                            while (deleteSize < changeDeltaBeans.get(j).getSize()) {
                                oldList.remove(changePosition);
                                deleteSize++;
                            }
                            if (changeDeltaBeans.get(j).getType().toLowerCase().equals("delete")) {
                                lineMove -= changeDeltaBeans.get(j).getSize();
                            } else if (changeDeltaBeans.get(j).getType().toLowerCase().equals("change")) {
                                oldList.addAll(changePosition, changeDeltaBeans.get(j).getLines());
                                lineMove = lineMove - changeDeltaBeans.get(j).getSize() + changeDeltaBeans.get(j).getLines().size();
                            } else if (changeDeltaBeans.get(j).getType().toLowerCase().equals("insert")) {
                                oldList.addAll(changePosition, changeDeltaBeans.get(j).getLines());
                                lineMove = lineMove - changeDeltaBeans.get(j).getSize() + changeDeltaBeans.get(j).getLines().size();
                            }
                        }
                    }
                }

                //处理样式进度点
                if (!TextUtils.isEmpty(mList.get(i).getLine())) {
                    // Style entries overwrite by key, so the latest record wins. An empty map
                    // marks a removed style and is purged below.
                    Map<String, Map> mStyle = new Gson().fromJson(mList.get(i).getLine(), Map.class);
                    if (mStyle != null && mStyle.size() > 0) {
                        for (String key : mStyle.keySet()) {
                            mLines.put(key, mStyle.get(key));
                        }
                    }
                }
            }
            
            if (mLines != null && mLines.size() > 0) {
                // Drops keys whose style map is null or empty, which is the form handleMarkRestore
                // uses for removed styles.
                List<String> removeKeys = new ArrayList<>();
                for (String key : mLines.keySet()) {
                    Map mMap = mLines.get(key);
                    if (mMap == null || mMap.size() == 0) {
                        removeKeys.add(key);
                    }
                }

                if (removeKeys.size() > 0) {
                    for (int i = 0, removeSize = removeKeys.size(); i < removeSize; i++) {
                        mLines.remove(removeKeys.get(i));
                    }
                }
            }

            // Joins the lines with a newline after each one, so the text always ends with a
            // newline; [a,b] gives a, newline, b, newline.
            String desc = "";
            if (oldList != null && oldList.size() > 0) {
                for (int j = 0; j < oldList.size(); j++) {
                    //多行文本进度数据，依次拼装多行文本内容结果
                    desc += oldList.get(j) + "\n";
                }
            }

            // The last record in the chain sets the new timestamp, prev, position and version.
            // position and versionMark move to it, so the next append links after it.
            maxObsMarkDataBean = new MarkDataBean();
            maxObsMarkDataBean.setMarkdown(desc);
            maxObsMarkDataBean.setLineStyles(mLines);
            maxObsMarkDataBean.setTimeStamp(mList.get(listSize - 1).getTimeStamp());
            maxObsMarkDataBean.setPrev(mList.get(listSize - 1).getPrev());
            maxObsMarkDataBean.setPosition(mList.get(listSize - 1).getPosition());
            maxObsMarkDataBean.setVersion(mList.get(listSize - 1).getV());
            position = mList.get(listSize - 1).getPosition();
            versionMark = mList.get(listSize - 1).getV();
            //注入进度数据完成后，处理笔记标记内容
            initNoteMarkData();
        } catch (Exception e) {
            // Any parse or index error, such as a delta past the end of the list, abandons the
            // replay and uses the local snapshot instead.
            setMaxMarkData();
        }
    }

    //初始化笔记标记内容
    private void initNoteMarkData() {
        // Publishes the rebuilt snapshot if there is one, otherwise the local one, as the base
        // that restores are compared with. With neither, the defaults stay in place and restores
        // stay disabled.
        if (maxObsMarkDataBean != null) {
            initNoteMark = maxObsMarkDataBean.getMarkdown();
            initLineStyles = maxObsMarkDataBean.getLineStyles();
        } else if (maxMarkDataBean != null) {
            initNoteMark = maxMarkDataBean.getMarkdown();
            initLineStyles = maxMarkDataBean.getLineStyles();
        }

        if (maxMarkDataBean != null || maxObsMarkDataBean != null) {
            isLoadingMark = true;
        }

        // Image sources are normalized before the text becomes the comparison base.
        initNoteMark = handleMarkdownImgs(initNoteMark);
    }

    /**
     * Rewrites image sources found by MarkUtils.getImgs. In each entry, index 2 is the source,
     * index 1 a name, and index 0 the larger matched text that contains the source. Sources under
     * the app base path become relative by cutting that prefix, which is found case-insensitively:
     * base /data/app/ and source /data/app/img/a.png give img/a.png. Upload-progress placeholders
     * and entries without a source are removed.
     */
    private String handleMarkdownImgs(String markdown) {
        List<Map<Integer, String>> mImgs = !TextUtils.isEmpty(markdown) ? MarkUtils.getImgs(markdown, true) : null;
        // Keeps a copy of the entries in markImgs; it is null when the text is empty.
        markImgs = mImgs != null ? new ArrayList<>(mImgs) : null;
        if (mImgs != null && mImgs.size() > 0) {
            String defaultPath = "/todo.list/" + todoNote.getKey() + "/";
            for (int i = 0, size = mImgs.size(); i < size; i++) {
                Map<Integer, String> map = mImgs.get(i);
                if (map == null) continue;
                if (!TextUtils.isEmpty(map.get(2))) {
                    String mSrc = map.get(2);
                    String mImgName = map.get(1);
                    if (!TextUtils.isEmpty(mImgName)) {
                        int firstIndex = mSrc.toLowerCase().indexOf(appBasePath.toLowerCase());
                        if (firstIndex > -1) {
                            mSrc = mSrc.substring(firstIndex + appBasePath.length());
                            markdown = markdown.replace(map.get(2), mSrc);
                        } else {
                            if (mSrc.indexOf("images/progress/upload_progress_") > -1) {
                                markdown = markdown.replace(map.get(0), "");
                            } else if (mSrc.toLowerCase().indexOf("images/violation/default_images.jpg") > -1) {
                                // Only the source inside the matched text is swapped, and then the
                                // whole matched text is replaced in the markdown.
                                mSrc = map.get(0).replace(mSrc, "/assets/note/images/violation/" + mImgName);
                                markdown = markdown.replace(map.get(0), mSrc);
                            } else if (mSrc.indexOf(defaultPath) > -1) {
                                if (mSrc.indexOf(mImgName) > -1) {
                                    if (mSrc.toLowerCase().indexOf("img.todo.transfer") > -1) {
                                        mSrc = "/assets/note/images/" + mImgName;
                                    } else {
                                        mSrc = "/assets/note/images/success/" + mImgName;
                                    }
                                    markdown = markdown.replace(map.get(2), mSrc);
                                }
                            }
                        }
                    }
                } else if (!TextUtils.isEmpty(map.get(0))) {
                    markdown = markdown.replace(map.get(0), "");
                }
            }
        }
        return markdown;
    }

    //拼装游标值和 Json 进度数据，开始截取进度拼成完整的数组
    private List<MarkProgressDataBean> getMarkProgressDatas(String markData, long prev) {
        Boolean isPlugOff = !markData.startsWith(",");
        markData = !isPlugOff ? markData.substring(1) : markData;
        String[] mList = markData.split(",");
        List<MarkProgressDataBean> markProgressDataBeans = new ArrayList<>();
        MarkProgressDataBean bean;
        if (mList != null && mList.length > 0) {
            for (int i = 0, size = mList.length; i < size; i++) {
                if (!TextUtils.isEmpty(mList[i])) {
                    prev += mList[i].length() + (isPlugOff && i == 0 ? 0 : 1);
                    bean = getMarkProgressData(new String(android.util.Base64.decode(mList[i], android.util.Base64.NO_WRAP)));
                    if (bean != null) {
                        bean.setPosition(prev);
                        markProgressDataBeans.add(bean);
                    }
                }
            }
        }

        // Walks back from the last record, keeping only the chain in which each kept record's prev
        // equals an earlier record's offset, and returns it oldest first. Records that do not link
        // are skipped.
        List<MarkProgressDataBean> mProgressDataBeans = new ArrayList<>();
        MarkProgressDataBean progressDataBean = null;
        if (markProgressDataBeans.size() > 0) {
            int size = markProgressDataBeans.size();
            for (int i = size - 1; i >= 0; i--) {
                if (markProgressDataBeans.get(i) == null) continue;
                if (progressDataBean == null) {
                    progressDataBean = markProgressDataBeans.get(i);
                    mProgressDataBeans.add(0, progressDataBean);
                } else if (progressDataBean.getPrev() == markProgressDataBeans.get(i).getPosition()) {
                    progressDataBean = markProgressDataBeans.get(i);
                    mProgressDataBeans.add(0, progressDataBean);
                }
            }
        }

        return mProgressDataBeans;
    }

    //Json 进度数据转换成进度对象
    private MarkProgressDataBean getMarkProgressData(String mark) {
        // Returns null for empty or unparsable JSON, and the caller drops it.
        if (TextUtils.isEmpty(mark)) return null;

        MarkProgressDataBean bean = null;
        try {
            bean = new Gson().fromJson(mark, MarkProgressDataBean.class);
        } catch (Exception e) {
        }
        return bean;
    }

    /**
     * Runs on an event bus background thread, so the diff and the uploads it starts stay off the
     * UI thread. Only MarkRestoreEventMsg is handled.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEventBackgroundThread(Object object) {
        if (object == null) return;

        if (object instanceof MarkRestoreEventMsg) {
            MarkRestoreEventMsg msg = (MarkRestoreEventMsg) object;
            if (msg != null) {
                handleMarkRestore(msg);
            }
        }
    }

    //比较恢复标记差异化，并拼装需要同步的json数据
    private void handleMarkRestore(MarkRestoreEventMsg eventMsg) {
        // Turns a restore into a record of the same format that makeMarkProgressData replays: line
        // deltas from a diff of the current text against the restored text, plus the changed style
        // entries.
        if (eventMsg == null || eventMsg.getData() == null || todoNote == null) return;

        // Returns without sending any notice when no snapshot has been loaded.
        if (!isLoadingMark) return;

        markRestoreEvent = eventMsg;
        MarkDataBean markData = eventMsg.getData();
        List<String> oldList = new ArrayList<>();
        List<String> newList = new ArrayList<>();
        if (!TextUtils.isEmpty(initNoteMark)) {
            oldList = Arrays.asList(initNoteMark.split("/\r\n|\n|\r/"));
        }
        if (!TextUtils.isEmpty(markData.getMarkdown())) {
            newList = Arrays.asList(markData.getMarkdown().split("/\r\n|\n|\r/"));
        }

        Patch<String> patch;
        List<AbstractDelta<String>> mDeltas;
        List<ChangeDeltaDataBean> changes = new ArrayList<>();
        try {
            // Source positions and sizes come from the current text and target lines from the
            // restored text. This matches how the replay removes size lines at a position and then
            // inserts the lines.
            if (oldList != null && oldList.size() > 0 && newList != null && newList.size() > 0) {
                patch = DiffUtils.diff(oldList, newList);
                mDeltas = patch.getDeltas();
                if (mDeltas != null && mDeltas.size() > 0) {
                    int deltaSize = mDeltas.size();
                    for (int i = 0; i < deltaSize; i++) {
                        ChangeDeltaDataBean bean = new ChangeDeltaDataBean();
                        bean.setPosition(mDeltas.get(i).getSource().getPosition());
                        bean.setSize(mDeltas.get(i).getSource().size());
                        bean.setType(mDeltas.get(i).getType() == DeltaType.DELETE ? "delete"
                                : (mDeltas.get(i).getType() == DeltaType.CHANGE ? "change"
                                : (mDeltas.get(i).getType() == DeltaType.INSERT ? "insert" : "")));
                        if (mDeltas.get(i).getType() == DeltaType.CHANGE || mDeltas.get(i).getType() == DeltaType.INSERT) {
                            bean.setLines(mDeltas.get(i).getTarget().getLines());
                        }
                        if (!TextUtils.isEmpty(bean.getType())) changes.add(bean);
                    }
                }
            } else {
                // When either side is empty, the change is one delta at 0. Old lines only: delete
                // all of them, with the empty new list as lines. New lines only: insert every new
                // line with size 0. Both empty: nothing is added.
                ChangeDeltaDataBean bean = new ChangeDeltaDataBean();
                bean.setPosition(0);
                bean.setType(oldList != null && oldList.size() > 0 ? "delete" : (newList != null && newList.size() > 0 ? "insert" : ""));
                bean.setSize(oldList != null && oldList.size() > 0 ? oldList.size() : 0);
                bean.setLines(newList);
                if (!TextUtils.isEmpty(bean.getType())) {
                    changes.add(bean);
                }
            }
        } catch (Exception e) {
        }

        // Collects style keys whose map is new or differs from the current one, either in size or
        // in the text of any value. For example, {k:{bold:1}} against {k:{bold:2}} counts as a
        // change.
        Map<String, Map> mLineTypes = markData.getLineStyles();
        Map<String, Map> mChangesLineTypes = new HashMap<>();
        for (String key : mLineTypes.keySet()) {
            if (initLineStyles.containsKey(key)) {
                Map mMap = mLineTypes.get(key);
                Map oldMap = initLineStyles.get(key);
                if (oldMap.size() == mMap.size()) {
                    for (Object objKey : mMap.keySet()) {
                        String keyStr = (String) objKey;
                        if (oldMap.containsKey(keyStr)) {
                            if (!mMap.get(keyStr).toString().equals(oldMap.get(keyStr).toString())) {
                                mChangesLineTypes.put(key, mLineTypes.get(key));
                                break;
                            }
                        } else {
                            mChangesLineTypes.put(key, mLineTypes.get(key));
                            break;
                        }
                    }
                } else {
                    mChangesLineTypes.put(key, mLineTypes.get(key));
                }
            } else {
                mChangesLineTypes.put(key, mLineTypes.get(key));
            }
        }
        // Keys missing from the restored styles are sent as empty maps, which the replay treats as
        // removals.
        for (String key : initLineStyles.keySet()) {
            if (!mLineTypes.containsKey(key)) {
                mChangesLineTypes.put(key, new HashMap<>());
            }
        }

        // With no text or style change it reports success without writing a record.
        if (changes == null || changes.size() <= 0) {
            if (mChangesLineTypes == null || mChangesLineTypes.size() <= 0) {
                sendMarkRestoreMsg(MarkRestoreTypeEnum.SUCCESS);
                return;
            }
        }

        Map<String, Object> mMap = new HashMap<>();

        if (changes != null && changes.size() > 0) {
            mMap.put("mark", new Gson().toJson(changes));
        }

        if (mChangesLineTypes != null && mChangesLineTypes.size() > 0) {
            mMap.put("line", new Gson().toJson(mChangesLineTypes));
        }

        // The record links to the current end of the file through prev and takes the next version;
        // it is Base64 encoded like the records it is read alongside.
        mMap.put("prev", position);
        mMap.put("timeStamp", markData.getTimeStamp());
        mMap.put("v", versionMark + 1);
        appendNoteData = new Gson().toJson(mMap);

        if (!TextUtils.isEmpty(appendNoteData)) {
            appendNoteData = Base64.encodeToString(appendNoteData.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
            goUploadNoteData();
        }
    }

    /**
     * Reads the progress file's current next append offset just before appending, instead of
     * relying on the nextPosition field.
     */
    private void goUploadNoteData() {
        if (TextUtils.isEmpty(appendNoteData)) return;
        AliOssStsTokenBean stsTokenBean = ObsUtils.getAliOssStsToken(this, "data", false);
        if (stsTokenBean == null) {
            restoreFail();
            sendObsExpiredEvent(ObsExpiredMsgTypeEnum.ALIOOS, 0);
            return;
        }
        if (todoNote == null) return;

        AliOssUtils.getFileInfo(NoteHistoryActivity.this, stsTokenBean, "todo.list/markprocess/" + todoNote.getKey() + ".json", new OSSResultHandleCallback() {
            @Override
            public void onSuccess(String key, Object object) {
                HeadObjectResult headObjectResult = (HeadObjectResult) object;
                if (headObjectResult != null) {
                    long nextPosition = Long.valueOf(headObjectResult.getMetadata().getRawMetadata().get("x-oss-next-append-position").toString());
                    appendUploadMarkProcessFile(key, nextPosition);
                } else {
                    restoreFail();
                }
            }

            @Override
            public void onFailure(String key, int errorCode, String errorInfo) {
                if (errorCode == 500) {
                    sendObsExpiredEvent(ObsExpiredMsgTypeEnum.ALIOOS, 0);
                }
                restoreFail();
            }
        });
    }

    /**
     * Appends at the given offset with a leading comma unless the file is empty; the comma is the
     * separator that getMarkProgressDatas splits on.
     */
    private void appendUploadMarkProcessFile(String key, long nextPosition) {
        AliOssStsTokenBean stsTokenBean = ObsUtils.getAliOssStsToken(this, "data", true);
        if (stsTokenBean == null) {
            restoreFail();
            sendObsExpiredEvent(ObsExpiredMsgTypeEnum.ALIOOS, 0);
            return;
        }

        if (!TextUtils.isEmpty(appendNoteData)) {
            AliOssUtils.appendUploadByte(NoteHistoryActivity.this, stsTokenBean, key, (nextPosition > 0 ? "," : "") + appendNoteData, nextPosition, new OSSResultHandleCallback() {
                @Override
                public void onSuccess(String key, Object object) {
                    AppendObjectResult appendObjectResult = (AppendObjectResult) object;
                    if (appendObjectResult != null) {
                        // The append result's next position becomes the new end offset of the
                        // snapshot.
                        appendUploadMarkProcessFileSuccess(appendObjectResult.getNextPosition());
                    } else {
                        restoreFail();
                    }
                }

                @Override
                public void onFailure(String key, int errorCode, String errorInfo) {
                    if (errorCode == 500) {
                        sendObsExpiredEvent(ObsExpiredMsgTypeEnum.ALIOOS, 0);
                    }
                    restoreFail();
                }
            });
        }
    }

    /**
     * Stores the restored content locally: first in the disk LRU cache, and only if that write
     * fails, in the temp .jmark file with prev, position and version set. It then makes the
     * restored content the new comparison base, updates the title and cover, and advances position
     * and versionMark.
     */
    private void appendUploadMarkProcessFileSuccess(long nextPosition) {
        if (todoNote == null) return;

        if (markRestoreEvent != null && markRestoreEvent.getData() != null) {
            MarkDataBean markData = markRestoreEvent.getData();
            Boolean isDiskWrite = DiskLruCacheUtils.write(this, todoNote.getKey().toLowerCase(), new Gson().toJson(markData));
            if (!isDiskWrite) {
                markData.setPrev(position);
                markData.setPosition(nextPosition);
                markData.setVersion(versionMark + 1);
                String path = markTempPath + todoNote.getKey() + ".jmark";
                if (FileUtils.isFileExist(path)) {
                    FileUtils.deleteFile(path);
                }
                String markDataStr = new Gson().toJson(markData);
                markDataStr = Base64.encodeToString(markDataStr.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
                FileUtils.writeFile(path, markDataStr, false);
            }
            initNoteMark = markData.getMarkdown();
            initLineStyles = markData.getLineStyles();
            updateMarkTitleImg(markData);
            // prev and version are captured before position and versionMark advance below, because
            // the runnable reads them 50 ms later.
            long prev = position;
            long version = versionMark + 1;

            long finalNextPosition = nextPosition;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    MarkDataSaveEventMsg msg = new MarkDataSaveEventMsg();
                    msg.setType(MarkDataSaveEnum.CHANGE);
                    msg.setDiskWrite(isDiskWrite);
                    msg.setKey(todoNote.getKey());
                    msg.setPrev(prev);
                    msg.setPosition(finalNextPosition);
                    msg.setVersion(version);
                    msg.setBack(false);
                    EventBus.getDefault().post(msg);
                }
            }, 50);
        }

        // The database receives the new end offset with the old one as prev, before the fields
        // move on.
        DaoManager.getInstance(this).updateTodoNotePosition(noteId, nextPosition, position);
        DaoManager.getInstance(this).updateTodoNoteStatus(noteId, true);
        position = nextPosition;
        versionMark = versionMark + 1;
        appendNoteData = "";
        markRestoreEvent = null;
        // Marks that a restore was written, so onAppBack reports it.
        isRestoreMark = true;
        sendMarkRestoreMsg(MarkRestoreTypeEnum.SUCCESS);
    }

    //标记恢复进度同步，更新列表标题，描述，封面图片
    private void updateMarkTitleImg(MarkDataBean markData) {
        List<Map<Integer, String>> mImgLists = null;
        Boolean isDescChange = false;
        ObsMarkListsEventMsg eventMsg = new ObsMarkListsEventMsg();
        mImgLists = !TextUtils.isEmpty(markData.getMarkdown()) ? MarkUtils.getImgs(markData.getMarkdown(), true) : mImgLists;
        if (mImgLists != null && mImgLists.size() > 0) {
            Map<Integer, String> item;
            String defaultPath = "/todo.list/" + todoNote.getKey() + "/";
            String img;
            String mName;
            int mSize = mImgLists.size();
            int i = 0;
            for (; i < mSize; i++) {
                item = mImgLists.get(i);
                if (item != null && !TextUtils.isEmpty(item.get(2))) {
                    img = item.get(2);
                    mName = item.get(1);

                    if ((img.toLowerCase().indexOf("/assets/note/images/") > -1 && img.toLowerCase().indexOf("/assets/note/images/violation/") < 0) || img.indexOf(defaultPath) > -1) {
                        if (!TextUtils.isEmpty(todoNote.getImgUrl()) && (todoNote.getImgUrl().equals(img) || (!TextUtils.isEmpty(mName) && todoNote.getImgUrl().indexOf(mName) >= 0))) {
                            //首张可用图片已是当前封面
                            break;
                        } else {
                            DaoManager.getInstance(this).updateTodoNoteImgUrl(noteId, img);
                            isDescChange = true;
                            eventMsg.setImg(img);
                            eventMsg.setType(ObsMarkListsEnum.IMG);
                            break;
                        }
                    }
                }
            }
            // i equals mSize only when the loop ran to the end without a break, meaning no image
            // qualified.
            if (i == mSize) {
                if (!TextUtils.isEmpty(todoNote.getImgUrl())) {
                    DaoManager.getInstance(this).updateTodoNoteImgUrl(noteId, "");
                    isDescChange = true;
                    eventMsg.setImg("404 not found");
                    eventMsg.setType(ObsMarkListsEnum.IMG);
                }
            }
        } else if (!TextUtils.isEmpty(todoNote.getImgUrl())) {
            DaoManager.getInstance(this).updateTodoNoteImgUrl(noteId, "");
            isDescChange = true;
            eventMsg.setImg("404 not found");
            eventMsg.setType(ObsMarkListsEnum.IMG);
        }
        try {
            // Uses the selected entry's title as the description. The change is measured per
            // character: the target characters of all deltas, times 100, over the new length.
            // abcde to abXde is one change of 1 character, and 100 / 5 = 20 is not over 20, so the
            // title is saved but no DESC event is set. An empty old or new description always
            // counts as a change.
            if (selectPosition >= 0 && selectPosition < listNotes.size()) {
                String mDesc = "";
                mDesc = listNotes.get(selectPosition).getTitle();
                if (TextUtils.isEmpty(todoNote.getDescription()) || !todoNote.getDescription().equals(mDesc)) {
                    Patch<String> patch;
                    List<AbstractDelta<String>> mDeltas;
                    int percentage = 0;
                    String oldDescription = todoNote.getDescription();
                    List<String> oldList = TextUtils.isEmpty(oldDescription) ? new ArrayList<>() : Arrays.asList(oldDescription.split(""));
                    List<String> newList = TextUtils.isEmpty(mDesc) ? new ArrayList<>() : Arrays.asList(mDesc.split(""));
                    if (oldList != null && oldList.size() > 0 && newList != null && newList.size() > 0) {
                        patch = DiffUtils.diff(oldList, newList);
                        mDeltas = patch.getDeltas();
                        if (mDeltas != null && mDeltas.size() > 0) {
                            int mSize1 = mDeltas.size();
                            for (int j = 0; j < mSize1; j++) {
                                if (mDeltas.get(j).getType() == DeltaType.DELETE || mDeltas.get(j).getType() == DeltaType.CHANGE || mDeltas.get(j).getType() == DeltaType.INSERT) {
                                    percentage += mDeltas.get(j).getTarget().getLines().size();
                                }
                            }

                            percentage = (int) (percentage * 100 / newList.size());
                            if (percentage > 20) {
                                isDescChange = true;
                                eventMsg.setDesc(mDesc);
                                eventMsg.setType(ObsMarkListsEnum.DESC);
                            }
                        }
                    } else {
                        isDescChange = true;
                        eventMsg.setDesc(mDesc);
                        eventMsg.setType(ObsMarkListsEnum.DESC);
                    }
                    DaoManager.getInstance(this).updateTodoNoteTitle(noteId, mDesc, mDesc, false);
                }
            }
        } catch (Exception e) {

        }

        // Any cover or description change flags the note and posts a single event carrying both.
        if (isDescChange) {
            DaoManager.getInstance(this).updateTodoNoteChange(noteId, true, false);
            eventMsg.setNoteId(noteId);
            eventMsg.setTimeStamp(TimeUtils.getCurrentTime());
            EventBus.getDefault().post(eventMsg);
        }
    }

    /**
     * Drops the pending record and reports failure. position and versionMark stay the same, so a
     * later restore builds on the same base.
     */
    private void restoreFail() {
        appendNoteData = "";
        markRestoreEvent = null;
        sendMarkRestoreMsg(MarkRestoreTypeEnum.FAIL);
    }

    private void sendMarkRestoreMsg(MarkRestoreTypeEnum mType) {
        MarkRestoreNoticeEventMsg msg = new MarkRestoreNoticeEventMsg();
        msg.setType(mType);
        EventBus.getDefault().post(msg);
    }

    /**
     * Opens the restore screen for the clicked entry. The list is newest first, so searching
     * forward from the clicked index finds the nearest entry, the clicked one or an older one,
     * that has a mark file key. end is always passed, and lastNoteStr is passed only when no key
     * is found.
     */
    @Override
    public void OnItemClick(View view, int position) {
        if (position >= 0 && position < listNotes.size()) {
            String mKey = "";
            int size = listNotes.size();
            for (int i = position; i < size; i++) {
                if (!TextUtils.isEmpty(listNotes.get(i).getMkey())) {
                    mKey = listNotes.get(i).getMkey();
                    break;
                }
            }
            intent = new Intent(NoteHistoryActivity.this, NoteHistoryRestoreActivity.class);
            intent.putExtra("noteId", noteId);
            intent.putExtra("position", listNotes.get(position).getPosition());
            intent.putExtra("mkey", mKey);
            intent.putExtra("end", end);
            if (TextUtils.isEmpty(mKey)) {
                intent.putExtra("lastNoteStr", lastNoteStr);
            }
            Jump(intent);
            this.selectPosition = position;
        }
    }

    //获取标记数据
    private MarkDataBean getMarkData(String markData) {
        // Returns null for empty text or JSON that fails to parse.
        if (TextUtils.isEmpty(markData)) return null;

        MarkDataBean bean = null;
        try {
            bean = new Gson().fromJson(markData, MarkDataBean.class);
        } catch (Exception e) {
        }

        return bean;
    }

    /**
     * Loads the stored IAM token and a security token. If either is missing, it posts the matching
     * expired event and returns false, which callers treat as a failed history load.
     */
    private Boolean testingHuaweiToken() {
        String huaweiCloudIAMToken = SharedObsUtils.getHuaweiCloudIAMToken(this);
        huaweiCloudIAMTokenBean = new Gson().fromJson(huaweiCloudIAMToken, HuaweiCloudIAMTokenBean.class);
        if (huaweiCloudIAMTokenBean == null) {
            sendObsExpiredEvent(ObsExpiredMsgTypeEnum.HEIWEIIAMTOKEN, 0);
            return false;
        }

        huaweiIAMSecurityTokenBen = ObsUtils.getHuaweiIAMSecurityToken(this, true);
        if (huaweiIAMSecurityTokenBen == null) {
            sendObsExpiredEvent(ObsExpiredMsgTypeEnum.HUAWEISECURITY, 0);
            return false;
        }

        return true;
    }

    /**
     * 获取标记进度文件的“ nextPosition ”值
     */
    private void getMarkHistoryLists() {
        // Reads the history file's metadata. Its next position is the file size, and the first
        // page ends one byte before it.
        Boolean isToken = testingHuaweiToken();
        if (!isToken) {
            downMarkHistoryListsFail();
            return;
        }

        String key = "todo.list/historyprocess/" + todoNote.getKey() + ".json";
        HuaweiCloudUtils.getFileInfo(huaweiIAMSecurityTokenBen, huaweiCloudIAMTokenBean, "history", key, new OBSResultHandleCallback() {
            @Override
            public void onSuccess(String key, Object object) {
                ObjectMetadata objectMetadata = (ObjectMetadata) object;
                if (objectMetadata != null) {
                    maxPosition = objectMetadata.getNextPosition();
                    end = maxPosition - 1;
                    lastNoteStr = "";
                    downMarkHistoryLists();
                } else {
                    downMarkHistoryListsFail();
                }

            }

            @Override
            public void onFailure(String key, int errorCode, String errorInfo) {
                if (errorCode == 500) {
                    sendObsExpiredEvent(ObsExpiredMsgTypeEnum.HUAWEISECURITY, 0);
                } else if (errorCode == 404) {
                    maxPosition = 0;
                    end = maxPosition - 1;
                }
                downMarkHistoryListsFail();
            }
        });
    }

    /**
     * 下载标记进度历史文件
     */
    private void downMarkHistoryLists() {
        Boolean isToken = testingHuaweiToken();
        if (!isToken) {
            downMarkHistoryListsFail();
            return;
        }

        String key = "todo.list/historyprocess/" + todoNote.getKey() + ".json";
        long mEnd = end;
        // Fetches bytes mStart to end inclusive, at most maxLimit of them. end 19999 gives 7000 to
        // 19999, and the next page, with end 6999, starts at 0.
        long mStart = mEnd - maxLimit >= 0 ? mEnd - maxLimit + 1 : 0;
        HuaweiCloudUtils.downRangeFile(huaweiIAMSecurityTokenBen, huaweiCloudIAMTokenBean, "history", key, mStart, mEnd, new OBSResultHandleCallback() {
            @Override
            public void onSuccess(String key, Object object) {
                ObsObject obsObject;
                if (object != null) {
                    obsObject = (ObsObject) object;
                    if (obsObject != null) {
                        readMarkHistoryLists(obsObject);
                    } else {
                        downMarkHistoryListsFail();
                    }
                } else {
                    downMarkHistoryListsFail();
                }
            }

            @Override
            public void onFailure(String key, int errorCode, String errorInfo) {
                if (errorCode == 500) {
                    sendObsExpiredEvent(ObsExpiredMsgTypeEnum.HUAWEISECURITY, 0);
                } else if (errorCode == 404) {
                    maxPosition = 0;
                    end = maxPosition - 1;
                }
                downMarkHistoryListsFail();
            }
        });
    }

    /**
     * 读取标记进度笔记列表
     */
    private void readMarkHistoryLists(ObsObject obsObject) {
        // Splits the page on commas and keeps empty pieces. The piece held from the later page is
        // joined to this page's last piece: a last piece "BB" and a held "CC" give "BBCC".
        if (obsObject == null) {
            downMarkHistoryListsFail();
            return;
        }
        try {
            InputStream inputStream = obsObject.getObjectContent();
            byte[] buffer = new byte[2048];
            int len = -1;
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            while ((len = inputStream.read(buffer)) != -1) {
                baos.write(buffer, 0, len);
            }
            String obsDatas = new String(baos.toByteArray());
            List<String> noteList = new ArrayList<>();
            if (!TextUtils.isEmpty(obsDatas)) {
                String[] mList = obsDatas.split(",", -1);
                if (mList != null && mList.length > 0) {
                    int size = mList.length;
                    if (!TextUtils.isEmpty(lastNoteStr)) {
                        mList[size - 1] += lastNoteStr;
                    }
                    noteList = new ArrayList<>(Arrays.asList(mList));

                    // When there are several pieces and bytes remain before this page, the first
                    // piece may be cut off, so it is held back. Otherwise nothing is held.
                    if (size > 1 && end - maxLimit >= 0) {
                        lastNoteStr = noteList.get(0);
                        noteList.remove(0);
                    } else {
                        lastNoteStr = "";
                    }
                }
            } else {
                // An empty page at the file start turns a held piece into an entry of its own.
                if (!TextUtils.isEmpty(lastNoteStr) && end - maxLimit < 0) {
                    noteList.add(lastNoteStr);
                    lastNoteStr = "";
                }
            }

            // Reversed so the newest record comes first, then handed to the main thread.
            Collections.reverse(noteList);
            msg = new Message();
            msg.what = HISTORY_NOTE_LISTS;
            msg.obj = noteList;
            handler.sendMessage(msg);
        } catch (Exception e) {
            downMarkHistoryListsFail();
        }
    }

    /**
     * 获取历史里程数据失败，请求列表失败
     */
    private void downMarkHistoryListsFail() {
        // Releases the load-more guard after 100 ms. On the UI thread it shows the no-network
        // state while the file size is still unknown, and the empty view otherwise.
        handler.sendEmptyMessageDelayed(HISTORY_LOADING, 100);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (maxPosition < 0) {
                    noWifiLoading();
                } else {
                    disMissLoading();
                    emptyView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Posts a token-expired event with reply set and the given file type as its refresh value.
     */
    private void sendObsExpiredEvent(ObsExpiredMsgTypeEnum mType, int fileType) {
        ObsExpiredEventMsg obsExpiredEventMsg = new ObsExpiredEventMsg();
        obsExpiredEventMsg.setType(mType);
        obsExpiredEventMsg.setReply(true);
        obsExpiredEventMsg.setRefresh(fileType);
        EventBus.getDefault().post(obsExpiredEventMsg);
    }

    @Override
    public void OnItemLongClick(View view, int position) {

    }

    /**
     * Created while the activity is constructed on the main thread, so the list, adapter and view
     * updates in handleMessage run on the UI thread.
     */
    private Handler handler = new Handler(Looper.myLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case HISTORY_NOTE_LISTS:
                    List<String> noteList = (List<String>) msg.obj;
                    // end still equals maxPosition - 1 only for the first page. That page replaces
                    // the list and drops the first entry of the reversed list, which is the last
                    // piece of the file.
                    if (end == maxPosition - 1) {
                        listNotes.clear();
                        if (noteList != null && noteList.size() > 0) {
                            noteList.remove(0);
                        }
                    }
                    if (noteList != null && noteList.size() > 0) {
                        try {
                            HistoryNoteBean bean;
                            int size = noteList.size();
                            for (int i = 0; i < size; i++) {
                                if (!TextUtils.isEmpty(noteList.get(i))) {
                                    // Each entry is Base64 JSON; an entry that throws stops the
                                    // rest of the page from being added.
                                    String mItem = new String(android.util.Base64.decode(noteList.get(i), android.util.Base64.NO_WRAP));
                                    if (!TextUtils.isEmpty(mItem)) {
                                        bean = new Gson().fromJson(mItem, HistoryNoteBean.class);
                                        if (bean != null) {
                                            listNotes.add(bean);
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                        }

                    }
                    // Moves end back one page. A negative end passes false to setLoading and stops
                    // load-more.
                    end = end - maxLimit;
                    historyNoteAdapter.setLoading(end >= 0);
                    historyNoteAdapter.notifyDataSetChanged();
                    swipeRefresh.setRefreshing(false);
                    sendEmptyMessageDelayed(HISTORY_LOADING, 200);

                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            disMissLoading();
                            if (listNotes.size() == 0) {
                                emptyView.setVisibility(View.VISIBLE);
                            } else {
                                emptyView.setVisibility(View.GONE);
                            }
                        }
                    }, 200);
                    break;
                case HISTORY_LOADING:
                    loading = false;
                    break;
                case NOTE_DETAILS:
                    noteDetailsBean = (NoteDetailsBean) msg.obj;
                    if (noteDetailsBean != null) {
                        // Code 0 with data goes on to compare mark positions. Code 60002 shows the
                        // server's message and closes the page. Every other result falls back to
                        // local data.
                        if (noteDetailsBean.getStateCode() == 0) {
                            if (noteDetailsBean.getData() != null) {
                                testingNoteInfo();
                            } else {
                                loadNoteInfoFail();
                            }
                        } else {
                            if (noteDetailsBean.getStateCode() == 60002) {
                                showToast(noteDetailsBean.getMsg());
                                finish();
                            } else {
                                loadNoteInfoFail();
                            }
                        }
                    } else {
                        loadNoteInfoFail();
                    }
                    break;
                case NOTE_DATA:
                    // A body that cannot be decoded counts as empty, which keeps the current
                    // snapshot. For COMMON history, writeMark runs before maxMarkDataBean is
                    // replaced, because writeMark compares against the previous snapshot's
                    // position.
                    String markDataStr = msg.obj.toString();
                    if (!TextUtils.isEmpty(markDataStr)) {
                        try {
                            markDataStr = new String(android.util.Base64.decode(markDataStr, android.util.Base64.NO_WRAP));
                        } catch (IllegalArgumentException e) {
                            markDataStr = "";
                        }
                        if (!TextUtils.isEmpty(markDataStr)) {
                            MarkDataBean markDataBean = getMarkData(markDataStr);
                            if (type == MarkHistoryTypeEnum.COMMON) {
                                writeMark(markDataBean);
                            }
                            maxMarkDataBean = markDataBean;
                        }
                    }
                    // Continues with the progress file whether or not the download was usable.
                    isExistNoteMarkFile();
                    break;
            }
        }
    };

    /**
     * Replaces the temp file with the downloaded snapshot and copies it to the mark folder under
     * the chosen key. It then records key, version, position and prev in the database. The server
     * key is used when there is no local snapshot or the server is further along, so local 400
     * against server 520 stores the file under the server key.
     */
    private void writeMark(MarkDataBean markDataBean) {
        if (todoNote != null) {
            String mPath = markTempPath + todoNote.getKey() + ".jmark";
            if (FileUtils.isFileExist(mPath)) {
                FileUtils.deleteFile(mPath);
            }

            String markDataStr = new Gson().toJson(markDataBean);
            markDataStr = Base64.encodeToString(markDataStr.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
            FileUtils.writeFile(mPath, markDataStr, false);

            if (FileUtils.isFileExist(mPath)) {
                String mKey = todoNote.getMkey();
                if (noteDetailsBean != null && noteDetailsBean.getData() != null && !TextUtils.isEmpty(noteDetailsBean.getData().getMkey())) {
                    if (maxMarkDataBean != null) {
                        if (maxMarkDataBean.getPosition() < noteDetailsBean.getData().getPosition()) {
                            mKey = noteDetailsBean.getData().getMkey();
                        }
                    } else {
                        mKey = noteDetailsBean.getData().getMkey();
                    }
                }
                String path = markPath + mKey + ".jmark";
                if (FileUtils.isFileExist(path)) {
                    FileUtils.deleteFile(path);
                }
                FileUtils.copyFile(mPath, path);
                DaoManager.getInstance(this).updateTodoNoteMkey(noteId, mKey, markDataBean.getVersion());
            }

            DaoManager.getInstance(this).updateTodoNotePosition(noteId, markDataBean.getPosition(), markDataBean.getPrev());
        }
    }

    /**
     * Routes response bodies to the handler: a NoteDetailsBean as NOTE_DETAILS and a String tagged
     * NOTEDATA as NOTE_DATA. Any other body keeps what 0, which no handler case matches. A null
     * body is treated as a failure.
     */
    @Override
    public void onSuccess(Response result, int method, Object parameter) {
        super.onSuccess(result, method, parameter);
        if (result.body() != null) {
            msg = new Message();
            msg.obj = result.body();
            if (result.body() instanceof NoteDetailsBean) {
                msg.what = NOTE_DETAILS;
            } else if (result.body() instanceof String) {
                if (parameter != null && !TextUtils.isEmpty(parameter.toString())) {
                    if (parameter.toString().equals(NOTEDATA)) {
                        msg.what = NOTE_DATA;
                    }
                }
            }
            handler.sendMessage(msg);
        } else {
            onFailure(null, method, parameter);
        }
    }

    /**
     * Sends each failed request down its fallback path; exceptions raised there are swallowed.
     */
    @Override
    public void onFailure(Throwable error, int method, Object parameter) {
        super.onFailure(error, method, parameter);
        try {
            if (parameter != null) {
                if (parameter.toString().endsWith(NOTEDETAILS)) {
                    loadNoteInfoFail();
                } else if (parameter.toString().equals(NOTEDATA)) {
                    failNoteMarkData();
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Restarts history loading from the metadata request.
     */
    @Override
    public void Refresh() {
        getMarkHistoryLists();
    }

    private void showToast(String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ToastUtils.showToast(NoteHistoryActivity.this, msg);
            }
        });
    }

    /**
     * Without a restore it just closes. After a restore it posts a save event with the current
     * version and end offset and asks the note list to update the note. When the page was opened
     * from the editor, it reopens the editor with CLEAR_TOP after 50 ms.
     */
    @Override
    public void onAppBack() {
        if (!isRestoreMark) {
            finish();
        } else {
            MarkDataSaveEventMsg msg = new MarkDataSaveEventMsg();
            msg.setType(MarkDataSaveEnum.CHANGEEQUAL);
            msg.setKey(todoNote.getKey());
            msg.setBack(true);
            msg.setVersion(versionMark);
            msg.setPosition(position);
            EventBus.getDefault().post(msg);
            sendNoteListMsg(NoteListTypeEnum.UPDATE);
            if (type == MarkHistoryTypeEnum.EDIT) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        intent = new Intent(NoteHistoryActivity.this, NoteEditorActivity.class);
                        intent.putExtra("noteId", noteId);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        Jump(intent);
                        finish();
                    }
                }, 50);
            } else {
                finish();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first press of the back key goes through onAppBack, so a restore is reported;
        // repeated presses and other keys fall through to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            onAppBack();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes the event bus registration made in initDatas.
        EventBus.getDefault().unregister(this);
    }

    private void sendNoteListMsg(NoteListTypeEnum mType) {
        // Tells the note list which note key changed; without a loaded note nothing is sent.
        if (todoNote == null) return;

        NoteListEventMsg msg = new NoteListEventMsg();
        msg.setType(mType);
        msg.setKey(todoNote.getKey());
        EventBus.getDefault().post(msg);
    }
}
