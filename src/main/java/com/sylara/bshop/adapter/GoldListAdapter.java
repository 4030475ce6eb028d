/*
 * RecyclerView adapter that lists gold records from its own list, which replaceRecords or
 * appendRecords fills before the whole data set is redrawn. Each bind writes the title, time and
 * amount. It then picks dimmed or normal colors from the invalid flag and shows a corner image
 * only when a URL is given.
 */
package com.sylara.bshop.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.sylara.bshop.R;
import com.sylara.bshop.bean.GoldListBean;
import com.sylara.bshop.utils.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class GoldListAdapter extends RecyclerView.Adapter<GoldListAdapter.GoldRecordViewHolder> implements View.OnClickListener {

    private Context context;
    private GoldItemListener    listener;

    /**
     * Allocated in the constructor and never reassigned, so it is never null; callers' lists are
     * copied in, not kept.
     */
    private List<GoldListBean.GoldRecordBean> records;

    public GoldListAdapter(Context context) {
        this.context = context;
        this.records = new ArrayList<>();
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            v.getId();
        }
    }

    @Override
    public GoldRecordViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new GoldRecordViewHolder(LayoutInflater.from(context).inflate(R.layout.item_gold_list, parent, false));
    }

    @Override
    public void onBindViewHolder(GoldRecordViewHolder holder, int position) {
        // A null entry returns before any view is touched, so the holder keeps whatever it last
        // showed.
        GoldListBean.GoldRecordBean record = records.get(position);
        if (record == null) {
            return;
        }

        holder.contentText.setText(record.title);
        holder.timeText.setText(record.time);
        holder.goldText.setText(record.gold);

        // Each branch sets all three colors because holders are recycled: an invalid row (invalid
        // == 1) reused for a valid one would otherwise stay dimmed.
        if (record.invalid == 1) {
            holder.goldText.setTextColor(context.getResources().getColor(R.color.color_AEB5C2));
            holder.contentText.setTextColor(context.getResources().getColor(R.color.color_22_80));
            holder.timeText.setTextColor(context.getResources().getColor(R.color.color_5A6981_80));
        } else {
            holder.goldText.setTextColor(context.getResources().getColor(R.color.color_875217));
            holder.contentText.setTextColor(context.getResources().getColor(R.color.color_22));
            holder.timeText.setTextColor(context.getResources().getColor(R.color.color_5A6981));
        }
        // Visibility is set in both cases for the same reuse reason; an empty or null cornerAddr
        // hides the icon.
        if (TextUtils.isEmpty(record.cornerAddr)) {
            holder.invalidIcon.setVisibility(View.GONE);
        } else {
            holder.invalidIcon.setVisibility(View.VISIBLE);
            ImageLoader.loadImageWithPlaceholder(context, record.cornerAddr, holder.invalidIcon, R.color.white);
        }
    }

    @Override
    public int getItemCount() {
        return records == null ? 0 : records.size();
    }

    /**
     * modelList must not be null, since addAll throws on null; clearing first makes this a full
     * replacement.
     */
    public void replaceRecords(List<GoldListBean.GoldRecordBean> modelList) {
        records.clear();
        records.addAll(modelList);
        notifyDataSetChanged();
    }

    /**
     * Adds to the end and redraws every row, not only the inserted range.
     */
    public void appendRecords(List<GoldListBean.GoldRecordBean> modelList) {
        records.addAll(modelList);
        notifyDataSetChanged();
    }


    /**
     * 金币记录监听
     */
    public interface GoldItemListener {
    }

    /**
     * Caches the views of item_gold_list once per inflated row.
     */
    static class GoldRecordViewHolder extends RecyclerView.ViewHolder {
        public TextView  contentText;
        public TextView  timeText;
        public TextView  goldText;
        public ImageView invalidIcon;

        public GoldRecordViewHolder(View itemView) {
            super(itemView);
            contentText = (TextView) itemView.findViewById(R.id.tv_gold_record_content);
            timeText = (TextView) itemView.findViewById(R.id.tv_gold_record_time);
            goldText = (TextView) itemView.findViewById(R.id.tv_gold_record_num);
            invalidIcon = (ImageView) itemView.findViewById(R.id.iv_gold_record_invalid);
            itemView.findViewById(R.id.view_divide);
        }
    }
}
