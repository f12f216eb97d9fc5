package cn.com.jalranix.lib.listener;

/**
 * Activity初始化需要的方法
 */
public interface OnInitListener {
    /**
     * Expected to be called in the order listed, starting with the layout.
     */
    void setContentView();   //设置应用布局
    void initViews(); //初始化视图
    void initDatas(); //初始化数据
    void setListener();   //设置各类监听事件
    void setDatas();   //设置赋值数据
    void ResumeDatas();   //Resume中设置赋值
}
