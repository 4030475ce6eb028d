package com.sylara.bshop.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sylara.bshop.R;

/**
 * The app's title bar: a back icon and an optional text on the left, a centred title, an optional
 * text button on the right and an optional bottom line. Children come from widget_title_bar.
 */
public class TitleBar extends RelativeLayout {

    private ImageView leftBtn;
    private TextView leftText;
    private TextView titleText;
    private TextView rightBtn;
    private View bottomLine;

    public TitleBar(Context context) {
        this(context, null);
    }

    public TitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.widget_title_bar, this);
        setBackgroundColor(0xFF2F7CF6);
        leftBtn = (ImageView) findViewById(R.id.title_button_left);
        leftText = (TextView) findViewById(R.id.title_left_tv);
        titleText = (TextView) findViewById(R.id.title_center_tv);
        rightBtn = (TextView) findViewById(R.id.title_button_right);
        bottomLine = findViewById(R.id.title_bottom_line);
    }

    public ImageView getLeftBtn() {
        return leftBtn;
    }

    public TextView getRightBtn() {
        return rightBtn;
    }

    public TextView getLeftText() {
        return leftText;
    }

    public void setTitle(String title) {
        titleText.setText(title);
    }

    public void setTitle(int resId) {
        titleText.setText(resId);
    }

    public void setTitleColor(int color) {
        titleText.setTextColor(color);
    }

    public void setTitleBarBackColor(int color) {
        setBackgroundColor(color);
    }

    /** Sets the left icon. */
    public void setLeftRes(int resId) {
        leftBtn.setImageResource(resId);
    }

    /** Sets the left text; its visibility is left to the caller (getLeftText). */
    public void setLeftText(String text) {
        leftText.setText(text);
    }

    public void setLeftTextColor(int color) {
        leftText.setTextColor(color);
    }

    /** Sets the right text; an empty text hides the right button. */
    public void setRightText(String text) {
        rightBtn.setText(text);
        rightBtn.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    public void setRightTextColor(int color) {
        rightBtn.setTextColor(color);
    }

    public void setBottomLineIsVisible(boolean visible) {
        bottomLine.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
