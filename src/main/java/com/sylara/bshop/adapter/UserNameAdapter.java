/*
 * Lists UserName entries as rows with the ucname and role text, and a divider under each row
 * except the last. setItems copies the given entries into the adapter's own list and notifies the
 * view. getView binds rows, recycling them through a holder stored in the view's tag.
 */
package com.sylara.bshop.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sylara.bshop.R;
import com.sylara.bshop.bean.UserName;

import java.util.ArrayList;
import java.util.List;

public class UserNameAdapter extends BaseAdapter {

    private Context context;
    /**
     * Owned list, created empty and only refilled in place by setItems.
     */
    private List<UserName> items;

    public UserNameAdapter(Context context) {
        this.context = context;
        items = new ArrayList<>();
    }

    /**
     * Replaces the whole content; a null argument throws in addAll.
     */
    public void setItems(List<UserName> items) {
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
        // The position serves as the id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        UserNameViewHolder holder;
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.item_user_name, null);
            holder = new UserNameViewHolder();
            holder.nameText = (TextView) convertView.findViewById(R.id.tv_user_name);
            holder.roleText = (TextView) convertView.findViewById(R.id.tv_user_role);
            holder.dividerView = convertView.findViewById(R.id.view_part);
            convertView.setTag(holder);
        } else {
            holder = (UserNameViewHolder) convertView.getTag();
        }
        holder.nameText.setText(items.get(position).ucname);
        holder.roleText.setText(items.get(position).role);
        // Compared with getCount() at bind time, so with 3 items only position 2 hides its
        // divider. The visibility is set in both branches because a recycled last row may move up
        // the list.
        if (position == getCount() - 1) {
            // INVISIBLE rather than GONE keeps the row the same height as the others.
            holder.dividerView.setVisibility(View.INVISIBLE);
        } else {
            holder.dividerView.setVisibility(View.VISIBLE);
        }

        return convertView;
    }

    private class UserNameViewHolder {
        public TextView nameText;
        public TextView roleText;
        public View dividerView;
    }
}
