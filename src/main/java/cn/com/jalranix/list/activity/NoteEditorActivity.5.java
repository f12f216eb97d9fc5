package cn.com.jalranix.list.activity;
import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import cn.com.norsavio.editorlib.utils.ImgUtils;
import cn.com.norsavio.editorlib.utils.MarkUtils;
import cn.com.norsavio.editorlib.web.mark.MarkWebView;
import cn.com.norsavio.editorlib.web.mark.bean.StyleBean;
import cn.com.norsavio.editorlib.web.mark.callback.OnMarkJsCallbackListener;
import cn.com.norsavio.editorlib.web.mark.callback.OnMarkListener;
import cn.com.jalranix.lib.bean.MarkDataBean;
import cn.com.jalranix.lib.config.UserConfig;
import cn.com.jalranix.lib.utils.FileUtils;
import cn.com.jalranix.lib.utils.MD5Utils;
import cn.com.jalranix.lib.utils.SharedUtils;
import cn.com.jalranix.list.R;
import cn.com.jalranix.list.dao.DaoManager;
import cn.com.jalranix.list.enums.MarkImgHandleStatusEnum;
import cn.com.jalranix.list.enums.ObsExpiredMsgTypeEnum;
import cn.com.jalranix.list.event.ObsExpiredReplyEventMsg;
import cn.com.jalranix.list.listener.OnPictureSelectorListener;
import cn.com.jalranix.list.utils.HandleUtils;
import cn.com.jalranix.list.utils.ObsUtils;
import cn.com.jalranix.list.view.NoteMoreView;
import cn.com.jalranix.list.view.ParagraphToolbarView;
import cn.com.jalranix.list.view.PermissionView;
import cn.com.jalranix.list.view.TypefaceToolbarView;

