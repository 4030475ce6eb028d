// Stand-in for the Baidu Map SDK's Marker (no registry serves it): a marker built from its options.
package com.baidu.mapapi.map;

public class Marker extends Overlay {

    final MarkerOptions options;

    Marker(MarkerOptions options) {
        this.options = options;
    }
}
