package cn.com.jalranix.list.activity;
import android.content.ClipboardManager;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.norsavio.editorlib.utils.DiskLruCacheUtils;
import cn.com.norsavio.editorlib.utils.MarkUtils;
import cn.com.norsavio.editorlib.utils.NativeUtils;
import cn.com.norsavio.editorlib.web.mark.MarkWebView;
import cn.com.norsavio.editorlib.web.mark.bean.JsUrlBean;
import cn.com.norsavio.editorlib.web.mark.bean.SaveDataBean;
import cn.com.norsavio.editorlib.web.mark.callback.MarkJsCallbackReceiver;
import cn.com.norsavio.editorlib.web.mark.callback.OnMarkJsCallbackListener;
import cn.com.norsavio.editorlib.web.mark.callback.OnMarkListener;
import cn.com.jalranix.lib.bean.MarkDataBean;
import cn.com.jalranix.lib.utils.FileUtils;
import cn.com.jalranix.lib.utils.SharedUtils;
import cn.com.jalranix.lib.utils.TimeUtils;
import cn.com.jalranix.list.R;
import cn.com.jalranix.list.config.GlideEngine;
import cn.com.jalranix.list.config.ImageFileCompressEngine;
import cn.com.jalranix.list.config.MeSandboxFileEngine;
import cn.com.jalranix.list.config.PictureSelectorStyleConfig;
import cn.com.jalranix.list.dao.DaoManager;
import cn.com.jalranix.list.dao.TodoNote;
import cn.com.jalranix.list.enums.ObsMarkListsEnum;
import cn.com.jalranix.list.event.ObsMarkListsEventMsg;
import cn.com.jalranix.list.listener.OnPictureSelectorListener;
import cn.com.jalranix.list.utils.HandleUtils;
import cn.com.jalranix.list.utils.UrlUtils;
import cn.com.jalranix.list.view.AddImageToolbarView;
import cn.com.jalranix.list.view.NoteMoreView;
import cn.com.jalranix.list.view.ParagraphToolbarView;
import cn.com.jalranix.list.view.TypefaceToolbarView;
import com.github.difflib.DiffUtils;
import com.github.difflib.patch.AbstractDelta;
import com.github.difflib.patch.DeltaType;
import com.github.difflib.patch.Patch;
import com.google.gson.Gson;
import com.luck.picture.lib.engine.CompressFileEngine;
import com.luck.picture.lib.engine.ImageEngine;
import com.luck.picture.lib.engine.UriToFileTransformEngine;
import com.luck.picture.lib.interfaces.OnPermissionDeniedListener;
import com.luck.picture.lib.style.PictureSelectorStyle;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class NoteEditorActivity extends BaseEventActivity implements OnMarkJsCallbackListener, OnMarkListener, OnPictureSelectorListener, OnPermissionDeniedListener, NoteMoreView.OnNoteMoreListener {
    private LinearLayout llWebContainer;
    private MarkWebView webMark;
    private RelativeLayout rlTopBack, rlTopMore, rlTopRedo, rlTopUndo;
    private RelativeLayout rlSoftKeyboard, rlTypeface, rlParagraph, rlAddImage;
    private RelativeLayout rlBottomToolbar;
    private TypefaceToolbarView viewTypeface;
    private ParagraphToolbarView viewParagraph;
    private AddImageToolbarView viewAddImage;
    private NoteMoreView noteMoreView;
    private TextView tvSaveNote;
    private String jsNoteMarkPath;
    private long noteId;
    private String newNoteMark = "";
    private String timelyNoteMark = "";
    private String handleNoteMark = "";
    private Map<String, Map> newLineStyles;
    private ClipboardManager clipboardManager;
    private int webLockHeight;
    private boolean isLoaded, isNoteMarkJsLoad, isDiskWrite, isPreview;
    private Boolean isNoteMsg;
    private int createType, saveType;
    private Boolean isBackSave;
    private String appBasePath, imgDefaultPath, imgFetchPath, imgNetworkPath, imgNonPath, markPath, docBasePath, imgBase64BasePath, markTempPath, imgThumbBasePath;
    private int wordsNumber, imageNumber;
    private PictureSelectorStyle selectorStyle;
    private ImageEngine imageEngine;
    private CompressFileEngine compressFileEngine;
    private UriToFileTransformEngine uriToFileTransformEngine;
    private MeOnResultCallbackListener meOnResultCallbackListener;
    private Message msg;
    private Handler handler;
    private int heightDiff;
    private ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener;
    private Boolean isChangeTitle;

    private void initPaths() {
        jsNoteMarkPath = UrlUtils.getNoteMarkPath(this);
        appBasePath = FileUtils.getAppBasePath(this);
        imgDefaultPath = FileUtils.getPicBasePath(this);
        if (!FileUtils.isFolderExist(imgDefaultPath)) {
            FileUtils.makeFolders(imgDefaultPath);
        }
        imgBase64BasePath = FileUtils.getPicBase64BasePath(this);
        if (!FileUtils.isFolderExist(imgBase64BasePath)) {
            FileUtils.makeFolders(imgBase64BasePath);
        }
        imgNonPath = FileUtils.getNonPicBasePath(this);
        if (!FileUtils.isFolderExist(imgNonPath)) {
            FileUtils.makeFolders(imgNonPath);
        }
        imgFetchPath = FileUtils.getFetchPicBasePath(this);
        if (!FileUtils.isFolderExist(imgFetchPath)) {
            FileUtils.makeFolders(imgFetchPath);
        }
        imgNetworkPath = FileUtils.getNetworkPicBasePath(this);
        if (!FileUtils.isFolderExist(imgNetworkPath)) {
            FileUtils.makeFolders(imgNetworkPath);
        }
        markPath = FileUtils.getMarkBasePath(this);
        if (!FileUtils.isFolderExist(markPath)) {
            FileUtils.makeFolders(markPath);
        }
        markTempPath = FileUtils.getMarkTempBasePath(this);
        if (!FileUtils.isFolderExist(markTempPath)) {
            FileUtils.makeFolders(markTempPath);
        }
        docBasePath = FileUtils.getDocBasePath(this);
        if (!FileUtils.isFolderExist(docBasePath)) {
            FileUtils.makeFolders(docBasePath);
        }
        imgThumbBasePath = FileUtils.getThumbBasePath(this);
        if (!FileUtils.isFolderExist(imgThumbBasePath)) {
            FileUtils.makeFolders(imgThumbBasePath);
        }
    }

    private void initPictureSelector() {
        selectorStyle = PictureSelectorStyleConfig.getPictureSelectorStyle(this);
        imageEngine = GlideEngine.createGlideEngine();
        compressFileEngine = new ImageFileCompressEngine();
        uriToFileTransformEngine = new MeSandboxFileEngine();
        meOnResultCallbackListener = new MeOnResultCallbackListener();
    }

    @Override
    public void setDatas() {
        setLoginUser();
        initTesting();
        clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        addViolationImgBase64("violationImg");
    }

    @Override
    public void ResumeDatas() {
        MarkJsCallbackReceiver.create().setOnMarkJsCallbackListener(this);
    }

    @Override
    public void setListener() {
        llWebContainer.getViewTreeObserver().addOnGlobalLayoutListener(onGlobalLayoutListener);
        rlTopBack.setOnClickListener(this);
        rlTopMore.setOnClickListener(this);
        rlTopRedo.setOnClickListener(this);
        rlTopUndo.setOnClickListener(this);
        rlSoftKeyboard.setOnClickListener(this);
        rlTypeface.setOnClickListener(this);
        rlParagraph.setOnClickListener(this);
        rlAddImage.setOnClickListener(this);
        tvSaveNote.setOnClickListener(this);
        viewTypeface.setOnMarkListener(this);
        viewParagraph.setOnMarkListener(this);
        viewAddImage.setOnPictureSelectorListener(this);
        noteMoreView.setOnNoteMoreListener(this);
    }

    private void createNote() {
        TodoNote noteBean = getTodoNote();
        sendParams(apiAskService.noteCreate(noteBean.getKey()), 0, "NOTECREATE");
    }

    private void createNoteFail(String msg) {
        showToast(msg);
        // Message 1002 is sent 150 ms after the toast.
        handler.sendEmptyMessageDelayed(1002, 150);
    }

    private String getCreateNoteMsg() {
        String msg = "保存失败，请重试！";
        // createType 3, 4 and 5 get their own failure text; every other value uses the general
        // save-failed text.
        if (createType == 3) {
            msg = "分享处理失败！";
        } else if (createType == 4) {
            msg = "链接获取失败！";
        } else if (createType == 5) {
            msg = "收藏失败！";
        }
        return msg;
    }

    private void unlockWebContainerHeight() {
        LinearLayout.LayoutParams bottomToolbarLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
        rlBottomToolbar.setLayoutParams(bottomToolbarLayoutParams);
        // The toolbar reset runs at 100 ms and the web view regains its weight at 250 ms, so the
        // bottom panel collapses before the editor grows back.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                initBottomToolbarTag();
                setBottomToolbarStatus(rlSoftKeyboard, true);
            }
        }, 100);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                LinearLayout.LayoutParams webLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
                webLayoutParams.weight = 1;
                webMark.setLayoutParams(webLayoutParams);
            }
        }, 250);
    }

    private void lockWebContainerHeight() {
        LinearLayout.LayoutParams bottomToolbarLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, SharedUtils.getSoftHeight(this));
        rlBottomToolbar.setLayoutParams(bottomToolbarLayoutParams);
        LinearLayout.LayoutParams webLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
        // When the keyboard is not open (difference under 250) and the web view is at least its
        // locked height, the keyboard height is subtracted so the panel that takes its place does
        // not push the editor off screen.
        if (heightDiff < 250 && webMark.getHeight() >= webLockHeight) {
            webLayoutParams.height = webMark.getHeight() - SharedUtils.getSoftHeight(this);
        } else {
            webLayoutParams.height = webMark.getHeight();
        }

        // Weight 0 fixes the web view at the computed height; unlockWebContainerHeight restores
        // weight 1 to let it fill the space again.
        webLayoutParams.weight = 0;
        webMark.setLayoutParams(webLayoutParams);
        hideInput();
    }

    private void initBottomToolbarTag() {
        rlAddImage.setTag(false);
        rlParagraph.setTag(false);
        rlTypeface.setTag(false);
        viewTypeface.setVisibility(View.GONE);
        viewParagraph.setVisibility(View.GONE);
        viewAddImage.setVisibility(View.GONE);
    }

    private void setBottomToolbarStatus(View view, boolean isKeyboard) {
        rlSoftKeyboard.setBackgroundResource(R.drawable.btn_note_menu_selector);
        // A panel whose tag is true keeps its current background; a missing tag counts as false.
        if (null == rlTypeface.getTag() || !(boolean) rlTypeface.getTag()) {
            rlTypeface.setBackgroundResource(R.drawable.btn_note_menu_selector);
        }
        if (null == rlParagraph.getTag() || !(boolean) rlParagraph.getTag()) {
            rlParagraph.setBackgroundResource(R.drawable.btn_note_menu_selector);
        }
        if (null == rlAddImage.getTag() || !(boolean) rlAddImage.getTag()) {
            rlAddImage.setBackgroundResource(R.drawable.btn_note_menu_selector);
        }
        if (isKeyboard) {
            view.setBackgroundResource(R.drawable.note_menu_selected_radius_bg);
        }
    }

    @Override
    public void OnLoadjsed(JsUrlBean bean) {
        try {
            // Tags are compared case-insensitively; a null tag or path throws and is swallowed,
            // leaving the script marked as not loaded.
            if (null != bean && bean.getTag().toLowerCase().equals(jsNoteMarkPath.toLowerCase())) {
                isNoteMarkJsLoad = true;
            }
        } catch (Exception e) {

        }
    }

    private void create() {
        Map<String, Object> maps = new HashMap<>();
        maps.put("markdown", newNoteMark);
        maps.put("lineStyles", new Gson().toJson(newLineStyles));
        create(NativeUtils.getPublicKey(SharedUtils.getNoteMarkPubKey(this)), new Gson().toJson(maps), "欢迎使用备忘录云笔记", "", isPreview ? 1 : 0);
    }

    @Override
    public void OnLoaded(boolean isLoaded) {
        this.isLoaded = true;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webMark.requestFocus();
            }
        });
    }

    @Override
    public void OnMarkData(String data) {
        if (TextUtils.isEmpty(data)) {
            return;
        }
        // Kept as the latest raw editor data; OnTitleData reads it to detect images.
        timelyNoteMark = data;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    TodoNote noteBean = getTodoNote();
                    if (null == noteBean) {
                        return;
                    }
                    MarkDataBean dataBean = new Gson().fromJson(timelyNoteMark, MarkDataBean.class);
                    if (null != dataBean) {
                        dataBean.setMarkdown(handleMarkdownImgs(dataBean.getMarkdown()));
                    }

                    handleNoteMark = new Gson().toJson(dataBean);
                    // The processed JSON, with image references rewritten, is what goes to the
                    // disk cache, keyed by the lower-cased note key.
                    isDiskWrite = DiskLruCacheUtils.write(NoteEditorActivity.this, noteBean.getKey().toLowerCase(), handleNoteMark);
                    // Save types 1 to 4 run the full image check and diff path and then reset
                    // saveType to 0; any other value only runs testingMark. Type 4 also marks the
                    // save as coming from the back action.
                    if (saveType == 1 || saveType == 4 || saveType == 2 || saveType == 3) {
                        if (saveType == 4) {
                            isBackSave = true;
                        }
                        testingMarkImgs();
                        diffMarkData(dataBean);
                        saveType = 0;
                    } else {
                        testingMark(dataBean);
                    }
                } catch (Exception e) {
                    // Any failure still resets saveType so a failed save request is not retried on
                    // the next data callback.
                    saveType = 0;
                }
            }
        }).start();
    }

    @Override
    public void OnTitleData(String title) {
        // Runs off the UI thread because it reads the database and diffs text; UI updates are
        // posted back with runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                MarkDataBean markDataBean;
                String markdown;
                List<Map<Integer, String>> images = null;
                // Images come from the latest markdown received in OnMarkData; before any markdown
                // arrives images stays null and the note is treated as text only.
                if (!TextUtils.isEmpty(timelyNoteMark)) {
                    markDataBean = new Gson().fromJson(timelyNoteMark, MarkDataBean.class);
                    markdown = null == markDataBean ? "" : markDataBean.getMarkdown();
                    images = TextUtils.isEmpty(markdown) ? null : MarkUtils.getImgs(markdown, true);
                }
                String note = title;
                if (!TextUtils.isEmpty(title)) {
                    note = title.trim();
                }
                // An empty or whitespace-only title falls back to an image placeholder when the
                // current markdown holds images, otherwise to a text placeholder.
                if (TextUtils.isEmpty(note)) {
                    if (null != images && images.size() > 0) {
                        note = "[图片]";
                    } else {
                        note = "[文本]";
                    }
                }
                TodoNote noteBean = getTodoNote();
                // The old description is read before the title update below so the diff compares
                // against the stored value, not the one just written.
                String oldTitle = null == noteBean ? null : noteBean.getDescription();
                DaoManager.getInstance(NoteEditorActivity.this).updateTodoNoteTitle(noteId, note, note, false);
                ObsMarkListsEventMsg eventMsg = new ObsMarkListsEventMsg();
                ObsMarkListsEnum timelyMark = ObsMarkListsEnum.DEFALUT;
                if (null != noteBean) {
                    if (null != images && images.size() > 0) {
                        // Path fragment that marks images belonging to this note, built from the
                        // note key.
                        String path = "/todo.list/" + noteBean.getKey() + "/";
                        int index = 0;
                        int len = images.size();
                        while (index < len) {
                            Map<Integer, String> item = images.get(index);
                            if (null != item && !TextUtils.isEmpty(item.get(2))) {
                                String imgPath = item.get(2);
                                String imgName = item.get(1);
                                // A qualifying cover image lives under the note image assets but
                                // not their violation subfolder, or under this note's own key
                                // path.
                                if ((imgPath.toLowerCase().indexOf("/assets/note/images/") > -1 && imgPath.toLowerCase().indexOf("/assets/note/images/violation/") < 0)
                                        || imgPath.indexOf(path) > -1) {
                                    // The cover is replaced only when it is empty, or differs from
                                    // this path and does not already contain this image's name;
                                    // either way the loop stops at the first qualifying image.
                                    if (TextUtils.isEmpty(noteBean.getImgUrl()) || (!noteBean.getImgUrl().equals(imgPath) && (TextUtils.isEmpty(imgName) || noteBean.getImgUrl().indexOf(imgName) < 0))) {
                                        DaoManager.getInstance(NoteEditorActivity.this).updateTodoNoteImgUrl(noteId, imgPath);
                                        eventMsg.setImg(imgPath);
                                        timelyMark = ObsMarkListsEnum.IMG;
                                        break;
                                    } else {
                                        break;
                                    }
                                } else {
                                    index++;
                                }
                            } else {
                                index++;
                            }
                        }
                        // index reaches len only when no image matched the cover rules; a break
                        // always leaves index below len, so an existing cover is cleared only when
                        // every image was skipped.
                        if (index == len && !TextUtils.isEmpty(noteBean.getImgUrl())) {
                            DaoManager.getInstance(NoteEditorActivity.this).updateTodoNoteImgUrl(noteId, "");
                            eventMsg.setImg("404 not found");
                            timelyMark = ObsMarkListsEnum.IMG;
                        }
                    } else if (!TextUtils.isEmpty(noteBean.getImgUrl())) {
                        DaoManager.getInstance(NoteEditorActivity.this).updateTodoNoteImgUrl(noteId, "");
                        eventMsg.setImg("404 not found");
                        timelyMark = ObsMarkListsEnum.IMG;
                    }

                    if (!TextUtils.isEmpty(oldTitle)) {
                        // Both titles are cut to 150 characters before diffing, which bounds the
                        // diff cost and makes changes past position 150 invisible to the 20% rule.
                        if (oldTitle.length() > 150) {
                            oldTitle = oldTitle.substring(0, 150);
                        }
                        if (note.length() > 150) {
                            note = note.substring(0, 150);
                        }
                        // the description is only replaced when more than 20% of its characters changed
                        List<String> oldTitleWrods = Arrays.asList(oldTitle.split(""));
                        // Splitting on "" yields one element per character, so the diff below
                        // works character by character rather than by word.
                        List<String> newTitleWrods = Arrays.asList(note.split(""));
                        if (null != oldTitleWrods && oldTitleWrods.size() > 0 && null != newTitleWrods && newTitleWrods.size() > 0) {
                            Patch<String> patch = DiffUtils.diff(oldTitleWrods, newTitleWrods);
                            List<AbstractDelta<String>> deltaList = patch.getDeltas();
                            if (null != deltaList && deltaList.size() > 0) {
                                int diffCount = 0;
                                for (int i = 0, len = deltaList.size(); i < len; i++) {
                                    if (deltaList.get(i).getType() == DeltaType.DELETE || deltaList.get(i).getType() == DeltaType.CHANGE || deltaList.get(i).getType() == DeltaType.INSERT) {
                                        // Only target-side lines are counted, so a pure DELETE
                                        // adds zero (its target is empty) and removed characters
                                        // never push the ratio over the threshold on their own.
                                        diffCount += deltaList.get(i).getTarget().getLines().size();
                                    }
                                }
                                // Percentage uses integer division on the new title's character
                                // count, e.g. 5 changed of 20 gives 500/20 = 25, which exceeds 20
                                // and updates the description; exactly 4 of 20 gives 20 and does
                                // not.
                                if (((diffCount * 100) / newTitleWrods.size()) > 20) {
                                    eventMsg.setDesc(note);
                                    timelyMark = ObsMarkListsEnum.DESC;
                                }
                            }
                        }
                    } else {
                        eventMsg.setDesc(note);
                        timelyMark = ObsMarkListsEnum.DESC;
                    }
                }
                // Change flag and list event apply only to notes with a positive user id and only
                // when the cover or description actually changed; the event is posted only for
                // notes that already have a positive note id.
                if (null != noteBean && noteBean.getUserId() > 0 && timelyMark != ObsMarkListsEnum.DEFALUT) {
                    DaoManager.getInstance(NoteEditorActivity.this).updateTodoNoteChange(noteId, true, false);
                    if (noteBean.getNoteId() > 0) {
                        eventMsg.setType(timelyMark);
                        eventMsg.setNoteId(noteId);
                        eventMsg.setTimeStamp(TimeUtils.getCurrentTime());
                        EventBus.getDefault().post(eventMsg);
                    }
                    if (null != noteMoreView) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // 0 and 8 are the values of View.VISIBLE and View.GONE, chosen by
                                // isNoteMsg; a null isNoteMsg would throw on unboxing here.
                                noteMoreView.setNoteInfo(noteBean.getTitle(), wordsNumber, imageNumber, isNoteMsg ? 0 : 8);
                            }
                        });
                    }
                }
                isChangeTitle = false;
            }
        }).start();
    }

    @Override
    public void OnSaveData(SaveDataBean bean) {
        if (null == bean || TextUtils.isEmpty(bean.getContentType()) || TextUtils.isEmpty(bean.getValue())) {
            exportDocFail();
            return;
        }
        String value = bean.getValue();
        // The string "err" from the editor signals that export failed on the script side.
        if (value.equals("err")) {
            exportDocFail();
            return;
        }
        TodoNote noteBean = getTodoNote();
        if (null == noteBean) {
            exportDocFail();
            return;
        }
        String path = docBasePath + bean.getContentType() + "/";
        if (!FileUtils.isFolderExist(path)) {
            FileUtils.makeFolders(path);
        }
        String name = TextUtils.isEmpty(noteBean.getTitle()) ? "[文本]" : noteBean.getTitle();
        name = name.length() > 35 ? name.substring(0, 35) : name;
        // Characters not allowed in file names are stripped after cutting to 35 characters, so the
        // final name can be shorter than 35 or even empty.
        name = name.replaceAll("[`\\/:*?\"<>|]", "").trim();
        String outPath = path + name + (bean.getContentType().equals("pdf") ? ".PDF" : ".DOCX");
        // The chosen path is passed through getExportDocName before writing so the export lands on
        // the name it returns.
        outPath = getExportDocName(outPath);
        String finalOutPath = outPath;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Decoding and writing happen on a worker thread; any exception, including bad
                // Base64, ends in exportDocFail.
                byte[] bs = Base64.decode(value, Base64.DEFAULT);
                try {
                    FileOutputStream fos = new FileOutputStream(new File(finalOutPath));
                    fos.write(bs);
                    fos.close();
                    // The stored document name is the file name between the last slash and the
                    // last dot, without folder or extension.
                    int l = finalOutPath.lastIndexOf(".");
                    int start = finalOutPath.lastIndexOf("/") + 1;
                    DaoManager.getInstance(NoteEditorActivity.this).addTodoDocs(noteId, finalOutPath.substring(start, l), bean.getContentType(), noteBean.getFolderId());
                    exportDocSuccess(bean.getContentType());
                    shareDialog(finalOutPath);
                    HandleUtils.addHandleRecord(NoteEditorActivity.this, bean.getContentType().equals("pdf") ? "share_pdf" : "share_doc");
                } catch (Exception e) {
                    e.printStackTrace();
                    exportDocFail();
                }
            }
        }).start();
    }

}
