/*
 * Robolectric tests of the gold tab in MainActivity: the balance fields, four record lists in a
 * tabbed ViewPager, paging, the refresh after an exchange, the minimum of 100 for exchanging, and
 * switching shops. gold() signs in, sets the shop and opens the tab through MeTabTest.open.
 * fragment() searches the child fragment managers of MainActivity's fragments for the
 * GoldListFragment with the wanted GOLD_TYPE. rows() returns -1 until that list's view exists, so
 * Waits.until conditions can poll it before the pager has built the page. Network failures come
 * from HomeFragmentTest.offline, and every test that uses it restores the host in a finally block.
 */
package com.sylara.bshop;

import android.content.Intent;
import android.graphics.Color;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.extras.recyclerview.PullToRefreshRecyclerView;
import com.sylara.bshop.fragment.GoldListFragment;
import com.sylara.bshop.utils.PrefsUtil;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import static com.sylara.bshop.MeTabTest.click;
import static com.sylara.bshop.MeTabTest.next;
import static com.sylara.bshop.MeTabTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The gold tab and its four record lists as MainActivity shows them. */
@RunWith(RobolectricTestRunner.class)
public class GoldTabTest {

    /** Signs in, makes shopCode the current shop (null: the server's first) and opens the gold tab. */
    static MainActivity gold(String shopCode) {
        // Drops the activities the login screen started.
        shadowOf(LoginTest.login("shopowner", "Shop#2024")).clearNextStartedActivities();
        // Writing null leaves the shop choice to the server's first shop.
        PrefsUtil.setShopCode(RuntimeEnvironment.getApplication(), shopCode);
        return MeTabTest.open(R.id.home_tab_act);
    }

    /** The record list of one type, held by the gold tab's own fragment manager. */
    static GoldListFragment fragment(MainActivity main, int type) {
        // The gold lists are children of a tab fragment, not of the activity, so the search goes
        // two levels deep.
        for (Fragment tab : main.getSupportFragmentManager().getFragments()) {
            for (Fragment f : tab.getChildFragmentManager().getFragments()) {
                // The match is on the type argument the fragment was created with, not on its
                // pager position.
                if (f instanceof GoldListFragment && f.getArguments().getInt(GoldListFragment.GOLD_TYPE) == type) {
                    return (GoldListFragment) f;
                }
            }
        }
        // Null while the pager has not created that page yet.
        return null;
    }

    static View list(MainActivity main, int type) {
        GoldListFragment f = fragment(main, type);
        // Null also while the fragment has no view yet, which rows() turns into -1.
        return f == null ? null : f.getView();
    }

    static RecyclerView records(MainActivity main, int type) {
        // Unwraps the pull-to-refresh wrapper to reach the inner RecyclerView. This throws if the
        // list is missing, so callers wait on rows() first.
        return ((PullToRefreshRecyclerView) list(main, type).findViewById(R.id.rv_gold_coin)).getRefreshableView();
    }

    /** Rows of a list: its records, and a footer row once a first page has more than 7. */
    static int rows(MainActivity main, int type) {
        // -1 stands for "not created", kept apart from an empty adapter. Twenty records plus the
        // footer give 21.
        return list(main, type) == null ? -1 : records(main, type).getAdapter().getItemCount();
    }

    @Test
    public void balanceExchangeRuleAndPagedLists() {
        MainActivity main = gold(null);
        // The balance arrives asynchronously, so later checks wait for it.
        Waits.until(() -> "225".equals(text(main, R.id.tv_gold_num)));
        assertEquals("525", text(main, R.id.tv_pre_gold_num));
        assertEquals("兑换", text(main, R.id.btn_exchange));
        // Each tab's list holds its first 20 records and the footer; the exchanged tab spends gold.
        Waits.until(() -> rows(main, 0) == 21 && rows(main, 1) == 21 && rows(main, 2) == 21 && rows(main, 3) == 21);
        ((TabLayout) main.findViewById(R.id.tabs_gold_coin)).getTabAt(3).select();
        // Selecting tab 3 must move the pager to the same index.
        assertEquals(3, ((ViewPager) main.findViewById(R.id.vp_gold_coin)).getCurrentItem());
        // The first record row of the exchanged list, type 3.
        TextView gold = records(main, 3).getChildAt(0).findViewById(R.id.tv_gold_record_num);
        // Spent gold is shown with a leading minus sign.
        assertTrue(gold.getText().toString().startsWith("-"));

        // Position 20 is the footer after 20 records. Bringing it into view loads page two, which
        // gives 40 records plus the footer, 41 rows.
        records(main, 0).scrollToPosition(20);
        Waits.until(() -> rows(main, 0) == 41);

        // Exchanging opens a web page for the exchange rather than exchanging in place.
        click(main, R.id.btn_exchange);
        Intent exchange = next(main, WebviewActivity.class);
        assertTrue(exchange.getStringExtra("url").endsWith("h5/gold/exchange"));
        // RESULT_OK from the exchange page reloads the lists from page one, which brings 41 rows
        // back to 21.
        shadowOf(main).receiveResult(exchange, android.app.Activity.RESULT_OK, null);
        Waits.until(() -> rows(main, 0) == 21);

        // The rule page opens in NewWebviewActivity with its own title colours.
        click(main, R.id.tv_rule);
        Intent rule = next(main, NewWebviewActivity.class);
        assertTrue(rule.getStringExtra("url").endsWith("h5/gold/help"));
        assertEquals(ContextCompat.getColor(main, R.color.color_22), rule.getIntExtra("title_color", 0));
        assertEquals(Color.WHITE, rule.getIntExtra("title_bg_color", 0));
    }

