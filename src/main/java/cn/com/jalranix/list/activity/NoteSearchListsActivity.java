/*
 * Shows the paged note list for one keyword search within a folder, and offers the per-note
 * actions from the more menu: open, share, rename, view history, export and delete. Each network
 * request goes through sendParams, and its reply arrives in onSuccess or onFailure. onSuccess
 * routes the reply body by its type through a Handler, so every list and view update runs in
 * handleMessage. The selectPosition field links the more menu to the later actions: it is set when
 * the menu opens and read by getTodoNote, the share code, the password call and the delete reply.
 * Local database rows, found by note key, supply the ids passed to the editor and to the rename
 * and delete calls, while list rows supply the ids for the share code and the password call.
 */
package cn.com.jalranix.list.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.com.jalranix.lib.activity.BaseActivity;
import cn.com.jalranix.lib.bean.NoteBean;
import cn.com.jalranix.lib.bean.NoteCodeBean;
import cn.com.jalranix.lib.bean.NoteListsBean;
import cn.com.jalranix.lib.bean.NoteRecyclingBean;
import cn.com.jalranix.lib.bean.NoteRenameBean;
import cn.com.jalranix.lib.bean.NoteSetPwdBean;
import cn.com.jalranix.lib.config.UserConfig;
import cn.com.jalranix.lib.listener.OnLoadMoreListener;
import cn.com.jalranix.lib.listener.OnRecyclerViewItemClickListener;
import cn.com.jalranix.lib.utils.InputFilterUtils;
import cn.com.jalranix.lib.utils.MD5Utils;
import cn.com.jalranix.lib.utils.NetworkUtils;
import cn.com.jalranix.lib.utils.SharedUtils;
import cn.com.jalranix.lib.utils.TimeUtils;
import cn.com.jalranix.lib.utils.ToastUtils;
import cn.com.jalranix.list.R;
import cn.com.jalranix.list.adapter.NoteAdapter;
import cn.com.jalranix.list.dao.DaoManager;
import cn.com.jalranix.list.dao.TodoNote;
import cn.com.jalranix.list.data.ShareData;
import cn.com.jalranix.list.enums.MarkHistoryTypeEnum;
import cn.com.jalranix.list.enums.ModerationTypeEnum;
import cn.com.jalranix.list.enums.NoteListTypeEnum;
import cn.com.jalranix.list.enums.ObsExpiredMsgTypeEnum;
import cn.com.jalranix.list.enums.ObsMarkListsEnum;
import cn.com.jalranix.list.event.ModerationEventMsg;
import cn.com.jalranix.list.event.NoteListEventMsg;
import cn.com.jalranix.list.event.ObsExpiredEventMsg;
import cn.com.jalranix.list.event.ObsMarkListsEventMsg;
import cn.com.jalranix.list.listener.OnRecyclerViewMoreClickListener;
import cn.com.jalranix.list.utils.ObsUtils;
import cn.com.jalranix.list.view.EmptyView;
import cn.com.jalranix.list.view.NoteListsMoreView;
import cn.com.jalranix.list.view.ShareLinkView;

import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.core.BasePopupView;
import com.lxj.xpopup.impl.InputConfirmPopupView;
import com.lxj.xpopup.interfaces.OnInputConfirmListener;
import com.lxj.xpopup.interfaces.SimpleCallback;
import com.tencent.tauth.Tencent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Response;

/**
 * 笔记搜索结果列表页面
 **/
public class NoteSearchListsActivity extends BaseActivity implements OnRecyclerViewItemClickListener, OnRecyclerViewMoreClickListener, SwipeRefreshLayout.OnRefreshListener, NoteListsMoreView.OnNoteMoreListener {
    /**
     * Tag attached to list requests, so that onFailure can tell a failed page load from the other
     * calls.
     */
    private static final String NOTELISTS = "NOTELISTS";

    /**
     * NOTE_DELETE, NOTE_LOGIN and VIPUPSHARE are stored in dialogType to pick the action in
     * onDialogConfirm. The rest are Handler message codes.
     */
    private final static int NOTE_DELETE = 10005;
    private final static int NOTE_LISTS = 20001;
    private final static int NOTE_LOADING = 20002;
    private final static int NOTE_EDIT = 20003;
    private final static int NOTE_RENAME = 20004;
    private final static int NOTE_DEL = 20005;
    private final static int NOTE_LOGIN = 20006;
    private final static int NOTE_CODE = 20007;
    private final static int NOTE_PWD = 20008;
    private final static int VIPUPSHARE = 20009;

