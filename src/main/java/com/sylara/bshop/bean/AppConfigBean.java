/*
 * Models the app configuration response and keeps a local copy of its URL set. AppConfigDataBean
 * loads itself from a JSON file in the bean directory. When that read or parse yields nothing, it
 * falls back to the bundled app-config.json asset, and it saves itself back to the same file.
 * mergeData folds a newer config into the current one, so only non-empty URLs replace stored
 * values.
 */
package com.sylara.bshop.bean;

import android.support.annotation.Keep;
import android.text.TextUtils;

import com.sylara.bshop.BshopApplication;
import com.sylara.bshop.utils.FileUtils;
import com.sylara.bshop.utils.GsonUtils;

import java.io.Serializable;

@Keep
public class AppConfigBean extends BaseNetBean {
    public AppConfigDataBean data;

    @Keep
    public static class AppConfigDataBean implements Serializable {

        /**
         * The simple class name doubles as the cache file name, so renaming this class changes the
         * path and an existing cache file is no longer read.
         */
        private static final String TAG = AppConfigDataBean.class.getSimpleName();
        public AppConfigUrlsBean urls;


        /**
         * Merges incoming URLs into this config. Null data or null urls leave it unchanged. When
         * this config has no urls yet, it takes the incoming object itself rather than a copy.
         */
        public void mergeData(AppConfigDataBean data) {
            if (data != null) {
                AppConfigUrlsBean urlsBean = data.urls;
                if (urlsBean != null) {
                    if (this.urls == null) {
                        this.urls = urlsBean;
                    } else {
                        this.urls.mergeData(urlsBean);
                    }
                }
            }
        }

        /**
         * Any exception from reading or parsing is printed and swallowed. A null result then falls
         * back to the asset, so this returns null only if readFromAssets also returns null.
         */
        public static AppConfigDataBean readFromFile() {
            AppConfigDataBean result = null;
            try {
                String text = FileUtils.readFile(FileUtils.joinPath(FileUtils.beanDir, TAG));
                result = GsonUtils.fromJson(AppConfigDataBean.class, text);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (result == null) {
                result = readFromAssets();
            }
            return result;
        }

        /**
         * Writes nothing when serialization gives an empty string. Failures are printed and not
         * rethrown, so callers cannot tell whether the save happened.
         */
        public void saveToFile() {
            try {
                String text = GsonUtils.toJson(this);
                if (!TextUtils.isEmpty(text)) {
                    FileUtils.writeText(FileUtils.joinPath(FileUtils.beanDir, TAG), text);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Opens app-config.json through the application singleton's assets and returns null when
         * opening or parsing throws.
         */
        public static AppConfigDataBean readFromAssets() {
            AppConfigDataBean result = null;
            try {
                String text = FileUtils.readStream(BshopApplication.getInstance().getAssets().open("app-config.json"), true);
                result = GsonUtils.fromJson(AppConfigDataBean.class, text);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

    }

    @Keep
    public class AppConfigUrlsBean implements Serializable {

       public String bindwallet;

        public String feedback;

        public String goldexchange;

        public String goldhelp;

        public String kefu;

        public String msg;

        /**
         * Overwrites field by field, and a field changes only when the incoming value is
         * non-empty. Example: stored kefu "a" with incoming kefu "" and msg "b" gives kefu "a" and
         * msg "b". Null incoming fields are skipped the same way.
         */
        public void mergeData(AppConfigUrlsBean data) {
            if (data == null) {
                return;
            }
             if (!TextUtils.isEmpty(data.goldhelp)) {
                this.goldhelp = data.goldhelp;
            }
            if (!TextUtils.isEmpty(data.msg)) {
                this.msg = data.msg;
            }
            if (!TextUtils.isEmpty(data.bindwallet)) {
                this.bindwallet = data.bindwallet;
            }
            if (!TextUtils.isEmpty(data.kefu)) {
                this.kefu = data.kefu;
            }
            if (!TextUtils.isEmpty(data.feedback)) {
                this.feedback = data.feedback;
            }
            if (!TextUtils.isEmpty(data.goldexchange)) {
                this.goldexchange = data.goldexchange;
            }
        }
    }

}
