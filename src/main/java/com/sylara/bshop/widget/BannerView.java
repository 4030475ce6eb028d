/*
 * Shows an auto-scrolling image carousel: a ViewPager whose inner adapter shares its item list
 * with this view, plus a circle indicator. With more than one item, setItems wraps the list with a
 * copy of the last item in front and of the first at the end, and a scroll-state listener silently
 * jumps from a copy to its real page once scrolling stops, so swiping seems endless. A
 * self-reposting Handler message advances one page every frequency seconds; touches and detaching
 * pause it by setting frequency 0, and lifting the finger or attaching restores the last non-zero
 * value.
 */
package com.sylara.bshop.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.sylara.bshop.R;
import com.sylara.bshop.utils.AppUtils;
import com.sylara.bshop.utils.ImageLoader;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * 描述：广告滚动图
 */

public class BannerView extends LinearLayout {

    /**
     * The same list instance is handed to the adapter, so edits here reach the pager after
     * notifyDataSetChanged; with n > 1 real items it holds n + 2 entries, the real item i sitting
     * at index i + 1.
     */
    private List<BannerItemBean> items;

    private BannerPagerAdapter adapter;
    private ViewPagerX viewPager;
    private CirclePageIndicator indicator;

    private Context context;
    private FrameLayout bannerLayout;
    /**
     * The last ratio applied by setBannerScale, kept so setPadding can recompute the height after
     * the usable width changes.
     */
    private int bannerWidth = 670;
    private int bannerHeight = 180;
    /**
     * 自动轮播间隔频率 单位：秒 最小5S
     */
    private int frequency;
    /**
     * Last non-zero frequency, set only in setFrequency; the pauses write 0 into frequency but
     * leave this value, so it can be restored.
     */
    private int restoreFrequency;

    public BannerView(Context context) {
        super(context);
        this.context = context;
        initView();
    }

