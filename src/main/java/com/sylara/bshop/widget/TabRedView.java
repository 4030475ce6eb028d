package com.sylara.bshop.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A red unread badge: a small dot (RedCircleType.SMALL) or a circle holding the count
 * (the default). A count of 0 hides it.
 */
public class TabRedView extends View {

    public enum RedCircleType {
        /** A plain red dot, at most 8dp across. */
        SMALL,
        /** A red circle filling the view, with the unread count in white. */
        NUMBER
    }

    private RedCircleType showType = RedCircleType.NUMBER;
    private long unreadCount;
    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public TabRedView(Context context) {
        this(context, null);
    }

    public TabRedView(Context context, AttributeSet attrs) {
        super(context, attrs);
        circlePaint.setColor(Color.parseColor("#E84646"));
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setShowType(RedCircleType type) {
        this.showType = type;
        invalidate();
    }

    /** Sets the unread count; the badge shows for a count above 0 and is hidden otherwise. */
    public void setMessageUnreadCount(long count) {
        this.unreadCount = count;
        setVisibility(count > 0 ? View.VISIBLE : View.INVISIBLE);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = Math.min(cx, cy);
        if (showType == RedCircleType.SMALL) {
            canvas.drawCircle(cx, cy, Math.min(radius, 4 * getResources().getDisplayMetrics().density), circlePaint);
            return;
        }
        if (unreadCount <= 0) {
            return;
        }
        canvas.drawCircle(cx, cy, radius, circlePaint);
        String text = unreadCount > 99 ? "99+" : String.valueOf(unreadCount);
        textPaint.setTextSize(radius * (text.length() > 2 ? 0.8f : 1.1f));
        // Centres the text's glyph box vertically on the circle.
        canvas.drawText(text, cx, cy - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
    }
}
