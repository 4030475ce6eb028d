/*
 * Bridges the wallet SDK's light-app listener to the app's own share and location helpers. A share
 * request's values are read from the map by fixed keys and passed to ImageShareUtil, and the
 * result is relayed back to the SDK callback. A location lookup goes through the LocationUtil
 * singleton, but only when the Context given at construction has location permission; its result
 * arrives later through the SDK's location callback.
 */
package com.sylara.bshop.wallet;

import android.app.Activity;
import android.content.Context;

import com.baidu.wallet.api.ILightAppListener;
import com.baidu.wallet.api.ILightappInvokerCallback;
import com.baidu.wallet.api.ILocationCallback;
import com.sylara.bshop.hybrid.js.JsCallback;
import com.sylara.bshop.utils.ImageShareUtil;
import com.sylara.bshop.utils.LocationUtil;

import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class LightAppListenerImp implements ILightAppListener {
    /**
     * Kept from construction only for the permission check in getCurrentLocation; lightappInvoke
     * receives its own Context as a parameter instead.
     */
    private Context context;
    public LightAppListenerImp(Context context){
        this.context = context;
    }

    @Override
    public boolean callShare(Activity activity, Map<String, String> map, final ILightappInvokerCallback iLightappInvokerCallback) {

        // Each value is looked up by a fixed key; a key missing from the map yields null, which is
        // passed on to shareContent unchanged.
        String title = map.get("key_share_title");
        String content = map.get("key_share_content");
        String linkUrl = map.get("key_share_link");
        String imgUrl = map.get("key_share_icon");
        //调用share方法，callback返回分享结果
        ImageShareUtil.shareContent(activity, title, content, imgUrl, linkUrl, "", new JsCallback() {
            @Override
            public void onResult(int code, String msg, JSONObject data) {
                // Only the code and message reach the SDK callback; the JSON data of the share
                // result is dropped.
                iLightappInvokerCallback.onResult(code, msg);
            }
        });
        // True is returned as soon as the share is started, before its outcome is known.
        return true;
    }

    @Override
    public void lightappInvoke(Context context, String s, ILightappInvokerCallback iLightappInvokerCallback) {

    }

    @Override
    public boolean getCurrentLocation(final ILocationCallback iLocationCallback) {
        // Without location permission no lookup starts and false is returned. A fix is forwarded,
        // and so is a failed lookup's location (its succ is false); finish is ignored.
        if(LocationUtil.hasLocationPermission(context)) {
            LocationUtil.getInstance().getLocation(new LocationUtil.LocationCallback() {
                @Override
                public void onStart() {
                }

                @Override
                public void onSuccess(LocationUtil.MyLocation location) {
                    iLocationCallback.onReceiveLocation(location);
                }

                @Override
                public void onError(LocationUtil.LocationException e) {
                    iLocationCallback.onReceiveLocation(e.getLocation());
                }

                @Override
                public void onFinish() {

                }
            },true);
            // True only says the lookup was started; the location itself is delivered
            // asynchronously.
            return true;
        }
        return false;
    }

    @Override
    public Set<String> getMethodList() {
        return null;
    }

}
