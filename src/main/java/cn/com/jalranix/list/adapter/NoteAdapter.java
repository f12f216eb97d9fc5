/*
 * Shows notes as cards with optional cover images, plus one footer row, in a RecyclerView. As in
 * the history list, the last position is the footer, and the view tag tells the holder which
 * widgets to find. onBindViewHolder sizes each cover from a width,height pair kept on the bean or
 * in the HandleUtils map. loadImg then fetches the image with Glide and writes its real size back
 * into both, so later binds can size the slot before the image arrives. Taps carry the note key as
 * their tag, and getNotePosition maps that key back to a list index for the listeners.
 */
package cn.com.jalranix.list.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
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
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import cn.com.jalranix.lib.bean.NoteBean;
import cn.com.jalranix.lib.listener.OnRecyclerViewItemClickListener;
import cn.com.jalranix.lib.utils.DisplayUtils;
import cn.com.jalranix.list.R;
import cn.com.jalranix.list.gilde.TopRoundedCorners;
import cn.com.jalranix.list.listener.OnRecyclerViewMoreClickListener;
import cn.com.jalranix.list.utils.HandleUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.lxj.xpopup.util.XPopupUtils;

import java.util.List;
import java.util.Map;

public class NoteAdapter extends RecyclerView.Adapter<NoteAdapter.NoteViewholder> implements View.OnClickListener, View.OnLongClickListener{

    private static final int FOOTER=2;
    private static final int NONE=0;

    private OnRecyclerViewItemClickListener onItemClickListener;
    private OnRecyclerViewMoreClickListener onMoreClickListener;

    private List<NoteBean> listNotes;
    private Context context;
    private Boolean loading=true;
    /**
     * Chooses the time shown on each card: true shows the update time, false shows the creation
     * time.
     */
    private Boolean isUp=true;
    /**
     * Maps an image URL to a "width,height" string; fetched lazily from HandleUtils on the first
     * note bind.
     */
    private Map<String, String> imgWhs;
    private Drawable icon;//未同步图标
    /**
     * Column width in pixels: half of what is left after 44dp is taken from the app width. For
     * example, 1080px wide at 3x density gives (1080-132)/2 = 474.
     */
    private int dpw;//图片显示宽度（封面图片宽高屏幕一半）
    /**
     * Base unit for the margins below, e.g. about 12px at 3x density.
     */
    private int dp4;//4dp

    //设置适配器，activity实例化后并传参这里
    public NoteAdapter(Context context, List<NoteBean> listNotes,
                       OnRecyclerViewItemClickListener onItemClickListener,
                       OnRecyclerViewMoreClickListener onMoreClickListener){
        this.listNotes=listNotes;
        this.context=context;
        this.onItemClickListener=onItemClickListener;
        this.onMoreClickListener=onMoreClickListener;

        this.icon= ContextCompat.getDrawable(context, R.mipmap.icon_no_sync);
        //计算图片显示宽度
        this.dpw=(XPopupUtils.getAppWidth(context) - XPopupUtils.dp2px(context,44))/2;
        this.dp4=XPopupUtils.dp2px(context,4);
    }

    /**
     * Only stores the flags; the caller must refresh the rows for the change to show.
     */
    public void setLoading(Boolean loading,Boolean isUp){
        this.loading=loading;
        this.isUp=isUp;
    }

    public Boolean getLoading(){
        return loading;
    }

    @Override
    public int getItemViewType(int position) {
        if (position==getItemCount()-1){
            return FOOTER;
        }
        return NONE;
    }

