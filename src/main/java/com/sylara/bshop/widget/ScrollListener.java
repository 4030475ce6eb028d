package com.sylara.bshop.widget;

/**
 * Receives the scroll offset and touch down/up of an ObservableScrollView.
 */
public interface ScrollListener {

    void onScrollChanged(int scrollX, int scrollY);

    void onTouchDown();

    void onTouchUp();
}
