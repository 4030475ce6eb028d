// Stand-in for the Baidu Wallet SDK's LightAppWrapper (no registry serves it): no light apps run
// here; it keeps the app's listener, where a light-app page would reach it.
package com.baidu.wallet.lightapp.base;

import com.baidu.wallet.api.ILightAppListener;

public class LightAppWrapper {
    private static final LightAppWrapper INSTANCE = new LightAppWrapper();

    public static LightAppWrapper getInstance() {
        return INSTANCE;
    }

    private ILightAppListener listener;

    public void initLightApp(ILightAppListener listener) {
        this.listener = listener;
    }

    public ILightAppListener getLightAppListener() {
        return listener;
    }
}
