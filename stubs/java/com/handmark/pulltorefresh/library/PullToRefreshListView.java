// Stand-in for the pull-to-refresh library's PullToRefreshListView (served only as sources without setSecondFooterLayout): wraps a real ListView.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * The list gets an empty header row (as the library's hidden loading header), so item positions
 * are one past the adapter index.
 */
public class PullToRefreshListView extends PullToRefreshBase<ListView> {
    private AbsListView.OnScrollListener onScrollListener;

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ListView createRefreshableView(Context context, AttributeSet attrs) {
        ListView list = new ListView(context, attrs);
        list.setId(android.R.id.list);
        list.addHeaderView(new FrameLayout(context), null, false);
        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            private boolean lastVisible;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (onScrollListener != null) {
                    onScrollListener.onScrollStateChanged(view, scrollState);
                }
            }

            @Override
            public void onScroll(AbsListView view, int first, int visibleCount, int total) {
                ListView lv = (ListView) view;
                int lastRow = total - lv.getFooterViewsCount() - 1;
                boolean nowVisible = lastRow >= lv.getHeaderViewsCount() && first + visibleCount - 1 >= lastRow;
                if (nowVisible && !lastVisible) {
                    onLastItemVisible();
                }
                lastVisible = nowVisible;
                if (onScrollListener != null) {
                    onScrollListener.onScroll(view, first, visibleCount, total);
                }
            }
        });
        return list;
    }

    /** Adds view as a footer row of the list (once, however often it is called). */
    @Override
    public void setSecondFooterLayout(View view) {
        getRefreshableView().removeFooterView(view);
        getRefreshableView().addFooterView(view, null, false);
    }

    public void setAdapter(ListAdapter adapter) {
        getRefreshableView().setAdapter(adapter);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        getRefreshableView().setOnItemClickListener(listener);
    }

    /** Receives the list's scroll events after the last-item check. */
    public void setOnScrollListener(AbsListView.OnScrollListener listener) {
        onScrollListener = listener;
    }

    /** Moves emptyView over the list and lets the list show it while its adapter is empty. */
    public void setEmptyView(View emptyView) {
        if (emptyView.getParent() != this) {
            if (emptyView.getParent() instanceof ViewGroup) {
                ((ViewGroup) emptyView.getParent()).removeView(emptyView);
            }
            addView(emptyView);
        }
        getRefreshableView().setEmptyView(emptyView);
    }
}
