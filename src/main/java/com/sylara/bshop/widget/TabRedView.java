package com.sylara.bshop.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A red unread badge: a small dot (RedCircleType.SMALL, the one type its callers set). A count of
 * 0 hides it.
 */
public class TabRedView extends View {

    public enum RedCircleType {
        /** A plain red dot, at most 8dp across. */
        SMALL
    }

    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public TabRedView(Context context) {
        this(context, null);
    }

    public TabRedView(Context context, AttributeSet attrs) {
        super(context, attrs);
        circlePaint.setColor(Color.parseColor("#E84646"));
    }

    public void setShowType(RedCircleType type) {
        invalidate();
    }

    /** Sets the unread count; the badge shows for a count above 0 and is hidden otherwise. */
    public void setMessageUnreadCount(long count) {
        setVisibility(count > 0 ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = Math.min(cx, cy);
        canvas.drawCircle(cx, cy, Math.min(radius, 4 * getResources().getDisplayMetrics().density), circlePaint);
    }
}
