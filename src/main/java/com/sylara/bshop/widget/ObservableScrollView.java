/*
 * Passes every scroll offset change and the start and end of each touch to one optional
 * ScrollListener. All scrolling and touch handling still go to ScrollView unchanged.
 */
package com.sylara.bshop.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * A ScrollView that reports its scroll offset and touch down/up to a ScrollListener.
 */
public class ObservableScrollView extends ScrollView {

    private ScrollListener scrollListener;

    public ObservableScrollView(Context context) {
        super(context);
    }

    public ObservableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnScrollListener(ScrollListener listener) {
        this.scrollListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // Calls super first, so ScrollView's own scroll handling has run before the listener hears
        // of it.
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollListener != null) {
            scrollListener.onScrollChanged(l, t);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (scrollListener != null) {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    scrollListener.onTouchDown();
                    break;
                case MotionEvent.ACTION_UP:
                // A cancel also counts as the end of the touch, so the listener still sees the
                // touch end when the gesture is taken away from this view.
                case MotionEvent.ACTION_CANCEL:
                    scrollListener.onTouchUp();
                    break;
                default:
                    break;
            }
        }
        // The event always reaches ScrollView, whatever the listener does, so scrolling is
        // unaffected.
        return super.onTouchEvent(ev);
    }
}