    private RelativeLayout rlAppBack;
    private TextView tvSearch;
    private SwipeRefreshLayout swipeRefresh;
    private RecyclerView recyclerNotes;
    private EmptyView emptyView;
    private NoteListsMoreView noteListsMoreView;
    private ShareLinkView shareLinkView;

    /**
     * Read from the launching intent and sent as the folderId parameter of every list request, and
     * passed back when the search bar is tapped.
     */
    private Long folderId;
    private String keyWord;

    private Handler handler;
    /**
     * Reused by onSuccess for each reply, and replaced with a new Message every time, before it is
     * posted.
     */
    private Message msg;
    private BasePopupView basePopupView;

    private NoteRecyclingBean noteRecyclingBean;

    /**
     * Index into listNotes of the note whose more menu was opened last. Rename, share, password,
     * history, export and delete all act on this row.
     */
    private int selectPosition;

    private StaggeredGridLayoutManager gridLayoutManager;
    private NoteAdapter noteAdapter;
    private List<NoteBean> listNotes;
    /**
     * Paging offset sent as the start parameter. It grows by each page received, drops by one per
     * deleted row, and is set back to 0 by pull-to-refresh.
     */
    private int start = 0;
    /**
     * Page size requested. A page of at least this many rows tells the adapter that more pages may
     * follow.
     */
    private int num = 30;
    private String order = "updateTime";
    /**
     * Set while a load-more request is in flight, and cleared by NOTE_LOADING after a short delay,
     * so scrolling cannot start overlapping page requests.
     */
    private Boolean loading = false;
    private NoteListsBean noteListsBean;
    private NoteRenameBean noteRenameBean;
    private NoteCodeBean noteCodeBean;
    private String noteTitle;
    private NoteSetPwdBean noteSetPwdBean;
    private ShareData shareData;

    /**
     * Set while the editor is being opened, and cleared 500 ms later by NOTE_EDIT, so a fast
     * double tap cannot open the editor twice.
     */
    private Boolean isEdit = false;

