/*
 * Inflates layout_empty straight into this LinearLayout, so that layout's views become its
 * children. Each constructor calls initView once, after super.
 */
package com.sylara.bshop.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.sylara.bshop.R;

public class CourseLibEmptyPage extends LinearLayout {

    private View contentView;

    public CourseLibEmptyPage(Context context) {
        super(context);
        initView(context);
    }

    private void initView(Context context) {

        LayoutInflater inflater = LayoutInflater.from(context);

        if (contentView == null) {
            // Passing this as the root attaches the inflated views and returns this view itself,
            // not the root of the layout file.
            contentView = inflater.inflate(R.layout.layout_empty, this);
        }

    }

    public CourseLibEmptyPage(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);

    }

    public CourseLibEmptyPage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

}
