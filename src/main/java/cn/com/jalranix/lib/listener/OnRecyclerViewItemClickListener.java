/*
 * Receives click and long-click events for a list item with its position.
 */
package cn.com.jalranix.lib.listener;

import android.view.View;

public interface OnRecyclerViewItemClickListener {
    void OnItemClick(View view, int postion);
    void OnItemLongClick(View view, int postion);
}
