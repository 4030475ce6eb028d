/*
 * Computes where to show a popup beside an anchor view, measuring the popup view at its natural,
 * unconstrained size.
 */
package com.sylara.bshop.utils;

import android.view.View;

public class PopupPositionUtils  {

    public static int[] computePopupPosition(View anchor, View ref) {

        int[] positionAll = new int[2];
        int[] position = new int[2];

        // anchor
        anchor.getLocationOnScreen(position);
        int top = position[1];
        int height = anchor.getHeight();

        // window
        int screenHeight = AppUtils.getScreenHeight(anchor.getContext());
        int screenWidth = AppUtils.getScreenWidth(anchor.getContext());

        // ref
        ref.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int popupHeight = ref.getMeasuredHeight();
        int popupWidth = ref.getMeasuredWidth();

        boolean showAtTop = false;

        // 如果底部的空间不够，则调整到上方
        if (screenHeight - top - height < popupHeight) {
            showAtTop = true;
        }
        if (showAtTop) {
            // Both branches right-align the popup to the screen edge. Example: screen height 1920,
            // anchor top 1700, anchor height 100 and popup height 300 leave only 120 pixels below,
            // so y is 1700 - 300 = 1400. With anchor top 1000, y would be 1000 + 100 = 1100.
            positionAll[0] = screenWidth - popupWidth;
            positionAll[1] = top - popupHeight;
        } else {
            positionAll[0] = screenWidth - popupWidth;
            positionAll[1] = top + height;
        }
        return positionAll;
    }
}
