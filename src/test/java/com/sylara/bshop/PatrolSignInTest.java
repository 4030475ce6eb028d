/*
 * Tests patrol sign-in (SignInActivity), the task visit (NewSignInActivity) and the address picker
 * (ChooseAddressActivity) with a fixed GPS fix set before each test. Web pages are played by
 * building the web view activity and calling the JS bridge's invoke directly; the page's result is
 * then handed back to the screen that opened it with receiveResult. Each test logs in through
 * LoginTest first, and every wait polls until an asynchronous reply from the test server or the
 * map search changes the screen.
 */
package com.sylara.bshop;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.search.core.PoiInfo;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.sylara.bshop.adapter.PoiAddressAdapter;
import com.sylara.bshop.bean.ImageBean;
import com.sylara.bshop.dialog.MyDialog;
import com.sylara.bshop.hybrid.js.HybridJsCore;
import com.sylara.bshop.utils.ApiUrls;
import com.sylara.bshop.utils.AppUtils;
import com.sylara.bshop.utils.GsonUtils;
import com.sylara.bshop.utils.LocationUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.time.Duration;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static com.sylara.bshop.LoginTest.login;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Patrol sign-in, task visit and the address picker, with the device next to 华宸大厦 (places.json). */
@RunWith(RobolectricTestRunner.class)
public class PatrolSignInTest {

