package cn.com.jalranix.lib.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import cn.com.jalranix.lib.R;
import cn.com.jalranix.lib.listener.WifiListener;

/**
 * Page loader laid over a screen's content: a spinner while loading, or a no-network notice with
 * a retry button. It starts hidden and blocks touches to the content while shown.
 */
public class LoadingView extends FrameLayout {
    private View loadingBox;
    private View noWifiBox;
    private WifiListener wifiListener;

    public LoadingView(Context context) {
        this(context, null);
    }

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.loading_view, this, true);
        loadingBox = findViewById(R.id.loadingBox);
        noWifiBox = findViewById(R.id.noWifiBox);
        // Clickable so touches on the overlay are consumed and never reach the content below.
        setClickable(true);
        setVisibility(GONE);
        findViewById(R.id.tvLoadingRetry).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // 重新加载：先切回加载状态再通知页面
                setLoading();
                if (wifiListener != null) {
                    wifiListener.Refresh();
                }
            }
        });
    }

    public void setWifiListener(WifiListener wifiListener) {
        this.wifiListener = wifiListener;
    }

    // 无网络状态
    public void setNoWifi() {
        // Calls super to skip the override, which would switch back to the spinner.
        super.setVisibility(VISIBLE);
        loadingBox.setVisibility(GONE);
        noWifiBox.setVisibility(VISIBLE);
    }

    private void setLoading() {
        noWifiBox.setVisibility(GONE);
        loadingBox.setVisibility(VISIBLE);
    }

    /**
     * Showing the view always shows the spinner; the no-network state is entered only through
     * setNoWifi.
     */
    @Override
    public void setVisibility(int visibility) {
        // Only the hidden-to-shown change resets to the spinner, so showing it again during
        // no-network keeps the retry notice. The null check covers calls made before the
        // constructor assigns loadingBox.
        if (visibility == VISIBLE && getVisibility() != VISIBLE && loadingBox != null) {
            setLoading();
        }
        super.setVisibility(visibility);
    }
}
