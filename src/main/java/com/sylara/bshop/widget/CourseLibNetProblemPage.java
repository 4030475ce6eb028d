/*
 * Inflates load_net_problem into this LinearLayout and exposes its load_net_btn as a TextView, so
 * a caller can attach the retry action from outside. Each constructor runs initView after super,
 * and initView inflates and then looks the button up.
 */
package com.sylara.bshop.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sylara.bshop.R;

public class CourseLibNetProblemPage extends LinearLayout {

    private View contentView;

    private TextView refreshBtn;

    public CourseLibNetProblemPage(Context context) {
        super(context);
        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        if (contentView == null) {
            contentView = inflater.inflate(R.layout.load_net_problem, this);
        }

        // contentView is this view after inflating with an attaching root, so the lookup searches
        // the inflated children. The cast needs load_net_btn to be a TextView.
        refreshBtn = (TextView) contentView.findViewById(R.id.load_net_btn);
    }

    public TextView getRefreshBtn() {
        return refreshBtn;
    }

    public CourseLibNetProblemPage(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public CourseLibNetProblemPage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

}