    /**
     * Clearing the singleton makes LocationUtil build itself again on this test's Application. The
     * permissions are granted and the last GPS fix is set before any screen asks for a location.
     */
    @Before
    public void placeDevice() {
        // LocationUtil keeps the Application of the test that first used it; this test has a new one.
        ReflectionHelpers.setStaticField(LocationUtil.class, "instance", null);
        android.app.Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, CAMERA, WRITE_EXTERNAL_STORAGE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(39.9105);
        fix.setLongitude(116.4012);
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    private static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Robolectric's web view loads nothing, so onPageStarted is reported by hand with the intent's
     * url; the bridge object is then read back under the name CCAPPJS.
     */
    private static HybridJsCore bridge(WebviewFullscreenActivity web) {
        // the page starts, as the web view reports it
        shadowOf(web.mWebView).getWebViewClient().onPageStarted(web.mWebView, web.getIntent().getStringExtra("url"), null);
        return (HybridJsCore) shadowOf(web.mWebView).getJavascriptInterface("CCAPPJS");
    }

    /** The web page opened by from answers through the bridge's "sign"; its result goes back to from. */
    private static void pageSigns(Activity from, String json) {
        // Opens the web page that from started, calls the bridge method sign with json and the
        // callback name cb, and passes the page's result code and intent back to from.
        Intent page = next(from);
        WebviewActivity web = Robolectric.buildActivity(WebviewActivity.class, page).setup().get();
        bridge(web).invoke("sign", json, "cb");
        shadowOf(from).receiveResult(page, shadowOf(web).getResultCode(), shadowOf(web).getResultIntent());
    }

    private static SignInActivity openPatrolSign() {
        // A plain Activity hosts openByType with type patrolSign and 2; the sign-in screen is
        // ready once the reverse-geocoded address containing 青禾路18号 shows.
        Activity home = Robolectric.setupActivity(Activity.class);
        AppUtils.openByType(home, "patrolSign", 2);
        SignInActivity sign = Robolectric.buildActivity(SignInActivity.class, next(home)).setup().get();
        Waits.until(() -> text(sign, R.id.tv_location).contains("青禾路18号"));
        return sign;
    }

    /**
     * Picks the shop through the shop-list page, signs in, and waits for the time line that a
     * successful sign-in writes.
     */
    private static void signInAtShop(SignInActivity sign, String shop) {
        sign.findViewById(R.id.rl_shop_visite).performClick();
        pageSigns(sign, "{type:'shoplist',shopid:'" + shop + "',shopname:'店',industry:'2'}");
        sign.findViewById(R.id.btn_sign_in).performClick();
        Waits.until(() -> text(sign, R.id.tv_signin_time).startsWith("您已于"));
    }

    private static ListView list(ChooseAddressActivity pick) {
        // The pull-to-refresh view wraps a ListView whose adapter is a HeaderViewListAdapter
        // around the PoiAddressAdapter, so places unwraps it to reach the place rows.
        return ((PullToRefreshListView) pick.findViewById(R.id.addr_listview)).getRefreshableView();
    }

    private static PoiAddressAdapter places(ChooseAddressActivity pick) {
        return (PoiAddressAdapter) ((HeaderViewListAdapter) list(pick).getAdapter()).getWrappedAdapter();
    }

    private static String place(ChooseAddressActivity pick, int index) {
        return ((PoiInfo) places(pick).getItem(index)).name;
    }

    @Test
    public void patrolSignInFromHomeTool() {
        login("shopowner", "Shop#2024");
        SignInActivity sign = openPatrolSign();
        sign.findViewById(R.id.ll_location).performClick();
        Intent pickIntent = next(sign);
        ChooseAddressActivity pick = Robolectric.buildActivity(ChooseAddressActivity.class, pickIntent).setup().get();
        Waits.until(() -> places(pick).getCount() > 0);
        // The right title button confirms the first place, 华宸大厦, and the picker's result sets the
        // location label.
        pick.findViewById(R.id.title_button_right).performClick();
        shadowOf(sign).receiveResult(pickIntent, shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
        assertEquals("华宸大厦", text(sign, R.id.tv_location));
        signInAtShop(sign, "S0001");
        // The survey id is kept so the records page can pick this visit later.
        int surveyId = sign.info.result.survey_id;

        SignInActivity again = openPatrolSign();
        // Reopening offers to continue the unfinished visit; accepting restores its shop. Photos
        // and report both at progress 100 mark the report done, and commit finishes the screen.
        Waits.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Waits.until(() -> "鲜果坊1号店".equals(text(again, R.id.tv_shop_visit_name)));
        again.findViewById(R.id.rl_take_photo).performClick();
        pageSigns(again, "{type:'surveyimg',progress:'100'}");
        again.findViewById(R.id.rl_report).performClick();
        pageSigns(again, "{type:'report',progress:'100'}");
        assertEquals("已完成", text(again, R.id.tv_report_complete));
        again.findViewById(R.id.btn_shop_visit_commit).performClick();
        Waits.until(again::isFinishing);

        // A third open starts a fresh visit whose button reads 签到; picking the saved survey
        // through the records page restores its signed-in state and shop.
        SignInActivity records = openPatrolSign();
        Waits.until(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("签到", text(records, R.id.btn_sign_in));
        records.findViewById(R.id.title_button_right).performClick();
        pageSigns(records, "{type:'surveylist',surveyid:'" + surveyId + "'}");
        Waits.until(() -> "已签到".equals(text(records, R.id.btn_sign_in)));
        assertEquals("鲜果坊1号店", text(records, R.id.tv_shop_visit_name));
    }

    @Test
    public void commitRefusedBeforeBothProgressValuesReach100() {
        login("xmtagent", "Xmt#2024");
        SignInActivity sign = openPatrolSign();
        signInAtShop(sign, "S0002");
        sign.findViewById(R.id.rl_take_photo).performClick();
        pageSigns(sign, "{type:'surveyimg',progress:'100'}");
        // With only the photo progress at 100 the commit is refused with a toast and the screen
        // stays open.
        sign.findViewById(R.id.btn_shop_visit_commit).performClick();
        assertEquals("请先完成巡店报告", ShadowToast.getTextOfLatestToast());
        assertFalse(sign.isFinishing());
    }

    private static NewSignInActivity openTask(String taskId, String taskType) {
        // The task page asks the bridge for patrolSign with a task id and type; the visit screen
        // is ready once both the task name and an address are shown.
        Intent page = new Intent().putExtra("url", ApiUrls.TASK_REPORT_URL);
        WebviewFullscreenActivity web = Robolectric.buildActivity(WebviewFullscreenActivity.class, page).setup().get();
        bridge(web).invoke("patrolSign", "{crmTaskId:'" + taskId + "',taskType:'" + taskType + "'}", "cb");
        NewSignInActivity visit = Robolectric.buildActivity(NewSignInActivity.class, next(web)).setup().get();
        Waits.until(() -> text(visit, R.id.tv_task_name).length() > 0 && text(visit, R.id.tv_location).contains("青禾路"));
        return visit;
    }

    private static void signInWithPhoto(NewSignInActivity visit) throws Exception {
        visit.findViewById(R.id.tv_complete_sign_in).performClick();
        Intent camera = next(visit);
        // Writes a 40 by 30 JPEG at the path the visit screen gave the camera, then returns
        // RESULT_OK as a camera would.
        try (FileOutputStream out = new FileOutputStream(visit.mTakePicturePath)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(visit).receiveResult(camera, Activity.RESULT_OK, null);
    }

    @Test
    public void taskVisitFromBridge() throws Exception {
        login("shopowner", "Shop#2024");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        NewSignInActivity visit = openTask("T1002", "2");
        assertEquals("鲜果坊2号店", text(visit, R.id.tv_company_or_shop_name));
        // UPLOAD_FILE is a static field, so it is pointed at port 1 on localhost, where the
        // connection is refused, and restored in finally even if an assert fails. The failed
        // upload must bring the sign-in button back and hide the loader.
        String upload = ApiUrls.UPLOAD_FILE;
        ApiUrls.UPLOAD_FILE = "http://127.0.0.1:1/api/file/upload";
        try {
            signInWithPhoto(visit);
            Waits.until(() -> visit.findViewById(R.id.tv_complete_sign_in).getVisibility() == View.VISIBLE);
            assertEquals(View.GONE, visit.findViewById(R.id.iv_loading).getVisibility());
        } finally {
            ApiUrls.UPLOAD_FILE = upload;
        }
        // With the real upload the sign-in succeeds and sign-out appears; a dialog of type
        // MyDialog is expected once the main looper has run one more second.
        signInWithPhoto(visit);
        Waits.until(() -> visit.findViewById(R.id.signout_to_complete).getVisibility() == View.VISIBLE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(ShadowDialog.getLatestDialog() instanceof MyDialog);

        visit.findViewById(R.id.signout_to_complete).performClick();
        Waits.until(() -> visit.findViewById(R.id.iv_sign_out_complete).getVisibility() == View.VISIBLE);
        visit.findViewById(R.id.tv_report_look).performClick();
        // The report link adds the task id as a taskId query to TASK_REPORT_URL; committing then
        // finishes the visit.
        assertEquals(ApiUrls.TASK_REPORT_URL + "?taskId=T1002", next(visit).getStringExtra("url"));
        visit.findViewById(R.id.tv_sign_commit).performClick();
        Waits.until(visit::isFinishing);

        // Task T1001 with type 1 shows neither the sign-in row nor the commit button.
        NewSignInActivity report = openTask("T1001", "1");
        assertEquals(View.GONE, report.findViewById(R.id.rl_sign_in).getVisibility());
        assertEquals(View.GONE, report.findViewById(R.id.tv_sign_commit).getVisibility());
    }

    @Test
    public void signOutOutOfRangeIsRefused() {
        login("shopowner", "Shop#2024");
        // Task T1001's shop lies beyond 2000 m of the fixed location, so sign-out is refused with
        // an alert.
        NewSignInActivity visit = openTask("T1001", "2");
        visit.findViewById(R.id.signout_to_complete).performClick();
        assertEquals("当前位置距离门店已经超过2000米", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void signOutBeforeAnyLocationAsksForOne() {
        login("shopowner", "Shop#2024");
        // With location denied the screen asks for permission on start; both are refused, so no
        // address is set and sign-out asks for a location with a toast.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        Intent page = new Intent().putExtra("url", ApiUrls.TASK_REPORT_URL);
        WebviewFullscreenActivity web = Robolectric.buildActivity(WebviewFullscreenActivity.class, page).setup().get();
        bridge(web).invoke("patrolSign", "{crmTaskId:'T1001',taskType:'2'}", "cb");
        NewSignInActivity visit = Robolectric.buildActivity(NewSignInActivity.class, next(web)).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(visit).getLastRequestedPermission();
        visit.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PERMISSION_DENIED, PERMISSION_DENIED});
        Waits.until(() -> text(visit, R.id.tv_task_name).length() > 0);
        visit.findViewById(R.id.signout_to_complete).performClick();
        assertEquals("请先定位", ShadowToast.getTextOfLatestToast());
    }

    private static ChooseAddressActivity openPicker() {
        login("shopowner", "Shop#2024");
        SignInActivity sign = openPatrolSign();
        sign.findViewById(R.id.ll_location).performClick();
        ChooseAddressActivity pick = Robolectric.buildActivity(ChooseAddressActivity.class, next(sign)).setup().get();
        Waits.until(() -> places(pick).getCount() > 0);
        return pick;
    }

    private static void search(ChooseAddressActivity pick, String keyword) {
        // The search row opens the keyword box; only an ENTER key-up event is dispatched to start
        // the search.
        pick.findViewById(R.id.rl_search).performClick();
        EditText box = pick.findViewById(R.id.et_search_key);
        box.setText(keyword);
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
    }

    private static void tap(MapView map, float dx) {
        // A single ACTION_UP at the map's centre shifted dx pixels right, at the same height.
        map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, map.getWidth() / 2f + dx, map.getHeight() / 2f, 0));
    }

    /** A slow drag up to the end of the list: the scroll comes to rest with the last row shown. */
    private static void dragToEnd(ListView list) {
        // Goes from y 130 up 100 px every 100 ms for 40 steps, then lifts at y -3870 eight seconds
        // after the last move; the long pause leaves no fling, so the list rests at its last row,
        // which is what makes the picker load the next page.
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 130, 0));
        for (int i = 1; i <= 40; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 100, MotionEvent.ACTION_MOVE, 10, 130 - i * 100, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 9000, MotionEvent.ACTION_UP, 10, -3870, 0));
    }

