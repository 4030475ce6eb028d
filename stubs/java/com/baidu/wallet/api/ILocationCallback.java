// Stand-in for the Baidu Wallet SDK's ILocationCallback (no registry serves it): receives the host app's location.
package com.baidu.wallet.api;

public interface ILocationCallback {
    void onReceiveLocation(Object location);
}
