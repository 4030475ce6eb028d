/*
 * Reads and writes WebView cookies and reports the current connection type. getCookies parses the
 * cookie string stored for a URL into a map. syncNetworkCookies writes the network type and the
 * app version to two domains. syncBdussCookie copies the BDUSS cookie from one domain to the
 * other. Before Lollipop each method creates the CookieSyncManager before using CookieManager; the
 * writing methods end with a sync there, or a flush on newer versions, so the cookies are stored.
 */
package com.sylara.bshop.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NetCookieUtils {
    public static Map<String, String> getCookies(Context context, String url) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.createInstance(context);
        }
        CookieManager cookieManager = CookieManager.getInstance();
        String cookiestr = cookieManager.getCookie(url);
        if (cookiestr == null) {
            return new HashMap<String, String>();
        }
        // Only items that split into exactly two parts are kept. For example, "a=1; b=x=y; c="
        // yields {a=1}, because "b=x=y" has three parts and "c=" has only one. A repeated name
        // keeps its last value.
        List<String> arr = Arrays.asList(cookiestr.split(";"));
        Map<String, String> cookiesMap = new HashMap<String, String>();
        for (String s : arr) {
            String[] strArr = s.split("=");
            if (strArr != null && strArr.length == 2) {
                cookiesMap.put(strArr[0].trim(), strArr[1].trim());
            }
        }
        return cookiesMap;
    }

    /**
     * Returns 1 for Wi-Fi and 2 for mobile data. It returns 0 when there is no connected network,
     * no connectivity service, or any other network type.
     */
    public static int getNetworkType(Context context) {
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connManager == null) {
            return 0;
        }
        NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
        if (networkInfo == null || !networkInfo.isConnected()) {
            return 0;
        }
        String actualMobileNetType = networkInfo.getTypeName();
        if ("WIFI".equalsIgnoreCase(actualMobileNetType)) {
            return 1;
        }
        if ("MOBILE".equalsIgnoreCase(actualMobileNetType)) {
            return 2;
        }
        return 0;
    }

    public static void syncNetworkCookies(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.createInstance(context);
        }
        CookieManager cookieManager = CookieManager.getInstance();
        int state = getNetworkType(context);
        Logger.logInfo("netUtil", "state:" + state + "");
        // The net value is the 0, 1 or 2 from getNetworkType; both domains receive the same
        // string.
        String cookie = "net=" + state + "; " + CookieUtil.getCommonParams();
        cookieManager.setCookie(".baidu.com", cookie);
        cookieManager.setCookie(".sylara.com", cookie);
        // Side effect: this also refreshes GlobalState.versionName with the current version name.
        GlobalState.versionName = AppUtils.getVersionName(context);
        Logger.logInfo("netUtil", "version:" + GlobalState.versionName);
        String versionCookie = "appversion=" + GlobalState.versionName + "; " + CookieUtil.getCommonParams();
        cookieManager.setCookie(".baidu.com", versionCookie);
        cookieManager.setCookie(".sylara.com", versionCookie);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.getInstance().sync();
        } else {
            cookieManager.flush();
        }
    }

    public static void syncBdussCookie(Context context, String url) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.createInstance(context);
        }
        CookieManager cookieManager = CookieManager.getInstance();
        String oldCookies = cookieManager.getCookie(".baidu.com");
        if (TextUtils.isEmpty(oldCookies)) {
            return;
        }
        // Splits on semicolons and on whitespace, so "BDUSS=abc; x=1" gives "BDUSS=abc", an empty
        // item and "x=1". An item is copied only if its name is exactly BDUSS and its value
        // contains no '='.
        List<String> cookieList = Arrays.asList(oldCookies.split(";|\\s"));
        for (String c : cookieList) {
            String[] kv = c.split("=");
            if (kv.length == 2 && kv[0].equals("BDUSS")) {
                String cookie = "BDUSS=" + kv[1];
                cookieManager.setCookie(".sylara.com", cookie);
            }
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.getInstance().sync();
        } else {
            cookieManager.flush();
        }
    }
}
