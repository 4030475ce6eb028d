// Stand-in for the Baidu Map SDK's BaiduMap (no registry serves it).
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the overlays, the map status and the click listener; MapView reports taps to it.
 */
public class BaiduMap {

    public interface OnMapClickListener {
        void onMapClick(LatLng point);

        void onMapPoiClick(MapPoi poi);
    }

    private final List<Overlay> overlays = new ArrayList<>();
    private MapStatus status;
    private MyLocationConfiguration locationConfiguration;
    private boolean myLocationEnabled;
    private OnMapClickListener clickListener;

    BaiduMap() {
    }

    public Overlay addOverlay(OverlayOptions options) {
        Overlay overlay = options.newOverlay();
        overlays.add(overlay);
        return overlay;
    }

    public void clear() {
        overlays.clear();
    }

    public void setMapStatus(MapStatusUpdate update) {
        status = update.status;
    }

    public void setMyLocationConfiguration(MyLocationConfiguration configuration) {
        locationConfiguration = configuration;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        clickListener = listener;
    }

    /** A tap dx/dy pixels from the view centre, turned into a coordinate (Web Mercator scale). */
    void tap(float dx, float dy) {
        if (clickListener == null || status == null) {
            return;
        }
        double degPerPx = 360 / (256 * Math.pow(2, status.zoom));
        LatLng c = status.target;
        clickListener.onMapClick(new LatLng(c.latitude - dy * degPerPx * Math.cos(Math.toRadians(c.latitude)),
                c.longitude + dx * degPerPx));
    }
}
