// Stand-in for the Baidu RIM (identity) SDK's BaiduRIM (no registry serves it): no identity service here.
package com.baidu.fsg.api;

import android.content.Context;

import java.util.Map;

public class BaiduRIM {
    private static final BaiduRIM INSTANCE = new BaiduRIM();

    public static BaiduRIM getInstance() {
        return INSTANCE;
    }

    /** Nothing to set up; does nothing. */
    public void initRIM(Context context, Map<String, Object> params) {
    }
}
