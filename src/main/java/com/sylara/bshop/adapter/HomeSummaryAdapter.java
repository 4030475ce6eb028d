/*
 * BaseAdapter that shows order summaries as a name and a count per row. setSummaries copies the
 * given list into the adapter's own list and redraws, and getView reuses row views through a
 * holder kept in the view tag.
 */
package com.sylara.bshop.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sylara.bshop.R;
import com.sylara.bshop.bean.HomeBean;

import java.util.ArrayList;
import java.util.List;

public class HomeSummaryAdapter extends BaseAdapter {

    private Context                 context;
    /**
     * Never null: created in the constructor and only cleared or refilled.
     */
    private List<HomeBean.HomeOrderSummary>  summaries;

    public HomeSummaryAdapter(Context context) {
        this.context = context;
        this.summaries = new ArrayList<>();
    }

    public void setSummaries(List<HomeBean.HomeOrderSummary> summaries) {
        this.summaries.clear();
        this.summaries.addAll(summaries);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        if (summaries == null || summaries.size() == 0) {
            return 0;
        }
        return summaries.size();
    }

    @Override
    public Object getItem(int i) {
        // Positions at or past the end give null rather than throwing.
        if (summaries == null || i >= summaries.size()) {
            return null;
        }
        return summaries.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        SummaryViewHolder holder;
        // Inflates a row only when no reusable view is passed in; otherwise the holder comes from
        // the tag.
        if (view == null) {
            view = View.inflate(context, R.layout.item_home_summary, null);
            holder = new SummaryViewHolder();
            holder.nameText = (TextView) view.findViewById(R.id.tv_name);
            holder.countText = (TextView) view.findViewById(R.id.tv_num);
            view.setTag(holder);
        } else {
            holder = (SummaryViewHolder) view.getTag();
        }

        // Both fields are written on every bind, so reused rows show no stale text.
        holder.nameText.setText(summaries.get(i).name);
        holder.countText.setText(summaries.get(i).count);
        return view;
    }

    private class SummaryViewHolder  {
        public TextView  nameText;
        public TextView  countText;
    }
}
