/*
 * BaseAdapter for home service tiles, each with a background image, a name and an optional
 * description. New rows get a fixed height worked out from the screen width. Their layout text
 * colors are saved in the holder so each bind can restore them before applying an optional color
 * from the data. setFunctions copies the list in and redraws.
 */
package com.sylara.bshop.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sylara.bshop.R;
import com.sylara.bshop.bean.HomeBean;
import com.sylara.bshop.utils.AppUtils;
import com.sylara.bshop.utils.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class HomeServiceAdapter extends BaseAdapter {

    private Context                  context;
    private List<HomeBean.HomefunctionBean>   functions;

    public HomeServiceAdapter(Context context) {
        this.context = context;
        this.functions = new ArrayList<>();
    }

    public void setFunctions(List<HomeBean.HomefunctionBean> functions) {
        this.functions.clear();
        this.functions.addAll(functions);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        if (functions == null || functions.size() == 0) {
            return 0;
        }
        return functions.size();
    }

    @Override
    public Object getItem(int i) {
        if (functions == null || i >= functions.size()) {
            return null;
        }
        return functions.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ServiceViewHolder holder;
        if (view == null) {
            view = View.inflate(context, R.layout.item_home_service, null);

            // Width of one of three columns after 50dp of spacing, with height at a 55:31 ratio.
            // For example, a 1080px screen where 50dp is 150px gives (1080 - 150) / 3 = 310, then
            // 310 * 31 / 55 = 174 after integer division. Only the height is used, since the width
            // is MATCH_PARENT, and it is set only on newly inflated rows.
            int width = (AppUtils.getScreenWidth(context) - AppUtils.dp2px(context, 50.0F)) / 3;
            int height = width * 31 / 55;
            view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, height));
            holder = new ServiceViewHolder();
            holder.backgroundView = (ImageView) view.findViewById(R.id.iv_bg);
            holder.nameText = (TextView) view.findViewById(R.id.tv_name);
            holder.descText = (TextView) view.findViewById(R.id.tv_desc);
            // Captured once from the inflated layout so recycled rows can be reset to these
            // colors.
            holder.nameColors = holder.nameText.getTextColors();
            holder.descColors = holder.descText.getTextColors();
            view.setTag(holder);
        } else {
            holder = (ServiceViewHolder) view.getTag();
        }

        HomeBean.HomefunctionBean bean = functions.get(i);

        // An empty URL is passed as null with the same placeholder, so every bind issues a load
        // for this row's image view.
        if (!TextUtils.isEmpty(bean.backgroundUrl)) {
            ImageLoader.loadImageWithPlaceholder(context, bean.backgroundUrl, holder.backgroundView, R.mipmap.btn_code_lock_default_holo);
        } else {
            ImageLoader.loadImageWithPlaceholder(context, null, holder.backgroundView, R.mipmap.btn_code_lock_default_holo);
        }

        holder.nameText.setText(bean.name);
        // An empty description clears the text so a reused row does not keep the previous one.
        if (!TextUtils.isEmpty(bean.description)) {
            holder.descText.setText(functions.get(i).description);
        } else {
            holder.descText.setText("");
        }

        holder.nameText.setTextColor(holder.nameColors);
        holder.descText.setTextColor(holder.descColors);
        // backgroundColor becomes the text color of both labels. Color.parseColor throws on a
        // string it cannot parse, and the labels then keep the colors restored just above.
        if (!TextUtils.isEmpty(bean.backgroundColor)) {
            try {
                holder.nameText.setTextColor(Color.parseColor(functions.get(i).backgroundColor));
                holder.descText.setTextColor(Color.parseColor(functions.get(i).backgroundColor));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return view;
    }

    private class ServiceViewHolder  {
        public ImageView backgroundView;
        public TextView  nameText;
        public TextView  descText;
        public ColorStateList nameColors;
        public ColorStateList descColors;
    }
}
