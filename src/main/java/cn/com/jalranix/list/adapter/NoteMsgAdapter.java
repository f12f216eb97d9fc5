/*
 * Shows a list of note reminders followed by one footer row, with a rounded thumbnail for image
 * reminders. Binding a note fills its text views and, for image notes, calls loadImg. loadImg
 * tries a cached WEBP file first, then a cached Base64 text file, and otherwise downloads that
 * text file. loadBase4 decodes the text into the WEBP file on a worker thread and posts back
 * through handler to loadGlide. The footer sits at the position equal to the list size, and its
 * look depends on the list length and the loading flag.
 */
package cn.com.jalranix.list.adapter;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import cn.com.jalranix.lib.bean.NoteMsgBean;
import cn.com.jalranix.lib.listener.OnRecyclerViewItemClickListener;
import cn.com.jalranix.lib.utils.DisplayUtils;
import cn.com.jalranix.lib.utils.FileUtils;
import cn.com.jalranix.list.R;
import cn.com.jalranix.obslib.bean.AliOssStsTokenBean;
import cn.com.jalranix.obslib.utils.SharedObsUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.google.gson.Gson;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadSampleListener;
import com.liulishuo.filedownloader.FileDownloader;
import com.lxj.xpopup.util.XPopupUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * Item clicks go through this adapter as the shared listener; each clickable row carries its
 * position as the view tag so onClick can report it.
 */
public class NoteMsgAdapter extends RecyclerView.Adapter<NoteMsgAdapter.NoteViewholder> implements View.OnClickListener, View.OnLongClickListener{

    private Context context;
    /**
     * 笔记列表
     */
    private List<NoteMsgBean> listNoteMsgs;
    /**
     * 公共点击监听
     */
    private OnRecyclerViewItemClickListener onItemClickListener = null;
    /**
     * Path segment placed between the URL prefix and the image key when downloading thumbnails.
     */
    private String noteKey;
    /**
     * Two dp converted to pixels once in the constructor; used as the rounded-corner radius of
     * thumbnails.
     */
    private int dp2;
    /**
     * Read only when the footer is bound: true shows the progress bar and false shows the text, so
     * a change appears only after the footer is rebound.
     */
    private Boolean loading = true;
    /**
     * Created with no explicit looper, so it posts to the thread that built the adapter; loadBase4
     * uses it to return to that thread before calling Glide.
     */
    private Handler handler = new Handler();


    //没有底部item
    private static final int NONE = 0;
    //底部item
    private static final int FOOTER = 2;
    /**
     * 缩略图 webp 文件目录
     */
    private String imgThumbBasePath;
    /**
     * 缩略图 base64 文件目录
     */
    private String imgThumbBase64BasePath;
    /**
     * aliOss base64 访问前缀
     */
    private String base64BaseUrl = "http://base64.todo.backups.example/";

    /**
     * Also picks the download prefix and makes sure both cache folders exist before any row binds.
     */
    public NoteMsgAdapter(Context context, List<NoteMsgBean> listNoteMsgs,
                          String noteKey, OnRecyclerViewItemClickListener onItemClickListener) {
        this.listNoteMsgs = listNoteMsgs;
        this.noteKey = noteKey;
        this.context = context;
        this.onItemClickListener = onItemClickListener;
        dp2 = XPopupUtils.dp2px(context, 2);
        // The stored value is JSON for AliOssStsTokenBean. A non-empty baseUrl in it replaces the
        // default prefix, while an empty token, a null parse result or an empty baseUrl keeps the
        // default.
        String aliOssStsToken = SharedObsUtils.getAliOssStsToken(context, "base64");
        if(!TextUtils.isEmpty(aliOssStsToken)){
            AliOssStsTokenBean aliOssStsTokenBean = new Gson().fromJson(aliOssStsToken, AliOssStsTokenBean.class);
            if(null != aliOssStsTokenBean && !TextUtils.isEmpty(aliOssStsTokenBean.getBaseUrl())){
                base64BaseUrl = aliOssStsTokenBean.getBaseUrl();
            }
        }
        // Both folders are created up front because loadImg builds file paths by plain
        // concatenation, and the downloader and writer need the directories to exist.
        imgThumbBasePath = FileUtils.getThumbBasePath(context);
        if (!FileUtils.isFolderExist(imgThumbBasePath)) {
            FileUtils.makeFolders(imgThumbBasePath);
        }
        imgThumbBase64BasePath = FileUtils.getThumbBase64BasePath(context);
        if (!FileUtils.isFolderExist(imgThumbBase64BasePath)) {
            FileUtils.makeFolders(imgThumbBase64BasePath);
        }
    }

    public void setLoading(Boolean onLoading) {
        this.loading = onLoading;
    }

    public Boolean getLoading() {
        return this.loading;
    }

    /**
     * The position one past the last note is the footer; with 10 notes, positions 0 to 9 are items
     * and 10 is FOOTER.
     */
    @Override
    public int getItemViewType(int position) {
        if (position == listNoteMsgs.size()) {
            return FOOTER;
        }
        return NONE;
    }

