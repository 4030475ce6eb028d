/*
 * Lazily creates one process-wide wrapper around a private preferences file and offers string
 * reads and writes on it. The first getInstance call builds the instance from
 * BshopApplication.getInstance(), so that application object must already exist by then.
 */
package com.sylara.bshop.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.content.SharedPreferencesCompat;

import com.sylara.bshop.BshopApplication;

public class AppCache {

    private static AppCache instance;

    private SharedPreferences prefs;

    private SharedPreferencesCompat.EditorCompat editor;

    public static AppCache getInstance() {
        if (instance == null) {
            synchronized (AppCache.class) {
                if (instance == null) {
                    instance = new AppCache();
                }
            }
        }
        return instance;
    }

    private AppCache() {
        prefs = BshopApplication.getInstance().getSharedPreferences("umoney_app_cache", Context.MODE_PRIVATE);
        editor = SharedPreferencesCompat.EditorCompat.getInstance();
    }

    /**
     * Any exception from the read, such as a non-string value stored under the key, falls back to
     * defaultValue instead of propagating.
     */
    public String getString(String key, String defaultValue) {
        try {
            return prefs.getString(key, defaultValue);
        } catch (Exception e) {
            e.printStackTrace();
            return defaultValue;
        }
    }

    public void putString(String key, String value) {
        // EditorCompat.apply writes asynchronously where the platform allows, so a later getString
        // sees the new value in memory before the disk write finishes.
        editor.apply(prefs.edit().putString(key, value));
    }
}
