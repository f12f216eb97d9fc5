/*
 * Shows the user's notes in a two-column staggered grid with three tabs: notes, favourites and
 * recycle bin. Server pages are merged with notes kept in the local DAO store before they are
 * shown. Network replies reach onSuccess and onFailure, get a message code and go to the handler,
 * which edits listNotes and then notifies noteAdapter. Change events come in through
 * handleNoteLists and become single-item handler messages. Paging state (start, num, folderId,
 * selectMunePos) is shared by every request and every merge step. Per-item actions act on
 * selectPosition, which an item click or more-click must set first; confirm-dialog branches are
 * chosen by dialogType.
 */
package cn.com.jalranix.list.fragment;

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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.com.jalranix.lib.activity.BaseActivity;
import cn.com.jalranix.lib.bean.NoteBean;
import cn.com.jalranix.lib.bean.NoteCodeBean;
import cn.com.jalranix.lib.bean.NoteDestroyBean;
import cn.com.jalranix.lib.bean.NoteListsBean;
import cn.com.jalranix.lib.bean.NoteRecoverBean;
import cn.com.jalranix.lib.bean.NoteRecyclingBean;
import cn.com.jalranix.lib.bean.NoteRenameBean;
import cn.com.jalranix.lib.bean.NoteSetPwdBean;
import cn.com.jalranix.lib.bean.UserBean;
import cn.com.jalranix.lib.config.UserConfig;
import cn.com.jalranix.lib.fragment.BaseFragment;
import cn.com.jalranix.lib.listener.OnLoadMoreListener;
import cn.com.jalranix.lib.listener.OnRecyclerViewItemClickListener;
import cn.com.jalranix.lib.utils.FileUtils;
import cn.com.jalranix.lib.utils.InputFilterUtils;
import cn.com.jalranix.lib.utils.MD5Utils;
import cn.com.jalranix.lib.utils.NetworkUtils;
import cn.com.jalranix.lib.utils.SharedUtils;
import cn.com.jalranix.lib.utils.TimeUtils;
import cn.com.jalranix.lib.utils.ToastUtils;
import cn.com.jalranix.list.R;
import cn.com.jalranix.list.activity.HomeActivity;
import cn.com.jalranix.list.activity.NoteEditorActivity;
import cn.com.jalranix.list.activity.NoteExportActivity;
import cn.com.jalranix.list.activity.NoteHistoryActivity;
import cn.com.jalranix.list.activity.NoteSearchActivity;
import cn.com.jalranix.list.activity.QuickLoginActivity;
import cn.com.jalranix.list.activity.UserCenterActivity;
import cn.com.jalranix.list.activity.VipRechargeActivity;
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
import cn.com.jalranix.list.utils.HandleUtils;
import cn.com.jalranix.list.utils.ObsUtils;
import cn.com.jalranix.list.utils.UrlUtils;
import cn.com.jalranix.list.view.EmptyView;
import cn.com.jalranix.list.view.NoteListsMoreView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.core.BasePopupView;
import com.lxj.xpopup.impl.InputConfirmPopupView;
import com.lxj.xpopup.interfaces.OnInputConfirmListener;
import com.lxj.xpopup.interfaces.OnSelectListener;
import com.lxj.xpopup.interfaces.SimpleCallback;
import com.lxj.xpopup.util.XPopupUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Response;

/**
 * des：首页
 */
