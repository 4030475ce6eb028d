/*
 * Searches the shops for the SHOP_CODE extra as the user types, and returns the one tapped. Each
 * non-empty edit resets paging and asks SHOP_LIST_URL for page 1 with shopCode, page, pageSize and
 * query. A single callback handles every reply and ignores any reply whose query and page differ
 * from the current keyword and currentPage. A full first page turns on the footer and the
 * last-item listener, which asks for the next page while hasMore is true. Tapping a row stores the
 * shop code in prefs and cookies and returns the shop under SHOP_DATA.
 */
package com.sylara.bshop;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.sylara.bshop.adapter.ShopListAdapter;
import com.sylara.bshop.bean.ShopListBean;
import com.sylara.bshop.http.HttpLogCallback;
import com.sylara.bshop.http.HttpUtil;
import com.sylara.bshop.utils.ApiUrls;
import com.sylara.bshop.utils.CookieUtil;
import com.sylara.bshop.utils.KeyboardUtil;
import com.sylara.bshop.utils.PrefsUtil;
import com.sylara.bshop.widget.ClearEditText;
import com.sylara.bshop.widget.EmptyPage;
import com.sylara.bshop.widget.TitleBar;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Request;
import okhttp3.Response;

/**
 * 搜索店铺页
 */
public class SearchShopActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, PullToRefreshBase.OnLastItemVisibleListener {


    /**
     * Result extra key holding the ShopListBean.ShopDataBean the user picked.
     */
    public static final String SHOP_DATA = "shop_data";


    /**
     * Input extra key; its value is sent as shopCode with every request.
     */
    public static final String SHOP_CODE = "shop_code";



    /**
     * TitleBar
     */
    private TitleBar titleBar;


    /**
     * 搜索框
     */
    private ClearEditText searchEdit;

    /**
     * 取消
     */
    private TextView cancelText;

    /**
     * 店铺列表
     */
    private PullToRefreshListView listView;


    /**
     * This callback is created on the first search and reused. It reads keyword and currentPage
     * when a reply arrives, not when the request was sent.
     */
    private HttpLogCallback<ShopListBean> httpCallback;

    private ShopListAdapter adapter;

    private View footerView;

    private EmptyPage emptyPage;


    /**
     * 每页数量
     */
    private int pageSize = 20;

    /**
     * 当前页数
     */
    private int currentPage = 1;

    /**
     * 是否还有更多
     */
    private boolean hasMore = true;


    /**
     * 关键字
     */
    private String keyword;

    /**
     * 按关键字搜索店铺，加载当前页
     */
    private void search(String keyword) {
        if (httpCallback == null) {
            httpCallback = new HttpLogCallback<ShopListBean>() {

                @Override
                public void onFailure2(Request request, Response response, String json, String errorMessage) {
                    super.onFailure2(request, response, json, errorMessage);
                    // The network error page and its retry button only appear on page 1. Retry
                    // searches again with the current keyword, and currentPage is still 1 because
                    // failures do not advance it.
                    if (currentPage == 1) {
                        emptyPage.showNetProblem(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {

                                search(SearchShopActivity.this.keyword);
                            }
                        });
                    }
                    // The list's refresh state is ended on failure as well as on success.
                    listView.onRefreshComplete();
                }

                @Override
                public void onComplete(Request request, Response response, ShopListBean bean) {
                    // A reply for an older keyword or page (typed over, or asked for twice) is dropped.
                    if (!TextUtils.equals(SearchShopActivity.this.keyword, request.url().queryParameter("query"))
                            || !String.valueOf(currentPage).equals(request.url().queryParameter("page"))) {
                        // The check compares the request URL's query parameters as strings; for
                        // example, once currentPage reaches 2, another reply for "page=1" is
                        // ignored. Ignored replies do not call onRefreshComplete.
                        return;
                    }
                    if (bean != null && bean.data != null) {
                        if (bean.data.list != null && bean.data.list.size() != 0) {
                            hasMore = true;
                            // Page 1 replaces the list, and later pages are appended to it.
                            if (currentPage == 1) {
                                adapter.setItems(bean.data.list);
                                // Paging is only turned on when page 1 comes back full. For
                                // example, 13 results against a pageSize of 20 show no footer and
                                // never request page 2.
                                if (bean.data.list.size() == pageSize) {
                                    footerView.setVisibility(View.VISIBLE);
                                    listView.setSecondFooterLayout(footerView);
                                    listView.setOnLastItemVisibleListener(SearchShopActivity.this);
                                }
                            } else {
                                adapter.appendItems(bean.data.list);
                            }
                            // currentPage only advances after a non-empty page, so the next
                            // request asks for the following page.
                            currentPage++;
                        } else {
                            // An empty page ends paging and hides the footer, and on page 1 it
                            // shows the no-results view.
                            hasMore = false;
                            footerView.setVisibility(View.GONE);
                            if (currentPage == 1) {
                                emptyPage.showEmpty(R.mipmap.img_state_empty, R.string.not_find_result);
                            }
                        }
                    } else {
                        // A reply with no body or data is treated like an empty page.
                        hasMore = false;
                        if (currentPage == 1) {
                            emptyPage.showEmpty(R.mipmap.img_state_empty, R.string.not_find_result);
                        } else {
                            footerView.setVisibility(View.GONE);
                        }
                    }
                    listView.onRefreshComplete();
                }

            };
        }

