// Stand-in for the Baidu Location SDK's BDAbstractLocationListener (no registry serves it).
package com.baidu.location;

public abstract class BDAbstractLocationListener {

    public abstract void onReceiveLocation(BDLocation location);
}
