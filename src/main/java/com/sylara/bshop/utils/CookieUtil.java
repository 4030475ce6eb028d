package com.sylara.bshop.utils;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.webkit.CookieManager;

import com.sylara.bshop.BshopApplication;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

/**
 * WebView cookies for the app's domains, and the device and network values sent with requests.
 */
public class CookieUtil {

    private static final long YEAR_MILLIS = 365L * 24 * 60 * 60 * 1000;
    /** The Set-Cookie headers last written per url, expired again by removeCookies. */
    private static final Map<String, List<String>> SERVER_COOKIES = new HashMap<>();

    /**
     * The served key already is the Base64 X.509 public key RsaUtils loads.
     */
    public static String decodeKey(String key) {
        return key;
    }

    public static String getPublicKey(String key) {
        return decodeKey(key);
    }

    /**
     * Writes the saved session (st, ucid, mshop_authorization, shopCode) as cookies of url.
     */
    public static void syncCookies(String url, Context context) {
        String[] names = {"st", "ucid", "mshop_authorization", "shopCode"};
        String[] values = {PrefsUtil.getSt(context), PrefsUtil.getUcId(context),
                PrefsUtil.getMshopAuthorization(context), PrefsUtil.getShopCode(context)};
        for (int i = 0; i < names.length; i++) {
            if (values[i] != null) {
                setCookie(url, context, names[i] + "=" + values[i]);
            }
        }
    }

    public static void syncCookie(String url, Context context) {
        syncCookies(url, context);
    }

    /**
     * cookie is one "name=value" pair, with or without its own attributes.
     */
    public static void setCookie(String url, Context context, String cookie) {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setCookie(url, cookie + "; " + getCommonParams());
        cookieManager.flush();
    }

    /**
     * Writes a response's Set-Cookie headers for url.
     */
    public static void setCookies(String url, Context context, List<String> cookies) {
        SERVER_COOKIES.put(url, cookies);
        for (String cookie : cookies) {
            setCookie(url, context, cookie);
        }
    }

    /**
     * Expires the cookies setCookies last wrote for url.
     */
    public static void removeCookies(String url, Context context) {
        List<String> cookies = SERVER_COOKIES.remove(url);
        if (cookies == null) {
            return;
        }
        for (String cookie : cookies) {
            int end = cookie.indexOf('=');
            if (end > 0) {
                setCookie(url, context, cookie.substring(0, end).trim() + "=; Expires=Thu, 01 Jan 1970 00:00:00 GMT");
            }
        }
    }

    /**
     * Attributes that keep a refreshed cookie for a year.
     */
    public static String getCookieSuffix() {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return getCommonParams() + "; Expires=" + format.format(new Date(System.currentTimeMillis() + YEAR_MILLIS));
    }

    /**
     * Attributes every cookie of the app carries.
     */
    public static String getCommonParams() {
        return "path=/";
    }

    /**
     * The first IPv4 address of a network interface other than loopback, or "".
     */
    public static String getIp(Context context) {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address.getAddress().length == 4) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            Logger.logInfo("CookieUtil", "ip: " + e.getMessage());
        }
        return "";
    }

    /**
     * The Wi-Fi address, "0.0.0.0" while not on Wi-Fi.
     */
    public static String getIpAddress(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        int ip = wifiManager == null || wifiManager.getConnectionInfo() == null ? 0 : wifiManager.getConnectionInfo().getIpAddress();
        return (ip & 0xFF) + "." + (ip >> 8 & 0xFF) + "." + (ip >> 16 & 0xFF) + "." + (ip >>> 24);
    }

    public static String getDeviceCode(Context context) {
        return getDeviceId(context);
    }

    /**
     * The saved IMEI/OAID, else ANDROID_ID, else a random id kept in preferences.
     */
    public static String getDeviceId(Context context) {
        String id = getSavedImei(context);
        if (TextUtils.isEmpty(id)) {
            id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        if (TextUtils.isEmpty(id)) {
            id = PreferenceManager.getDefaultSharedPreferences(context).getString("device_id", null);
            if (TextUtils.isEmpty(id)) {
                id = UUID.randomUUID().toString();
                PreferenceManager.getDefaultSharedPreferences(context).edit().putString("device_id", id).apply();
            }
        }
        return id;
    }

    /**
     * Needs READ_PHONE_STATE; "" when it is refused or unavailable (API 29 and later).
     */
    public static String getImei(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String imei = tm == null ? null : tm.getDeviceId();
            return imei == null ? "" : imei;
        } catch (Exception e) {
            return "";
        }
    }

    public static String getSavedImei(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("imei", "");
    }

    public static void saveImei(Context context, String imei) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("imei", imei).apply();
    }

    /**
     * The anonymous device id that stands in for the IMEI above API 28: ANDROID_ID, or a new
     * random id when there is none (the caller saves it).
     */
    public static String getOaid() {
        String id = Settings.Secure.getString(BshopApplication.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID);
        return TextUtils.isEmpty(id) ? UUID.randomUUID().toString() : id;
    }

    /**
     * "wifiName": the connected network's SSID without quotes, "" when unknown.
     */
    public static Map<String, String> getWifiInfo(Context context) {
        Map<String, String> info = new HashMap<>();
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager == null ? null : wifiManager.getConnectionInfo();
        String ssid = wifiInfo == null || wifiInfo.getSSID() == null ? "" : wifiInfo.getSSID().replace("\"", "");
        info.put("wifiName", WifiManager.UNKNOWN_SSID.equals(ssid) ? "" : ssid);
        return info;
    }
}
