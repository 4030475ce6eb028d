// Stand-in for the Baidu Wallet SDK's LightAppWrapper (no registry serves it): no light apps run here.
package com.baidu.wallet.lightapp.base;

import com.baidu.wallet.api.ILightAppListener;

public class LightAppWrapper {
    private static final LightAppWrapper INSTANCE = new LightAppWrapper();

    public static LightAppWrapper getInstance() {
        return INSTANCE;
    }

    /** No light apps run here, so the listener is never asked anything; does nothing. */
    public void initLightApp(ILightAppListener listener) {
    }
}
