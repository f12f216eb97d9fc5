/*
 * Shows the server-side notification messages for one cloud note as a paged list with
 * pull-to-refresh, and marks them read one at a time or all at once. Network results arrive in
 * onSuccess and are wrapped in a Message for the handler, which appends pages, updates read flags
 * and toggles the empty view. Paging state is start (the offset of the next page), num (the page
 * size) and loading. The loading flag blocks another page request until the previous result or
 * failure has been processed.
 */
package cn.com.jalranix.list.activity;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.com.jalranix.lib.bean.NoteMsgBean;
import cn.com.jalranix.lib.bean.NoteMsgListsBean;
import cn.com.jalranix.lib.bean.NoteMsgReadBean;
import cn.com.jalranix.lib.listener.OnLoadMoreListener;
import cn.com.jalranix.lib.listener.OnRecyclerViewItemClickListener;
import cn.com.jalranix.lib.utils.ToastUtils;
import cn.com.jalranix.list.R;
import cn.com.jalranix.list.adapter.NoteMsgAdapter;
import cn.com.jalranix.list.dao.DaoManager;
import cn.com.jalranix.list.dao.TodoNote;
import cn.com.jalranix.list.view.EmptyView;
import cn.com.jalranix.list.view.NoteMsgView;

import com.lxj.xpopup.XPopup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import retrofit2.Response;

public class NoteMsgListsActivity extends BaseHeaderActivity implements SwipeRefreshLayout.OnRefreshListener, OnRecyclerViewItemClickListener {

    /**
     * Passed with list requests so onFailure can tell a failed page load from a failed read
     * request.
     */
    private static final String MSGLISTS = "MSGLISTS";

    /**
     * These codes are the handler's message types; MSG_READ is also used as the dialog type of the
     * mark-all-read confirmation.
     */
    private static final int MSG_LISTS = 20001;
    private static final int MSG_LOADING = 20002;
    private static final int MSG_READ = 20003;

    private SwipeRefreshLayout swipeRefresh; //下拉
    private RecyclerView recyclerMsgs; //通知列表
    private EmptyView emptyView; //空提示
    private NoteMsgView noteMsgView; //通知信息提醒
    private NoteMsgAdapter noteMsgAdapter;

    private List<NoteMsgBean> listNoteMsgs;
    private TodoNote todoNote;

    private Long noteId;
    private NoteMsgListsBean noteMsgListsBean; //列表数据
    private NoteMsgReadBean noteMsgReadBean; //阅读信息数据

