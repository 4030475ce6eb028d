/*
 * Keeps one app-wide copy of the app configuration, and each URL getter returns the configured
 * link or, while no config with a urls section is held, a built-in default from ApiUrls. Config
 * can arrive from a saved file through loadFromFile or from the server through fetchConfig. A file
 * result is dropped once a server result has set loaded, while a server result is passed to
 * mergeData of any copy already held. After a server config with urls arrives, loaded stays true,
 * later fetchConfig calls do nothing, and the config is written back to file on a new thread.
 */
package com.sylara.bshop.utils;

import android.os.AsyncTask;

import com.sylara.bshop.bean.AppConfigBean;
import com.sylara.bshop.http.HttpLogCallback;
import com.sylara.bshop.http.HttpUtil;

import okhttp3.Request;
import okhttp3.Response;

public class AppConfigManager {

    private static AppConfigManager instance;

    private AppConfigBean.AppConfigDataBean appConfig;

    /**
     * Set in onStart2 and cleared on failure or completion, so fetchConfig does not start a second
     * request while one is running.
     */
    private boolean requesting = false;//正在请求数据

    /**
     * Becomes true only when a server result leaves a config with urls, and it is never reset.
     */
    private boolean loaded = false;//已加载完毕

    /**
     * Set when the file task finishes, even if nothing was read, so the file is read at most once
     * per instance.
     */
    private boolean loadedFromFile = false;//已从文件加载.

    private AppConfigManager() {
    }

    public static AppConfigManager getInstance() {
        if (instance == null) {
            synchronized (AppConfigManager.class) {
                if (instance == null) {
                    instance = new AppConfigManager();
                }
            }
        }
        return instance;
    }

    public String getBindWalletUrl() {
        // Once a config with urls is held, the field is returned as is, with no fallback to the
        // default for a single field.
        if (appConfig != null && appConfig.urls != null) {
            return appConfig.urls.bindwallet;
        }
        return ApiUrls.BIND_WALLET_URL;
    }

    public String getFeedbackUrl() {
        if (appConfig != null && appConfig.urls != null) {
            return appConfig.urls.feedback;
        }
        return ApiUrls.FEEDBACK_URL;
    }

    public String getGoldExchangeUrl() {
        if (appConfig != null && appConfig.urls != null) {
            return appConfig.urls.goldexchange;
        }
        return ApiUrls.GOLD_EXCHANGE_URL;
    }

    public String getGoldHelpUrl() {
        if (appConfig != null && appConfig.urls != null) {
            return appConfig.urls.goldhelp;
        }
        return ApiUrls.GOLD_HELP_URL;
    }

    public String getKefuUrl() {
        if (appConfig != null && appConfig.urls != null) {
            return appConfig.urls.kefu;
        }
        return ApiUrls.KEFU_URL;
    }

    public String getMsgUrl() {
        if (appConfig != null && appConfig.urls != null) {
            return appConfig.urls.msg;
        }
        return ApiUrls.MSG_URL;
    }

    public void loadFromFile() {
        if (loadedFromFile) {
            return;
        }
        // The file read runs on a background thread; the result is applied on the main thread in
        // onPostExecute.
        new LoadConfigTask().execute();
    }

    private class LoadConfigTask extends AsyncTask<Void, Void, AppConfigBean.AppConfigDataBean> {

        @Override
        protected AppConfigBean.AppConfigDataBean doInBackground(Void... voids) {
            return AppConfigBean.AppConfigDataBean.readFromFile();
        }

        @Override
        protected void onPostExecute(AppConfigBean.AppConfigDataBean mAppConfig) {
            loadedFromFile = true;
            // A server config may already be in place by the time the file read ends; this check
            // keeps the older file copy from overwriting it.
            if (!loaded) {
                if (mAppConfig != null) {
                    appConfig = mAppConfig;
                }
            }
        }
    }

    public void fetchConfig() {
        if (!requesting && !loaded) {
            // Request lifetime is tracked only through configCallback: onStart2 sets requesting,
            // and onFailure2 or onComplete clears it.
            HttpUtil.getInstance().get2(ApiUrls.APP_CONFIG_URL, null, configCallback, AppConfigBean.class, this);
        }
    }

    private HttpLogCallback<AppConfigBean> configCallback = new HttpLogCallback<AppConfigBean>() {

        @Override
        public void onFailure2(Request request, Response response, String json, String result) {
            requesting = false;
        }

        @Override
        public void onStart2(Request request) {
            requesting = true;
        }

        @Override
        public void onComplete(Request request, Response response, AppConfigBean result) {
            requesting = false;

            // With no copy held the server data is taken directly; otherwise it is merged into the
            // file copy, so keys the server omits can keep their file values.
            if (appConfig == null) {
                appConfig = result.data;
            } else {
                appConfig.mergeData(result.data);
            }
            // If the result has no urls, loaded stays false and a later fetchConfig call can try
            // again.
            if (appConfig != null && appConfig.urls != null) {
                loaded = true;
                // Writing the file on a new thread keeps disk I/O off the callback thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        appConfig.saveToFile();
                    }
                }).start();

            }
        }
    };


}
