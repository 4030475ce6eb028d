// Stand-in for the Baidu Wallet SDK's ILightappInvokerCallback (no registry serves it): result of a light-app request.
package com.baidu.wallet.api;

public interface ILightappInvokerCallback {
    void onResult(int code, String msg);
}