    @Test
    public void pickAddressFromSignInMap() {
        ChooseAddressActivity pick = openPicker();
        // Nearby places come first: the building at index 0, five rows in all.
        assertEquals("华宸大厦", place(pick, 0));
        assertEquals(5, places(pick).getCount());
        // A keyword search fills one page of 20, and dragging to the end adds a second page
        // holding one more row, 21 in all.
        search(pick, "东城区");
        Waits.until(() -> places(pick).getCount() == 20);
        dragToEnd(list(pick));
        Waits.until(() -> places(pick).getCount() == 21);
        search(pick, "咖啡");
        Waits.until(() -> "明澜咖啡".equals(place(pick, 0)));
        MapView map = pick.findViewById(R.id.mTexturemap);
        // A tap 3000 px right of centre lands past the 500 m limit and gets an alert; one 100 px
        // away is accepted and puts a place whose name contains 附近 first.
        tap(map, 3000);
        assertEquals("您选择的地址已经超过500米", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        tap(map, 100);
        Waits.until(() -> place(pick, 0).contains("附近"));
        // Confirming returns the first row's name and longitude with RESULT_OK.
        pick.findViewById(R.id.title_button_right).performClick();
        Intent back = shadowOf(pick).getResultIntent();
        PoiInfo tapped = (PoiInfo) places(pick).getItem(0);
        assertEquals(tapped.name, back.getStringExtra("addr"));
        assertEquals(tapped.location.longitude, back.getDoubleExtra("lon", 0), 1e-9);
        assertEquals(Activity.RESULT_OK, shadowOf(pick).getResultCode());
    }

    @Test
    public void keywordWithNoPlaceShowsNotFound() {
        ChooseAddressActivity pick = openPicker();
        // A keyword with no places shows the empty view with not_find_result and leaves the list
        // empty; confirming with nothing chosen asks for an address with a toast.
        search(pick, "火星");
        View empty = pick.findViewById(R.id.empty);
        Waits.until(() -> empty.getVisibility() == View.VISIBLE && pick.getString(R.string.not_find_result)
                .equals(((TextView) empty.findViewById(R.id.course_empty_text)).getText().toString()));
        assertEquals(0, places(pick).getCount());
        pick.findViewById(R.id.title_button_right).performClick();
        assertEquals("请选择地址", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void emptyPageAfterFullOneEndsLoading() {
        ChooseAddressActivity pick = openPicker();
        // This keyword fills exactly one page of 20, so the drag asks for a second page that comes
        // back empty.
        search(pick, "号");
        Waits.until(() -> places(pick).getCount() == 20);
        dragToEnd(list(pick));
        ListAdapter rows = list(pick).getAdapter();
        // The footer is the last row of the wrapping adapter; the view it returns must turn GONE
        // to end loading, with the count still 20.
        View footer = rows.getView(rows.getCount() - 1, null, list(pick));
        Waits.until(() -> footer.getVisibility() == View.GONE);
        assertEquals(20, places(pick).getCount());
    }

    @Test
    public void photoUploadReplyWithNullSizeParses() {
        // A null size in the upload reply must not stop the url from being read.
        ImageBean reply = GsonUtils.fromJson(ImageBean.class,
                "{\"code\":0,\"data\":{\"name\":\"p.jpg\",\"size\":null,\"url\":\"http://h/files/f1.png\"}}");
        assertEquals("http://h/files/f1.png", reply.data.url);
    }
}
