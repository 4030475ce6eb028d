/*
 * Puts every item of a BaseAdapter in one horizontal row and keeps a chosen item centred. Spacers
 * of width (viewWidth - childWidth) / 2 before and after the items mean that scrolling to position
 * * childWidth puts that item in the middle. During a scroll, currentPosition changes once the
 * view passes half a child, and the change goes to OnSelectListener. After the finger lifts, a
 * handler polls scrollX every 50 ms and snaps to the current position once scrolling stops.
 * Spacers need the view width, so they come from the posted layout callback or from setAdapter,
 * whichever runs second, and onReady follows that callback.
 */
package com.sylara.bshop.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.sylara.bshop.utils.Logger;

import java.util.HashMap;
import java.util.Map;

public class HorizontalScrollCenterView extends HorizontalScrollView implements View.OnClickListener {

    private static final String TAG = HorizontalScrollCenterView.class.getSimpleName();

    private BaseAdapter adapter;

    /**
     * The only child of this scroll view: front spacer, the items, then the end spacer.
     */
    private LinearLayout container;

    /** 每个子view的宽度 */
    private int childWidth;

    private int childHeight;
    /** view的宽度 */
    private int viewWidth;

    /**
     * Adapter index treated as centred; previousPosition holds the one before the last change.
     */
    private int currentPosition;
    private int previousPosition;
    /**
     * Maps each item view to its adapter index for onClick and the recycling methods.
     */
    private Map<View, Integer> viewPositions = new HashMap<View, Integer>();
    /** 当前data item的个数 */
    private int itemCount;
    /**
     * Adapter index of the last item view; setAdapter sets it to itemCount - 1.
     */
    private int lastIndex;

    /** 前面拼凑上去的扩展view个数 */
    private int leadingCount;

    /**
     * Latest horizontal offset from onScrollChanged; lastScrollX holds its value one poll earlier.
     */
    private int scrollX;
    private int lastScrollX;
    /**
     * Message 1 is the settle poll started in onTouchEvent; message 2 is the readiness signal sent
     * once the width has been read.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // Two equal readings 50 ms apart mean scrolling has stopped, so the view snaps
                    // to the item it already counts as current.
                    if (lastScrollX == scrollX) {
                        handler.removeMessages(1);
                        setCurrentPosition(currentPosition);
                    } else {
                        lastScrollX = scrollX;
                        handler.sendEmptyMessageDelayed(1, 50);
                    }
                    break;
                case 2:
                    if (null != onSelectListener) {
                        onSelectListener.onReady();
                    }
            }
        }};

    private OnItemClickListener onItemClickListener;
    private OnSelectListener onSelectListener;
    private Context context;

    public HorizontalScrollCenterView(Context context) {
        this(context, null);
    }

    public HorizontalScrollCenterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.HORIZONTAL);
        this.addView(container);
        // getWidth is 0 before layout, so the width is read later in a runnable posted to the
        // message queue.
        post(new Runnable() {
            @Override
            public void run() {
                viewWidth = getWidth();
                Logger.logWarn(TAG, "width:" + viewWidth);
                if (adapter != null && adapter.getCount() > 0) {
                    addPaddingViews();
                }

                handler.sendEmptyMessage(2);
            }
        });
    }

    private View getEmptyView() {
        View view = new View(context);
        // Example: viewWidth 1080 and childWidth 200 give spacers of 440. At scrollX 400, item 2
        // starts on screen at 440 + 400 - 400 = 440, so its centre is at 540, the middle of the
        // view.
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams((viewWidth - childWidth) / 2, childHeight);
        view.setLayoutParams(params);
        return view;
    }

    private void addPaddingViews() {
        // Both callers check that the adapter has items, so child 0 exists. Its size is taken as
        // the size of every child. A child that setAdapter has just added is not laid out yet, so
        // it is measured here.
        View child = container.getChildAt(0);
        child.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);

        childWidth = child.getMeasuredWidth();

        childHeight = child.getMeasuredHeight();

        Logger.logWarn(TAG, "mChildWidth:" + childWidth);

        View emptyFront = getEmptyView();
        container.addView(emptyFront, 0);

        View emptyEnd = getEmptyView();
        container.addView(emptyEnd);

    }

    /**
     * Reuses child 1, the first item after the front spacer, as the convert view for the item
     * after lastIndex, appends the result and counts it in leadingCount. It returns at once while
     * lastIndex is the last adapter index, which is where setAdapter leaves it.
     */
    protected void loadNextView() {

        if (lastIndex == adapter.getCount() - 1) {
            return;
        }

        View convertView = container.getChildAt(1);
        View fullView;
        viewPositions.remove(convertView);
        container.removeView(convertView);

        fullView = adapter.getView(++lastIndex, convertView, container);
        fullView.setOnClickListener(this);
        viewPositions.put(fullView, lastIndex);
        container.addView(fullView);

        leadingCount++;
    }

