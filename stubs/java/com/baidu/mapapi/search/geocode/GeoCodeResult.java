// Stand-in for the Baidu Map SDK's GeoCodeResult (no registry serves it): type only.
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.search.core.SearchResult;

public class GeoCodeResult extends SearchResult {
}
