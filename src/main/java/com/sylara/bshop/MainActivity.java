/*
 * Hosts the app's three main pages in a pager that is driven by a custom bottom tab bar. A tab
 * click updates the tabs' selected state, tells the outgoing and incoming fragments whether they
 * are hidden, then jumps the pager to the new page without animation. On create the activity
 * builds the tabs and pager, starts the updater, requests a banner dialog, registers for events
 * that set the unread count on the "mine" tab badge, and starts push work. On each resume where
 * PrefsUtil.isGestureLock is false and PrefsUtil.isUcValid is true, a link cached in preferences
 * is opened once and then cleared. A new intent can close the activity or select a tab by index,
 * and back must be pressed twice within about two seconds to finish.
 */
package com.sylara.bshop;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.OnApplyWindowInsetsListener;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.WindowInsetsCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.android.pushservice.PushManager;
import com.sylara.bshop.bean.DialogBannerBean;
import com.sylara.bshop.bean.MeTabUpdateEvent;
import com.sylara.bshop.dialog.DialogFactory;
import com.sylara.bshop.fragment.BaseFragment;
import com.sylara.bshop.fragment.GoldCoinFragment;
import com.sylara.bshop.fragment.HomeFragment;
import com.sylara.bshop.fragment.MeFragment;
import com.sylara.bshop.http.HttpLogCallback;
import com.sylara.bshop.http.HttpUtil;
import com.sylara.bshop.utils.ApiUrls;
import com.sylara.bshop.utils.FuncRequests;
import com.sylara.bshop.utils.GlobalState;
import com.sylara.bshop.utils.Logger;
import com.sylara.bshop.utils.PrefsUtil;
import com.sylara.bshop.utils.ToastUtil;
import com.sylara.bshop.widget.TabRedView;
import com.sylara.bshop.widget.ViewPagerX;

import java.util.HashMap;
import java.util.List;

import okhttp3.Request;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 首页
 */
public class MainActivity extends BaseUpdate1Activity implements View.OnClickListener {

    /**
     * Intent extra key; when onNewIntent finds true under it, GlobalState.timeMillis is reset to 0
     * and the activity finishes.
     */
    public static final String EXIT = "EXIT";

    /**
     * Intent extra key for a tab bar child index (0 home, 1 gold coin, 2 mine) that onNewIntent
     * selects; an absent key reads as -1, which changes nothing.
     */
    public static final String TO_TAB = "toTab";

    public static final int REQUEST_CODE_UC_LOGIN = 2;
    public static final int REQUEST_CODE_LOCK_LOGIN = 1;

    private ViewPagerX viewPager;
    private LinearLayout tabBar;
    /**
     * Back-press state: exitPending stays true for about two seconds after the first press, and
     * exitToast keeps that tip so a second press can cancel it before finishing.
     */
    private Toast exitToast;
    private boolean exitPending = false;

    /**
     * 我的tab的红点
     */
    private TabRedView mineTabRed;

    /**
     * 添加一个tab
     *
     * @param textResId tab的文字
     * @param iconResId tab的图标
     * @param id        tab的id
     */
    private void addTab(int textResId, int iconResId, int id) {
        // attachToRoot is false, so the view takes its layout params from tabBar but joins it only
        // at the end. Children are ordered by addTab calls, and that order must match the pager
        // positions because other code indexes the children directly.
        View view = getLayoutInflater().inflate(R.layout.activity_tab_item, tabBar, false);
        // onClick switches on this id to choose the pager page.
        view.setId(id);
        ((ImageView) view.findViewById(R.id.tab_icon)).setImageResource(iconResId);
        ((TextView) view.findViewById(R.id.tab_text)).setText(textResId);
        view.setOnClickListener(this);
        // Only the mine tab keeps a badge reference; it starts at zero and onRefreshMeTab updates
        // it later.
        if (id == R.id.home_tab_mine) {
            mineTabRed = (TabRedView) view.findViewById(R.id.tab_red);
            mineTabRed.setShowType(TabRedView.RedCircleType.SMALL);
            mineTabRed.setMessageUnreadCount(0L);
        }
        tabBar.addView(view);
    }

