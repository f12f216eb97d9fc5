/*
 * Runs the app's launch screen. On first run it shows a consent panel, with links to the policy
 * pages, until the user agrees. Otherwise, or once the user agrees, it shows the splash layout. It
 * then purges notes whose cached body is blank, reports an app-start event with device and user
 * details, and fetches the remote app configuration. Network results arrive in onSuccess and are
 * passed as Messages to a single Handler. The Handler stores the user and the config, then jumps
 * to HomeActivity once, on whichever FINISH message fires first. The back key is swallowed so the
 * screen cannot be left before that jump.
 */
package cn.com.jalranix.list.activity;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;

import cn.com.norsavio.editorlib.utils.DiskLruCacheUtils;
import cn.com.jalranix.lib.activity.BaseActivity;
import cn.com.jalranix.lib.api.ApiAskService;
import cn.com.jalranix.lib.bean.AppConfigBean;
import cn.com.jalranix.lib.bean.MarkDataBean;
import cn.com.jalranix.lib.bean.UserBean;
import cn.com.jalranix.lib.bean.UserLoginBean;
import cn.com.jalranix.lib.config.ProjectConfig;
import cn.com.jalranix.lib.config.UserConfig;
import cn.com.jalranix.lib.utils.NativeUtils;
import cn.com.jalranix.lib.utils.SharedUtils;
import cn.com.jalranix.list.R;
import cn.com.jalranix.list.dao.DaoManager;
import cn.com.jalranix.list.dao.TodoNote;
import cn.com.jalranix.obslib.utils.SharedObsUtils;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Response;

public class LaunchActivity extends BaseActivity {

    /**
     * Message codes handled by the Handler. USERSTART and APPCONFIG are chosen in onSuccess from
     * the response body type, and FINISH triggers the move to HomeActivity.
     */
    private static final int USERSTART = 20001;
    private static final int APPCONFIG = 20002;
    private static final int FINISH = 20004;

    private AppConfigBean appConfigBean;
    private UserLoginBean userLoginBean;
    private AppCompatButton btnAgreeYes;
    private LinearLayout llCommon,llPrivacy;
    private RelativeLayout rlPrivacy;
    private TextView tvAgreeNo,tvPrivacyName,tvPrivacyDesc,tvGatherInfo;
    /**
     * Whether consent was already given when setDatas ran. onAgree does not update this field, so
     * a run where the user agrees on screen keeps it false.
     */
    private Boolean isPrivacy=true;

    private Message msg;
    /**
     * Set when the jump to HomeActivity starts. Several FINISH messages can be queued, and this
     * keeps the jump to one.
     */
    private Boolean isHome=false;

