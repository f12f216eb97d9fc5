package cn.com.jalranix.list.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.com.jalranix.lib.listener.OnRecyclerViewItemClickListener;
import cn.com.jalranix.lib.utils.TimeUtils;
import cn.com.jalranix.list.R;
import cn.com.jalranix.list.dao.TodoDocs;

import java.util.List;

public class TodoDocsAdapter extends RecyclerView.Adapter<TodoDocsAdapter.DocViewholder> implements View.OnClickListener, View.OnLongClickListener{

    private Context context;
    /**
     * 文档列表
     */
    private List<TodoDocs> listDocs;
    /**
     * 公共点击监听
     */
    private OnRecyclerViewItemClickListener onItemClickListener = null;

    /**
     * The list is kept by reference, so the caller's changes to it show once the adapter is
     * notified.
     */
    public TodoDocsAdapter(Context context, List<TodoDocs> listDocs,
                           OnRecyclerViewItemClickListener onItemClickListener) {
        this.listDocs = listDocs;
        this.context = context;
        this.onItemClickListener = onItemClickListener;
    }


    @Override
    public DocViewholder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.todo_docs_item, parent,
                            false);

        itemView.setTag(viewType);
        DocViewholder myHolder = new DocViewholder(itemView);
        return myHolder;
    }

    // 数据处理
    @Override
    public void onBindViewHolder(final DocViewholder holder, int position) {
        TodoDocs todoDocs  = listDocs.get(position);
        if(null != todoDocs) {
            if(!TextUtils.isEmpty(todoDocs.getTitle())){
                holder.tvDocName.setText(todoDocs.getTitle());
            }
            // Only the exact value "pdf" gets the PDF icon; any other non-empty type gets the Word
            // icon, and an empty type leaves the icon as it was on a recycled row.
            if (!TextUtils.isEmpty(todoDocs.getContentType())) {
                if (todoDocs.getContentType().equals("pdf")) {
                    holder.ivIconDocs.setImageResource(R.mipmap.icon_export_pdf);
                } else {
                    holder.ivIconDocs.setImageResource(R.mipmap.icon_export_word);
                }
            }
            // Any failure while formatting the time is ignored, and the previous text stays.
            try {
                holder.tvDocTime.setText(TimeUtils.timeToData(todoDocs.getUpdateTime()));
            }catch (Exception e){

            }
        }

        // The divider is hidden under the last row only; with 5 documents, position 4 has no line.
        if(position == listDocs.size() - 1){
            holder.viewLine.setVisibility(View.GONE);
        } else {
            holder.viewLine.setVisibility(View.VISIBLE);
        }
        holder.rlDocs.setTag(position);
        holder.rlDocs.setOnClickListener(this);
    }

    @Override
    public int getItemCount() {
        // Unlike NoteMsgAdapter there is no footer, so the count equals the list size.
        return listDocs.size();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.rlDocs) {
            if (null == onItemClickListener) {
                return;
            }
            // The position comes from the tag set in onBindViewHolder.
            int position = (Integer) view.getTag();
            onItemClickListener.OnItemClick(view, position);
        }
    }

    @Override
    public boolean onLongClick(View view) {
        if (null == onItemClickListener) return true;
        if (view.getId() == R.id.rlDocs) {
            int position = (Integer) view.getTag();
            onItemClickListener.OnItemLongClick(view, position);
        }
        return true;
    }


    /**
     * Looks up all row views once, when the holder is created, so binding only sets their
     * contents.
     */
    public class DocViewholder extends RecyclerView.ViewHolder {
        private View itemView;
        private RelativeLayout rlDocs;
        private View viewLine;
        private ImageView ivIconDocs;
        private TextView tvDocName;
        private TextView tvDocTime;


        public DocViewholder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            viewLine = this.itemView.findViewById(R.id.viewLine);
            rlDocs =  this.itemView.findViewById(R.id.rlDocs);
            ivIconDocs = this.itemView.findViewById(R.id.ivIconDocs);
            tvDocName = this.itemView.findViewById(R.id.tvDocName);
            tvDocTime = this.itemView.findViewById(R.id.tvDocTime);
        }
    }
}
