// Stand-in for the Baidu Map SDK's PoiSearch (no registry serves it): searches the place table.
package com.baidu.mapapi.search.poi;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.search.core.PlaceTable;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Nearby search over stubs/resources/baidu/places.json, answered later on the main thread.
 */
public class PoiSearch {

    private OnGetPoiSearchResultListener listener;

    public static PoiSearch newInstance() {
        return new PoiSearch();
    }

    public void setOnGetPoiSearchResultListener(OnGetPoiSearchResultListener listener) {
        this.listener = listener;
    }

    /**
     * Places matching the keyword within the radius, nearest first, page pageNum (from 0) of
     * pageCapacity rows; an empty page is RESULT_NOT_FOUND.
     */
    public void searchNearby(PoiNearbySearchOption option) {
        List<PoiInfo> all = PlaceTable.near(option.location, option.radius, option.keyword);
        int from = Math.min(option.pageNum * option.pageCapacity, all.size());
        final PoiResult result = new PoiResult();
        result.pois = new ArrayList<>(all.subList(from, Math.min(from + option.pageCapacity, all.size())));
        if (!result.pois.isEmpty()) {
            result.error = SearchResult.ERRORNO.NO_ERROR;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onGetPoiResult(result);
                }
            }
        });
    }

    public void destroy() {
        listener = null;
    }
}
