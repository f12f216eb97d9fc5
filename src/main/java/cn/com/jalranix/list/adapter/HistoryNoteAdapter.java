/*
 * Shows a list of history notes in a RecyclerView, with one extra footer row after the last note.
 * getItemCount reports the note count plus one, and getItemViewType marks that last slot as
 * FOOTER. onCreateViewHolder inflates the matching layout and tags the view with its type, so the
 * holder knows which widgets to look up. onBindViewHolder then fills either the footer's loading
 * state, from the flag set by setLoading, or a note's title and time. Taps on a note row go
 * through onClick to the supplied listener along with the row's position.
 */
package cn.com.jalranix.list.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.com.jalranix.lib.bean.HistoryNoteBean;
import cn.com.jalranix.lib.listener.OnRecyclerViewItemClickListener;
import cn.com.jalranix.lib.utils.DisplayUtils;
import cn.com.jalranix.lib.utils.TimeUtils;
import cn.com.jalranix.list.R;

import java.util.List;

public class HistoryNoteAdapter extends RecyclerView.Adapter<HistoryNoteAdapter.DocViewholder> implements View.OnClickListener, View.OnLongClickListener{

    /**
     * View-type codes; FOOTER is also stored as the view's tag and compared again in the holder
     * constructor.
     */
    private static final int FOOTER=2;
    private static final int NONE=0;

    private OnRecyclerViewItemClickListener onItemClickListener=null;

    private List<HistoryNoteBean> listNotes;
    private Context context;
    /**
     * Read only when the footer is bound: true shows the progress bar, false shows the text
     * instead.
     */
    private Boolean loading=true;

    //设置适配器，activity实例化后并传参这里
    public HistoryNoteAdapter(Context context, List<HistoryNoteBean> listNotes,
                              OnRecyclerViewItemClickListener onItemClickListener){
        this.listNotes=listNotes;
        this.context=context;
        this.onItemClickListener=onItemClickListener;
    }

    /**
     * Only changes the flag; nothing is redrawn until the caller refreshes the footer row.
     */
    public void setLoading(Boolean loading){
        this.loading=loading;
    }

    @Override
    public int getItemViewType(int position) {
        // The last position is always the footer; with an empty list, position 0 is the footer.
        if (position==getItemCount()-1){
            return FOOTER;
        }
        return NONE;
    }

    //创建viewHolder的载体
    @Override
    public DocViewholder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view=null;
        if (viewType==FOOTER){
            view= LayoutInflater.from(parent.getContext()).inflate(R.layout.list_footer, parent, false);
        }else {
            view= LayoutInflater.from(parent.getContext()).inflate(R.layout.history_note_item, parent, false);
        }
        // The holder constructor receives only the view, so this tag is how it tells a footer
        // layout from a note layout.
        view.setTag(viewType);
        return new DocViewholder(view) ;
    }

    //给创建的viewHolder绑定布局和数据
    @Override
    public void onBindViewHolder(DocViewholder viewholder, int position) {
        // Index listNotes.size() is the footer slot, matching getItemViewType.
        if (position==listNotes.size()){
            viewholder.rlFooter.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,(int) DisplayUtils.dp2px(context,50));
            viewholder.rlFooter.setLayoutParams(params);
            // With five or fewer notes the footer stays invisible but still takes 20dp as spacing,
            // and the loading state is left alone; with 3 notes, for example, the end of the list
            // is a blank 20dp strip.
            if (listNotes.size()<=5){
                viewholder.rlFooter.setVisibility(View.INVISIBLE);//设置invisible，会被占位
                RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,(int) DisplayUtils.dp2px(context,20));
                viewholder.rlFooter.setLayoutParams(params1);
                return;
            }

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

        // Any exception while reading the bean or formatting its time is swallowed. The title is
        // set only when it is non-empty.
        try {
            HistoryNoteBean bean=listNotes.get(position);
            if (bean!=null){
                if (!TextUtils.isEmpty(bean.getTitle())){
                    viewholder.tvNoteTitle.setText(bean.getTitle());
                }
                viewholder.tvNoteTime.setText(TimeUtils.timeToData(bean.getTimeStamp()));
            }
        }catch (Exception e){}
        // Stores the bind-time position, which onClick casts back to Integer and hands to the
        // listener.
        viewholder.llNoteItem.setTag(position);
        viewholder.llNoteItem.setOnClickListener(this);//绑定点击事件
    }

    //设置集合大小
    @Override
    public int getItemCount() {
        // The +1 is the footer slot, so an empty list still reports one item.
        return listNotes.size()+1;
    }

    @Override
    public void onClick(View view) {
        if (view.getId()==R.id.llNoteItem){
            if (this.onItemClickListener == null) {
                return;
            }
            // The tag was set in onBindViewHolder; only the note row's click is forwarded.
            this.onItemClickListener.OnItemClick(view,(Integer) view.getTag());
        }
    }

    @Override
    public boolean onLongClick(View view) {
        if (this.onItemClickListener == null) {
            // Always consumes the long press, even when there is no listener.
            return true;
        }
        if (view.getId()==R.id.llNoteItem){
            this.onItemClickListener.OnItemLongClick(view,(Integer) view.getTag());
        }
        return true;
    }

    //创建viewHolder类
    public class DocViewholder extends RecyclerView.ViewHolder{

        private View itemView;
        private RelativeLayout rlFooter;
        private ProgressBar pbLoading;
        private TextView tvLoading;

        private LinearLayout llNoteItem;
        private TextView tvNoteTitle;
        private TextView tvNoteTime;

        public DocViewholder(View itemView) {
            super(itemView);
            this.itemView=itemView;
            //绑定控件
            if ((Integer)itemView.getTag()==FOOTER){
                rlFooter=(RelativeLayout) itemView.findViewById(R.id.rlFooter);
                pbLoading=(ProgressBar) itemView.findViewById(R.id.pbLoading);
                tvLoading=(TextView) itemView.findViewById(R.id.tvLoading);
            }else {
                llNoteItem=(LinearLayout) itemView.findViewById(R.id.llNoteItem);
                tvNoteTitle=(TextView) itemView.findViewById(R.id.tvNoteTitle);
                tvNoteTime=(TextView) itemView.findViewById(R.id.tvNoteTime);
            }
        }
    }
}
