/*
 * Lists the documents previously exported from one note and lets a member share a stored file. The
 * note id comes from the launching intent, and the export records are read from the local database
 * for that id; an empty-state message replaces the list when there are none. Tapping a record
 * rebuilds the file path, checks that the file is on disk, opens a share popup and logs the
 * action. Non-members instead get an upgrade prompt whose confirm button opens the VIP recharge
 * screen.
 */
package cn.com.jalranix.list.activity;

import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.com.jalranix.lib.listener.OnRecyclerViewItemClickListener;
import cn.com.jalranix.lib.utils.FileUtils;
import cn.com.jalranix.list.R;
import cn.com.jalranix.list.adapter.TodoDocsAdapter;
import cn.com.jalranix.list.dao.DaoManager;
import cn.com.jalranix.list.dao.TodoDocs;
import cn.com.jalranix.list.utils.HandleUtils;
import cn.com.jalranix.list.view.EmptyView;
import cn.com.jalranix.list.view.ShareDocView;

import com.luck.picture.lib.utils.ToastUtils;
import com.lxj.xpopup.XPopup;

import java.util.List;

public class NoteExportActivity extends BaseHeaderActivity implements OnRecyclerViewItemClickListener {

    //分享(pdf-msword)
    public static final String PDF = "pdf";
    public static final String WORD = "msword";

    /**
     * Tags the membership prompt in the inherited dialogType field so onDialogConfirm can tell
     * which dialog was confirmed.
     */
    private static final int VIPUP = 20001;

    private EmptyView emptyView; //空数据
    private RecyclerView recyclerDocs; //导出记录列表
    private ShareDocView shareDocView; //分享弹窗

    private List<TodoDocs> listTodoDocs;
    private TodoDocsAdapter todoDocsAdapter;

    private String docBasePath; //文稿地址
    private long noteId; //笔记ID

    @Override
    public void setContentView() {
        setContentView(R.layout.activity_note_export);
    }

    @Override
    public void initViews() {
        initHeader();
        recyclerDocs = (RecyclerView)findViewById(R.id.recyclerDocs);
        emptyView = (EmptyView)findViewById(R.id.emptyView);
        linearLayoutManager = new LinearLayoutManager(this);
        recyclerDocs.setLayoutManager(linearLayoutManager);
        shareDocView = new ShareDocView(this);
    }

    @Override
    public void initDatas() {
        // setAppTitle only takes effect because initHeader already bound the header in initViews.
        setAppTitle(getString(R.string.note_export));
        // A missing extra yields 0, which is passed unchanged to the database query.
        noteId = getIntent().getLongExtra("noteId", 0);
        listTodoDocs = DaoManager.getInstance(this).getTodoDocsLists(noteId);
        docBasePath = FileUtils.getDocBasePath(this);
    }

    @Override
    public void setDatas() {
        // The adapter is only created for a non-empty list, so item clicks can only arrive while
        // listTodoDocs holds records.
        if(listTodoDocs != null && listTodoDocs.size() > 0) {
            todoDocsAdapter = new TodoDocsAdapter(this, listTodoDocs, this);
            recyclerDocs.setAdapter(todoDocsAdapter);
        }else {
            emptyView.setVisibility(View.VISIBLE);
            emptyView.setEmptyTxt(getString(R.string.export_record_empty));
        }
    }

    @Override
    public void setListener() {}

    @Override
    public void OnItemClick(View view, int position) {
        if(position >= 0 && position <= (listTodoDocs.size() - 1)) {
            if(isUserHandle()) {
                TodoDocs docs = listTodoDocs.get(position);
                if(docs != null) {
                    // Files are stored under a folder named after the content type. For example,
                    // type "pdf" with title "Plan" gives docBasePath + "pdf/Plan.PDF", while any
                    // other type, such as "msword", gives "msword/Plan.DOCX".
                    String filePath = docBasePath + docs.getContentType() + "/" + docs.getTitle() + (docs.getContentType().equals(PDF) ? ".PDF" : ".DOCX");
                    if(!FileUtils.isFileExist(filePath)) {
                        ToastUtils.showToast(this, "文件已损坏！");
                        return;
                    }
                    shareDialog(filePath);
                    // The share is recorded only after the file check has passed and the popup has
                    // opened; the log key is chosen with the same PDF test used for the extension.
                    HandleUtils.addHandleRecord(this, docs.getContentType().equals(PDF) ? "share_pdf" : "share_doc");
                }
            }else {
                dialogType = VIPUP;
                showDialog("会员提醒", "此功能会员用户独享", "取消", "升级VIP", Color.parseColor("#181818"));
            }
        }
    }

    @Override
    protected void onDialogConfirm() {
        if(dialogType == VIPUP) {
            // The source extra tells the recharge screen which feature prompted the upgrade.
            intent = new Intent(this, VipRechargeActivity.class);
            intent.putExtra("source", "SHRD");
            Jump(intent);
        }
    }

    private void shareDialog(String filePath) {
        if(TextUtils.isEmpty(filePath)) return;
        shareDocView.setFilePath(filePath);
        new XPopup.Builder(this)
                .dismissOnBackPressed(true) //是否按返回键
                .dismissOnTouchOutside(true) //是否点击边缘
                .asCustom(shareDocView).show();
    }

    @Override
    public void OnItemLongClick(View view, int position) {}

    @Override
    public void onClick(View view) {}

}
