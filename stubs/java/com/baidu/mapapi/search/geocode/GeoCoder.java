// Stand-in for the Baidu Map SDK's GeoCoder (no registry serves it): reverse geocoding.
package com.baidu.mapapi.search.geocode;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.search.core.PlaceTable;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.utils.DistanceUtil;

import java.util.List;

/**
 * Answers from stubs/resources/baidu/places.json, later on the main thread.
 */
public class GeoCoder {

    /** Places farther than this (metres) from the point are not taken as its surroundings. */
    private static final double REACH = 1000;

    private OnGetGeoCoderResultListener listener;

    public static GeoCoder newInstance() {
        return new GeoCoder();
    }

    public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
        this.listener = listener;
    }

    /** The address of the nearest place within REACH, or RESULT_NOT_FOUND when there is none. */
    public void reverseGeoCode(ReverseGeoCodeOption option) {
        final ReverseGeoCodeResult result = new ReverseGeoCodeResult();
        result.location = option.location;
        List<PoiInfo> near = PlaceTable.near(option.location, REACH, null);
        if (!near.isEmpty()) {
            PoiInfo nearest = near.get(0);
            result.error = SearchResult.ERRORNO.NO_ERROR;
            result.address = nearest.address;
            result.sematicDescription = nearest.name + "附近"
                    + Math.round(DistanceUtil.getDistance(option.location, nearest.location)) + "米";
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onGetReverseGeoCodeResult(result);
                }
            }
        });
    }

    public void destroy() {
        listener = null;
    }
}