    private Message msg;
    private int start = 0;
    private int num = 30;
    /**
     * Set just before a page request is sent and cleared only through a MSG_LOADING message.
     */
    private Boolean loading = false;

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler(Looper.myLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                case MSG_LISTS:
                    // A start of 0 means a fresh load. The list is cleared before the state code
                    // is checked, so a refresh whose reply has a non-zero state code leaves the
                    // list empty.
                    if(start == 0) {
                        if(listNoteMsgs.size() > 0) {
                            recyclerMsgs.scrollToPosition(0);
                        }
                        listNoteMsgs.clear();
                    }
                    noteMsgListsBean = (NoteMsgListsBean) msg.obj;
                    if(noteMsgListsBean != null && noteMsgListsBean.getStateCode() == 0) {
                        if(noteMsgListsBean.getData() != null && noteMsgAdapter != null) {
                            listNoteMsgs.addAll(noteMsgListsBean.getData());
                            // Further pages are requested only while a full page comes back. For
                            // example, 30 of 30 items keeps loading enabled, while 12 items turns
                            // it off.
                            noteMsgAdapter.setLoading(noteMsgListsBean.getData().size() >= num);
                            if(start > 0) {
                                // For a later page, the notified range begins at the old offset
                                // and covers the new items plus one more position. For example,
                                // start 30 with 12 new items notifies positions 30 to 42.
                                noteMsgAdapter.notifyItemRangeChanged(start, noteMsgListsBean.getData().size() + 1);
                            }else {
                                noteMsgAdapter.notifyDataSetChanged();
                            }
                            // Advances the offset by the number of items that actually arrived.
                            // For example, pages of 30 and then 12 items give start 42.
                            start = start + noteMsgListsBean.getData().size();
                        }
                    }
                    swipeRefresh.setRefreshing(false);
                    if(listNoteMsgs.size() == 0) {
                        emptyView.setVisibility(View.VISIBLE);
                    }else {
                        emptyView.setVisibility(View.GONE);
                    }
                    // Clears the loading flag 100 ms after the list update, which allows the
                    // scroll listener to request the next page again.
                    sendEmptyMessageDelayed(MSG_LOADING, 100);
                    break;
                case MSG_LOADING:
                    loading = false;
                    break;
                case MSG_READ:
                    noteMsgReadBean = (NoteMsgReadBean) msg.obj;
                    if(noteMsgReadBean != null && noteMsgReadBean.getStateCode() == 0) {
                        if(noteMsgReadBean.getData() != null) {
                            // A reply of type "all" marks every loaded item read locally; any
                            // other type identifies a single message by its id.
                            if(noteMsgReadBean.getData().getType().equals("all")) { //全部已读
                                int size = listNoteMsgs.size();
                                for (int index = 0; index < size; index++) {
                                   listNoteMsgs.get(index).setIsRead(1);
                                }
                                noteMsgAdapter.notifyDataSetChanged();
                            }else { //单条
                                if(noteMsgReadBean.getData().getId() > 0) {
                                    // getMsgIndex returns -1 when the id is not in the loaded
                                    // list, and then nothing is changed.
                                    int index = getMsgIndex(noteMsgReadBean.getData().getId());
                                    if(index >= 0) {
                                        listNoteMsgs.get(index).setIsRead(1);
                                        noteMsgAdapter.notifyItemChanged(index);
                                    }
                                }
                            }
                        }
                    }
                    break;
            }
        }
    };

    @Override
    public void setContentView() {
        setContentView(R.layout.activity_note_msg_lists);
    }

    @Override
    public void initViews() {
        initHeader();
        swipeRefresh = (SwipeRefreshLayout)findViewById(R.id.swipeRefresh);
        recyclerMsgs = (RecyclerView)findViewById(R.id.recyclerMsgs);
        emptyView = (EmptyView)findViewById(R.id.emptyView);
        noteMsgView = new NoteMsgView(this);
    }

    @Override
    public void initDatas() {
        noteId = getIntent().getLongExtra("noteId", 0);
        setAppTitle(getString(R.string.msg));
        setAppRight("全读");
        emptyView.setVisibility(View.GONE);
        emptyView.setEmptyTxt(getString(R.string.msg_empty));
    }

    @Override
    public void setDatas() {
        // The spinner is placed from offset 0 to 130 as the user pulls down.
        swipeRefresh.setProgressViewOffset(false, 0, 130);
        swipeRefresh.setColorSchemeResources(R.color.themeDarkYellow, R.color.themeDarkYellow);
        linearLayoutManager = new LinearLayoutManager(this);
        recyclerMsgs.setLayoutManager(linearLayoutManager);
        listNoteMsgs = new ArrayList<>();
        // The note must exist locally because its key is handed to the adapter. With noteId 0 or
        // no local note, the empty view shows and no request is sent.
        todoNote = DaoManager.getInstance(this).findCloudTodoNote(noteId);
        if(noteId != 0 && todoNote != null) {
            noteMsgAdapter = new NoteMsgAdapter(this, listNoteMsgs, todoNote.getKey(), this);
            recyclerMsgs.setAdapter(noteMsgAdapter);
            getNoteMsgLists(2);
        }else {
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sends the current start and num, so callers set start first: 0 for a refresh, or the running
     * offset for the next page. The MSGLISTS tag comes back to onFailure.
     */
    private void getNoteMsgLists(int flag) {
        params = new HashMap<>();
        params.put("start", "" + start);
        params.put("num", "" + num);
        params.put("id", "" + noteId);
        sendParams(apiAskService.getNoteMsgLists(params), flag, MSGLISTS);
    }

    @Override
    public void setListener() {
        swipeRefresh.setOnRefreshListener(this);
        recyclerMsgs.addOnScrollListener(new OnLoadMoreListener() {
            @Override
            protected void onLoading(int countItem, int lastItem) {
                if(!loading && noteMsgAdapter.getLoading()) {
                    // loading is set before the request so that repeated scroll callbacks cannot
                    // send a second request with the same start.
                    loading = true; //开始加载数据，等待，防止多次加载，start值改变
                    getNoteMsgLists(0);
                }
            }
        });
    }

    @Override
    public void onSuccess(Response response, int flag, Object object) {
        super.onSuccess(response, flag, object);
        // A null body is handled as a failure so that a list request still releases the loading
        // flag.
        if(response.body() != null) {
            msg = new Message();
            // A body of any other type leaves what at 0, which matches no case in the handler and
            // is ignored.
            if(response.body() instanceof NoteMsgListsBean) {
                msg.what = MSG_LISTS;
            }else if(response.body() instanceof NoteMsgReadBean) {
                msg.what = MSG_READ;
            }
            msg.obj = response.body();
            handler.sendMessage(msg);
        }else {
            onFailure(null, flag, object);
        }
    }

    @Override
    public void onFailure(Throwable throwable, int flag, Object object) {
        super.onFailure(throwable, flag, object);
        try {
            // Only list requests carry the MSGLISTS tag; loading is released after 250 ms so that
            // scrolling can retry the page.
            if(object != null && object.toString().equals(MSGLISTS)) {
                handler.sendEmptyMessageDelayed(MSG_LOADING, 250);
            }
        }catch (Exception e) {}
    }

    @Override
    public void Refresh() {
        getNoteMsgLists(2);
    }

    @Override
    public void onRefresh() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // start is reset inside the delayed task so the handler sees 0 and replaces the
                // whole list when the reply arrives.
                start = 0;
                getNoteMsgLists(0);
            }
        }, 500);
    }

    @Override
    public void OnItemClick(View view, int position) {
        if(position >= 0 && position < listNoteMsgs.size()) {
            noteMsgView.setMsgBean(listNoteMsgs.get(position));
            // The dialog can only be closed from inside itself. The item is marked read locally
            // only after the server reply arrives through MSG_READ.
            new XPopup.Builder(this)
                    .dismissOnBackPressed(false) //是否按返回键
                    .dismissOnTouchOutside(false) //是否点击边缘
                    .asCustom(noteMsgView).show();
            readMsg(listNoteMsgs.get(position).getId(), "single", 0);
        }
    }

    private void readMsg(Long id, String readType, int flag) {
        params = new HashMap<>();
        // For the "all" request the id is 0, so no id is sent, and only the note id and type
        // identify the messages.
        if(id > 0) {
            params.put("id", "" + id);
        }
        params.put("noteId", "" + noteId);
        params.put("type", readType);
        sendParams(apiAskService.readMsg(params), flag);
    }

    private int getMsgIndex(Long msgId) {
        int size = listNoteMsgs.size();
        for(int i = 0; i<size; i++) {
            if(listNoteMsgs.get(i).getId() == msgId) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void onAppRight() {
        if(listNoteMsgs == null || listNoteMsgs.size() == 0) {
            ToastUtils.show(this, "暂无消息通知");
        }else {
            dialogType = MSG_READ;
            showDialog("操作提醒", "您确认已了解全部消息内容？", "取消", "已知晓", ContextCompat.getColor(this, R.color.themeRed));
        }
    }

    @Override
    protected void onDialogConfirm() {
        if(dialogType == MSG_READ) {
            // The reply is handled by MSG_READ, which marks every loaded item read.
            readMsg(0l, "all", 1);
        }
    }

    @Override
    public void OnItemLongClick(View view, int position) {}

    @Override
    public void onClick(View view) {}

}