    /**
     * Returns while leadingCount is 0, as it is after setAdapter. Otherwise it reuses the child
     * three from the end for index leadingCount - 1, inserts it at index 0 and moves lastIndex
     * back by one.
     */
    protected void loadPreView() {

        if (leadingCount == 0) {
            return;
        }

        View convertView = container.getChildAt(container.getChildCount() - 3);
        View fullView;
        viewPositions.remove(convertView);
        container.removeView(convertView);

        fullView = adapter.getView(--leadingCount, convertView, container);
        fullView.setOnClickListener(this);
        viewPositions.put(fullView, leadingCount);
        container.addView(fullView, 0);
        lastIndex--;
    }

    @Override
    public void onClick(View v) {
        if (null != onItemClickListener) {
            // Passes the adapter index recorded for the clicked view when it was added.
            onItemClickListener.onItemClick(viewPositions.get(v), v);
        }
    }

    /**
     * 处理滚动变化引起的position变化
     */
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        this.scrollX = l;

        // Distance from the current item's snap point. Example with childWidth 200 and
        // currentPosition 0: l = 150 gives an offset of 150, which is over 100, so currentPosition
        // becomes (150 + 100) / 200 = 1.
        int offset = Math.abs(l - currentPosition * childWidth);

        // 如果当前滑动距离偏移超过子view的一半宽度，则切换焦点位置
        if (offset > childWidth / 2) {
            // 出发点
            previousPosition = currentPosition;
            // 目的地
            currentPosition = (l + childWidth / 2) / childWidth;
            if (null != onSelectListener) {
                onSelectListener.onPositionChanged(currentPosition, previousPosition);

                // 如果恰好滚过了整个child的距离
                if (offset % childWidth == 0) {
                    onSelectListener.onScrolling(currentPosition, 0);
                }
            }
        } else {
            // Within half a child the position holds, and the raw distance from its snap point is
            // reported.
            if (null != onSelectListener) {
                onSelectListener.onScrolling(currentPosition, offset);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // 当手指抬起时，需要对定位点进行校正
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            // A fling keeps scrolling after the finger lifts, so snapping waits until the poll
            // sees scrollX stop.
            lastScrollX = scrollX;
            handler.sendEmptyMessageDelayed(1, 50);
        }
        return super.onTouchEvent(ev);
    }

    /**
     * 设置adapter
     */
    public void setAdapter(BaseAdapter adapter) {
        this.adapter = adapter;
        // A new adapter replaces the views and spacers of the last one.
        container.removeAllViews();
        viewPositions.clear();
        childWidth = 0;
        // 初始化的第一个焦点，默认为0时代码不调用定位事件，postion也不会改变
        currentPosition = 0;
        previousPosition = 0;

        // 当前data item的个数
        itemCount = adapter.getCount();

        // 前缀拼凑扩展的view个数
        leadingCount = 0;
        // 从child最后一个开始
        lastIndex = itemCount - 1 + leadingCount;

        for (int i = 0; i < itemCount; i++) {
            // Each item gets a new view, with no convert view.
            View child = adapter.getView(i, null, container);
            child.setOnClickListener(this);
            viewPositions.put(child, i);
            container.addView(child);
        }

        // childWidth stays 0 until addPaddingViews runs, so this adds spacers once per adapter and
        // only after the width is known.
        if (viewWidth != 0 && childWidth == 0) {
            if (this.adapter.getCount() > 0)
            {
                addPaddingViews();
            }
        }
    }

    /**
     * Needs an adapter to be set. Clamps to 0 to count - 1, so 5 with three items becomes 2. It
     * then scrolls to (currentPosition - leadingCount) * childWidth, which is 400 for childWidth
     * 200 and leadingCount 0. It reports the change even when the position stays the same.
     */
    public void setCurrentPosition(int position) {
        // 缓存上一次的焦点位置
        previousPosition = currentPosition;
        if (position< 0) {
            currentPosition = 0;
        } else if (position > adapter.getCount() - 1) {
            currentPosition = adapter.getCount() - 1;
        } else {
            currentPosition = position;
        }

        scrollTo((currentPosition - leadingCount) * childWidth, 0);

        if (null != onSelectListener) {
            onSelectListener.onPositionChanged(currentPosition, previousPosition);
        }
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public void setOnSelectListener(OnSelectListener onSelectListener) {
        this.onSelectListener = onSelectListener;
    }

    /**
     * 事件监听接口
     */
    public static interface OnItemClickListener {
        /**
         * item 点击
         *
         * @param position
         */
        public void onItemClick(int position, View view);
    }

    /**
     * Gets readiness, position changes and the offsets between snap points.
     */
    public static interface OnSelectListener {

        /**
         * 初始化完毕回调
         */
        public void onReady();

        /**
         * 焦点位置发生变化
         *
         * @param position
         */
        public void onPositionChanged(int position, int lastPosition);

        /**
         * @param position
         * @param offset
         */
        public void onScrolling(int position, int offset);
    }
}