    @Test
    public void pageAskedOnceAndFailedRefreshKeepsTheRecords() throws Exception {
        MainActivity main = gold(null);
        Waits.until(() -> rows(main, 0) == 21);
        // The last record comes into view again before the next page has answered.
        fragment(main, 0).onLastItemVisible();
        // The second call comes before the first page has answered. The list must not request the
        // same page twice.
        fragment(main, 0).onLastItemVisible();
        Waits.until(() -> rows(main, 0) >= 41);
        // Any second reply is in.
        Thread.sleep(500);
        Waits.until(() -> true);
        // 41 rows and not 61 means page two was added only once.
        assertEquals(41, rows(main, 0));

        // A refresh (as after an exchange) whose first page fails.
        View loading = list(main, 0).findViewById(R.id.empty_gold_list);
        // From here on, requests fail to connect.
        HomeFragmentTest.offline(true);
        try {
            // An empty-string event on the EventBus is the same refresh that follows an exchange.
            EventBus.getDefault().post("");
            // The loading view shows as soon as the refresh starts, then hides once the failure is
            // in.
            assertTrue(loading.isShown());
            Waits.until(() -> !loading.isShown());
        } finally {
            // In finally, because the host stays stored in preferences and would break later
            // steps.
            HomeFragmentTest.offline(false);
        }
        // The failed refresh leaves both loaded pages in place instead of emptying the list.
        assertEquals(41, rows(main, 0));
    }

    @Test
    public void exchangeRefusedBelow100() {
        // Shop S0002 has a balance of 0, below the 100 needed.
        MainActivity main = gold("S0002");
        Waits.until(() -> "0".equals(text(main, R.id.tv_gold_num)));
        click(main, R.id.btn_exchange);
        // No activity starts when the balance is too low.
        assertNull(shadowOf(main).getNextStartedActivity());
        // The toast uses a custom view, so the text is read from its content TextView.
        TextView toast = ShadowToast.getLatestToast().getView().findViewById(R.id.content);
        assertEquals("金币满100才可以兑换", toast.getText().toString());
    }

    @Test
    public void shopWithoutRecordsEmptiesTheLists() {
        MainActivity main = gold(null);
        Waits.until(() -> rows(main, 0) == 21 && rows(main, 1) == 21 && rows(main, 2) == 21 && rows(main, 3) == 21);
        // The home tab's shop switch: SearchShopActivity saves the picked shop and answers RESULT_OK.
        click(main, R.id.rl_shop);
        // The shop row asks SearchShopActivity for a result. Its choice is copied by hand below.
        ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        // Saves the new shop as SearchShopActivity would, before the result arrives.
        PrefsUtil.setShopCode(main, "S0002");
        // RESULT_OK makes all four lists reload for S0002.
        shadowOf(main).receiveResult(asked.intent, android.app.Activity.RESULT_OK, null);
        // No records are left, only the footer row that the first shop's long pages added.
        Waits.until(() -> rows(main, 0) == 1 && rows(main, 1) == 1 && rows(main, 2) == 1 && rows(main, 3) == 1);
        // After an empty reload the empty text shows, and one footer row remains.
        TextView empty = list(main, 0).findViewById(R.id.course_empty_text);
        assertTrue(empty.isShown());
        assertEquals("暂无金币记录", empty.getText().toString());
    }

    @Test
    public void retryAfterFailedPage() throws Exception {
        // Signs in before going offline, so the login itself succeeds.
        shadowOf(LoginTest.login("shopowner", "Shop#2024")).clearNextStartedActivities();
        // The tab opens offline, so the first page of each list fails.
        HomeFragmentTest.offline(true);
        MainActivity main;
        try {
            main = MeTabTest.open(R.id.home_tab_act);
            // Waits for the list's retry button to appear and show.
            Waits.until(() -> {
                View retry = list(main, 0).findViewById(R.id.load_net_btn);
                return retry != null && retry.isShown();
            });
        } finally {
            // Back online before retrying.
            HomeFragmentTest.offline(false);
        }
        View retry = list(main, 0).findViewById(R.id.load_net_btn);
        // Clicking retry hides the button at once, then reloads the first page: 20 records plus
        // the footer.
        retry.performClick();
        assertFalse(retry.isShown());
        Waits.until(() -> rows(main, 0) == 21);
    }
}
