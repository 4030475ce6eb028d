package com.sylara.bshop;

import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;

import com.bumptech.glide.request.target.ViewTarget;

import java.lang.reflect.Field;
import java.util.Map;

import backend.BackendServer;

/**
 * The app as the tests start it: the backend stand-in runs on a free loopback port, and the
 * HOST_URL preference points the app at it before BshopApplication.onCreate runs.
 */
public class TestBshopApplication extends BshopApplication {

    static BackendServer server;

    @Override
    public void onCreate() {
        try {
            if (server == null) {
                server = BackendServer.start(0);
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        // FileProvider keeps the roots it read in a static map: drop the last test's folders.
        // Glide takes its tag id once a process: each test's app sets it anew.
        try {
            Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
            for (String name : new String[] {"tagId", "isTagUsedAtLeastOnce"}) {
                Field field = ViewTarget.class.getDeclaredField(name);
                field.setAccessible(true);
                field.set(null, name.equals("tagId") ? null : false);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putString("HOST_URL", server.baseUrl()).commit();
        super.onCreate();
    }
}
