/*
 * Lets the user type a note search keyword or tap a past one, records it through DaoManager and
 * opens NoteSearchListsActivity with the keyword and the folder id this screen received. The base
 * class lifecycle drives setup: initViews binds the widgets, initDatas reads folderId and prepares
 * the search box, setDatas builds the history chips, and setListener wires the clicks and the
 * keyboard search action. Both ways of searching end in addKeyWord, which saves the keyword,
 * navigates, and rebuilds the history 100 ms later. Clearing history goes through the base dialog,
 * with dialogType set to HISTORYCLEAR so onDialogConfirm knows which action was confirmed.
 */
package cn.com.jalranix.list.activity;

import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import cn.com.jalranix.lib.activity.BaseActivity;
import cn.com.jalranix.lib.utils.ToastUtils;
import cn.com.jalranix.lib.view.ClearEditText;
import cn.com.jalranix.lib.view.FlowLayout;
import cn.com.jalranix.list.R;
import cn.com.jalranix.list.dao.DaoManager;
import cn.com.jalranix.list.dao.TodoSearch;

import com.lxj.xpopup.util.XPopupUtils;

import java.util.List;

/*************************************************************
 * 备忘-笔记条目搜索
 */
public class NoteSearchActivity extends BaseActivity {

    private RelativeLayout rlAppBack;
    private ClearEditText etSearch; // 搜索关键字
    private TextView tvHistoryTitle;
    private ImageButton ibtnClearHistory;
    private TextView tvSearchEmpty;
    private FlowLayout flHistorys;

    /**
     * Handler created with the activity and used only to delay the history refresh after a search.
     */
    private Handler handler = new Handler();

    /**
     * Stored in dialogType before showDialog; onDialogConfirm compares against it to run the
     * clear.
     */
    private static final int HISTORYCLEAR = 20001;  // 清空记录
    /**
     * Prefix put on each history chip's tag so onClick can tell chips from other clicked views;
     * the keyword "milk" gets the tag "KEYWORD:milk".
     */
    private static final String KEYWORD = "KEYWORD:";

    /**
     * Last history list loaded by setHistoryLists; the clear button checks it to skip the dialog
     * when there is nothing to clear.
     */
    private List<TodoSearch> listTodoSearchs;
    /**
     * Read from the intent once and forwarded unchanged with every search.
     */
    private Long folderId;

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.rlAppBack:

                finish();
                break;
            case R.id.ibtnClearHistory: // 清空搜索记录
                // Nothing was loaded, or onDialogConfirm already emptied the list: a toast is
                // shown and no dialog opens.
                if(listTodoSearchs == null || listTodoSearchs.size() == 0) {
                    ToastUtils.show(this, "无搜索记录，无需清除！");
                    return;
                }

                dialogType = HISTORYCLEAR;
                showDialog("操作提醒","您确定要清空所有搜索历史记录？", "取消", "确定", ContextCompat.getColor(this, R.color.themeRed));
                break;
            default:
                // Any other clicked view ends up here; only history chips carry a tag with the
                // KEYWORD prefix, so views without one are ignored.
                Object object = view.getTag();

