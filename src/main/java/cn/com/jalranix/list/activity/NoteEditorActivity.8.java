package cn.com.jalranix.list.activity;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;

import cn.com.norsavio.editorlib.utils.DiskLruCacheUtils;
import cn.com.norsavio.editorlib.web.mark.callback.OnMarkJsCallbackListener;
import cn.com.norsavio.editorlib.web.mark.callback.OnMarkListener;
import cn.com.jalranix.lib.bean.MarkDataBean;
import cn.com.jalranix.lib.bean.NoteDetailsBean;
import cn.com.jalranix.lib.utils.FileUtils;
import cn.com.jalranix.list.dao.DaoManager;
import cn.com.jalranix.list.dao.TodoNote;
import cn.com.jalranix.list.enums.MarkDataSaveEnum;
import cn.com.jalranix.list.enums.NoteListTypeEnum;
import cn.com.jalranix.list.enums.ObsExpiredMsgTypeEnum;
import cn.com.jalranix.list.event.MarkDataSaveEventMsg;
import cn.com.jalranix.list.listener.OnPictureSelectorListener;
import cn.com.jalranix.list.utils.ObsUtils;
import cn.com.jalranix.list.view.NoteMoreView;
import cn.com.jalranix.obslib.bean.AliOssStsTokenBean;
import cn.com.jalranix.obslib.callback.OSSResultHandleCallback;
import cn.com.jalranix.obslib.utils.AliOssUtils;
import com.alibaba.sdk.android.oss.model.AppendObjectResult;
import com.alibaba.sdk.android.oss.model.HeadObjectResult;
import com.google.gson.Gson;
import com.luck.picture.lib.interfaces.OnPermissionDeniedListener;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

/**
 * 笔记编辑器界面
 */
public class NoteEditorActivity extends BaseEventActivity implements OnMarkJsCallbackListener, OnMarkListener, OnPictureSelectorListener, OnPermissionDeniedListener, NoteMoreView.OnNoteMoreListener {

    private Handler handler;//处理消息

    private Message msg;//发送消息体


    private long noteId;//当前笔记ID

    private String saveNoteMark = "";//保存笔记标记（md）

    private String handleNoteMark = "";//待处理的笔记标记数据

    private String appendNoteData;//追加笔记数据

    private Boolean isBackSave;//是否是退出去保存的

    private long position = 0;//文件位置

    private long versionMark = 0;//版本号

    private NoteDetailsBean noteDetailsBean;//笔记详情

    private MarkDataBean newMarkDataBean,//最新的标记数据

    maxMarkDataBean;//进入笔记详情最大的MarkData

    private Boolean isChangeMark;//判断是否编辑内容变化

    private boolean isDiskWrite;//硬盘写入服务开关
    private Map<String, Map> saveLineStyles;//笔记画线参数

    private List<Map<Integer, String>> markImgs;
    private Map<String, Boolean> mapImgUploads,

    mapImgFetchs,

    mapImgOssDeletes,//oss客户端开启删除

    mapImgTempOssDeletes;//oss临时删除操作

    private List<String> listDelImgUploads,//删除上传图片集合

    listDelImgFetchs,//删除图片集合

    listImgTransforms,//转换图片集合

    listImgUsers,//使用中的图片集合

    listImgNoFetchs;//还未下载图片集合

