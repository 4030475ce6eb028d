/*
 * Shows a shop's home screen. It requests home data for the stored shop code, and refreshData
 * fills the banner, notice flipper, tool grids, shop header and an order-summary panel from the
 * response. When PrefsUtil.isXmt reports XMT mode, a separate summary panel is shown and each
 * period pick requests fresh figures through loadXmtSummary. Otherwise the period and product
 * pop-ups switch the summary grid between the day, week and month data held in defaultOrderSummary
 * or serverOrderSummary. Home data reloads on resume (except the first resume after the view is
 * created), when the fragment is shown, on EventBus events and when the shop-switch screen
 * returns.
 */
package com.sylara.bshop.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.sylara.bshop.ActiveScanActivity;
import com.sylara.bshop.BshopApplication;
import com.sylara.bshop.R;
import com.sylara.bshop.SearchShopActivity;
import com.sylara.bshop.adapter.HomeFunctionAdapter;
import com.sylara.bshop.adapter.HomeProductAdapter;
import com.sylara.bshop.adapter.HomeServiceAdapter;
import com.sylara.bshop.adapter.HomeSummaryAdapter;
import com.sylara.bshop.adapter.HomeToolsAdapter;
import com.sylara.bshop.adapter.XmtToolsAdapter;
import com.sylara.bshop.bean.HomeBean;
import com.sylara.bshop.bean.HomeOrderSum;
import com.sylara.bshop.bean.RefreshHomeDataEvent;
import com.sylara.bshop.http.HttpCallback;
import com.sylara.bshop.http.HttpUtil;
import com.sylara.bshop.utils.PrefsUtil;
import com.sylara.bshop.utils.FuncRequests;
import com.sylara.bshop.utils.ToastUtil;
import com.sylara.bshop.utils.CookieUtil;
import com.sylara.bshop.utils.ApiUrls;
import com.sylara.bshop.utils.AppUtils;
import com.sylara.bshop.utils.PermissionRequest;
import com.sylara.bshop.utils.PopupPositionUtils;
import com.sylara.bshop.widget.BannerView;
import com.sylara.bshop.widget.ObservableScrollView;
import com.sylara.bshop.widget.WrapGridView;
import com.sylara.bshop.widget.ScrollListener;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Request;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class HomeFragment extends BaseFragment implements View.OnClickListener, ScrollListener {
    /**
     * Request code used when opening SearchShopActivity; onActivityResult compares against it to
     * decide whether to post a refresh event.
     */
    public static final int REQUEST_CODE_SWITCH_SHOP = 1000;
    /**
     * Static, so one value is shared by every instance. This class only reads it: the XMT grid
     * items and the performance/invite buttons act only when it equals "2", and show a toast
     * otherwise.
     */
    public static String authStatus = "";
    private RelativeLayout todayLayout;
    /**
     * The xmtTools entry flagged mainFunc. It survives across refreshes and is replaced only when
     * a later response names another main entry.
     */
    private HomeBean.HomeXmtTools mainXmtTool;
    private RelativeLayout todayXmtLayout;
    private RelativeLayout emptySummaryLayout;
    private RelativeLayout orderSummaryLayout;
    private RelativeLayout orderSummaryXmtLayout;
    private WrapGridView summaryGridView;
    private HomeSummaryAdapter summaryAdapter;
    private BannerView bannerView;
    private ViewFlipper noticeFlipper;
    private WrapGridView toolsGridView;
    private WrapGridView servicesGridView;
    private WrapGridView jobsGridView;
    private WrapGridView xmtGridView;
    private HomeToolsAdapter toolsAdapter;
    private HomeServiceAdapter servicesAdapter;
    private HomeFunctionAdapter jobsAdapter;
    private XmtToolsAdapter xmtAdapter;
    private ObservableScrollView scrollView;
    /**
     * Order summary from the last home response. The period pop-up falls back to it while
     * serverOrderSummary is still null.
     */
    private HomeBean.HomeOrderSummaryBean defaultOrderSummary;
    /**
     * Day, week or month slice chosen by showOrderSummary from summaryPeriodIndex; it keeps its
     * old value when the index is outside 0 to 2.
     */
    private HomeBean.HomeOrderSummaryData currentSummaryData;
    /**
     * Set when an order-summary request succeeds. From then on the period pop-up reads this
     * instead of defaultOrderSummary.
     */
    private HomeOrderSum.HomeOrderSummaryBean serverOrderSummary;
    private RelativeLayout toolsLayout;
    private RelativeLayout servicesLayout;
    private RelativeLayout jobsLayout;
    private RelativeLayout xmtLayout;
    /**
     * Shared by both pop-ups. Each show replaces it, so the item and period click handlers dismiss
     * whichever pop-up was created last.
     */
    private PopupWindow popupWindow;
    private RelativeLayout productTypeLayout;
    private TextView productTypeText;
    private TextView todayText;
    private TextView todayXmtText;
    private TextView userRoleText;
    private TextView loanAmountXmtText;
    private TextView creditingXmtText;
    private TextView creditXmtText;
    private TextView loanXmtText;
    private TextView topShopNameText;
    private TextView overdueXmtText;
    private ImageView topScanIcon;
    private ImageView newTaskIcon;
    private RelativeLayout titleLayout;
    private HomeProductAdapter productAdapter;
    private RelativeLayout shopLayout;
    private TextView userNameText;
    private ImageView scanIcon;
    private TextView shopNameText;
    private TextView checkPerformanceText;
    private LinearLayout shopSwitchLayout;
    private TextView inviteCustomerText;
    private ImageView moreIcon1;
    /**
     * Link of the main XMT tool, opened by the performance and invite buttons through
     * openByTypeWithColors.
     */
    private String mainToolUrl;
    private ImageView moreIcon2;
    private int mainToolLinkType;
    /**
     * Each of the three callbacks is built on its first request and reused for every later request
     * of that kind.
     */
    private HttpCallback<HomeBean> homeDataCallback = null;
    private HttpCallback<HomeOrderSum> orderSummaryCallback = null;
    private HttpCallback<HomeBean> xmtSummaryCallback = null;
    /**
     * Shop code from the last shopInfo, handed to SearchShopActivity so the search screen receives
     * the current shop.
     */
    private String currentShopCode = "";
    /**
     * Becomes true on the first successful home response; after that a failed request no longer
     * reads the cached copy.
     */
    private boolean homeDataLoaded = false;
    /**
     * Number of non-null entries in the day slice, recomputed by showOrderSummary (0 to 5).
     */
    private int summaryItemCount = 0;
    /**
     * Period picked by showOrderSummary: 0 gives day, 1 gives week, 2 gives month.
     */
    private int summaryPeriodIndex = 0;
    /**
     * Type of the product last picked in the product pop-up. It is sent as productId and chooses
     * the label for the loanSucc entry.
     */
    private int productType = 0;
    /**
     * Set by doCreateView so that the onResume following creation skips a second home request.
     */
    private boolean skipResumeRefresh = false;
    /**
     * Period in days sent to the XMT summary request: 1, 7 or 30, starting at 1.
     */
    private int period = 1;

    /**
     * Asks for both fine and coarse location through PermissionRequest. A grant opens
     * ActiveScanActivity; a refusal only shows a toast, so the scan screen never opens without the
     * permission.
     */
    private void requestLocationAndScan() {
        PermissionRequest permissionRequest = PermissionRequest.with(mContext);
        permissionRequest.addPermission(Manifest.permission.ACCESS_FINE_LOCATION);
        permissionRequest.addPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
        permissionRequest.whenGranted(new PermissionRequest.Callback<Boolean>() {
            @Override
            public void onResult(Boolean granted) {
                if (granted) {
                    Intent intent = new Intent(HomeFragment.this.mContext, ActiveScanActivity.class);
                    HomeFragment.this.startActivity(intent);
                } else {
                    ToastUtil.showToast(HomeFragment.this.mContext, "\u8bf7\u5f00\u542f\u5b9a\u4f4d\u6743\u9650");
                }
            }
        });
    }

    /**
     * Sends the home request, adding shopCode only when it is non-empty. Success caches and
     * renders the data; failure falls back to the file copy until a request has succeeded once.
     */
    private void loadHomeData(String shopCode) {
        if (homeDataCallback == null) {
            homeDataCallback = new HttpCallback<HomeBean>() {
                @Override
                public void onFailure(Request request, Response response, String code, String message) {
                    super.onFailure(request, response, code, message);
                    // Until a request has succeeded, fall back to the cached home data
                    if (!homeDataLoaded) {
                        // LoadCacheTask reads the file on a background thread and renders on the
                        // main thread, or shows the retry view when nothing is cached.
                        new LoadCacheTask().execute();
                    }
                }

                @Override
                public void onSuccess(Request request, Response response, HomeBean bean) {
                    // Set before the null checks, so even a response with no body or no data stops
                    // later failures from loading the cache.
                    homeDataLoaded = true;
                    if (bean != null) {
                        HomeBean.HomeDataBean data = bean.data;
                        if (data != null) {
                            // Writes the copy that LoadCacheTask reads back when a later request
                            // fails before any success in this fragment.
                            data.saveToFile();
                            refreshData(bean.data);
                        }
                    }
                }
            };
        }
        Map<Object, Object> params = new HashMap<>();
        // With a null or empty code the request goes out with no parameters at all.
        if (!TextUtils.isEmpty(shopCode)) {
            params.put("shopCode", shopCode);
        }
        HttpUtil.getInstance().get2(ApiUrls.HOME_DATA, params, homeDataCallback, HomeBean.class, this);
    }

    /**
     * Requests the order summary for one product, sending its type value as productId. Success
     * stores the result and redraws the grid for whichever period label is showing.
     */
    private void loadOrderSummary(int productId) {
        if (orderSummaryCallback == null) {
            orderSummaryCallback = new HttpCallback<HomeOrderSum>() {
                @Override
                public void onFailure(Request request, Response response, String code, String message) {
                    super.onFailure(request, response, code, message);
                }

                @Override
                public void onSuccess(Request request, Response response, HomeOrderSum sum) {
                    if (sum != null) {
                        HomeOrderSum.HomeOrderSummaryBean data = sum.data;
                        if (data != null) {
                            // Stored so that later period picks redraw from it without a new
                            // request.
                            serverOrderSummary = data;
                            // Show the summary for the period currently selected
                            switch (todayText.getText().toString()) {
                                // The label in todayText selects the slice: the day label shows
                                // day, the 7-day label week, the 30-day label month. Any other
                                // text leaves the grid unchanged.
                                case "\u4eca\u65e5":
                                    fillSummaryGrid(serverOrderSummary.day, productType);
                                    break;
                                case "\u8fd17\u5929":
                                    fillSummaryGrid(serverOrderSummary.week, productType);
                                    break;
                                case "\u8fd130\u5929":
                                    fillSummaryGrid(serverOrderSummary.month, productType);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
            };
        }
        Map<Object, Object> params = new HashMap<>();
        // The int is boxed into the map because the map holds Object keys and values.
        params.put("productId", productId);
        HttpUtil.getInstance().get2(ApiUrls.ORDER_SUMMARY, params, orderSummaryCallback, HomeOrderSum.class, this);
    }

    /**
     * Builds the product list pop-up on productAdapter, which refreshData creates only when the
     * response carries a non-empty productList. Picking a row relabels, requests that product's
     * summary, marks the row selected and closes the pop-up.
     */
    private View createProductPopupView() {
        View contentView = LayoutInflater.from(mContext).inflate(R.layout.popup_content_layout, null);
        ListView listView = (ListView) contentView.findViewById(R.id.lv_product);
        listView.setAdapter(productAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                HomeBean.HomeProductBean item = (HomeBean.HomeProductBean) productAdapter.getItem(position);
                // The empty-string prefix turns the name into text; a null name would display as
                // "null".
                productTypeText.setText("" + item.name);
                // productType must be set before loadOrderSummary, because the response callback
                // reads it to label the loanSucc entry.
                productType = item.type;
                loadOrderSummary(productType);
                productAdapter.setSelectedIndex(position);
                if (popupWindow != null) {
                    popupWindow.dismiss();
                }
            }
        });
        return contentView;
    }

    /**
     * Builds the day/week/month pop-up, with the active period drawn in the larger size and the
     * others in the smaller size. Clicks are handled differently in XMT mode and normal mode.
     */
    private View createPeriodPopupView() {
        View contentView = LayoutInflater.from(mContext).inflate(R.layout.popup_content_layout2, null);
        TextView dayText = (TextView) contentView.findViewById(R.id.tv_day);
        TextView weekText = (TextView) contentView.findViewById(R.id.tv_week);
        TextView monthText = (TextView) contentView.findViewById(R.id.tv_month);
        // The currently selected period is shown in the larger font
        if (todayText.getText().toString().equals("\u4eca\u65e5")) {
            dayText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_xxx));
            weekText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_xx));
            monthText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_xx));
        } else if (todayText.getText().toString().equals("\u8fd17\u5929")) {
            dayText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_xx));
            weekText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_xxx));
            monthText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_xx));
        } else {
            dayText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_xx));
            weekText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_xx));
            monthText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_xxx));
        }
        View.OnClickListener periodClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // XMT mode updates both period labels and requests new figures. Normal mode only
                // redraws from summary data already loaded.
                if (PrefsUtil.isXmt(mContext)) {
                    int id = view.getId();
                    if (id == R.id.tv_day) {
                        todayText.setText("\u4eca\u65e5");
                        todayXmtText.setText("\u4eca\u65e5");
                        // The day count sent to loadXmtSummary: 1 for day, 7 for week and 30 for
                        // month.
                        period = 1;
                    } else if (id == R.id.tv_month) {
                        todayText.setText("\u8fd130\u5929");
                        todayXmtText.setText("\u8fd130\u5929");
                        period = 30;
                    } else if (id == R.id.tv_week) {
                        todayText.setText("\u8fd17\u5929");
                        todayXmtText.setText("\u8fd17\u5929");
                        period = 7;
                    }
                    // If the clicked id matched none of the three, period keeps its previous value
                    // and that same period is requested again.
                    loadXmtSummary(period);
                } else {
                    int id = view.getId();
                    if (id == R.id.tv_day) {
                        todayText.setText("\u4eca\u65e5");
                        // Until an order-summary request has succeeded, the slice comes from the
                        // home response's orderSummary.
                        if (serverOrderSummary == null) {
                            fillSummaryGrid(defaultOrderSummary.day, productType);
                        } else {
                            fillSummaryGrid(serverOrderSummary.day, productType);
                        }
                    } else if (id == R.id.tv_month) {
                        todayText.setText("\u8fd130\u5929");
                        if (serverOrderSummary == null) {
                            fillSummaryGrid(defaultOrderSummary.month, productType);
                        } else {
                            fillSummaryGrid(serverOrderSummary.month, productType);
                        }
                    } else if (id == R.id.tv_week) {
                        todayText.setText("\u8fd17\u5929");
                        if (serverOrderSummary == null) {
                            fillSummaryGrid(defaultOrderSummary.week, productType);
                        } else {
                            fillSummaryGrid(serverOrderSummary.week, productType);
                        }
                    }
                }
                // Closes the pop-up after every click; the dismiss listener set in showPeriodPopup
                // then restores the arrow icon.
                if (popupWindow != null) {
                    popupWindow.dismiss();
                }
            }
        };
        dayText.setOnClickListener(periodClickListener);
        weekText.setOnClickListener(periodClickListener);
        monthText.setOnClickListener(periodClickListener);
        return contentView;
    }

    /**
     * Requests XMT summary figures for a number of days. The parameter hides the field of the same
     * name, so the value passed in is the one sent. Success writes loan amount, crediting, credit,
     * loan and overdue into the XMT text views.
     */
    private void loadXmtSummary(int period) {
        if (xmtSummaryCallback == null) {
            xmtSummaryCallback = new HttpCallback<HomeBean>() {
                @Override
                public void onFailure(Request request, Response response, String code, String message) {
                    super.onFailure(request, response, code, message);
                }

                @Override
                public void onSuccess(Request request, Response response, HomeBean bean) {
                    super.onSuccess(request, response, bean);
                    if (bean != null) {
                        HomeBean.HomeDataBean data = bean.data;
                        if (data != null) {
                            HomeBean.HomeOrderSummaryBean orderSummary = data.orderSummary;
                            // The empty-string prefix turns each value into text, so null fields
                            // display as "null".
                            loanAmountXmtText.setText("" + bean.data.loanAmount);
                            creditingXmtText.setText("" + orderSummary.crediting);
                            creditXmtText.setText("" + orderSummary.credit);
                            loanXmtText.setText("" + orderSummary.loan);
                            overdueXmtText.setText("" + orderSummary.overdue);
                        }
                    }
                }
            };
        }
        Map<Object, Object> params = new HashMap<>();
        params.put("period", period);
        HttpUtil.getInstance().get2(ApiUrls.XMT_ORDER_SUMMARY, params, xmtSummaryCallback, HomeBean.class, this);
    }

    /**
     * Binds every view and sets this fragment as click listener for the scan icons, shop rows,
     * period and type selectors, action buttons and notice flipper, and as scroll listener. The
     * grids get adapters that refreshData fills later.
     */
    private void initView(View view) {
        topShopNameText = (TextView) view.findViewById(R.id.tv_shop_name_2);
        topScanIcon = (ImageView) view.findViewById(R.id.iv_scan_2);
        topScanIcon.setOnClickListener(this);
        titleLayout = (RelativeLayout) view.findViewById(R.id.ll_title);
        shopLayout = (RelativeLayout) view.findViewById(R.id.rl_shop);
        shopLayout.setOnClickListener(this);
        shopLayout.setOnClickListener(this);
        userRoleText = (TextView) view.findViewById(R.id.tv_user_role);
        loanAmountXmtText = (TextView) view.findViewById(R.id.tv_loanamount_xmt);
        creditingXmtText = (TextView) view.findViewById(R.id.tv_crediting_xmt);
        creditXmtText = (TextView) view.findViewById(R.id.tv_credit_xmt);
        loanXmtText = (TextView) view.findViewById(R.id.tv_loan_xmt);
        overdueXmtText = (TextView) view.findViewById(R.id.tv_overdue_xmt);
        xmtLayout = (RelativeLayout) view.findViewById(R.id.rl_xmt);
        todayXmtLayout = (RelativeLayout) view.findViewById(R.id.rl_today_xmt);
        todayXmtText = (TextView) view.findViewById(R.id.tv_today_xmt);
        todayXmtLayout.setOnClickListener(this);
        checkPerformanceText = (TextView) view.findViewById(R.id.tv_check_performance);
        checkPerformanceText.setOnClickListener(this);
        inviteCustomerText = (TextView) view.findViewById(R.id.tv_invite_customer);
        inviteCustomerText.setOnClickListener(this);
        userNameText = (TextView) view.findViewById(R.id.tv_user);
        shopNameText = (TextView) view.findViewById(R.id.tv_shop_name_1);
        scanIcon = (ImageView) view.findViewById(R.id.iv_scan_1);
        scanIcon.setOnClickListener(this);
        shopSwitchLayout = (LinearLayout) view.findViewById(R.id.ll_shop);
        shopSwitchLayout.setOnClickListener(this);
        moreIcon1 = (ImageView) view.findViewById(R.id.iv_more_1);
        moreIcon2 = (ImageView) view.findViewById(R.id.iv_more_2);
        emptySummaryLayout = (RelativeLayout) view.findViewById(R.id.rl_summary_empty);
        orderSummaryLayout = (RelativeLayout) view.findViewById(R.id.rl_order_summary);
        orderSummaryXmtLayout = (RelativeLayout) view.findViewById(R.id.rl_order_summary_xmt);
        productTypeLayout = (RelativeLayout) view.findViewById(R.id.rl_type);
        productTypeLayout.setOnClickListener(this);
        todayLayout = (RelativeLayout) view.findViewById(R.id.rl_today);
        todayLayout.setOnClickListener(this);
        productTypeText = (TextView) view.findViewById(R.id.tv_type);
        // The product selector starts in the larger size; clicking the period or type selector
        // moves the emphasis between them.
        productTypeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_xxx));
        todayText = (TextView) view.findViewById(R.id.tv_today);
        newTaskIcon = (ImageView) view.findViewById(R.id.iv_new_task);
        xmtGridView = (WrapGridView) view.findViewById(R.id.grid_view_xmt);
        TextView xmtTitleText = (TextView) view.findViewById(R.id.tv_xmt);
        xmtAdapter = new XmtToolsAdapter(mContext);
        // Horizontal spacing here is given in pixels.
        xmtGridView.setHorizontalSpacing(10);
        xmtGridView.setAdapter(xmtAdapter);
        xmtGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item is read back from the adapter by position, so it is the list entry
                // refreshData last gave to xmtAdapter.
                HomeBean.HomeXmtTools item = (HomeBean.HomeXmtTools) xmtAdapter.getItem(position);
                // XMT tools are only available after real-name authentication
                if ("2".equals(HomeFragment.authStatus)) {
                    AppUtils.openByTypeWithColors(mContext, item.linkUrl, item.linkType, R.color.color_22,
                            R.color.c_e7eef8);
                } else {
                    ToastUtil.showToast(mContext, "\u8bf7\u5b8c\u6210\u5b9e\u540d\u8ba4\u8bc1");
                }
            }
        });
        summaryGridView = (WrapGridView) view.findViewById(R.id.grid_view_summery);
        summaryAdapter = new HomeSummaryAdapter(mContext);
        summaryGridView.setAdapter(summaryAdapter);
        summaryGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                HomeBean.HomeOrderSummary item = (HomeBean.HomeOrderSummary) summaryAdapter.getItem(position);
                // Summary items carry their own link, so a grid cell opens whatever link the
                // server attached to that count.
                AppUtils.openByType(mContext, item.linkUrl, item.linkType);
            }
        });
        bannerView = (BannerView) view.findViewById(R.id.banner_home);
        // Passes 335 by 75 as the banner's scale.
        bannerView.setBannerScale(335, 75);
        noticeFlipper = (ViewFlipper) view.findViewById(R.id.view_flipper_notice);
        // Notices rotate every 3000 ms; flipping starts now even before any notice views are
        // added.
        noticeFlipper.setFlipInterval(3000);
        noticeFlipper.startFlipping();
        noticeFlipper.setOnClickListener(this);
        toolsLayout = (RelativeLayout) view.findViewById(R.id.rl_tools);
        toolsGridView = (WrapGridView) view.findViewById(R.id.grid_view_tools);
        toolsAdapter = new HomeToolsAdapter(mContext);
        toolsGridView.setAdapter(toolsAdapter);
        toolsGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                HomeBean.HomefunctionBean item = (HomeBean.HomefunctionBean) toolsAdapter.getItem(position);
                AppUtils.openByType(mContext, item.linkUrl, item.linkType);
            }
        });
        servicesLayout = (RelativeLayout) view.findViewById(R.id.rl_services);
        servicesGridView = (WrapGridView) view.findViewById(R.id.grid_view_services);
        servicesAdapter = new HomeServiceAdapter(mContext);
        servicesGridView.setAdapter(servicesAdapter);
        servicesGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                HomeBean.HomefunctionBean item = (HomeBean.HomefunctionBean) servicesAdapter.getItem(position);
                AppUtils.openByType(mContext, item.linkUrl, item.linkType);
            }
        });
        jobsLayout = (RelativeLayout) view.findViewById(R.id.rl_jobs);
        jobsGridView = (WrapGridView) view.findViewById(R.id.grid_view_jobs);
        jobsAdapter = new HomeFunctionAdapter(mContext);
        jobsGridView.setAdapter(jobsAdapter);
        jobsGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                HomeBean.HomefunctionBean item = (HomeBean.HomefunctionBean) jobsAdapter.getItem(position);
                // Work items pass funcEnName as an extra tag, unlike the tool and service grids,
                // which use plain openByType.
                AppUtils.openByTypeAndTag(mContext, item.linkUrl, item.linkType, item.funcEnName);
            }
        });
        scrollView = (ObservableScrollView) view.findViewById(R.id.scroll_home);
        // Scroll changes arrive in onScrollChanged, which toggles the compact title bar.
        scrollView.setOnScrollListener(this);
    }

    /**
     * Converts server banner beans into BannerView items. This fragment is attached as listener,
     * and onClick handles the banner click when the clicked view's tag is a
     * BannerView.ClickItemBean.
     */
    private void showBanners(List<HomeBean.HomeBannerBean> list) {
        List<BannerView.BannerItemBean> items = new ArrayList<>();
        for (HomeBean.HomeBannerBean bean : list) {
            BannerView.BannerItemBean item = new BannerView.BannerItemBean();
            item.logo = bean.imgUrl;
            item.url = bean.linkUrl;
            item.type = bean.linkType;
            item.addBury = bean.addBury;
            // Banners from the home response never offer sharing.
            item.share = false;
            item.listener = this;
            items.add(item);
        }
        bannerView.setItems(items);
    }

    /**
     * Renders one HomeDataBean from the network or the file cache. Each section is shown only when
     * its data is present and non-empty, otherwise hidden, so a section shown by an earlier
     * response disappears when a later one omits it.
     */
    private void refreshData(HomeBean.HomeDataBean bean) {
        hideEmptyView();
        List<HomeBean.HomeXmtTools> xmtTools = bean.xmtTools;
        if (xmtTools != null && xmtTools.size() != 0) {
            // The main tool is opened from the performance/invite buttons, the others go to the grid
            List<HomeBean.HomeXmtTools> otherTools = new ArrayList<>();
            // Entries flagged mainFunc stay out of the grid; if several are flagged, the last one
            // wins. For example, three tools with only the second flagged leave two in the grid.
            for (int i = 0; i < bean.xmtTools.size(); i++) {
                if (bean.xmtTools.get(i).mainFunc) {
                    mainXmtTool = bean.xmtTools.get(i);
                } else {
                    otherTools.add(bean.xmtTools.get(i));
                }
            }
            xmtLayout.setVisibility(View.VISIBLE);
            xmtAdapter.setItems(otherTools);
        } else {
            xmtLayout.setVisibility(View.GONE);
        }
        // The user header, role badge and XMT figures are updated only when userName is non-empty;
        // otherwise the previous header text stays.
        if (!TextUtils.isEmpty(bean.userName)) {
            if (PrefsUtil.isXmt(mContext)) {
                shopSwitchLayout.setVisibility(View.GONE);
                userNameText.setText(bean.userName);
                userRoleText.setVisibility(View.VISIBLE);
                // mainToolUrl and mainToolLinkType are only set in this XMT branch. The
                // performance and invite buttons open whatever they last held.
                // Until a response names a main tool there is none to open.
                HomeBean.HomeXmtTools tool = mainXmtTool;
                if (tool != null) {
                    mainToolUrl = tool.linkUrl;
                    mainToolLinkType = tool.linkType;
                }
                // Only the role "xmt_operator" gets the operator badge and invite button. Any
                // other value, including null, gets the manager badge and performance button.
                if ("xmt_operator".equals(bean.userRole)) {
                    userRoleText.setText("\u4e1a\u52a1\u5458\u7248\u672c");
                    userRoleText.setBackground(getResources().getDrawable(R.drawable.bg_role_operator));
                    checkPerformanceText.setVisibility(View.GONE);
                    inviteCustomerText.setVisibility(View.VISIBLE);
                } else {
                    userRoleText.setText("\u7ba1\u7406\u8005\u7248\u672c");
                    userRoleText.setBackground(getResources().getDrawable(R.drawable.bg_role_manager));
                    checkPerformanceText.setVisibility(View.VISIBLE);
                    inviteCustomerText.setVisibility(View.GONE);
                }
                // Fills the XMT figures from the home response itself; later period picks
                // overwrite them through loadXmtSummary.
                loanAmountXmtText.setText("" + bean.loanAmount);
                creditingXmtText.setText("" + bean.orderSummary.crediting);
                creditXmtText.setText("" + bean.orderSummary.credit);
                loanXmtText.setText("" + bean.orderSummary.loan);
                overdueXmtText.setText("" + bean.orderSummary.overdue);
            } else {
                userNameText.setText("\u60a8\u597d\uff01" + bean.userName);
                checkPerformanceText.setVisibility(View.GONE);
                inviteCustomerText.setVisibility(View.GONE);
            }
        }
        HomeBean.HomeShopBean shopInfo = bean.shopInfo;
        if (shopInfo != null) {
            updateShopInfo(shopInfo);
        }
        // In normal mode the summary panel is shown only when the day slice exists; otherwise the
        // empty placeholder takes its place.
        if (!PrefsUtil.isXmt(mContext)) {
            orderSummaryXmtLayout.setVisibility(View.GONE);
            HomeBean.HomeOrderSummaryBean orderSummary = bean.orderSummary;
            if (orderSummary != null && orderSummary.day != null) {
                emptySummaryLayout.setVisibility(View.GONE);
                orderSummaryLayout.setVisibility(View.VISIBLE);
                defaultOrderSummary = bean.orderSummary;
                // showOrderSummary assigns defaultOrderSummary again and draws the slice chosen by
                // summaryPeriodIndex.
                showOrderSummary(defaultOrderSummary);
            } else {
                orderSummaryLayout.setVisibility(View.GONE);
                emptySummaryLayout.setVisibility(View.VISIBLE);
            }
        } else {
            orderSummaryXmtLayout.setVisibility(View.VISIBLE);
            orderSummaryLayout.setVisibility(View.GONE);
            emptySummaryLayout.setVisibility(View.GONE);
        }
        List<HomeBean.HomeNoticeBean> notice = bean.notice;
        if (notice != null && notice.size() != 0) {
            noticeFlipper.setVisibility(View.VISIBLE);
            // showNotices clears the flipper first, so notices from earlier responses do not pile
            // up.
            showNotices(bean.notice);
        } else {
            noticeFlipper.setVisibility(View.GONE);
        }
        List<HomeBean.HomeBannerBean> banner = bean.banner;
        if (banner != null && banner.size() != 0) {
            bannerView.setVisibility(View.VISIBLE);
            showBanners(bean.banner);
        } else {
            bannerView.setVisibility(View.GONE);
        }
        HomeBean.HomefunctionData function = bean.function;
        List<HomeBean.HomefunctionBean> tools;
        // The assignment inside the condition runs only after function is known to be non-null,
        // avoiding a null dereference.
        if (function != null && (tools = function.tools) != null && tools.size() != 0) {
            toolsLayout.setVisibility(View.VISIBLE);
            toolsAdapter.setItems(bean.function.tools);
        } else {
            toolsLayout.setVisibility(View.GONE);
        }
        List<HomeBean.HomefunctionBean> moreService;
        if (function != null && (moreService = function.moreService) != null && moreService.size() != 0) {
            servicesLayout.setVisibility(View.VISIBLE);
            servicesAdapter.setFunctions(bean.function.moreService);
        } else {
            servicesLayout.setVisibility(View.GONE);
        }
        List<HomeBean.HomefunctionBean> myWorks;
        if (function != null && (myWorks = function.myWorks) != null && myWorks.size() != 0) {
            jobsLayout.setVisibility(View.VISIBLE);
            jobsAdapter.setFunctions(bean.function.myWorks);
        } else {
            jobsLayout.setVisibility(View.GONE);
        }
        // A missing or empty defaultProduct keeps the product label's previous text.
        if (!TextUtils.isEmpty(bean.defaultProduct)) {
            productTypeText.setText(bean.defaultProduct);
        }
        List<HomeBean.HomeProductBean> productList = bean.productList;
        if (productList != null && productList.size() > 0) {
            // A fresh adapter replaces the earlier one, so a row selected on the old adapter is
            // not carried over. An empty or missing list keeps the old adapter.
            productAdapter = new HomeProductAdapter(mContext);
            productAdapter.setProducts(bean.productList);
        }
    }

    /**
     * Rebuilds the flipper with one inflated row per notice. Each row's click listener captures
     * its own notice and opens that notice's link.
     */
    private void showNotices(List<HomeBean.HomeNoticeBean> list) {
        noticeFlipper.removeAllViews();
        for (HomeBean.HomeNoticeBean notice : list) {
            LinearLayout layout = (LinearLayout) LayoutInflater.from(mContext)
                    .inflate(R.layout.item_flipper_notice, null);
            ((TextView) layout.findViewById(R.id.tv_notice)).setText(notice.content);
            layout.setTag(notice);
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AppUtils.openByType(mContext, notice.linkUrl, notice.linkType);
                }
            });
            noticeFlipper.addView(layout);
        }
    }

    /**
     * Counts how many of the five day entries are present, picks the day, week or month slice by
     * summaryPeriodIndex and draws it. Product type 0 is passed, so the loanSucc entry gets its
     * default label.
     */
    private void showOrderSummary(HomeBean.HomeOrderSummaryBean bean) {
        defaultOrderSummary = bean;
        summaryItemCount = 0;
        if (bean.day.material != null) {
            summaryItemCount++;
        }
        if (bean.day.refuse != null) {
            summaryItemCount++;
        }
        if (bean.day.overdue != null) {
            summaryItemCount++;
        }
        if (bean.day.loanSucc != null) {
            summaryItemCount++;
        }
        if (bean.day.applying != null) {
            summaryItemCount++;
        }
        // With summaryPeriodIndex at 1, for example, the week slice is drawn; an index outside 0
        // to 2 redraws the previous slice.
        switch (summaryPeriodIndex) {
            case 0:
                currentSummaryData = bean.day;
                break;
            case 1:
                currentSummaryData = bean.week;
                break;
            case 2:
                currentSummaryData = bean.month;
                break;
            default:
                break;
        }
        fillSummaryGrid(currentSummaryData, 0);
    }

    /**
     * Builds the grid list in a fixed order: applying, loanSucc, overdue, refuse, material,
     * skipping null entries. The display names are written onto the data objects themselves, so
     * the stored summary beans carry the last labels used.
     */
    private void fillSummaryGrid(HomeBean.HomeOrderSummaryData data, int type) {
        List<HomeBean.HomeOrderSummary> list = new ArrayList<>();
        HomeBean.HomeOrderSummary applying = data.applying;
        if (applying != null) {
            applying.name = "\u7533\u8bf7\u4e2d(\u4eba)";
            list.add(applying);
        }
        HomeBean.HomeOrderSummary loanSucc = data.loanSucc;
        if (loanSucc != null) {
            // Product types 1 and 4 use a different label for this entry
            if (type != 1 && type != 4) {
                loanSucc.name = "\u4ed8\u6b3e\u6210\u529f(\u4eba)";
            } else {
                data.loanSucc.name = "\u5df2\u6388\u4fe1(\u4eba)";
            }
            // Example: with type 4 the entry takes the second label, with type 2 the first; either
            // way it is added once, after applying.
            list.add(data.loanSucc);
        }
        HomeBean.HomeOrderSummary overdue = data.overdue;
        if (overdue != null) {
            overdue.name = "\u903e\u671f\u4eba\u6570(\u4eba)";
            list.add(overdue);
        }
        HomeBean.HomeOrderSummary refuse = data.refuse;
        if (refuse != null) {
            refuse.name = "\u88ab\u62d2\u7edd(\u6b21)";
            list.add(refuse);
        }
        HomeBean.HomeOrderSummary material = data.material;
        if (material != null) {
            material.name = "\u540e\u8865\u6750\u6599(\u4eba)";
            list.add(material);
            // The count is compared as text, so a numeric 0 and the string "0" both hide the
            // new-task icon; a null count becomes "null" and shows it.
            if ("0".equals("" + data.material.count)) {
                newTaskIcon.setVisibility(View.GONE);
            } else {
                newTaskIcon.setVisibility(View.VISIBLE);
            }
        } else {
            // With no material entry, the icon is hidden as well.
            newTaskIcon.setVisibility(View.GONE);
        }
        summaryAdapter.setSummaries(list);
    }

    /**
     * Stores the shop code in prefs, so later reloads request this shop. The shopCode cookie is
     * set on both domains.
     */
    private void updateShopInfo(HomeBean.HomeShopBean bean) {
        // The code is also kept in currentShopCode so the shop-switch screen can receive it, and
        // the name goes into both the main header and the compact title bar.
        currentShopCode = bean.shopCode;
        shopNameText.setText(bean.shopName);
        topShopNameText.setText(bean.shopName);
        PrefsUtil.setShopCode(mContext, bean.shopCode);
        CookieUtil.setCookie(".baidu.com", mContext, "shopCode=" + bean.shopCode);
        CookieUtil.setCookie(".merchant.example", mContext, "shopCode=" + bean.shopCode);
        // Switching shops is only offered when there is more than one shop
        if (bean.totalCount > 1) {
            moreIcon1.setVisibility(View.VISIBLE);
            moreIcon2.setVisibility(View.VISIBLE);
            // With one shop or fewer both shop rows become non-clickable, so their click listeners
            // no longer fire and the switch screen cannot be opened.
            shopLayout.setClickable(true);
            shopSwitchLayout.setClickable(true);
        } else {
            moreIcon1.setVisibility(View.GONE);
            moreIcon2.setVisibility(View.GONE);
            shopLayout.setClickable(false);
            shopSwitchLayout.setClickable(false);
        }
    }

    /**
     * Shows the product pop-up at the selector's width, with its right edge at the screen centre.
     * For example, a 1080 px screen and a 300 px selector give x = 540 - 300 = 240. The vertical
     * position comes from PopupPositionUtils, raised by 4 px.
     */
    private void showProductPopup(View anchor) {
        View contentView = createProductPopupView();
        int halfScreenWidth = AppUtils.getScreenWidth(mContext) / 2;
        int width = productTypeLayout.getWidth();
        popupWindow = new PopupWindow(contentView, width, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.c_6286e3)));
        int[] position = PopupPositionUtils.computePopupPosition(anchor, contentView);
        popupWindow.showAtLocation(anchor, Gravity.START | Gravity.TOP, halfScreenWidth - width, position[1] - 4);
        // The arrow turns to the up icon while the pop-up is open; the dismiss listener below
        // restores the normal arrow.
        if (popupWindow.isShowing()) {
            productTypeText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_home_up_nor, 0);
        }
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                productTypeText.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                        R.drawable.ic_home_arrow_nor, 0);
            }
        });
    }

    /**
     * Shows the period pop-up with its left edge at the screen centre, for example x = 540 on a
     * 1080 px screen. Its width matches todayLayout even when it is anchored to the XMT period
     * row.
     */
    private void showPeriodPopup(View anchor) {
        View contentView = createPeriodPopupView();
        int screenWidth = AppUtils.getScreenWidth(mContext);
        int width = todayLayout.getWidth();
        popupWindow = new PopupWindow(contentView, width, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.c_6286e3)));
        int[] position = PopupPositionUtils.computePopupPosition(anchor, contentView);
        popupWindow.showAtLocation(anchor, Gravity.START | Gravity.TOP, screenWidth / 2, position[1] - 4);
        if (popupWindow.isShowing()) {
            todayText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_home_up_nor, 0);
        }
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                todayText.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                        R.drawable.ic_home_arrow_nor, 0);
            }
        });
    }

    @Override
    protected View doCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initView must run before loadHomeData, because the callbacks write into the views it
        // binds.
        View view = inflater.inflate(R.layout.fragment_home, null);
        initView(view);
        loadHomeData(PrefsUtil.getShopCode(mContext));
        // Registration is paired with unregister in onDestroy; the two @Subscribe methods receive
        // events only between those calls.
        EventBus.getDefault().register(this);
        // Set last, so the onResume that follows creation skips a duplicate home request.
        skipResumeRefresh = true;
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Fires for this request code whatever the result, and for any other request whose result
        // is OK.
        if (requestCode == REQUEST_CODE_SWITCH_SHOP || resultCode == Activity.RESULT_OK) {
            // Posting a String reaches onRefreshData, which reloads home data for the shop code
            // now stored in prefs.
            EventBus.getDefault().post("");
        }
    }

    @Override
    public void onClick(View view) {
        // Banner clicks are recognised by their tag and handled before the id switch.
        if (view.getTag() instanceof BannerView.ClickItemBean) {
            BannerView.ClickItemBean tag = (BannerView.ClickItemBean) view.getTag();
            // When addBury is "1", a BANNER_BURY request is sent before the banner link opens.
            if (TextUtils.equals(tag.addBury, "1")) {
                FuncRequests.sendFunc(FuncRequests.BANNER_BURY, mContext);
            }
            AppUtils.openByType(mContext, tag.url, tag.type);
            return;
        }
        switch (view.getId()) {
            case R.id.iv_scan_1:
            case R.id.iv_scan_2:
                requestLocationAndScan();
                break;
            case R.id.ll_shop:
            case R.id.rl_shop: {
                Intent intent = new Intent(mContext, SearchShopActivity.class);
                intent.putExtra(SearchShopActivity.SHOP_CODE, currentShopCode);
                startActivityForResult(intent, REQUEST_CODE_SWITCH_SHOP);
                break;
            }
            case R.id.rl_today:
                // The period label gets the larger size and the product label the smaller one, the
                // reverse of the rl_type case.
                todayText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_xxx));
                productTypeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_xx));
                showPeriodPopup(todayLayout);
                break;
            case R.id.rl_today_xmt:
                showPeriodPopup(todayXmtLayout);
                break;
            case R.id.rl_type:
                productTypeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_xxx));
                todayText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_xx));
                showProductPopup(productTypeText);
                break;
            case R.id.tv_check_performance:
            case R.id.tv_invite_customer:
                // Opens the main tool only when authStatus is "2"; otherwise a toast is shown. The
                // link is whatever refreshData last stored.
                if ("2".equals(authStatus)) {
                    AppUtils.openByTypeWithColors(mContext, mainToolUrl, mainToolLinkType, R.color.color_22, R.color.c_e7eef8);
                    break;
                }
                ToastUtil.showToast(mContext, "\u8bf7\u5b8c\u6210\u5b9e\u540d\u8ba4\u8bc1");
                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters here, in onDestroy, so events posted while the fragment is only stopped
        // still trigger reloads.
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRefreshData(String event) {
        loadHomeData(PrefsUtil.getShopCode(mContext));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRefreshHomeData(RefreshHomeDataEvent event) {
        loadHomeData(PrefsUtil.getShopCode(mContext));
    }

    @Override
    public void onResume() {
        super.onResume();
        // The first resume right after the view is created does not reload
        if (!skipResumeRefresh) {
            loadHomeData(PrefsUtil.getShopCode(mContext));
        }
        skipResumeRefresh = false;
    }

    @Override
    public void onScrollChanged(int scrollX, int scrollY) {
        // Threshold is 20 dp in pixels; on a density-3 screen that is 60 px, so scrollY 61 shows
        // the compact title bar and 60 hides it.
        float threshold = AppUtils.dp2px(getContext(), 20.0F);
        float offset = scrollY;
        float ratio = Math.min(offset / threshold, 1.0F);
        if (ratio < 100000.0) {
            Math.abs(ratio);
        }
        if (offset > threshold) {
            titleLayout.setVisibility(View.VISIBLE);
        } else {
            titleLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onShowChanged(boolean shown) {
        super.onShowChanged(shown);
        // Reloads whenever the fragment becomes shown; hiding it does nothing.
        if (shown) {
            loadHomeData(PrefsUtil.getShopCode(mContext));
        }
    }

    /**
     * Sizes each tab to its text plus a 10 dp margin on each side. It runs in a posted Runnable so
     * the tab views exist and have been laid out.
     */
    public void fitTabsToText(TabLayout tabLayout) {
        tabLayout.post(new Runnable() {
            @Override
            public void run() {
                try {
                    LinearLayout tabStrip = (LinearLayout) tabLayout.getChildAt(0);
                    int margin = AppUtils.dp2px(tabLayout.getContext(), 10.0F);
                    for (int i = 0; i < tabStrip.getChildCount(); i++) {
                        View tabView = tabStrip.getChildAt(i);
                        tabView.setPadding(0, 0, 0, 0);
                        // Size each tab to the width of its text
                        Field textViewField = tabView.getClass().getDeclaredField("mTextView");
                        textViewField.setAccessible(true);
                        TextView textView = (TextView) textViewField.get(tabView);
                        textView.setPadding(0, 0, 0, 0);
                        int width = textView.getWidth();
                        if (width == 0) {
                            // measure(0, 0) passes UNSPECIFIED specs, so an unlaid-out text view
                            // reports its natural text width.
                            textView.measure(0, 0);
                            width = textView.getMeasuredWidth();
                        }
                        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) tabView.getLayoutParams();
                        layoutParams.width = width;
                        layoutParams.leftMargin = margin;
                        layoutParams.rightMargin = margin;
                        tabView.setLayoutParams(layoutParams);
                        tabView.invalidate();
                    }
                } catch (NoSuchFieldException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Touch down and touch up trigger nothing here; only scroll offsets change the screen.
     */
    public void onTouchDown() {}

    public void onTouchUp() {}

    /**
     * Fallback used after a failed request when no request has succeeded yet: it reads the saved
     * home data off the main thread and renders it, or shows the net-problem view.
     */
    private class LoadCacheTask extends AsyncTask<Void, Void, HomeBean.HomeDataBean> {
        @Override
        protected HomeBean.HomeDataBean doInBackground(Void... params) {
            // Returns the copy written by saveToFile on an earlier success, or null when nothing
            // is cached.
            return HomeBean.HomeDataBean.readFromFile();
        }

        @Override
        protected void onPostExecute(HomeBean.HomeDataBean bean) {
            if (bean != null) {
                refreshData(bean);
            } else {
                showNetProblem(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Retry repeats the normal request. If it fails again while homeDataLoaded
                        // is still false, the cache is read again and this view may appear again.
                        loadHomeData(PrefsUtil.getShopCode(mContext));
                    }
                });
            }
        }
    }
}
