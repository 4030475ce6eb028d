/*
 * Gathers app and device details into one shared instance and serializes them to JSON. Each getter
 * fills its field lazily on first use and keeps it, retrying on later calls while the value is
 * still empty or zero. init forces every field to load and marks the instance initialized.
 * toJsonString(Context) always rebuilds the JSON from these fields and caches it. The no-argument
 * form returns the cached string, and builds a smaller one with different keys only when
 * initialized with nothing cached yet.
 */
package com.sylara.bshop.bean;

import android.content.Context;
import android.os.Build;
import android.support.annotation.Keep;
import android.text.TextUtils;

import com.baidu.mobstat.StatService;
import com.sylara.bshop.utils.AppUtils;
import com.sylara.bshop.utils.CookieUtil;

import org.json.JSONException;
import org.json.JSONObject;

@Keep
public class NativeInfo {
    /**
     * Set only by init. toJsonString(Context) checks it to decide whether to load all fields
     * first.
     */
    private boolean isInitialized = false;

    private String appChannel;
    private int appVersionCode;
    private String appVersionName;
    private String brand;
    private String cuid;
    private String deviceCode;
    private String imei;
    private String ip;
    /**
     * Holds the last JSON produced by either toJsonString method. Because it is shared, the
     * no-argument form can return what the Context form built.
     */
    private String jsonString;
    private String model;
    private String name;
    private String os;
    private int screenHeight;
    private int screenWidth;
    private String version;

    private NativeInfo() {
    }

    private static NativeInfo sInstance;

    /**
     * Get singleton instance
     *
     * @return The NativeInfo
     */
    public static NativeInfo instance() {
        // Lazily creates the single instance. The constructor is private, so this is the only way
        // to obtain one.
        if (sInstance == null) {
            synchronized (NativeInfo.class) {
                if (sInstance == null) {
                    sInstance = new NativeInfo();
                }
            }
        }
        return sInstance;
    }

    public String getAppChannel(Context context) {
        if (TextUtils.isEmpty(appChannel)) {
            appChannel = AppUtils.getChannel(context);
        }
        return appChannel;
    }

    public int getAppVersionCode(Context context) {
        // Zero acts as not loaded, so a helper returning 0 is asked again on the next call; the
        // same holds for the screen size getters.
        if (appVersionCode == 0) {
            appVersionCode = AppUtils.getVersionCode(context);
        }
        return appVersionCode;
    }

    public String getAppVersionName(Context context) {
        if (TextUtils.isEmpty(appVersionName)) {
            appVersionName = AppUtils.getVersionName(context);
        }
        return appVersionName;
    }

    public String getBrand() {
        if (TextUtils.isEmpty(brand)) {
            brand = Build.BRAND;
        }
        return brand;
    }

    public String getCuid(Context context) {
        if (TextUtils.isEmpty(cuid)) {
            // The cuid comes from the Baidu statistics SDK.
            cuid = StatService.getCuid(context);
        }
        return cuid;
    }

    /**
     * deviceCode and imei are both filled from CookieUtil.getDeviceId, so once loaded they hold
     * the same value.
     */
    public String getDeviceCode(Context context) {
        if (TextUtils.isEmpty(deviceCode)) {
            deviceCode = CookieUtil.getDeviceId(context);
        }
        return deviceCode;
    }

    public String getImei(Context context) {
        if (TextUtils.isEmpty(imei)) {
            imei = CookieUtil.getDeviceId(context);
        }
        return imei;
    }

    public String getIp(Context context) {
        if (TextUtils.isEmpty(ip) || "0.0.0.0".equals(ip)) {
            ip = CookieUtil.getIpAddress(context);
        }
        return ip;
    }

    public String getModel() {
        if (TextUtils.isEmpty(model)) {
            model = Build.MODEL;
        }
        return model;
    }

    public String getName(Context context) {
        if (TextUtils.isEmpty(name)) {
            name = AppUtils.getAppName(context);
        }
        return name;
    }

    public String getOs() {
        if (TextUtils.isEmpty(os)) {
            // A constant, though it is still filled on first call like the other fields.
            os = "Android";
        }
        return os;
    }

    public int getScreenHeight(Context context) {
        if (screenHeight == 0) {
            screenHeight = AppUtils.getScreenHeight(context);
        }
        return screenHeight;
    }

    public int getScreenWidth(Context context) {
        if (screenWidth == 0) {
            screenWidth = AppUtils.getScreenWidth(context);
        }
        return screenWidth;
    }

    public String getVersion() {
        if (TextUtils.isEmpty(version)) {
            version = Build.VERSION.RELEASE;
        }
        return version;
    }

    public NativeInfo init(Context context) {
        name = getName(context);
        appVersionCode = getAppVersionCode(context);
        appVersionName = getAppVersionName(context);
        cuid = getCuid(context);
        ip = getIp(context);
        // deviceCode is set from getImei rather than getDeviceCode; both read the same source.
        deviceCode = imei = getImei(context);
        brand = getBrand();
        model = getModel();
        version = getVersion();
        os = getOs();
        appChannel = getAppChannel(context);
        screenHeight = getScreenHeight(context);
        screenWidth = getScreenWidth(context);
        isInitialized = true;
        return sInstance;
    }

    public String toJsonString(Context context) {
        if (!isInitialized) {
            init(context);
        }
        JSONObject object = new JSONObject();
        try {
            object.put("appName", getName());
            object.put("brand", getBrand());
            object.put("deviceName", getModel());
            object.put("osName", getOs());
            object.put("osVersion", getVersion());
            object.put("ip", getIp(context));
            object.put("cuid", getCuid());
            object.put("imei", getImei());
            object.put("devicecode", getDeviceCode());
            object.put("appVersion", getAppVersionName());
            object.put("appversioncode", getAppVersionCode(context));
            object.put("appChannel", getAppChannel());
            object.put("screenWidth", getScreenWidth());
            object.put("screenHeight", getScreenHeight());
            // On a JSONException the previously cached string, possibly null, is returned instead.
            jsonString = object.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonString;
    }

    /**
     * These no-argument getters return fields as they stand, which can be null or zero if neither
     * the lazy getters nor init have run.
     */
    public String getAppChannel() {
        return appChannel;
    }

    public int getAppVersionCode() {
        return appVersionCode;
    }

    public String getAppVersionName() {
        return appVersionName;
    }

    public String getCuid() {
        return cuid;
    }

    public String getDeviceCode() {
        return deviceCode;
    }

    public String getImei() {
        return imei;
    }

    public String getIp() {
        return ip;
    }

    public String getName() {
        return name;
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    /**
     * Returns the cached string whenever one exists. Before init, that is whatever the Context
     * form last stored, or null. After init with nothing cached, it builds the short form, which
     * has no channel or screen size.
     */
    public String toJsonString() {
        if (isInitialized) {
            if (TextUtils.isEmpty(jsonString)) {
                JSONObject object = new JSONObject();
                try {
                    object.put("name", name);
                    object.put("brand", brand);
                    object.put("model", model);
                    object.put("os", os);
                    object.put("version", version);
                    object.put("ip", ip);
                    object.put("cuid", cuid);
                    object.put("imei", imei);
                    object.put("devicecode", deviceCode);
                    object.put("appversionname", appVersionName);
                    object.put("appversioncode", appVersionCode);
                    jsonString = object.toString();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return jsonString;
        }
        return jsonString;
    }

}
