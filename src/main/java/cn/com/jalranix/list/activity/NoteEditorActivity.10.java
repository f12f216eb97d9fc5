package cn.com.jalranix.list.activity;

import android.graphics.Color;
import android.os.Handler;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import cn.com.norsavio.editorlib.utils.MarkUtils;
import cn.com.norsavio.editorlib.web.mark.callback.OnMarkJsCallbackListener;
import cn.com.norsavio.editorlib.web.mark.callback.OnMarkListener;
import cn.com.jalranix.lib.bean.MarkDataBean;
import cn.com.jalranix.lib.bean.NoteDetailsBean;
import cn.com.jalranix.lib.utils.FileUtils;
import cn.com.jalranix.lib.utils.MD5Utils;
import cn.com.jalranix.lib.utils.NetworkUtils;
import cn.com.jalranix.lib.utils.SharedUtils;
import cn.com.jalranix.list.dao.DaoManager;
import cn.com.jalranix.list.dao.TodoNote;
import cn.com.jalranix.list.data.ShareData;
import cn.com.jalranix.list.enums.MarkImgHandleStatusEnum;
import cn.com.jalranix.list.listener.OnPictureSelectorListener;
import cn.com.jalranix.list.view.NoteMoreView;
import com.google.gson.Gson;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloader;
import com.luck.picture.lib.interfaces.OnPermissionDeniedListener;
import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.core.BasePopupView;
import com.lxj.xpopup.impl.InputConfirmPopupView;
import com.lxj.xpopup.interfaces.OnConfirmListener;
import com.lxj.xpopup.interfaces.OnInputConfirmListener;
import com.lxj.xpopup.interfaces.SimpleCallback;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NoteEditorActivity extends BaseEventActivity
        implements OnMarkJsCallbackListener
        , OnMarkListener
        , OnPictureSelectorListener
        , OnPermissionDeniedListener
        , NoteMoreView.OnNoteMoreListener {
    private String accessPwd;
    private String appBasePath;
    private BasePopupView basePopupView;
    private String imgBase64BasePath;
    private String imgDefaultPath;
    private String imgFetchPath;
    private String imgNetworkPath;
    private String imgNonPath;
    private Map<String, String> imgWhs;
    private Map<String, Map> initLineStyles;
    private Map<String, MarkImgHandleStatusEnum> mapMarkImgUrls;
    private Map<String, Boolean> mapMarkSaveImgRecords;
    private MarkDataBean maxObsMarkDataBean;
    private Map<String, Map> newLineStyles;
    private NoteDetailsBean noteDetailsBean;
    private long noteId;
    private NoteMoreView noteMoreView;
    private Map<String, Map> saveLineStyles;
    private ShareData shareData;
    private TodoNote todoNote;
    private String newNoteMark = "";
    private String saveNoteMark = "";
    private String initNoteMark = "";
    private Boolean isNoteMsg;
    private int codeType;
    private int wordsNumber;
    private int imageNumber;
    private Handler handler;
    private FileDownloadListener fileDownloadListener;

    /**
     * 处理markdown文件中的图片
     */
    private void handleInitMarkdownImgs() {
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
                                // A URL that points at the local "/assets/note/images/" tree is
                                // mapped back to a local file; which subfolder it names decides
                                // both the local path and the remote URL used if the file is
                                // missing.
                                indexOf = markImgUrl.indexOf("/assets/note/images/");
                                downImgUrl = "images/violation/default_images.jpg";
                                if (indexOf > -1) {
                                    newPath = imgDefaultPath + imgName;
                                    String transferBaseUrl = SharedUtils.getImgBaseUrl(this, "transfer");
                                    StringBuilder transferBuilder = new StringBuilder();
                                    // A trailing slash is dropped from the base URL so that
                                    // appending markDomain, which starts with "/", does not
                                    // produce a double slash.
                                    if (transferBaseUrl.endsWith("/")) {
                                        transferBaseUrl = transferBaseUrl.substring(0, transferBaseUrl.length() - 1);
                                    }
                                    String transferImgUrl = transferBuilder.append(transferBaseUrl)
                                            .append(markDomain)
                                            .append(imgName)
                                            .append(".WEBP")
                                            .toString();
                                    // Images under "success/" come from the "img" host and are
                                    // kept in imgFetchPath; "violation/" images stay in imgNonPath
                                    // and keep the default image as their URL; every other local
                                    // image uses the "transfer" host.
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
                                    // When the default copy is missing but a fetched copy with the
                                    // same name exists, it is copied over so that no download is
                                    // needed.
                                    if (!FileUtils.isFileExist(newPath)
                                            && newPath.equals(imgDefaultPath + imgName)) {
                                        if (FileUtils.isFileExist(imgFetchPath + imgName)) {
                                            FileUtils.copyFile(imgFetchPath + imgName
                                                    , newPath);
                                        }
                                    }
                                    if (FileUtils.isFileExist(newPath)) {
                                        // The markdown is rewritten to point at the local file, so
                                        // the editor shows the cached image rather than the stored
                                        // asset URL.
                                        newNoteMark = newNoteMark.replace(markImgUrl, newPath);
                                        setImgBase64(imgName, newPath);
                                        mapMarkImgUrls.put(newPath
                                                , MarkImgHandleStatusEnum.SUCCESS);
                                    } else {
                                        // With no local file the markdown gets the remote URL, and
                                        // the download starts only when no cached base64 file
                                        // exists either; violation images are never downloaded.
                                        newNoteMark = newNoteMark.replace(markImgUrl
                                                , downImgUrl);
                                        base64Url = imgBase64BasePath
                                                + imgName + ".BASE64";
                                        indexOf = markImgUrl.indexOf("/assets/note/images/violation/");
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
                    // Paths under the app's storage folder are already local, so they only need
                    // loading; the bare name comes from stripping the known folders.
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

                        // The download URL is the markdown path and the save path is the local
                        // file, so handleDownImg can later strip the folder to recover the name.
                        goDownMarkdownImg(markImgPath, markImgUrl);
                        continue;
                    } else if (markImgPath.startsWith("http://")
                            || markImgPath.startsWith("https://")) {
                        goDownNetWorkImg(markImgPath);
                    }
                }
            }
            // Second pass that retries every image marked FAIL: local or cached copies are reused
            // first, and other URLs are downloaded again.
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
        // Network images are saved under the MD5 of their URL, so the same URL always maps to the
        // same local and base64 file.
        String newPath = MD5Utils.stringToMD5(markImgUrl)
                , markImgUrl1 = imgNetworkPath + newPath
                , markImgUrl2 = imgBase64BasePath + newPath + ".BASE64";
        if (FileUtils.isFileExist(markImgUrl1)
                || FileUtils.isFileExist(markImgUrl2)) {
            // A save record holding false for this URL is cleared once the image is found locally.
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
            // The URL is marked HANDLING before the download starts, and handleDownImg later
            // replaces that status.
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
            // The three folder prefixes are stripped in turn to leave the bare image name, which
            // keys the base64 file, the in-memory record and the image row stored for this note.
            String imgNewPath = task.getPath().replace(imgFetchPath, "");
            imgNewPath = imgNewPath.replace(imgNetworkPath, "");
            imgNewPath = imgNewPath.replace(imgDefaultPath, "");
            int imgType = 0;
            // A task path outside the network image folder gives type 1, and type 3 only when the
            // stripped name still contains imgFetchPath; paths under that folder keep type 0.
            if (task.getPath().indexOf("/assets/note/images/network/") < 0) {
                imgType = 1;
                if (imgNewPath.indexOf(imgFetchPath) > -1) {
                    imgType = 3;
                }
            }
            if (imgStatus) {
                imgToBase64(task.getPath(), imgNewPath);
            } else {
                String markJson;
                Map map = new HashMap();
                {
                    // A failed download still writes a placeholder base64 record and marks the URL
                    // as SUCCESS, so the existence check on the .BASE64 file stops later passes
                    // from fetching the same image again.
                    markJson = "404 not found";
                    map.put("base64", markJson);
                }
                addImgBase64(imgNewPath, markJson);
                // 不需要再下载相关图片
                FileUtils.writeFile(imgBase64BasePath + imgNewPath + ".BASE64"
                        , new Gson().toJson(map), false);
            }
            // Both outcomes finish with SUCCESS, so a URL left in HANDLING means its download
            // listener has not yet reported back.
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
        // newLineStyles must already be non-null when the bean has no line styles, otherwise the
        // size check below throws.
        newNoteMark = maxObsMarkDataBean.getMarkdown();
        if (null != maxObsMarkDataBean.getLineStyles()) {
            newLineStyles = maxObsMarkDataBean.getLineStyles();
        }
        // All three markdown copies begin equal, so a later difference between them shows edits
        // since loading or since the last save.
        saveNoteMark = initNoteMark = newNoteMark;
        if (newLineStyles.size() > 0) {
            initLineStyles = new HashMap<String, Map>();
            saveLineStyles = new HashMap<String, Map>();
            String line;
            // The initial and saved style maps are filled as separate maps but share the same
            // inner style maps.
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
        // The menu opens only once both counts are non-negative.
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
        if (!isSettingNote()) return;
        if (null != basePopupView) {
            basePopupView.dismiss();
        }
        // The short delay lets the dismissed popup close before the password popup opens.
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
                                        // Input is masked and capped at 15 characters; onConfirm
                                        // requires at least 6, so valid passwords are 6 to 15
                                        // characters long.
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
                                    // The popup is built with autoDismiss off, so it is closed
                                    // here by hand, and only when the password is accepted.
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
        // Sharing needs an access password; without one the password dialog is opened in its
        // place.
        if (TextUtils.isEmpty(todoNote.getAccessPwd())) {
            showToast("请先设置访问密码");
            onNotePwd();
            return;
        }
        if (null != basePopupView) {
            basePopupView.dismiss();
        }
        // The note is saved before its code is requested, so the shared version matches the
        // editor.
        goNoteSave(3);
        shareData = new ShareData();
        shareData.setTitle(todoNote.getTitle());
        shareData.setDesc(todoNote.getDescription());
        if (null != this.noteDetailsBean
                && null != this.noteDetailsBean.getData()) {
            if (!TextUtils.isEmpty(this.noteDetailsBean.getData().getImgUrl())) {
                // Both share images get the ",align_50" suffix by default, and the plain suffix
                // replaces it below depending on the image's recorded size.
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
                        // imgWhs holds "width,height"; a part that is not a number makes
                        // Integer.valueOf throw.
                        imgShowWidth = Integer.valueOf(imgShowMpSplit[0]);
                        imgShowHeight = Integer.valueOf(imgShowMpSplit[1]);
                        if (imgShowWidth > 0 && imgShowHeight > 0) {
                            // A portrait image uses the plain share suffix.
                            if (imgShowWidth < imgShowHeight) {
                                shareData.setImgUrl(this.noteDetailsBean.getData().getImgUrl()
                                        + SharedUtils.getShareSuffix(this));
                            }
                            // Integer math: for width 500, 500*4/5 = 400, so any height over 400
                            // drops the alignment from the mini program image.
                            if (imgShowWidth * 4 / 5 < imgShowHeight) {
                                shareData.setMpImgUrl(this.noteDetailsBean.getData().getImgUrl()
                                        + SharedUtils.getShareMpSuffix(this));
                            }
                        }
                    }
                }
            }
        }
        // codeType records which action asked for the code: 3 for share, 4 for copy link.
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
        codeType = 4;
        getCode();
    }

    private void getCode() {
        TodoNote todoNote = getTodoNote();
        if (null != todoNote) {
            // A code is only requested for a note that has a server id greater than 0.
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
            if (isCollect) {
                goNoteCollect();
            } else {
                // Collecting happens at once, while removing a collection first asks for
                // confirmation after a short delay.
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
}
