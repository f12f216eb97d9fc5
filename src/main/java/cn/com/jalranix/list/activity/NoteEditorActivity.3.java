package cn.com.jalranix.list.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.norsavio.editorlib.utils.DiskLruCacheUtils;
import cn.com.norsavio.editorlib.utils.MarkUtils;
import cn.com.norsavio.editorlib.web.mark.MarkWebView;
import cn.com.norsavio.editorlib.web.mark.callback.OnMarkJsCallbackListener;
import cn.com.norsavio.editorlib.web.mark.callback.OnMarkListener;
import cn.com.jalranix.lib.bean.MarkDataBean;
import cn.com.jalranix.lib.bean.NoteCodeBean;
import cn.com.jalranix.lib.bean.NoteDetailsBean;
import cn.com.jalranix.lib.utils.DisplayUtils;
import cn.com.jalranix.lib.utils.FileUtils;
import cn.com.jalranix.lib.utils.SharedUtils;
import cn.com.jalranix.list.R;
import cn.com.jalranix.list.dao.DaoManager;
import cn.com.jalranix.list.dao.TodoNote;
import cn.com.jalranix.list.data.ShareData;
import cn.com.jalranix.list.enums.NoteImageStatusEnum;
import cn.com.jalranix.list.enums.ObsExpiredMsgTypeEnum;
import cn.com.jalranix.list.listener.OnPictureSelectorListener;
import cn.com.jalranix.list.utils.HandleUtils;
import cn.com.jalranix.list.view.AddImageToolbarView;
import cn.com.jalranix.list.view.NoteMoreView;
import cn.com.jalranix.list.view.ParagraphToolbarView;
import cn.com.jalranix.list.view.PermissionView;
import cn.com.jalranix.list.view.ShareDocView;
import cn.com.jalranix.list.view.ShareLinkView;
import cn.com.jalranix.list.view.TypefaceToolbarView;
import cn.com.jalranix.obslib.bean.BaiduFetchResultBean;
import cn.com.jalranix.obslib.bean.HuaweiModerationImageReslutBean;
import cn.com.jalranix.obslib.bean.ModerationImageDetailBean;
import cn.com.jalranix.obslib.utils.SharedObsUtils;
import com.google.gson.Gson;
import com.luck.picture.lib.interfaces.OnPermissionDeniedListener;
import com.luck.picture.lib.utils.DensityUtil;
import com.lxj.xpopup.XPopup;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 笔记编辑
 */
