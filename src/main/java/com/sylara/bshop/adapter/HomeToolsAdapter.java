/*
 * Backs a list or grid of home-screen function entries (HomeBean.HomefunctionBean). setItems
 * copies the entries into the adapter's own list and asks the attached view to redraw. getView
 * then turns each entry into a row with its name and an icon loaded from its image URL. Rows are
 * recycled through a holder kept in the view's tag, so id lookups happen only when a row is first
 * inflated.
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

public class HomeToolsAdapter extends BaseAdapter {

    private Context context;
    /**
     * Owned list, created empty in the constructor and refilled in place by setItems; the adapter
     * never keeps a reference to the caller's list.
     */
    private List<HomeBean.HomefunctionBean> items;

    public HomeToolsAdapter(Context context) {
        this.context = context;
        items = new ArrayList<>();
    }

    /**
     * Replaces the whole content. An empty list leaves zero rows, and a null argument throws in
     * addAll.
     */
    public void setItems(List<HomeBean.HomefunctionBean> items) {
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
        // The row position doubles as the id, so an id names a slot, not an entry, and can change
        // after setItems.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        HomeFunctionViewHolder holder;
        // 工具栏title的设置
        if (convertView == null) {
            // Inflated only when no recycled row is offered; the holder stored in the tag lets
            // later calls skip findViewById.
            convertView = View.inflate(context, R.layout.item_home_tools, null);
            holder = new HomeFunctionViewHolder();
            holder.nameText = (TextView) convertView.findViewById(R.id.tv_icon_txt);
            holder.iconView = (ImageView) convertView.findViewById(R.id.iv_icon_pic);
            // 小红点视图，当前未使用
            convertView.findViewById(R.id.red_view_home_func);
            convertView.setTag(holder);
        } else {
            holder = (HomeToolsAdapter.HomeFunctionViewHolder) convertView.getTag();
        }
        // Name and icon are rebound on every call because a recycled row still shows the previous
        // entry; the placeholder resource is passed to ImageLoader along with the URL.
        holder.nameText.setText(items.get(position).name);
        ImageLoader.loadImageWithPlaceholder(context, items.get(position).imgUrl, holder.iconView, R.mipmap.home_function_placeholder);

        return convertView;
    }

    private class HomeFunctionViewHolder {
        public TextView nameText;
        public ImageView iconView;
    }
}