    /**
     * 打开缓存的链接
     */
    private void openCachedLink() {
        // The cached value is a JSON string with LinkType and LinkUrl fields; an empty value means
        // no link is pending.
        String link = PrefsUtil.getPush(mContext);
        if (TextUtils.isEmpty(link)) {
            return;
        }

        try {
            JSONObject obj = new JSONObject(link);
            // optInt gives 0 when LinkType is missing, which matches no case, so nothing opens.
            int linkType = obj.optInt("LinkType");
            String linkUrl = obj.optString("LinkUrl");
            switch (linkType) {
                // 1=H5页面 2=APP内页面
                case 1:
                    Intent intent = new Intent(mContext, WebviewActivity.class);
                    intent.putExtra("url", linkUrl);
                    mContext.startActivity(intent);
                    break;
                case 2:
                    // 金币页
                    if ("gold".equals(linkUrl)) {
                        // Child 1 is the gold coin tab; going through onClick keeps tab selection
                        // and fragment visibility in step.
                        onClick(tabBar.getChildAt(1));
                    }
                    break;
            }
        } catch (JSONException e) {
            Logger.logInfo(BaseActivity.TAG, e.getMessage());
        } finally {
            // The cache is cleared even when parsing fails, so a link is acted on at most once and
            // a malformed one is not retried on every resume.
            PrefsUtil.setPush(mContext, "");
        }
    }

    /**
     * Requests the banner with no parameters; the dialog is shown only when the response carries
     * data with a non-empty imgUrl, and its link fields and bury flag are passed on to
     * DialogFactory.
     */
    private void loadDialogBanner() {
        HashMap<Object, Object> param = new HashMap<>();

        HttpLogCallback<DialogBannerBean> callback = new HttpLogCallback<DialogBannerBean>() {

            @Override
            public void onFailure2(Request request, Response response, String errorCode, String errorMsg) {
                super.onFailure2(request, response, errorCode, errorMsg);
            }

            @Override
            public void onComplete(Request request, Response response, DialogBannerBean entity) {
                if (null != entity && null != entity.data && !TextUtils.isEmpty(entity.data.imgUrl)) {
                    DialogFactory.createBannerDialog(mContext, entity.data.imgUrl,
                            entity.data.linkUrl, entity.data.linkType, entity.data.addBury,
                            FuncRequests.DIALOG_BANNER_BURY).show();
                }
            }
        };
        HttpUtil.getInstance().get2(ApiUrls.dialogBannerUrl, param, callback, DialogBannerBean.class,
                this);
    }

