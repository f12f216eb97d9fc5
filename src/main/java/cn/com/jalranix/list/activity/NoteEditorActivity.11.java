package cn.com.jalranix.list.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.widget.EditText;
import androidx.core.content.ContextCompat;
import cn.com.norsavio.editorlib.utils.MarkUtils;
import cn.com.norsavio.editorlib.web.mark.callback.OnMarkJsCallbackListener;
import cn.com.norsavio.editorlib.web.mark.callback.OnMarkListener;
import cn.com.jalranix.lib.bean.MarkDataBean;
import cn.com.jalranix.lib.config.UserConfig;
import cn.com.jalranix.lib.utils.FileUtils;
import cn.com.jalranix.lib.utils.InputFilterUtils;
import cn.com.jalranix.lib.utils.MD5Utils;
import cn.com.jalranix.lib.utils.NetworkUtils;
import cn.com.jalranix.lib.utils.SharedUtils;
import cn.com.jalranix.list.R;
import cn.com.jalranix.list.dao.TodoNote;
import cn.com.jalranix.list.enums.MarkHistoryTypeEnum;
import cn.com.jalranix.list.enums.MarkImgHandleStatusEnum;
import cn.com.jalranix.list.listener.OnPictureSelectorListener;
import cn.com.jalranix.list.utils.HandleUtils;
import cn.com.jalranix.list.utils.ObsUtils;
import cn.com.jalranix.list.utils.UrlUtils;
import cn.com.jalranix.list.view.NoteMoreView;
import cn.com.jalranix.list.view.ShareDocView;
import cn.com.jalranix.obslib.bean.AliOssStsTokenBean;
import cn.com.jalranix.obslib.utils.AliOssUtils;
import cn.com.jalranix.obslib.utils.SharedObsUtils;
import com.google.gson.Gson;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadSampleListener;
import com.liulishuo.filedownloader.FileDownloader;
import com.luck.picture.lib.interfaces.OnPermissionDeniedListener;
import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.core.BasePopupView;
import com.lxj.xpopup.impl.InputConfirmPopupView;
import com.lxj.xpopup.interfaces.OnInputConfirmListener;
import com.lxj.xpopup.interfaces.SimpleCallback;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NoteEditorActivity extends BaseEventActivity implements OnMarkJsCallbackListener,
        OnMarkListener, OnPictureSelectorListener, OnPermissionDeniedListener, NoteMoreView.OnNoteMoreListener {

    private BasePopupView basePopupView;  //弹出视图

    private long noteId;
    private String noteTitle;
    private String accessPwd;
    private TodoNote todoNote;

    private String timelyNoteMark = "";

    private Boolean isNoteMsg;
    private int createType;
    private Handler handler;

    private Boolean isJsLoadFail; //js库是否加载失败

    private String contentType;  // pdf导出文件类型pdf、msword

    //base64
    private String imgDefaultPath;
    private String imgFetchPath;
    private String imgBase64BasePath;
    private Map<String, String> mapImgBase64s;  //所有Base64
    private Map<String, Boolean> mapImgOssDeletes;  //待删除的oss图片
    private Map<String, Boolean> mapImgTempOssDeletes;  //待删除的temp_oss图片
    private Map<String, MarkImgHandleStatusEnum> mapMarkImgUrls; //资源库图片处理成功失败记录
    private Map<String, Boolean> mapMarkSaveImgRecords; //保存记录
    private Map<String, String> mapMarkSaveImgUrls; //最终保存结果

    private ShareDocView shareDocView;


    @Override
    public void onNoteRename() {
        if (!isSettingNote()) return;
        if (basePopupView != null) {
            basePopupView.dismiss();
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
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
        save(contentType,
                mapMarkSaveImgUrls.size() > 0 ? new Gson().toJson(mapMarkSaveImgUrls) : "",
                !FileUtils.isFileExist(vfsFontsPath) ? "" : vfsFontsPath);
        contentType = "";
        isJsLoadFail = false;
    }

    //检测导出文件的文件名是否冲突，若冲突则自增加
    private String getExportDocName(String filePath) {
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
        handler.sendEmptyMessageDelayed(1002, 150);
    }

    private void exportDocFail() {
        contentType = "";
        showToast("导出失败，请重试！");
        handler.sendEmptyMessageDelayed(1002, 150);
    }

    private void shareDialog(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return;
        }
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
        TodoNote todoNote = getTodoNote();
        if (todoNote == null || todoNote.getNoteId() <= 0) return;
        showLoadingTitle("保存中...");
        sendParams(apiAskService.noteCancelCollect(todoNote.getNoteId()), 0, "NOTECANCELCOLLECT");
    }

    private void getViolationUrl(String key) {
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


}
