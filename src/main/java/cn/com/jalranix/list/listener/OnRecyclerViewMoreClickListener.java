/*
 * Callback that receives the clicked view and its item position.
 */
package cn.com.jalranix.list.listener;

import android.view.View;

public interface OnRecyclerViewMoreClickListener {
    void OnItemMoreClick(View v, int position);

}
