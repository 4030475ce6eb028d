/*
 * Sends a fire-and-forget event report. sendFunc posts a fixed channel and type together with the
 * caller's code to the function-log endpoint. The callback ignores the parsed result and leaves
 * failures to HttpLogCallback's own onFailure2. The public int constants are the codes callers
 * pass as that func value.
 */
package com.sylara.bshop.utils;

import android.content.Context;

import com.sylara.bshop.bean.BaseNetBean;
import com.sylara.bshop.http.HttpLogCallback;
import com.sylara.bshop.http.HttpUtil;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Request;
import okhttp3.Response;

public class FuncRequests {

    public static int BANNER_BURY = 179;

    public static int DIALOG_BANNER_BURY = 180;

    public static int ME_DIALOG_BURY = 181;

    public static int BIND_WALLET_BURY = 182;

    public static void sendFunc(int code, final Context context) {
        HttpLogCallback callback = new HttpLogCallback<BaseNetBean>() {

            @Override
            public void onFailure2(Request request, Response response, String json, String result) {
                super.onFailure2(request, response, json, result);
            }

            @Override
            public void onComplete(Request request, Response response, BaseNetBean res) {
            }
        };
        Map<Object, Object> params = new HashMap<>();
        params.put("channel", 0);
        params.put("type", 5);
        params.put("func", code);
        HttpUtil.getInstance().post2(ApiUrls.FUNC_LOG_URL, params, callback, BaseNetBean.class, context);
    }
}
