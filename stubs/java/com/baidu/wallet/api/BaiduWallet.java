// Stand-in for the Baidu Wallet SDK's BaiduWallet (no registry serves it): no wallet service here.
package com.baidu.wallet.api;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class BaiduWallet {
    private static final BaiduWallet INSTANCE = new BaiduWallet();

    public static BaiduWallet getInstance() {
        return INSTANCE;
    }

    /** No wallet to set up; does nothing. */
    public void initWallet(Context context, String oem) {
    }

    /** No wallet module exists here: its page is handed to the system's browser instead. */
    public void openH5Module(Context context, String url, boolean showShare) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
