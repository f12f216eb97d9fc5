package cn.com.jalranix.list.activity;
import android.text.TextUtils;
import android.util.Base64;
import cn.com.norsavio.editorlib.web.mark.callback.OnMarkJsCallbackListener;
import cn.com.norsavio.editorlib.web.mark.callback.OnMarkListener;
import cn.com.jalranix.lib.bean.ChangeDeltaDataBean;
import cn.com.jalranix.lib.bean.MarkDataBean;
import cn.com.jalranix.lib.bean.MarkProgressDataBean;
import cn.com.jalranix.lib.utils.SharedUtils;
import cn.com.jalranix.list.dao.TodoNote;
import cn.com.jalranix.list.enums.ObsExpiredMsgTypeEnum;
import cn.com.jalranix.list.listener.OnPictureSelectorListener;
import cn.com.jalranix.list.utils.ObsUtils;
import cn.com.jalranix.list.view.NoteMoreView;
import cn.com.jalranix.obslib.api.ObsAskService;
import cn.com.jalranix.obslib.bean.AliOssStsTokenBean;
import cn.com.jalranix.obslib.callback.OSSResultHandleCallback;
import cn.com.jalranix.obslib.utils.AliOssUtils;
import com.alibaba.sdk.android.oss.model.GetObjectResult;
import com.alibaba.sdk.android.oss.model.HeadObjectResult;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.luck.picture.lib.interfaces.OnPermissionDeniedListener;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class NoteEditorActivity extends BaseEventActivity implements OnMarkJsCallbackListener, OnMarkListener, OnPictureSelectorListener, OnPermissionDeniedListener, NoteMoreView.OnNoteMoreListener {
    private String  saveNoteMark = "";
    private String  initNoteMark = "";
    //当前最新的日志内容
    private String  newNoteMark = "";
    private Map< String, Map > newLineStyles;
    private MarkDataBean newMarkDataBean;//目录日志
    private MarkDataBean maxMarkDataBean;//读取的本地日志
    private MarkDataBean maxObsMarkDataBean;//日志的最新版本
    private long         position      = 0;//当前日志进度数据文件中的所在位置,即已读取到的位置
    private long         versionMark   = 0;//当前日志的版本
    private long         nextPosition  = 0;//日志进度文件中的全文件可读取的最大位置 则范围为[position , nextPosition-1]
    private boolean isLoadMarkBack;
    private void isExistNoteMarkFile() {
        TodoNote note = getTodoNote();
        if (note == null) return;
        AliOssStsTokenBean markBean = ObsUtils.getAliOssStsToken(NoteEditorActivity.this, "data", true);
        if (markBean == null) return;
        position = maxMarkDataBean != null ? maxMarkDataBean.getPosition() : 0;
        // Once either the local log or the note has a nonzero offset, the file is known to exist,
        // so the existence check is skipped.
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
                    // A 403 response stops loading and shows a dialog. A 500 response reports
                    // expired credentials and then fails the load.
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
                    // For an append object, the next append position is the current file length.
                    // Readable bytes therefore run from position to nextPosition-1.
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
        // The range end is inclusive, which is why nextPosition-1 is passed.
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
                        // A full rebuild starts from offset 0 with an empty line list and empty
                        // styles. It does not use the stored local log.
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
            if (maxMarkDataBean != null) {
                if (!TextUtils.isEmpty(maxMarkDataBean.getMarkdown())) {
                    markdown = maxMarkDataBean.getMarkdown();
                }
                if (maxMarkDataBean.getLineStyles() != null) {
                    lineStyleMap = maxMarkDataBean.getLineStyles();
                }
            }
            if (!TextUtils.isEmpty(markdown)) {
                // The text is split on any of the three line-ending styles, so the line indices
                // match the ones the deltas use.
                String[] marks = markdown.split("\r\n|\n|\r");
                if (marks != null) {
                    markList = Arrays.asList(marks);
                }
            }
            // Arrays.asList returns a fixed-size list that does not support remove or add. Copying
            // it here keeps makeMarkProgressData from throwing.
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
                            // Delta positions refer to the line list as it was before this entry.
                            // lineInsert shifts each later delta by the net number of lines
                            // already removed or added. It is reset for every progress entry.
                            int position = changeDeltaList.get(s).getPosition() + lineInsert;
                            for (int m = 0; m < changeDeltaList.get(s).getSize(); m++) {
                                // Removing at the same index size times deletes size consecutive
                                // lines. An index past the end throws, and the catch below then
                                // falls back to setMaxMarkData(false).
                                markList.remove(position);
                            }
                            // Every delta type first removes size lines. "change" and "insert"
                            // then add the new lines at the same index, so for both of them the
                            // net shift is lines.size() minus size.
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
                            // Later entries overwrite the styles of earlier ones key by key. An
                            // empty or null style map marks the key for removal in the pass below.
                            lineStyleMap.put(key, (Map)lineStyleMapForSet.get(key));
                        }
                    }
                }
            }
            if (lineStyleMap != null && lineStyleMap.size() > 0) {
                List< String > deleteLineStyleMapKeys = new ArrayList<>();
                // Keys are collected first and removed afterwards, because removing from the map
                // while iterating over its key set would throw.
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
                    // Every line gets a trailing "\n", including the last one, so the rebuilt text
                    // always ends with a newline when it is not empty.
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
            // The read offset advances to the end of the last applied entry. nextPosition is
            // cleared because the range it described has now been consumed.
            position = markProgressList.get(markProgressList.size() - 1).getPosition();
            versionMark = markProgressList.get(markProgressList.size() - 1).getV();
            nextPosition = 0;
            initNoteMarkData();
        } catch (Exception e) {
            setMaxMarkData(false);
        }
    }

    private List< MarkProgressDataBean > getMarkProgressDatas(String datas, long position) {
        // A chunk read from the middle of the file begins with the comma that separates it from
        // the previous entry. That comma is stripped here, but it is still counted in the offsets
        // below.
        Boolean isStart = !datas.startsWith(",");
        if (!isStart) {
            datas = datas.substring(1);
        }
        String[] progressDatas = datas.split(",");
        List< MarkProgressDataBean > markProgressList = new ArrayList<>();
        if (progressDatas != null && progressDatas.length > 0) {
            for (int i = 0, count = progressDatas.length; i < count; i++) {
                if (!TextUtils.isEmpty(progressDatas[i])) {
                    // Each entry's end offset is the running sum of its length plus one byte for
                    // each separating comma. Example: data ",AAAA,BB" read from offset 10 strips
                    // the leading comma, so "AAAA" ends at 10+4+1=15 and "BB" at 15+2+1=18.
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
                // The chain is rebuilt backwards from the last entry, keeping only entries whose
                // position equals the prev of the entry kept after them. Entries left out of that
                // chain are dropped, so the result is always one contiguous run that ends with the
                // newest entry.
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

    /**
     * The local log, when there is one, always takes priority. Without it, true means the file
     * header was read, so the progress data is fetched. false means loading fails.
     */
    private void setMaxMarkData(Boolean isGetMarkInfo) {
        if (maxMarkDataBean != null) {
            maxObsMarkDataBean = maxMarkDataBean;
            initNoteMarkData();
        } else {
            // This can call getNoteMarkProgressData again, and its failure path comes back here
            // with false. That ends the cycle instead of looping.
            if (isGetMarkInfo) {
                getNoteMarkProgressData();
            } else {
                loadFail();
            }
        }
    }

    private void initNoteMarkData() {
        // The newer of the local draft and the rebuilt log, compared by timestamp, becomes the
        // editor content. When no rebuilt log is available, the draft is preferred over the stored
        // local log.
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
                // Without a rebuilt log, the saved baseline is cleared, so the loaded content
                // differs from it.
                initNoteMark = saveNoteMark = "";
            }
        }
        handleInitMarkdownImgs();
        // The saved baseline and the initial baseline are set to the same processed text. Later
        // edits are compared against it.
        initNoteMark = saveNoteMark = handleMarkdownImgs(saveNoteMark);
        goCreateEdit();
    }
}
