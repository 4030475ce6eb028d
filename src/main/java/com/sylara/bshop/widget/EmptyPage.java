/*
 * Shows one of three states in place of other content: loading, empty with an image and text, or a
 * network problem with a retry button. Each state's layout is inflated and added to this
 * FrameLayout the first time that state is asked for, then reused. Every show call makes its own
 * layout visible, hides the other two through null-safe helpers and makes this view visible. The
 * retry button is clickable only while the network layout is showing. The AtTop variants run the
 * plain path first, then replace the image's layout params to push it down.
 */
package com.sylara.bshop.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sylara.bshop.R;

public class EmptyPage extends FrameLayout {

    private ImageView emptyImage;
    private View emptyLayout;
    private View loadingLayout;
    private View netProblemLayout;
    private ImageView netProblemImage;
    private TextView emptyText;
    private View netRefreshBtn;
    /**
     * Kept from the constructor for the lazy View.inflate calls.
     */
    private Context context;

    public EmptyPage(Context context) {
        this(context, null);
    }

    public EmptyPage(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    /**
     * On first use, inflates layout_empty with a null root, so it has to be added by hand; later
     * calls only update the text and image. Both arguments are resource ids.
     */
    private void showEmptyContent(int emptyImg, int emptyText) {
        if (null == emptyLayout) {
            emptyLayout = View.inflate(context, R.layout.layout_empty, null);
            this.emptyText = (TextView) emptyLayout.findViewById(R.id.course_empty_text);
            this.emptyImage = (ImageView) emptyLayout.findViewById(R.id.course_empty_img);
            this.addView(emptyLayout);
        }
        this.emptyText.setText(emptyText);
        this.emptyImage.setImageResource(emptyImg);
        emptyLayout.setVisibility(View.VISIBLE);
        setGone(netProblemLayout);
        // Keeps the rule that the retry button takes clicks only in the network state.
        setViewClickable(netRefreshBtn, false);
        setGone(loadingLayout);
        this.setVisibility(View.VISIBLE);
    }

    private void setViewClickable(View view, boolean clickable) {
        if (view == null) {
            return;
        }
        view.setClickable(clickable);
    }

    private void setGone(View view) {
        if (view == null) {
            return;
        }
        view.setVisibility(View.GONE);
    }

    /**
     * It is public, so it can be called on its own. It shows the network layout and puts the
     * caller's listener on the retry button, replacing any listener set before.
     */
    public void initNetProblem(OnClickListener clickListener) {
        if (null == netProblemLayout) {
            this.netProblemLayout = View.inflate(context, R.layout.load_net_problem, null);
            netRefreshBtn = netProblemLayout.findViewById(R.id.load_net_btn);
            netProblemImage = (ImageView) netProblemLayout.findViewById(R.id.load_net_img);
            this.addView(netProblemLayout);
        }

        netProblemLayout.setVisibility(View.VISIBLE);
        setViewClickable(netRefreshBtn, true);
        netRefreshBtn.setOnClickListener(clickListener);
        setGone(emptyLayout);
        setGone(loadingLayout);
        EmptyPage.this.setVisibility(View.VISIBLE);
    }

    /**
     * Centres the empty layout both ways. The cast needs the root of layout_empty to be a
     * LinearLayout.
     */
    public void showEmpty(int emptyImg, int emptyText) {
        showEmptyContent(emptyImg, emptyText);
        ((LinearLayout)emptyLayout).setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
    }

    public void showEmptyAtTop(int emptyImg, int emptyText, int topMargin) {
        showEmptyContent(emptyImg, emptyText);
        // Copies the image's current params and sets only the top margin, so the side and bottom
        // margins become 0. With horizontal gravity only, the image then sits topMargin pixels
        // below the top.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(this.emptyImage.getLayoutParams());
        params.setMargins(0, topMargin, 0, 0);
        ((LinearLayout)emptyLayout).setGravity(Gravity.CENTER_HORIZONTAL);
        this.emptyImage.setLayoutParams(params);
    }

    /**
     * The loading layout needs no view lookups, so it is only inflated and added.
     */
    public void showLoading() {
        if (null == loadingLayout) {
            loadingLayout = View.inflate(context, R.layout.layout_empty_loading, null);
            this.addView(loadingLayout);
        }
        loadingLayout.setVisibility(View.VISIBLE);
        setGone(emptyLayout);
        setGone(netProblemLayout);
        setViewClickable(netRefreshBtn, false);
        EmptyPage.this.setVisibility(View.VISIBLE);
    }

    public void showNetProblem(OnClickListener onClickListener) {
        initNetProblem(onClickListener);
        ((LinearLayout)netProblemLayout).setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
    }

    public void showNetProblemAtTop(OnClickListener onClickListener, int topMargin) {
        initNetProblem(onClickListener);
        // Same margin handling as showEmptyAtTop, applied to the network image.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(this.netProblemImage.getLayoutParams());
        params.setMargins(0, topMargin, 0, 0);
        ((LinearLayout)this.netProblemLayout).setGravity(Gravity.CENTER_HORIZONTAL);
        this.netProblemImage.setLayoutParams(params);
    }
}
