// Stand-in for the Baidu Map SDK's ReverseGeoCodeResult (no registry serves it).
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.List;

/**
 * The address of a point and the places around it.
 */
public class ReverseGeoCodeResult extends SearchResult {

    LatLng location;
    String address;
    String sematicDescription;
    List<PoiInfo> poiList;

    public LatLng getLocation() {
        return location;
    }

    public String getAddress() {
        return address;
    }

    /** Where the point lies, e.g. "华宸大厦附近35米". */
    public String getSematicDescription() {
        return sematicDescription;
    }

    /** Places near the point, nearest first. */
    public List<PoiInfo> getPoiList() {
        return poiList;
    }
}