public class NoteEditorActivity extends BaseEventActivity implements OnMarkJsCallbackListener, OnMarkListener,
        OnPictureSelectorListener, OnPermissionDeniedListener,NoteMoreView.OnNoteMoreListener {

    /**
     * 复制链接
     */
    private void goClipbord() {
        TodoNote todoNote=getTodoNote();
        if(todoNote!=null){
            String shortTitle=todoNote.getTitle();
            // The title is capped at 50 characters to keep the copied text short. A null title
            // would throw here.
            if(shortTitle.length()>50)shortTitle=shortTitle.substring(0,50);
            // The share URL assumes noteCodeBean already holds a code.
            ClipData mClipData = ClipData.newPlainText(getString(R.string.app_name), SharedUtils.getShareUrl(this)+noteCodeBean.getData().getCode()+"《欢迎使用"+getString(R.string.app_name)+"》，点击链接浏览☞ "+shortTitle);
            clipboardManager.setPrimaryClip(mClipData);
            showToast("复制链接成功");
        }
    }


    /**
     * 分享
     * @param shareData
     */
    public void showShare(ShareData shareData){
        // A null share payload shows nothing.
        if(shareData==null)return;
        shareLinkView.setShareData(shareData);
        new XPopup.Builder(NoteEditorActivity.this).asCustom(shareLinkView).show();
    }

    /**
     * 写入mark文件
     * @param markDataBean
     */
    private void writeMark(MarkDataBean markDataBean) {
        TodoNote todoNote=getTodoNote();
        if(todoNote!=null){
            //写入文件
            String writeMarkFile = markTempPath + todoNote.getKey() + ".jmark";
            if (FileUtils.isFileExist(writeMarkFile)) FileUtils.deleteFile(writeMarkFile);
            // The temp file is deleted first and written with append off. Its contents are the
            // Gson JSON, UTF-8 encoded, then Base64 without line breaks, which initNotes decodes
            // the same way.
            FileUtils.writeFile(writeMarkFile, Base64.encodeToString((new Gson().toJson(markDataBean)).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP), false);
            // The main file and the mkey/version row are updated only if the temp write produced a
            // file. Position and prev are updated in the database even when the write failed.
            if (FileUtils.isFileExist(writeMarkFile)) {
                String mKey=todoNote.getMkey();
                // The server mkey replaces the local one only when the server detail has a
                // non-empty mkey and a position beyond the local maximum, or when there is no
                // local maximum at all. Otherwise the local mkey is kept, so a newer local file is
                // never overwritten under the server's name.
                if(noteDetailsBean!=null&&noteDetailsBean.getData()!=null&&!TextUtils.isEmpty(noteDetailsBean.getData().getMkey())&&(maxMarkDataBean==null||maxMarkDataBean.getPosition()<noteDetailsBean.getData().getPosition())){
                    mKey=noteDetailsBean.getData().getMkey();
                }
                //替换原文件
                String markFile = markPath + mKey + ".jmark";
                if (FileUtils.isFileExist(markFile)) FileUtils.deleteFile(markFile);
                // The old main file is removed before copying so that the copy fully replaces it.
                FileUtils.copyFile(writeMarkFile, markFile);
                //更新数据库
                DaoManager.getInstance(this).updateTodoNoteMkey(noteId,mKey,markDataBean.getVersion());
            }
            //更新数据库
            DaoManager.getInstance(this).updateTodoNotePosition(noteId,markDataBean.getPosition(),markDataBean.getPrev());
        }
    }

    private void handleFetchImage(String imgTempPath) {
        // These codes are lowercased before the comparison, so any casing counts as an expired or
        // invalid credential. They trigger a credential refresh and the image is left untouched. A
        // null code would throw here.
        if(baiduFetchResultBean.getCode().toLowerCase().equals("accessdenied")||baiduFetchResultBean.getCode().toLowerCase().equals("requestexpired")||baiduFetchResultBean.getCode().toLowerCase().equals("signaturedoesnotmatch")){
            sendObsExpiredEvent(ObsExpiredMsgTypeEnum.BAIDUBOS,0);
        }else{
            if(TextUtils.isEmpty(imgTempPath)){
                return;
            }
            // Only "success" moves the image. Any other code drops it from the batch fetch map, so
            // a later batch can retry it.
            if(baiduFetchResultBean.getCode().toLowerCase().equals("success")){
                //下载成功才会替换图片
                String imageName=imgTempPath.substring(imgTempPath.lastIndexOf("/")+1);
                // The local original is moved, by copy then delete, into the fetch folder, and the
                // editor's reference is repointed. If the local file is absent, the image is still
                // marked fetched and the database is updated.
                if(FileUtils.isFileExist(imgDefaultPath+imageName)){
                    //1文件存在本地
                    String newFetchPath = imgFetchPath + imageName;
                    //删除目标文件
                    if(FileUtils.isFileExist(newFetchPath))FileUtils.deleteFile(newFetchPath);
                    //复制原图到目标文件
                    FileUtils.copyFile(imgDefaultPath + imageName, newFetchPath);
                    //删除原图
                    FileUtils.deleteFile(imgDefaultPath + imageName);
                    replaceImage(newFetchPath,imageName);
                }
                mapImgFetchs.put(imgTempPath,true);
                //发送处理完成通知
                sendModerationEvent(imageName,"f",1);
                //更新数据库
                updateNoteImage(imgTempPath,NoteImageStatusEnum.FETCH);
            }else{
                //移除批量抓取列表
                mapImgFetchs.remove(imgTempPath);
            }
        }
    }

    private void handleModerationImage(String imgTempPath) {
        /***
         * 以下错误代码出现，说明token失效，从新请求
         * APIGW.0301
         * APIGW.0302
         * AIS.0004
         * AIS.0026
         * APIG.0301
         * MODELARTS.0203
         * MODELARTS.4103
         * MODELARTS.4203
         */
        boolean isExpired=false;//token失效
        boolean status=true;//图片状态
        // A non-empty error_code that is not in the expired list aborts silently, with no map
        // change and no event.
        if(!TextUtils.isEmpty(huaweiModerationImageReslutBean.getError_code())){
            if(huaweiModerationImageReslutBean.getError_code().toUpperCase().equals("APIGW.0301")
                    ||huaweiModerationImageReslutBean.getError_code().toUpperCase().equals("APIGW.0302")
                    ||huaweiModerationImageReslutBean.getError_code().toUpperCase().equals("AIS.0004")
                    ||huaweiModerationImageReslutBean.getError_code().toUpperCase().equals("AIS.0026")
                    ||huaweiModerationImageReslutBean.getError_code().toUpperCase().equals("APIG.0301")
                    ||huaweiModerationImageReslutBean.getError_code().toUpperCase().equals("MODELARTS.0203")
                    ||huaweiModerationImageReslutBean.getError_code().toUpperCase().equals("MODELARTS.4103")
                    ||huaweiModerationImageReslutBean.getError_code().toUpperCase().equals("MODELARTS.4203")){
                isExpired = true;
            }else{
                return;
            }
        }else if(huaweiModerationImageReslutBean.getError()!=null){
            try{
                // A non-numeric HTTP-style error code is swallowed. It is then treated as a plain
                // moderation failure rather than an expired token.
                int erorCode=Integer.valueOf(huaweiModerationImageReslutBean.getError().getCode());
                // The 401, 403 and 407 statuses are treated as an expired token, like the listed
                // error codes.
                if(erorCode==401||erorCode==403||erorCode==407)isExpired=true;
            }catch (Exception e){}
        }
        if(isExpired){
            sendObsExpiredEvent(ObsExpiredMsgTypeEnum.HEIWEIIAMTOKEN,1);
        }else{
            //判断是否审核失败
            if(huaweiModerationImageReslutBean.getError()!=null){
                if(!TextUtils.isEmpty(imgTempPath)){
                    //移除批量审核列表
                    mapImgModerations.remove(imgTempPath);
                }
            }else{
                if(TextUtils.isEmpty(imgTempPath)){
                    return;
                }
                //审核成功
                String categories="";
                if(huaweiModerationImageReslutBean.getResult()!=null&&!TextUtils.isEmpty(huaweiModerationImageReslutBean.getResult().getSuggestion())){
                    // A "block" suggestion hides the image on its own, before any per-detail
                    // confidence check.
                    if(huaweiModerationImageReslutBean.getResult().getSuggestion().toLowerCase().equals("block")){
                        status=false;//不显示图片
                        categories+=huaweiModerationImageReslutBean.getResult().getCategory()+",";
                    }
                    //给出建议handling action，用户可根据需求进行自定义业务逻辑处理，可能值为：
                    //pass：这张图片质量为"pass"，不需要进入人审环节，可以给用户正常展示。
                    //review：这张图片质量为"review"，需要进入人审环节。此时需要根据details项内的信息，来查看图片为何种质量需要放入人审的"review"。
                    //block：这张图片质量为"block"，不能给用户展示。此时需要根据details项内的信息，来查看图片为何种质量需要"block"。
                    if ((huaweiModerationImageReslutBean.getResult().getSuggestion().toLowerCase().equals("review")||huaweiModerationImageReslutBean.getResult().getSuggestion().toLowerCase().equals("block"))&&huaweiModerationImageReslutBean.getResult().getDetails()!=null&&huaweiModerationImageReslutBean.getResult().getDetails().size()>0){
                        //获取后台设置
                        int size=huaweiModerationImageReslutBean.getResult().getDetails().size();
                        float conf= SharedObsUtils.getModerationConfidence(this);
                        //循环
                        for (int i = 0; i < size; i++) {
                            ModerationImageDetailBean moderationImageDetailBean=huaweiModerationImageReslutBean.getResult().getDetails().get(i);
                            if(moderationImageDetailBean!=null){
                                // A detail hides the image only when its confidence is strictly
                                // above the configured threshold. For example, with a threshold of
                                // 0.8, a detail at 0.8 passes and one at 0.81 blocks. Categories
                                // build up as a comma list such as "porn,politics,".
                                if(moderationImageDetailBean.getConfidence()>conf){
                                    status=false;//不显示图片
                                    categories+=moderationImageDetailBean.getCategory()+",";
                                }
                            }
                        }
                    }
                    // The image name is the text after the last slash. A path with no slash yields
                    // the whole path.
                    String imageName=imgTempPath.substring(imgTempPath.lastIndexOf("/")+1);
                    // Passed images go on to link retrieval. Blocked images are queued for remote
                    // deletion, with false meaning the deletion is not yet done, and the local
                    // file moves to the non-display folder.
                    if(status){
                        getImageLink(imgTempPath, ObsExpiredMsgTypeEnum.BAIDUBOS);
                    }else{
                        mapImgTempOssDeletes.put(imgTempPath,false);
                        if(FileUtils.isFileExist(imgDefaultPath+imageName)){
                            //1文件存在本地
                            String newFetchPath = imgNonPath + imageName;
                            //删除目标文件
                            if(FileUtils.isFileExist(newFetchPath))FileUtils.deleteFile(newFetchPath);
                            //复制原图到目标文件
                            FileUtils.copyFile(imgDefaultPath + imageName, newFetchPath);
                            //删除原图
                            FileUtils.deleteFile(imgDefaultPath + imageName);
                            replaceImage(newFetchPath,imageName);
                        }
                        HandleUtils.addHandleRecord(this,"review_pic_fail");
                        //记录违规类型
                        int vio=1;
                        // The first matching category decides the violation code, checked in the
                        // order porn, politics, terrorism. For example, "politics,porn," yields 2
                        // because porn is checked first. No match keeps the default of 1.
                        if(categories.indexOf("porn")>-1){
                            vio=2;//色情
                        }else if(categories.indexOf("politics")>-1){
                            vio=4;//政治敏感
                        }else if(categories.indexOf("terrorism")>-1){
                            vio=3;//暴恐
                        }
                        // This map is created lazily, so it may be null until the first blocked
                        // image.
                        if(mapImgVios==null)mapImgVios=new HashMap<>();
                        mapImgVios.put(imageName, vio);
                        getViolationUrl(imgTempPath);
                    }
                    //发送审核完成通知
                    sendModerationEvent(imageName,"m",status?1:0);
                    //设置审核完成
                    mapImgModerations.put(imgTempPath,true);
                    //更新数据库
                    updateNoteImage(imgTempPath,NoteImageStatusEnum.MODERATION);
                }else{
                    //移除批量审核列表
                    mapImgModerations.remove(imgTempPath);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id=v.getId();
        if(id==R.id.rlTopBack){
            // Before loading finishes there is nothing to save, so back just closes. After
            // loading, back saves with mode 4.
            if(isLoaded){
                goNoteSave(4);
            }else{
                finish();
            }
        }else{
            // All other buttons are ignored until the editor has loaded.
            if(!isLoaded)return;
            switch (id){
                case R.id.rlTopUndo:{
                    undo();
                    break;
                }
                case R.id.rlTopRedo:{
                    redo();
                    break;
                }
                case R.id.tvSaveNote:{
                    setEnabled(tvSaveNote);
                    goNoteSave(1);
                    break;
                }
                case R.id.rlSoftKeyboard:{
                    setEnabled(rlSoftKeyboard);
                    toggleInput();
                    break;
                }
                case R.id.rlTypeface:{
                    setToolbar(rlTypeface,101);
                    break;
                }
                case R.id.rlParagraph:{
                    setToolbar(rlParagraph,102);
                    break;
                }
                case R.id.rlAddImage:{
                    setToolbar(rlAddImage,103);
                    break;
                }
                case R.id.rlTopMore:{
                    getNoteMore();
                    break;
                }
            }
        }
    }

    private void getNoteMore() {
        // imageNumber is -1 while counting. It becomes the number of images in the current live
        // markdown, or 0 when there is none or it cannot be parsed.
        imageNumber=-1;
        List<Map<Integer, String>> mapList=null;
        if(!TextUtils.isEmpty(timelyNoteMark)){
            MarkDataBean bean=new Gson().fromJson(timelyNoteMark,MarkDataBean.class);
            if(bean!=null&&!TextUtils.isEmpty(bean.getMarkdown())){
                mapList= MarkUtils.getImgs(bean.getMarkdown(),false);
            }
        }
        imageNumber=mapList!=null?mapList.size():0;
        if(isChangeTitle)getMarkTitle(150);
        blur();
        // The 120 ms delay lets blur and the keyboard hide settle before the menu is shown.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showMoreMenu();
            }
        }, 120);
    }

    private void setToolbar(View view,int type) {
        // The tag holds whether this toolbar is open, and untagged means closed. Tapping an open
        // toolbar closes it and returns focus and the keyboard to the editor.
        boolean isShow=view.getTag()!=null?(boolean)view.getTag():false;
        //初始化工具栏状态
        initBottomToolbarTag();
        //设置控件暂时不可用，防止误点击
        setEnabled(view);
        //判断是否显示
        if(isShow){
            //软键盘处理
            toggleInput();
            //页面获取焦点
            webMark.requestFocus();
            //聚焦处理
            goFocus();
        }else{
            //设置工具栏状态
            setBottomToolbarStatus(view,true);
            //设置当前可见
            view.setTag(true);
            //锁定高度，不允许浏览人员滚动页面
            lockWebContainerHeight();
            //显示对应工具栏
            if(type==101){
                viewTypeface.setVisibility(View.VISIBLE);
            }else if(type==102){
                viewParagraph.setVisibility(View.VISIBLE);
            }else if(type==103){
                viewAddImage.setVisibility(View.VISIBLE);
            }
        }
    }

    //设置控件短时间内不可重复点击
    private void setEnabled(View view) {
        if (view != null) {
            view.setEnabled(false);
            // Message 10001 carries the view to re-enable after 350 ms, which prevents double
            // taps. The message field is overwritten on each call, but every delayed message still
            // holds its own view.
            msg = new Message();
            msg.what = 10001;
            msg.obj=view;
            handler.sendMessageDelayed((msg), 350);
        }
    }

    @Override
    public void setContentView() {
        setContentView(R.layout.activity_note_editor);
    }

    private LinearLayout llWebContainer;
    private MarkWebView webMark;

    private RelativeLayout rlBottomToolbar;
    private RelativeLayout rlTopBack, rlTopMore,rlTopRedo, rlTopUndo,rlSoftKeyboard,rlTypeface,rlParagraph,rlAddImage;
    private TextView tvSaveNote;

    private TypefaceToolbarView viewTypeface;
    private ParagraphToolbarView viewParagraph;
    private AddImageToolbarView viewAddImage;
    private PermissionView permissionView;
    private NoteMoreView noteMoreView;
    private ShareDocView shareDocView;
    private ShareLinkView shareLinkView;


    @Override
    public void initViews() {
        llWebContainer=(LinearLayout) findViewById(R.id.llWebContainer);
        webMark=(MarkWebView) findViewById(R.id.webMark);
        rlTopBack=(RelativeLayout)findViewById(R.id.rlTopBack);
        rlTopMore=(RelativeLayout)findViewById(R.id.rlTopMore);
        rlTopRedo=(RelativeLayout)findViewById(R.id.rlTopRedo);
        rlTopUndo=(RelativeLayout)findViewById(R.id.rlTopUndo);
        rlSoftKeyboard=(RelativeLayout)findViewById(R.id.rlSoftKeyboard);
        rlTypeface=(RelativeLayout)findViewById(R.id.rlTypeface);
        rlParagraph=(RelativeLayout)findViewById(R.id.rlParagraph);
        rlAddImage=(RelativeLayout)findViewById(R.id.rlAddImage);
        tvSaveNote=(TextView)findViewById(R.id.tvSaveNote);
        rlBottomToolbar=(RelativeLayout)findViewById(R.id.rlBottomToolbar);
        viewTypeface=(TypefaceToolbarView)findViewById(R.id.viewTypeface);
        viewParagraph=(ParagraphToolbarView)findViewById(R.id.viewParagraph);
        viewAddImage=(AddImageToolbarView)findViewById(R.id.viewAddImage);
        permissionView=new PermissionView(this);
        noteMoreView=new NoteMoreView(this);
        shareDocView=new ShareDocView(this);
        shareLinkView=new ShareLinkView(this);
    }


    @Override
    public void initDatas() {
        super.initDatas();
        // A noteId of 0 means no extra was passed.
        noteId=getIntent().getLongExtra("noteId",0);
        //计算锁定时的webview高度
        webLockHeight= ((int) (Resources.getSystem().getDisplayMetrics().heightPixels-DisplayUtils.dp2px(this,108))-DensityUtil.getStatusBarHeight());
        initPaths();
        initNotes();
        loadScript(jsNoteMarkPath);
        initPictureSelector();
    }

    private void initNotes() {
        TodoNote todoNote=getTodoNote();
        if(todoNote==null||TextUtils.isEmpty(todoNote.getKey())){
            // A missing note or an empty key cannot locate any file, so the screen closes.
            showToast("数据已损坏！");
            finish();
            return;
        }
        //从本地缓存读取文档
        String diskNote = DiskLruCacheUtils.read(this, todoNote.getKey().toLowerCase());
        //读取缓存更新
        String markFile = markTempPath + todoNote.getKey() + ".jmark";
        String markTempJson = "";
        if (FileUtils.isFileExist(markFile)) {
            StringBuilder sb = FileUtils.readFile(markFile, "UTF-8");
            markTempJson = sb.toString();
            if (!TextUtils.isEmpty(markTempJson)) markTempJson = new String(Base64.decode(markTempJson, Base64.NO_WRAP));
        }
        //只读取主文件，用于对比
        String markFileJson = "";
        if (!TextUtils.isEmpty(todoNote.getMkey())) {
            String markFileMain = markPath + todoNote.getMkey() + ".jmark";
            if (FileUtils.isFileExist(markFileMain)) {
                StringBuilder sb = FileUtils.readFile(markFileMain, "UTF-8");
                markFileJson = sb.toString();
                if (!TextUtils.isEmpty(markFileJson))
                    markFileJson = new String(Base64.decode(markFileJson, Base64.NO_WRAP));
            }
        }
        //解析文档
        MarkDataBean cacheNote = null; //缓存文件
        MarkDataBean tempNote = null;  //临时文件
        MarkDataBean markFileNote = null;  //主文件
        // Three copies of the note are parsed: the disk cache, the temp .jmark and the main .jmark
        // named by mkey. Any of them may be null when missing or empty.
        cacheNote = getMarkData(diskNote);
        tempNote = getMarkData(markTempJson);
        markFileNote = getMarkData(markFileJson);
        // The newest content wins by timestamp, and the cache is the baseline. For example, cache
        // 100, temp 200 and main 150 yields the temp copy as the content to load.
        if (cacheNote != null) newMarkDataBean = cacheNote;
        if (tempNote != null){
            // versionMark ends as the highest version of temp and main, and the cache version is
            // ignored. maxMarkDataBean tracks whichever of the two has the larger position, which
            // writeMark later compares against the server detail.
            versionMark = tempNote.getVersion();
            maxMarkDataBean=tempNote;
            if(newMarkDataBean!=null){
                if(newMarkDataBean.getTimeStamp()<tempNote.getTimeStamp())newMarkDataBean=tempNote;
            }else{
                newMarkDataBean=tempNote;
            }
        }
        if (markFileNote != null) {
            versionMark = versionMark < markFileNote.getVersion() ? markFileNote.getVersion() : versionMark;
            if(newMarkDataBean!=null){
                if(newMarkDataBean.getTimeStamp()<markFileNote.getTimeStamp())newMarkDataBean=markFileNote;
            }else{
                newMarkDataBean=markFileNote;
            }
            if(maxMarkDataBean!=null){
                if(maxMarkDataBean.getPosition()<markFileNote.getPosition())maxMarkDataBean=markFileNote;
            }else{
                maxMarkDataBean=markFileNote;
            }
        }
        newLineStyles=new HashMap<>();
        saveLineStyles=new HashMap<>();
        initLineStyles=new HashMap<>();
        // A positive server noteId means the note exists remotely, so server info is fetched
        // first. Otherwise a local file decides the path, and only when no local file exists but
        // an mkey is set is the mark data fetched by key.
        if(todoNote.getNoteId()>0){
            getNoteInfo();
        }else{
            if(maxMarkDataBean!=null){
                isExistNoteMarkFile();
            }else{
                if(!TextUtils.isEmpty(todoNote.getMkey())){
                    getNoteMarkData(todoNote.getMkey());
                }else{
                    isExistNoteMarkFile();
                }
            }
        }
    }

    private MarkDataBean newMarkDataBean;

    private String timelyNoteMark="";
    private long versionMark=0;
    private MarkDataBean maxMarkDataBean;

    private boolean isLoaded;
    private int imageNumber;

    private NoteDetailsBean noteDetailsBean;
    private Message msg;
    private Handler handler;
    private Boolean isChangeTitle;

    private NoteCodeBean noteCodeBean;

    private Map<String,Map> initLineStyles;
    private Map<String,Map> newLineStyles;
    private Map<String,Map> saveLineStyles;
    private int webLockHeight;

    private long noteId;

    private String jsNoteMarkPath;
    private String markPath;
    private String markTempPath;

    private Map<String, Boolean> mapImgFetchs;
    private String imgDefaultPath;
    private String imgNonPath;
    private String imgFetchPath;
    private Map<String,Boolean> mapImgModerations;
    private BaiduFetchResultBean baiduFetchResultBean;
    private HuaweiModerationImageReslutBean huaweiModerationImageReslutBean;
    private Map<String, Integer> mapImgVios;
    private Map<String, Boolean> mapImgTempOssDeletes;


    private ClipboardManager clipboardManager;
}