    /**
     * Bound to the looper of the thread that builds the activity. Every result from onSuccess is
     * applied here, so user and config state are changed in one place.
     */
    private Handler handler=new Handler(Looper.myLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case USERSTART:
                    userLoginBean= (UserLoginBean) msg.obj;
                    // The user is only stored when the request succeeded (state code 0) and
                    // carried data. Any other outcome still schedules FINISH below, so a failed
                    // login never blocks the launch.
                    if(userLoginBean!=null&&userLoginBean.getStateCode()==0&&userLoginBean.getData()!=null){
                        // A status of 0 clears both the in-memory user and the saved user JSON.
                        // Any other status keeps the user in memory and saves it. The DAO row is
                        // added in both cases.
                        if(userLoginBean.getData().getStatus()!=0){
                            UserConfig.userBean=userLoginBean.getData();
                            SharedUtils.setUserInfo(LaunchActivity.this,new Gson().toJson(userLoginBean.getData()));
                        }else{
                            UserConfig.userBean=null;
                            SharedUtils.setUserInfo(LaunchActivity.this,"");
                        }
                        DaoManager.getInstance(LaunchActivity.this).addUser(userLoginBean.getData());
                    }
                    // Schedules an earlier finish once the user reply is in. If consent was given
                    // on an earlier run, this is 1100 ms, racing the 2000 ms fallback from
                    // setDatas. If the user just agreed, isPrivacy is still false, so this is 600
                    // ms against onAgree's 1200 ms.
                    sendEmptyMessageDelayed(FINISH,isPrivacy?1100:600);
                    break;
                case APPCONFIG:
                    appConfigBean= (AppConfigBean) msg.obj;
                    // A config is applied only when its state code is 0 and it has data. setShared
                    // reads the appConfigBean field, so that field must be assigned before the
                    // call.
                    if(appConfigBean!=null&&appConfigBean.getStateCode()==0&&appConfigBean.getData()!=null){
                        ProjectConfig.config=appConfigBean.getData();
                        setShared();
                    }
                    break;
                case FINISH:
                    // Clears any other pending FINISH. If a USERSTART reply arrives after the
                    // fallback already fired, it queues a new FINISH, and isHome then stops a
                    // second jump.
                    removeMessages(FINISH);
                    if(isHome){
                        return;
                    }
                    isHome=true;
                    Jump(HomeActivity.class);
                    // The activity is finished 500 ms after HomeActivity is started.
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            LaunchActivity.this.finish();
                        }
                    },500);
                    break;
            }
        }
    };

    /**
     * Copies the fetched config into shared preferences, block by block, for each present section.
     * Strings are written only when non-empty, and picture and word counts only when greater than
     * zero, so a blank or zero value from the server keeps the value stored earlier. Experience
     * time, moderation confidence, payWap, openMp, ecode and mi are written as they come. The
     * about and VIP sections are saved whole as JSON strings.
     */
    private void setShared(){
        if(appConfigBean!=null&&appConfigBean.getData()!=null){
            if(!TextUtils.isEmpty(appConfigBean.getData().getBaseUrl())){
                SharedUtils.setBaseUrl(this,appConfigBean.getData().getBaseUrl());
            }
            if(!TextUtils.isEmpty(appConfigBean.getData().getBaseWxPayUrl())){
                SharedUtils.setBaseWxPayUrl(this,appConfigBean.getData().getBaseWxPayUrl());
            }
            SharedUtils.setExperienceTime(this,appConfigBean.getData().getExperienceTime());
            if(appConfigBean.getData().getCustomer()!=null){//客服模块
                if(!TextUtils.isEmpty(appConfigBean.getData().getCustomer().getQq())){
                    SharedUtils.setQQ(this,appConfigBean.getData().getCustomer().getQq());
                }
                if(!TextUtils.isEmpty(appConfigBean.getData().getCustomer().getCustomerUrl())){
                    SharedUtils.setCustomerUrl(this,appConfigBean.getData().getCustomer().getCustomerUrl());
                }
                if(!TextUtils.isEmpty(appConfigBean.getData().getCustomer().getCmsgUrl())){
                    SharedUtils.setCmsgUrl(this,appConfigBean.getData().getCustomer().getCmsgUrl());
                }
                if(!TextUtils.isEmpty(appConfigBean.getData().getCustomer().getCustomerlogoUrl())){
                    SharedUtils.setCustomerLogoUrl(this,appConfigBean.getData().getCustomer().getCustomerlogoUrl());
                }
                if(!TextUtils.isEmpty(appConfigBean.getData().getCustomer().getWxCorpId())){
                    SharedUtils.setWxCorpId(this,appConfigBean.getData().getCustomer().getWxCorpId());
                }
                if(!TextUtils.isEmpty(appConfigBean.getData().getCustomer().getWxCustomerUrl())){
                    SharedUtils.setWxCustomerUrl(this,appConfigBean.getData().getCustomer().getWxCustomerUrl());
                }
                if(!TextUtils.isEmpty(appConfigBean.getData().getCustomer().getQiyuPrefix())){
                    SharedUtils.setQiyuPrefix(this,appConfigBean.getData().getCustomer().getQiyuPrefix());
                }
            }
            if(appConfigBean.getData().getEditor()!=null){//编辑模块
                if(!TextUtils.isEmpty(appConfigBean.getData().getEditor().getNoteMarkPubKey())){
                    SharedUtils.setNoteMarkPubKey(this,appConfigBean.getData().getEditor().getNoteMarkPubKey());
                }
                if(!TextUtils.isEmpty(appConfigBean.getData().getEditor().getNotemarkUrl())){
                    SharedUtils.setNoteMarkUrl(this,appConfigBean.getData().getEditor().getNotemarkUrl());
                }
                if(!TextUtils.isEmpty(appConfigBean.getData().getEditor().getVfsFontsUr())){
                    SharedUtils.setVfsFontsUrl(this,appConfigBean.getData().getEditor().getVfsFontsUr());
                }
                if(appConfigBean.getData().getEditor().getComPicsNum()>0){
                    SharedUtils.setComPicsNum(this,appConfigBean.getData().getEditor().getComPicsNum());
                }
                if(appConfigBean.getData().getEditor().getPicsNum()>0){
                    SharedUtils.setPicsNum(this,appConfigBean.getData().getEditor().getPicsNum());
                }
                if(appConfigBean.getData().getEditor().getWordsNum()>0){
                    SharedUtils.setWordsNum(this,appConfigBean.getData().getEditor().getWordsNum());
                }
            }
            if(appConfigBean.getData().getObs()!=null){//OBS模块
                if(!TextUtils.isEmpty(appConfigBean.getData().getObs().getAliOssImgStyle())){
                    SharedObsUtils.setAliOssImgStyle(this,appConfigBean.getData().getObs().getAliOssImgStyle());
                }
                if(!TextUtils.isEmpty(appConfigBean.getData().getObs().getVioOssImgStyle())){
                    SharedObsUtils.setVioOssImgStyle(this,appConfigBean.getData().getObs().getVioOssImgStyle());
                }
                if(!TextUtils.isEmpty(appConfigBean.getData().getObs().getModerationCategories())){
                    SharedObsUtils.setModerationCategories(this,appConfigBean.getData().getObs().getModerationCategories());
                }
                SharedObsUtils.setModerationConfidence(this,appConfigBean.getData().getObs().getModerationConfidence());
            }
            if(appConfigBean.getData().getWx()!=null){//微信模块
                if(!TextUtils.isEmpty(appConfigBean.getData().getWx().getMpId())){
                    SharedUtils.setMpId(this,appConfigBean.getData().getWx().getMpId());
                }
                if(!TextUtils.isEmpty(appConfigBean.getData().getWx().getMerchant())){
                    SharedUtils.setMerchant(this,appConfigBean.getData().getWx().getMerchant());
                }
                SharedUtils.setPayWap(this,appConfigBean.getData().getWx().getPayWap());
            }
            if(appConfigBean.getData().getAli()!=null){//支付宝模块
                if(!TextUtils.isEmpty(appConfigBean.getData().getAli().getMerchants())){
                    SharedUtils.setAliMerchants(this,appConfigBean.getData().getAli().getMerchants());
                }
            }
            if(appConfigBean.getData().getAbout()!=null){//关于模块
                SharedUtils.setAbout(this,new Gson().toJson(appConfigBean.getData().getAbout()));
            }
            if(appConfigBean.getData().getVip()!=null){//VIP配置
                SharedUtils.setVipConfig(this,new Gson().toJson(appConfigBean.getData().getVip()));
            }
            if(appConfigBean.getData().getShare()!=null){//分享模块
                if(!TextUtils.isEmpty(appConfigBean.getData().getShare().getDefaultImgUrl())){
                    SharedUtils.setShareDefaultImgUrl(this,appConfigBean.getData().getShare().getDefaultImgUrl());
                }
                if(!TextUtils.isEmpty(appConfigBean.getData().getShare().getMpNotePath())){
                    SharedUtils.setShareMpNotePath(this,appConfigBean.getData().getShare().getMpNotePath());
                }
                if(!TextUtils.isEmpty(appConfigBean.getData().getShare().getSuffix())){
                    SharedUtils.setShareSuffix(this,appConfigBean.getData().getShare().getSuffix());
                }
                if(!TextUtils.isEmpty(appConfigBean.getData().getShare().getMpSuffix())){
                    SharedUtils.setShareMpSuffix(this,appConfigBean.getData().getShare().getMpSuffix());
                }
                if(!TextUtils.isEmpty(appConfigBean.getData().getShare().getShareUrl())){
                    SharedUtils.setShareUrl(this,appConfigBean.getData().getShare().getShareUrl());
                }
                SharedUtils.setShareOpenMp(this,appConfigBean.getData().getShare().getOpenMp());
            }
            if(appConfigBean.getData().getVersion()!=null){//版本模块
                if(!TextUtils.isEmpty(appConfigBean.getData().getVersion().getLogoUrl())){
                    SharedUtils.setAppLogoUrl(this,appConfigBean.getData().getVersion().getLogoUrl());
                }
                SharedUtils.setExerciseCode(this,appConfigBean.getData().getVersion().getEcode());
                SharedUtils.setVerCode(this,appConfigBean.getData().getVersion().getMi());
            }
        }
    }

    @Override
    public void onClick(View view) {
        // The accept button begins the normal launch, while the decline button closes the activity
        // without storing consent.
        switch (view.getId()){
            case R.id.btnAgreeYes:
                onAgree();
                break;
            case R.id.tvAgreeNo:
                finish();
                break;
        }
    }

    @Override
    public void setContentView() {
        setContentView(R.layout.activity_launch);
    }

    @Override
    public void initViews() {
        llCommon=findViewById(R.id.llCommon);
        llPrivacy=findViewById(R.id.llPrivacy);
        rlPrivacy=findViewById(R.id.rlPrivacy);
        tvPrivacyName=findViewById(R.id.tvPrivacyName);
        tvPrivacyDesc=findViewById(R.id.tvPrivacyDesc);
        tvGatherInfo=findViewById(R.id.tvGatherInfo);
        btnAgreeYes=findViewById(R.id.btnAgreeYes);
        tvAgreeNo=findViewById(R.id.tvAgreeNo);
    }

    @Override
    public void initDatas() {
        setLoginUser();
    }

    @Override
    public void setDatas() {
        // Reads the stored consent flag. Without it, only the consent panel is shown and no
        // request is sent until onAgree.
        isPrivacy=SharedUtils.getPrivacy(LaunchActivity.this);
        if(!isPrivacy){
            llCommon.setVisibility(View.GONE);
            llPrivacy.setVisibility(View.VISIBLE);
            rlPrivacy.setVisibility(View.VISIBLE);
            initViewData();
        }else{
            llCommon.setVisibility(View.VISIBLE);
            llPrivacy.setVisibility(View.GONE);
            rlPrivacy.setVisibility(View.GONE);
            // Sends the requests and schedules a fallback FINISH at 2000 ms. The user reply can
            // then move to HomeActivity sooner, and if no reply comes the jump still happens.
            startUser();
            handler.sendEmptyMessageDelayed(FINISH,2000);
        }
    }

    /**
     * 清理没有内容的笔记
     */
    private void clearNote(){
        // The list of notes is queried on the calling thread, while the reading and deleting run
        // on a new thread.
        List<TodoNote> todoNotes=DaoManager.getInstance(this).getNoCNoteLists();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A note is deleted only when it has a key, its cached entry exists, and its
                // markdown is blank after trimming. Notes with an empty key or no cached data are
                // kept. The cache is looked up with the key in lowercase.
                if(todoNotes!=null&&todoNotes.size()>0){
                    for (int i = 0, size = todoNotes.size(); i < size; i++) {
                        String key=todoNotes.get(i).getKey();
                        if(!TextUtils.isEmpty(key)){
                            String data= DiskLruCacheUtils.read(LaunchActivity.this,key.toLowerCase());
                            if(!TextUtils.isEmpty(data)){
                                MarkDataBean markDataBean=new Gson().fromJson(data,MarkDataBean.class);
                                if(TextUtils.isEmpty(markDataBean.getMarkdown().trim())){
                                    //说明没有内容
                                    DaoManager.getInstance(LaunchActivity.this).delTodoNote(todoNotes.get(i).getId());
                                }
                            }
                        }
                    }
                }
            }
        }).start();
    }

    //进入页面统计
    private void startUser(){
        try {
            clearNote();
            // params is a field used by sendParams. It is rebuilt on each call, so nothing from an
            // earlier call carries over.
            params=new HashMap<>();
            PackageManager packageManager = getPackageManager();
            // Also stores the version name and code in ProjectConfig for use elsewhere. An
            // exception here, or later in this method, ends it inside the catch, and then neither
            // request is sent. The FINISH fallback set by the caller still leads to HomeActivity.
            PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
            params.put("appVer",packageInfo.versionName);
            ProjectConfig.appVer=packageInfo.versionName;
            ProjectConfig.appCode=packageInfo.versionCode;
            params.put("appName", "清单MI");
            params.put("type","1");
            params.put("mobileVer", Build.VERSION.RELEASE);
            // Model names longer than 15 characters are replaced by a fixed placeholder string.
            params.put("mobileModel",Build.MODEL.length()>15?"未知":Build.MODEL);
            Map<String,String> headers=new HashMap<>();
            // The timestamp is in whole seconds. The same value is sent as a header and passed to
            // NativeUtils to build the state header, so both stay consistent.
            String time=System.currentTimeMillis()/1000+"";
            headers.put("timestamp",""+time);
            headers.put("sys","android".toLowerCase());
            // Uses the in-memory user first. Otherwise it falls back to the saved user JSON and
            // skips it if that user has quit, in which case no unionid or state header is sent.
            if(UserConfig.userBean!=null){
                params.put("unionid",UserConfig.userBean.getUnionid());
                headers.put("state", NativeUtils.getProjectState(UserConfig.userBean.getUnionid(),time));
            }else{
                if(!TextUtils.isEmpty(SharedUtils.getUserInfo(this))){
                    String json=SharedUtils.getUserInfo(this);
                    if(!TextUtils.isEmpty(json)){
                        UserBean userBean=new Gson().fromJson(json,UserBean.class);
                        if(userBean!=null){
                            if(!userBean.isQuit()){
                                params.put("unionid",userBean.getUnionid());
                                headers.put("state", NativeUtils.getProjectState(userBean.getUnionid(),time));
                            }
                        }
                    }
                }
            }
            // Both requests use id 0, so onSuccess tells their replies apart by body type, not by
            // id.
            sendParams(apiAskService.userStart(getPackageName(),params,headers),0);
            getAppConfig();
        }catch (Exception e){

        }
    }

    private void getAppConfig(){
        // Waits 200 ms, then points the request client at the stored config URL and requests the
        // app config. The reply comes back through onSuccess as an AppConfigBean.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                initObsApi(SharedUtils.getConfigUrl(LaunchActivity.this),ApiAskService.class,true);
                Call<AppConfigBean> call=((ApiAskService)obsAskService).getAppConfig(getPackageName());
                sendParams(call,0);
            }
        },200);
    }

    /**
     * Fills the consent panel. When the app name resource is empty, a fixed fallback name is used.
     */
    private void initViewData(){
        String appName=getString(R.string.app_name);
        if(TextUtils.isEmpty(appName)){
            appName="本软件";
        }
        tvPrivacyName.setText("感谢您信任并使用"+appName);
        String privacyDesc="我们非常重视您的个人信息和隐私保护。为了更好的保障您的个人权益，在您使用我们的产品前，请您仔细阅读《服务协议》与《隐私政策》的各项内容，并确认完全了解我们对您的个人信息收集处理规则，以及第三方SDK使用目的、方式、范围。如您是未满18周岁的未成年人，请您在监护人陪同下共同阅读《"+appName+"未成年人隐私保护政策》。在使用我们的产品，个人信息保护前，特向您说明如下：";
        SpannableString spannableString=new SpannableString(privacyDesc);
        //协议
        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View view) {
                onProtocol();
            }
        },49, 55,Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this,R.color.themeDarkYellow)), 49, 55,Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        //隐私
        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View view) {
                onPrivacy();
            }
        },56, 62,Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this,R.color.themeDarkYellow)), 56, 62,Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        // This range contains the inserted app name, so its end is 150 plus the name's length. For
        // example, a four-character name ends the span at 154.
        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View view) {
                onSeeChildPrivacy();
            }
        },138, 150+appName.length(),Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this,R.color.themeDarkYellow)), 138, 150+appName.length(),Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        tvPrivacyDesc.setText(spannableString);
        // Without LinkMovementMethod, the ClickableSpans would not react to taps.
        tvPrivacyDesc.setMovementMethod(LinkMovementMethod.getInstance());
        String gather="1.为了向您提供更好的笔记使用体验，我们使用腾讯Bugly SDK，收集您的手机设备信息（包含IMEI、MAC地址、系统版本、型号、Android ID），获取运行中进程信息，Crash环境（Crash信息及线程堆栈、ROM/RAM/SD卡容量、网络/语言等状态） 用于统计分析产品使用过程中的问题与安全风险，优化产品。\n2.在您创建编辑笔记时，我们会申请您的系统存储权限，用于缓存笔记文件，存储笔记内容。\n3.在您分享笔记时，我们会获取您的软件安装列表，以实现分享笔记到其他应用的服务。\n4.在您保存笔记时，我们会使用FileDownloader SDK获取运行中进程信息，判断笔记所属进程名，以保障保存数据完整性。\n5.在您注册或登录账号时，我们会获取到您的头像、昵称、unionid、及绑定手机信息（第三方快捷登录同此），用于完善用户信息。";
        tvGatherInfo.setText(gather);
    }

    @Override
    public void setListener() {
        btnAgreeYes.setOnClickListener(this);
        tvAgreeNo.setOnClickListener(this);
    }

    /**
     * Each policy link opens WebH5Activity with a title and a URL that includes the app name as a
     * parameter.
     */
    private void onPrivacy(){
        intent=new Intent(this,WebH5Activity.class);
        intent.putExtra("title","隐私政策");
        intent.putExtra("url","http://m.site.example/m/todo/v1/privacy.html?name="+getString(R.string.app_name)+"&a=a1");
        Jump(intent);
    }

    private void onProtocol(){
        intent=new Intent(this,WebH5Activity.class);
        intent.putExtra("title","服务协议");
        intent.putExtra("url","http://m.site.example/m/todo/protocol.html?name="+getString(R.string.app_name));
        Jump(intent);
    }

    private void onSeeChildPrivacy(){
        intent=new Intent(this,WebH5Activity.class);
        intent.putExtra("title","未成年人隐私保护政策");
        intent.putExtra("url","http://m.site.example/m/children-privacy.html?name="+getString(R.string.app_name)+"&a=a1");
        Jump(intent);
    }

    /**
     * Saves consent before starting the requests, so later launches go straight to the splash
     * path. The fallback FINISH here is 1200 ms, shorter than the 2000 ms used in setDatas.
     */
    public void onAgree(){
        SharedUtils.setPrivacy(this,true);
        llCommon.setVisibility(View.VISIBLE);
        llPrivacy.setVisibility(View.GONE);
        rlPrivacy.setVisibility(View.GONE);
        startUser();
        handler.sendEmptyMessageDelayed(FINISH,1200);
    }

    @Override
    public void onSuccess(Response response, int id, Object tag) {
        super.onSuccess(response, id, tag);
        // If the body is neither expected type, msg.what stays 0, which matches no case in the
        // Handler, so the reply is ignored.
        if(response.body()!=null){
            msg=new Message();
            if(response.body() instanceof UserLoginBean){
                msg.what=USERSTART;
            }else if(response.body() instanceof AppConfigBean){
                msg.what=APPCONFIG;
            }
            msg.obj=response.body();
            handler.sendMessage(msg);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back press (repeat count 0) is consumed here. Repeated key events fall
        // through to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK &&
                event.getRepeatCount() == 0) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
