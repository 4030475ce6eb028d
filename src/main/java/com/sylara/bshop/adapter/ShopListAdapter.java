/*
 * Shows shops from ShopListBean as name-and-address rows, using the map address row layout, and
 * marks the one whose shopCode equals the selected code. setItems replaces the rows, appendItems
 * extends them, and setSelectedShopCode moves the mark. Each one calls notifyDataSetChanged so
 * getView redraws. Because selection is matched by code rather than position, the mark stays with
 * the shop when the list is reloaded or reordered.
 */
package com.sylara.bshop.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sylara.bshop.R;
import com.sylara.bshop.bean.ShopListBean;

import java.util.ArrayList;
import java.util.List;

public class ShopListAdapter extends BaseAdapter {

    private List<ShopListBean.ShopDataBean> items;
    private Context context;
    /**
     * An empty string means nothing is selected; getView skips the comparison for empty or null
     * codes.
     */
    private String selectedShopCode = "";


    public ShopListAdapter(Context context) {
        this.context = context;
        items = new ArrayList<>();
    }

    /**
     * Adds to the end without the null check that setItems has, so a null list throws in addAll.
     */
    public void appendItems(List<ShopListBean.ShopDataBean> newItems) {
        items.addAll(newItems);
        notifyDataSetChanged();
    }

    @Override
    public ShopListBean.ShopDataBean getItem(int position) {
        if (items != null && position < items.size()) {
            return items.get(position);
        }
        return null;
    }


    public void setSelectedShopCode(String shopCode) {
        selectedShopCode = shopCode;
        notifyDataSetChanged();
    }

    public void setItems(List<ShopListBean.ShopDataBean> newItems) {
        items.clear();
        // Null or empty input just clears the list, leaving zero rows rather than throwing.
        if (newItems != null && newItems.size() != 0) {
            items.addAll(newItems);
        }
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
    public View getView(int position, View convertView, ViewGroup parent) {
        ShopListViewHolder holder;
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.item_map_addr, null);
            holder = new ShopListViewHolder();
            holder.nameText = (TextView) convertView.findViewById(R.id.addr_name_text);
            holder.addrText = (TextView) convertView.findViewById(R.id.addr_detail_text);
            holder.checkIcon = (ImageView) convertView.findViewById(R.id.checked_img_text);
            convertView.setTag(holder);
        } else {
            holder = (ShopListViewHolder) convertView.getTag();
        }
        ShopListBean.ShopDataBean item = items.get(position);
        holder.nameText.setText(item.shopName);
        holder.addrText.setText(item.shopAddr);
        // TextUtils.isEmpty treats null and empty as no selection, so a row with an empty shopCode
        // is never marked. For example, selected code "A1" marks only rows whose shopCode equals
        // "A1".
        if (!TextUtils.isEmpty(selectedShopCode) && selectedShopCode.equals(item.shopCode)) {
            holder.checkIcon.setVisibility(View.VISIBLE);
        } else {
            holder.checkIcon.setVisibility(View.INVISIBLE);
        }
        return convertView;
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id.
        return position;
    }

    private class ShopListViewHolder {
        public TextView nameText;
        public TextView addrText;
        public ImageView checkIcon;

    }
}
