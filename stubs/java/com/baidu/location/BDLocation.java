// Stand-in for the Baidu Location SDK's BDLocation (no registry serves it): a position fix.
package com.baidu.location;

/**
 * Result code 61 GPS fix, 161 network fix, 62 no fix, 0 never located; address when asked for.
 */
public class BDLocation {

    int locType;
    double latitude;
    double longitude;
    float radius;
    String cityCode;
    String addrStr;

    public int getLocType() {
        return locType;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public float getRadius() {
        return radius;
    }

    public String getCityCode() {
        return cityCode;
    }

    public String getAddrStr() {
        return addrStr;
    }
}
