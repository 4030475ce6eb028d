/*
 * Lists Baidu map search results (PoiInfo) as rows with a name, an address and a check mark on the
 * row at the selected index. setItems replaces the list, appendItems extends it, and
 * setSelectedPosition moves the mark. Each of them calls notifyDataSetChanged, so getView redraws
 * rows from the current list and selection.
 */
package com.sylara.bshop.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mapapi.search.core.PoiInfo;
import com.sylara.bshop.R;

import java.util.ArrayList;
import java.util.List;

public class PoiAddressAdapter extends BaseAdapter {

    private List<PoiInfo> items;
    /**
     * Index of the marked row; -1 matches no position, so nothing is marked at first. Neither
     * setItems nor appendItems resets it, so after setItems the same index marks whatever row now
     * sits there.
     */
    private int selectedPosition = -1;
    private Context context;

    public PoiAddressAdapter(Context context) {
        this.context = context;
        items = new ArrayList<PoiInfo>();
    }

    /**
     * Adds to the end, so earlier rows keep their positions and the selected index still points at
     * the same entry.
     */
    public void appendItems(List<PoiInfo> newItems) {
        items.addAll(newItems);
        notifyDataSetChanged();
    }

    public void setSelectedPosition(int position) {
        selectedPosition = position;
        notifyDataSetChanged();
    }

    /**
     * Clears first, then copies; a null list throws in addAll.
     */
    public void setItems(List<PoiInfo> newItems) {
        items.clear();
        items.addAll(newItems);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        if (items == null || items.size() == 0) {
            return 0;
        }

        return items.size();
    }

    @Override
    public Object getItem(int position) {
        if (items != null && position < items.size()) {
            return items.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PoiAddressViewHolder holder;
        if (convertView == null) {
            // Same row layout as ShopListAdapter uses; the three views are found once and kept in
            // the holder.
            convertView = View.inflate(context, R.layout.item_map_addr, null);
            holder = new PoiAddressViewHolder();
            holder.nameText = (TextView) convertView.findViewById(R.id.addr_name_text);
            holder.addrText = (TextView) convertView.findViewById(R.id.addr_detail_text);
            holder.checkIcon = (ImageView) convertView.findViewById(R.id.checked_img_text);
            convertView.setTag(holder);
        } else {
            holder = (PoiAddressViewHolder) convertView.getTag();
        }
        PoiInfo info = items.get(position);
        holder.nameText.setText(info.name);
        holder.addrText.setText(info.address);
        // Visibility is set in both branches because recycled rows carry the old state. INVISIBLE
        // keeps the icon's space, so the text does not shift when the mark moves.
        if (selectedPosition == position) {
            holder.checkIcon.setVisibility(View.VISIBLE);
        } else {
            holder.checkIcon.setVisibility(View.INVISIBLE);
        }
        return convertView;
    }

    private class PoiAddressViewHolder {
        public TextView nameText;
        public TextView addrText;
        public ImageView checkIcon;
    }
}
