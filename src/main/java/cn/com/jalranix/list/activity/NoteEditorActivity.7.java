package cn.com.jalranix.list.activity;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import cn.com.norsavio.editorlib.utils.MarkUtils;
import cn.com.norsavio.editorlib.web.mark.callback.OnMarkJsCallbackListener;
import cn.com.norsavio.editorlib.web.mark.callback.OnMarkListener;
import cn.com.jalranix.lib.bean.ChangeDeltaDataBean;
import cn.com.jalranix.lib.bean.MarkDataBean;
import cn.com.jalranix.lib.config.UserConfig;
import cn.com.jalranix.lib.utils.NetworkUtils;
import cn.com.jalranix.list.dao.DaoManager;
import cn.com.jalranix.list.dao.TodoNote;
import cn.com.jalranix.list.enums.MarkDataSaveEnum;
import cn.com.jalranix.list.enums.NoteImageStatusEnum;
import cn.com.jalranix.list.enums.NoteListTypeEnum;
import cn.com.jalranix.list.enums.ObsExpiredMsgTypeEnum;
import cn.com.jalranix.list.event.MarkDataSaveEventMsg;
import cn.com.jalranix.list.listener.OnPictureSelectorListener;
import cn.com.jalranix.list.utils.ObsUtils;
import cn.com.jalranix.list.view.NoteMoreView;
import cn.com.jalranix.obslib.bean.AliOssStsTokenBean;
import cn.com.jalranix.obslib.callback.OSSResultHandleCallback;
import cn.com.jalranix.obslib.utils.AliOssUtils;
import com.github.difflib.DiffUtils;
import com.github.difflib.patch.AbstractDelta;
import com.github.difflib.patch.DeltaType;
import com.github.difflib.patch.Patch;
import com.google.gson.Gson;
import com.luck.picture.lib.interfaces.OnPermissionDeniedListener;
import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.interfaces.OnCancelListener;
import com.lxj.xpopup.interfaces.OnConfirmListener;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class NoteEditorActivity extends BaseEventActivity implements OnMarkJsCallbackListener, OnMarkListener,
        OnPictureSelectorListener, OnPermissionDeniedListener, NoteMoreView.OnNoteMoreListener {


    private String appBasePath, noteTitle, accessPwd, appendNoteData;
    private String saveNoteMark = "", initNoteMark = "", timelyNoteMark = "";

    private Handler handler;
    private Message msg;
    private TodoNote todoNote;
    private long noteId, position = 0, versionMark = 0;
    private Boolean isChangeTitle, isChangeMark, isBackSave;
    private boolean isNoteSaveing;
    private Map<String, Map> saveLineStyles, initLineStyles;
    private int saveType, apiSaveType, createType;

    private List<Map<Integer, String>> markImgs;
    private Map<String, Boolean> mapImgFetchs, mapImgModerations;





    /**
     * @description 请求失败回调
     */
    @Override
    public void onFailure(Throwable error, int statusCode, Object content) {
        super.onFailure(error, statusCode, content);
        // The content string identifies which request failed. MODERATION: and FETCH: carry an
        // image url after the prefix, and removing that url from its map stops the save delay in
        // goNoteSave from counting it.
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
        String imgName = imgPath.substring(imgPath.lastIndexOf("/")+1);
        if(!TextUtils.isEmpty(imgName)) {
            DaoManager.getInstance(NoteEditorActivity.this).updateTodoImage(noteId, imgName, status);
        }
    }

    /**
     * @description 保存笔记数据
     */
    private void goNoteSave(int save_type) {
        // Save types 1 and 4 are the manual saves to the cloud, so they stop here when there is no
        // network. Other save types continue, because unchanged local data still needs checking.
        if(NetworkUtils.isNetworkState(this) == false && (save_type == 4 || save_type == 1)) { //手机无网络
            notworkDialog();
            return;
        }
        // isNoteSaveing drops a second save request while one is still running, so whatever
        // handles 20004 is what lets saving run again.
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
        if((save_type == 4 || save_type == 1) && isChangeMark && note.getFolderId() > 0 &&
                (note.getNoteId() > 0 || UserConfig.userBean != null && markBean != null && !TextUtils.isEmpty(markBean.getMarkdown()))) {
            showLoadingTitle("保存中...");
        }
        int process_size = 0;
        if(mapImgModerations != null && mapImgModerations.size() > 0) {
            for(String moderation_key : mapImgModerations.keySet()) {
                // Map.get returns null for a missing key, and unboxing that null throws. This only
                // works because every key read here comes from the map's own keySet, so each
                // lookup finds a value.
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
        // Pending image work stretches the wait before reading the editor. For example, two
        // unfinished moderations and one unfinished fetch give 250+250+200 = 700 ms, while a
        // single fetch gives 200, which is raised to the 500 ms floor. With nothing pending, the
        // wait is 200 ms if the note has images and was edited, and 50 ms otherwise.
        long delayTime = process_size > 0 ?
                (process_size > 500 ? process_size : 500) :
                (imgs.size() > 0 && isChangeMark ? 200 : 50);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // saveType is set only when the delayed task runs, not when it is posted.
                // diffMarkData reads this field later, so it sees the type of the most recent save
                // that actually ran.
                saveType = save_type;
                if(isDestroyed() || isFinishing()) {
                    return;
                }
                getMarkdown();
            }
        }, delayTime);
        // Message 20004 is queued after 3 s no matter what happens, and diffMarkData queues it
        // again after 80 or 200 ms. Whatever handles it has to cope with receiving it more than
        // once per save.
        handler.sendEmptyMessageDelayed(20004, 3000);
    }

    // 比较文档内容变更项
    private void diffMarkData(final MarkDataBean markDataBean) {
        if(markDataBean == null) {
            return;
        }
        TodoNote note = getTodoNote();
        // A noteId of 0 means the note has not yet been created on the server, so there is no
        // earlier version to diff against. An empty note being left by the back button is deleted
        // locally. A non-empty note is instead created remotely when a manual save was requested
        // and the user is logged in.
        if(note.getNoteId() == 0){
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
                        // type 2, whose cancel only dismisses the dialog.
                        userLoginPrompt(saveType == 4?1:2);
                    } else {
                        apiSaveType = saveType;
                        createType = 1;
                        createNote();
                    }
                }
            }
            if(saveType == 2) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        getMarkTitle(150);
                    }
                });
            }
            isBackSave = false;
            handler.sendEmptyMessageDelayed(20004, 80);
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                getMarkTitle(150);
            }
        });
        List<String> listOld = new ArrayList<>();
        List<String> listNew = new ArrayList<>();
        if(!TextUtils.isEmpty(saveNoteMark)) {
            // The split pattern includes the slashes of a JavaScript regex literal, so Java treats
            // "/\r\n|\n|\r/" as three alternatives: "/\r\n", a bare "\n", or "\r/". Lines
            // therefore split on plain "\n", while a "\r\n" ending stays with "\r" at the end of
            // the line unless a slash precedes it. The same pattern is used in testingMark and for
            // initNoteMark, so all three diffs split the same way.
            listOld = Arrays.asList(saveNoteMark.split("/\r\n|\n|\r/"));
        }
        if(!TextUtils.isEmpty(markDataBean.getMarkdown())) {
            listNew = Arrays.asList(markDataBean.getMarkdown().split("/\r\n|\n|\r/"));
        }
        List<ChangeDeltaDataBean> listData = new ArrayList<>();
        // When both the saved text and the new text have lines, the change is sent as line deltas,
        // with positions counted against the saved text. When either side is empty, a single delta
        // from position 0 is sent instead: a "delete" covering all old lines that carries the new
        // lines, or an "insert" of all new lines.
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
                            // Only DELETE, CHANGE and INSERT are given a name. Any other delta
                            // type ends up with an empty type and is skipped below.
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
        // A style entry counts as changed when its key is new, its number of entries differs, or
        // any value differs by toString. A key that exists only in the old styles is sent as an
        // empty map, which marks that style as removed.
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
            if(saveType == 1 || saveType == 4 || saveType == 3) {
                Map<String, Object> mapData = new HashMap<>();
                if(listData.size() > 0) {
                    mapData.put("mark", new Gson().toJson(listData));
                }
                if(changeStyles.size() > 0) {
                    mapData.put("line", new Gson().toJson(changeStyles));
                }
                mapData.put("prev", position);
                mapData.put("timeStamp", markDataBean.getTimeStamp());
                // The upload carries the next version and the last known position. Version and
                // position are only read here, so they have to be advanced by whatever handles a
                // successful upload.
                mapData.put("v", versionMark+1);
                appendNoteData = new Gson().toJson(mapData);
                if(!TextUtils.isEmpty(appendNoteData)) {
                    // NO_WRAP keeps the Base64 output on a single line, so no line breaks are
                    // inserted into the appended payload.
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
            DaoManager.getInstance(NoteEditorActivity.this).updateTodoNoteStatus(noteId, true);
            isChangeMark = false;
            // No difference from the last cloud save, but on a back-button save the text is also
            // compared with the content the editor opened with. If that differs, a CHANGEEQUAL
            // event is posted 150 ms later so that other screens refresh. The page then finishes
            // at 155 ms, after that post has run.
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
                        // isBackSave is cleared after finish() but inside the same task, so the
                        // event posted at 150 ms still reads true.
                        isBackSave = false;
                    }
                }, 155);
            }
            handler.sendEmptyMessageDelayed(20004, 200);
            //如果手动点击了保存至云端
            if(saveType == 1 || saveType == 4) {
                handler.sendEmptyMessageDelayed(1002, 160);
            }
        }
    }

    // 检测文档内容是否有变更
    private void testingMark(final MarkDataBean markDataBean) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The check runs off the main thread and stops once a change has been found. It
                // only ever sets the flags to true; only diffMarkData sets isChangeMark back to
                // false.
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
        TodoNote note = getTodoNote();
        List<Map<Integer, String>> imgs = null;
        if(!TextUtils.isEmpty(markdown)) {
            imgs = MarkUtils.getImgs(markdown, true);
        }
        // markImgs keeps a copy of the image list as it was before the paths are rewritten, and is
        // null when the markdown is empty.
        markImgs = imgs != null ? new ArrayList<>(imgs) : null;
        if(imgs != null && imgs.size() > 0){
            String noteDir = "/todo.list/"+note.getKey()+"/";
            for(int i=0,len=imgs.size();i<len;i++){
                Map<Integer, String> imgMap = imgs.get(i);
                if(imgMap == null) {
                    continue;
                }
                // From how they are used here, index 0 holds the whole image markup, 1 the file
                // name and 2 the source. An image with no source is removed outright, and an image
                // with no name is left unchanged.
                if(!TextUtils.isEmpty(imgMap.get(2))) {
                    String imgSrc = imgMap.get(2);
                    String imgName = imgMap.get(1);
                    if(!TextUtils.isEmpty(imgName)) {
                        // Local absolute paths lose everything up to and including appBasePath.
                        // Upload placeholders are removed, and images in the note's own folder are
                        // pointed at the asset paths the editor uses.
                        int startIdx = imgSrc.toLowerCase().indexOf(appBasePath.toLowerCase());
                        if (startIdx > -1) {
                            markdown = markdown.replace(imgSrc, imgSrc.substring(startIdx + appBasePath.length()));
                        } else if (imgSrc.indexOf("images/progress/upload_progress_") > -1) {
                            markdown = markdown.replace(imgMap.get(0), "");
                        } else if (imgSrc.toLowerCase().indexOf("images/violation/default_images.jpg") > -1) {
                            String path = imgMap.get(0).replace(imgSrc,"/assets/note/images/violation/"+imgName);
                            markdown = markdown.replace(imgMap.get(0), path);
                        } else if(imgSrc.indexOf(noteDir) > -1 && imgSrc.indexOf(imgName) > -1) {
                            if(imgSrc.toLowerCase().indexOf("img.todo.transfer") > -1) {
                                markdown = markdown.replace(imgSrc, "/assets/note/images/"+imgName);
                            } else {
                                markdown = markdown.replace(imgSrc, "/assets/note/images/success/"+imgName);
                            }
                        }
                    }
                } else if(!TextUtils.isEmpty(imgMap.get(0))) {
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
            // A stored position above zero means the progress file already exists, so the
            // existence check on the storage side is skipped.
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
                        // Error code 500 is treated as an expired token, so fresh credentials are
                        // requested instead of reporting a failed save. Error code 403 also shows
                        // the network dialog before reporting the failure.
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

}