                if(object != null && !TextUtils.isEmpty(object.toString()) && object.toString().startsWith(KEYWORD)){ // 历史记录关键词点击时
                    // Strips the prefix back off, so the tag "KEYWORD:milk" searches "milk" again.
                    addKeyWord(object.toString().replace(KEYWORD, ""));
                }
                break;
        }
    }

    @Override
    public void setContentView() {
        setContentView(R.layout.activity_note_search);
    }

    @Override
    public void initViews() {

        rlAppBack = findViewById(R.id.rlAppBack);
        etSearch = findViewById(R.id.etSearch);
        tvHistoryTitle = findViewById(R.id.tvHistoryTitle);
        ibtnClearHistory = findViewById(R.id.ibtnClearHistory);
        tvSearchEmpty = findViewById(R.id.tvSearchEmpty);
        flHistorys = findViewById(R.id.flHistorys);

    }

    @Override
    public void initDatas() {
        // Falls back to 1 when the caller passes no folderId.
        folderId = getIntent().getLongExtra("folderId", 1L);

        setFakeBoldText(tvHistoryTitle);

        // Shows a search key on the soft keyboard, which reaches the editor listener as
        // IME_ACTION_SEARCH.
        etSearch.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        etSearch.setInputType(EditorInfo.TYPE_CLASS_TEXT);
        etSearch.requestFocus();
    }

    @Override
    public void setDatas() {
        setHistoryLists(); // 设置历史记录
    }

    /*****************************************************
     * 设置搜索历史记录
     */
    private void setHistoryLists() {
        // The same first argument 1 is passed when adding and clearing records below.
        listTodoSearchs = DaoManager.getInstance(this).getSearchRecords(1, 20);
        // Missing or empty history shows the empty hint in place of the chip area.
        if(listTodoSearchs == null || listTodoSearchs.size() == 0){
            tvSearchEmpty.setVisibility(View.VISIBLE);
            flHistorys.setVisibility(View.GONE);
            return;
        }

        tvSearchEmpty.setVisibility(View.GONE);
        flHistorys.setVisibility(View.VISIBLE);
        // One LayoutParams object is shared by every chip: 6 dp margins left and right, 7 dp top
        // and bottom.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );

        layoutParams.setMargins(XPopupUtils.dp2px(this,6), XPopupUtils.dp2px(this,7),
                XPopupUtils.dp2px(this,6), XPopupUtils.dp2px(this,7));

        int historyLen = listTodoSearchs.size();

        // Drops the previous chips so a refresh after a search does not duplicate them.
        flHistorys.removeAllViews();
        for(int k=0; k<historyLen; k++){
            TextView textView = new TextView(NoteSearchActivity.this);
            textView.setText(listTodoSearchs.get(k).getKeyWord());
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            textView.setTextColor(ContextCompat.getColor(this, R.color.color555));
            textView.setPadding(XPopupUtils.dp2px(this,15),XPopupUtils.dp2px(this,5),
                    XPopupUtils.dp2px(this,15), XPopupUtils.dp2px(this,5) );
            textView.setGravity(Gravity.CENTER);
            textView.setBackgroundResource(R.drawable.btn_tag_selector);
            textView.setLayoutParams(layoutParams);
            // onClick reads this tag, not the displayed text, to find the keyword.
            textView.setTag(KEYWORD + listTodoSearchs.get(k).getKeyWord());
            // Chips route to this activity's onClick, where they fall into the default branch.
            textView.setOnClickListener(this);
            flHistorys.addView(textView);
        }
    }

    @Override
    public void setListener() {
        rlAppBack.setOnClickListener(this);
        ibtnClearHistory.setOnClickListener(this);

        etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Accepts the keyboard search action or an Enter key event; event can be null for
                // editor actions, hence the null check.
                if (actionId == EditorInfo.IME_ACTION_SEARCH || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    // Whitespace-only input counts as empty once trimmed.
                    if(!TextUtils.isEmpty(etSearch.getText().toString().trim())){
                        addKeyWord(etSearch.getText().toString().trim());
                        etSearch.setText("");
                        // After a search the action is reported as not handled, leaving default
                        // handling to run.
                        return false;
                    }else {
                        ToastUtils.show(NoteSearchActivity.this, getString(R.string.search_hit));
                    }

                    // Empty input: the toast is shown and the action is reported as handled.
                    return true;
                }

                return false;
            }
        });
    }

    private void addKeyWord(String keyWord){
        // Saves the keyword before navigating so the delayed refresh includes it.
        DaoManager.getInstance(NoteSearchActivity.this).addSearckKeyWord(keyWord, 1);

        intent = new Intent(NoteSearchActivity.this, NoteSearchListsActivity.class);
        intent.putExtra("keyWord", keyWord);
        intent.putExtra("folderId", folderId);
        Jump(intent);

        // Rebuilds the chips 100 ms later, so the new keyword is listed when the user comes back.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                setHistoryLists(); // 重新刷新搜索记录列表
            }
        }, 100);
    }


    /*************************************************************
     * 对话框选择确定后，进行具体逻辑操作
     */
    @Override
    protected void onDialogConfirm() {
        if(dialogType == HISTORYCLEAR){
            // Deletes stored records, then clears the chip views and shows the empty hint without
            // reloading from the DAO.
            DaoManager.getInstance(NoteSearchActivity.this).delAllSearchRecord(1); // 清空搜索记录
            flHistorys.removeAllViews();
            flHistorys.setVisibility(View.GONE);
            tvSearchEmpty.setVisibility(View.VISIBLE);

            // Empties the cached list so the next tap on the clear button gets the toast instead
            // of the dialog.
            if(listTodoSearchs != null && listTodoSearchs.size() > 0) {
                listTodoSearchs.clear();
            }
        }
    }
}