    public NoteSearchListsActivity() {
        // Bound to the looper of the thread that builds the activity, so every reply handled below
        // runs on that thread and may touch views and the list.
        handler = new Handler(Looper.myLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case NOTE_LISTS:
                        // When start is 0 the reply is a fresh first page. The list scrolls back
                        // to the top and is emptied before the new rows go in.
                        if (start == 0) {
                            if (listNotes.size() > 0) {
                                recyclerNotes.scrollToPosition(0);
                            }
                            listNotes.clear();
                        }
                        noteListsBean = (NoteListsBean) msg.obj;
                        if (noteListsBean != null && noteListsBean.getStateCode() == 0 && noteListsBean.getData() != null) {
                            // The page size is taken before duplicates are dropped. A full page of
                            // 30 whose first rows repeat still tells the adapter to keep loading.
                            int pageSize = noteListsBean.getData().size();
                            testingRepeat(noteListsBean.getData());
                            testingDaoNote();
                            listNotes.addAll(noteListsBean.getData());
                            // The adapter keeps loading only while full pages arrive. For example,
                            // a page of 30 keeps it on and a page of 12 turns it off, which stops
                            // the scroll listener from asking for more.
                            noteAdapter.setLoading(pageSize >= num, true);

                            if (start > 0) {
                                // Appended pages refresh the range from the old offset onward,
                                // covering one position past the new rows. A first page redraws
                                // the whole list instead.
                                noteAdapter.notifyItemRangeChanged(start, noteListsBean.getData().size() + 1);
                            } else {
                                noteAdapter.notifyDataSetChanged();
                            }
                            // The next request starts after everything received so far, using the
                            // count getData() reports after duplicates are dropped.
                            start = start + noteListsBean.getData().size();
                        }

                        swipeRefresh.setRefreshing(false);
                        if (listNotes.size() == 0) {
                            emptyView.setVisibility(View.VISIBLE);
                        } else {
                            emptyView.setVisibility(View.GONE);
                        }
                        // The loading flag is released 100 ms after the list is updated, so a
                        // scroll event fired by the new layout does not trigger another request
                        // right away.
                        sendEmptyMessageDelayed(NOTE_LOADING, 100);
                        break;

                    case NOTE_LOADING:
                        loading = false;
                        break;

                    case NOTE_EDIT:
                        isEdit = false;
                        break;

                    case NOTE_RENAME:
                        noteRenameBean = (NoteRenameBean) msg.obj;
                        if (noteRenameBean != null) {
                            ToastUtils.show(NoteSearchListsActivity.this, noteRenameBean.getMsg());
                            // Only a stateCode of 0 updates local data. The local row is renamed,
                            // then a list event and a title mark event carry the new title, using
                            // the local id.
                            if (noteRenameBean.getStateCode() == 0) {
                                TodoNote todoNote = getTodoNote();
                                if (todoNote != null) {
                                    DaoManager.getInstance(NoteSearchListsActivity.this).updateTodoNoteRename(todoNote.getId(), noteTitle);
                                    sendNoteListMsg(NoteListTypeEnum.UPDATE, todoNote.getKey());

                                    ObsMarkListsEventMsg obsMarkListsEventMsg = new ObsMarkListsEventMsg();
                                    obsMarkListsEventMsg.setTitle(noteTitle);
                                    obsMarkListsEventMsg.setType(ObsMarkListsEnum.TITLE);
                                    obsMarkListsEventMsg.setNoteId(todoNote.getId());
                                    obsMarkListsEventMsg.setTimeStamp(TimeUtils.getCurrentTime());
                                    EventBus.getDefault().post(obsMarkListsEventMsg);
                                }
                                // The pending title is cleared only after a successful rename. A
                                // failed rename keeps it.
                                noteTitle = "";
                            }
                        }
                        break;

                    case NOTE_DEL:
                        noteRecyclingBean = (NoteRecyclingBean) msg.obj;
                        if (noteRecyclingBean != null) {
                            ToastUtils.show(NoteSearchListsActivity.this, noteRecyclingBean.getMsg());
                            // Codes 0 and 10016 are both handled as removed. The local row's
                            // folder id is set to 0 and a delete list event is sent, but only code
                            // 0 posts the delete mark event.
                            if (noteRecyclingBean.getStateCode() == 0 || noteRecyclingBean.getStateCode() == 10016) {
                                TodoNote todoNote = getTodoNote();
                                if (todoNote != null) {
                                    DaoManager.getInstance(NoteSearchListsActivity.this).updateTodoNoteFolderId(todoNote.getId(), 0L);
                                    sendNoteListMsg(NoteListTypeEnum.DELETE, todoNote.getKey());

                                    if (noteRecyclingBean.getStateCode() == 0) {
                                        ObsMarkListsEventMsg obsMarkListsEventMsg = new ObsMarkListsEventMsg();
                                        obsMarkListsEventMsg.setDel(1);
                                        obsMarkListsEventMsg.setType(ObsMarkListsEnum.DEL);
                                        obsMarkListsEventMsg.setNoteId(todoNote.getId());
                                        obsMarkListsEventMsg.setTimeStamp(TimeUtils.getCurrentTime());
                                        EventBus.getDefault().post(obsMarkListsEventMsg);
                                    }
                                }

                                // The row is removed at the saved selection, and start drops by
                                // one so the next page request does not skip the row that moved up
                                // into the gap.
                                listNotes.remove(selectPosition);
                                noteAdapter.notifyItemRemoved(selectPosition);
                                start--;
                                if (listNotes.size() == 0) {
                                    emptyView.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                        break;

                    case NOTE_CODE:
                        noteCodeBean = (NoteCodeBean) msg.obj;
                        if (noteCodeBean != null) {
                            // On success with a non-empty code, the share link and mini-program
                            // path are built by adding the code to the configured prefixes, and
                            // the share popup opens.
                            if (noteCodeBean.getStateCode() == 0 && noteCodeBean.getData() != null) {
                                if (!TextUtils.isEmpty(noteCodeBean.getData().getCode())) {
                                    shareData.setUrl(SharedUtils.getShareUrl(NoteSearchListsActivity.this) + noteCodeBean.getData().getCode());
                                    shareData.setPath(SharedUtils.getShareMpNotePath(NoteSearchListsActivity.this) + noteCodeBean.getData().getCode());
                                    shareLinkView.setShareData(shareData);
                                    new XPopup.Builder(NoteSearchListsActivity.this).asCustom(shareLinkView).show();
                                }
                                // A vio value that is null or 0 posts a text moderation event for
                                // the selected note's key. This happens even when the code is
                                // empty.
                                if (noteCodeBean.getData().getVio() == null || noteCodeBean.getData().getVio() == 0) {
                                    ModerationEventMsg moderationEventMsg = new ModerationEventMsg();
                                    moderationEventMsg.setType(ModerationTypeEnum.TXT);
                                    moderationEventMsg.setKey(listNotes.get(selectPosition).getNkey());
                                    EventBus.getDefault().post(moderationEventMsg);
                                }
                            } else if (noteCodeBean.getStateCode() == 60010) {//本笔记未设置访问密码
                                ToastUtils.show(NoteSearchListsActivity.this, "请先设置访问密码");
                                setNotePwd();
                            }
                        }
                        break;

                    case NOTE_PWD:
                        noteSetPwdBean = (NoteSetPwdBean) msg.obj;
                        if (noteSetPwdBean != null) {
                            ToastUtils.show(NoteSearchListsActivity.this, noteSetPwdBean.getMsg());
                            // A successful reply stores the access password returned by the server
                            // on the matching local row.
                            if (noteSetPwdBean.getStateCode() == 0) {
                                TodoNote _note = getTodoNote();
                                if (_note != null) {
                                    DaoManager.getInstance(NoteSearchListsActivity.this).updateTodoNoteAccessPwd(_note.getId(), noteSetPwdBean.getData().getAccessPwd());
                                }
                            }
                        }
                        break;
                }
            }
        };
    }

    /**
     * Opens a dialog that sets the access password for the selected note. The dialog stays open on
     * empty or short input, because it does not dismiss on its own, on back or on outside taps.
     */
    private void setNotePwd() {
        basePopupView = new XPopup.Builder(this).setPopupCallback(new SimpleCallback() {
            @Override
            public void onCreated(BasePopupView popupView) {
                super.onCreated(popupView);
                if (popupView != null) {
                    EditText editText = ((InputConfirmPopupView) popupView).getEditText();
                    if (editText != null) {
                        // The field is masked and capped at 15 characters. With the length check
                        // in onConfirm, an accepted password has 6 to 15 characters.
                        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(15)});
                    }
                }
            }
        }).hasStatusBarShadow(false).autoDismiss(false).dismissOnBackPressed(false).dismissOnTouchOutside(false).autoOpenSoftInput(true).asInputConfirm("设置浏览密码", null, "请输入密码", new OnInputConfirmListener() {
            @Override
            public void onConfirm(String text) {
                if (TextUtils.isEmpty(text)) {
                    ToastUtils.show(NoteSearchListsActivity.this, "请输入密码");
                    return;
                }
                if (text.length() < 6) {
                    ToastUtils.show(NoteSearchListsActivity.this, "密码长度至少6位");
                    return;
                }
                if (basePopupView != null) {
                    basePopupView.dismiss();
                }
                // Only the MD5 digest of the text from MD5Utils is sent, together with the list
                // row's id. The reply comes back as NOTE_PWD.
                Call<NoteSetPwdBean> call = apiAskService.noteSetPwd(listNotes.get(selectPosition).getId(), MD5Utils.stringToMD5(text));
                sendParams(call, 1);
            }
        }).setConfirmText("保存").show();
    }

    /**
     * 将服务端返回的笔记同步到本地数据库
     */
    private void testingDaoNote() {
        // Returns early when there is no page or the page is empty, so only rows from a real reply
        // are written to the database.
        if (noteListsBean == null || noteListsBean.getData() == null || noteListsBean.getData().size() == 0) {
            return;
        }

        int size = noteListsBean.getData().size();
        TodoNote todoNote;
        for (int i = 0; i < size; i++) {
            // Each server row is looked up by its note key. A missing row is inserted whole, while
            // an existing row only has its title and folder brought up to date.
            todoNote = DaoManager.getInstance(NoteSearchListsActivity.this).findTodoNote(noteListsBean.getData().get(i).getNkey());
            if (todoNote == null) {
                DaoManager.getInstance(NoteSearchListsActivity.this).addNote(noteListsBean.getData().get(i));
            } else {
                // A server title replaces the local one only when getIsTitle() is 1 and the local
                // title is empty or differs. Other server titles leave the local title as it is.
                if (noteListsBean.getData().get(i).getIsTitle() == 1 && (TextUtils.isEmpty(todoNote.getTitle()) || !noteListsBean.getData().get(i).getTitle().equals(todoNote.getTitle()))) {
                    DaoManager.getInstance(NoteSearchListsActivity.this).updateTodoNoteRename(todoNote.getId(), noteListsBean.getData().get(i).getTitle());
                }
                if (noteListsBean.getData().get(i).getFolderId() != todoNote.getFolderId()) {
                    DaoManager.getInstance(NoteSearchListsActivity.this).updateTodoNoteFolderId(todoNote.getId(), noteListsBean.getData().get(i).getFolderId());
                }
            }
        }
    }

    /**
     * 防止list和recieve的数据重复
     */
    private void testingRepeat(List<NoteBean> list) {
        // Nothing is dropped when either list is empty, so the first page always goes in whole.
        if (list == null || list.size() == 0 || listNotes.size() == 0) {
            return;
        }
        int size = listNotes.size();
        int deleteSize = 0;
        // Scans from the end for the row whose id equals the first incoming id. Everything from
        // that row to the end is treated as already shown. For example, with 30 rows held and a
        // match at index 27, deleteSize is 3 and the first 3 incoming rows are dropped.
        for (int i = size - 1; i >= 0; i--) {
            if (list.get(0).getId() == listNotes.get(i).getId()) {
                deleteSize = size - i;
                break;
            }
        }
        for (int i = 0; i < deleteSize; i++) {
            // The size check stops the removal early if the incoming page is shorter than the
            // overlap.
            if (list.size() > 0) {
                list.remove(0);
            }
        }
    }

    @Override
    public void OnItemClick(View view, int position) {
        // Ignores taps outside the list and taps made while isEdit is set.
        if (position >= 0 && position < listNotes.size() && !isEdit) {
            // With no usable storage token, an expired-token event is posted instead of opening
            // the editor.
            if (ObsUtils.getAliOssStsToken(NoteSearchListsActivity.this, "data", false) == null) {
                sendObsExpiredEvent(ObsExpiredMsgTypeEnum.ALIOOS, 0);
                return;
            }
            // The editor is given the local database id, so a note with no local row is not
            // opened.
            TodoNote todoNote = DaoManager.getInstance(NoteSearchListsActivity.this).findTodoNote(listNotes.get(position).getNkey());
            if (todoNote != null) {
                isEdit = true;
                intent = new Intent(NoteSearchListsActivity.this, NoteEditorActivity.class);
                intent.putExtra("noteId", todoNote.getId());
                Jump(intent);
            }
            // Scheduled even when no editor was opened, so isEdit is always cleared afterwards.
            handler.sendEmptyMessageDelayed(NOTE_EDIT, 500);
        }
    }

    @Override
    public void OnItemLongClick(View view, int position) {

    }

    @Override
    public void OnItemMoreClick(View view, int position) {
        if (position >= 0 && position < listNotes.size()) {
            // Saves the tapped row so that later menu callbacks act on it.
            selectPosition = position;
            noteListsMoreView.setTitle(listNotes.get(position).getTitle(), true);
            new XPopup.Builder(NoteSearchListsActivity.this).asCustom(noteListsMoreView).show();
        }
    }

    @Override
    public void onNoteShare() {
        TodoNote todoNote = getTodoNote();
        // A note counts as unsaved when its local user id or server note id is not positive. Such
        // a note cannot be shared.
        if (todoNote != null && (todoNote.getUserId() <= 0 || todoNote.getNoteId() <= 0)) {
            ToastUtils.show(NoteSearchListsActivity.this, "内容未保存，请先保存再分享");
            return;
        }
        // Checks run in order: saved, logged in, member (isUserHandle), then network. Each failure
        // shows its own prompt and stops.
        if (!userLoginPrompt()) {
            return;
        }
        if (!isUserHandle()) {
            dialogType = VIPUPSHARE;
            showDialog("会员提醒", "此功能会员用户独享", "取消", "升级VIP", Color.parseColor("#181818"));
            return;
        }
        if (!NetworkUtils.isNetworkState(NoteSearchListsActivity.this)) {
            showDialog("网络提示", "请检查您的网络是否畅通！", "取消", "确定", ContextCompat.getColor(NoteSearchListsActivity.this, R.color.themeBlack));
            return;
        }
        shareData = new ShareData();
        shareData.setTitle(listNotes.get(selectPosition).getTitle());
        shareData.setDesc(listNotes.get(selectPosition).getDescription());
        if (!TextUtils.isEmpty(listNotes.get(selectPosition).getImgUrl())) {
            // Both image links get the configured suffix plus ",align_50" by default. For a
            // portrait image the plain web suffix is used. The mini-program link drops the align
            // part once the height passes 4/5 of the width: with pw 1000 and ph 900, 800 < 900, so
            // it does, while the web link keeps it.
            shareData.setImgUrl(listNotes.get(selectPosition).getImgUrl() + SharedUtils.getShareSuffix(NoteSearchListsActivity.this) + ",align_50");
            shareData.setMpImgUrl(listNotes.get(selectPosition).getImgUrl() + SharedUtils.getShareMpSuffix(NoteSearchListsActivity.this) + ",align_50");
            if (listNotes.get(selectPosition).getPh() > 0 && listNotes.get(selectPosition).getPw() > 0) {
                if (listNotes.get(selectPosition).getPw() < listNotes.get(selectPosition).getPh()) {
                    shareData.setImgUrl(listNotes.get(selectPosition).getImgUrl() + SharedUtils.getShareSuffix(NoteSearchListsActivity.this));
                }
                if (listNotes.get(selectPosition).getPw() * 4 / 5 < listNotes.get(selectPosition).getPh()) {
                    shareData.setMpImgUrl(listNotes.get(selectPosition).getImgUrl() + SharedUtils.getShareMpSuffix(NoteSearchListsActivity.this));
                }
            }
        }
        // The share popup is not shown here. It opens from NOTE_CODE once the server returns a
        // share code.
        getCode();
    }

    /**
     * Requests a share code for the selected list row. The reply is handled as NOTE_CODE.
     */
    private void getCode() {
        Call<NoteCodeBean> call = apiAskService.getNoteCode(Long.valueOf(listNotes.get(selectPosition).getId()));
        sendParams(call, 0);
    }

    @Override
    public void onNoteRename() {
        TodoNote todoNote = getTodoNote();
        if (todoNote != null) {
            // Sets up the rename dialog with a 50-character limit and the filter from
            // InputFilterUtils, and places the cursor at the end of any prefilled text when the
            // dialog shows.
            basePopupView = new XPopup.Builder(this).setPopupCallback(new SimpleCallback() {
                @Override
                public void onShow(BasePopupView popupView) {
                    super.onShow(popupView);
                    if (popupView != null) {
                        EditText editText = ((InputConfirmPopupView) popupView).getEditText();
                        if (editText != null) {
                            editText.setInputType(InputType.TYPE_CLASS_TEXT);
                            editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(50), InputFilterUtils.getRenameInputFilter(NoteSearchListsActivity.this)});
                            int selectionIndex = 0;
                            if (!TextUtils.isEmpty(editText.getText())) {
                                selectionIndex = editText.getText().length();
                            }
                            editText.setSelection(selectionIndex);
                        }
                    }
                }
            }).hasStatusBarShadow(false).autoDismiss(false).dismissOnBackPressed(false).dismissOnTouchOutside(false).autoOpenSoftInput(true).asInputConfirm("重命名", "", todoNote != null && todoNote.getIsCustomTitle() ? todoNote.getTitle() : null, "请输入名称", new OnInputConfirmListener() {
                @Override
                public void onConfirm(String text) {
                    if (TextUtils.isEmpty(text)) {
                        ToastUtils.show(NoteSearchListsActivity.this, "请输入名称");
                        return;
                    }
                    // The title is kept in a field so that the rename reply handler can write it
                    // to the database and post it in the mark event.
                    noteTitle = text;
                    if (basePopupView != null) {
                        basePopupView.dismiss();
                    }
                    goNoteRename();
                }
            }).setConfirmText("保存").show();
        }
    }

    @Override
    public void onNoteSeeHistory() {
        // History needs a logged-in user. The history screen receives the local note id and the
        // common history type.
        if (!userLoginPrompt()) {
            return;
        }
        TodoNote todoNote = getTodoNote();
        if (todoNote != null) {
            intent = new Intent(NoteSearchListsActivity.this, NoteHistoryActivity.class);
            intent.putExtra("noteId", todoNote.getId());
            intent.putExtra("type", MarkHistoryTypeEnum.COMMON);
            Jump(intent);
        }
    }

    @Override
    public void onNoteSeeExport() {
        // Export needs a logged-in user and a local row for the selected note.
        if (!userLoginPrompt()) {
            return;
        }
        TodoNote todoNote = getTodoNote();
        if (todoNote != null) {
            intent = new Intent(NoteSearchListsActivity.this, NoteExportActivity.class);
            intent.putExtra("noteId", todoNote.getId());
            Jump(intent);
        }
    }

    @Override
    public void onNoteRecover() {

    }

    @Override
    public void onNoteDelete() {
        // Only asks for confirmation. The delete request is sent from onDialogConfirm.
        dialogType = NOTE_DELETE;
        showDialog("删除提醒", "您确定要删除当前笔记吗？", "取消", "删除", ContextCompat.getColor(NoteSearchListsActivity.this, R.color.themeRed));
    }

    @Override
    public void onRefresh() {
        // After a 500 ms delay, start is reset so the reply replaces the list instead of adding to
        // it.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                start = 0;
                getNoteLists(0);
            }
        }, 500);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rlAppBack:
                finish();
                break;

            case R.id.tvSearch:
                // Returns to the search screen within the same folder.
                intent = new Intent(NoteSearchListsActivity.this, NoteSearchActivity.class);
                intent.putExtra("folderId", folderId);
                Jump(intent);
                break;
        }
    }

    @Override
    public void setContentView() {
        setContentView(R.layout.activity_note_search_lists);
    }

    @Override
    public void initViews() {
        rlAppBack = (RelativeLayout) findViewById(R.id.rlAppBack);
        tvSearch = (TextView) findViewById(R.id.tvSearch);
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipeRefresh);
        recyclerNotes = (RecyclerView) findViewById(R.id.recyclerNotes);
        emptyView = (EmptyView) findViewById(R.id.emptyView);

        noteListsMoreView = new NoteListsMoreView(NoteSearchListsActivity.this);

        shareLinkView = new ShareLinkView(NoteSearchListsActivity.this);
    }

    @Override
    public void initDatas() {
        // Falls back to folder 1 when the launcher passes no folderId.
        folderId = getIntent().getLongExtra("folderId", 1L);
        keyWord = getIntent().getStringExtra("keyWord");
        if (!TextUtils.isEmpty(keyWord)) {
            tvSearch.setText(keyWord);
        }

        emptyView.setVisibility(View.GONE);
        emptyView.setEmptyTxt(getString(R.string.note_empty));

        swipeRefresh.setProgressViewOffset(false, 0, 130);
        swipeRefresh.setColorSchemeResources(R.color.themeDarkYellow, R.color.themeDarkYellow);
        //流布局管理
        gridLayoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        gridLayoutManager.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_NONE);
        gridLayoutManager.invalidateSpanAssignments();
        //给RecyclerView设置布局管理器
        recyclerNotes.setLayoutManager(gridLayoutManager);
        recyclerNotes.setItemAnimator(new DefaultItemAnimator());
        listNotes = new ArrayList<>();
        // The adapter shares listNotes, which is why every change below is made to that list
        // before the adapter is notified.
        noteAdapter = new NoteAdapter(NoteSearchListsActivity.this, listNotes, NoteSearchListsActivity.this, NoteSearchListsActivity.this);
        recyclerNotes.setAdapter(noteAdapter);
    }

    @Override
    public void setDatas() {
        setLoginUser();
        // The first page is requested as soon as the data is set, using start 0 from the field's
        // initial value.
        getNoteLists(2);
    }

    @Override
    public void setListener() {
        rlAppBack.setOnClickListener(this);
        tvSearch.setOnClickListener(this);
        swipeRefresh.setOnRefreshListener(this);
        noteListsMoreView.setOnNoteMoreListener(this);
        recyclerNotes.addOnScrollListener(new OnLoadMoreListener() {
            @Override
            protected void onLoading(int countItem, int lastItem) {
                // Requests the next page only when no load is in flight and the last page was
                // full.
                if (!loading && noteAdapter.getLoading()) {
                    loading = true;
                    getNoteLists(0);
                }
            }
        });
    }

    /**
     * 获取笔记列表
     */
    private void getNoteLists(int requestType) {
        // Builds the search query from the current offset, the page size, the update-time order
        // and the keyword. It is tagged NOTELISTS so that failures can be matched.
        params = new HashMap<>();
        params.put("folderId", folderId + "");
        params.put("start", start + "");
        params.put("num", num + "");
        params.put("order", order);
        params.put("search", keyWord);
        sendParams(apiAskService.noteLists(params), requestType, NOTELISTS);
    }

    @Override
    public void onSuccess(Response response, int requestType, Object tag) {
        super.onSuccess(response, requestType, tag);
        // The body's type picks the message code. A type not listed here leaves what at 0, which
        // handleMessage ignores. A null body is handled as a failure with no throwable.
        if (response.body() != null) {
            msg = new Message();
            if (response.body() instanceof NoteListsBean) {
                msg.what = NOTE_LISTS;
            } else if (response.body() instanceof NoteRenameBean) {
                msg.what = NOTE_RENAME;
            } else if (response.body() instanceof NoteRecyclingBean) {
                msg.what = NOTE_DEL;
            } else if (response.body() instanceof NoteCodeBean) {
                msg.what = NOTE_CODE;
            } else if (response.body() instanceof NoteSetPwdBean) {
                msg.what = NOTE_PWD;
            }
            msg.obj = response.body();
            handler.sendMessage(msg);
        } else {
            onFailure(null, requestType, tag);
        }
    }

    @Override
    public void onFailure(Throwable t, int requestType, Object tag) {
        super.onFailure(t, requestType, tag);
        try {
            // For a failed page load the flag is released after 250 ms and the spinner stops after
            // 100 ms, so the user can retry by scrolling or pulling. Any exception here is
            // swallowed.
            if (tag != null && tag.toString().equals(NOTELISTS)) {
                handler.sendEmptyMessageDelayed(NOTE_LOADING, 250);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        swipeRefresh.setRefreshing(false);
                    }
                }, 100);
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void Refresh() {
        // Requests again with the current start offset, which is not reset here.
        getNoteLists(2);
    }

    /**
     * 阿里云oss的StsToken过期或失效
     */
    private void sendObsExpiredEvent(ObsExpiredMsgTypeEnum type, int position) {
        // Asks listeners to renew the storage token, with reply set and the given position passed
        // as the refresh value.
        ObsExpiredEventMsg obsExpiredEventMsg = new ObsExpiredEventMsg();
        obsExpiredEventMsg.setType(type);
        obsExpiredEventMsg.setReply(true);
        obsExpiredEventMsg.setRefresh(position);
        EventBus.getDefault().post(obsExpiredEventMsg);
    }

    /**
     * Maps the selected list row to its local database row by note key. It returns null when
     * selectPosition is out of range or no local row exists.
     */
    private TodoNote getTodoNote() {
        if (selectPosition >= 0 && selectPosition < listNotes.size()) {
            return DaoManager.getInstance(NoteSearchListsActivity.this).findTodoNote(listNotes.get(selectPosition).getNkey());
        }
        return null;
    }

    /**
     * Tells other screens, through EventBus, which note key changed and how.
     */
    private void sendNoteListMsg(NoteListTypeEnum type, String key) {
        NoteListEventMsg noteListEventMsg = new NoteListEventMsg();
        noteListEventMsg.setType(type);
        noteListEventMsg.setKey(key);
        EventBus.getDefault().post(noteListEventMsg);
    }

    /**
     * 重命名事件
     */
    private void goNoteRename() {
        // Returns without a request when no title is pending or there is no network.
        if (TextUtils.isEmpty(noteTitle)) {
            return;
        }
        if (!NetworkUtils.isNetworkState(NoteSearchListsActivity.this)) {
            showDialog("网络提示", "请检查您的网络是否畅通！", "取消", "确定", ContextCompat.getColor(NoteSearchListsActivity.this, R.color.themeBlack));
            return;
        }

        TodoNote todoNote = getTodoNote();
        if (todoNote == null) {
            return;
        }
        // Renames by the server note id of the local row, with a saving message shown. The reply
        // is handled as NOTE_RENAME.
        Call<NoteRenameBean> call = apiAskService.noteRename(todoNote.getNoteId(), noteTitle);
        sendParams(call, "保存中...", 1, null);
    }

    /**
     * 弹框确定事件
     */
    @Override
    protected void onDialogConfirm() {
        // dialogType, set by the call that opened the dialog, picks the action. Delete checks the
        // network again and sends the server note id to the recycling call.
        if (dialogType == NOTE_DELETE) {
            if (!NetworkUtils.isNetworkState(NoteSearchListsActivity.this)) {
                showDialog("网络提示", "请检查您的网络是否畅通！", "取消", "确定", ContextCompat.getColor(NoteSearchListsActivity.this, R.color.themeBlack));
                return;
            }
            TodoNote todoNote = getTodoNote();
            if (todoNote == null) {
                return;
            }
            Call<NoteRecyclingBean> call = apiAskService.noteRecycling(todoNote.getNoteId());
            sendParams(call, 1);
        } else if (dialogType == NOTE_LOGIN) {
            Jump(QuickLoginActivity.class);
        } else if (dialogType == VIPUPSHARE) {
            intent = new Intent(NoteSearchListsActivity.this, VipRechargeActivity.class);
            intent.putExtra("source", "SHRL");
            Jump(intent);
        }
    }

    private Boolean userLoginPrompt() {
        // Reloads the stored login first, so a login made on another screen counts here.
        setLoginUser();
        if (!(UserConfig.userBean != null)) {
            dialogType = NOTE_LOGIN;
            showDialog("登录提醒", "您未登录，请登录后操作", "取消", "去登录", ContextCompat.getColor(NoteSearchListsActivity.this, R.color.themeBlack));
            return false;
        } else {
            return true;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // QQ 分享回调
        if (requestCode == 10103 || requestCode == 10104) {
            // Request codes 10103 and 10104 go to the Tencent SDK, with shareLinkView receiving
            // the share result.
            Tencent.onActivityResultData(requestCode, resultCode, data, shareLinkView);
        }
    }
}