    public BannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initView();
    }

    /**
     * Drives auto-scrolling with messages whose what is 1; setFrequency posts or removes them, and
     * each one handled posts the next.
     */
    private Handler handler;

    private void initView() {
        this.setOrientation(LinearLayout.VERTICAL);
        LayoutInflater inflater = LayoutInflater.from(context);

        items = new ArrayList<>();

        View view = inflater.inflate(R.layout.view_banner, this);
        bannerLayout = (FrameLayout) view.findViewById(R.id.banner_layout);

        indicator = (CirclePageIndicator) view.findViewById(R.id.indicator);
        indicator.setHideLRSide(true);
        indicator.setSnap(true);
        viewPager = (ViewPagerX) view.findViewById(R.id.view_pager);
        adapter = new BannerPagerAdapter(items);
        viewPager.setAdapter(adapter);
        indicator.setViewPager(viewPager);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Page counts below 4 mean at most one real item, which gets no copies, so there
                // is nothing to jump away from.
                if (adapter.getCount() < 4) {
                    return;
                }
                switch (state) {
                    case ViewPager.SCROLL_STATE_IDLE:
                        // With real items A, B, C the pages are [C', A, B, C, A'] and the count is
                        // 5: resting on page 0 jumps to page 3 (count - 2, the real C), resting on
                        // page 4 jumps to page 1 (the real A). The jump is not animated, so the
                        // swap is not seen.
                        if (viewPager.getCurrentItem() == 0) {
                            viewPager.setCurrentItem(adapter.getCount() - 2, false);
                        } else if (viewPager.getCurrentItem() == adapter.getCount() - 1) {
                            viewPager.setCurrentItem(1, false);
                        }
                        break;
                }

            }
        });

        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        // The next tick is posted before advancing, so the loop keeps running at
                        // the current frequency until setFrequency(0) removes the pending message.
                        sendMessageDelayed(obtainMessage(1), frequency * 1000);
                        if (viewPager.getAdapter() != null && viewPager.getAdapter().getCount() > 1) {
                            // The modulo wraps the last index back to 0; for example, with 5
                            // pages, (3 + 1) % 5 = 4, the copy of the first item, from which the
                            // idle listener then jumps to page 1.
                            int position = (viewPager.getCurrentItem() + 1) % viewPager.getAdapter().getCount();
                            viewPager.setCurrentItem(position);
                        }
                        break;
                }
            }
        };

        // Down and move pause auto-scrolling, up and cancel restore it; returning false leaves the
        // touch to the ViewPager so swiping still works.
        viewPager.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        setFrequency(0);
                        break;

                    case MotionEvent.ACTION_UP:
                        setFrequency(restoreFrequency);
                        break;

                    case MotionEvent.ACTION_MOVE:
                        setFrequency(0);
                        break;

                    case MotionEvent.ACTION_CANCEL:
                        setFrequency(restoreFrequency);
                        break;
                    default:
                        break;
                }
                return false;
            }
        });
        //默认 5s 轮播
        setFrequency(5);
        setBannerScale(670, 180);
    }

    /**
     * Reached only from the public Collection overload; null entries are skipped, so the count can
     * be smaller than the array length.
     */
    private void setItems(BannerItemBean... items) {
        this.items.clear();
        if (items != null && items.length > 0) {

            for (BannerItemBean item : items) {
                if (item == null) {
                    continue;
                }
                this.items.add(item);
            }
        }

        // 长度大于1时，添加两头的item
        if (this.items.size() > 1) {
            // The copies are new beans carrying the same logo, type and url as the real first and
            // last items.
            BannerItemBean itemLast = this.items.get(this.items.size() - 1);
            BannerItemBean itemFirst = this.items.get(0);

            BannerItemBean itemLastCopy = new BannerItemBean();
            itemLastCopy.logo = itemLast.logo;
            itemLastCopy.type = itemLast.type;
            itemLastCopy.url = itemLast.url;

            BannerItemBean itemFirstCopy = new BannerItemBean();
            itemFirstCopy.logo = itemFirst.logo;
            itemFirstCopy.type = itemFirst.type;
            itemFirstCopy.url = itemFirst.url;
            // 加入到首位

            this.items.add(0, itemLastCopy);

            this.items.add(itemFirstCopy);

        }

        adapter.notifyDataSetChanged();

        // One page less than the total, capped at 5; for example, 4 pages give a limit of 3 and 8
        // pages give 5.
        int offsetPageCount = adapter.getCount() <= 5 ? (adapter.getCount() - 1) : 5;
        viewPager.setOffscreenPageLimit(offsetPageCount);
        viewPager.setAdapter(null);
        viewPager.setAdapter(adapter);

        if (adapter.getCount() <= 1) {
            indicator.setVisibility(View.GONE);
        } else {
            if (adapter.getCount() >= 4) {
                // Start on the first real item rather than on the copy of the last one, so the
                // user can also swipe backwards.
                viewPager.setCurrentItem(1, false);
            }
            indicator.setVisibility(View.VISIBLE);
        }
        indicator.requestLayout();
    }

    public void clear() {
        items.clear();
        adapter.notifyDataSetChanged();
        // As in setItems: the pages shown go only when the adapter is set again.
        viewPager.setAdapter(null);
        viewPager.setAdapter(adapter);
        indicator.setVisibility(View.GONE);
        indicator.requestLayout();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        setFrequency(restoreFrequency);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        setFrequency(0);
    }

    /**
     * 比例 理想比例 670 × 180
     *
     * @param width
     * @param height
     */
    public void setBannerScale(int width, int height) {
        // Non-positive sizes or a missing layout leave both the size and the stored ratio
        // unchanged.
        if (width <= 0 || height <= 0 || bannerLayout == null) {
            return;
        }
        try {
            int screenWidth = AppUtils.getScreenWidth(getContext()) - getPaddingLeft() - getPaddingRight();
            // Multiplying before dividing keeps precision in integer math; for example, a width of
            // 1080 with the 670 × 180 ratio gives 1080 * 180 / 670 = 290.
            int screenHeight = (screenWidth * height / width);
            bannerLayout.setLayoutParams(new LinearLayout.LayoutParams(screenWidth, screenHeight));
            // Stored only after the layout params were applied, so setPadding reuses a ratio that
            // actually took effect.
            bannerWidth = width;
            bannerHeight = height;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 自动轮播间隔频率 单位：秒 最小5S
     *
     * @param frequency
     */
    public void setFrequency(int frequency) {
        // Negative values become 0, which stops auto-scrolling, and 1 to 4 are raised to 5; for
        // example, 3 becomes 5.
        if (frequency <= 0) {
            frequency = 0;
        }
        if (frequency > 0 && frequency < 5) {
            frequency = 5;
        }

        boolean change = false;
        if (this.frequency != frequency) {
            change = true;
        }
        this.frequency = frequency;

        // An unchanged value posts nothing, so repeated calls with the same frequency do not start
        // a second tick loop.
        if (!change) {
            return;
        }
        if (frequency == 0) {
            handler.removeMessages(1);
        } else {
            // Only a non-zero value is recorded for restoring, so a pause never overwrites it.
            handler.sendMessageDelayed(handler.obtainMessage(1), this.frequency * 1000);
            restoreFrequency = this.frequency;
        }

    }

    @Override
    public void setPadding(int left, int top, int right, int bottom) {
        super.setPadding(left, top, right, bottom);
        // Padding changes the width available to the banner, so its height is recomputed with the
        // stored ratio.
        setBannerScale(bannerWidth, bannerHeight);
    }

    private class BannerPagerAdapter extends PagerAdapter {

        private List<BannerItemBean> items;

        private BannerPagerAdapter(List<BannerItemBean> items) {
            super();
            this.items = items;
        }

        @Override
        public int getCount() {
            if (items == null) {
                return 0;
            }
            return items.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page object is the root view returned by instantiateItem itself.
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Inflated without a parent and added to the container by hand; when the item is null
            // or has an empty logo, the page stays blank and gets no tag or click listener.
            View root = LayoutInflater.from(context).inflate(
                    R.layout.item_banner, null);
            ImageView image = (ImageView) root.findViewById(R.id.image_banner);
            BannerItemBean item = items.get(position);
            if (item != null && !TextUtils.isEmpty(item.logo)) {
                ImageLoader.loadImageWithPlaceholder(context, item.logo, image, R.color.press_bg);
                // The bean is set as the image's tag, so code that receives the clicked view can
                // read it from there.
                image.setTag(item);
                image.setOnClickListener(item.listener);
            }
            container.addView(root);
            return root;
        }

    }

    public static class ClickItemBean implements Serializable {
        public int type;
        public String url;
        public String addBury;
        /**
         * Transient, so this flag is left out when the bean is serialized.
         */
        public transient boolean share;
    }

    public static class BannerItemBean extends ClickItemBean {
        public String logo;
        public OnClickListener listener;
    }

    public void setItems(Collection<BannerItemBean> items) {
        // A null or empty collection goes to clear(), which also hides the indicator.
        if (items == null || items.isEmpty()) {
            clear();
        } else {
            setItems(items.toArray(new BannerItemBean[items.size()]));
        }
    }
}
