// Stand-in for the Baidu Map SDK's ReverseGeoCodeResult (no registry serves it).
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;

/**
 * The address of a point.
 */
public class ReverseGeoCodeResult extends SearchResult {

    LatLng location;
    String address;
    String sematicDescription;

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
}
