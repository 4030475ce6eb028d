// Not an SDK class: the place table the Baidu search, geocoding and location stand-ins read.
package com.baidu.mapapi.search.core;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;
import com.google.gson.Gson;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Made-up places, loaded from the resource /baidu/places.json.
 */
public final class PlaceTable {

    private static class Place {
        String name;
        String address;
        String tag;
        double lat;
        double lng;
    }

    private static class Table {
        String cityCode;
        List<Place> places;
    }

    private static Table table;

    /**
     * Loads the resource once and caches it; if reading fails, table stays null, so the next call
     * tries again and throws again.
     */
    private static synchronized Table table() {
        if (table == null) {
            try (Reader in = new InputStreamReader(PlaceTable.class.getResourceAsStream("/baidu/places.json"),
                    StandardCharsets.UTF_8)) {
                table = new Gson().fromJson(in, Table.class);
            } catch (Exception e) {
                throw new IllegalStateException("cannot read /baidu/places.json", e);
            }
        }
        return table;
    }

    public static String cityCode() {
        return table().cityCode;
    }

    /**
     * Places within radius metres of point, nearest first; with a keyword, only those whose name,
     * address or tag contains it.
     */
    public static List<PoiInfo> near(final LatLng point, double radius, String keyword) {
        List<PoiInfo> found = new ArrayList<>();
        for (Place p : table().places) {
            PoiInfo poi = new PoiInfo();
            poi.name = p.name;
            poi.address = p.address;
            poi.location = new LatLng(p.lat, p.lng);
            boolean matches = keyword == null || p.name.contains(keyword) || p.address.contains(keyword)
                    || p.tag.contains(keyword);
            if (matches && DistanceUtil.getDistance(point, poi.location) <= radius) {
                found.add(poi);
            }
        }
        // Distances are recomputed on each comparison rather than stored; equal distances keep
        // table order because Collections.sort is stable.
        Collections.sort(found, new Comparator<PoiInfo>() {
            @Override
            public int compare(PoiInfo a, PoiInfo b) {
                return Double.compare(DistanceUtil.getDistance(point, a.location),
                        DistanceUtil.getDistance(point, b.location));
            }
        });
        return found;
    }
}
