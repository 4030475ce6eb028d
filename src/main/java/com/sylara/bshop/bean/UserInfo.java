package com.sylara.bshop.bean;

import android.content.Context;
import android.content.SharedPreferences;

import com.sylara.bshop.BshopApplication;

import org.json.JSONObject;

/**
 * The signed-in user, taken from the login, verify and auto-login replies' data and kept in
 * preferences, so it is still there when the app restarts with a valid session.
 */
public class UserInfo {

    private static final String[] KEYS = {"ucname", "memo", "passportId", "passportName"};
    private static UserInfo instance;
    private final SharedPreferences prefs;

    private UserInfo(Context context) {
        prefs = context.getSharedPreferences("user_info", Context.MODE_PRIVATE);
    }

    public static synchronized UserInfo getInstance() {
        if (instance == null) {
            instance = new UserInfo(BshopApplication.getInstance());
        }
        return instance;
    }

    /**
     * Keys missing from data keep their stored value.
     */
    public void update(JSONObject data) {
        SharedPreferences.Editor editor = prefs.edit();
        for (String key : KEYS) {
            if (data.has(key)) {
                editor.putString(key, data.optString(key));
            }
        }
        editor.apply();
    }

    public void clearData() {
        prefs.edit().clear().apply();
    }

    public String getUcname() {
        return prefs.getString("ucname", "");
    }

    /**
     * 显示名称
     */
    public String getMemo() {
        return prefs.getString("memo", "");
    }

    /**
     * The wallet binding status: "0" unbound (also when unknown), "1" incomplete, "2" bound.
     */
    public String getPassportId() {
        return prefs.getString("passportId", "0");
    }

    public void setPassportId(String passportId) {
        prefs.edit().putString("passportId", passportId).apply();
    }

    /**
     * The bound wallet's name.
     */
    public String getPassportName() {
        return prefs.getString("passportName", "");
    }

    public void setPassportName(String passportName) {
        prefs.edit().putString("passportName", passportName).apply();
    }
}