    /**
     * 安装tabbar
     */
    private void setupTabs(Bundle savedInstanceState) {
        // These calls create children 0, 1 and 2 in the order that the adapter's positions use.
        addTab(R.string.home_tab_home, R.drawable.home_sy_selector, R.id.home_tab_home);
        addTab(R.string.home_tab_goldcoin, R.drawable.home_gold_selector, R.id.home_tab_act);
        addTab(R.string.home_tab_mine, R.drawable.home_wo_selector, R.id.home_tab_mine);

        // getItem returns a new fragment for each position it is asked for; positions 1 and 2,
        // which are not the starting page, are built with initShowState(false).
        viewPager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
            @Override
            public int getCount() {
                return 3;
            }

            @Override
            public Fragment getItem(int position) {
                BaseFragment fragment = null;
                switch (position) {
                    case 0:
                        fragment = new HomeFragment();
                        break;
                    case 1:
                        fragment = new GoldCoinFragment();
                        fragment.initShowState(false);
                        break;
                    case 2:
                        fragment = new MeFragment();
                        fragment.initShowState(false);
                        break;
                }
                // Each new page asks the pager for a fresh insets pass so its view receives the
                // window insets, using requestApplyInsets on API 20 and up and the older
                // fitSystemWindows request below that.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                    viewPager.requestApplyInsets();
                } else {
                    viewPager.requestFitSystemWindows();
                }
                return fragment;
            }
        });
        // When PrefsUtil.isXmt is true the gold coin tab is hidden, but its page stays in the
        // adapter.
        if (PrefsUtil.isXmt(this))
            tabBar.getChildAt(1).setVisibility(View.GONE);
        else
            tabBar.getChildAt(1).setVisibility(View.VISIBLE);
        // A limit of 2 keeps all three pages alive together, so switching tabs does not rebuild
        // fragments.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setScrollable(false);

        // The pager's own insets handling runs first. If the insets are not consumed, they go to
        // every page instead of only the first child that consumes them, and they count as
        // consumed if any page consumed them.
        ViewCompat.setOnApplyWindowInsetsListener(viewPager, new OnApplyWindowInsetsListener() {
            @Override
            public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
                WindowInsetsCompat newInsets = ViewCompat.onApplyWindowInsets(v, insets);
                if (newInsets.isConsumed()) {
                    return newInsets;
                }
                boolean consumed = false;
                for (int i = 0, count = viewPager.getChildCount(); i < count; i++) {
                    if (ViewCompat.dispatchApplyWindowInsets(viewPager.getChildAt(i), newInsets).isConsumed()) {
                        consumed = true;
                    }
                }
                return consumed ? newInsets.consumeSystemWindowInsets() : newInsets;
            }
        });

        // On recreation the index saved under key_index replaces the pager's current item; for
        // example, a saved 2 marks the mine tab as selected.
        int currentItem = viewPager.getCurrentItem();
        if (savedInstanceState != null) {
            currentItem = savedInstanceState.getInt("key_index", currentItem);
        }
        View child = tabBar.getChildAt(currentItem);
        if (child != null) {
            child.setSelected(true);
        }
    }

    /**
     * Signals the leaving and entering fragments through onHiddenChanged, indexing the fragment
     * manager's list by pager position; equal positions do nothing.
     */
    private void switchFragment(int oldSelectedItem, int newSelectedItem) {
        if (oldSelectedItem == newSelectedItem)
            return;

        // Any exception here, such as an index past the end of a shorter fragment list, is printed
        // and ignored so the tab switch still goes ahead.
        try {
            List<Fragment> fragments = getSupportFragmentManager().getFragments();
            if (null != fragments.get(oldSelectedItem)) {
                fragments.get(oldSelectedItem).onHiddenChanged(true);
            }
            if (null != fragments.get(newSelectedItem)) {
                fragments.get(newSelectedItem).onHiddenChanged(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onBackPressed() {
        // A second press while the flag is still set cancels the tip and finishes.
        if (exitPending) {
            if (exitToast != null) {
                exitToast.cancel();
            }
            finish();
        } else {
            // The first press shows the centered exit tip and sets the flag.
            exitToast = ToastUtil.showCenteredToast(mContext, getString(R.string.exit_tip));
            exitPending = true;
            // 2s后设置为false
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The wait runs on a worker thread so the UI thread is not blocked; an
                        // interrupt leaves the flag set.
                        Thread.sleep(2000);
                        exitPending = false;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }

    /**
     * Handles real tab clicks and the calls from openCachedLink and onNewIntent. Clicking the tab
     * that is already selected returns before anything changes; otherwise every tab is deselected
     * and the clicked one selected.
     */
    @Override
    public void onClick(View v) {
        // 重置tabbar
        for (int i = 0; i < tabBar.getChildCount(); i++) {
            View child = tabBar.getChildAt(i);
            // 当前点击的是选中的
            if (child == v) {
                if (child.isSelected())
                    return;
            }
            child.setSelected(false);
        }
        v.setSelected(true);

        // switchFragment has to run before setCurrentItem because it reads the old page from
        // getCurrentItem; passing false turns off the scroll animation.
        switch (v.getId()) {
            case R.id.home_tab_home:
                switchFragment(viewPager.getCurrentItem(), 0);
                viewPager.setCurrentItem(0, false);
                break;
            case R.id.home_tab_act:
                switchFragment(viewPager.getCurrentItem(), 1);
                viewPager.setCurrentItem(1, false);
                break;
            case R.id.home_tab_mine:
                switchFragment(viewPager.getCurrentItem(), 2);
                viewPager.setCurrentItem(2, false);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStatusBar();
        setContentView(R.layout.activity_main);
        viewPager = (ViewPagerX) findViewById(R.id.view_pager);
        tabBar = (LinearLayout) findViewById(R.id.tab_bar);
        // viewPager and tabBar must be looked up before setupTabs uses them.
        setupTabs(savedInstanceState);
        initUpdater();
        loadDialogBanner();

        // Paired with the unregister in onDestroy; onRefreshMeTab depends on mineTabRed, which
        // setupTabs sets above.
        EventBus.getDefault().register(this);
        PushManager.startWork(mContext, 0, "YOUR_PUSH_API_KEY");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // When EXIT is true the timestamp is reset and the activity finishes.
        if (intent != null && intent.getBooleanExtra(EXIT, false)) {
            GlobalState.timeMillis = 0L;
            finish();
        } else {
            // The value is used as a tab bar child index; for example, 2 selects the mine tab
            // through the normal click path.
            int to = intent.getIntExtra(TO_TAB, -1);
            if (to != -1) {
                onClick(tabBar.getChildAt(to));
            }
        }
    }

    /**
     * 更新”我的“页的消息提示数
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRefreshMeTab(MeTabUpdateEvent event) {
        // ThreadMode.MAIN delivers the event on the main thread, so the badge view can be updated
        // here.
        mineTabRed.setMessageUnreadCount(event.getMsgCount());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A cached link that does not meet both checks stays stored until a later resume meets
        // them.
        if (!PrefsUtil.isGestureLock(mContext) && PrefsUtil.isUcValid(mContext)) {
            /**
             * 跳转到缓存的链接
             */
            openCachedLink();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (viewPager != null) {
            // Read back by setupTabs to restore which tab is marked as selected.
            outState.putInt("key_index", viewPager.getCurrentItem());
        }
    }
}
