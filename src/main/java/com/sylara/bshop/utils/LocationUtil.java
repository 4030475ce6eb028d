/*
 * Wraps the Baidu LocationClient as one app-wide locator that caches the latest fix in memory and
 * as JSON in AppCache. getLocation holds a single callback, calls onStart, and then either answers
 * from a cache that is successful and under one minute old or starts a fresh request. The listener
 * saves every result, reports success or error by its location type, stops the client and calls
 * onFinish, which clears the callback. A second getLocation before the first finishes replaces the
 * first callback, and construction loads the cached fix and starts a request at once.
 */
package com.sylara.bshop.utils;

import android.Manifest;
import android.content.Context;
import android.support.annotation.Keep;
import android.text.format.DateUtils;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.sylara.bshop.BshopApplication;
import com.sylara.bshop.R;
import com.google.gson.Gson;

import java.io.Serializable;

public class LocationUtil {

    private Context context;
    private LocationClient locationClient;
    private MyLocation cachedLocation;

    /**
     * One callback at a time; it is set by getLocation and cleared by notifyFinish.
     */
    private LocationCallback callback;


    /**
     * Each notify method catches exceptions from the callback, so a failing callback cannot stop
     * the listener from stopping the client.
     */
    private void notifyStart() {
        if (callback != null) {
            try {
                callback.onStart();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void notifyFinish() {
        if (callback != null) {
            try {
                callback.onFinish();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Clearing the callback means results that arrive later, such as the first request made by
        // the constructor, are saved but not reported.
        callback = null;
    }

    private void notifySuccess(MyLocation cachedLocation) {
        if (callback != null) {
            try {
                callback.onSuccess(cachedLocation);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void notifyError(LocationException e) {
        if (callback != null) {
            try {
                callback.onError(e);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }

    private static LocationUtil instance;

    public static boolean hasLocationPermission(Context context) {
        return PermissionRequest.isGranted(context, Manifest.permission.ACCESS_FINE_LOCATION)
                || PermissionRequest.isGranted(context, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    public static LocationUtil getInstance() {
        if (null == instance) {
            synchronized (LocationUtil.class) {
                if (null == instance) {
                    instance = new LocationUtil(BshopApplication.getInstance());
                }
            }
        }
        return instance;
    }

    /**
     * Fails fast when the context passed in is null.
     */
    private LocationUtil(Context context) {
        if (null == context) {
            throw new IllegalArgumentException("context is null, should invoke getInstance(context) in ExApplication.java");
        }
        this.context = context;
        // Loads the saved fix first so getLastLocation has a value before any new result arrives.
        getLastLocation();

        initLocationClient();

        // This first request runs with no callback, so its result is only saved.
        requestLocation();
    }

    private void initLocationClient() {
        locationClient = new LocationClient(context);

        LocationClientOption option = new LocationClientOption();
        // Battery-saving mode, bd09ll coordinates, address lookup, and a 12000 ms (12 s) timeout.
        option.setLocationMode(LocationClientOption.LocationMode.Battery_Saving);
        option.setCoorType("bd09ll");
        option.setIsNeedAddress(true);

        option.setTimeOut(12000);
        option.SetIgnoreCacheException(false);

        locationClient.setLocOption(option);

        locationClient.registerLocationListener(new BDAbstractLocationListener() {
            @Override
            public void onReceiveLocation(BDLocation bdLocation) {
                // The time is recorded for failed results too; isLocationExpired also checks succ,
                // so a failure still counts as expired.
                lastLocationTime = System.currentTimeMillis();
                MyLocation myLocation = toMyLocation(bdLocation);
                // A failed result is saved as well and replaces an earlier good fix in memory and
                // in AppCache.
                saveLocation(myLocation);
                if (myLocation.succ) {
                    notifySuccess(myLocation);
                } else {
                    LocationException e = new LocationException(context.getString(R.string.location_fail));
                    e.setLocation(myLocation);
                    notifyError(e);
                }
                // The client is stopped after each result; requestLocation starts it again when it
                // is needed.
                locationClient.stop();
                notifyFinish();
            }
        });
    }

    private void requestLocation() {

        if (!locationClient.isStarted()) {
            locationClient.start();
        }

        locationClient.requestLocation();
    }

    private long lastLocationTime;

    /**
     * Example: a successful fix from 30 s ago is still fresh, while one from 61 s ago is more than
     * MINUTE_IN_MILLIS old and expired.
     */
    private boolean isLocationExpired() {
        if (null == cachedLocation || !cachedLocation.succ) {
            return true;
        }
        // lastLocationTime starts at 0 and is not saved, so a fix read from AppCache counts as
        // expired until a new result arrives.
        return System.currentTimeMillis() - lastLocationTime > DateUtils.MINUTE_IN_MILLIS;
    }

    public interface LocationCallback {
        void onStart();

        void onFinish();

        void onSuccess(MyLocation location);

        void onError(LocationException exception);
    }

    /**
     * A null input is replaced by a new BDLocation, so the fields take that object's default
     * values.
     */
    public static MyLocation toMyLocation(BDLocation bdLocation) {
        MyLocation myLocation = new MyLocation();
        if (null == bdLocation) {
            bdLocation = new BDLocation();
        }
        myLocation.radius = bdLocation.getRadius();
        myLocation.latitude = bdLocation.getLatitude();
        myLocation.longitude = bdLocation.getLongitude();
        myLocation.cityCode = bdLocation.getCityCode();
        myLocation.addrStr = bdLocation.getAddrStr();
        int locType = bdLocation.getLocType();
        //	BdMdp:61(定位成功，使用GPS时)，161(定位成功，使用网络时)，66(离线定位成功，根据rawdata经算法返回)
        int[] locTypes = { 61, 161, 66, 65, 68 };
        // Success only when locType is one of the listed codes.
        boolean succ = false;
        for (int i = 0; i < locTypes.length; i++) {
            if (locTypes[i] == locType) {
                succ = true;
                break;
            }
        }
        myLocation.succ = succ;
        return myLocation;
    }


    @Keep
    public static class MyLocation implements Serializable {
        public double latitude; // 纬度
        public double longitude; // 经度
        public float radius; // 定位精度
        public String cityCode; // 城市编码
        public boolean succ;//是否定位成功
        public String addrStr; //地址

        public static MyLocation getDefault() {
            return toMyLocation(null);
        }

        /**
         * Latitude comes first, for example "31.2,121.5".
         */
        public String splitLocation() {
            return latitude + "," + longitude;
        }

        @Override
        public String toString() {
            return "succ:" + succ + ", latitude:" + latitude + ", longitude:"
                    + longitude + ", radius:" + radius + ", cityCode:"
                    + cityCode + ",addrStr:" + addrStr;
        }
    }


    /**
     * The saved JSON is read only while nothing is cached in memory; if parsing gives null, a
     * default from toMyLocation(null) is used, so this never returns null.
     */
    public MyLocation getLastLocation() {
        String locationStr;
        if (null == cachedLocation) {
            locationStr = AppCache.getInstance().getString("locationutil_location", "");
            Gson gson = new Gson();
            cachedLocation = gson.fromJson(locationStr, MyLocation.class);
        }
        if (null == cachedLocation) {
            cachedLocation = toMyLocation(null);
        }
        return cachedLocation;
    }

    /**
     * Acts only while the client is running: it reports an error and then finishes, which clears
     * the callback.
     */
    public void stopLocation() {
        if (locationClient.isStarted()) {
            locationClient.stop();
            notifyError(new LocationException(context.getString(R.string.location_fail)));
            notifyFinish();
        }
    }

    /**
     * isForceRefresh skips the cache and always starts a new request.
     */
    public void getLocation(LocationCallback callback, boolean isForceRefresh) {
        this.callback = callback;
        notifyStart();
        if (!isForceRefresh && !isLocationExpired()) {
            notifySuccess(getLastLocation());
            notifyFinish();
        } else {
            requestLocation();
        }
    }

    /**
     * Carries an optional MyLocation, so onError can still see the failed result.
     */
    public static class LocationException extends RuntimeException {

        private MyLocation mLocation;

        public LocationException() {
            super();
        }

        public LocationException(String detailMessage, Throwable throwable) {
            super(detailMessage, throwable);
        }

        public LocationException(String detailMessage) {
            super(detailMessage);
        }

        public LocationException(Throwable throwable) {
            super(throwable);
        }

        /**
         * Private, so only LocationUtil can attach the location.
         */
        private void setLocation(MyLocation location) {
            this.mLocation = location;
        }

        /**
         * Created lazily when no location was attached, so this never returns null.
         */
        public MyLocation getLocation() {
            if (mLocation == null) {
                mLocation = toMyLocation(null);
            }

            return mLocation;
        }

    }

    /**
     * Overwrites both the in-memory fix and the JSON in AppCache under the key that
     * getLastLocation reads.
     */
    public void saveLocation(MyLocation myLocation) {
        cachedLocation = myLocation;
        Gson gson = new Gson();
        String locationStr = gson.toJson(myLocation);
        AppCache.getInstance().putString("locationutil_location", locationStr);
    }
}