    @Override
    public NoteViewholder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = null;
        if (viewType == FOOTER) {
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_footer, parent, false);
        } else {
            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.note_msg_item, parent,
                            false);
        }
        // The view type is stored as the tag so the NoteViewholder constructor can tell which
        // child views to look up; it must be set before the holder is built.
        itemView.setTag(viewType);
        NoteViewholder myHolder = new NoteViewholder(itemView);
        return myHolder;
    }

    // 数据处理
    @Override
    public void onBindViewHolder(final NoteViewholder holder, int position) {
        // The footer is first made visible at 50 dp, then the branch below may shrink or hide it.
        if (position == listNoteMsgs.size()) {
            //底部Footer设置
            //显示底部
            holder.rlFooter.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams footerParams = new RelativeLayout.LayoutParams
                    (ViewGroup.LayoutParams.MATCH_PARENT, (int) DisplayUtils.dp2px(context,
                            50));
            holder.rlFooter.setLayoutParams(footerParams);

            // With 8 or fewer notes the footer stays as blank 20 dp space; with 9 or more it shows
            // the loading state.
            if (listNoteMsgs.size() <= 8) {
                //隐藏底部
                holder.rlFooter.setVisibility(View.INVISIBLE);
                RelativeLayout.LayoutParams footerParams2 = new RelativeLayout
                        .LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) DisplayUtils
                        .dp2px(context, 20));
                holder.rlFooter.setLayoutParams(footerParams2);

            } else {
                if (!loading) {
                    holder.tvLoading.setVisibility(View.VISIBLE);
                    holder.pbLoading.setVisibility(View.GONE);
                } else {
                    holder.tvLoading.setVisibility(View.GONE);
                    holder.pbLoading.setVisibility(View.VISIBLE);
                }
            }
        } else {
            try {
                // Hide the thumbnail and clear its key first, because a recycled holder may still
                // show a previous note's image.
                holder.ivPic.setVisibility(View.GONE);
                holder.ivPic.setTag(R.id.ivPic, null);
                NoteMsgBean noteMsgBean = listNoteMsgs.get(position);
                if (null != noteMsgBean) {
                    if(!TextUtils.isEmpty(noteMsgBean.getDescription())) {
                        holder.tvNoteMsg.setText(noteMsgBean.getDescription());
                    }
                    if(!TextUtils.isEmpty(noteMsgBean.getUpdateTime())) {
                        holder.tvMsgTime.setText(noteMsgBean.getUpdateTime());
                    }
                    // 2：内容提醒 其他：图片提醒
                    if (noteMsgBean.getType() == 2) {
                        holder.tvMsgType.setText("内容提醒");
                    } else {
                        holder.tvMsgType.setText("图片提醒");
                        if(!TextUtils.isEmpty(noteMsgBean.getImgKey())) {
                            // The default picture shows until loading finishes; storing the key in
                            // the tag lets later async steps check that the row still belongs to
                            // this image.
                            holder.ivPic.setImageResource(R.mipmap.defalut_note_bg);
                            holder.ivPic.setVisibility(View.VISIBLE);
                            holder.ivPic.setTag(R.id.ivPic, noteMsgBean.getImgKey());
                            loadImg(noteMsgBean.getImgKey(), holder.ivPic);
                        }
                    }
                    //已读/未读 0：未读 1：已读
                    if (noteMsgBean.getIsRead() == 0) {
                        holder.tvMsgRead.setTextColor(ContextCompat.getColor(context,R.color.themeRed));
                        holder.tvMsgRead.setText("未读");
                    } else {
                        holder.tvMsgRead.setTextColor(ContextCompat.getColor(context,R.color.colorBBB));
                        holder.tvMsgRead.setText("已读");
                    }
                }
            } catch (Exception e) {
            }

            // The listener is attached even if binding above threw, since that exception is caught
            // and ignored.
            holder.llNoteMsg.setTag(position);
            holder.llNoteMsg.setOnClickListener(this);

        }
    }

    /**
     * Checks the cheapest source first. A decoded WEBP file on disk goes straight to Glide, a
     * Base64 text file is decoded first, and the text file is downloaded only when neither exists.
     */
    private void loadImg(final String imgKey, final ImageView imageView){
        String imgPath = imgThumbBasePath + imgKey + ".WEBP";
        if (FileUtils.isFileExist(imgPath)) {
            loadGlide(imgKey, imageView);
        }else{
            String imgBase64Path = imgThumbBase64BasePath + imgKey + ".BASE64";
            if(FileUtils.isFileExist(imgBase64Path)){
                loadBase4(imgKey, imageView);
            }else{
                downImg(imgKey, imageView);
            }
        }
    }
    private void downImg(final String imgKey, final ImageView imageView){
        String base64Path = imgThumbBase64BasePath + imgKey + ".BASE64";
        String aliBase64Url = base64BaseUrl + "todo.list/" + noteKey + "/" + imgKey + ".BASE64";
        FileDownloader.getImpl().create(aliBase64Url)
                .addHeader("Accept-Encoding", "identity")
                .setPath(base64Path).setListener(new FileDownloadSampleListener() {

            // A failed download only runs the base listener, so the row keeps its default picture.
            @Override
            protected void error(BaseDownloadTask task, Throwable e) {
                super.error(task, e);
            }
            @Override
            protected void completed(BaseDownloadTask task) {
                super.completed(task);
                // Decoding starts only after the file is fully written.
                loadBase4(imgKey, imageView);
            }
        }).start();
    }


    /**
     * Reads, decodes and writes the file on a new thread, then switches back through handler for
     * Glide. The WEBP file it writes makes the first branch of loadImg hit on later binds.
     */
    private void loadBase4(final String imgKey, final ImageView imageView){
        new Thread(new Runnable() {
            @Override
            public void run() {
                String base64Path = imgThumbBase64BasePath + imgKey + ".BASE64";
                String imgPath = imgThumbBasePath + imgKey + ".WEBP";
                if(FileUtils.isFileExist(base64Path)){
                    StringBuilder stringBuilder = FileUtils.readFile(base64Path, "UTF-8");
                    String base64Str = stringBuilder.toString();
                    if(!TextUtils.isEmpty(base64Str)){
                        // Only the text after the first semicolon is image data; for "head;data"
                        // the payload is "data", and text with no semicolon is ignored.
                        int i = base64Str.indexOf(";");
                        if(i > -1){
                            base64Str = base64Str.substring(i + 1);
                            base64Str = base64Str.replace("@", "C").replace("&", "X");
                            if(!TextUtils.isEmpty(base64Str)){
                                // Base64.DEFAULT decoding rejects characters outside the Base64
                                // alphabet, so the '@' and '&' substitutions above must run first.
                                byte[] b = Base64.decode(base64Str, Base64.DEFAULT);
                                try {
                                    File file = new File(imgPath);
                                    FileOutputStream out = new  FileOutputStream(file);
                                    out.write(b);
                                    out.close();
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The row may have been recycled for another note
                                            // while this thread worked; the tag check drops the
                                            // result unless the view still expects this key.
                                            if (!imgKey.equals(imageView.getTag(R.id.ivPic))) {
                                                return;
                                            }
                                            loadGlide(imgKey, imageView);
                                        }
                                    });

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
            }
        }).start();
    }
    /**
     * Loads the cached WEBP file with rounded corners; the default picture serves as both
     * placeholder and error image.
     */
    private void loadGlide(String imgKey, ImageView imageView){
        String imgPath = imgThumbBasePath + imgKey + ".WEBP";
        RoundedCorners roundedCorners = new RoundedCorners(dp2);
        RequestOptions options = new RequestOptions();
        options = RequestOptions.bitmapTransform(roundedCorners)
                .error(R.mipmap.defalut_note_bg)
                .placeholder(R.mipmap.defalut_note_bg);
        Glide.with(context).load(imgPath).apply(options).into(imageView);
    }
    @Override
    public int getItemCount() {
        // One extra row for the footer, so an empty list still shows one item.
        return listNoteMsgs.size() + 1;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.llNoteMsg) {
            if (null == onItemClickListener) {
                return;
            }
            // The tag was set to the adapter position in onBindViewHolder.
            int position = (Integer) view.getTag();
            onItemClickListener.OnItemClick(view, position);
        }
    }

    @Override
    public boolean onLongClick(View view) {
        if (null == onItemClickListener) return true;
        if (view.getId() == R.id.llNoteMsg) {
            int position = (Integer) view.getTag();
            onItemClickListener.OnItemLongClick(view, position);
        }
        return true;
    }

    /**
     * One holder class serves both row kinds; only the views of its own kind are looked up, so the
     * others stay null.
     */
    public class NoteViewholder extends RecyclerView.ViewHolder {

        private View itemView;
        private LinearLayout llNoteMsg;
        private TextView tvNoteMsg;
        private TextView tvMsgTime;
        private TextView tvMsgType;
        private TextView tvMsgRead;
        private ImageView ivPic;
        /**
         * footer
         */
        private RelativeLayout rlFooter;
        private TextView tvLoading;
        private ProgressBar pbLoading;

        public NoteViewholder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            // Reads the view type stored in onCreateViewHolder.
            int tag = (Integer) this.itemView.getTag();

            if (tag == FOOTER) {
                rlFooter = (RelativeLayout) this.itemView.findViewById(R.id.rlFooter);
                pbLoading = (ProgressBar) this.itemView.findViewById(R.id.pbLoading);
                tvLoading = (TextView) this.itemView.findViewById(R.id.tvLoading);
            } else {
                llNoteMsg = (LinearLayout) this.itemView.findViewById(R.id.llNoteMsg);
                tvNoteMsg = (TextView) this.itemView.findViewById(R.id.tvNoteMsg);
                tvMsgTime = (TextView) this.itemView.findViewById(R.id.tvMsgTime);
                tvMsgType = (TextView) this.itemView.findViewById(R.id.tvMsgType);
                tvMsgRead = (TextView) this.itemView.findViewById(R.id.tvMsgRead);
                ivPic = (ImageView) this.itemView.findViewById(R.id.ivPic);
            }
        }
    }
}
