/*
 * Lets the user pick a place within 500 metres of a starting point passed in the intent, showing
 * nearby places in a paged list under a map. Nearby searches run through PoiSearch. Their results
 * arrive in onGetPoiResult and go to resultHandler, which fills or extends the adapter and, on the
 * first page, selects the top row and recentres the map. Tapping the map reverse-geocodes the
 * point, stores it as geoPoi and reruns the search around it so the point heads the new list.
 * Fields such as pageIndex, selectedLat/selectedLon, keyword and hasGeoPoi carry state between
 * these callbacks, and confirming returns the chosen row's name and coordinates.
 */
package com.sylara.bshop;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.baidu.mapapi.search.poi.OnGetPoiSearchResultListener;
import com.baidu.mapapi.search.poi.PoiDetailResult;
import com.baidu.mapapi.search.poi.PoiDetailSearchResult;
import com.baidu.mapapi.search.poi.PoiIndoorResult;
import com.baidu.mapapi.search.poi.PoiNearbySearchOption;
import com.baidu.mapapi.search.poi.PoiResult;
import com.baidu.mapapi.search.poi.PoiSearch;
import com.baidu.mapapi.search.poi.PoiSortType;
import com.baidu.mapapi.utils.DistanceUtil;
import com.sylara.bshop.adapter.PoiAddressAdapter;
import com.sylara.bshop.utils.Logger;
import com.sylara.bshop.utils.ToastUtil;
import com.sylara.bshop.widget.EmptyPage;
import com.sylara.bshop.widget.TitleBar;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

