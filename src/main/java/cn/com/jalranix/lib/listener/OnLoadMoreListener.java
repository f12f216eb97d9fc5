/*
 * Watches RecyclerView scroll events and asks the subclass to load more when a downward scroll
 * reaches the end. onScrollStateChanged records whether a drag or fling is in progress, and
 * onScrolled uses that flag and the scroll direction before looking up the last fully visible
 * position.
 */
package cn.com.jalranix.lib.listener;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

/**
 * Calls onLoading while the user scrolls down and the last item (the adapter's footer) is fully
 * visible. Works with LinearLayoutManager and StaggeredGridLayoutManager; callers guard against
 * repeated calls themselves.
 */
public abstract class OnLoadMoreListener extends RecyclerView.OnScrollListener {
    private boolean isScrolling = false;

    @Override
    public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);
        // Settling counts too, so a fling that reaches the bottom after the finger lifts still
        // triggers; idle clears the flag.
        isScrolling = newState == RecyclerView.SCROLL_STATE_DRAGGING || newState == RecyclerView.SCROLL_STATE_SETTLING;
    }

    @Override
    public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        // Positive dy means moving toward the end; upward and zero-distance callbacks are skipped.
        if (!isScrolling || dy <= 0) return;
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        // Stays -1 for other layout managers or when nothing is fully visible, which never equals
        // countItem - 1 once countItem > 0.
        int lastItem = -1;
        if (layoutManager instanceof StaggeredGridLayoutManager) {
            int[] positions = ((StaggeredGridLayoutManager) layoutManager).findLastCompletelyVisibleItemPositions(null);
            for (int position : positions) {
                // The largest position over all spans is the furthest item shown, e.g. spans {17,
                // 19} give 19.
                lastItem = Math.max(lastItem, position);
            }
        } else if (layoutManager instanceof LinearLayoutManager) {
            // GridLayoutManager extends LinearLayoutManager, so grids take this branch.
            lastItem = ((LinearLayoutManager) layoutManager).findLastCompletelyVisibleItemPosition();
        }
        int countItem = layoutManager == null ? 0 : layoutManager.getItemCount();
        // E.g. 21 items with index 20 fully visible calls onLoading(21, 20), and again on each
        // further downward scroll event.
        if (countItem > 0 && lastItem == countItem - 1) {
            onLoading(countItem, lastItem);
        }
    }

    // 加载更多
    protected abstract void onLoading(int countItem, int lastItem);
}
