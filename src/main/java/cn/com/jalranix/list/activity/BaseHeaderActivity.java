/*
 * Gives activities a shared title bar: initHeader binds the header view and makes this activity
 * its listener, after which the title and right-button text can be set, and the back button closes
 * the screen.
 */
package cn.com.jalranix.list.activity;

import android.text.TextUtils;

import androidx.recyclerview.widget.LinearLayoutManager;

import cn.com.jalranix.lib.activity.BaseActivity;
import cn.com.jalranix.list.R;
import cn.com.jalranix.list.view.HeaderView;

public abstract class BaseHeaderActivity extends BaseActivity implements HeaderView.OnHeaderListener {
    protected LinearLayoutManager linearLayoutManager; //滚动配置

    private HeaderView headerView;
    //标题的的初始化和右侧按钮的不同设置
    protected void initHeader() {
        headerView = (HeaderView)findViewById(R.id.headerView);
        if(headerView != null) headerView.setOnHeaderListener(this);
    }

    protected void setAppTitle(String title) {
        // Does nothing if initHeader has not run yet or the text is empty, so the previous title
        // stays shown.
        if(headerView != null && !TextUtils.isEmpty(title)) {
            headerView.setAppTitle(title);
        }
    }

    protected void setAppRight(String right) {
        if(headerView != null && !TextUtils.isEmpty(right)) {
            headerView.setAppRight(right);
        }
    }

    @Override
    public void onAppRight() {}

    @Override
    public void onAppBack() {
        finish();
    }

}
