// Stand-in for the Baidu Wallet SDK's ILightAppListener (no registry serves it): the host app's answers to light-app requests.
package com.baidu.wallet.api;

import android.app.Activity;
import android.content.Context;

import java.util.Map;
import java.util.Set;

public interface ILightAppListener {
    boolean callShare(Activity activity, Map<String, String> params, ILightappInvokerCallback callback);

    void lightappInvoke(Context context, String options, ILightappInvokerCallback callback);

    boolean getCurrentLocation(ILocationCallback callback);

    Set<String> getMethodList();
}
