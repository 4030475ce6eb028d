// Stand-in for the pull-to-refresh library's PullToRefreshBase (served only as sources without the members the app calls): a FrameLayout holding the wrapped list; pull gestures are not implemented.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public abstract class PullToRefreshBase<T extends View> extends FrameLayout {

    public enum Mode {
        DISABLED
    }

    public interface OnLastItemVisibleListener {
        void onLastItemVisible();
    }

    private final T refreshableView;
    private OnLastItemVisibleListener onLastItemVisibleListener;

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        refreshableView = createRefreshableView(context, attrs);
        addView(refreshableView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    /** Makes the wrapped view; called from the constructor, so subclass fields are not set yet. */
    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    /** Adds view as the last row of the wrapped list. */
    public abstract void setSecondFooterLayout(View view);

    public T getRefreshableView() {
        return refreshableView;
    }

    /** Pull gestures are not implemented, so every mode behaves as DISABLED. */
    public void setMode(Mode mode) {
    }

    /** No refresh indicator is ever shown, so there is nothing to hide. */
    public void onRefreshComplete() {
    }

    public void setOnLastItemVisibleListener(OnLastItemVisibleListener listener) {
        onLastItemVisibleListener = listener;
    }

    /** Subclasses call this when the last item of the wrapped list comes into view. */
    protected void onLastItemVisible() {
        if (onLastItemVisibleListener != null) {
            onLastItemVisibleListener.onLastItemVisible();
        }
    }
}
