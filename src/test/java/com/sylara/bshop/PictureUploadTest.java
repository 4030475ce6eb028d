/*
 * Robolectric tests that drive the picture select, preview and upload screens the way the web page
 * starts them. Each test invokes a bridge method on the CCAPPJS object and takes each screen from
 * the intent its parent started. It taps grid items and dialogs, plays the camera with shoot, and
 * hands each finished screen's result back up the stack with back. It then checks the page's
 * callback and the order's picture list on the backend. The sign-in, the web screen and the bridge
 * come from setup; album rows are added per test, and order ids differ across most tests.
 */
package com.sylara.bshop;

import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.sylara.bshop.hybrid.js.HybridJsCore;
import com.sylara.bshop.identity.UCLoginActivity;
import com.sylara.bshop.utils.PrefsUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Scanner;

import static android.Manifest.permission.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Picture select, preview and upload, opened by the web page's bridge calls (F1–F4). */
@RunWith(RobolectricTestRunner.class)
public class PictureUploadTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private WebviewActivity host;
    private HybridJsCore bridge;

    @Before
    public void logInAndOpenPage() throws Exception {
        // Granted up front so the camera and album paths go straight on instead of stopping at a
        // permission request; one test denies album reading later on purpose.
        shadowOf(app).grantPermissions(CAMERA, WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE, READ_PHONE_STATE);
        UCLoginActivity login = Robolectric.setupActivity(UCLoginActivity.class);
        ((EditText) login.findViewById(R.id.et_name)).setText("shopowner");
        ((EditText) login.findViewById(R.id.et_pwd)).setText("Shop#2024");
        login.findViewById(R.id.bt_submit).performClick();
        // The sign-in reaches the backend, so this waits until it is stored; pictures() later
        // reads the ucid and st from the same preferences.
        Waits.until(() -> PrefsUtil.isUcValid(app));
        // The web screen gets the backend's h5/orders page as its URL extra, which setup() lays
        // out before the page-start call below.
        host = Robolectric.buildActivity(WebviewActivity.class, new Intent(app, WebviewActivity.class)
                .putExtra(WebviewFullscreenActivity.URL, TestBshopApplication.server.baseUrl() + "h5/orders")).setup().get();
        // the page starts, as the web view reports it
        shadowOf(host.mWebView).getWebViewClient().onPageStarted(host.mWebView, host.getIntent().getStringExtra(WebviewFullscreenActivity.URL), null);
        // The object the page would call: tests invoke bridge methods on it directly instead of
        // through JavaScript.
        bridge = (HybridJsCore) shadowOf(host.mWebView).getJavascriptInterface("CCAPPJS");
    }

    /**
     * The bridge answers the page by evaluating JavaScript, so the last evaluated script holds the
     * latest callback; tests only check substrings of it.
     */
    private String answer() {
        return shadowOf(host.mWebView).getLastEvaluatedJavascript();
    }

    /**
     * Each call takes the next started intent off the activity's queue, so calls must follow the
     * order in which the screens were started.
     */
    private static Intent next(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    private static <T extends Activity> T open(Class<T> c, Intent i) {
        // A wrong target fails here with both class names shown, rather than later as a missing
        // view.
        assertEquals(c.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(c, i).setup().get();
    }

    /** Hands child's result for request to parent, as the system does when child finishes. */
    private static void back(Activity child, Intent request, Activity parent) {
        // Only a finished screen has set its final result; the request intent is passed so the
        // parent matches the result to its request code.
        assertTrue(child.isFinishing());
        shadowOf(parent).receiveResult(request, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    private static RecyclerView grid(Activity a) {
        // The two upload screens keep their grid under recycle_view, the select screens under
        // picture_list.
        RecyclerView rv = a.findViewById(a instanceof UploadPictureActivity || a instanceof NewUploadPictureActivity
                ? R.id.recycle_view : R.id.picture_list);
        // Idling 100 ms lets posted layout and adapter binds run, so the counts and view holders
        // read afterwards are current.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return rv;
    }

    private static int count(Activity a) {
        return grid(a).getAdapter().getItemCount();
    }

    private static void tap(Activity a, int position, int view) {
        // findViewHolderForAdapterPosition returns null for a position that is not laid out, so
        // position must be a bound item.
        grid(a).findViewHolderForAdapterPosition(position).itemView.findViewById(view).performClick();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void dialogTap(int id) {
        // In these tests first_tv is followed by a camera shot and done by an album screen, so the
        // two ids choose the picture source.
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
    }

    /** Album pictures p0..p(n-1), p(n-1) the newest. */
    private void photos(int n) throws Exception {
        // Each row gets DATE_TAKEN 1000+i, so for n=3 p2 (1002) is newest and the select screen
        // lists it at position 0. The media store assigns the DATA path, which is read back and
        // written so the file exists.
        ContentResolver cr = app.getContentResolver();
        for (int i = 0; i < n; i++) {
            ContentValues v = new ContentValues();
            v.put(MediaStore.Images.Media.DISPLAY_NAME, "p" + i + ".jpg");
            v.put(MediaStore.Images.Media.DATE_TAKEN, 1000 + i);
            Cursor c = cr.query(cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v),
                    new String[]{MediaStore.Images.Media.DATA}, null, null, null);
            c.moveToFirst();
            write(new File(c.getString(0)));
            c.close();
        }
    }

    private static void write(File f) throws Exception {
        // The 7-byte "picture" content is no real image; it only decodes while ShadowBitmapFactory
        // accepts invalid data, which one test turns off.
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write("picture".getBytes());
        }
    }

    /** The camera app: writes the shot where the capture intent asks (or nothing), returns OK. */
    private static void shoot(Activity a, boolean writes) throws Exception {
        // The capture intent must be the next started activity, and its EXTRA_OUTPUT must be a
        // FileProvider uri under the app's authority.
        Intent capture = next(a);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri out = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.sylara.bshop.fileprovider", out.getAuthority());
        if (writes) {
            // The shot is written into the cache folder MyPicture under the uri's last segment.
            // With writes false no file appears there, as in the empty-upload test.
            write(new File(new File(a.getCacheDir(), "MyPicture"), out.getLastPathSegment()));
        }
        // The result carries no data intent: the picture reaches the screen only through the file
        // at EXTRA_OUTPUT.
        shadowOf(a).receiveResult(capture, Activity.RESULT_OK, null);
    }

    /** The order's saved pictures as PICTURE_LIST_URL lists them. */
    private JSONArray pictures(int order) throws Exception {
        // The backend answers with the signed-in user's ucid and st, so setup's sign-in must have
        // finished. The \A delimiter reads the whole body as one token.
        String url = TestBshopApplication.server.baseUrl() + "api/order/pictures?orderInfoId=" + order
                + "&intUcid=" + PrefsUtil.getUcId(app) + "&strSt=" + PrefsUtil.getSt(app);
        try (Scanner s = new Scanner(new URL(url).openStream(), "UTF-8")) {
            return new JSONObject(s.useDelimiter("\\A").next()).getJSONObject("data").getJSONArray("list");
        }
    }

    @Test
    public void modifyfileRemovesAddsByCameraAndSubmitsTheSet() throws Exception {
        // before must hold at least two pictures, because entry 1 is compared after the submit.
        JSONArray before = pictures(5001);
        bridge.invoke("modifyfile", "{\"orderInfoId\":5001}", "cb");
        Intent request = next(host);
        UploadPictureActivity up = open(UploadPictureActivity.class, request);
        Waits.until(() -> count(up) == 3);
        // Unchecking the first saved picture leaves it out of the submit, so only before[1]
        // survives as the first entry afterwards.
        tap(up, 0, R.id.choose);
        tap(up, 1, R.id.picture);
        dialogTap(R.id.first_tv);
        // The shot brings the grid back to 3 items; after the submit it is the second entry,
        // served from the backend's /files/ path.
        shoot(up, true);
        assertEquals(3, count(up));
        up.findViewById(R.id.confirm_bt).performClick();
        Waits.until(up::isFinishing);
        back(up, request, host);
        assertTrue(answer().contains("\"code\":0"));
        JSONArray after = pictures(5001);
        assertEquals(2, after.length());
        assertEquals(before.getJSONObject(1).toString(), after.getJSONObject(0).toString());
        assertTrue(after.getJSONObject(1).getString("url").contains("/files/"));
    }

    @Test
    public void uploadfileAlbumPicksNewestFirstAndUploadsThem() throws Exception {
        photos(3);
        bridge.invoke("uploadfile", "{\"orderInfoId\":5002}", "cb");
        // done goes to the album, which must show all three rows before any tap.
        dialogTap(R.id.done);
        Intent pick = next(host);
        SelectPictureActivity sel = open(SelectPictureActivity.class, pick);
        Waits.until(() -> count(sel) == 3);
        tap(sel, 0, R.id.choose);
        tap(sel, 2, R.id.choose);
        sel.findViewById(R.id.select_btn).performClick();
        Intent onward = next(sel);
        ArrayList<Integer> positions = onward.getIntegerArrayListExtra("selectPositionList");
        // positions and pathList run in parallel: positions.indexOf(0) finds the path picked at
        // grid position 0, which is p2, the newest.
        assertTrue(onward.getStringArrayListExtra("pathList").get(positions.indexOf(0)).contains("/p2"));
        UploadPictureActivity up = open(UploadPictureActivity.class, onward);
        assertEquals(3, count(up));
        up.findViewById(R.id.confirm_bt).performClick();
        Waits.until(up::isFinishing);
        // Results go back in stack order: upload to select, then select to the web screen, which
        // then answers the page.
        back(up, onward, sel);
        back(sel, pick, host);
        assertTrue(answer().contains("\"code\":0"));
        // Two pictures were picked, so the order ends with two even though the upload grid held 3
        // items.
        assertEquals(2, pictures(5002).length());
    }

    @Test
    public void previewAddModePicksThePageAndGoesOnToUpload() throws Exception {
        photos(3);
        bridge.invoke("uploadfile", "{\"orderInfoId\":5003}", "cb");
        dialogTap(R.id.done);
        SelectPictureActivity sel = open(SelectPictureActivity.class, next(host));
        Waits.until(() -> count(sel) == 3);
        tap(sel, 1, R.id.picture);
        Intent request = next(sel);
        PreviewPictureActivity pv = open(PreviewPictureActivity.class, request);
        // The preview opens at the tapped picture: position 1 of 3 shows as "2/3".
        Waits.until(() -> text(pv, R.id.position).equals("2/3"));
        // In the add mode right_btn checks the shown page, so the selected count becomes 1.
        pv.findViewById(R.id.right_btn).performClick();
        assertEquals("1", text(pv, R.id.number));
        pv.findViewById(R.id.select).performClick();
        back(pv, request, sel);
        Intent onward = next(sel);
        assertEquals(UploadPictureActivity.class.getName(), onward.getComponent().getClassName());
        // Returning from the preview makes the select screen go on to upload with exactly the
        // previewed position.
        assertEquals(Arrays.asList(1), onward.getIntegerArrayListExtra("selectPositionList"));
    }

    @Test
    public void morePicturesThanTheLimitAreRefused() throws Exception {
        photos(11);
        bridge.invoke("uploadfile", "{\"orderInfoId\":5004}", "cb");
        dialogTap(R.id.done);
        SelectPictureActivity sel = open(SelectPictureActivity.class, next(host));
        Waits.until(() -> count(sel) == 11);
        // Eleven taps on eleven rows: the count stops at 10 and the last tap is refused with the
        // limit toast.
        for (int i = 0; i < 11; i++) {
            tap(sel, i, R.id.choose);
        }
        assertEquals("10", text(sel, R.id.number));
        // The toast uses a custom view, so its text is read from R.id.content rather than from the
        // toast text.
        assertEquals("请选择1-10张图片", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.content)).getText());
    }

    @Test
    public void previewDeletesPagesAndDeletingTheLastEmptiesTheGrid() throws Exception {
        bridge.invoke("uploadfile", "{\"orderInfoId\":5005}", "cb");
        dialogTap(R.id.first_tv);
        // One shot from the web screen and one from the upload screen give a grid of 3 items.
        shoot(host, true);
        UploadPictureActivity up = open(UploadPictureActivity.class, next(host));
        tap(up, 1, R.id.picture);
        dialogTap(R.id.first_tv);
        shoot(up, true);
        assertEquals(3, count(up));
        tap(up, 0, R.id.picture);
        Intent request = next(up);
        PreviewPictureActivity pv = open(PreviewPictureActivity.class, request);
        // In this preview right_btn deletes the shown page after the dialog's done; one deletion
        // leaves "1/1".
        pv.findViewById(R.id.right_btn).performClick();
        dialogTap(R.id.done);
        assertEquals("1/1", text(pv, R.id.position));
        pv.findViewById(R.id.right_btn).performClick();
        dialogTap(R.id.done);
        // Deleting the last page finishes the preview. Once back, the grid has one item and
        // confirm is disabled.
        back(pv, request, up);
        assertEquals(1, count(up));
        assertFalse(up.findViewById(R.id.confirm_bt).isEnabled());
    }

    @Test
    public void emptyUploadShowsTheServerDialog() throws Exception {
        bridge.invoke("uploadfile", "{\"orderInfoId\":5006}", "cb");
        dialogTap(R.id.first_tv);
        // The camera writes no file, so the screen opens with a picture that has nothing behind
        // it.
        shoot(host, false);
        UploadPictureActivity up = open(UploadPictureActivity.class, next(host));
        up.findViewById(R.id.confirm_bt).performClick();
        Waits.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("上传失败", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertEquals("图片为空，请重新选择后上传", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // The failure dialog keeps the upload screen open so the user can choose again.
        assertFalse(up.isFinishing());
    }

    @Test
    public void albumReturnAfterDeselectingKeepsTheOtherPictures() throws Exception {
        photos(3);
        bridge.invoke("uploadfile", "{\"orderInfoId\":5007}", "cb");
        dialogTap(R.id.done);
        SelectPictureActivity sel = open(SelectPictureActivity.class, next(host));
        Waits.until(() -> count(sel) == 3);
        // Positions 0 and 1 are p2 and p1; a camera shot is added after them, and item 3 then
        // opens the album again.
        tap(sel, 0, R.id.choose);
        tap(sel, 1, R.id.choose);
        sel.findViewById(R.id.select_btn).performClick();
        UploadPictureActivity up = open(UploadPictureActivity.class, next(sel));
        tap(up, 2, R.id.picture);
        dialogTap(R.id.first_tv);
        shoot(up, true);
        tap(up, 3, R.id.picture);
        dialogTap(R.id.done);
        Intent request = next(up);
        // The second album request carries NUM 1.
        assertEquals(1, request.getIntExtra(UploadPictureActivity.NUM, -1));
        SelectPictureActivity again = open(SelectPictureActivity.class, request);
        Waits.until(() -> count(again) == 3);
        // Unchecking p1 in the second album pass and returning leaves 3 grid items, so p2 and the
        // shot are kept.
        tap(again, 1, R.id.choose);
        again.findViewById(R.id.select_btn).performClick();
        back(again, request, up);
        assertEquals(3, count(up));
    }

    @Test
    public void nativeCameraAlbumHandsOneShotOrOneAlbumPictureBack() throws Exception {
        bridge.invoke("nativeCameraAlbum", "{}", "cb");
        dialogTap(R.id.first_tv);
        shoot(host, true);
        Intent request = next(host);
        // The camera path goes to NewUploadPictureActivity, whose confirm answers the page with
        // the picture inline as base64.
        NewUploadPictureActivity nu = open(NewUploadPictureActivity.class, request);
        nu.findViewById(R.id.confirm_bt).performClick();
        back(nu, request, host);
        assertTrue(answer().contains("\"code\":0") && answer().contains("base64,"));

        photos(2);
        bridge.invoke("nativeCameraAlbum", "{}", "cb2");
        dialogTap(R.id.done);
        request = next(host);
        NewSelectPictureActivity ns = open(NewSelectPictureActivity.class, request);
        Waits.until(() -> count(ns) == 2);
        // This album takes a single picture: the tap on position 1 is refused and the count stays
        // 1.
        tap(ns, 0, R.id.choose);
        tap(ns, 1, R.id.choose);
        assertEquals("1", text(ns, R.id.number));
        ns.findViewById(R.id.select_btn).performClick();
        back(ns, request, host);
        // The answer goes to the second call's id cb2 and names p1, the newest row at position 0
        // that was picked first.
        assertTrue(answer().contains("cb2") && answer().contains("\"name\":\"p1"));
    }

    @Test
    public void pictureSizeIsReadUnderACommaDecimalLocale() throws Exception {
        // German formatting writes decimals with a comma; the size in the answer must still read
        // 0.01.
        Locale.setDefault(Locale.GERMANY);
        bridge.invoke("nativeCameraAlbum", "{}", "cb");
        dialogTap(R.id.first_tv);
        shoot(host, true);
        Intent request = next(host);
        NewUploadPictureActivity nu = open(NewUploadPictureActivity.class, request);
        nu.findViewById(R.id.confirm_bt).performClick();
        back(nu, request, host);
        assertTrue(answer(), answer().contains("\"code\":0") && answer().contains("\"size\":0.01"));
    }

    @Test
    public void albumAgainTakesNoConfirmBeforeItsScanHasRun() throws Exception {
        photos(2);
        bridge.invoke("uploadfile", "{\"orderInfoId\":5008}", "cb");
        dialogTap(R.id.done);
        SelectPictureActivity sel = open(SelectPictureActivity.class, next(host));
        Waits.until(() -> count(sel) == 2);
        tap(sel, 0, R.id.choose);
        sel.findViewById(R.id.select_btn).performClick();
        UploadPictureActivity up = open(UploadPictureActivity.class, next(sel));
        // Denied reading makes the second album screen ask for permission, so its scan has not
        // run.
        shadowOf(app).denyPermissions(READ_EXTERNAL_STORAGE);
        tap(up, 1, R.id.picture);
        dialogTap(R.id.done);
        SelectPictureActivity again = open(SelectPictureActivity.class, next(up));
        assertFalse(again.findViewById(R.id.select_btn).isClickable());
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE);
        // Request code 11 with grant result 0 (PERMISSION_GRANTED) stands for the user's answer.
        // The scan then fills the grid and confirm becomes clickable.
        again.onRequestPermissionsResult(11, new String[]{READ_EXTERNAL_STORAGE}, new int[]{0});
        Waits.until(() -> count(again) == 2);
        assertTrue(again.findViewById(R.id.select_btn).isClickable());
    }

    @Test
    public void undecodablePictureFailsAndTheRetrySendsNoDuplicates() throws Exception {
        photos(1);
        // The backend keeps its state for the whole run, and other tests also upload to order
        // 5002, so the saved count is read first.
        int saved = pictures(5002).length();
        bridge.invoke("modifyfile", "{\"orderInfoId\":5002}", "cb");
        UploadPictureActivity up = open(UploadPictureActivity.class, next(host));
        // The grid holds the saved pictures plus one more item at position saved, which opens the
        // source dialog.
        Waits.until(() -> count(up) == saved + 1);
        tap(up, saved, R.id.picture);
        dialogTap(R.id.done);
        Intent request = next(up);
        SelectPictureActivity sel = open(SelectPictureActivity.class, request);
        Waits.until(() -> count(sel) == 1);
        tap(sel, 0, R.id.choose);
        sel.findViewById(R.id.select_btn).performClick();
        back(sel, request, up);
        // From here the one-picture file no longer decodes, so the submit fails with the
        // empty-picture dialog.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        up.findViewById(R.id.confirm_bt).performClick();
        Waits.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("图片为空，请重新选择后上传", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // Unchecking the undecodable picture and submitting again finishes the screen. The backend
        // count is unchanged, so the failed attempt stored nothing.
        tap(up, saved, R.id.choose);
        up.findViewById(R.id.confirm_bt).performClick();
        Waits.until(up::isFinishing);
        assertEquals(saved, pictures(5002).length());
    }
}
