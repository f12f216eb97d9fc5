/*
 * Shows a bottom sheet of actions for a note, built on the XPopup library's BottomPopupView, in
 * one of two modes. The normal mode lists share, rename, history, export and delete; the other
 * mode shows a recover action and relabels delete. The caller sets a title and mode through
 * setTitle, which may run before or after the content views exist. The values are stored in fields
 * and applied by setDatas at that point and again when the views are bound. Each action tap is
 * passed to OnNoteMoreListener, and then the sheet closes.
 */
package cn.com.jalranix.list.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.jalranix.list.R;

import com.lxj.xpopup.core.BottomPopupView;
import com.lxj.xpopup.util.XPopupUtils;

public class NoteListsMoreView extends BottomPopupView implements View.OnClickListener {
    private TextView tvNoteTitle; //标题
    private LinearLayout llNoteRecover, llNoteMore;
    private TextView tvShareLink,tvRename, tvSeeHistory, tvSeeExport, tvDelete, tvCancel, tvRecover;
    private OnNoteMoreListener onNoteMoreListener;
    private String title;
    /**
     * true selects the normal actions group and false selects the recover group. It starts as
     * true, so a sheet shown without setTitle uses the normal mode.
     */
    private Boolean more = true;

    public void setOnNoteMoreListener(OnNoteMoreListener onNoteMoreListener) {
        this.onNoteMoreListener = onNoteMoreListener;
    }

    public NoteListsMoreView(Context context) {
        super(context);
    }

    /**
     * This can run before the content views are bound; setDatas null-checks them, and assignViews
     * repeats the call once the views exist.
     */
    public void setTitle(String title, Boolean more) {
        this.title = title;
        this.more = more;
        setDatas();
    }

    @Override
    protected void initPopupContent() {
        super.initPopupContent();
        // The views must be bound first, because setListener calls methods on them without null
        // checks.
        assignViews();
        setListener();
    }

    private void assignViews() {

        tvNoteTitle = findViewById(R.id.tvNoteTitle);
        llNoteRecover = findViewById(R.id.llNoteRecover);
        tvRecover = findViewById(R.id.tvRecover);

        llNoteMore = findViewById(R.id.llNoteMore);
        tvShareLink = findViewById(R.id.tvShareLink);
        tvRename = findViewById(R.id.tvRename);
        tvSeeHistory = findViewById(R.id.tvSeeHistory);
        tvSeeExport = findViewById(R.id.tvSeeExport);
        tvDelete = findViewById(R.id.tvDelete);
        tvCancel = findViewById(R.id.tvCancel);
        int appWidth = XPopupUtils.getAppWidth(getContext());
        // The title takes five sevenths of the app width, with one seventh as margin on each side.
        // For a width of 1080 the title is 771 wide with 154 margins, and integer division leaves
        // one pixel spare. The vertical margins are 14dp above and 12.5dp below, converted to
        // pixels.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(appWidth * 5 / 7, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(appWidth / 7, XPopupUtils.dp2px(getContext(), 14f), appWidth / 7, XPopupUtils.dp2px(getContext(), 12.5f));
        tvNoteTitle.setLayoutParams(layoutParams);

        setDatas();
    }

    private void setDatas() {
        if (!TextUtils.isEmpty(title)) {
            if (tvNoteTitle != null) tvNoteTitle.setText(title);
        }

        if (llNoteMore != null) {
            llNoteMore.setVisibility(more ? VISIBLE : GONE);
        }
        if (llNoteRecover != null) {
            llNoteRecover.setVisibility(more ? GONE : VISIBLE);
        }
        if (tvDelete != null) {
            // The label is "删除" in normal mode and "彻底删除" in recover mode.
            tvDelete.setText(more ? "删除" : "彻底删除");
        }
    }

    //监听事件
    private void setListener() {
        tvRecover.setOnClickListener(this);
        tvShareLink.setOnClickListener(this);
        tvRename.setOnClickListener(this);
        tvSeeHistory.setOnClickListener(this);
        tvSeeExport.setOnClickListener(this);
        tvDelete.setOnClickListener(this);
        tvCancel.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Without a listener, taps are ignored and the sheet stays open.
        if (onNoteMoreListener == null) return;
        if (v.getId() == R.id.tvShareLink) {
            onNoteMoreListener.onNoteShare();
        } else if (v.getId() == R.id.tvRename) {
            onNoteMoreListener.onNoteRename();
        } else if (v.getId() == R.id.tvSeeHistory) {
            onNoteMoreListener.onNoteSeeHistory();
        } else if (v.getId() == R.id.tvSeeExport) {
            onNoteMoreListener.onNoteSeeExport();
        } else if (v.getId() == R.id.tvDelete) {
            onNoteMoreListener.onNoteDelete();
        } else if (v.getId() == R.id.tvRecover) {
            onNoteMoreListener.onNoteRecover();
        }
        // Every tap that gets this far closes the sheet, including cancel, which has no branch of
        // its own.
        dismiss();
    }

    @Override
    protected int getImplLayoutId() {
        // The base class inflates this layout as the sheet content.
        return R.layout.note_lists_more_view;
    }

    public interface OnNoteMoreListener {
        void onNoteShare();

        void onNoteRename();

        void onNoteSeeHistory();

        void onNoteSeeExport();

        void onNoteDelete();

        void onNoteRecover();
    }
}
