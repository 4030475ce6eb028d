// Stand-in for the Baidu Wallet SDK's BaiduWallet (no registry serves it): no wallet service here.
package com.baidu.wallet.api;

import android.content.Context;

public class BaiduWallet {
    private static final BaiduWallet INSTANCE = new BaiduWallet();

    public static BaiduWallet getInstance() {
        return INSTANCE;
    }

    /** No wallet to set up; does nothing. */
    public void initWallet(Context context, String oem) {
    }

    /** No wallet pages exist here, so the wallet module is not opened and nothing is done. */
    public void openH5Module(Context context, String url, boolean showShare) {
    }
}