    /**
     * Reads the append position the object store reports for the mark file, then appends the
     * pending data there; nothing is written when the path is empty.
     */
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
                    // The next append offset comes from the raw "x-oss-next-append-position"
                    // header; appending at any other offset is rejected by the append API, so the
                    // header value is used rather than the cached field.
                    long position = Long.valueOf(result.getMetadata().getRawMetadata().get("x-oss-next-append-position").toString());
                    appendUploadMarkProcessFile(objectKey, position);
                } else {
                    goSaveNoteFail();
                }
            }

            @Override
            public void onFailure(String objectKey, int responseCode, String errorMsg) {
                // A 500 is treated as an expired token: an expiry event is sent and the
                // save-failed path is skipped, so appendNoteData stays set for a retry after the
                // token is refreshed.
                if (responseCode == 500) {//阿里云token失效
                    sendObsExpiredEvent(ObsExpiredMsgTypeEnum.ALIOOS, 0);

                    return;
                } else if (responseCode == 403) {//无访问权限
                    // A 403 shows the network dialog and then still falls through to the
                    // save-failed handling below.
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
            // A comma is written before the record whenever the file already holds data (position
            // > 0), so the file stays a comma-separated list of records; at offset 0 the first
            // record has no leading comma.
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
                    // Same rule as the head request: 500 sends the expiry event and keeps the
                    // pending data, 403 also shows the network dialog before failing.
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
        DaoManager.getInstance(this).updateTodoNotePosition(noteId, nnextPosition, position);
        DaoManager.getInstance(this).updateTodoNoteStatus(noteId, true);
        // The saved baseline comes from handleNoteMark, the snapshot that was queued, so edits
        // made while the upload was running remain a change against it.
        isChangeMark = false;
        MarkDataBean markDataBean = new Gson().fromJson(handleNoteMark, MarkDataBean.class);
        if (markDataBean != null) {
            saveNoteMark = markDataBean.getMarkdown();
            saveLineStyles = markDataBean.getLineStyles();
            writeTempMarkFile(nnextPosition, markDataBean);
        }
        // The offset advances only after the temp file and the change event have captured the old
        // value as prev; for example, prev 120 and next 245 leave position at 245.
        position = nnextPosition;
        // Clearing the pending data marks the save as finished; goSaveNoteFail checks this field,
        // so a late failure callback after this does nothing.
        appendNoteData = "";
        handler.sendEmptyMessageDelayed(20004, 200);
        handler.sendEmptyMessageDelayed(1002, 100);

        // On a save triggered by leaving the screen, the image cleanup event is sent and the
        // activity closes about 55 ms later, after the queued 50 ms change event in
        // writeTempMarkFile has run.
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

    private String markTempPath, //笔记数据临时目录

    imgDefaultPath, //笔记图片默认目录

    imgFetchPath;//下载到本地笔记图片目录

    //写入临时笔记标记
    private void writeTempMarkFile(long nnextPosition, MarkDataBean markDataBean) {
        TodoNote todoNote = getTodoNote();
        if (!isDiskWrite) {
            // prev and position describe the byte range of this append and version is one above
            // the loaded versionMark; for example, position 120, next 245 and versionMark 3 give
            // prev 120, position 245, version 4.
            markDataBean.setPrev(position);
            markDataBean.setPosition(nnextPosition);
            markDataBean.setVersion(versionMark + 1);
            if (todoNote != null) {
                String markPath = markTempPath + todoNote.getKey() + ".jmark";
                if (FileUtils.isFileExist(markPath)) {
                    // The old file is deleted and a new one written with append false, so the file
                    // always holds only the latest state, as Base64 (no line breaks) of the UTF-8
                    // JSON.
                    FileUtils.deleteFile(markPath);
                }
                FileUtils.writeFile(markPath, Base64.encodeToString(new Gson().toJson(markDataBean).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP), false);
            }
        }
        if (todoNote != null) {
            // prev is copied now because the caller sets position to the new offset right after
            // this returns, before the delayed runnable runs.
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
                    // isBackSave is read when the runnable runs, not when it is posted; the
                    // back-save close resets it only at 55 ms, after this 50 ms task.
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

        // markImgs holds each image as index 1 = a name compared whole, case-insensitively, and
        // index 2 = text that must contain the name. An uploaded name with a true flag that
        // matches neither in any entry is queued for deletion.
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
                            // A matched entry is removed so that it cannot match a second uploaded
                            // name. The loop then breaks, so j stays below len and the name is not
                            // marked for deletion.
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

        if (mapImgOssDeletes != null && mapImgOssDeletes.size() > 0) {
            if (listDelImgUploads != null && listDelImgUploads.size() > 0) {
                int len = listDelImgUploads.size();
                Iterator iterator = mapImgOssDeletes.keySet().iterator();
                while (iterator.hasNext()) {//开启删除上传到OSS数据
                    String fileName = iterator.next().toString();
                    int j;
                    for (j = 0; j < len; j++) {
                        // Names here can be full object paths; the match is by substring against
                        // names already queued, and only the last path segment is added. len is
                        // fixed before the loop, so names added in this pass are not rechecked.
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

        if (listDelImgUploads!=null&&listDelImgUploads.size() > 0 && mapImgFetchs != null && mapImgFetchs.size() > 0) {
            Iterator iterator = mapImgFetchs.keySet().iterator();
            while (iterator.hasNext()) {
                String fileName = iterator.next().toString();
                if (!TextUtils.isEmpty(fileName)) {
                    int len = listDelImgUploads.size();
                    for (int j = 0; j < len; j++) {
                        if (fileName.toLowerCase().indexOf(listDelImgUploads.get(j).toLowerCase()) > -1) {
                            // Each downloaded copy whose key contains a deleted upload name marks
                            // that name for local deletion; the same name can be added more than
                            // once.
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
            int len = listImgNoFetchs.size();
            for (int j = 0; j < len; j++) {
                // Only names with a file in the default directory stay queued for download, and
                // those already queued for deletion are dropped. j and len are lowered on each
                // removal so the next element is not skipped.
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

        // Nothing is written when every list is empty, so an earlier stored record is kept
        // unchanged.
        if (listDelImgFetchs.size() > 0 || listDelImgUploads.size() > 0 || listImgNoFetchs.size() > 0 || listImgTransforms.size() > 0 || listImgUsers.size() > 0) {
            String oldJson = DiskLruCacheUtils.read(this, "back_save_handle_key");
            if (!TextUtils.isEmpty(oldJson)) {
                Map<String, Object> oldMap = new Gson().fromJson(oldJson, Map.class);
                // Earlier lists are merged only when the stored record is for this same note. When
                // the current list is empty the stored list replaces it; duplicates are checked
                // with an exact, case-sensitive comparison.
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
                    // The stored key is spelled "fecthImgs". Reading and writing must use the same
                    // spelling, or earlier records will not be found.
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

    /**
     * Exact, case-sensitive membership test. It returns false for a null or empty list and for an
     * empty name.
     */
    private Boolean isExistList(List<String> lists, String fileName) {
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

    /**
     * Acts only while a save is pending (appendNoteData is not empty). It clears the pending save
     * and the back-save flag, so a failed save on exit leaves the screen open, then sends the same
     * UI messages as a successful save.
     */
    private void goSaveNoteFail() {
        if (!TextUtils.isEmpty(appendNoteData)) {
            showToast("\u4fdd\u5b58\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5\uff01");
            appendNoteData = "";
            isBackSave = false;
            handler.sendEmptyMessageDelayed(20004, 200);
            handler.sendEmptyMessageDelayed(1002, 100);
        }
    }

    /**
     * 1、笔记数据
     * 2、笔记标记数据
     */
    //获取笔记详情
    private void getNoteInfo() {
        TodoNote todoNote = getTodoNote();
        if (todoNote != null) {
            sendParams(apiAskService.noteDetails(todoNote.getNoteId()), 0, "NOTEDETAILS");
        }
    }

    //笔记加载失败
    private void loadNoteInfoFail() {
        if (maxMarkDataBean == null && newMarkDataBean == null) {
            showToast("\u6570\u636e\u52a0\u8f7d\u5931\u8d25\uff01");
            finish();
        } else {
            TodoNote todoNote = getTodoNote();
            if (maxMarkDataBean != null) {
                isExistNoteMarkFile();
            } else {
                // Expects getTodoNote to be non-null here; this branch does not check it for null.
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
            // Server data is taken only when it has an mkey and a strictly larger append position
            // than the best local data. When the positions are equal, the local data is kept.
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

}
