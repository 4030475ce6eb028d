// Stand-in for the Baidu Location SDK's LocationClientOption (no registry serves it).
package com.baidu.location;

/**
 * Of the settings only "need address" changes what the stand-in client reports.
 */
public class LocationClientOption {

    public enum LocationMode {
        Battery_Saving
    }

    boolean needAddress;

    public void setLocationMode(LocationMode mode) {
    }

    public void setCoorType(String coorType) {
    }

    public void setIsNeedAddress(boolean needAddress) {
        this.needAddress = needAddress;
    }

    public void setTimeOut(int timeOut) {
    }

    public void SetIgnoreCacheException(boolean ignore) {
    }
}
