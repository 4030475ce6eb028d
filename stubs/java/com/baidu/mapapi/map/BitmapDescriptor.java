// Stand-in for the Baidu Map SDK's BitmapDescriptor (no registry serves it): an image resource id.
package com.baidu.mapapi.map;

public class BitmapDescriptor {

    final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
