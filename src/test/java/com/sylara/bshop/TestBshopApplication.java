package com.sylara.bshop;

import android.preference.PreferenceManager;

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
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putString("HOST_URL", server.baseUrl()).commit();
        super.onCreate();
    }
}
