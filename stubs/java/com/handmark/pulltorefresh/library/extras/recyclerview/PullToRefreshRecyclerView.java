// Stand-in for the pull-to-refresh library's extras PullToRefreshRecyclerView (not in the served library): wraps a real RecyclerView.
package com.handmark.pulltorefresh.library.extras.recyclerview;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

/**
 * The RecyclerView wraps the adapter it is given so the second footer can follow the last item;
 * its getAdapter() returns that wrapper.
 */
public class PullToRefreshRecyclerView extends PullToRefreshBase<RecyclerView> {
    /**
     * The footer row's view type; an inner adapter that returned this same value would have those
     * rows built as the footer.
     */
    private static final int FOOTER_TYPE = Integer.MIN_VALUE + 1;
    private View footer;

    public PullToRefreshRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected RecyclerView createRefreshableView(Context context, AttributeSet attrs) {
        RecyclerView recycler = new RecyclerView(context, attrs) {
            @Override
            public void setAdapter(Adapter adapter) {
                super.setAdapter(adapter == null ? null : new FooterAdapter(adapter));
            }
        };
        recycler.setId(android.R.id.list);
        recycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            private boolean lastVisible;

            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                if (!(rv.getLayoutManager() instanceof LinearLayoutManager) || rv.getAdapter() == null) {
                    return;
                }
                // count leaves out the footer row, so the last item counts as visible even while
                // the footer is off screen, and an empty adapter never reports it.
                int count = ((FooterAdapter) rv.getAdapter()).inner.getItemCount();
                int last = ((LinearLayoutManager) rv.getLayoutManager()).findLastVisibleItemPosition();
                boolean nowVisible = count > 0 && last >= count - 1;
                if (nowVisible && !lastVisible) {
                    onLastItemVisible();
                }
                lastVisible = nowVisible;
            }
        });
        return recycler;
    }

    /** Shows view as a row after the last item. */
    @Override
    public void setSecondFooterLayout(View view) {
        footer = view;
        if (getRefreshableView().getAdapter() != null) {
            getRefreshableView().getAdapter().notifyDataSetChanged();
        }
    }

    /** The app's adapter followed by the footer row, if one is set. */
    private class FooterAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        final RecyclerView.Adapter inner;

        FooterAdapter(RecyclerView.Adapter inner) {
            this.inner = inner;
            inner.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                @Override
                public void onChanged() {
                    notifyDataSetChanged();
                }

                @Override
                public void onItemRangeChanged(int start, int count) {
                    notifyItemRangeChanged(start, count);
                }

                @Override
                public void onItemRangeInserted(int start, int count) {
                    notifyItemRangeInserted(start, count);
                }

                @Override
                public void onItemRangeRemoved(int start, int count) {
                    notifyItemRangeRemoved(start, count);
                }

                @Override
                public void onItemRangeMoved(int from, int to, int count) {
                    notifyDataSetChanged();
                }
            });
        }

        @Override
        public int getItemCount() {
            // The footer row exists only after setSecondFooterLayout has been given a view, so
            // onCreateViewHolder never reaches the footer branch with a null footer.
            return inner.getItemCount() + (footer != null ? 1 : 0);
        }

        @Override
        public int getItemViewType(int position) {
            return position < inner.getItemCount() ? inner.getItemViewType(position) : FOOTER_TYPE;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType != FOOTER_TYPE) {
                return inner.onCreateViewHolder(parent, viewType);
            }
            // The one footer view is reused for the row, so it is detached from any earlier parent
            // first, since a view can have only one parent.
            if (footer.getParent() instanceof ViewGroup) {
                ((ViewGroup) footer.getParent()).removeView(footer);
            }
            footer.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            return new RecyclerView.ViewHolder(footer) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (position < inner.getItemCount()) {
                inner.onBindViewHolder(holder, position);
            }
        }
    }
}
