/*
 * BaseAdapter that shows home function entries, each with a name, a remotely loaded icon and a
 * task-count badge. setFunctions copies the given list into the adapter's own list and redraws,
 * and getView reuses row views through a holder stored in the view tag.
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

public class HomeFunctionAdapter extends BaseAdapter {
    private Context               context;
    /**
     * Created in the constructor and only cleared or refilled, so it is never null.
     */
    private List<HomeBean.HomefunctionBean> functions;

    public HomeFunctionAdapter(Context context) {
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
        // Positions at or past the end give null instead of throwing.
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
        FunctionViewHolder holder;
        // A row is inflated only when the list offers no view to reuse; reused rows carry their
        // holder in the tag.
        if (view == null) {
            view = View.inflate(context, R.layout.item_home_jobs, null);
            holder = new FunctionViewHolder();
            holder.nameText = (TextView) view.findViewById(R.id.tv_icon_txt);
            holder.iconView = (ImageView) view.findViewById(R.id.iv_icon_pic);
            holder.redDot = (TextView) view.findViewById(R.id.item_tab_red);
            view.setTag(holder);
        } else {
            holder = (FunctionViewHolder) view.getTag();
        }

        int num = functions.get(i).taskNum;
        holder.redDot.setVisibility(View.VISIBLE);
        // A positive taskNum shows the number, so 3 gives "3"; zero or less hides the badge with
        // INVISIBLE, so it keeps its space and the layout does not shift.
        if (num > 0) {
            holder.redDot.setVisibility(View.VISIBLE);
            holder.redDot.setText("" + num);
        } else {
            holder.redDot.setVisibility(View.INVISIBLE);
        }

        holder.nameText.setText(functions.get(i).name);
        ImageLoader.loadImageWithPlaceholder(context, functions.get(i).imgUrl, holder.iconView, R.mipmap.home_function_placeholder);
        return view;
    }

    /**
     * Views looked up once per inflated row.
     */
    private class FunctionViewHolder {
        public TextView  nameText;
        public TextView  redDot;
        public ImageView iconView;
    }
}
