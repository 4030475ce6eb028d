/*
 * Shows the user's gold balance and pending gold, an exchange button and a rule link above four
 * tabbed record lists, each a GoldListFragment told its list type by its tab index. On view
 * creation it builds the views and pager, then fetches gold info; the reply sets the balance
 * fields and the exchange button's label and clickability. Returning from the exchange web page
 * posts an empty String on EventBus, which reaches this fragment's onRefreshData and every
 * registered list fragment, so balance and lists reload together. Scrolling fades the title bar in
 * over the first 100dp.
 */
package com.sylara.bshop.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sylara.bshop.NewWebviewActivity;
import com.sylara.bshop.R;
import com.sylara.bshop.WebviewActivity;
import com.sylara.bshop.bean.GoldInfoBean;
import com.sylara.bshop.http.HttpLogCallback;
import com.sylara.bshop.http.HttpUtil;
import com.sylara.bshop.utils.ApiUrls;
import com.sylara.bshop.utils.AppConfigManager;
import com.sylara.bshop.utils.AppUtils;
import com.sylara.bshop.utils.PrefsUtil;
import com.sylara.bshop.utils.ToastUtil;
import com.sylara.bshop.widget.StickyNavLayout;
import com.sylara.bshop.widget.ViewPagerX;
import com.sylara.bshop.widget.ScrollListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Request;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class GoldCoinFragment extends BaseFragment implements View.OnClickListener, ScrollListener {

    /**
     * request code
     */
    public static final int REQUEST_CODE_EXCHANGE_GOLD = 1001;

    /**
     * top gold info text
     */
    private TextView goldNumText;
    /**
     * Both text views are filled from the gold info reply, so they must be bound before
     * loadGoldInfo runs.
     */
    private TextView preGoldNumText;

    /**
     * exchange
     */
    private TextView exchangeButton;

    /**
     * gold help
     */
    private TextView ruleText;

    /**
     * tablayout && viewpager
     */
    private ViewPagerX viewPager;
    private TabLayout tabLayout;

    /**
     * setupPager appends to this list, so its order fixes which index, and so which list type,
     * each page gets.
     */
    private List<String> titles = new ArrayList<>();
    /**
     * Filled once in setupPager, one page per title.
     */
    private List<GoldListFragment> fragments;

    /**
     * request http
     */
    private HttpLogCallback<GoldInfoBean> goldInfoCallback;

    /**
     * the gold balance
     */
    private int goldBalance;

    /**
     * titlebar
     */
    private RelativeLayout titleBarLayout;


    /**
     * Fetches gold info for the stored shop code, or with no shop code when none is stored. Every
     * reply goes to a single callback, made on the first call and reused by each later refresh.
     */
    private void loadGoldInfo() {

        if (goldInfoCallback == null) {
            goldInfoCallback = new HttpLogCallback<GoldInfoBean>() {

                @Override
                public void onFailure2(Request request, Response response, String error, String beautifyMsg) {
                    super.onFailure2(request, response, error, beautifyMsg);
                }

                @Override
                public void onComplete(Request request, Response response, GoldInfoBean goldInfoBean) {
                    // A missing body or data leaves the views and goldBalance as they were.
                    if (goldInfoBean != null && goldInfoBean.data != null) {
                        // Kept for onClick, which checks it before opening the exchange page.
                        goldBalance = goldInfoBean.data.gold;
                        goldNumText.setText(goldInfoBean.data.gold + "");
                        preGoldNumText.setText(goldInfoBean.data.preGold + "");
                        //add about exchange
                        if (goldInfoBean.data.canDoExchange == 1) {
                            exchangeButton.setText("兑换");
                            // Clickability is only turned on here, at 100 or more. For example,
                            // canDoExchange 1 with gold 80 sets the label but leaves clickability
                            // unchanged, and onClick still rejects the tap with a toast because
                            // goldBalance is below 100.
                            if (goldInfoBean.data.gold >= 100) {
                                exchangeButton.setClickable(true);
                            }
                        } else {
                            exchangeButton.setClickable(false);
                            exchangeButton.setText("该门店暂不支持兑换");
                        }
                    }

                }
            };
        }

        Map<Object, Object> params = new HashMap<>();
        if (!TextUtils.isEmpty(PrefsUtil.getShopCode(mContext))) {
            params.put("shopCode", PrefsUtil.getShopCode(mContext));
        }

        HttpUtil.getInstance().get2(ApiUrls.GOLD_INFO_URL, params, goldInfoCallback, GoldInfoBean.class, this);
    }


    private void initViews(View view) {
        titleBarLayout = (RelativeLayout) view.findViewById(R.id.ll_me_title);
        ruleText = (TextView) view.findViewById(R.id.tv_rule);
        ruleText.setOnClickListener(this);

        StickyNavLayout stickyNavLayout = (StickyNavLayout) view.findViewById(R.id.nested_parent);
        goldNumText = (TextView) view.findViewById(R.id.tv_gold_num);
        preGoldNumText = (TextView) view.findViewById(R.id.tv_pre_gold_num);
        exchangeButton = (TextView) view.findViewById(R.id.btn_exchange);
        exchangeButton.setOnClickListener(this);

        // init viewpager
        viewPager = (ViewPagerX) view.findViewById(R.id.vp_gold_coin);
        //set offscreen page number
        viewPager.setOffscreenPageLimit(4);
        // Swiping is off, so pages change only through the tab listener. With the offscreen limit
        // of 4 and four pages, every page stays in range and none is torn down when switching.
        viewPager.setScrollable(false);

        tabLayout = (TabLayout) view.findViewById(R.id.tabs_gold_coin);
        // Tabs are added in the same order as the titles in setupPager, so a tab's position equals
        // its page index.
        tabLayout.addTab(tabLayout.newTab().setText("全部"));
        tabLayout.addTab(tabLayout.newTab().setText("待生效"));
        tabLayout.addTab(tabLayout.newTab().setText("失效"));
        tabLayout.addTab(tabLayout.newTab().setText("已兑换"));


        //add view pager
        setupPager();

    }

    private void setupPager() {
        titles.add("全部");
        titles.add("待生效");
        titles.add("失效");
        titles.add("已兑换");
        fragments = new ArrayList<>();
        // Index i becomes the page's GOLD_TYPE, so page 0 gets TYPE_ALL through page 3
        // TYPE_EXCHANGED.
        for (int i = 0; i < titles.size(); i++) {
            GoldListFragment fragment = new GoldListFragment();
            Bundle bundle = new Bundle();
            bundle.putInt(GoldListFragment.GOLD_TYPE, i);
            fragment.setArguments(bundle);
            fragments.add(fragment);
        }

        //add viewpage adapter
        GoldPagerAdapter adapter = new GoldPagerAdapter(getChildFragmentManager(), fragments, titles);
        // The adapter uses the child fragment manager, so the list pages are managed inside this
        // fragment.
        viewPager.setAdapter(adapter);

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Passing false switches pages without a scroll animation.
                viewPager.setCurrentItem(tab.getPosition(), false);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

    }

    public void onTouchDown() {

    }

    public void onTouchUp() {

    }

    @Override
    protected View doCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_gold_coin, null);
        // Views must be bound before loadGoldInfo, since its callback writes to them.
        initViews(view);
        loadGoldInfo();
        // Registered here and unregistered in onDestroy; while registered, any posted String
        // triggers onRefreshData.
        EventBus.getDefault().register(this);
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result code for the exchange request counts, including a cancel. The empty String
        // post reloads the balance here and the lists in each registered GoldListFragment.
        if (requestCode == REQUEST_CODE_EXCHANGE_GOLD) {//exchange
            EventBus.getDefault().post("");
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_exchange) {//exchange
            if (goldBalance < 100) {
                ToastUtil.showError(mContext, getString(R.string.not_enough_to_exchange_gold));
                return;
            }
            Intent intent = new Intent(mContext, WebviewActivity.class);
            intent.putExtra("url", AppConfigManager.getInstance().getGoldExchangeUrl());
            startActivityForResult(intent, REQUEST_CODE_EXCHANGE_GOLD);
        } else if (id == R.id.tv_rule) {//rule
            // The rule page opens only when a help URL is configured; otherwise the tap does
            // nothing.
            if (!TextUtils.isEmpty(AppConfigManager.getInstance().getGoldHelpUrl())) {
                Intent intent = new Intent(mContext, NewWebviewActivity.class);
                intent.putExtra("url", AppConfigManager.getInstance().getGoldHelpUrl());
                intent.putExtra("title_color", ContextCompat.getColor(mContext, R.color.color_22));
                intent.putExtra("title_bg_color", Color.WHITE);
                startActivity(intent);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Delivered on the main thread. The message text is ignored and gold info is fetched again.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRefreshData(String msg) {
        loadGoldInfo();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onScrollChanged(int l, int t) {
        // y is the scroll offset as a fraction of 100dp, capped at 1. For example, t of 150px
        // where 100dp is 300px gives 0.5, and any t past 300px gives 1.
        float y = Math.min((float) t / AppUtils.dp2px(getContext(), 100.0F), 1);
        float alpha = 1;
        if (y < 100000.0d) {
            // Math.abs turns a negative offset into a positive alpha; for example, y of -0.1 gives
            // 0.1.
            alpha = Math.abs(y);
        }

        titleBarLayout.setBackgroundColor(getTitleBarBgColor(alpha));
    }

    /**
     * Pager adapter over a fixed list of pages and titles.
     */
    class GoldPagerAdapter extends FragmentStatePagerAdapter {
        private List<GoldListFragment> fragments;
        private List<String> titles;

        public GoldPagerAdapter(FragmentManager fm, List<GoldListFragment> fragments, List<String> titles) {
            super(fm);
            // Both lists are copied, so later changes to the caller's lists don't alter what the
            // pager shows.
            this.fragments = new ArrayList<>();
            this.fragments.addAll(fragments);
            this.titles = new ArrayList<>();
            this.titles.addAll(titles);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.size() == 0 ? null : fragments.get(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.size() == 0 ? "" : titles.get(position);
        }
    }

}
