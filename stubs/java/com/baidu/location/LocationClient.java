// Stand-in for the Baidu Location SDK's LocationClient (no registry serves it): Android's fix.
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PlaceTable;
import com.baidu.mapapi.search.core.PoiInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands on the last position Android's LocationManager knows (GPS, network or passive provider)
 * to the listeners on the main thread, with the address of the nearest place in the place table.
 */
public class LocationClient {

    /** Places farther than this (metres) from the fix do not give it an address. */
    private static final double REACH = 1000;

    private final Context context;
    private final List<BDAbstractLocationListener> listeners = new ArrayList<>();
    private LocationClientOption option = new LocationClientOption();
    private boolean started;

    public LocationClient(Context context) {
        this.context = context;
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void registerLocationListener(BDAbstractLocationListener listener) {
        listeners.add(listener);
    }

    public boolean isStarted() {
        return started;
    }

    public void start() {
        started = true;
        requestLocation();
    }

    public void stop() {
        started = false;
    }

    /** Posts one fix to the listeners; it is dropped if the client is stopped before it runs. */
    public void requestLocation() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!started) {
                    return;
                }
                BDLocation location = locate();
                for (BDAbstractLocationListener listener : new ArrayList<>(listeners)) {
                    listener.onReceiveLocation(location);
                }
            }
        });
    }

    private BDLocation locate() {
        BDLocation result = new BDLocation();
        result.locType = 62;
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        for (String provider : new String[] {LocationManager.GPS_PROVIDER,
                LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER}) {
            Location fix;
            try {
                fix = manager.getLastKnownLocation(provider);
            } catch (SecurityException | IllegalArgumentException e) {
                continue;
            }
            if (fix == null) {
                continue;
            }
            result.locType = LocationManager.GPS_PROVIDER.equals(provider) ? 61 : 161;
            result.latitude = fix.getLatitude();
            result.longitude = fix.getLongitude();
            result.radius = fix.getAccuracy();
            if (option.needAddress) {
                List<PoiInfo> near = PlaceTable.near(new LatLng(fix.getLatitude(), fix.getLongitude()), REACH, null);
                if (!near.isEmpty()) {
                    result.addrStr = near.get(0).address;
                    result.cityCode = PlaceTable.cityCode();
                }
            }
            break;
        }
        return result;
    }
}