import com.alibaba.sdk.android.oss.internal.OSSAsyncTask;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.luck.picture.lib.basic.PictureSelectionModel;
import com.luck.picture.lib.basic.PictureSelector;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.config.SelectMimeType;
import com.luck.picture.lib.config.SelectModeConfig;
import com.luck.picture.lib.engine.CompressFileEngine;
import com.luck.picture.lib.engine.ImageEngine;
import com.luck.picture.lib.engine.UriToFileTransformEngine;
import com.luck.picture.lib.interfaces.OnCallbackListener;
import com.luck.picture.lib.interfaces.OnPermissionDeniedListener;
import com.luck.picture.lib.permissions.PermissionConfig;
import com.luck.picture.lib.style.PictureSelectorStyle;
import com.luck.picture.lib.utils.SdkVersionUtils;
import com.lxj.xpopup.XPopup;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NoteEditorActivity extends BaseEventActivity implements OnMarkJsCallbackListener, OnMarkListener, OnPictureSelectorListener, OnPermissionDeniedListener, NoteMoreView.OnNoteMoreListener {

    private CompressFileEngine compressFileEngine;
    private ImageEngine imageEngine;
    private String imgBase64BasePath; // 输出base64图片的基础路径
    private String imgDefaultPath;
    private Map<String, String> imgWhs;
    private Map<String, Long> mapFileSizes; // 图片对应的文件大小值
    private Map<String, String> mapImgBase64s;
    private Map<String, Boolean> mapImgFetchs;
    private Map<String, Boolean> mapImgModerations;
    private Map<String, Boolean> mapImgOssDeletes;
    private Map<String, Boolean> mapImgTempOssDeletes;
    private Map<String, Boolean> mapImgUploads;
    private Map<String, Integer> mapImgVios;
    private Map<String, MarkImgHandleStatusEnum> mapMarkImgUrls;
    private Map<String, OSSAsyncTask> mapOssTasks;
    private MeOnResultCallbackListener meOnResultCallbackListener;
    private long noteId;
    private PermissionView permissionView;
    private List<Map<Integer, String>> selectImgs;
    private PictureSelectorStyle selectorStyle;
    private UriToFileTransformEngine uriToFileTransformEngine;
    private ParagraphToolbarView viewParagraph;
    private TypefaceToolbarView viewTypeface;
    private String violationBase64; // 违规背景Base64
    private MarkWebView webMark;
    private String timelyNoteMark = "";
    private boolean isEventExpiredOss;
    private boolean isEventExpiredHw;
    private boolean isEventExpiredBos;
    private int wordsNumber;
    private Boolean isDialogNum;
    private Boolean isWordsNumDialog;

    @Override
    public void OnMarkImgsData(String data) {
        // The data is a JSON array of image path strings. Empty data or JSON null skips the image
        // handling.
        if (!TextUtils.isEmpty(data)) {
            Gson gson = new Gson();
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
        // The limit dialog shows only when the count exceeds the configured limit, the user has
        // not switched it off, and no dialog is already shown or pending. isDialogNum is set here,
        // before the UI post, so repeated callbacks do not queue several dialogs.
        if (wordsNumber > SharedUtils.getWordsNum(this) && !SharedUtils.getIsWordNumDialog(this)) { // 超出字数限制提示
            // isWordsNumDialog and isDialogNum are boxed Booleans that are never set in this class
            // before this check. If either is still null, unboxing throws NullPointerException.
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
        // Font sizes outside 0 to 6 are ignored silently.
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
        showPermission(1);
    }

    @Override
    public void onCamera() {
        showPermission(2);
    }

    private void showPermission(int type) {
        // Recounts the images from the latest markdown snapshot, so the limit checks below see
        // images added or removed since the last pick. If the snapshot is empty or has no
        // markdown, the previous selectImgs is kept.
        if (!TextUtils.isEmpty(timelyNoteMark)) {
            Gson gson = new Gson();
            MarkDataBean markDataBean = gson.fromJson(timelyNoteMark, MarkDataBean.class);
            if (markDataBean != null && !TextUtils.isEmpty(markDataBean.getMarkdown())) {
                selectImgs = MarkUtils.getImgs(markDataBean.getMarkdown(), false);
            }
        }
        if (selectImgs != null) {
            // For logged-in users without VIP, reaching the smaller limit blocks picking.
            // dialogType 30002 is set before the dialog opens so the dialog's buttons are handled
            // for this case.
            if (UserConfig.userBean != null && !isUserVip() && selectImgs.size() >= SharedUtils.getComPicsNum(this)) {
                dialogType = 30002;
                showDialog("会员提醒", "非会员限制添加图片"+ SharedUtils.getComPicsNum(this) +"张以内", "取消", "升级VIP", Color.parseColor("#181818"));
                return;
            }
            // This check uses a strict greater-than, so with exactly getPicsNum images it still
            // passes. The gallery then allows 0 picks, but the camera is not limited by the count.
            if (selectImgs.size() > SharedUtils.getPicsNum(this)) {
                showDialog("图片提醒", "添加图片数量限制"+ SharedUtils.getPicsNum(this) +"张以内", "取消", "知道了", ContextCompat.getColor(this, R.color.themeBlack));
                return;
            }
        }
        // Stored in a field so that onPermission, which may be called later after the system
        // dialog, knows whether to open the gallery or the camera.
        permissionType = type; // 权限类型赋值
        if ((type == 1 && ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) ||
                (type == 2 && ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)) {
            // 已授予权限，执行你的操作
            onPermission(true);
        } else {
            // 未授予权限，向用户申请权限
            String[] permissions;
            // On Android 13 and later, READ_MEDIA_IMAGES is added because the old storage
            // permissions no longer give access to images there.
            if (SdkVersionUtils.isTIRAMISU()) {
                permissions = new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_EXTERNAL_STORAGE};
            } else {
                permissions = new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
            }
            // After the user has once agreed to the explanation dialog, the system request is
            // launched directly and the explanation is not shown again.
            if (SharedUtils.getPermission(this, type == 1 ? "file" : "camera")) { // 直接申请权限 -- 已获取过当前权限的提示
                launchPermissions(type == 1 ? permissions : new String[]{Manifest.permission.CAMERA});
            } else {
                // 显示提醒
                permissionView.setData("获取权限提醒", type == 1 ? R.mipmap.icon_permission_file : R.mipmap.icon_permission_camera, type == 1 ? "存储权限" : "相机权限", type == 1 ? "在选择相册时需要用到存储空间" : "在拍照时需要用到相机功能");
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
        // A denial only reaches the base class. No selector is opened.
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
        // Requests fresh upload and moderation tokens and creates the tracking maps before the
        // selector result can arrive and use them.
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
            // Users who are not logged in get the full picture limit. Only logged-in users without
            // VIP get the smaller limit from getComPicsNum.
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
        // Replaced on every call, unlike the maps above, which keep their existing entries.
        imgWhs = HandleUtils.getImgWhs(); // 图片键及尺寸值
    }

    @Override
    public void onDenied(Fragment fragment, String[] permissionArray, int requestCode, OnCallbackListener<Boolean> call) {
        String permissionInfo = "";
        // Only the first requested permission decides the message text. Any permission that is
        // neither the camera nor audio is reported as file read/write.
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
        // A file already under imgDefaultPath is used in place, and its relative path is the part
        // after that prefix. Any other file is copied in under a new "NP" name first, so the note
        // only references files inside its own directory.
        int start = filePath.indexOf(imgDefaultPath);
        String newFilePath = filePath;
        String rePath = "";
        if (start > -1) {
            rePath = filePath.substring(start + imgDefaultPath.length());
        } else {
            rePath = FileUtils.getCreateFileName("NP", newFilePath);
            newFilePath = imgDefaultPath + rePath;
            // Deletes any file already at the generated target path so the copy below starts from
            // a clean file.
            if (FileUtils.isFileExist(newFilePath)) {
                FileUtils.deleteFile(newFilePath);
            }
            FileUtils.copyFile(filePath, newFilePath);
        }
        // Only continues if the file is there, either already in place or after the copy. If the
        // copy failed, nothing is uploaded or recorded.
        if (FileUtils.isFileExist(newFilePath)) {
            String relativePath = rePath;
            String imgPath = newFilePath;
            // A progress of 0 inserts the upload placeholder in the editor and also moves focus
            // back, because uploadImageProgress calls goFocus on 0.
            uploadImageProgress(relativePath, 0);
            // Marks the image as not yet uploaded before the upload starts, so the OSS expiry
            // handling can find pending uploads.
            mapImgUploads.put(relativePath, false);
            uploadImage(relativePath); // oss上传图片处理
            DaoManager.getInstance(this).addTodoImage(noteId, relativePath, 0); // 历史图片添加
            imgToBase64(imgPath, relativePath); // 生成图片Base64缓存
            // The status is keyed by the absolute path, not the relative path used by the other
            // maps.
            mapMarkImgUrls.put(newFilePath, MarkImgHandleStatusEnum.SUCCESS); // 已处理完成
        }

    }

    private void imgToBase64(String imgPath, String basePath) {
        if (TextUtils.isEmpty(imgPath)) {
            return;
        }
        new Thread(new Runnable() {
            // Runs off the UI thread, so the Base64 encoding and the file write do not block the
            // editor. The map insert still happens on this worker thread.
            @Override
            public void run() {
                String key = basePath;
                // An empty basePath falls back to the MD5 of the image path as the cache key, so
                // the same file always maps to the same .BASE64 file.
                if (TextUtils.isEmpty(basePath)) {
                    key = MD5Utils.stringToMD5(imgPath);
                }
                String basePaths = imgBase64BasePath + key + ".BASE64";
                Map<String, String> imgBase64Map = new HashMap<>();
                String imgBase64 = ImgUtils.imageToPdfBase64(imgPath); // 图片Base64
                imgBase64Map.put("base64", imgBase64);
                addImgBase64(key, imgBase64);
                // The file holds a JSON object with a single "base64" key, the same shape
                // readImgBase64 expects. The final false argument is passed on to
                // FileUtils.writeFile.
                FileUtils.writeFile(basePaths, new Gson().toJson(imgBase64Map), false);
            }
        }).start();
    }

    // 添加当前违规图片的Base64默认背景
    private void addViolationImgBase64(String basePath) {
        if (!TextUtils.isEmpty(violationBase64)) {
            addImgBase64(basePath, violationBase64);
        } else {
            String absolutePath = imgBase64BasePath + "violation_default_images.jpg.BASE64";
            if (FileUtils.isFileExist(absolutePath)) {
                violationBase64 = readImgBase64(absolutePath);
            }
            // If the default violation file is missing, violationBase64 stays null or empty, and
            // that value is still stored for this key. Because addImgBase64 never overwrites, that
            // empty entry then blocks any later value for the key.
            addImgBase64(basePath, violationBase64);
        }
    }

    // 当前更改了的图片Base64
    private void setImgBase64(String basePath, String imgPath) {
        if (!TextUtils.isEmpty(basePath) && !TextUtils.isEmpty(imgPath)) {
            // Skips keys already cached in memory, so the disk is only read, or a new encode
            // started, on the first request for each image.
            if (mapImgBase64s == null || !mapImgBase64s.containsKey(basePath)) {
                String absolutePath = imgBase64BasePath + basePath + ".BASE64";
                // 先判断是否已存在该文件
                if (FileUtils.isFileExist(absolutePath)) {
                    // A cached .BASE64 file is used before the image itself, so the image is not
                    // encoded again when a cache exists.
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
        // First write wins. Later calls for a key already present are ignored, so a violation
        // background added earlier is not replaced by a real image, and the reverse also holds.
        if (!mapImgBase64s.containsKey(basePath)) {
            mapImgBase64s.put(basePath, imgBase64);
        }
    }

    @Override
    protected void handleObsExpiredReply(ObsExpiredReplyEventMsg msg) {
        // A null reply is treated as a failure: every expiry flag is cleared and the save is
        // marked as failed.
        if (msg == null) {
            isEventExpiredOss = false; // oss过期处理该false
            isEventExpiredBos = false; // bos过期处理该false
            isEventExpiredHw = false; // hw过期处理该false
            goSaveNoteFail(); // 存储笔记失败
            return;
        }
        // ERROR and NONET fail the save but still fall through to the switch below, so the
        // per-service maps are processed and the flags are cleared.
        if (msg.getCode() == ObsExpiredMsgTypeEnum.ERROR) {
            goSaveNoteFail(); // 存储笔记失败
        }
        if (msg.getCode() == ObsExpiredMsgTypeEnum.NONET) { // 无网络
            notworkDialog(); // 弹窗提示
            goSaveNoteFail(); // 存储笔记失败
        }
        switch (msg.getType()) {
            case ALIOOS: {
                handleMapImgUploads(msg);
                // The note data is only saved after the Aliyun upload succeeds, and the queued OSS
                // image deletions run first.
                if (msg.getCode() == ObsExpiredMsgTypeEnum.SUCCESS) { // 已完成，阿里上传图片成功处理
                    goDeleteOssImage();
                    goUploadNoteData(); // 存储笔记数据
                }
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
        if (mapImgFetchs != null) { // 百度bos_accesstoken过期时
            List<String> removeImgs = new ArrayList<>();
            for (String path : mapImgFetchs.keySet()) {
                // Only fetches not yet done (false) are affected. On success each one is requested
                // again. On failure they are removed from the map once the loop ends.
                if (!mapImgFetchs.get(path)) {
                    if (msg.getCode() == ObsExpiredMsgTypeEnum.SUCCESS) {
                        getImageLink(path, ObsExpiredMsgTypeEnum.BAIDUBOS);
                    }
                    removeImgs.add(path);
                }
            }
            // Removal is kept out of the keySet loop, because changing the map while iterating
            // over it would throw ConcurrentModificationException.
            if (msg.getCode() != ObsExpiredMsgTypeEnum.SUCCESS) {
                if (removeImgs.size() > 0) { // 当前过期数据存在，进行过期数据删除
                    for (int i = 0; i < removeImgs.size(); i++) {
                        mapImgFetchs.remove(removeImgs.get(i));
                    }
                }
            }
        }
    }

}
