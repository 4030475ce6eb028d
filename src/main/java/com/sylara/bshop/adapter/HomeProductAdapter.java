/*
 * BaseAdapter for a row of product names in which one position is marked selected and drawn in
 * larger text, with an optional small red dot per item. setProducts copies the list and
 * setSelectedIndex moves the selection. Both redraw through notifyDataSetChanged, and getView
 * reuses row views via a tagged holder.
 */
package com.sylara.bshop.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sylara.bshop.R;
import com.sylara.bshop.bean.HomeBean;
import com.sylara.bshop.widget.TabRedView;

import java.util.ArrayList;
import java.util.List;

public class HomeProductAdapter extends BaseAdapter {
    private Context              context;
    private List<HomeBean.HomeProductBean> products;
    /**
     * Defaults to 0, so the first item is drawn as selected until another index is set.
     */
    private int                  selectedIndex;

    public HomeProductAdapter(Context context) {
        this.context = context;
        this.products = new ArrayList<>();
    }

    public void setSelectedIndex(int index) {
        // Redraws only when the index actually changes.
        if (index != selectedIndex) {
            selectedIndex = index;
            notifyDataSetChanged();
        }
    }

    public void setProducts(List<HomeBean.HomeProductBean> products) {
        this.products.clear();
        this.products.addAll(products);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        if (products == null || products.size() == 0) {
            return 0;
        }

        return products.size();
    }

    @Override
    public Object getItem(int i) {
        if (products == null || i >= products.size()) {
            return null;
        }
        return products.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ProductViewHolder holder;
        if (view == null) {
            view = View.inflate(context, R.layout.item_home_product, null);
            holder = new ProductViewHolder();
            holder.nameText = (TextView) view.findViewById(R.id.tv_item_product_name);
            holder.redView = (TabRedView) view.findViewById(R.id.item_tab_red);
            view.setTag(holder);
        } else {
            holder = (ProductViewHolder) view.getTag();
        }
        holder.nameText.setText(products.get(i).name);

        if (selectedIndex == i) {
            // getDimension returns pixels, so the size is applied with COMPLEX_UNIT_PX to avoid a
            // second unit conversion. Both branches set a size, so a reused row loses any earlier
            // enlarged text.
            holder.nameText.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.text_size_xxx));
        } else {
            holder.nameText.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.text_size_xx));
        }

        // An isShow of 0 hides the dot with INVISIBLE, keeping its space; any other value shows
        // it.
        if (products.get(i).isShow == 0) {
            holder.redView.setVisibility(View.INVISIBLE);
        } else {
            holder.redView.setVisibility(View.VISIBLE);
        }
        holder.redView.setShowType(TabRedView.RedCircleType.SMALL);
        return view;
    }

    private class ProductViewHolder {
        public TextView    nameText;
        public TabRedView  redView;
    }
}
