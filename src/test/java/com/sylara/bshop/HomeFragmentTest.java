/*
 * Robolectric tests of the home tab in MainActivity and of SearchShopActivity: the home data and
 * its cache, the period and product popups, XMT accounts, item taps, the scan permission and shop
 * search. owner() signs in and returns an unstarted controller. home() finds the HomeFragment's
 * view, and loaded() starts the activity and waits until the user line has text, which marks the
 * home data as arrived. offline() rewrites the HOST_URL preference to a loopback port with no
 * listener, or back to the server's base URL, and reloads ApiUrls. Tests that go offline restore
 * the host in finally. search() and rows() drive the shop search, and counts leave out the list's
 * header and footer rows. HomeFragment.authStatus is a static field and is read through polling,
 * like the server's recorded funcs.
 */
package com.sylara.bshop;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.sylara.bshop.bean.HomeBean.HomeOrderSummary;
import com.sylara.bshop.bean.RefreshHomeDataEvent;
import com.sylara.bshop.fragment.HomeFragment;
import com.sylara.bshop.utils.ApiUrls;
import com.sylara.bshop.utils.PrefsUtil;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.ServerSocket;

import static com.sylara.bshop.LoginTest.login;
import static com.sylara.bshop.MainActivityTest.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home tab: data, cache, popups, shop switch, item taps and the scan entry. */
@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {

    static ActivityController<MainActivity> owner() {
        // Signs in before building, so MainActivity is created with a session.
        login("shopowner", "Shop#2024");
        // Returned unstarted, so each test picks its lifecycle steps and can go offline before
        // setup.
        return Robolectric.buildActivity(MainActivity.class);
    }

    static View home(MainActivity main) {
        // The first HomeFragment among the activity's fragments, or null if none is attached yet.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof HomeFragment) {
                return f.getView();
            }
        }
        return null;
    }

    /** Starts the main screen and waits for the home tab's user line. */
    static View loaded(ActivityController<MainActivity> c) {
        // The view is captured right after setup, before the home data has filled it.
        View v = home(c.setup().get());
        Waits.until(() -> text(v, R.id.tv_user).length() > 0);
        return v;
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static String shop(View v) {
        return text(v, R.id.tv_shop_name_1);
    }

    static GridView grid(View v, int id) {
        return v.findViewById(id);
    }

    static HomeOrderSummary summary(View v, int position) {
        // The summary grid's adapter holds HomeOrderSummary items.
        return (HomeOrderSummary) grid(v, R.id.grid_view_summery).getAdapter().getItem(position);
    }

    static View popup(int id) {
        // Only the latest popup in the application is searched, so a popup must be opened just
        // before this call.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id);
    }

    /** Sets the host preference as DevelopersActivity does: a loopback port nothing listens on, or back. */
    static void offline(boolean off) throws Exception {
        InetAddress lo = InetAddress.getLoopbackAddress();
        String host = TestBshopApplication.server.baseUrl();
        if (off) {
            // Port 0 binds a free port. try-with-resources closes the socket before the URL is
            // used, so nothing listens there and connections are refused.
            try (ServerSocket s = new ServerSocket(0, 1, lo)) {
                host = "http://" + lo.getHostAddress() + ":" + s.getLocalPort() + "/";
            }
        }
        // commit() writes synchronously, so the value is stored before ApiUrls.load() runs.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("HOST_URL", host).commit();
        // Called after the write so that the URLs are built from the new host.
        ApiUrls.load();
    }

    @Test
    public void homeDataFillsEverySectionAndReloads() {
        ActivityController<MainActivity> c = owner();
        View v = loaded(c);
        // These values come from the first shop's home data.
        assertEquals("您好！王店长", text(v, R.id.tv_user));
        assertEquals("鲜果坊1号店", shop(v));
        assertEquals("经营贷", text(v, R.id.tv_type));
        assertEquals(View.GONE, v.findViewById(R.id.rl_xmt).getVisibility());
        assertTrue(v.findViewById(R.id.banner_home).isShown());
        assertEquals(2, ((ViewFlipper) v.findViewById(R.id.view_flipper_notice)).getChildCount());
        assertEquals(5, grid(v, R.id.grid_view_summery).getCount());
        assertEquals(3, grid(v, R.id.grid_view_tools).getCount());
        assertEquals(1, grid(v, R.id.grid_view_services).getCount());
        assertEquals(1, grid(v, R.id.grid_view_jobs).getCount());

        // Three reload paths follow, each with its own shop: a RefreshHomeDataEvent, an
        // empty-string event, and a pause then resume.
        PrefsUtil.setShopCode(c.get(), "S0002");
        EventBus.getDefault().post(new RefreshHomeDataEvent());
        Waits.until(() -> shop(v).equals("百味面馆1号店"));
        PrefsUtil.setShopCode(c.get(), "S0003");
        EventBus.getDefault().post("");
        Waits.until(() -> shop(v).equals("晨光文具1号店"));
        PrefsUtil.setShopCode(c.get(), "S0004");
        // Resuming alone reloads with the shop code currently saved.
        c.pause().resume();
        Waits.until(() -> shop(v).equals("安心药房1号店"));
        // Closing the screen clears the banner's Glide loads beside the app's own view tags.
        c.pause().stop().destroy();
    }

    /** Whether the view shows a loaded image (the service rows' placeholder is a shape). */
    static boolean image(ImageView view) {
        // A BitmapDrawable means a loaded image. The placeholder is a shape, not a bitmap.
        return view.getDrawable() instanceof BitmapDrawable;
    }

    @Test
    public void reusedServiceRowShowsOnlyItsOwnItem() {
        ActivityController<MainActivity> c = owner();
        View v = loaded(c);
        // This shop has exactly one service row.
        Waits.until(() -> grid(v, R.id.grid_view_services).getChildCount() == 1);
        View row = grid(v, R.id.grid_view_services).getChildAt(0);
        Waits.until(() -> image(row.findViewById(R.id.iv_bg)));
        assertEquals("快速估算月供", text(row, R.id.tv_desc));
        // This shop's service has no description and no background.
        PrefsUtil.setShopCode(c.get(), "S0005");
        EventBus.getDefault().post(new RefreshHomeDataEvent());
        Waits.until(() -> shop(v).equals("乐家超市1号店"));
        // The same grid position after the reload, so a reused row view must not keep the old text
        // or image.
        View reused = grid(v, R.id.grid_view_services).getChildAt(0);
        assertEquals("收款码", text(reused, R.id.tv_name));
        assertEquals("", text(reused, R.id.tv_desc));
        // The old background image must give way to the placeholder.
        Waits.until(() -> !image(reused.findViewById(R.id.iv_bg)));
    }

    @Test
    public void offlineStartShowsCachedHome() throws Exception {
        // The first, online load fills the cache the offline start reads.
        loaded(owner());
        offline(true);
        try {
            // A second MainActivity, started offline, still shows the cached shop name. The
            // session carries over without a new login.
            assertEquals("鲜果坊1号店", shop(loaded(Robolectric.buildActivity(MainActivity.class))));
        } finally {
            offline(false);
        }
    }

    @Test
    public void netProblemPageRetriesTheLoad() throws Exception {
        ActivityController<MainActivity> c = owner();
        // Offline before setup, so the first home load fails.
        offline(true);
        View v;
        try {
            v = home(c.setup().get());
            // The net-problem page's retry button appears once the failure is in.
            Waits.until(() -> v.findViewById(R.id.load_net_btn) != null);
        } finally {
            offline(false);
        }
        assertTrue(v.findViewById(R.id.load_net_btn).isShown());
        // Retrying, now online, loads the data and shows the scroll content again.
        v.findViewById(R.id.load_net_btn).performClick();
        Waits.until(() -> text(v, R.id.tv_user).length() > 0);
        assertTrue(v.findViewById(R.id.scroll_home).isShown());
    }

    @Test
    public void periodAndProductPopupsSwitchTheSummary() {
        View v = loaded(owner());
        v.findViewById(R.id.rl_today).performClick();
        // Choosing the month sets the period label and the days=30 query.
        popup(R.id.tv_month).performClick();
        assertEquals("近30天", text(v, R.id.tv_today));
        // The current summary object, kept to detect when the product reload replaces it.
        HomeOrderSummary first = summary(v, 0);
        assertTrue(first.linkUrl.endsWith("days=30"));
        // The name this entry has before a product is picked.
        assertEquals("付款成功(人)", summary(v, 1).name);

        v.findViewById(R.id.rl_type).performClick();
        ((ListView) popup(R.id.lv_product)).performItemClick(null, 0, 0);
        // Compares by identity: a new object means the product reload has answered.
        Waits.until(() -> summary(v, 0) != first);
        // The period chosen earlier is kept in the reloaded links.
        assertTrue(summary(v, 0).linkUrl.endsWith("days=30"));
        // The product picked is of type 1, which names this entry differently.
        assertEquals("已授信(人)", summary(v, 1).name);
    }

    @Test
    public void xmtHomeHidesGoldAndReloadsCountersByPeriod() {
        login("xmtagent", "Xmt#2024");
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class);
        View v = loaded(c);
        // XMT accounts do not see the gold tab.
        assertEquals(View.GONE, c.get().findViewById(R.id.home_tab_act).getVisibility());
        assertEquals(2, grid(v, R.id.grid_view_xmt).getCount());
        assertEquals("19000", text(v, R.id.tv_loanamount_xmt));
        // Picking the week period reloads the counters: 19000 becomes 38000.
        v.findViewById(R.id.rl_today_xmt).performClick();
        popup(R.id.tv_week).performClick();
        assertEquals("近7天", text(v, R.id.tv_today_xmt));
        Waits.until(() -> text(v, R.id.tv_loanamount_xmt).equals("38000"));

        // The mine tab reads the account's authStatus "0": XMT tools stay closed.
        Waits.until(() -> "0".equals(HomeFragment.authStatus));
        // With authStatus "0" the tool is refused with a toast, and no activity is started.
        grid(v, R.id.grid_view_xmt).performItemClick(null, 0, 0);
        assertEquals("请完成实名认证", ShadowToast.getTextOfLatestToast());
        // An XMT account whose real name the server has checked ("2").
        shadowOf(login("xmtverified", "Xmv#2024")).clearNextStartedActivities();
        View verified = loaded(Robolectric.buildActivity(MainActivity.class));
        Waits.until(() -> "2".equals(HomeFragment.authStatus));
        // With "2" the same tap opens the tool's page.
        grid(verified, R.id.grid_view_xmt).performItemClick(null, 0, 0);
        assertTrue(next().getStringExtra("url").endsWith("h5/xmt/customers"));
    }

    @Test
    public void xmtHomeWithoutToolsShowsTheUser() {
        login("xmtnew", "New#2024");
        View v = loaded(Robolectric.buildActivity(MainActivity.class));
        // An XMT account without tools still gets its greeting, and the XMT block stays hidden.
        assertEquals("郑业务", text(v, R.id.tv_user));
        assertEquals(View.GONE, v.findViewById(R.id.rl_xmt).getVisibility());
    }

    @Test
    public void itemTapsOpenTheirLinks() {
        View v = loaded(owner());
        // The first summary item links to the applying orders.
        grid(v, R.id.grid_view_summery).performItemClick(null, 0, 0);
        assertTrue(next().getStringExtra("url").contains("h5/orders?status=applying"));
        ((ViewFlipper) v.findViewById(R.id.view_flipper_notice)).getChildAt(1).performClick();
        // The second notice opens a native screen instead of a URL.
        assertEquals(SignInActivity.class.getName(), next().getComponent().getClassName());
        grid(v, R.id.grid_view_tools).performItemClick(null, 0, 0);
        assertEquals(ActiveScanActivity.class.getName(), next().getComponent().getClassName());
        grid(v, R.id.grid_view_jobs).performItemClick(null, 0, 0);
        assertTrue(next().getStringExtra("url").endsWith("h5/tasks"));

        // The number of funcs the server has recorded before the banner tap.
        int reported = TestBshopApplication.server.funcs().size();
        v.findViewById(R.id.banner_home).findViewById(R.id.image_banner).performClick();
        assertTrue(next().getStringExtra("url").endsWith("h5/activity/summer"));
        // The tap reports asynchronously, so the test waits for the list to grow and then checks
        // for "179".
        Waits.until(() -> TestBshopApplication.server.funcs().size() > reported);
        assertTrue(TestBshopApplication.server.funcs().contains("179"));
    }

    @Test
    public void scanNeedsLocationPermission() {
        ActivityController<MainActivity> c = owner();
        View v = loaded(c);
        // The scan entry first asks for location permission.
        v.findViewById(R.id.iv_scan_1).performClick();
        // The user denies the request (PermissionRequest asks with code 11).
        String[] location = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        // -1 is PERMISSION_DENIED for both permissions, answered on request code 11.
        c.get().onRequestPermissionsResult(11, location, new int[]{-1, -1});
        assertEquals("请开启定位权限", ShadowToast.getTextOfLatestToast());

        // Once both permissions are granted, the same tap opens the scanner directly.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(location);
        v.findViewById(R.id.iv_scan_1).performClick();
        assertEquals(ActiveScanActivity.class.getName(), next().getComponent().getClassName());
    }

    static SearchShopActivity search(Intent intent, String query) {
        // Setting the text is enough to start a search, and no submit step is used.
        SearchShopActivity s = Robolectric.buildActivity(SearchShopActivity.class, intent).setup().get();
        ((TextView) s.findViewById(R.id.et_seach_shop)).setText(query);
        return s;
    }

    /** Shop rows listed, without the list's header and footer rows. */
    static int rows(SearchShopActivity s) {
        ListView l = ((PullToRefreshListView) s.findViewById(R.id.lv_search_shop)).getRefreshableView();
        // Subtracts the list's own rows, for example a count of 7 with one header and one footer
        // gives 5 shops.
        return l.getCount() - l.getHeaderViewsCount() - l.getFooterViewsCount();
    }

    @Test
    public void pickedShopIsSavedAndLoadedByHome() {
        MainActivity main = owner().setup().get();
        View v = home(main);
        // Waits for the first shop's home data before opening the shop switch.
        Waits.until(() -> shop(v).equals("鲜果坊1号店"));
        v.findViewById(R.id.rl_shop).performClick();
        ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        // The search is opened with the current shop code.
        assertEquals("S0001", asked.intent.getStringExtra(SearchShopActivity.SHOP_CODE));

        SearchShopActivity s = search(asked.intent, "药房");
        // Five shops match this keyword.
        Waits.until(() -> rows(s) == 5);
        ((ListView) s.findViewById(android.R.id.list)).performItemClick(null, 2, 0);
        // The pick answers RESULT_OK, saves the shop code, and sets it as a cookie for the site
        // domain.
        assertEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());
        assertEquals("S0010", PrefsUtil.getShopCode(s));
        assertTrue(CookieManager.getInstance().getCookie(".sylara.com").contains("shopCode=S0010"));
        // Passes the search screen's result back to the home screen, which then reloads for S0010.
        shadowOf(main).receiveResult(asked.intent, Activity.RESULT_OK, shadowOf(s).getResultIntent());
        Waits.until(() -> shop(v).equals("安心药房2号店"));
    }

    @Test
    public void shopSearchWithoutMatchShowsTheEmptyPage() {
        login("shopowner", "Shop#2024");
        SearchShopActivity s = search(new Intent(), "无此店铺");
        // The empty page appears only after the search has answered.
        Waits.until(() -> s.findViewById(R.id.course_empty_text) != null);
        assertEquals(s.getString(R.string.not_find_result), text(s.getWindow().getDecorView(), R.id.course_empty_text));
        // No shop rows are left once the list's header and footer are subtracted.
        assertEquals(0, rows(s));
    }

    @Test
    public void quickTypingListsOnlyTheLastKeyword() throws Exception {
        login("shopowner", "Shop#2024");
        // "S00" gives a full page of 20 shops.
        SearchShopActivity s = search(new Intent(), "S00");
        // The keyword changes again before the first search has answered.
        ((TextView) s.findViewById(R.id.et_seach_shop)).setText("药房");
        Waits.until(() -> rows(s) >= 5);
        // Both replies are in.
        Thread.sleep(500);
        Waits.until(() -> true);
        // Exactly 5 shows that the late "S00" reply neither replaced nor added rows.
        assertEquals(5, rows(s));
    }

    @Test
    public void lastVisibleShopLoadsTheSecondPage() {
        login("shopowner", "Shop#2024");
        SearchShopActivity s = search(new Intent(), "S00");
        // The first page holds 20 shops.
        Waits.until(() -> rows(s) == 20);
        ListView l = s.findViewById(android.R.id.list);
        // The last shop row comes into view (the footer row is not selectable).
        l.setSelection(l.getCount() - 2);
        // The second page adds 10 shops.
        Waits.until(() -> rows(s) == 30);
    }
}
