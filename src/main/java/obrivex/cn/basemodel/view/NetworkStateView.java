/*
 * Overlay view that covers the page content with one centred status text. Each show method sets
 * the text and whether a tap should refresh, and showSuccess hides the overlay. It starts hidden,
 * so nothing covers the content until a state is shown.
 */
package obrivex.cn.basemodel.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * 盖在内容上的页面状态：加载中、加载失败、无网络、无数据；成功时隐藏。失败和无网络时点击可刷新。
 */
public class NetworkStateView extends FrameLayout {
    private final TextView tv_state;
    private boolean refreshable;
    private OnRefreshListener mRefreshListener;

    public NetworkStateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.WHITE);
        tv_state = new TextView(context);
        tv_state.setGravity(Gravity.CENTER);
        tv_state.setTextColor(Color.DKGRAY);
        addView(tv_state, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap calls the listener only in the failure and no-network states; taps while
                // loading or empty do nothing.
                if (refreshable && mRefreshListener != null) {
                    mRefreshListener.onRefresh();
                }
            }
        });
        setVisibility(GONE);
    }

    public void showLoading() {
        showState("加载中…", false);
    }

    public void showError() {
        showState("加载失败，点击重试", true);
    }

    public void showNoNetwork() {
        showState("网络不可用，点击重试", true);
    }

    public void showEmpty() {
        showState("暂无数据", false);
    }

    public void showSuccess() {
        setVisibility(GONE);
    }

    private void showState(String text, boolean refresh) {
        tv_state.setText(text);
        // refreshable follows the latest state shown. showSuccess leaves it as it is, but a hidden
        // view gets no taps.
        refreshable = refresh;
        setVisibility(VISIBLE);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        mRefreshListener = listener;
    }

    public interface OnRefreshListener {
        void onRefresh();
    }
}
