/*
 * Shows one pageable list of gold records whose type comes from its GOLD_TYPE argument, fetching
 * 20 records per request. Paging state lives in page, timeline, hasMore, loading and loaded. Each
 * non-empty reply advances page and may replace timeline, an empty reply or any failure stops
 * paging, and loading blocks a second request while one is out. Scrolling to the last item fetches
 * the next page only after a first page of more than 7 records has attached the footer and
 * listener. Any String posted on EventBus restarts the list from page 1.
 */
package com.sylara.bshop.fragment;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.sylara.bshop.R;
import com.sylara.bshop.adapter.GoldListAdapter;
import com.sylara.bshop.bean.GoldListBean;
import com.sylara.bshop.http.HttpLogCallback;
import com.sylara.bshop.http.HttpUtil;
import com.sylara.bshop.utils.ApiUrls;
import com.sylara.bshop.widget.EmptyPage;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.extras.recyclerview.PullToRefreshRecyclerView;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Request;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class GoldListFragment extends BaseFragment implements PullToRefreshBase.OnLastItemVisibleListener {

    public static final String GOLD_TYPE = "type";

    /**
     * The four values match the tab indices 0 to 3 that GoldCoinFragment passes under GOLD_TYPE.
     */
    public static final int TYPE_ALL = 0;
    public static final int TYPE_PRE_GOLD = 1;
    public static final int TYPE_INVALID = 2;
    public static final int TYPE_EXCHANGED = 3;

    /**
     * list type
     */
    private int listType;

    /**
     * record page
     */
    private int page = 1;

    /**
     * time line
     */
    private String timeline = "0";

    /**
     * gold list
     */
    private HttpLogCallback<GoldListBean> listCallback;

    /**
     * recyclerview && adapter
     */
    private PullToRefreshRecyclerView recyclerView;
    private GoldListAdapter recordAdapter;
    /**
     * The footer and its more and end layouts are inflated in initViews but attached to the list
     * only once a first page has more than 7 records.
     */
    private View footerView;
    private RelativeLayout moreLayout;
    private RelativeLayout endLayout;

    /**
     * has more
     */
    private boolean hasMore = true;

    /**
     * empty page
     */
    private EmptyPage emptyPage;

    /**
     * whether a load has finished successfully
     */
    private boolean loaded = false;

    /**
     * whether a page request is in flight
     */
    private boolean loading = false;

    /**
     * Requests the current page. Page 1 covers the list with a loading view, which the callback
     * later hides or turns into an empty or retry view.
     */
    private void loadList() {

        if (page == 1) {
            emptyPage.setVisibility(View.VISIBLE);
            emptyPage.showLoading();
        }

        // The callback is built on the first call and reused. It reads page when the reply
        // arrives, which is still the requested page because page only advances inside onComplete.
        if (listCallback == null) {

            listCallback = new HttpLogCallback<GoldListBean>() {

                @Override
                public void onFailure2(Request request, Response response, String error, String beautifyMsg) {
                    super.onFailure2(request, response, error, beautifyMsg);
                    // With hasMore false, onLastItemVisible sends no further request after a
                    // failed page until a later reply sets it true again.
                    loading = false;
                    hasMore = false;
                    // The retry view appears only when nothing has loaded yet. After a successful
                    // load, a failed fetch leaves the shown records in place and hides the spinner.
                    if (!loaded && page == 1) {
                        emptyPage.showNetProblemAtTop(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Retries the same page, since page was not advanced.
                                loadList();
                            }
                        },150);
                    } else if (page == 1) {
                        emptyPage.setVisibility(View.GONE);
                    }
                    recyclerView.onRefreshComplete();
                }

                @Override
                public void onComplete(Request request, Response response, GoldListBean goldListBean) {
                    loaded = true;
                    loading = false;
                    if (goldListBean != null && goldListBean.data != null) {
                        if (goldListBean.data.pagination != null
                                && !TextUtils.isEmpty(goldListBean.data.pagination.timeline)) {
                            // The server's timeline is sent back with the next request; an empty
                            // value keeps the current one.
                            timeline = goldListBean.data.pagination.timeline;
                        }
                        if (goldListBean.data.list == null || goldListBean.data.list.size() == 0) {
                            hasMore = false;
                            if (page == 1) {
                                //set empty page
                                recordAdapter.replaceRecords(Collections.<GoldListBean.GoldRecordBean>emptyList());
                                emptyPage.showEmptyAtTop(R.mipmap.img_gold_empty, R.string.gold_no_data, 150);
                            } else {
                                // Past page 1, an empty reply switches the footer to its end state
                                // and clears timeline.
                                moreLayout.setVisibility(View.GONE);
                                endLayout.setVisibility(View.VISIBLE);
                                timeline = "";
                            }
                        } else {
                            hasMore = true;
                            emptyPage.setVisibility(View.GONE);
                            if (page == 1) {
                                // A first page of 7 or fewer records gets no footer and no
                                // last-item listener. For example, 5 records never trigger a
                                // second request, while 8 to 20 enable paging.
                                if (goldListBean.data.list.size() > 7) {
                                    footerView.setVisibility(View.VISIBLE);
                                    moreLayout.setVisibility(View.VISIBLE);
                                    endLayout.setVisibility(View.GONE);
                                    recyclerView.setSecondFooterLayout(footerView);
                                    recyclerView.setOnLastItemVisibleListener(GoldListFragment.this);
                                }
                                recordAdapter.replaceRecords(goldListBean.data.list);
                            } else {
                                recordAdapter.appendRecords(goldListBean.data.list);
                            }
                            // Advances only after a non-empty page, so the next request asks for
                            // the following page.
                            page++;
                        }
                    } else {
                        // A missing body or data also ends paging.
                        hasMore = false;
                        if (page == 1) {
                            //set empty page
                            emptyPage.showEmptyAtTop(R.mipmap.img_gold_empty, R.string.gold_no_data, 150);
                        }
                    }
                    recyclerView.onRefreshComplete();
                }

            };
        }

        Map<Object, Object> params = new HashMap<>();
        params.put("type", listType);
        params.put("page", page);
        params.put("pageSize", 20);
        params.put("timeline", timeline);

        // Set before posting, so onLastItemVisible skips while this request is out; both callback
        // paths clear it.
        loading = true;
        HttpUtil.getInstance().post2(ApiUrls.GOLD_LIST_URL, params, listCallback, GoldListBean.class, this);
    }


    private void initViews(View view) {
        recyclerView = (PullToRefreshRecyclerView) view.findViewById(R.id.rv_gold_coin);
        LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.getRefreshableView().setLayoutManager(layoutManager);
        // Pull gestures are disabled; further pages come only through the last-item listener.
        recyclerView.setMode(PullToRefreshBase.Mode.DISABLED);
        footerView = View.inflate(mContext, R.layout.footer_refresh, null);
        moreLayout = (RelativeLayout) footerView.findViewById(R.id.rl_more);
        endLayout = (RelativeLayout) footerView.findViewById(R.id.rl_end);

        emptyPage = (EmptyPage) view.findViewById(R.id.empty_gold_list);
        recordAdapter = new GoldListAdapter(mContext);
        recyclerView.getRefreshableView().setAdapter(recordAdapter);
    }


    @Override
    protected View doCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_gold_list, null);
        // listType must be read before loadList, which sends it as type. This needs the arguments
        // to be set, as GoldCoinFragment does for each page.
        listType = getArguments().getInt(GOLD_TYPE);
        // initViews must run before loadList, which uses emptyPage and the adapter.
        initViews(view);
        loadList();
        // Stays registered until onDestroy.
        EventBus.getDefault().register(this);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onLastItemVisible() {
        // A page is asked for again only once the last request has answered.
        if (hasMore && !loading) {
            loadList();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRefreshData(String msg) {
        // Restarts paging from the first page; hasMore is set again by the reply.
        page = 1;
        timeline = "";
        loadList();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
