package com.sylara.bshop.text;

import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * LinkMovementMethod that paints the pressed ClickableSpan in the pressed colour until the finger
 * is lifted; the click itself is done by LinkMovementMethod on ACTION_UP.
 */
public class SpanMovementMethod extends LinkMovementMethod {
    private final ForegroundColorSpan pressedSpan;
    private ClickableSpan pressed;

    /**
     * @param normalColor  the span's own colour (it paints itself), shown again once released
     * @param pressedColor colour of the span while pressed
     */
    public SpanMovementMethod(int normalColor, int pressedColor) {
        this.pressedSpan = new ForegroundColorSpan(pressedColor);
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            pressed = spanAt(widget, buffer, event);
            if (pressed != null) {
                buffer.setSpan(pressedSpan, buffer.getSpanStart(pressed), buffer.getSpanEnd(pressed),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        } else if (pressed != null
                && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
            buffer.removeSpan(pressedSpan);
            pressed = null;
        }
        return super.onTouchEvent(widget, buffer, event);
    }

    private static ClickableSpan spanAt(TextView widget, Spannable buffer, MotionEvent event) {
        int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
        int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
        Layout layout = widget.getLayout();
        int off = layout.getOffsetForHorizontal(layout.getLineForVertical(y), x);
        ClickableSpan[] spans = buffer.getSpans(off, off, ClickableSpan.class);
        return spans.length > 0 ? spans[0] : null;
    }
}