public class ChooseAddressActivity extends BaseActivity implements View.OnClickListener,
        OnGetPoiSearchResultListener {

    private PullToRefreshListView listView;

    private TitleBar titleBar;

    private EditText searchEdit;

    private RelativeLayout searchLayout;

    private PoiAddressAdapter adapter;

    /**
     * Centre of the next nearby search: it starts at the origin, moves to a tapped map point, and
     * goes back to the origin when a keyword search is submitted.
     */
    private double selectedLat;
    private double selectedLon;
    /**
     * Adapter index of the chosen row; -1 means nothing is chosen, which the confirm button
     * rejects.
     */
    private int selectedIndex = -1;
    /**
     * Keyword for every nearby search; an empty search box falls back to this default.
     */
    private String keyword = "写字楼";
    /**
     * Zero-based page to request next; it is reset to 0 for each new search and raised by one when
     * the list is scrolled to its end.
     */
    private int pageIndex = 0;
    private int pageSize = 20;
    private int resultCount;
    /**
     * Set while a reverse-geocoded tap point waits to go at the top of the next first-page result,
     * and cleared once it is inserted or that search fails.
     */
    private boolean hasGeoPoi = false;

    private View footerView;

    private PoiSearch poiSearch;
    private BaiduMap baiduMap;
    private MapView mapView;
    private PoiInfo geoPoi;
    private GeoCoder geoCoder;
    private EmptyPage emptyPage;
    /**
     * Fixed reference point for the 500 metre limit checked on map taps and on confirming.
     */
    private LatLng originLatLng;
    private InputMethodManager inputMethodManager;
    private Context context;

    private double originLat;
    private double originLon;

    /**
     * Bound to the looper of the thread that builds the activity, so list and map updates for
     * results run there. msg.obj holds only places with a location, while arg1 is the raw count
     * the search returned, which drives paging.
     */
    private Handler resultHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            List<PoiInfo> result = (List<PoiInfo>) msg.obj;
            // A first page replaces the list; later pages are appended.
            if (pageIndex == 0) {
                if (hasGeoPoi) {
                    hasGeoPoi = false;
                    result.add(0, geoPoi);
                }
                adapter.setItems(result);
                // Posted 200 ms later rather than called at once; it returns the list to its first
                // row after the replacement.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        listView.getRefreshableView().setSelection(0);
                    }
                }, 200);
                // The first row, which is the tap point when one was inserted, becomes the
                // selection and the marker moves to it.
                selectedIndex = 0;
                adapter.setSelectedPosition(selectedIndex);
                PoiInfo poi = (PoiInfo) adapter.getItem(selectedIndex);
                moveMapTo(poi.location.latitude, poi.location.longitude);
            } else {
                adapter.appendItems(result);
            }
            // The rows the search returned so far, without the inserted tap point, e.g. a full
            // page 1 gives 40, which passes the paging check for page 2.
            resultCount = pageIndex * pageSize + msg.arg1;
            // A short page means no further page exists, so the loading footer is hidden; e.g. 13
            // rows on page 0 hide it.
            if (msg.arg1 < pageSize) {
                footerView.setVisibility(View.GONE);
            }
            return false;
        }
    });


    /**
     * Wires the title bar, search box, paging and row selection; needs the views from initView and
     * must run before initMap starts the first search.
     */
    private void initData() {
        titleBar.setTitle("选择地点");
        titleBar.setRightText("确定");
        titleBar.getRightBtn().setOnClickListener(this);
        titleBar.getLeftBtn().setOnClickListener(this);

        searchLayout.setOnClickListener(this);

        // Pull-to-refresh is off; more rows load only through the scroll listener's end-of-list
        // check.
        listView.setMode(PullToRefreshBase.Mode.DISABLED);
        footerView = View.inflate(context, R.layout.footer_refresh, null);
        // INVISIBLE keeps the footer's space without showing it until a next page is requested.
        footerView.setVisibility(View.INVISIBLE);
        listView.setSecondFooterLayout(footerView);
        adapter = new PoiAddressAdapter(context);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The click position runs one ahead of the adapter index, so position 1 selects
                // item 0.
                selectedIndex = position - 1;
                adapter.setSelectedPosition(selectedIndex);
                PoiInfo poi = (PoiInfo) adapter.getItem(selectedIndex);
                moveMapTo(poi.location.latitude, poi.location.longitude);
            }
        });
        searchEdit.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter starts a fresh keyword search from page 0 around the origin, not around a
                // tapped point. Returning false lets the key event pass on.
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    hideKeyboard();
                    keyword = searchEdit.getText().toString().trim();
                    if (keyword.equals("")) {
                        keyword = "写字楼";
                    }
                    selectedLat = originLat;
                    selectedLon = originLon;
                    pageIndex = 0;
                    searchNearbyPois();
                }
                return false;
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            private int lastVisibleItem;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // lastVisibleItem equals the wrapped adapter's count only when the final row is on
                // screen; loading waits until scrolling has stopped there.
                if (lastVisibleItem == view.getAdapter().getCount()
                        && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    // Asks for the next page only if every page so far came back full; e.g. 20
                    // rows on page 0 give resultCount 20, at least 20, so page 1 is requested,
                    // while 15 rows stop paging.
                    if (resultCount >= (pageIndex + 1) * pageSize) {
                        footerView.setVisibility(View.VISIBLE);
                        pageIndex++;
                        searchNearbyPois();
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
                // One past the last visible position, compared with the item count when scrolling
                // stops.
                lastVisibleItem = firstVisibleItem + visibleItemCount;
            }
        });
        emptyPage = findViewById(R.id.empty);
        emptyPage.showLoading();
        listView.setEmptyView(emptyPage);
    }

    /**
     * Looks up the views that initData then attaches listeners to.
     */
    private void initView() {
        titleBar = findViewById(R.id.addr_title_bar);
        listView = findViewById(R.id.addr_listview);
        mapView = findViewById(R.id.mTexturemap);
        searchLayout = findViewById(R.id.rl_search);
        searchEdit = findViewById(R.id.et_search_key);
        inputMethodManager = (InputMethodManager) searchEdit.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    /**
     * Turns a tapped point into a PoiInfo and reruns the nearby search around it. The result
     * handler then puts that point at the top of the list. Failures are only logged. One GeoCoder
     * serves every tap and is destroyed with the screen.
     */
    private void reverseGeocode(double lat, double lon) {
        if (geoCoder == null) {
            geoCoder = GeoCoder.newInstance();
        }
        geoCoder.setOnGetGeoCodeResultListener(new OnGetGeoCoderResultListener() {
            @Override
            public void onGetGeoCodeResult(GeoCodeResult geoCodeResult) {
                if (geoCodeResult == null
                        || geoCodeResult.error != SearchResult.ERRORNO.NO_ERROR) {
                    Logger.logWarn("", "没有检索到结果");
                }
            }

            @Override
            public void onGetReverseGeoCodeResult(ReverseGeoCodeResult reverseGeoCodeResult) {
                if (reverseGeoCodeResult == null
                        || reverseGeoCodeResult.error != SearchResult.ERRORNO.NO_ERROR) {
                    Logger.logWarn("", "没有检索到结果");
                    return;
                }
                geoPoi = new PoiInfo();
                geoPoi.name = reverseGeoCodeResult.getSematicDescription();
                geoPoi.address = reverseGeoCodeResult.getAddress();
                geoPoi.location = reverseGeoCodeResult.getLocation();
                hasGeoPoi = true;
                pageIndex = 0;
                searchNearbyPois();
            }
        });
        geoCoder.reverseGeoCode(new ReverseGeoCodeOption().location(new LatLng(lat, lon)));
    }

    private void hideKeyboard() {
        inputMethodManager.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
    }

    /**
     * Reads the origin from the string extras lat and lon, which must hold decimal numbers, since
     * Double.parseDouble throws on a missing or malformed value. Then creates PoiSearch, centres
     * the map on the origin and starts the first search.
     */
    private void initMap() {
        originLat = Double.parseDouble(getIntent().getStringExtra("lat"));
        originLon = Double.parseDouble(getIntent().getStringExtra("lon"));
        selectedLat = originLat;
        selectedLon = originLon;
        originLatLng = new LatLng(originLat, originLon);
        poiSearch = PoiSearch.newInstance();
        mapView = findViewById(R.id.mTexturemap);
        baiduMap = mapView.getMap();
        moveMapTo(originLat, originLon);
        new Thread(new Runnable() {
            @Override
            public void run() {
                searchNearbyPois();
            }
        }).start();
        baiduMap.setOnMapClickListener(new BaiduMap.OnMapClickListener() {
            /**
             * 地图单击事件回调函数
             *
             * @param point 点击的地理坐标
             */
            @Override
            public void onMapClick(LatLng point) {
                // DistanceUtil measures in metres; a tap more than 500 m from the origin only
                // shows a dialog and leaves selection and search unchanged.
                if (DistanceUtil.getDistance(originLatLng, point) > 500) {
                    showSingleDialog("", "您选择的地址已经超过500米");
                    return;
                }
                // The tapped point becomes the next search centre before reverse geocoding reruns
                // the search around it.
                selectedLat = point.latitude;
                selectedLon = point.longitude;
                moveMapTo(point.latitude, point.longitude);
                reverseGeocode(point.latitude, point.longitude);
            }

            /**
             * 地图内 Poi 单击事件回调函数
             *
             * @param mapPoi 点击的 poi 信息
             */
            @Override
            public void onMapPoiClick(MapPoi mapPoi) {

            }
        });

    }


    /**
     * Releases the search objects and the map; geoCoder exists only after a first map tap, hence
     * the null check.
     */
    @Override
    protected void onDestroy() {
        poiSearch.destroy();
        if (geoCoder != null) {
            geoCoder.destroy();
        }
        baiduMap.setMyLocationEnabled(false);
        mapView.onDestroy();
        mapView = null;
        super.onDestroy();
    }

    /**
     * Forwards pause to the MapView so the map follows the screen's lifecycle.
     */
    @Override
    protected void onPause() {
        mapView.onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        mapView.onResume();
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * 检索结果
     *
     * @param poiResult poi检索结果列表
     */
    @Override
    public void onGetPoiResult(PoiResult poiResult) {
        // Any error ends paging. On page 0 it also empties the list, so no row of an earlier
        // search stays selectable, drops a pending tap point and shows the empty page.
        if (poiResult == null
                || poiResult.error != SearchResult.ERRORNO.NO_ERROR) {
            footerView.setVisibility(View.GONE);
            if (pageIndex == 0) {
                hasGeoPoi = false;
                selectedIndex = -1;
                adapter.setItems(new ArrayList<PoiInfo>());
                emptyPage.showEmpty(R.mipmap.img_state_empty, R.string.not_find_result);
            }
            return;
        }

        // Only a result with at least one place reaches the list; a successful result with no
        // places leaves the list unchanged.
        if (poiResult.error == SearchResult.ERRORNO.NO_ERROR
                && poiResult != null && poiResult.getAllPoi() != null
                && poiResult.getAllPoi().size() > 0) {
            List<PoiInfo> poiList = new ArrayList<>();
            // Places without a location are dropped, since selecting a row moves the map to its
            // coordinates.
            for (PoiInfo poi : poiResult.getAllPoi()) {
                if (poi.location != null) {
                    poiList.add(poi);
                }
            }
            Message message = new Message();
            message.what = 0;
            message.obj = poiList;
            // arg1 counts every place returned, dropped ones included, so paging still sees a full
            // page when some lacked a location.
            message.arg1 = poiResult.getAllPoi().size();
            resultHandler.sendMessage(message);
            return;
        }
    }

    @Override
    public void onGetPoiDetailResult(PoiDetailResult poiDetailResult) {

    }

    @Override
    public void onGetPoiDetailResult(PoiDetailSearchResult poiDetailSearchResult) {

    }

    @Override
    public void onGetPoiIndoorResult(PoiIndoorResult poiIndoorResult) {

    }


    /**
     * Returns true only when the focused view is an EditText and the touch lies outside its
     * rectangle in window coordinates; a touch exactly on an edge counts as outside, and null or
     * any other view gives false.
     */
    private boolean isOutsideEditText(View v, MotionEvent event) {
        if (v != null && (v instanceof EditText)) {
            int[] l = {0, 0};
            v.getLocationInWindow(l);
            // E.g. a field at (40, 300) sized 600 by 100 spans x 40 to 640 and y 300 to 400.
            int left = l[0], top = l[1], bottom = top + v.getHeight(), right = left
                    + v.getWidth();
            if (event.getX() > left && event.getX() < right
                    && event.getY() > top && event.getY() < bottom) {
                // 点击位置如果是EditText的区域，忽略它，不做处理
                return false;
            } else {
                return true;
            }
        }
        return false;
    }


    /**
     * clear removes every overlay first, so only one marker is shown; the map then centres on the
     * point at zoom 18.
     */
    private void moveMapTo(double latitude, double longitude) {
        baiduMap.clear();
        LatLng point = new LatLng(latitude, longitude);
        MarkerOptions options = new MarkerOptions().position(point).icon(
                BitmapDescriptorFactory
                        .fromResource(R.mipmap.location_red)).zIndex(4)
                .draggable(true);
        baiduMap.addOverlay(options);
        MapStatusUpdate u = MapStatusUpdateFactory
                .newMapStatus(new MapStatus.Builder().target(point).zoom(18).build());
        baiduMap.setMapStatus(u);
    }

    /**
     * Searches within 500 m of selectedLat/selectedLon for keyword, nearest first, asking for page
     * pageIndex of pageSize places; results come back through onGetPoiResult. The centre may
     * itself be up to 500 m from the origin, so results can lie up to 1000 m away, which is why
     * confirming checks the distance again.
     */
    private void searchNearbyPois() {
        PoiNearbySearchOption option = new PoiNearbySearchOption();
        option.keyword(keyword);
        option.sortType(PoiSortType.distance_from_near_to_far);
        option.location(new LatLng(selectedLat, selectedLon));
        option.radius(500);
        option.pageCapacity(pageSize);
        option.pageNum(pageIndex);
        // Registers this activity on every call, so each search reports to onGetPoiResult.
        poiSearch.setOnGetPoiSearchResultListener(this);
        poiSearch.searchNearby(option);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_search:
                searchLayout.setVisibility(View.GONE);
                searchEdit.setVisibility(View.VISIBLE);
                searchEdit.requestFocus();
                showKeyboard();
                break;
            case R.id.title_button_left:
                finish();
                break;
            case R.id.title_button_right:
                // Confirming needs a selected row, and that row must lie within 500 m of the
                // origin.
                if (selectedIndex == -1) {
                    ToastUtil.showToast(this, "请选择地址");
                    return;
                }
                LatLng checkPoint = ((PoiInfo) adapter.getItem(selectedIndex)).location;
                if (DistanceUtil.getDistance(originLatLng, checkPoint) > 500) {
                    showSingleDialog("", "您选择的地址已经超过500米");
                    return;
                }
                // Returns the place name under addr and its coordinates as double extras under lat
                // and lon.
                PoiInfo poiInfo = (PoiInfo) adapter.getItem(selectedIndex);
                Intent intent = new Intent();
                intent.putExtra("addr", poiInfo.name);
                intent.putExtra("lon", poiInfo.location.longitude);
                intent.putExtra("lat", poiInfo.location.latitude);
                this.setResult(RESULT_OK, intent);
                finish();
                break;
        }
    }

    private void showKeyboard() {
        inputMethodManager.showSoftInput(searchEdit, InputMethodManager.SHOW_FORCED);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // On each touch-down outside the focused search box the keyboard is hidden; the event is
        // then always dispatched as usual.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (isOutsideEditText(v, ev)) {
                hideKeyboard();
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_address);
        context = this;
        initView();
        initData();
        initMap();
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {

    }

}