        Map<Object, Object> map = new HashMap<Object, Object>();
        // The shop code is read from the intent again for each request; the page and size are sent
        // as numbers.
        map.put("shopCode", getIntent().getStringExtra(SHOP_CODE));

        map.put("page", currentPage);
        map.put("pageSize", pageSize);

        map.put("query", keyword);

        HttpUtil.getInstance().get2(ApiUrls.SHOP_LIST_URL, map, httpCallback, ShopListBean.class, this);

    }


    /**
     * 初始化
     */
    private void initView() {


        titleBar = findViewById(R.id.title_bar_search_shop);
        titleBar.setTitle("搜索店铺名称");
        titleBar.getLeftBtn().setOnClickListener(this);
        searchEdit = findViewById(R.id.et_seach_shop);


        // The field takes focus now, and the keyboard is shown 100 ms later through postDelayed on
        // the field.
        searchEdit.setFocusable(true);
        searchEdit.setFocusableInTouchMode(true);
        searchEdit.requestFocus();

        searchEdit.postDelayed(new Runnable() {

            @Override
            public void run() {
                KeyboardUtil.showKeyboard(mContext, searchEdit);
            }
        }, 100);
        searchEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Clearing the field empties the list and shows the no-results view. currentPage
                // is left as it is until the next non-empty text resets it.
                if (TextUtils.isEmpty(s.toString())) {
                    // No keyword: a reply still on its way is dropped.
                    keyword = null;
                    emptyPage.showEmpty(R.mipmap.img_state_empty, R.string.not_find_result);
                    adapter.setItems(null);
                } else {
                    keyword = s.toString();
                    // Every edit starts again from page 1 and sends one request per change;
                    // replies for earlier text are ignored in onComplete.
                    currentPage = 1;
                    search(s.toString());
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        cancelText = findViewById(R.id.tv_search_cancel);
        cancelText.setOnClickListener(this);
        listView = findViewById(R.id.lv_search_shop);
        // Pull-to-refresh is off, so new pages only load through onLastItemVisible.
        listView.setMode(PullToRefreshBase.Mode.DISABLED);

        footerView = View.inflate(mContext, R.layout.footer_refresh, null);
        // The footer starts invisible and is only shown when a full first page arrives.
        footerView.setVisibility(View.INVISIBLE);
        adapter = new ShopListAdapter(mContext);
        listView.setAdapter(adapter);
        adapter.setSelectedShopCode("");
        listView.setOnItemClickListener(this);
        emptyPage = new EmptyPage(mContext);


        // emptyPage is the list's empty view, so it shows whenever the adapter has no rows.
        listView.setEmptyView(emptyPage);

        listView.setOnItemClickListener(this);


    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.title_button_left) {
            finish();

        } else if (id == R.id.tv_search_cancel) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_shop);
        initView();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions from the list count one leading row before the adapter's items, so position 1
        // is adapter item 0.
        position--;
        ShopListBean.ShopDataBean shop = adapter.getItem(position);
        // The chosen shop code is saved to prefs and set as a shopCode cookie on both domains
        // before the result is returned.
        PrefsUtil.setShopCode(mContext, shop.shopCode);
        CookieUtil.setCookie(".baidu.com", mContext, "shopCode=" + shop.shopCode);
        CookieUtil.setCookie(".sylara.com", mContext, "shopCode=" + shop.shopCode);

        Intent data = new Intent();
        data.putExtra(SHOP_DATA, shop);
        setResult(RESULT_OK, data);
        finish();

    }

    @Override
    public void onLastItemVisible() {
        // The next page uses the current keyword, and currentPage was already advanced by the last
        // reply that had rows.
        if (hasMore) {
            search(keyword);
        }
    }
}