    //创建viewHolder的载体
    @Override
    public NoteViewholder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view=null;
        if (viewType==FOOTER){
            view= LayoutInflater.from(parent.getContext()).inflate(R.layout.list_footer, parent, false);
        }else {
            view= LayoutInflater.from(parent.getContext()).inflate(R.layout.note_item, parent, false);
        }
        view.setTag(viewType);
        return new NoteViewholder(view) ;
    }

    //给创建的viewHolder绑定布局和数据
    @Override
    public void onBindViewHolder(NoteViewholder viewholder, int position) {
        if (position==listNotes.size()){
            viewholder.rlFooter.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,(int)DisplayUtils.dp2px(context,50));
            // With ten or fewer notes the footer stays invisible as a 20dp spacer, and the loading
            // state and margin are skipped.
            if (listNotes.size()<=10){
                viewholder.rlFooter.setVisibility(View.INVISIBLE);//设置invisible，会被占位
                RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,(int)DisplayUtils.dp2px(context,20));
                viewholder.rlFooter.setLayoutParams(params1);
                return;
            }

            // Adds a bottom margin of 1.5 units, about 6dp; applied only when there are more than
            // ten notes.
            params.setMargins(0,0,0,dp4*3/2);
            viewholder.rlFooter.setLayoutParams(params);

            //加载中状态
            if (!loading){
                viewholder.tvLoading.setVisibility(View.VISIBLE);
                viewholder.pbLoading.setVisibility(View.GONE);
            }else {
                viewholder.tvLoading.setVisibility(View.GONE);
                viewholder.pbLoading.setVisibility(View.VISIBLE);
            }
            return;
        }

        if (imgWhs==null){
            imgWhs= HandleUtils.getImgWhs();
        }

        NoteBean bean=listNotes.get(position);
        // Default cover slot is dpw wide and 61/80 of that high, e.g. 474 wide gives 361 high.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dpw,dpw*61/80);
        //封面显示
        if (bean != null) {
            // If the bean has no stored width but the map knows this URL, the cached "w,h" pair is
            // parsed into the bean before sizing.
            if (bean.getPw() <= 0 && !TextUtils.isEmpty(bean.getImgUrl()) && imgWhs.containsKey(bean.getImgUrl())){
                String whText=imgWhs.get(bean.getImgUrl());
                if (!TextUtils.isEmpty(whText)){
                    String[] ws=whText.split(",");
                    if (ws!=null && ws.length==2){
                        int pw=Integer.valueOf(ws[0]);
                        int ph=Integer.valueOf(ws[1]);
                        bean.setPw(pw);
                        bean.setPh(ph);
                    }
                }
            }

            // Scales the image height to the column width, but only uses it when it is shorter
            // than the default. So a 1000x500 image at dpw 474 gets a 237px slot, while a
            // 1000x2000 image stays at 361.
            if (bean.getPw()>0 && bean.getPh()>0){
                int ph=dpw*bean.getPh()/bean.getPw();
                if (ph<dpw*61/80){
                    params = new LinearLayout.LayoutParams(dpw,ph);
                }
            }
        }

        LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        // Title margins are roughly 9dp on the sides, 10dp above and 6dp below, all derived from
        // dp4.
        params1.setMargins(dp4*9/4,dp4*5/2,dp4*9/4,dp4*3/2);
        viewholder.llNoteCover.setLayoutParams(params);
        viewholder.ivNoteCover.setLayoutParams(params);
        viewholder.tvNoteTitle.setLayoutParams(params1);

        // The cover is hidden first because holders are reused; it is shown again only for notes
        // that have an image URL.
        viewholder.llNoteCover.setVisibility(View.GONE);//初始化
        if (bean!=null){
            if (!TextUtils.isEmpty(bean.getImgUrl())){
                viewholder.llNoteCover.setVisibility(View.VISIBLE);
                loadImg(bean,viewholder.ivNoteCover,viewholder.llNoteCover,position);
            }else {
                // With no cover, the title gets a larger top margin of about 14dp.
                params1.setMargins(dp4*9/4,dp4*14/4,dp4*9/4,dp4*3/2);
                viewholder.tvNoteTitle.setLayoutParams(params1);
            }

            if (!TextUtils.isEmpty(bean.getTitle())){
                viewholder.tvNoteTitle.setText(bean.getTitle());
            }else {
                viewholder.tvNoteTitle.setText("");
            }
            if (!TextUtils.isEmpty(bean.getDescription())){
                viewholder.tvNoteDesc.setText(bean.getDescription());
            }else {
                viewholder.tvNoteDesc.setText("");
            }
            if (isUp && !TextUtils.isEmpty(bean.getUpdateTime())){
                // Times longer than 16 characters are cut to their first 16.
                viewholder.tvNoteTime.setText(bean.getUpdateTime().length() > 16 ? bean.getUpdateTime().substring(0, 16) : bean.getUpdateTime());
            }//更新时间
            if (!isUp&& !TextUtils.isEmpty(bean.getCreateTime())){
                viewholder.tvNoteTime.setText(bean.getCreateTime().length() > 16 ? bean.getCreateTime().substring(0, 16) : bean.getCreateTime());
            }//创建时间

            // Clears any icon left from a reused holder. The unsynced icon appears only when
            // getSync is explicitly false; a null value shows no icon.
            viewholder.tvNoteTitle.setCompoundDrawablesWithIntrinsicBounds(null,null,null,null);
            if (bean.getSync()!=null && !bean.getSync()){
                viewholder.tvNoteTitle.setCompoundDrawablesWithIntrinsicBounds(null,null,icon,null);
            }//标记未同步

            // The note key is stored rather than the position, so a click is resolved against the
            // list's current contents.
            viewholder.llNoteItem.setTag(bean.getNkey());
            viewholder.ivMore.setTag(bean.getNkey());
            viewholder.llMore.setTag(bean.getNkey());

            viewholder.llNoteItem.setOnClickListener(this);
            viewholder.ivMore.setOnClickListener(this);
            viewholder.llMore.setOnClickListener(this);
        }
    }

    //异步加载图片
    private void loadImg(NoteBean noteBean, ImageView iv,LinearLayout ll,int pos) {
        if (noteBean == null || TextUtils.isEmpty(noteBean.getImgUrl()) || iv == null) {
            return;
        }

        TopRoundedCorners corners=new TopRoundedCorners(dp4);//等同4dp
        RequestOptions options = new RequestOptions();
        // Rounds the top corners by dp4, skips the memory cache, keeps the source data on disk,
        // and uses the default note image as both placeholder and error image.
        options = RequestOptions.bitmapTransform(corners).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.DATA).error(R.mipmap.defalut_note_bg).placeholder(R.mipmap.defalut_note_bg);

        Glide.with(context).load(noteBean.getImgUrl()).apply(options).listener(new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(GlideException e, Object o, Target<Drawable> target,boolean z) {
                // Returning false lets Glide go on to show the error image.
                return false;
            }
            @Override
            public boolean onResourceReady(Drawable drawable, Object o, Target<Drawable> target, DataSource dataSource, boolean z) {
                if (drawable!=null){
                    // Height is scaled to the column width. The container is resized only when
                    // that height is under the 61/80 cap, but the image view always gets the
                    // scaled size.
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dpw, dpw*drawable.getIntrinsicHeight()/ drawable.getIntrinsicWidth());
                    if (dpw*61/80 > dpw*drawable.getIntrinsicHeight()/ drawable.getIntrinsicWidth()){
                        ll.setLayoutParams(params);
                        // Requests a rebind only when the bean had no stored size and the list
                        // holds exactly one note.
                        if (noteBean.getPh()==0 && noteBean.getPw()==0 && listNotes.size()==1) {
                            //刷新数据
                            notifyItemChanged(pos);
                        }
                    }

                    // Records the real size in the shared map and on the bean; zero or negative
                    // dimensions are stored on the bean as 1, so later binds see them as known.
                    HandleUtils.addImgWh(noteBean.getImgUrl(),drawable.getIntrinsicWidth() + "," + drawable.getIntrinsicHeight());
                    noteBean.setPw(drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : 1);
                    noteBean.setPh(drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : 1);

                    iv.setLayoutParams(params);
                }
                // Returning false lets Glide set the drawable on the image view itself.
                return false;
            }
        }).into(iv);
    }

    //设置集合大小
    @Override
    public int getItemCount() {
        // The +1 is the footer slot.
        return listNotes.size()+1;
    }

    //瀑布流item跨行
    @Override
    public void onViewAttachedToWindow(NoteViewholder viewholder) {
        super.onViewAttachedToWindow(viewholder);
        int position = viewholder.getLayoutPosition();
        // When the layout manager is a staggered grid, the footer is made full-span so it
        // stretches across all columns instead of filling one.
        if (position==listNotes.size()){
            ViewGroup.LayoutParams layoutParams = viewholder.itemView.getLayoutParams();
            if (layoutParams != null && layoutParams instanceof StaggeredGridLayoutManager.LayoutParams) {
                ((StaggeredGridLayoutManager.LayoutParams) layoutParams).setFullSpan(true);
            }
        }
    }


    //点击事件
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.llNoteItem) {
            if (this.onItemClickListener == null||view.getTag()==null) {
                return;
            }
            // getNotePosition returns -1 when the key is no longer in the list, and that value is
            // passed on unchanged.
            this.onItemClickListener.OnItemClick(view, getNotePosition(view.getTag().toString()));
        }else if (view.getId()==R.id.ivMore || view.getId() == R.id.llMore){
            if (this.onMoreClickListener == null||view.getTag()==null) {
                return;
            }
            this.onMoreClickListener.OnItemMoreClick(view, getNotePosition(view.getTag().toString()));
        }
    }

    //获取pos
    private int getNotePosition(String nkey){
        // Returns -1 for an empty list or an empty key; otherwise it returns the index of the
        // first note whose key matches.
        if (listNotes == null||listNotes.size() == 0||TextUtils.isEmpty(nkey)) {
            return -1;
        }

        int size=listNotes.size();
        for (int i = 0; i < size; i++) {
            if (listNotes.get(i).getNkey().equals(nkey)){
                return i;
            }
        }
        return -1;
    }

    //长按
    @Override
    public boolean onLongClick(View view) {
        // Consumes the long press without any other action.
        return true;
    }

    //创建viewHolder类,用于缓存控件
    public class NoteViewholder extends RecyclerView.ViewHolder{

        private View itemView;

        private RelativeLayout rlFooter;
        private ProgressBar pbLoading;
        private TextView tvLoading;

        private LinearLayout llNoteItem;
        private LinearLayout llNoteCover;
        private ImageView ivNoteCover;
        private TextView tvNoteTitle;
        private TextView tvNoteDesc;
        private TextView tvNoteTime;

        private LinearLayout llMore;
        private ImageView ivMore;

        public NoteViewholder(View itemView) {
            super(itemView);
            this.itemView=itemView;
            //绑定控件
            if ((Integer)itemView.getTag()==FOOTER){
                rlFooter=(RelativeLayout) itemView.findViewById(R.id.rlFooter);
                pbLoading=(ProgressBar) itemView.findViewById(R.id.pbLoading);
                tvLoading=(TextView) itemView.findViewById(R.id.tvLoading);
            }else {
                llNoteItem=(LinearLayout) itemView.findViewById(R.id.llNoteItem);
                llNoteCover=(LinearLayout) itemView.findViewById(R.id.llNoteCover);
                ivNoteCover=(ImageView) itemView.findViewById(R.id.ivNoteCover);
                tvNoteTitle=(TextView) itemView.findViewById(R.id.tvNoteTitle);
                tvNoteDesc=(TextView) itemView.findViewById(R.id.tvNoteDesc);
                tvNoteTime=(TextView) itemView.findViewById(R.id.tvNoteTime);

                llMore=(LinearLayout) itemView.findViewById(R.id.llMore);
                ivMore=(ImageView) itemView.findViewById(R.id.ivMore);
            }
        }
    }
}
