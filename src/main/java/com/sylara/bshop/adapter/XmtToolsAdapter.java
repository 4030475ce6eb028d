/*
 * Backs a list or grid of HomeBean.HomeXmtTools entries, each shown as a name and an icon loaded
 * from its image URL, with the home function placeholder resource passed along. setItems copies
 * the entries in and notifies the view. getView inflates item_xmt_tools only when no recycled row
 * is given and otherwise reuses the holder from the view's tag.
 */
package com.sylara.bshop.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sylara.bshop.R;
import com.sylara.bshop.bean.HomeBean;
import com.sylara.bshop.utils.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class XmtToolsAdapter extends BaseAdapter {

    private Context context;
    /**
     * Owned list, created empty in the constructor and refilled in place by setItems.
     */
    private List<HomeBean.HomeXmtTools> items;

    public XmtToolsAdapter(Context context) {
        this.context = context;
        items = new ArrayList<>();
    }

    /**
     * Replaces the whole content; an empty list gives zero rows, and a null one throws in addAll.
     */
    public void setItems(List<HomeBean.HomeXmtTools> items) {
        this.items.clear();
        this.items.addAll(items);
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
        // Positions at or past the end give null instead of throwing.
        if (items != null && position < items.size()) {
            return items.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so it follows the slot, not the entry.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        XmtToolsViewHolder holder;
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.item_xmt_tools, null);
            holder = new XmtToolsViewHolder();
            holder.iconView = (ImageView) convertView.findViewById(R.id.iv_icon_xmt);
            holder.nameText = (TextView) convertView.findViewById(R.id.tv_name_xmt);
            convertView.setTag(holder);
        } else {
            holder = (XmtToolsViewHolder) convertView.getTag();
        }
        // Both name and icon are rebound on every call because a recycled row still shows the
        // entry it last held.
        holder.nameText.setText(items.get(position).name);
        ImageLoader.loadImageWithPlaceholder(context, items.get(position).imgUrl, holder.iconView, R.mipmap.home_function_placeholder);

        return convertView;
    }

    private class XmtToolsViewHolder {
        public TextView nameText;
        public ImageView iconView;
    }
}