public class HomeFragmet extends BaseFragment implements OnRecyclerViewItemClickListener, OnRecyclerViewMoreClickListener,
        SwipeRefreshLayout.OnRefreshListener, NoteListsMoreView.OnNoteMoreListener {

    private LinearLayout llMy;
    private ImageView ivUserAvatar;
    private TextView tvAppName;
    private TextView tvSearch;
    private TextView tvTabName;
    private SwipeRefreshLayout swipeRefresh;
    private RecyclerView recyclerNotes;
    private EmptyView emptyView;

    /**
     * Holds whichever input popup is open, password or rename. Both popups are built with
     * autoDismiss(false), so their confirm listeners close them through this field once the input
     * is valid.
     */
    private BasePopupView basePopupView;
    /**
     * Kept so switchNoteLists can close the tab menu after a new tab is picked. The menu itself is
     * built with autoDismiss(false).
     */
    private BasePopupView dropPopupView;

    /**
     * Asks for a browse password for the note at selectPosition. It is reached from the NOTE_CODE
     * handler case when a share-code request comes back with 60010. Back press, outside touch and
     * auto dismiss are all off, so the popup closes only through a valid confirm.
     */
    private void setNotePwd() {
        basePopupView = new XPopup.Builder(getActivity())
                .setPopupCallback(new SimpleCallback() {
                    @Override
                    public void onCreated(BasePopupView popupView) {
                        super.onCreated(popupView);
                        if (popupView != null) {
                            // The cast holds because the popup is built with asInputConfirm below.
                            EditText _editText = (EditText) ((InputConfirmPopupView) popupView).getEditText();
                            if (_editText != null) {
                                _editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                                // The 15-character cap set here and the 6-character minimum
                                // checked in onConfirm together allow lengths 6 to 15.
                                _editText.setFilters(new InputFilter[]{
                                        new InputFilter.LengthFilter(15)
                                });
                            }
                        }
                    }
                })
                .hasStatusBarShadow(false)
                .autoDismiss(false)
                .dismissOnBackPressed(false)
                .dismissOnTouchOutside(false)
                .autoOpenSoftInput(true)
                .asInputConfirm("设置浏览密码", null,
                        "请输入密码",
                        new OnInputConfirmListener() {
                            @Override
                            public void onConfirm(String text) {
                                if (TextUtils.isEmpty(text)) {
                                    ToastUtils.show(getActivity(), "请输入密码");
                                    return;
                                }
                                if (text.length() < 6) {
                                    ToastUtils.show(getActivity(), "密码长度至少6位");
                                    return;
                                }
                                // An empty or short entry returns before this point and leaves the
                                // popup open for another try.
                                if (basePopupView != null) {
                                    basePopupView.dismiss();
                                }
                                // The entered text goes through MD5Utils.stringToMD5, and the
                                // result is sent with the server id of the selected note. The
                                // reply is a NoteSetPwdBean, which onSuccess routes to the
                                // NOTE_PWD case.
                                Call<NoteSetPwdBean> _call = apiAskService.noteSetPwd(listNotes.get(selectPosition).getId(), MD5Utils.stringToMD5(text));
                                sendParams(_call, 1);
                            }
                        })
                .setConfirmText("保存")
                .show();
    }

    /**
     * Passed as the tag of list requests, so onFailure can tell a failed page load from other
     * calls and release the paging flag and the refresh spinner.
     */
    private final static String NOTELISTS = "NOTELISTS";
    /**
     * The 1000x values are stored in dialogType and pick the branch onDialogConfirm runs when the
     * shared confirm dialog is accepted. VIPUPRECOVER and VIPUPSHARE are used the same way.
     */
    private final static int NOTE_DELETE = 10005;
    private final static int NOTE_RECYCLE = 10006;
    private final static int NOTE_LOGIN = 10004;
    /**
     * The 200xx codes tag server replies and timer ticks handled by the handler. The 300xx codes
     * below tag single-item list edits built from change events.
     */
    private final static int NOTE_LISTS = 20001;
    private final static int NOTE_LOADING = 20002;
    private final static int NOTE_EDIT = 20003;
    private final static int NOTE_RENAME = 20004;
    private final static int NOTE_DEL = 20005;
    private final static int NOTE_RECOVER = 20006;
    private final static int NOTE_DESTROY = 20007;
    private final static int VIPUPRECOVER = 20008;
    private final static int NOTE_CODE = 20009;
    private final static int NOTE_PWD = 20010;
    private final static int VIPUPSHARE = 20011;
    private final static int NOTE_LISTS_INSERT = 30001;//更新
    private final static int NOTE_LISTS_UPDATE = 30002;
    private final static int NOTE_LISTS_DELETE = 30003;
    private final static int NOTE_LISTS_COLLECTED = 30004;//收藏
    private final static int NOTE_LISTS_UNCOLLECT = 30005;
    private final static int NOTE_LISTS_COLLECT = 30006;
    private final static int NOTE_LISTS_DELADD = 30007;//回收站
    private final static int NOTE_LISTS_UP = 30008;//图片
    private final static int SCROLL_TOP = 30009;

    /**
     * Built over listNotes, so each handler case that changes listNotes follows up with a matching
     * notify call.
     */
    private NoteAdapter noteAdapter;
    private StaggeredGridLayoutManager gridLayoutManager;

    private Message msg;
    private UserBean userBean;
    private NoteListsBean noteListsBean;
    private NoteRecyclingBean noteRecyclingBean;
    private NoteSetPwdBean noteSetPwdBean;
    private NoteRecoverBean noteRecoverBean;
    private NoteDestroyBean noteDestroyBean;
    private NoteCodeBean noteCodeBean;
    private NoteRenameBean noteRenameBean;
    /**
     * Items currently shown, in display order. The handler replaces it page by page and edits it
     * item by item.
     */
    private List<NoteBean> listNotes;
    private NoteBean noteBean;
    /**
     * Local notes of the current folder, loaded by getNoNoteLists. It is reloaded on tab switch,
     * on login change and on every list event, and testingSync reads it to merge local notes into
     * each page.
     */
    private List<TodoNote> listDaoNotes;

    private List<String> listDropMunes;
    /**
     * Tab index: 0 is notes, 1 is favourites and 2 is the recycle bin. It indexes listDropMunes
     * and the menu icons, and it decides which request is sent and how change events are applied.
     */
    private int selectMunePos = 0;
    /**
     * Set to 1 for the notes and favourites tabs and 0 for the recycle bin. It is sent with
     * noteLists and used to load the local notes; destroyed notes get -1 in the DAO.
     */
    private long folderId = 1;
    /**
     * Server offset of the next page. It is reset to 0 to reload from the top and advanced by the
     * raw server count after each page. Local inserts and removals move it by one, so the next
     * page neither repeats nor skips an item.
     */
    private int start = 0;
    /**
     * Page size. A page shorter than this ends paging through setLoading.
     */
    private int num = 30;
    private String order = "updateTime";
    /**
     * Offset added to listNotes positions when notifying the adapter. Nothing in this class
     * changes it from 0, so adapter positions equal list positions.
     */
    private int topIndex = 0;
    /**
     * Set when a load-more request starts, so scrolling cannot send a second one before the reply.
     * The NOTE_LOADING message clears it after success or failure.
     */
    private Boolean loading = false;
    /**
     * Set when the editor is opened from a tap; while set, item taps are ignored. NOTE_EDIT clears
     * it 500 ms later.
     */
    private Boolean isEdit = false;

    /**
     * Index into listNotes that the more-menu actions and their dialogs act on. getTodoNote checks
     * it against the list bounds.
     */
    private int selectPosition;
    private NoteListsMoreView noteListsMoreView;

    /**
     * Raw item count of the last server page, taken before any merge step changes the page.
     */
    private int notenum = 0;

    @Override
    public void setContentView() {
        layout = R.layout.fragment_home;
    }

    @Override
    public void initViews() {
        llMy = (LinearLayout) view.findViewById(R.id.llMy);
        ivUserAvatar = (ImageView) view.findViewById(R.id.ivUserAvatar);
        tvAppName = (TextView) view.findViewById(R.id.tvAppName);
        tvSearch = (TextView) view.findViewById(R.id.tvSearch);
        tvTabName = (TextView) view.findViewById(R.id.tvTabName);
        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefresh);
        recyclerNotes = (RecyclerView) view.findViewById(R.id.recyclerNotes);
        emptyView = (EmptyView) view.findViewById(R.id.emptyView);
        // Created once and reused for every item's more popup; setListener wires its callbacks to
        // this fragment.
        noteListsMoreView = new NoteListsMoreView(getActivity());
    }

    @Override
    public void initDatas() {
        setFakeBoldText(tvTabName);
        emptyView.setVisibility(View.GONE);
        emptyView.setEmptyTxt(getString(R.string.note_empty));
        swipeRefresh.setProgressViewOffset(false, 0, 130);
        swipeRefresh.setColorSchemeResources(R.color.themeDarkYellow, R.color.themeDarkYellow);
        // Two vertical columns. GAP_HANDLING_NONE keeps items from moving between columns after
        // the layout is done.
        gridLayoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        gridLayoutManager.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_NONE);
        gridLayoutManager.invalidateSpanAssignments();
        recyclerNotes.setLayoutManager(gridLayoutManager);
        recyclerNotes.setItemAnimator(new DefaultItemAnimator());
        listNotes = new ArrayList<>();
        noteAdapter = new NoteAdapter(getActivity(), listNotes, this, this);
        recyclerNotes.setAdapter(noteAdapter);
        // The menu labels must exist before any tab text is set from selectMunePos.
        initDropMune();
    }

    /**
     * Entry order must match selectMunePos values and the icon slots in dropDownMenu: notes,
     * favourites, recycle bin.
     */
    private void initDropMune() {
        listDropMunes = new ArrayList<>();
        listDropMunes.add("笔记");
        listDropMunes.add("收藏");
        listDropMunes.add("回收站");
    }

    /**
     * Search needs a logged-in user and the downloaded note-mark file. When the file is missing,
     * HomeActivity starts its download and search is not opened this time. Search is always opened
     * with folderId 1.
     */
    @Override
    public void onClick(View view) {
        int _id = view.getId();
        if (_id == R.id.llMy) {
            Jump(UserCenterActivity.class);
        } else if (_id == R.id.tvSearch) {
            if (!userLoginPrompt()) {
                return;
            }
            if (!FileUtils.isFileExist(UrlUtils.getNoteMarkPath(getActivity()))) {
                ((HomeActivity) getActivity()).goDownNoteMarkJsUrl();
                return;
            }
            intent = new Intent(getActivity(), NoteSearchActivity.class);
            intent.putExtra("folderId", 1L);
            Jump(intent);
        } else if (_id == R.id.tvTabName) {
            dropDownMenu(view);
        }
    }

    /**
     * Attaches the tab list below the title and preselects the current tab. The show and dismiss
     * callbacks flip the arrow icon on the title. Picking the tab already shown does nothing;
     * another tab runs switchNoteLists.
     */
    private void dropDownMenu(View view) {
        if (!userLoginPrompt()) {
            return;
        }
        XPopup.Builder _builder = new XPopup.Builder(getContext())
                .autoDismiss(false)
                .hasStatusBarShadow(false)
                .isLightStatusBar(true)
                .setPopupCallback(new SimpleCallback() {
                    @Override
                    public void onShow(BasePopupView popupView) {
                        super.onShow(popupView);
                        setCompoundDrawable(true);
                    }

                    @Override
                    public void onDismiss(BasePopupView popupView) {
                        super.onDismiss(popupView);
                        setCompoundDrawable(false);
                    }
                })
                .isCoverSoftInput(true)
                .hasShadowBg(false)
                .offsetX(XPopupUtils.dp2px(getActivity(), 15f))
                .setPos(selectMunePos)
                .atView(view);
        String[] _munes = listDropMunes.toArray(new String[0]);
        // Each slot gets its highlighted "_n" icon only when that tab is selected. For example,
        // selectMunePos 1 gives the plain note icon, the highlighted collect icon and the plain
        // recycle icon.
        int[] _icons = new int[3];
        _icons[0] = selectMunePos == 0 ? R.mipmap.icon_mune_note_n : R.mipmap.icon_mune_note;
        _icons[1] = selectMunePos == 1 ? R.mipmap.icon_note_mune_collect_n : R.mipmap.icon_note_mune_collect;
        _icons[2] = selectMunePos == 2 ? R.mipmap.icon_mune_recycle_n : R.mipmap.icon_mune_recycle;
        dropPopupView = _builder.asAttachList(_munes, _icons, new OnSelectListener() {
            @Override
            public void onSelect(int position, String text) {
                if (position == selectMunePos) {
                    return;
                }
                selectMunePos = position;
                switchNoteLists();
            }
        }, 0, 0).show();
    }

    /**
     * Reloads UserConfig through setLoginUser, then checks for a user. With none, it opens the
     * login dialog and sets dialogType to NOTE_LOGIN, so confirming jumps to QuickLoginActivity.
     * Callers stop when it returns false.
     */
    private Boolean userLoginPrompt() {
        setLoginUser();
        if (UserConfig.userBean == null) {
            dialogType = NOTE_LOGIN;
            showDialog("登录提醒", "您未登录，请登录后操作", "取消", "去登录", ContextCompat.getColor(getActivity(), R.color.themeBlack));
            return false;
        }
        return true;
    }

    private void setCompoundDrawable(Boolean isUp) {
        tvTabName.setCompoundDrawablesWithIntrinsicBounds(null, null,
                ContextCompat.getDrawable(getActivity(), isUp ? R.mipmap.icon_up_arraw : R.mipmap.icon_down_arraw), null);
    }

    /**
     * Resets the offset, the empty text and the folder for the chosen tab, then reloads from the
     * top. The favourites tab uses the collect endpoint. The notes tab and the recycle bin both
     * use noteLists and differ only in folderId, 1 or 0.
     */
    private void switchNoteLists() {
        tvTabName.setText(listDropMunes.get(selectMunePos));
        emptyView.setVisibility(View.GONE);
        start = 0;
        emptyView.setEmptyTxt(getString(selectMunePos == 0 ? R.string.note_empty
                : selectMunePos == 1 ? R.string.collect_empty : R.string.recycle_empty));
        folderId = selectMunePos == 2 ? 0 : 1;
        // Must run before the request, because testingSync reads these local notes when the reply
        // arrives.
        listDaoNotes = DaoManager.getInstance(getActivity()).getNoNoteLists(folderId);
        if (selectMunePos == 0) {
            getNoteLists(2);
        } else if (selectMunePos == 1) {
            getNoteCollectLists(2);
        } else {
            getNoteLists(2);
        }
        if (dropPopupView != null && dropPopupView.isShow()) {
            dropPopupView.dismiss();
        }
    }

    /**
     * The avatar is redrawn only when the user object differs from the one seen last time. The
     * delayed task runs loadNote before it updates userBean, so loadNote still compares against
     * the previous user and can detect a login change.
     */
    @Override
    public void ResumeDatas() {
        setLoginUser();
        if (UserConfig.userBean != userBean) {
            setUserInfo();
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadNote();
                userBean = UserConfig.userBean;
            }
        }, 50);
    }

    private void loadNote() {
        // A different logged-in user resets the view to the notes tab and reloads from the server.
        // Logged out, the list is built only from the local notes of the notes folder.
        if (UserConfig.userBean != null && UserConfig.userBean != userBean) {
            // Local notes are read from the notes folder, which the list is reset to below.
            listDaoNotes = DaoManager.getInstance(getActivity()).getNoNoteLists(1L);
            emptyView.setVisibility(View.GONE);
            selectMunePos = 0;
            start = 0;
            folderId = 1;
            tvTabName.setText(listDropMunes.get(selectMunePos));
            getNoteLists(2);
        } else if (UserConfig.userBean == null) {
            listDaoNotes = DaoManager.getInstance(getActivity()).getNoNoteLists(1L);
            selectMunePos = 0;
            start = 0;
            folderId = 1;
            tvTabName.setText(listDropMunes.get(selectMunePos));
            listNotes.clear();
            if (listDaoNotes != null && listDaoNotes.size() > 0) {
                int _size = listDaoNotes.size();
                for (int i = 0; i < _size; i++) {
                    // selectMunePos is 0 here, so getNoteBean sets no createTime.
                    NoteBean _n = getNoteBean(listDaoNotes.get(i));
                    listNotes.add(_n);
                }
            }
            if (listNotes.size() == 0) {
                emptyView.setVisibility(View.VISIBLE);
            } else {
                emptyView.setVisibility(View.GONE);
            }
            noteAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The default avatar is set first, so logging out or a missing image URL leaves it in place.
     * Otherwise Glide loads the URL at 150 by 150 with 35 dp rounded corners, showing the default
     * while loading and on error.
     */
    private void setUserInfo() {
        ivUserAvatar.setImageResource(R.mipmap.icon_default_avatar);
        if (UserConfig.userBean != null && UserConfig.userBean.getUserInfo() != null
                && !TextUtils.isEmpty(UserConfig.userBean.getUserInfo().getImgUrl())) {
            RoundedCorners _roundedCorners = new RoundedCorners(XPopupUtils.dp2px(getActivity(), 35f));
            RequestOptions _options = new RequestOptions();
            _options = RequestOptions.bitmapTransform(_roundedCorners).override(150, 150)
                    .error(R.mipmap.icon_default_avatar).placeholder(R.mipmap.icon_default_avatar);
            Glide.with(getActivity()).load(UserConfig.userBean.getUserInfo().getImgUrl()).apply(_options).into(ivUserAvatar);
        }
    }

    @Override
    public void setDatas() {

    }

    /**
     * Builds the query from the shared paging state. The reply goes to onSuccess, and the
     * NOTELISTS tag lets onFailure recognise a failed list load.
     */
    private void getNoteLists(int isFoot) {
        params = new HashMap<>();
        params.put("folderId", "" + folderId);
        params.put("start", "" + start);
        params.put("num", "" + num);
        params.put("order", order);
        sendParams(apiAskService.noteLists(params), isFoot, NOTELISTS);
    }

    /**
     * The favourites request sends only the offset and page size, with no folder or order.
     */
    private void getNoteCollectLists(int isFoot) {
        params = new HashMap<>();
        params.put("start", "" + start);
        params.put("num", "" + num);
        sendParams(apiAskService.noteCollectLists(params), isFoot, NOTELISTS);
    }

    @Override
    public void setListener() {
        llMy.setOnClickListener(this);
        tvSearch.setOnClickListener(this);
        tvTabName.setOnClickListener(this);
        swipeRefresh.setOnRefreshListener(this);
        noteListsMoreView.setOnNoteMoreListener(this);
        // Load-more fires only when no page request is pending and the adapter reports more pages.
        // The adapter learns this from the notenum >= num check in the NOTE_LISTS case.
        recyclerNotes.addOnScrollListener(new OnLoadMoreListener() {
            @Override
            protected void onLoading(int visibleCount, int totalCount) {
                if (!loading && noteAdapter.getLoading()) {
                    loading = true;
                    if (selectMunePos == 0) {
                        getNoteLists(0);
                    } else if (selectMunePos == 1) {
                        getNoteCollectLists(0);
                    } else {
                        getNoteLists(0);
                    }
                }
            }
        });
    }

    /**
     * Recycle-bin items cannot be opened; a tap offers recovery through the NOTE_RECYCLE dialog
     * instead. Other tabs open the editor only when two conditions hold:
     * ObsUtils.getAliOssStsToken returns non-null (otherwise an expired event is posted) and the
     * note-mark file exists. The editor receives the local DAO id.
     */
    @Override
    public void OnItemClick(View view, int position) {
        if (position >= 0 && position < listNotes.size() && !isEdit) {
            if (selectMunePos == 2) {
                selectPosition = position;
                dialogType = NOTE_RECYCLE;
                showDialog("操作提醒", "回收站内容需先恢复后操作", "取消", "恢复", ContextCompat.getColor(getActivity(), R.color.themeRed));
            } else {
                if (ObsUtils.getAliOssStsToken(getActivity(), "data", false) == null) {
                    sendObsExpiredEvent(ObsExpiredMsgTypeEnum.ALIOOS, 0);
                    return;
                }
                if (!FileUtils.isFileExist(UrlUtils.getNoteMarkPath(getActivity()))) {
                    ((HomeActivity) getActivity()).goDownNoteMarkJsUrl();
                    return;
                }
                TodoNote _daoNote = DaoManager.getInstance(getActivity()).findTodoNote(listNotes.get(position).getNkey());
                if (_daoNote != null) {
                    isEdit = true;
                    intent = new Intent(getActivity(), NoteEditorActivity.class);
                    intent.putExtra("noteId", _daoNote.getId());
                    Jump(intent);
                }
                // Sent even when no local note was found, so isEdit cannot stay set and block
                // later taps.
                handler.sendEmptyMessageDelayed(NOTE_EDIT, 500);
            }
        }
    }

    @Override
    public void OnItemLongClick(View view, int position) {

    }

    /**
     * Records the position before the popup opens, because every more-view callback reads
     * selectPosition. The second setTitle argument is false only in the recycle bin.
     */
    @Override
    public void OnItemMoreClick(View view, int position) {
        if (position >= 0 && position < listNotes.size()) {
            selectPosition = position;
            noteListsMoreView.setTitle(listNotes.get(position).getTitle(), selectMunePos != 2);
            new XPopup.Builder(getActivity()).asCustom(noteListsMoreView).show();
        }
    }

    /**
     * Maps the reply body's class to a message code and hands it to the handler, so list changes
     * run on the handler's looper. A body of any other class keeps what at 0 and falls to the
     * handler's default case. A null body is handled as a failure.
     */
    @Override
    public void onSuccess(Response response, int isFoot, Object obj) {
        super.onSuccess(response, isFoot, obj);
        if (response.body() != null) {
            // A new Message is created each time, since the previous one may still be in the
            // queue.
            msg = new Message();
            if (response.body() instanceof NoteListsBean) {
                msg.what = NOTE_LISTS;
            } else if (response.body() instanceof NoteRenameBean) {
                msg.what = NOTE_RENAME;
            } else if (response.body() instanceof NoteRecyclingBean) {
                msg.what = NOTE_DEL;
            } else if (response.body() instanceof NoteRecoverBean) {
                msg.what = NOTE_RECOVER;
            } else if (response.body() instanceof NoteDestroyBean) {
                msg.what = NOTE_DESTROY;
            } else if (response.body() instanceof NoteCodeBean) {
                msg.what = NOTE_CODE;
            } else if (response.body() instanceof NoteSetPwdBean) {
                msg.what = NOTE_PWD;
            }
            msg.obj = response.body();
            handler.sendMessage(msg);
        } else {
            onFailure(null, isFoot, obj);
        }
    }

    /**
     * Acts only on list requests. It clears the paging flag after 250 ms and stops the refresh
     * spinner after 100 ms. Any exception in this block is swallowed, including the
     * NullPointerException from calling toString on a null obj.
     */
    @Override
    public void onFailure(Throwable t, int isFoot, Object obj) {
        super.onFailure(t, isFoot, obj);
        try {
            if (obj.toString().equals(NOTELISTS)) {
                handler.sendEmptyMessageDelayed(NOTE_LOADING, 250);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        swipeRefresh.setRefreshing(false);
                    }
                }, 100);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Bound to the looper of the thread that builds the fragment. All list edits and their adapter
     * notifications run here, one message at a time.
     */
    private Handler handler = new Handler(Looper.myLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case NOTE_LISTS:
                    // An offset of 0 means the first page, so old items are dropped and the grid
                    // is scrolled back to the top first.
                    if (start == 0) {
                        if (listNotes.size() > 0) {
                            recyclerNotes.scrollToPosition(0);
                        }
                        listNotes.clear();
                    }
                    noteListsBean = (NoteListsBean) msg.obj;
                    if (noteListsBean != null && noteListsBean.getStateCode() == 0 && noteListsBean.getData() != null) {
                        // Taken before the merge steps, because testingRepeat can remove items
                        // from the page and testingSync can add local ones.
                        notenum = noteListsBean.getData().size();
                        // Order matters. Overlap with the shown list is dropped first, then the
                        // DAO is updated from the server items, then local notes are merged into
                        // the page by updateTime.
                        testingRepeat(noteListsBean.getData());
                        testingDaoNote();
                        testingSync();
                        int _itemCount = listNotes.size();
                        listNotes.addAll(noteListsBean.getData());
                        // More pages are expected only after a full server page: with num 30, a
                        // page of 30 keeps paging on and a page of 29 ends it. Paging is passed as
                        // off on the favourites tab.
                        noteAdapter.setLoading(notenum >= num, selectMunePos != 1);
                        if (start > 0) {
                            noteAdapter.notifyItemRangeChanged(_itemCount, noteListsBean.getData().size() + 1);
                        } else {
                            noteAdapter.notifyDataSetChanged();
                        }
                        // Advances by the server count only, since merged local notes take no
                        // place in the server's offset.
                        start += notenum;
                    }
                    swipeRefresh.setRefreshing(false);
                    if (listNotes.size() == 0) {
                        emptyView.setVisibility(View.VISIBLE);
                    } else {
                        emptyView.setVisibility(View.GONE);
                    }
                    sendEmptyMessageDelayed(NOTE_LOADING, 100);
                    break;
                // With a non-empty code, the share URL and page path become the configured
                // prefixes plus the code, and HomeActivity shows the share sheet. A vio of null or
                // 0 also posts a TXT moderation event for the selected note. State 60010 opens the
                // password prompt instead.
                case NOTE_CODE:
                    noteCodeBean = (NoteCodeBean) msg.obj;
                    if (noteCodeBean != null) {
                        if (noteCodeBean.getStateCode() == 0 && noteCodeBean.getData() != null) {
                            if (!TextUtils.isEmpty(noteCodeBean.getData().getCode())) {
                                shareData.setUrl(SharedUtils.getShareUrl(getActivity()) + noteCodeBean.getData().getCode());
                                shareData.setPath(SharedUtils.getShareMpNotePath(getActivity()) + noteCodeBean.getData().getCode());
                                ((HomeActivity) getActivity()).showShare(shareData);
                            }
                            if (noteCodeBean.getData().getVio() == null || noteCodeBean.getData().getVio() == 0) {
                                ModerationEventMsg _msg = new ModerationEventMsg();
                                _msg.setType(ModerationTypeEnum.TXT);
                                _msg.setKey(listNotes.get(selectPosition).getNkey());
                                EventBus.getDefault().post(_msg);
                            }
                        } else if (noteCodeBean.getStateCode() == 60010) {
                            ToastUtils.show(getActivity(), "请先设置访问密码");
                            setNotePwd();
                        }
                    }
                    break;
                // Shows the server message. On state 0, the returned accessPwd is stored on the
                // local note at selectPosition.
                case NOTE_PWD:
                    noteSetPwdBean = (NoteSetPwdBean) msg.obj;
                    if (noteSetPwdBean != null) {
                        ToastUtils.show(getActivity(), noteSetPwdBean.getMsg());
                        if (noteSetPwdBean.getStateCode() == 0) {
                            TodoNote _note = getTodoNote();
                            if (_note != null) {
                                DaoManager.getInstance(getActivity()).updateTodoNoteAccessPwd(_note.getId(), noteSetPwdBean.getData().getAccessPwd());
                            }
                        }
                    }
                    break;
                case SCROLL_TOP:
                    recyclerNotes.scrollToPosition(0);
                    break;
                // Puts a note not yet shown at the top. Scrolling happens now and again through
                // SCROLL_TOP 100 ms later, so the new first item is in view. start grows by one
                // because the server list now has one more item before the offset.
                case NOTE_LISTS_INSERT:
                    noteBean = (NoteBean) msg.obj;
                    if (noteBean != null) {
                        recyclerNotes.scrollToPosition(0);
                        handler.sendEmptyMessageDelayed(SCROLL_TOP, 100);
                        listNotes.add(0, noteBean);
                        noteAdapter.notifyItemInserted(topIndex);
                        start++;
                    }
                    if (emptyView.getVisibility() == View.VISIBLE) {
                        emptyView.setVisibility(View.GONE);
                    }
                    break;
                // Moves an edited note to the top. The fresh copy is inserted at 0, which pushes
                // the old copy to _updatepos + 1; that copy is removed 50 ms later, after the
                // insert has started. For example, a note at 3 is inserted at 0 and its old copy
                // is removed from 4.
                case NOTE_LISTS_UPDATE:
                    noteBean = (NoteBean) msg.obj;
                    int _updatepos = msg.arg1;
                    if (noteBean != null) {
                        recyclerNotes.scrollToPosition(0);
                        handler.sendEmptyMessageDelayed(SCROLL_TOP, 100);
                        listNotes.add(0, noteBean);
                        noteAdapter.notifyItemInserted(topIndex);
                        if (_updatepos >= 0 && listNotes.size() > _updatepos + 1) {
                            postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    listNotes.remove(_updatepos + 1);
                                    noteAdapter.notifyItemRemoved(_updatepos + topIndex + 1);
                                }
                            }, 50);
                        }
                    }
                    break;
                // Recycle-bin version of the move to top. A note not yet listed (_delpos < 0) is a
                // new item, so start grows by one.
                case NOTE_LISTS_DELADD:
                    noteBean = (NoteBean) msg.obj;
                    int _delpos = msg.arg1;
                    if (noteBean != null) {
                        recyclerNotes.scrollToPosition(0);
                        handler.sendEmptyMessageDelayed(SCROLL_TOP, 100);
                        listNotes.add(0, noteBean);
                        noteAdapter.notifyItemInserted(topIndex);
                        if (_delpos >= 0 && listNotes.size() > _delpos + 1) {
                            postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    listNotes.remove(_delpos + 1);
                                    noteAdapter.notifyItemRemoved(_delpos + topIndex + 1);
                                }
                            }, 50);
                        }
                        if (_delpos < 0) {
                            start += 1;
                        }
                    }
                    if (emptyView.getVisibility() == View.VISIBLE) {
                        emptyView.setVisibility(View.GONE);
                    }
                    break;
                // Favourites version of the move to top, with the same offset rule for notes not
                // yet listed.
                case NOTE_LISTS_COLLECTED:
                    noteBean = (NoteBean) msg.obj;
                    int _collectpos = msg.arg1;
                    if (noteBean != null) {
                        recyclerNotes.scrollToPosition(0);
                        handler.sendEmptyMessageDelayed(SCROLL_TOP, 100);
                        listNotes.add(0, noteBean);
                        noteAdapter.notifyItemInserted(topIndex);
                        if (_collectpos >= 0 && listNotes.size() > _collectpos + 1) {
                            postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    listNotes.remove(_collectpos + 1);
                                    noteAdapter.notifyItemRemoved(_collectpos + topIndex + 1);
                                }
                            }, 50);
                        }
                        if (_collectpos < 0) {
                            start += 1;
                        }
                    }
                    if (emptyView.getVisibility() == View.VISIBLE) {
                        emptyView.setVisibility(View.GONE);
                    }
                    break;
                // Replaces an item in place: the new bean goes in at the index, the old one shifts
                // to index + 1 and is removed there. Only that one position is redrawn.
                case NOTE_LISTS_COLLECT:
                    noteBean = (NoteBean) msg.obj;
                    int _uncollectpos = msg.arg1;
                    if (noteBean != null) {
                        if (_uncollectpos >= 0 && listNotes.size() > _uncollectpos) {
                            listNotes.add(_uncollectpos, noteBean);
                            listNotes.remove(_uncollectpos + 1);
                            noteAdapter.notifyItemRangeChanged(_uncollectpos, 1);
                        }
                    }
                    break;
                case NOTE_LISTS_UNCOLLECT:
                    int _selectpos = msg.arg1;
                    if (_selectpos >= 0 && listNotes.size() > _selectpos) {
                        listNotes.remove(_selectpos);
                        noteAdapter.notifyItemRemoved(_selectpos + topIndex);
                    }
                    if (listNotes.size() == 0) {
                        emptyView.setVisibility(View.VISIBLE);
                    }
                    break;
                // start shrinks only for items with a server id above 0. Local-only items were
                // never counted in the server offset.
                case NOTE_LISTS_DELETE:
                    _selectpos = msg.arg1;
                    if (_selectpos >= 0 && listNotes.size() > _selectpos) {
                        if (listNotes.get(_selectpos).getId() > 0) {
                            start--;
                        }
                        listNotes.remove(_selectpos);
                        noteAdapter.notifyItemRemoved(_selectpos + topIndex);
                    }
                    if (listNotes.size() == 0) {
                        emptyView.setVisibility(View.VISIBLE);
                    }
                    break;
                // Same in-place replacement as NOTE_LISTS_COLLECT, used after a note's image
                // changes.
                case NOTE_LISTS_UP:
                    noteBean = (NoteBean) msg.obj;
                    int _upimagepos = msg.arg1;
                    if (noteBean != null) {
                        if (_upimagepos >= 0 && listNotes.size() > _upimagepos) {
                            listNotes.add(_upimagepos, noteBean);
                            listNotes.remove(_upimagepos + 1);
                            noteAdapter.notifyItemRangeChanged(_upimagepos, 1);
                        }
                    }
                    break;
                // On state 0, noteTitle from the rename dialog is written to the local note, a
                // list UPDATE event is posted, and a mark-list TITLE event carries the new title.
                // noteTitle is then cleared.
                case NOTE_RENAME:
                    noteRenameBean = (NoteRenameBean) msg.obj;
                    if (noteRenameBean != null) {
                        ToastUtils.show(getActivity(), noteRenameBean.getMsg());
                        if (noteRenameBean.getStateCode() == 0) {
                            TodoNote _note = getTodoNote();
                            if (_note != null) {
                                DaoManager.getInstance(getActivity()).updateTodoNoteRename(_note.getId(), noteTitle);
                                sendNoteListMsg(NoteListTypeEnum.UPDATE, _note.getKey());
                                ObsMarkListsEventMsg _msg = new ObsMarkListsEventMsg();
                                _msg.setTitle(noteTitle);
                                _msg.setType(ObsMarkListsEnum.TITLE);
                                _msg.setNoteId(_note.getId());
                                _msg.setTimeStamp(TimeUtils.getCurrentTime());
                                EventBus.getDefault().post(_msg);
                            }
                            noteTitle = "";
                        }
                    }
                    break;
                // States 0 and 10016 both move the local note to folder 0 and post a DELETE list
                // event. Only state 0 also posts the mark-list DEL event with del 1.
                case NOTE_DEL:
                    noteRecyclingBean = (NoteRecyclingBean) msg.obj;
                    if (noteRecyclingBean != null) {
                        ToastUtils.show(getActivity(), noteRecyclingBean.getMsg());
                        if (noteRecyclingBean.getStateCode() == 0 || noteRecyclingBean.getStateCode() == 10016) {
                            TodoNote _note = getTodoNote();
                            if (_note != null) {
                                DaoManager.getInstance(getActivity()).updateTodoNoteFolderId(_note.getId(), 0L);
                                sendNoteListMsg(NoteListTypeEnum.DELETE, _note.getKey());
                                if (noteRecyclingBean.getStateCode() == 0) {
                                    ObsMarkListsEventMsg _msg = new ObsMarkListsEventMsg();
                                    _msg.setDel(1);
                                    _msg.setType(ObsMarkListsEnum.DEL);
                                    _msg.setNoteId(_note.getId());
                                    _msg.setTimeStamp(TimeUtils.getCurrentTime());
                                    EventBus.getDefault().post(_msg);
                                }
                            }
                        }
                    }
                    break;
                // States 0 and 60005 both move the local note back to folder 1, post a RECOVER
                // list event and add a "recover" handle record. Only state 0 posts the mark-list
                // event with del 0.
                case NOTE_RECOVER:
                    noteRecoverBean = (NoteRecoverBean) msg.obj;
                    if (noteRecoverBean != null) {
                        ToastUtils.show(getActivity(), noteRecoverBean.getMsg());
                        if (noteRecoverBean.getStateCode() == 0 || noteRecoverBean.getStateCode() == 60005) {
                            TodoNote _note = getTodoNote();
                            if (_note != null) {
                                DaoManager.getInstance(getActivity()).updateTodoNoteFolderId(_note.getId(), 1L);
                                sendNoteListMsg(NoteListTypeEnum.RECOVER, _note.getKey());
                                HandleUtils.addHandleRecord(getActivity(), "recover");
                                if (noteRecoverBean.getStateCode() == 0) {
                                    ObsMarkListsEventMsg _msg = new ObsMarkListsEventMsg();
                                    _msg.setDel(0);
                                    _msg.setType(ObsMarkListsEnum.DEL);
                                    _msg.setNoteId(_note.getId());
                                    _msg.setTimeStamp(TimeUtils.getCurrentTime());
                                    EventBus.getDefault().post(_msg);
                                }
                            }
                        }
                    }
                    break;
                // States 0 and 10016 both set the local folder to -1 and post a DESTROY list
                // event. Only state 0 posts the mark-list event with del -1.
                case NOTE_DESTROY:
                    noteDestroyBean = (NoteDestroyBean) msg.obj;
                    if (noteDestroyBean != null) {
                        ToastUtils.show(getActivity(), noteDestroyBean.getMsg());
                        if (noteDestroyBean.getStateCode() == 0 || noteDestroyBean.getStateCode() == 10016) {
                            TodoNote _note = getTodoNote();
                            if (_note != null) {
                                DaoManager.getInstance(getActivity()).updateTodoNoteFolderId(_note.getId(), -1L);
                                sendNoteListMsg(NoteListTypeEnum.DESTROY, _note.getKey());
                                if (noteDestroyBean.getStateCode() == 0) {
                                    ObsMarkListsEventMsg _msg = new ObsMarkListsEventMsg();
                                    _msg.setDel(-1);
                                    _msg.setType(ObsMarkListsEnum.DEL);
                                    _msg.setNoteId(_note.getId());
                                    _msg.setTimeStamp(TimeUtils.getCurrentTime());
                                    EventBus.getDefault().post(_msg);
                                }
                            }
                        }
                    }
                    break;
                case NOTE_LOADING:
                    loading = false;
                    break;
                case NOTE_EDIT:
                    isEdit = false;
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Reloads the current tab using the current start value. onRefresh instead resets start to 0
     * first.
     */
    @Override
    public void Refresh() {
        if (selectMunePos == 0) {
            getNoteLists(2);
        } else if (selectMunePos == 1) {
            getNoteCollectLists(2);
        } else {
            getNoteLists(2);
        }
    }

    /**
     * Runs after 500 ms. With no logged-in user it only stops the spinner, since nothing can be
     * fetched.
     */
    @Override
    public void onRefresh() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                start = 0;
                if (UserConfig.userBean != null) {
                    if (selectMunePos == 0) {
                        getNoteLists(0);
                    } else if (selectMunePos == 1) {
                        getNoteCollectLists(0);
                    } else {
                        getNoteLists(0);
                    }
                } else {
                    swipeRefresh.setRefreshing(false);
                }
            }
        }, 500);
    }

    /**
     * dialogType was set by whichever action opened the dialog, so one confirm button serves every
     * dialog kind.
     */
    @Override
    protected void onDialogConfirm() {
        if (dialogType == NOTE_LOGIN) {
            Jump(QuickLoginActivity.class);
        } else if (dialogType == NOTE_DELETE) {
            TodoNote _note = getTodoNote();
            if (_note == null) {
                return;
            }
            // A note with no user id or no server id exists only locally. It is moved in the DAO
            // and announced by event, with no request sent. From the notes or favourites tab it
            // goes to folder 0; in the recycle bin it is set to -1.
            if (_note.getUserId() <= 0 || _note.getNoteId() <= 0) {
                if (selectMunePos != 2) {
                    DaoManager.getInstance(getActivity()).updateTodoNoteFolderId(_note.getId(), 0L);
                    sendNoteListMsg(NoteListTypeEnum.DELETE, _note.getKey());
                } else {
                    DaoManager.getInstance(getActivity()).updateTodoNoteFolderId(_note.getId(), -1L);
                    sendNoteListMsg(NoteListTypeEnum.DESTROY, _note.getKey());
                }
                return;
            }
            if (!NetworkUtils.isNetworkState(getActivity())) {
                showDialog("网络提示", "请检查您的网络是否畅通！", "取消", "确定", ContextCompat.getColor(getActivity(), R.color.themeBlack));
                return;
            }
            // Inside the recycle bin, delete means destroy; elsewhere it moves the note to the
            // recycle bin on the server.
            if (selectMunePos == 2) {
                Call<NoteDestroyBean> _call = apiAskService.noteDestroy(_note.getNoteId());
                sendParams(_call, "销毁中...", 1, null);
            } else {
                Call<NoteRecyclingBean> _call = apiAskService.noteRecycling(_note.getNoteId());
                sendParams(_call, 1);
            }
        } else if (dialogType == NOTE_RECYCLE) {
            // Recovery is for VIP users only. Non-VIP users get the upgrade dialog, whose confirm
            // goes to VipRechargeActivity with source RCVR.
            if (!((BaseActivity) getActivity()).isUserVip()) {
                showDialog("会员提醒", "此功能会员用户独享", "取消",
                        "升级VIP", Color.parseColor("#181818"));
                // switch the dialog type once the current dialog has finished animating
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dialogType = VIPUPRECOVER;
                    }
                }, XPopup.getAnimationDuration() + 50);
                return;
            }
            TodoNote _note = getTodoNote();
            if (_note == null) {
                return;
            }
            // Local-only notes are recovered in the DAO and by event without a request, like the
            // local delete path.
            if (_note.getUserId() <= 0 || _note.getNoteId() <= 0) {
                DaoManager.getInstance(getActivity()).updateTodoNoteFolderId(_note.getId(), 1L);
                sendNoteListMsg(NoteListTypeEnum.RECOVER, _note.getKey());
                HandleUtils.addHandleRecord(getActivity(), "recover");
                return;
            }
            if (!NetworkUtils.isNetworkState(getActivity())) {
                showDialog("网络提示", "请检查您的网络是否畅通！", "取消",
                        "确定", ContextCompat.getColor(getActivity(), R.color.themeBlack));
                return;
            }
            Call<NoteRecoverBean> _call = apiAskService.noteRecover(_note.getNoteId());
            sendParams(_call, "恢复中...", 1, null);
        } else if (dialogType == VIPUPRECOVER) {
            intent = new Intent(getActivity(), VipRechargeActivity.class);
            intent.putExtra("source", "RCVR");
            Jump(intent);
        } else if (dialogType == VIPUPSHARE) {
            intent = new Intent(getActivity(), VipRechargeActivity.class);
            intent.putExtra("source", "SHRL");
            Jump(intent);
        }
    }

    /**
     * Posts an event asking for the expired storage token to be renewed. type is passed as the
     * refresh value.
     */
    private void sendObsExpiredEvent(ObsExpiredMsgTypeEnum typeEnum, int type) {
        ObsExpiredEventMsg msg = new ObsExpiredEventMsg();
        msg.setType(typeEnum);
        msg.setReply(true);
        msg.setRefresh(type);
        EventBus.getDefault().post(msg);
    }

    /**
     * Acts only in the recycle bin; recovery itself runs through the NOTE_RECYCLE branch of
     * onDialogConfirm.
     */
    @Override
    public void onNoteRecover() {
        if (selectMunePos != 2) {
            return;
        }
        dialogType = NOTE_RECYCLE;
        showDialog("恢复提醒", "内容恢复后请在笔记中查看", "取消", "恢复", ContextCompat.getColor(getActivity(), R.color.themeRed));
    }

    /**
     * Filled with title, description and image in onNoteShare. The NOTE_CODE case adds the URL and
     * path once the share code arrives, then shows it.
     */
    private ShareData shareData;

    /**
     * Unsaved notes, logged-out users, users failing isUserHandle and an offline network each stop
     * the share. Image URLs get the share suffix plus ",align_50", and the align part is dropped
     * for tall images. For example, pw 100 and ph 90: 100 < 90 fails, so the share image keeps
     * align; 100 * 4 / 5 = 80 < 90 holds, so the mp image drops it.
     */
    @Override
    public void onNoteShare() {
        TodoNote _note = getTodoNote();
        if (_note != null) {
            if (_note.getUserId() <= 0 || _note.getNoteId() <= 0) {
                ToastUtils.show(getActivity(), "内容未保存，请先保存再分享");
                return;
            }
        }
        if (!userLoginPrompt()) {
            return;
        }
        if (!((BaseActivity) getActivity()).isUserHandle()) {
            dialogType = VIPUPSHARE;
            showDialog("会员提醒", "此功能会员用户独享", "取消",
                    "升级VIP", Color.parseColor("#181818"));
            return;
        }
        if (!NetworkUtils.isNetworkState(getActivity())) {
            showDialog("网络提示", "请检查您的网络是否畅通！", "取消", "确定", ContextCompat.getColor(getActivity(), R.color.themeBlack));
            return;
        }
        shareData = new ShareData();
        shareData.setTitle(listNotes.get(selectPosition).getTitle());
        shareData.setDesc(listNotes.get(selectPosition).getDescription());
        if (!TextUtils.isEmpty(listNotes.get(selectPosition).getImgUrl())) {
            shareData.setImgUrl(listNotes.get(selectPosition).getImgUrl() + SharedUtils.getShareSuffix(getActivity()) + ",align_50");
            shareData.setMpImgUrl(listNotes.get(selectPosition).getImgUrl() + SharedUtils.getShareMpSuffix(getActivity()) + ",align_50");
            if (listNotes.get(selectPosition).getPh() > 0 && listNotes.get(selectPosition).getPw() > 0) {
                if (listNotes.get(selectPosition).getPw() < listNotes.get(selectPosition).getPh()) {
                    shareData.setImgUrl(listNotes.get(selectPosition).getImgUrl() + SharedUtils.getShareSuffix(getActivity()));
                }
                if (listNotes.get(selectPosition).getPw() * 4 / 5 < listNotes.get(selectPosition).getPh()) {
                    shareData.setMpImgUrl(listNotes.get(selectPosition).getImgUrl() + SharedUtils.getShareMpSuffix(getActivity()));
                }
            }
        }
        getCode();
    }

    /**
     * Requests a share code for the server id of the selected note. The reply is handled in the
     * NOTE_CODE case.
     */
    private void getCode() {
        Call<NoteCodeBean> _call = apiAskService.getNoteCode(listNotes.get(selectPosition).getId());
        sendParams(_call, 0);
    }

    /**
     * Holds the name typed in the rename dialog until the server replies. NOTE_RENAME reads it and
     * clears it on success.
     */
    private String noteTitle;

    /**
     * Only notes saved on the server can be renamed. The field is prefilled with the current title
     * only when the note has a custom title. Input is capped at 50 characters and passed through
     * the rename filter, and the cursor is placed at the end of any prefilled text.
     */
    @Override
    public void onNoteRename() {
        TodoNote _note = getTodoNote();
        if (_note != null) {
            if (_note.getUserId() <= 0 || _note.getNoteId() <= 0) {
                ToastUtils.show(getActivity(), "内容未保存，请先保存再命名");
                return;
            }
            basePopupView = new XPopup.Builder(getActivity())
                    .setPopupCallback(new SimpleCallback() {
                        @Override
                        public void onShow(BasePopupView popupView) {
                            super.onShow(popupView);
                            if (popupView != null) {
                                EditText _editText = ((InputConfirmPopupView) popupView).getEditText();
                                if (_editText != null) {
                                    _editText.setInputType(InputType.TYPE_CLASS_TEXT);
                                    _editText.setFilters(new InputFilter[]{
                                            new InputFilter.LengthFilter(50),
                                            InputFilterUtils.getRenameInputFilter(getActivity())
                                    });
                                    _editText.setSelection(!TextUtils.isEmpty(_editText.getText()) ?
                                            _editText.getText().length() : 0);
                                }
                            }
                        }
                    })
                    .hasStatusBarShadow(false)
                    .autoDismiss(false)
                    .dismissOnBackPressed(false)
                    .dismissOnTouchOutside(false)
                    .autoOpenSoftInput(true)
                    .asInputConfirm("重命名", "",
                            _note != null && _note.getIsCustomTitle() ? _note.getTitle() : null,
                            "请输入名称", new OnInputConfirmListener() {
                                @Override
                                public void onConfirm(String text) {
                                    if (TextUtils.isEmpty(text)) {
                                        ToastUtils.show(getActivity(), "请输入名称");
                                        return;
                                    }
                                    noteTitle = text;
                                    if (basePopupView != null) {
                                        basePopupView.dismiss();
                                    }
                                    goNoteRename();
                                }
                            })
                    .setConfirmText("保存")
                    .show();
        }
    }

    /**
     * Checks the network, then sends the rename keyed by the note's server id. The reply comes
     * back as NOTE_RENAME.
     */
    private void goNoteRename() {
        if (TextUtils.isEmpty(noteTitle)) {
            return;
        }
        if (!NetworkUtils.isNetworkState(getActivity())) {
            showDialog("网络提示", "请检查您的网络是否畅通！", "取消", "确定", ContextCompat.getColor(getActivity(), R.color.themeBlack));
            return;
        }
        TodoNote _note = getTodoNote();
        if (_note == null) {
            return;
        }
        Call<NoteRenameBean> _call = apiAskService.noteRename(_note.getNoteId(), noteTitle);
        sendParams(_call, "保存中...", 1, null);
    }

    /**
     * Opens the history of the selected note by its local DAO id, using the COMMON history type.
     */
    @Override
    public void onNoteSeeHistory() {
        if (!userLoginPrompt()) {
            return;
        }
        TodoNote _note = getTodoNote();
        if (_note != null) {
            intent = new Intent(getActivity(), NoteHistoryActivity.class);
            intent.putExtra("noteId", _note.getId());
            intent.putExtra("type", MarkHistoryTypeEnum.COMMON);
            Jump(intent);
        }
    }

    @Override
    public void onNoteSeeExport() {
        if (!userLoginPrompt()) {
            return;
        }
        TodoNote _note = getTodoNote();
        if (_note != null) {
            intent = new Intent(getActivity(), NoteExportActivity.class);
            intent.putExtra("noteId", _note.getId());
            Jump(intent);
        }
    }

    /**
     * The dialog wording and the button text depend on whether the recycle bin is shown, matching
     * the destroy or move split in onDialogConfirm.
     */
    @Override
    public void onNoteDelete() {
        dialogType = NOTE_DELETE;
        showDialog("删除提醒", selectMunePos == 2 ? "您确定要彻底删除当前笔记吗？" : "您确定要删除当前笔记吗？", "取消", selectMunePos == 2 ? "彻底删除" : "删除", ContextCompat.getColor(getActivity(), R.color.themeRed));
    }

    /**
     * Looks up the local note behind the selected item by its nkey. Returns null when
     * selectPosition is out of range or the DAO has no such note.
     */
    private TodoNote getTodoNote() {
        if (selectPosition >= 0 && selectPosition < listNotes.size()) {
            return DaoManager.getInstance(getActivity()).findTodoNote(listNotes.get(selectPosition).getNkey());
        }
        return null;
    }

    /**
     * Posts a list-change event for the note with this key; handleNoteLists takes events of this
     * kind.
     */
    private void sendNoteListMsg(NoteListTypeEnum type, String nkey) {
        NoteListEventMsg msg = new NoteListEventMsg();
        msg.setType(type);
        msg.setKey(nkey);
        EventBus.getDefault().post(msg);
    }

    /**
     * Drops from the front of a new page the items that are already shown. It searches the shown
     * list from the end for the page's first id and removes as many items as lie from that match
     * to the end. For example, 30 shown items with a match at index 27 remove 3 from the page.
     * With no match, nothing is removed.
     */
    private void testingRepeat(List<NoteBean> lets) {
        if (lets == null || lets.size() == 0) {
            return;
        }
        if (listNotes.size() == 0) {
            return;
        }
        int _size = listNotes.size();
        int _interval = 0;
        for (int i = _size - 1; i >= 0; i--) {
            if (lets.get(0).getId() == listNotes.get(i).getId()) {
                _interval = _size - i;
                break;
            }
        }
        for (int i = 0; i < _interval; i++) {
            if (lets.size() > 0) {
                lets.remove(0);
            }
        }
    }

    /**
     * Writes the server page into the local store. Missing notes are added. Existing ones take the
     * server title when it is custom (isTitle 1) and differs or the local title is empty, and they
     * take the server folder when it differs.
     */
    private void testingDaoNote() {
        if (noteListsBean == null || noteListsBean.getData() == null || noteListsBean.getData().size() == 0) {
            return;
        }
        int _size = noteListsBean.getData().size();
        for (int i = 0; i < _size; i++) {
            TodoNote _note = DaoManager.getInstance(getActivity()).findTodoNote(noteListsBean.getData().get(i).getNkey());
            if (_note == null) {
                DaoManager.getInstance(getActivity()).addNote(noteListsBean.getData().get(i));
            } else {
                if (noteListsBean.getData().get(i).getIsTitle() == 1) {
                    if (TextUtils.isEmpty(_note.getTitle()) || !noteListsBean.getData().get(i).getTitle().equals(_note.getTitle())) {
                        DaoManager.getInstance(getActivity()).updateTodoNoteRename(_note.getId(), noteListsBean.getData().get(i).getTitle());
                    }
                }
                if (noteListsBean.getData().get(i).getFolderId() != _note.getFolderId()) {
                    DaoManager.getInstance(getActivity()).updateTodoNoteFolderId(_note.getId(), noteListsBean.getData().get(i).getFolderId());
                }
            }
        }
    }

    /**
     * Merges local notes into the page. Notes with a server id are reconciled through
     * setNoNoteSync. Local-only notes are inserted when their updateTime lies in the window from
     * lastTime up to, but not including, starTime; this is skipped on the favourites tab. On an
     * empty page, local notes older than the last shown item, or older than now if none is shown,
     * are added.
     */
    private void testingSync() {
        if (noteListsBean == null) {
            return;
        }
        if (noteListsBean.getData() == null) {
            noteListsBean.setData(new ArrayList<NoteBean>());
        }
        if (noteListsBean.getData().size() > 0) {
            // The first page reaches up to the current time. Later pages are bounded by their own
            // first item's updateTime.
            Long _starTime = start == 0 ? TimeUtils.getCurrentTime() :
                    TimeUtils.dateToTime(noteListsBean.getData().get(0).getUpdateTime());
            // A full page is bounded below by its last item's time. A short page is the last one,
            // so 0 admits every older local note. For example, a full page from 10:00 down to 9:00
            // takes a local note at 9:30 and leaves one at 8:50 for the next page.
            Long _lastTime = notenum >= num ?
                    TimeUtils.dateToTime(noteListsBean.getData().get(noteListsBean.getData().size() - 1).getUpdateTime()) : 0;
            if (listDaoNotes != null && listDaoNotes.size() > 0) {
                int _size = listDaoNotes.size();
                for (int i = 0; i < _size; i++) {
                    TodoNote _nt = listDaoNotes.get(i);
                    if (_nt.getNoteId() > 0) {
                        setNoNoteSync(_nt);
                    } else if (selectMunePos != 1) {
                        if (_nt.getUpdateTime() < _starTime && _nt.getUpdateTime() >= _lastTime) {
                            addNote(_nt);
                        }
                    }
                }
            }
        } else {
            if (selectMunePos != 1) {
                if (listDaoNotes != null && listDaoNotes.size() > 0) {
                    int _size = listDaoNotes.size();
                    Long _lastTime = listNotes.size() > 0 ? TimeUtils.dateToTime(listNotes.get(listNotes.size() - 1).getUpdateTime()) :
                            TimeUtils.getCurrentTime();
                    for (int i = 0; i < _size; i++) {
                        TodoNote _nt = listDaoNotes.get(i);
                        if (_nt.getUpdateTime() < _lastTime) {
                            addNote(_nt);
                        }
                    }
                }
            }
        }
    }

    /**
     * Finds the server item with this note's id. When the local copy is newer, its title,
     * description and image replace the server values. A matched item is marked not synced whether
     * or not it was overwritten.
     */
    private void setNoNoteSync(TodoNote tn) {
        if (noteListsBean == null || noteListsBean.getData() == null || noteListsBean.getData().size() == 0) {
            return;
        }
        int _size = noteListsBean.getData().size();
        for (int i = 0; i < _size; i++) {
            if (tn.getNoteId() == noteListsBean.getData().get(i).getId()) {
                if (tn.getUpdateTime() > TimeUtils.dateToTime(noteListsBean.getData().get(i).getUpdateTime())) {
                    noteListsBean.getData().get(i).setTitle(tn.getTitle());
                    noteListsBean.getData().get(i).setDescription(tn.getDescription());
                    String _url = tn.getImgUrl();
                    if (!TextUtils.isEmpty(_url)) {
                        // Same image URL rewrite as in getNoteBean: a URL containing the images
                        // marker is rebuilt under the configured base URL for the note's key.
                        String _string = "/assets/note/images/";
                        if (_url.toLowerCase().indexOf(_string) > -1) {
                            if (_url.toLowerCase().indexOf("/assets/note/images/success/") > -1) {
                                _string = "/assets/note/images/success/";
                            }
                            boolean _tagency = _string.equals("/assets/note/images/success/");
                            String _u = SharedUtils.getImgBaseUrl(getActivity(), _tagency == true ? "img" : "transfer");
                            _url = _u + (_u.endsWith("/") ? "" : "/") + "todo.list" + "/" + tn.getKey() + "/" + _url.substring(_url.toLowerCase().indexOf(_string) + _string.length()) + ".WEBP";
                        }
                        noteListsBean.getData().get(i).setImgUrl(_url);
                    }
                }
                noteListsBean.getData().get(i).setSync(false);
                break;
            }
        }
    }

    /**
     * Inserts before the first page item whose updateTime is not newer than the local note,
     * keeping newest-first order. For example, times 12, 10, 8 and a local 9 put the note at index
     * 2. A note older than all items is appended.
     */
    private void addNote(TodoNote tn) {
        if (noteListsBean == null || noteListsBean.getData() == null) {
            return;
        }
        int _size = noteListsBean.getData().size();
        NoteBean _add = getNoteBean(tn);
        int i = 0;
        for (; i < _size; i++) {
            if (tn.getUpdateTime() >= TimeUtils.dateToTime(noteListsBean.getData().get(i).getUpdateTime())) {
                noteListsBean.getData().add(i, _add);
                break;
            }
        }
        if (i == _size) {
            noteListsBean.getData().add(_add);
        }
    }

    /**
     * Reloads the local notes of the current folder first, so a later page merge sees the change.
     * Each event type then goes to a helper that queues one handler message.
     */
    public void handleNoteLists(NoteListEventMsg msg) {
        if (msg == null) {
            return;
        }
        listDaoNotes = DaoManager.getInstance(getActivity()).getNoNoteLists(folderId);
        switch (msg.getType()) {
            case UPDATE:
                updateNoteLists(msg.getKey());
                break;
            case DELETE:
                delNoteLists(msg.getKey());
                break;
            case COLLECTED:
                updateCollectNoteLists(msg.getKey());
                break;
            case UNCOLLECT:
                delCollectNoteLists(msg.getKey());
                break;
            case RECOVER:
                recoverNoteLists(msg.getKey());
                break;
            case DESTROY:
                destroyNoteLists(msg.getKey());
                break;
            case UPIMG:
                updateImgNoteLists(msg.getKey());
                break;
            default:
                break;
        }
    }

    /**
     * Ignored in the recycle bin. On the notes tab, the note is inserted at the top or moved
     * there. On favourites, only a listed note is replaced in place. An unlisted note on
     * favourites leaves what at 0, which the handler ignores.
     */
    private void updateNoteLists(String nkey) {
        if (TextUtils.isEmpty(nkey)) {
            return;
        }
        if (selectMunePos == 2) {
            return;
        }
        TodoNote _note = DaoManager.getInstance(getActivity()).findTodoNote(nkey);
        if (_note == null) {
            return;
        }
        int _pos = getNoteListsIdx(nkey);
        NoteBean _bean = getNoteBean(_note);
        msg = new Message();
        msg.obj = _bean;
        if (selectMunePos == 0) {
            if (_pos < 0) {
                msg.what = NOTE_LISTS_INSERT;
            } else {
                msg.arg1 = _pos;
                msg.what = NOTE_LISTS_UPDATE;
            }
        } else {
            if (_pos >= 0) {
                // Kept from the shown item, because getNoteBean on the favourites tab fills
                // createTime from updateTime.
                _bean.setCreateTime(listNotes.get(_pos).getCreateTime());
                msg.arg1 = _pos;
                msg.what = NOTE_LISTS_COLLECT;
            }
        }
        handler.sendMessage(msg);
    }

    /**
     * In the recycle bin, the deleted note is added at the top or moved there. On other tabs, it
     * is removed when listed.
     */
    private void delNoteLists(String nkey) {
        if (TextUtils.isEmpty(nkey)) {
            return;
        }
        TodoNote _note = DaoManager.getInstance(getActivity()).findTodoNote(nkey);
        if (_note == null) {
            return;
        }
        int _pos = getNoteListsIdx(nkey);
        msg = new Message();
        if (selectMunePos == 2) {
            NoteBean _bean = getNoteBean(_note);
            msg.what = NOTE_LISTS_DELADD;
            msg.arg1 = _pos;
            msg.obj = _bean;
            handler.sendMessage(msg);
        } else {
            if (_pos >= 0) {
                msg.what = NOTE_LISTS_DELETE;
                msg.arg1 = _pos;
                handler.sendMessage(msg);
            }
        }
    }

    /**
     * Removes the note when listed, on any tab.
     */
    private void destroyNoteLists(String nkey) {
        if (TextUtils.isEmpty(nkey)) {
            return;
        }
        TodoNote _note = DaoManager.getInstance(getActivity()).findTodoNote(nkey);
        if (_note == null) {
            return;
        }
        int _pos = getNoteListsIdx(nkey);
        if (_pos >= 0) {
            msg = new Message();
            msg.what = NOTE_LISTS_DELETE;
            msg.arg1 = _pos;
            handler.sendMessage(msg);
        }
    }

    /**
     * Ignored on the notes tab. Elsewhere the note is inserted at the top or moved there through
     * NOTE_LISTS_COLLECTED.
     */
    private void updateCollectNoteLists(String nkey) {
        if (TextUtils.isEmpty(nkey)) {
            return;
        }
        if (selectMunePos == 0) {
            return;
        }
        TodoNote _note = DaoManager.getInstance(getActivity()).findTodoNote(nkey);
        if (_note == null) {
            return;
        }
        int _pos = getNoteListsIdx(nkey);
        NoteBean _bean = getNoteBean(_note);
        msg = new Message();
        msg.obj = _bean;
        msg.arg1 = _pos;
        msg.what = NOTE_LISTS_COLLECTED;
        handler.sendMessage(msg);
    }

    /**
     * Ignored on the notes tab. Elsewhere a listed note is removed.
     */
    private void delCollectNoteLists(String nkey) {
        if (TextUtils.isEmpty(nkey)) {
            return;
        }
        if (selectMunePos == 0) {
            return;
        }
        TodoNote _note = DaoManager.getInstance(getActivity()).findTodoNote(nkey);
        if (_note == null) {
            return;
        }
        int _pos = getNoteListsIdx(nkey);
        if (_pos >= 0) {
            msg = new Message();
            msg.arg1 = _pos;
            msg.what = NOTE_LISTS_UNCOLLECT;
            handler.sendMessage(msg);
        }
    }

    /**
     * Ignored on favourites. On the notes tab, the recovered note is inserted or moved to the top;
     * in the recycle bin, it is removed when listed. An unlisted note in the bin leaves what at 0,
     * which the handler ignores.
     */
    private void recoverNoteLists(String nkey) {
        if (TextUtils.isEmpty(nkey)) {
            return;
        }
        if (selectMunePos == 1) {
            return;
        }
        TodoNote _note = DaoManager.getInstance(getActivity()).findTodoNote(nkey);
        if (_note == null) {
            return;
        }
        int _pos = getNoteListsIdx(nkey);
        NoteBean _bean = getNoteBean(_note);
        msg = new Message();
        msg.obj = _bean;
        if (selectMunePos == 0) {
            if (_pos < 0) {
                msg.what = NOTE_LISTS_INSERT;
            } else {
                msg.arg1 = _pos;
                msg.what = NOTE_LISTS_UPDATE;
            }
        } else {
            if (_pos >= 0) {
                msg.arg1 = _pos;
                msg.what = NOTE_LISTS_DELETE;
            }
        }
        handler.sendMessage(msg);
    }

    /**
     * Only a note already shown is redrawn. The new bean replaces it at the same index.
     */
    private void updateImgNoteLists(String nkey) {
        if (TextUtils.isEmpty(nkey)) {
            return;
        }
        TodoNote _note = DaoManager.getInstance(getActivity()).findTodoNote(nkey);
        if (_note == null) {
            return;
        }
        int _pos = getNoteListsIdx(nkey);
        if (_pos < 0) {
            return;
        }
        NoteBean _bean = getNoteBean(_note);
        msg = new Message();
        msg.obj = _bean;
        msg.arg1 = _pos;
        msg.what = NOTE_LISTS_UP;
        handler.sendMessage(msg);
    }

    /**
     * Returns the index of the first shown item whose nkey equals the given key, skipping items
     * with no key. Returns -1 for an empty key, an empty list or no match.
     */
    private int getNoteListsIdx(String nkey) {
        if (!TextUtils.isEmpty(nkey)) {
            if (listNotes == null || listNotes.size() == 0) {
                return -1;
            }
            int _size = listNotes.size();
            for (int i = 0; i < _size; i++) {
                if (TextUtils.isEmpty(listNotes.get(i).getNkey())) {
                    continue;
                }
                if (listNotes.get(i).getNkey().equals(nkey)) {
                    return i;
                }
            }
        }
        return -1;
    }

    private NoteBean getNoteBean(TodoNote tn) {
        NoteBean _nb = new NoteBean();
        _nb.setNkey(tn.getKey());
        _nb.setId(tn.getNoteId());
        _nb.setIsTitle(tn.getIsCustomTitle() ? 1 : 0);
        _nb.setTitle(tn.getTitle());
        _nb.setDescription(tn.getDescription());
        String _url = tn.getImgUrl();
        if (!TextUtils.isEmpty(_url)) {
            String _string = "/assets/note/images/";
            if (_url.toLowerCase().indexOf(_string) > -1) {
                if (_url.toLowerCase().indexOf("/assets/note/images/success/") > -1) {
                    _string = "/assets/note/images/success/";
                }
                boolean _tagency = _string.equals("/assets/note/images/success/");
                String _u = SharedUtils.getImgBaseUrl(getActivity(), _tagency == true ? "img" : "transfer");
                _url = _u + (_u.endsWith("/") ? "" : "/") + "todo.list" + "/" + tn.getKey() + "/" + _url.substring(_url.toLowerCase().indexOf(_string) + _string.length()) + ".WEBP";
            }
            _nb.setImgUrl(_url);
        }
        _nb.setUpdateTime(TimeUtils.timeToData(tn.getUpdateTime()));
        if (selectMunePos == 1) {
            // Only the favourites tab gets a createTime, taken from the update time.
            _nb.setCreateTime(TimeUtils.timeToData(tn.getUpdateTime()));
        }
        // Both the sync flag and the save flag copy the local status.
        _nb.setSync(tn.getStatus());
        _nb.setSave(tn.getStatus());
        return _nb;
    }

}
